/*
 * Runs one playlist screen: a RecyclerView of tracks above play, pause, previous, next, shuffle
 * and repeat controls, played through a bound AudioService while a bound AudioCacheService tracks
 * downloads. onCreate either builds the playlist from resource arrays or asks
 * Audio559588_PlaylistManager to load or expand it, and that list then arrives through
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * onServiceConnected hands over or adopts the playlist, and onStop saves, unbinds and unregisters.
 * AudioServiceReceiver broadcasts and refreshPlayerState keep the seek bar, times, title and
 * buttons in step. Ringtone requests carry pendingRequestCode and pendingTrackIndex across the
 * permission screens.
 */
package com.mivorio.dev614087.app1001809;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev614087.app1001809.Playlist.AdvanceReason;
import com.mivorio.dev614087.app1001809.Playlist.RepeatMode;
import com.mivorio.dev614087.app1001809.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Takes three listener roles: onClick for the control buttons, onItemClick for a tapped row, and
 * onCreateItemContextMenu with onContextItemSelected for a long-pressed row. In the row menu the
 * group id picks the action and the item id carries the playlist position.
 */
public class Audio559588 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and refreshPlayerState and the receivers compare it with R.string.no_track to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and nulled only in onDestroy, so almost every method checks it for
     * null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The four receivers are null while unregistered. onStart registers one only when its field is
     * null and onStop unregisters it and nulls the field, so each is registered at most once per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is started on every cache connection and cancelled in onStop; its activity
     * field must be set before execute because doInBackground reads it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it once, and the share
     * actions use it for their fallback text.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * -1 in both means no request is waiting. Otherwise they hold the sound type (1 ringtone, 2
     * notification, 3 alarm) and the list position while the write-settings screen or the storage
     * prompt is open, and every path that ends a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog and filled by
     * onPrepareDialog on every show.
     */
    private View infoView;
    /**
     * The info fields are filled by showTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and written to and read from the bundle so an open info dialog
     * shows the same text after the screen is recreated.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info the busy dialog is fetching. It is saved in the bundle, so a recreated busy
     * dialog starts the fetch again in onPrepareDialog; it is cleared once the info dialog is
     * built or the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the busy dialog's cancel and onDestroy can cancel it.
     */
    BackgroundTask infoTask;

    /**
     * Uri of the last live stream whose metadata fetch gave nothing; isNewUrl compares against it
     * to skip fetching that stream again. volatile, because the metadata callback writes it and
     * the UI reads it.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. Such a list
     * arrives by broadcast, is reloaded in onRestart and is saved in onStop; the flag also
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours are replaced by applyThemeColors, once from onCreate and again from
     * onToolbarSwatchReady. Controls and active modes use accentColor; inactive shuffle and repeat
     * icons use iconColor.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * When true, the first track plays once both a playlist and the player service exist;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false by onPause, so it is true only
     * between a retain and the next pause.
     */
    private boolean resumedFromRetain;
    /**
     * playerBinding is set when bindService is called and is not cleared on connect, only in
     * onStop. Together the two flags stop onStart from binding twice and tell onStop that the
     * connection is registered and must be unbound.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows refresh progress; null before onCreateOptionsMenu runs and
     * whenever the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction ran before the menu existed; onCreateOptionsMenu then expands the
     * item. It is saved in the bundle, so progress shown before recreation is shown again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * True while the info dialog (id 2) is meant to be up. It is saved in the bundle and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The list the rows show. After onServiceConnected adopts a matching list this is the same
     * instance the service holds, so index, shuffle and mode changes made here reach the service
     * too.
     */
    private Playlist playlist;
    private AudioCache pendingCacheLoader;
    /**
     * The seek bar and the three text views are looked up lazily. onStop nulls seekBar and
     * titleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false, then
     * flips.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and the dialog clean-up rely on this.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1. It is read only on a fresh
     * start and set back to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player connection. On connect it takes the service, refreshes the controls, starts the blink
     * if this list is paused, then reconciles playlists: a service with no list gets this one, and
     * a service whose list matches this one is adopted so both hold the same instance. A service
     * playing some other list is left alone. Last, a waiting launch track or first-track autoplay
     * is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, take the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            // Runs before the reconciliation below, so isPlayingThisPlaylist still compares the
            // screen's list as it stood before connecting.
            refreshPlayerState();

            // If this playlist is paused in the service, start blinking to show it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A null or empty service list is replaced by this one; startIndex 0 and autoplay
                // off are set on every hand-over in this screen.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // The launch track takes precedence over autoPlayPending, and both are cleared so
                // the play happens once per connection. playTrackAt needs audioService, which is
                // set by this point.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the saved modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only playerBound is cleared; playerBinding stays set, so onStop still calls
            // unbindService.
            playerBound = false;
        }
    };

    /**
     * Cache connection. On connect it selects "audio_cache.dat", merges "Audio559588_cache.dat"
     * into it, and only then starts a PlaylistCacheTask that reconciles every row's cache state
     * against the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service, take the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559588_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio559588.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCacheLoader is dropped along with the cache binding.
            pendingCacheLoader = null;
        }
    };

    /**
     * Blinks the current time while this playlist is paused. Each tick shows or hides it and flips
     * timeVisible. It is started on Paused and stopped by stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Starting with timeVisible false, the first tick hides the time, the second shows
                // it, and so on.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }

        }
    });

    /**
     * Stops the blink and forces the time visible so it never stays hidden on an off phase.
     * Nothing happens while the time view has never been looked up, since no blink can have hidden
     * it yet.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seek-bar ticker. Each run copies the service position into the bar and the time label and
     * posts itself again after 1000 ms only while the service plays, so the loop ends on pause or
     * stop and refreshPlayerState must start it again. It also ends when onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position; the label then shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for an item. With a title, artist, album and year follow in parentheses,
     * comma-separated, and only those present appear. For example, title "Intro" with only album
     * "Live" gives "Intro (Live)". A shareable item adds a space and its uri. Without a title, the
     * uri is used alone. The result is wrapped in R.string.listening_to, and is empty when there
     * is nothing to tell or item is null.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Trace: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with none of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A shareable uri is appended after a space, for example "Intro (Live)" becomes
                // "Intro (Live) " followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An item with neither title nor uri gives an empty result, and callers then fall back to
        // a text built from the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request and position before any dialog or system prompt, because the answer
     * arrives later in onRequestPermissionsResult. requestCode also picks the sound: 1 ringtone,
     * 2 notification sound, 3 alarm. When permission is already granted, the sound is set at once
     * and both pending values go back to -1.
     */
    private void requestStoragePermission(final int requestCode, final int playlistPos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistPos;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, this screen's own dialog comes first and
            // only its OK button opens the system prompt, using the stored pendingRequestCode;
            // Cancel or dismissing clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio559588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer comes back in onRequestPermissionsResult under this requestCode,
                // which picks the sound type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, go ahead and set the sound
            switch (requestCode) {
                // Any other requestCode sets nothing but still clears the pending state below.
                case 1:
                    setAsRingtone(playlistPos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(playlistPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(playlistPos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio559588_playlist.json", passing the given max
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a not-loaded answer starts expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.LOAD",
                null,
                Audio559588.this,
                Audio559588_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME",
                "Audio559588_playlist.json");

        intent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Builds the info dialog text for a live stream and shows dialog 2. infoTask and pendingItem
     * are cleared at once so a recreated screen will not restart the fetch; the rest is posted to
     * the handler so the dialog calls run on the main thread. The busy dialog (3) is removed
     * first, then the title, listener statistics and description are filled, with artist, album
     * and year left empty.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // The identity test is against the marker from ShoutcastInfo.empty(), the same
                    // marker the fetch callback substitutes for a null result.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Trace: item title "Radio" with now-playing "Song" gives "Radio", a blank
                        // line, then "Song"; with no now-playing text the title is used alone.
                        if (info.getNowPlaying().length() > 0) {
                            infoTitle = item.title + separator;
                            infoTitle += separator + info.getNowPlaying();
                        } else {
                            infoTitle = item.title;
                        }

                        // Display statistics
                        infoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each statistic goes on its own line, joined by the platform line
                        // separator.
                        infoShoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        infoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        infoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        infoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, shuffling each when the new
     * mode is SHUFFLE. Switching to SEQUENTIAL only changes the mode field and reorders nothing
     * here. The rows are then redrawn, the icon updated, the mode saved under "PLAYLIST_MODE" and
     * the optional toast shown.
     */
    private void setShuffleMode(ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // SHUFFLE reshuffles on every call, including choosing shuffle again from the
                // options menu while already shuffling.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                activePlaylist.shuffleMode = newMode;
                if (newMode == ShuffleMode.SHUFFLE) {
                    // When the service holds the very same instance (adopted in
                    // onServiceConnected), that instance was already shuffled above, so
                    // isIdentical is true and a second shuffle is skipped. A different instance
                    // in another order is shuffled on its own.
                    if (playlist == null || !activePlaylist.isIdentical(playlist)) {
                        activePlaylist.shuffle();
                    }
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant makes a saved value throw IllegalArgumentException on load.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with accentColor; SEQUENTIAL and any
     * other value restore the plain shuffle drawable with iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        // Show repeat and shuffle status
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in iconColor, ONE_TRACK swaps in the
     * repeat-one drawable, and both active modes are tinted with accentColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so ALL_TRACKS shows the
                    // accent tint.
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the screen's list gets it by field; the
     * icon, the "REPEAT_MODE" preference and the optional toast follow. Unlike setShuffleMode, the
     * rows are not redrawn.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the which argument; back or
     * a touch outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg);
        alert.setPositiveButton(android.R.string.ok, clickHandler);
        alert.setNegativeButton(android.R.string.cancel, clickHandler);
        alert.setOnCancelListener(cancelHandler);
        alert.create().show();
    }

    /**
     * Exactly one of play and pause is visible. isPlaying is masked by isPlayingThisPlaylist, so
     * while the service plays another list this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist(); // Only applies to this playlist
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise the name is
     * resolved by the cache service and checked on disk. PlaylistCacheTask calls it from its
     * background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url; true when url differs from lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Always shows this screen's explanation first. OK opens the system write-settings screen for
     * this package with request code 50; Cancel or dismissing clears the pending values. The
     * pending values stay set while that screen is open, because onActivityResult uses them to
     * continue to the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int playlistPos) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistPos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1001809"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no telephony; a null
     * TelephonyManager counts as having it. A false result hides the ringtone menu entry and makes
     * setAsRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Recolours the music controls. A textColor of -1 means take the accent from the toolbar
     * theme; any other value is used directly. iconColor starts equal to the accent and is
     * replaced by the theme's accent when a toolbar theme resolves. Transport buttons, title and
     * times get accentColor; the shuffle and repeat indicators get iconColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A themeId of 0 means no toolbar theme attribute, and accentColor keeps its earlier
            // value.
            if (themeId != 0) {
                accentColor = ThemeUtils.getDefaultColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            accentColor = textColor;
        }

        iconColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
        }
        ImageView imageView = null;
        TextView textView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Title view
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony when the type is a ringtone. Any failure shows a long toast and stops.
     * On success the item, playlist folder and type go to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position, such as a pendingTrackIndex of -1, leaves item null and
                // ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the position in the screen's list, then, if the adapter has an item there and the
     * service exists, hands the list to the service and sends its play action with the index. The
     * list index changes even when audioService is null, but nothing plays then. An unbound
     * service is bound with the same play intent; a bound one gets an immediate
     * refreshPlayerState.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", position);
                startService(intent);
                // With titleView null, refreshPlayerState treats the title as unset and takes the
                // service's current title.
                titleView = null;

                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A shell playlist
     * with the same id as onCreate's and the current shuffle and repeat modes is set as the
     * manager's current playlist, then an EXPAND request carries the four array ids, the json file
     * name and the save-after-expanding flag. Refresh progress is shown until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent(
                "com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio559588_PlaylistManager.class);

        // Set up the Playlist Expander
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio559588/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio559588_PlaylistManager.setCurrentPlaylist(expander.build());

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559588_track_files);

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559588_track_titles);

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559588_track_descriptions);

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559588_track_types);

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME",
                "Audio559588_playlist.json");

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(svcIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and repoints it afterwards, then restores the saved scroll
     * position. Autoplay acts only when a playlist and the service both exist; otherwise the
     * pending values stay for onServiceConnected. The launch track, or track 0 when
     * autoPlayPending, is played only if the service is stopped or is paused on another list.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559588));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Trace: service playing another list, so neither stopped nor paused; nothing
                // plays, yet autoPlayTrack is still cleared, so the launch track is dropped.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns before the autoPlayPending reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, unlike getPreferences, which is
     * private to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev614087.app1001809.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved value always wins: loadSavedRepeatMode defaults to OFF and valueOf never returns
     * null, so the playlist and service are consulted only when no preferences object is returned.
     * getShuffleMode follows the same order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved under "listIndex" by saveListPosition; with nothing saved it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        int index = -1;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible or the list is empty,
     * along with the playlist's player state name and current index. It runs in onPause and before
     * a refresh, and does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        // First the first completely visible position in the list
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            // Now the state of the player
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate the controls and receivers use: true only when the service's list matches the
     * screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * With the menu ready the refresh action view is expanded now; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it once the menu exists.
     */
    private void showRefreshAction() {
        boolean startLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and brings the controls in line with the service. When the service
     * plays this list the bar is enabled, sized to the duration and set to the position; the
     * title, times, seek listener and play/pause buttons follow, and the progress loop starts
     * while playing. Otherwise everything is reset to "0:00" and no track, the blink stops and the
     * rows are redrawn.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing is shown yet or
                    // it reads no track, so error or now-playing text set by a receiver stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    final String UI_ZERO = "0:00";
                    // -1 from getPosition or getDuration means unknown and shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(UI_ZERO);
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime(UI_ZERO);
                    }

                    // The loop is started only while playing; progressUpdater keeps itself going
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user moves act: they seek while this list is
                // active and update the time label in any case, continuously during a drag, since
                // the start and stop callbacks are empty.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets this playlist as the playlist manager's current one, then asks the manager to save it
     * to "Audio559588_playlist.json".
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent(
                "com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.SAVE",
                null,
                this,
                Audio559588_PlaylistManager.class);

        svcIntent.putExtra(
                "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME",
                "Audio559588_playlist.json");

        Audio559588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's current
     * track selected. If the service's list is neither the old screen list nor a match for the new
     * one, the method returns and the service keeps playing its own list. The index is taken from
     * the service's list when it points at the service's current item, and is otherwise looked up
     * in the new list by item, then by uri. The playback state is copied before the hand-over.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int currentOffset = serviceList.getCurrentIndex();
                    // Trace: service list index 3 holds the current track, so 3 is used in the new
                    // list; if index 3 no longer holds it and the new list has the track at 5,
                    // indexOf gives 5.
                    if (currentOffset == -1
                            || !AudioItem.areSameTrack(
                            serviceList.getItem(currentOffset),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentOffset = newPlaylist.indexOf(currentItem);
                            if (currentOffset == -1) {
                                currentOffset = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentOffset = -1;
                        }
                    }

                    // A lookup that found nothing stays -1, fails isValidIndex and leaves the new
                    // list's index as it was.
                    if (newPlaylist.isValidIndex(currentOffset)) {
                        newPlaylist.setCurrentIndex(currentOffset);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Every entry carries the position as its item id, and its
     * group id selects the action in onContextItemSelected. Track info is offered only when the
     * item exists, and the ringtone entry only on devices with telephony; an invalid position
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add new menu item for the track info dialog
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * settings are now writable and a request is pending, the flow continues with the storage
     * step; otherwise both pending values are cleared. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the list to the service and plays its current index,
     * or 0 without a list; pause and stop act on the service whatever list it holds. Previous and
     * next move the service when it plays this list and otherwise only move the screen list's
     * index and redraw the rows. Shuffle toggles and repeat cycles through the three modes.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {

            if (button.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (button.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (button.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (button.getId() == R.id.prev) {
                // Without this list active nothing plays; only the selected row moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (button.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (button.getId() == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (button.getId() == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Trace: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is handed to super, since row entries always carry a position of 0 or
        // more.
        int position = item.getItemId(); // The index into the playlist

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need the write-settings grant, which is
            // checked only on API 23 and up, and then the storage permission. Each step keeps the
            // code and position in pendingRequestCode and pendingTrackIndex.
            case 1: // Ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the describeTrack text, falling back to listening_to with the app name when
            // it is empty; a missing playlist or item shows a toast instead.
            case 4: // Share
                if (showShareMenu) {
                    Intent shareIntent = null;
                    int responseId = 0;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            String shareMessage = describeTrack(playItem);
                            if (shareMessage.length() == 0) {
                                String appName = AppNameResolver.getAppName(this, appNameRes);
                                shareMessage = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            responseId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        responseId = R.string.error_no_playlist;
                    }

                    if (responseId > 0) {
                        Toast.makeText(this, responseId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the fetch.
            case 6: // Track info
            {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        pendingItem = playItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Queues a download that plays when finished. A PLAY intent for AudioService carries
            // the position, player type 0, playlist id, the manager's action prefix and the title,
            // plus a pending intent that reloads the playlist json; both are wrapped as
            // PendingIntents. The download goes to the bound cache service, or through a DOWNLOAD
            // intent with autoplay when unbound.
            case 11: // Download to the cache, then play
            {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.trackType.isLive()) {
                        int playRequestCode = IdGenerator.next();
                        PendingIntent playIntent = null;
                        String trackUri = playItem.uri;
                        Intent resultIntent = new Intent(
                                "com.mivorio.dev614087.app1001809.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        resultIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", position);
                        resultIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            resultIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_ID", playlist.id);
                        }
                        resultIntent.putExtra(
                                "com.mivorio.dev614087.app1001809.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio559588_PlaylistManager.getActionPrefix());
                        String title = playItem.title;
                        if (title != null && !title.isEmpty()) {
                            resultIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio559588_PlaylistManager.createLoadIntent(this, "Audio559588_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents are matched by request code and intent, so a new code
                        // keeps this one from reusing an earlier one.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, loadRequestCode, playlistLoadIntent, 0);
                        resultIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        playIntent = PendingIntent.getService(this, playRequestCode, resultIntent, 0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackUri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", trackUri);

                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT", playIntent);

                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;

            // Same download without autoplay, straight through the bound cache service when there
            // is one.
            case 12: // Download file to cache
            {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.trackType.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(playItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it nothing is done.
            case 13:
            {
                if (playlist != null && cacheService != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15:
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop here act only when the service plays this list and the position is
            // usable.
            case 16: { // Pause
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isUsable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17: { // Stop
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isUsable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // Resets the saved play position. When this list is active and the position usable,
            // the service seeks to 0 and the cache entry's number is zeroed; otherwise only the
            // cache entry is zeroed, and only when the cache service is bound. Rows are redrawn
            // only if something changed.
            case 18: { // Reset the play position
                boolean changeMade = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isUsable(position)) {
                        changeMade = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        changeMade = true;
                        cacheService.setItemNumber(playlist.getUri(position), 0);
                    }

                    if (changeMade) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes through the bound cache service, or through a DELETE intent when unbound.
            case 19: { // Delete from cache
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev614087.app1001809.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", playItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(playItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including ones that did nothing, reports the item as consumed.
        return true;
    }

    /**
     * Builds the screen in order: broadcast manager, title, controls from the stub, click
     * listeners, list, saved state, launch extras, then the playlist source, volume stream, ad and
     * colours. The broadcast manager is set up here because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559588_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its
        // own layout. If inflation yields nothing, the stub is hidden.
        ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.music_controls);
            placeHolder.setInflatedId(View.NO_ID);
            View inflated = placeHolder.inflate();
            if (inflated == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so setHasFixedSize skips re-measuring it
        // on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getAppNameResId(this);
        }

        // True when the bundle shows the info dialog was open or an info fetch was pending; it
        // then keeps onCreate from passing a day-long max age.
        boolean restoredDialog = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            restoredDialog = showingTrackInfo;
            // Every bundle key here must stay identical to the one written in onSaveInstanceState.
            lastFailedUrl = inState.getString("LastBad7Html");
            pendingItem = inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredDialog = true;
            }

            infoTitle = inState.getString("TrackInfoTitle");
            infoAlbum = inState.getString("TrackInfoAlbum");
            infoArtist = inState.getString("TrackInfoArtist");
            infoYear = inState.getString("TrackInfoYear");
            infoShoutcast = inState.getString("TrackInfoShoutcast");
            infoDescription = inState.getString("TrackInfoDescription");
            infoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");

            needRefresh = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not take the launch track again.
        if (intent != null && inState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built at once. While it is loading or expanding, the list will arrive by
        // broadcast; only a fresh start recomputes expandability, and progress is shown if it is
        // expanding.
        if (!Audio559588_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio559588_track_types,
                    R.array.Audio559588_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Reload the saved playlist if it is older than 24 hours,
                // unless a dialog is being restored.
                boolean autoRefresh = !showingTrackInfo && !restoredDialog;
                // While a dialog is being restored, 0 is passed instead.
                long refreshMillisecs = autoRefresh ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(refreshMillisecs);
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio559588/playlist_2";
                expander = expander.withTracks(
                        this,
                        R.array.Audio559588_track_files,
                        R.array.Audio559588_track_titles,
                        R.array.Audio559588_track_descriptions,
                        R.array.Audio559588_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                // audioService is still null during a fresh onCreate, so refreshList only fills
                // the rows and onServiceConnected handles the launch track.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio559588_track_types,
                        R.array.Audio559588_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio559588_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies the swatch
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate busy dialog whose cancel stops the running fetch and removes it. Managed
     * dialogs are created once per id until removeDialog, while onPrepareDialog runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;
        switch (id) {

            case 2: // Track info
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Busy
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Pins the share action when enabled or removes it, keeps the refresh item only when
     * needRefresh, and replays progress that showRefreshAction could not show before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then expands the list. Share prefers the service's
     * current track when the service has one, whichever list it plays, and otherwise describes the
     * screen list's current item. Repeat items act only with a playlist, and stop acts on the
     * service whatever list it holds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.share:
                String trackTitle = "";
                boolean hasTrack = (audioService != null && audioService.hasTrack());
                // Trace: service title "Song" with a shareable uri gives listening_to("Song"), a
                // space and the uri; a title equal to no track is dropped, leaving just the uri.
                if (hasTrack) {
                    trackTitle = audioService.getCurrentTitle();
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = "";
                    } else if (trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }

                    if (trackTitle.length() > 0) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = describeTrack(playlist.getCurrent());
                    }
                }

                // With nothing to say, the text falls back to listening_to with the app name, so
                // the share intent always carries text.
                if (trackTitle.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, appNameRes);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Set again by onRetainCustomNonConfigurationInstance
        resumedFromRetain = false;
    }

    /**
     * Fills dialog 2 from the info fields, or starts the fetch behind dialog 3. For artist, album,
     * year, statistics and description, the heading, ruler and text are all shown when the value
     * is non-empty and all hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleView = null;
                titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the no-title text.
                    titleView.setText(
                            infoTitle != null && infoTitle.length() > 0 ?
                                    infoTitle : getString(R.string.track_has_no_title));
                }

                View heading = null;
                View ruler = null;
                TextView text = null;

                heading = infoView.findViewById(R.id.artist_heading);
                ruler = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                ruler = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                ruler = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                ruler = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                ruler = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved infoScrollY is applied after the view has been
                            // updated, putting a recreated dialog back where it was scrolled.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem may come from the bundle, so a busy dialog restored after recreation
            // starts its fetch again.
            AudioItem playItem = pendingItem;
            if (playItem != null) {
                final AudioItem item = playItem;
                // A live stream fetches stream metadata unless its uri matches lastFailedUrl; in
                // that case the info shows without metadata. Assets are read from the package
                // through openFd; other items are read by uri.
                if (playItem.trackType.isLive()) {
                    if (isNewUrl(playItem.uri)) {
                        pendingItem = playItem;
                        MetadataFetchTask metadataTask =
                                new MetadataFetchTask(
                                        new MetadataFetchTask.Listener() {

                                            @Override
                                            public void onResult(ShoutcastInfo info) {
                                                // null becomes the empty marker, so showTrackInfo
                                                // and the bad-page check treat both alike. The url
                                                // is remembered when no metadata came back and
                                                // forgotten on success.
                                                if (info == null) {
                                                    info = ShoutcastInfo.empty();
                                                }

                                                // Remember this track's URL as failed
                                                if (info == ShoutcastInfo.empty()) {
                                                    lastFailedUrl = item.uri;
                                                } else {
                                                    lastFailedUrl = null;
                                                }

                                                infoTask = null;
                                                showTrackInfo(item, info);
                                            }
                                        });
                        infoTask = metadataTask;
                        // infoTask is set before execute so cancelling the busy dialog can stop
                        // this fetch.
                        metadataTask.execute(new String[]{playItem.uri});
                    } else {
                        // The stream's last fetch gave nothing, so the info is shown at once
                        // without statistics.
                        showTrackInfo(playItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = playItem;
                    // For non-live items: closes the busy dialog, takes artist, album and year
                    // from the result, hides the statistics section with a null, and shows dialog
                    // 2.
                    TrackInfoCallback infoCallback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    removeDialog(3);
                                    infoTitle = item.title;
                                    infoArtist = info.artist;
                                    infoAlbum = info.album;
                                    infoYear = info.year;
                                    infoShoutcast = null;
                                    infoDescription = item.description;
                                    pendingItem = null;

                                    infoScrollY = 0;
                                    infoTask = null;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            };
                    if (playItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            String fileName = playItem.uri;
                            // The playlist is null while a recreated screen still loads it.
                            String folder = playlist != null ? playlist.folder : null;
                            // Trace: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            String fromUri = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not an asset is read by its uri.
                        FileInfoTask fileTask = new FileInfoTask(infoCallback);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{playItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the busy dialog is removed in a posted runnable, after
                // this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio item matching the current shuffle and repeat modes each time the menu
     * opens, so choices made through the buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu shuffleMenu = parent.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem activate = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        activate = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        break;

                    case SHUFFLE:
                        activate = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (activate != null) {
                    activate.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu repeatMenu = parent.getSubMenu();
            if (repeatMenu != null) {
                MenuItem activate = null;
                switch (getRepeatMode()) {
                    case OFF:
                        activate = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        activate = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        activate = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (activate != null) {
                    activate.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. pendingTrackIndex holds the
     * playlist position saved before the prompt. A cancelled request arrives with empty result
     * arrays and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Any other code goes to super, yet both pending values are still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only: an EXPANDED manager status leads to expanding again and SAVED to
     * reloading the file with a day's max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio559588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than 24 hours
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog's scroll offset is captured only while the
     * info dialog is showing and its view exists; otherwise no offset is written and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player with its START action unless a binding is already
     * held, binds the cache unless bound, and registers each receiver that is not registered yet.
     * refreshPlayerState runs before the connection callback, with whatever audioService holds at
     * this point, and onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // playerBinding stays true until onStop, so a second start in the same run does not bind
        // again.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1001809.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1001809.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlayerState();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the cache task, unbinds both services, stops the blink, unregisters every receiver, and
     * forgets the title and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is saving or expanding.
        if (playlistExpandable && !Audio559588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still connecting, or one whose service died, is registered too.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        // onServiceConnected starts it again on the next start.
        stopBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        // With seekBar null the next progressUpdater tick returns, ending the progress loop.
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatchColor of -1 means no swatch and leaves the background alone; the text colour is
     * always passed on, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Change the Music Controls background color to match
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set the music controls text and button colors to match the toolbar text color
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout of the whole screen, including the music_controls stub inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state, so they are redrawn on every change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED needs a
     * PlaybackState name in its STATE extra, since valueOf throws for null or unknown names.
     * Stopped resets the bar, time and title; Paused starts the blink; Preparing shows the
     * service's title with the pause button; Playing does a full refresh. Every state change then
     * redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // none of our business
            }

            if ("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.NOW_PLAYING_TEXT");
                // Trace: empty text shows no track; text arriving while the service is stopped and
                // something other than no track is shown blanks the title; anything else is shown
                // as sent.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app1001809.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both take the manager's current
     * list, apply the saved modes, attach it to the service and redraw. LOADED also saves it,
     * refreshes the controls and restarts the blink if paused. NOT_LOADED starts an expansion, and
     * an ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the list being replaced; a service with no list counts as the same.
                boolean sameList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio559588_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // When the service's list was empty or matched the old one, the new list is
                    // handed over here even if attachPlaylist returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio559588_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorState = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS");
                if (errorState != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorState);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings each row's cache entry in line with the network, the files on
     * disk and the player. Pinned entries lose the pin when unusable, and downloaded unpinned ones
     * are pinned or reset to NONE. With the player bound, queued downloads start on wifi, stale
     * PLAYING or STREAMING entries become STOPPED, and the current track gets its live state. It
     * returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio559588 activity;

        @Override
        protected Object doInBackground(Object[] noParams) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The network gates use of cached files; wifi gates starting queued downloads.
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
                boolean wifiAvailable = ConnectivityChecker.isWifiAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Every later use of isCurrentItem is combined with samePlaylist, so its value
                    // counts only while this list is active.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(nowPlaying);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    // Trace: pinned entry while the network is down gives canUse
                                    // false, so the pin is cleared and changed is set.
                                    boolean canUse = (networkAvailable && activity.cacheFileExists(cacheItem.filePath));
                                    if (!canUse) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded entry is pinned when usable and otherwise reset
                                    // to NONE; either way the rows must be redrawn.
                                    boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (downloaded) {
                                        boolean canUse = (networkAvailable && activity.cacheFileExists(cacheItem.filePath));
                                        if (canUse) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only on wifi and only for
                                // downloadable, non-live items.
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = (item.isDownloadable() && !item.trackType.isLive());
                                    if (canDownload) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the active
                                    // list's current track is reset to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist && isCurrentItem) {
                                boolean fixup = true;
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped player changes nothing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    fixup = false;
                                }
                                if (fixup) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the pin and download checks run, since nothing is
                    // known about the current track.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean canUse = (networkAvailable && activity.cacheFileExists(cacheItem.filePath));
                                    if (!canUse) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
                                    if (downloaded) {
                                        boolean canUse = (networkAvailable && activity.cacheFileExists(cacheItem.filePath));
                                        if (canUse) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
