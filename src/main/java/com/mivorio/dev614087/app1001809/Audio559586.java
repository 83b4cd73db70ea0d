/*
 * Shows one packaged playlist as a list with play, pause, seek, shuffle and repeat controls, plus
 * per-track menus to share a track, show its details, cache it or set it as a system sound.
 * onCreate builds the playlist from resource arrays or asks Audio559586_PlaylistManager to load or
 * expand it. onStart binds AudioService and AudioCacheService and registers four local-broadcast
 * receivers, and onStop undoes all of it. The playlist, audioService and audioCacheService fields
 * are shared by the UI handlers, the receivers and CacheSyncTask, and syncPlaylist keeps the
 * service's playlist aligned with this one. A sound request keeps its code and track in two fields
 * across the permission prompt and the write-settings screen.
 */
package com.mivorio.dev614087.app1001809;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's item-click and context-menu listener, so the adapter built in
 * updateAdapter reports taps and long presses straight back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio559586 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate reads the label id through AppNameResolver. Both share actions use
     * it for the fallback text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Set at the start of onCreate. onStart registers the four receivers with it and onStop
     * unregisters them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Pending sound request code, or -1 for none. It is stored before any dialog or settings
     * screen opens and must survive until the answer returns. onActivityResult resumes a request
     * only while both pending fields are set.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending request applies to, or -1. onRequestPermissionsResult takes
     * the track from this field, because the permission result itself carries no track.
     */
    private int permissionTrackIndex = -1;
    /**
     * Holds the pass started by the latest cache connection. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null only between onStart and onStop. The next onStart builds a
     * fresh instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured when state is saved,
     * restored in onCreate, and applied after layout when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * The info strings are what dialog 2 shows. showTrackInfo fills them, onPrepareDialog reads
     * them, and they are saved across recreation so a reopened dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched. It is set when the info menu entry is chosen and
     * cleared on result, error or cancel. onSaveInstanceState stores it, so onCreate can tell that
     * a fetch was interrupted.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch, held as a raw BackgroundTask so the asset, file and stream tasks all fit.
     * It is null when none runs, which is what the progress dialog's cancel listener checks.
     */
    BackgroundTask metadataTask;
    /**
     * Last stream URI whose metadata fetch failed. volatile makes a write from the fetch callback
     * visible to the next read on any thread. isNewUrl compares against it, so that URI is not
     * fetched again.
     */
    volatile String lastFailedUrl;
    /**
     * Decided from the track type and file arrays in onCreate, or restored from the bundle. It
     * gates the reloads in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 should start once the playlist and the service are both present.
     * updateAdapter and onServiceConnected each clear it when they act on it, so it fires at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * True from the cache connection until onStop or a disconnect. onStart binds the cache service
     * only while it is false.
     */
    private boolean cacheBound;
    private boolean configChanging;
    /**
     * Assigned in onCreate. Many handlers and receivers call recycler.getAdapter() directly, so
     * they assume onCreate has already run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null while the options menu does not exist or the playlist is
     * not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the menu exists. onCreateOptionsMenu starts
     * the progress once it finds the item. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be showing. It is saved across recreation, and when
     * restored it makes onCreate ask for a playlist reload with age 0.
     */
    boolean showingTrackInfo;
    /**
     * Last swatch colour received by onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View infoView;
    /**
     * The list shown here. After a matching service connects, it becomes the object that
     * audioService.getPlaylist() returned, so changes made to it reach that object too.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Read from PodcastPreferences again on every start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private CacheItemHolder cacheItemHolder;
    /**
     * Both colours start equal and are replaced in applyThemeColors, which onCreate always calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set in onServiceConnected and kept after a disconnect. Only onDestroy clears it, so a
     * non-null value does not prove the binding is still live.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and null before that. Code that needs the cache falls
     * back to intents sent with startService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cached seek bar. onStop clears it, so the receivers and progressRunnable leave the bar alone
     * until refreshPlaybackUi finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
     * the no-track string to decide whether a service title may replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either flag is set and clears both, so a bind still in flight
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All five flags start true. A false flag hides its menu entry and also makes the matching
     * handler ignore the item.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the Looper of the thread that constructs the activity. Callbacks post their UI work
     * here so it runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start, taken from the launch intent's AutoPlayTrack extra, or -1. It is read only
     * on a fresh start and consumed by whichever of onServiceConnected or updateAdapter first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the view is looked up do nothing, and blinkOn is not
            // flipped either.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Visibility flips on each tick, so while paused the time shows on every other
                // tick.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A
     * shareable URI is then appended after a space. The result always goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        // A null item gives the empty string, which both share paths replace with the app-name
        // text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Artist, album and year appear in that order inside one pair of brackets,
                    // separated by a comma and a space, and absent parts are skipped.
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    // A title with no artist, album or year is used as it is, before any URI is
                    // appended.
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the URI is used alone, whether or not it is shareable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty when there is nothing to tell, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm and map to sound types
     * 1, 2 and 4. The code and track are stored first so onRequestPermissionsResult and
     * onActivityResult can finish the request later.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Storage write access is needed to set a sound. When it is already granted, the request
        // is applied at once below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The explaining dialog comes first when Android reports that a rationale should be
            // shown, as after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Any button other than positive, or a cancel, forgets the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio559586.this.permissionRequestCode = -1;
                                        Audio559586.this.permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code, which equals requestCode here,
                                        // so the result comes back under the 1, 2 or 3 that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio559586.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio559586.this.permissionRequestCode);
                                        break;
                                    default:
                                        Audio559586.this.permissionRequestCode = -1;
                                        Audio559586.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio559586.this.permissionRequestCode = -1;
                                Audio559586.this.permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system prompt is requested directly. The result
                // comes back to onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // Returns without clearing, because the pending code and track are still needed when
            // the permission result arrives.
            return;
        }
        // Any code other than 1, 2 or 3 applies nothing, but the pending state is still cleared
        // below.
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared once the sound is applied, so a stale track index is never reused.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    /**
     * Asks the manager to load the saved JSON playlist, passing the allowed age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The explicit component sends the intent only to Audio559586_PlaylistManager.
        Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.LOAD",
                null, this, Audio559586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", "Audio559586_playlist.json");
        // onCreate passes DAY_IN_MILLIS on a fresh start and 0 when track info state was restored.
        // onRestart passes DAY_IN_MILLIS.
        intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Called from the metadata callbacks. Pending state is cleared at once, so the progress
     * dialog's cancel listener has nothing left to cancel. The dialog work is posted to the
     * handler created with the activity, so it runs on that thread whichever thread calls back.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String additionalInfo = "";
                    // ShoutcastInfo.empty() is compared by identity. Both it and null mean no
                    // stream metadata, so only the title and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The platform line separator joins the lines of the title and of the
                        // listener details.
                        String ln = System.getProperty("line.separator");
                        infoTitle = item.title;
                        if (info.getNowPlaying().length() > 0) {
                            // Example: title "Radio" with now-playing text "Song - Band" becomes
                            // "Radio", a blank line, then "Song - Band".
                            infoTitle += ln + ln + info.getNowPlaying();
                        }
                        // A nonzero online field picks the online status line. The listener counts
                        // and the bitrate fill the format arguments of their strings, one line
                        // each.
                        additionalInfo = getString((info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)) + ln
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + ln
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + ln
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + ln
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = additionalInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and refilled from the info fields
                    // by onPrepareDialog every time it is shown.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE only tints the current icon with the active colour. SEQUENTIAL and any other mode
     * reset the icon and use the inactive colour.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            // SHUFFLE keeps whatever drawable is already set. The other cases put back the plain
            // shuffle icon.
            switch (mode) {
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            // The colours are compared by value. With no toolbar theme both colours are equal, so
            // either branch gives the same tint.
            if (color == inactiveColor) {
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * Shuffles the activity playlist, and also the service's playlist when that is not identical
     * to it, so one list is never shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles the list on every call, even when it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.isIdentical(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Redraws every row after the playlist has changed.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf. Renaming a ShuffleMode
                // constant makes an already stored value throw on load.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is persisted before this method
                // returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only by tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the activeColor filter after the switch, so
                    // ALL_TRACKS ends up tinted with activeColor.
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // Any other mode gets the plain icon and the inactive tint, and returns before
                    // the shared tint step.
                    return;
            }
            if (color == inactiveColor) {
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * Applies the mode to the service first, then to this playlist, so both agree even when they
     * are separate objects. It then updates the icon, stores the name under REPEAT_MODE in the
     * named preference file and shows the message only when it is non-empty. The menu items pass
     * null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf. Renaming a RepeatMode
                // constant makes an already stored value throw on load.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }
    /**
     * The pause button shows only when playing and the service plays this playlist. Otherwise the
     * play button shows.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        // The buttons are cached in fields. Unlike the seek bar and the title view, onStop does
        // not clear them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Before API 23 the write-settings permission is granted at install. From API 23 it needs
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    /**
     * -1 means no swatch colour. The active colour then comes from the toolbar theme, if there is
     * one. Shuffle and repeat use the inactive colour, which is the toolbar theme's accent, or the
     * active colour when there is no toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // With no toolbar theme, activeColor keeps its previous value, which on the first call
            // is the field's initial value.
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.getDefaultColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // The accent is computed from the resolved toolbar theme, with activeColor passed in
            // as well.
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), activeColor);
        }
        // Play, pause, prev, next, the title and both times take activeColor. Shuffle and repeat
        // start at inactiveColor until updateModeIndicators tints them by mode.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }
    /**
     * True unless the URI is null or equals lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }
    /**
     * False without a cache service or with a null or empty name.
     */
    private boolean isCachedFilePresent(String fileName) {
        // The cache service turns the stored name into a path before the existence check, so this
        // touches the disk. CacheSyncTask calls it from its background pass.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Returns "audio_event", built from the lower-cased "Audio".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }
    /**
     * Opens the system write-settings screen for this package. The return arrives in
     * onActivityResult with code 50, and the pending code and track survive until then.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio559586.this.permissionRequestCode = -1;
                                Audio559586.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This system screen grants the access that canWriteSettings
                                // checks through Settings.System.canWrite.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package in this URI must match the application id, or the
                                // settings screen opens for another app.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1001809"));
                                Audio559586.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio559586.this.permissionRequestCode = -1;
                                Audio559586.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio559586.this.permissionRequestCode = -1;
                        Audio559586.this.permissionTrackIndex = -1;
                    }
                });
    }
    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * Callers assign the new playlist to the playlist field first, so the sameAs check compares
     * the service's playlist with the new one. A service holding a different, non-matching
     * playlist is left alone by the early return.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound. onServiceConnected does its own matching
        // once it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = -1;
                    // The service's index is kept only when that slot still holds the track the
                    // service is playing. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the service has index
                    // -1 while playing a track that sits at 5 in the new list, so newIndex becomes
                    // 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            newIndex = newPlaylist.indexOf(newCurrent);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(newCurrent.uri);
                            }
                        }
                    } else {
                        newIndex = serviceIndex;
                    }
                    // A lookup that found nothing leaves -1, which fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied even when the service already holds this same
                // playlist object.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists and newPlaylist is non-null, including when the
            // service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            // startIndex goes back to 0 on every hand-over, as in the other setPlaylist calls in
            // this class.
            audioService.startIndex = 0;
        }
    }
    /**
     * One Toast is reused, so rapid changes replace its text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is made once with empty text. Later calls only replace its message and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Checks run in order: external storage, playlist, valid index, live stream, then telephony
     * for ringtones. Each failure shows its own toast and nothing is started.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live items are refused with a toast that names the sound type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices without telephony.
                        boolean noTelephonyRingtone = (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE);
                        if (noTelephonyRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work happens in SetRingtoneService, which gets the item, the
                            // playlist folder and the sound type. Its replies, RINGTONE_SET or
                            // ERROR, go to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
     * The index is set on the playlist before the playlist goes to the service, so service and
     * list agree. Nothing is sent when the adapter has no item at that position or the service is
     * not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // An out-of-range index still reaches setCurrentIndex. The adapter lookup below
            // decides whether anything is sent.
            playlist.setCurrentIndex(trackIndex);
        }
        // The cast expects the AudioListAdapter installed by updateAdapter. Before that,
        // getAdapter returns null and nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the service's title for the new
            // track.
            titleView = null;
            // Binds through the play intent when not bound. serviceBinding keeps onStart from
            // binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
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
     * Only 1, 2 and 4 are valid. Any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    /**
     * statusText is kept even when the view is missing. It is saved across recreation and compared
     * with the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Seeds the manager with a playlist carrying id, modes and owner, then asks it to expand from
     * the resource arrays and save to the JSON file. PLAYLIST_EXPANDED or an ERROR broadcast ends
     * the refresh progress.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559586_PlaylistManager.class);
        // The expander gets no tracks here. The track arrays travel to the manager as resource ids
        // in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio559586/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The seed goes into the manager's static slot before startService, so it is in place when
        // the intent is handled.
        Audio559586_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio559586_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio559586_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio559586_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio559586_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME",
                "Audio559586_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshItem();
    }
    /**
     * The adapter is created once. Later calls only swap its playlist.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // The activity is passed as the context, the item-click listener and the context-menu
            // listener, along with this screen's row layout.
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559586));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each playlist change scrolls back to the position stored by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A pending autoplay, either an explicit track or track 0, is consumed even when it
            // does not play. It plays only when the service reports active, or is paused on a
            // different playlist, so a paused session of this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                int startIndex = autoPlayTrack;
                autoPlayTrack = -1;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(startIndex);
                }
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Mode settings live in this named file. List position and player state go to the activity's
     * own getPreferences file, so each key must stay with its file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614087.app1001809.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The saved preference wins and defaults to OFF when nothing is saved. The playlist and
     * service are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * The saved preference wins and defaults to SEQUENTIAL when nothing is saved. The playlist and
     * service are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * A missing key gives OFF. null comes back only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    /**
     * A missing key gives SEQUENTIAL. null comes back only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Reads "listIndex" from the activity's own preference file, where saveListPosition writes it,
     * and scrolls there. It uses 0 when nothing was stored.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    /**
     * Also stores the player state and current track when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState is stored by its enum name. The current index is stored as
                        // it is and may be -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Zeroes the bar and the current time label. It is used when a Stopped broadcast arrives.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Uses Playlist.matches rather than identity, so a separate Playlist object held by the
     * service can still count. It is false whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports a different state and is treated as
     * unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Does nothing while the timer is absent. stopBlinking restores the label's visibility
     * afterwards.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * When the refresh menu item does not exist yet, startProgressWhenReady makes
     * onCreateOptionsMenu start the progress once the item is found.
     */
    private void showRefreshItem() {
        boolean startLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }
    /**
     * Also drops a deferred start, so a menu created later does not start the progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * The seek bar is looked up every time because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both the service and a matching playlist are needed for live controls. Anything else
            // takes the reset branch below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration, and positions from the service go
                    // on the same bar, so TimeFormat formats both the same way.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when none is shown or it is
                    // the no-track text, so now-playing text from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String timeAsString = "0:00";
                    // A position of -1 shows 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeAsString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeAsString);
                    int duration = audioService.getDuration();
                    timeAsString = "0:00";
                    if (duration != -1) {
                        timeAsString = TimeFormat.format(duration);
                    }
                    setTotalTime(timeAsString);
                    // Starts the once-a-second progress polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a current track the bar stays enabled at 0, and the time labels keep
                    // their text.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeks only on user drags, and only when the service plays this playlist.
                        // The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's playing flag.
                updatePlayControls(audioService.isPlaying());
            } else {
                // With no service, or a service on another playlist, the controls are reset and
                // the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Puts the current playlist into the manager's static slot and asks it to write
     * Audio559586_playlist.json. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.action.SAVE",
                null, this, Audio559586_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", "Audio559586_playlist.json");
        Audio559586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Uses the effective modes, so a saved preference wins over both the playlist and the service.
     */
    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }
    /**
     * Visibility is restored so the time is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Group ids must match onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The item id is the track position. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // Without an item there is no info entry, only the generic header. The sound and
                // share entries still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with telephony, matching the refusal in
            // setItemAsSound.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559586_activity_title);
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
        // The parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, using the key "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Code 50 returns from the write-settings screen. Whatever the result code, canWriteSettings
     * is checked again. When access was granted, the stored request resumes and may still have to
     * ask for storage access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                } else if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
                break;
        }
        // The superclass sees every result too, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands the playlist to the service and plays its current index, or 0 with no
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play, even when it held another,
                    // and its start index is reset.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The track is the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Pause and stop go to the service whatever playlist it is on.
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it plays this playlist. Otherwise they only
                // move this list's own selection.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moves only this list's current item. Nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as user-driven while the list advances by itself.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the effective mode, so a saved preference counts even before the
                // service binds.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * The menu item id carries the track position set in onCreateItemContextMenu, and the group id picks
     * the action. An id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        // Groups 1 to 4 come from onCreateItemContextMenu. Every other group goes to the nested
        // switch, and groups unknown there go to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {
                    // Write-settings access is checked first. setSoundWithPermission then checks
                    // storage access.
                    if (canWriteSettings()) {
                        // Either path stores the pending code and track, so the request can resume
                        // after a dialog or the settings screen.
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    // A null intent after this block means an error toast was already shown and
                    // nothing is started.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Uses the same text as the share option, and falls back to the app
                            // name when the item yields nothing.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
                            }
                            // A plain-text SEND intent lets the user pick the app to share with.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                Intent serviceIntent;
                AudioItem audioItem;
                switch (item.getGroupId()) {
                    case 6:
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Only the item is stored here. onPrepareDialog for dialog 3
                                // starts the actual fetch.
                                pendingInfoItem = audioItem;
                                // Dialog 3 is the progress dialog. Its onPrepareDialog reads
                                // pendingInfoItem and starts the fetch.
                                showDialog(3);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            // Downloads are offered only for downloadable items that are not live
                            // streams.
                            if (audioItem != null && (audioItem.isDownloadable() && !audioItem.trackType.isLive())) {
                                // Each PendingIntent gets its own request code from IdGenerator
                                // because PendingIntent matching ignores extras. With a shared
                                // code and flags 0, getService would hand back an earlier
                                // PendingIntent that still carries an earlier track index and
                                // title.
                                int requestCode = IdGenerator.next();
                                Playlist thisPlaylist = playlist;
                                String title = audioItem.title;
                                // Built from the literal action and AudioService.class rather than
                                // from audioService, so this intent can be made while the audio
                                // service is not bound.
                                intent = new Intent("com.mivorio.dev614087.app1001809.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
                                if (thisPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio559586_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev614087.app1001809.extra.TITLE", title);
                                }
                                // The load request goes in as its own PendingIntent under a second
                                // fresh request code, so it never matches the autoplay
                                // PendingIntent built below.
                                Intent loadIntent = Audio559586_PlaylistManager.createLoadIntent(this, "Audio559586_playlist.json");
                                intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // If getService gives back null, nothing is downloaded and the
                                // error toast below is shown instead.
                                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoplayPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                                    } else {
                                        // With no bound cache service, the same download, autoplay
                                        // flag and PendingIntent go to the cache service through
                                        // startService.
                                        serviceIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && (audioItem.isDownloadable() && !audioItem.trackType.isLive())) {
                                if (audioCacheService != null) {
                                    // The bound service downloads with no autoplay. The fallback
                                    // sends the same URI with AUTOPLAY set to false.
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. There is no intent fallback
                        // here.
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen track.
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause acts only when the service is playing this playlist and the index
                        // is usable. startIndex and autoplay are reset first.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isUsable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        // Same guard as pause, then the stop action is sent.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isUsable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    case 18:
                        // Both paths need the service and the playlist, even the reset that
                        // touches only the cache.
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isUsable(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Rewinds playback to 0 and resets the cache's stored number for
                                // the item to 0.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemNumber(playlist.getUri(trackIndex), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                // When the service is on another playlist, only the cache's stored
                                // number is reset.
                                audioCacheService.setItemNumber(playlist.getUri(trackIndex), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // The bound service deletes directly. Otherwise a DELETE
                                    // intent carries the URI to the cache service.
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        // Every group handled here reports the item as consumed, even when a guard skipped the
        // action.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first. Views are looked up right after it returns, so the layout
        // must already be in place by then.
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559586_activity_title);

        // The controls live in a ViewStub, so it must be inflated before the play, pause and other
        // buttons can be found and wired below.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares for its root.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        // Assumed present in the layout, since it is dereferenced at once.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets RecyclerView skip relayout
        // when rows change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getAppNameResId(this);
        }
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                // A track info fetch was in progress before recreation, which later forces a
                // playlist reload with age 0.
                fetchingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored text at once. The controls are already inflated, so the title
                // view can be found.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // A recreated screen does not take the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request starts. This screen
        // waits for the manager's broadcast instead.
        if (!Audio559586_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track type and file arrays.
            // Only expandable playlists get the refresh action.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio559586_track_types, R.array.Audio559586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a day-old saved playlist; a restored track info view forces a reload.
                boolean freshStart = (!fetchingTrackInfo && !showingTrackInfo);
                long maxAge = freshStart ? DateUtils.DAY_IN_MILLIS : 0;
                // The reply comes later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. No adapter is
                // set until then.
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable playlist is built straight from the resource arrays and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio559586/playlist_0";
                expander.withTracks(this, R.array.Audio559586_track_files,
                        R.array.Audio559586_track_titles, R.array.Audio559586_track_descriptions,
                        R.array.Audio559586_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // The playlist exists before any service binds, so onServiceConnected can hand it
                // over or match it.
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio559586_track_types, R.array.Audio559586_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559586_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use theme colours until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Dialogs 2 and 3 are managed through showDialog. They are built here once and refilled by
        // onPrepareDialog each time they are shown.
        switch (dialogId) {
            // Track info dialog. Both the button and cancel clear showingTrackInfo, so a recreated
            // activity does not reopen it.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog shown while track info loads. Cancelling it aborts the fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running. After showTrackInfo or an error has
                        // cleared metadataTask, cancelling does nothing here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A kept share item is always shown on the bar, with the share icon. Otherwise it is
        // removed from the menu.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Progress requested before the
        // menu existed starts here.
        if (needRefreshAction) {
            // refreshItem is looked up again on every menu creation, so an item from an older menu
            // is never kept.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // Cancels any track info fetch still running when the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // onDestroy is the only place where audioService becomes null.
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items without a playlist, and both shuffle items, leave handled false, so the
        // superclass also sees them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saved before expanding, so updateAdapter can scroll back to it when the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's current title and appends a shareable URI. With no service
                // track it falls back to this playlist's current item, then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        // A title equal to the no-track placeholder is not shared.
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // With no service track, the list's current item is described the same way
                        // as in the context-menu share.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrent());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
                }
                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();

        // List position and player state are saved whenever the activity leaves the foreground.
        saveListPosition();

        configChanging = false;
    }
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Nothing is refilled unless showingTrackInfo is set and the dialog's view exists.
        if (dialogId == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title string instead.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line, text) is hidden as a group when
                // its value is null or empty.
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout. It restores the offset
                            // saved in onSaveInstanceState, or 0 for freshly loaded info. It only
                            // runs when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }

        } else if (dialogId == 3) {
            // The fetch starts each time dialog 3 is prepared, for the item chosen in
            // onContextItemSelected or restored after recreation.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A live stream whose URI equals lastFailedUrl is not fetched again. The info
                    // shows with only the title and description.
                    if (isNewUrl(item.uri)) {
                        // pendingInfoItem stays set for the whole fetch, so onSaveInstanceState
                        // stores it if the activity is recreated meanwhile.
                        pendingInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                // The result goes through showTrackInfo, which clears the pending
                                // state and posts the info dialog.
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Recorded so a repeat request for this URI skips the fetch and
                                // shows only the title and description.
                                lastFailedUrl = url;
                                metadataTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio559586.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        // Kept so the progress dialog's cancel listener and onDestroy can cancel
                        // the fetch.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // ShoutcastInfo.empty() makes showTrackInfo skip the stream details.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    if (item.isAsset()) {
                        // AssetInfoTask hands its TrackInfo to this callback in onPostExecute. The
                        // callback is also given this activity and the item.
                        AssetInfoTask task = new AssetInfoTask(new Audio559586_TrackInfoCallback(this, item));
                        metadataTask = task;
                        try {
                            String filePath = item.uri;
                            // The playlist is null while a recreated screen still loads it.
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "music" and uri "a.mp3" give
                            // "music/a.mp3". A null or empty folder uses the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            // openFd runs here on the calling thread. AssetInfoTask closes the
                            // descriptor after reading it.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // An openFd failure is reported the same way as a task error: the
                            // pending state is cleared, the progress dialog is removed and a toast
                            // is shown.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio559586.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by FileInfoTask, with the same kind
                        // of callback.
                        FileInfoTask task = new FileInfoTask(new Audio559586_TrackInfoCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, only the error toast is posted.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio559586.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Checks the radio item that matches the effective mode. An unknown repeat mode leaves the off
     * item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the on item.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuSubItem = subMenu.findItem(menuId);
                if (shuffleMenuSubItem != null) {
                    shuffleMenuSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuSubItem = subMenu.findItem(menuId);
                if (repeatMenuSubItem != null) {
                    repeatMenuSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4. An
     * empty grantResults array, as when the request is interrupted, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The track comes from the stored field. A refusal simply falls through to
                        // the clearing below.
                        setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is always cleared, whatever the request code.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    /**
     * For expandable playlists, an EXPANDED status triggers a new expand, and a SAVED one reloads
     * the file when it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            // The status comes from the manager's stored record. Any other state does nothing.
            PlaylistStatus state = Audio559586_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change recreates the activity. The next onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Every key here must match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set, so a restored bundle without the key gives null and no forced
        // reload.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // "LastBad7Html" is the same key onCreate reads.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate show the saved title before the service connects.
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service for this binding when it is not already
            // running.
            Intent intent = new Intent("com.mivorio.dev614087.app1001809.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache connection sets cacheBound and starts the first sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. The null checks
        // keep them paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.LOADED");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }
        // Runs before the service connects, so the controls first show the no-track state.
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();

        // Not saved while the manager is saving or expanding, since an expand saves on its own.
        if (this.playlistExpandable && !Audio559586_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written before the screen leaves, so onRestart can reload it.
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the worker thread, and the pass checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still connecting, or one whose service died, is registered too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts it again on the next start.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Any refresh progress stops along with the screen.
        hideRefreshItem();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout controls;
        // -1 means no swatch colour. The controls keep their background, but the colours are still
        // reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // After inflation the stub itself is gone, and setInflatedId(NO_ID) kept the root's
            // own id. This lookup therefore finds the controls only if that root uses
            // music_controls as its id.
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    /**
     * Bound in onStart and playTrack, and unbound in onStop. The service is reached through the
     * ServiceBinder's reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference is read. The null checks below
            // allow for a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBinding stays set here. onStop clears both flags.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused session of this playlist shows the blinking time right away.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. A matching one replaces ours,
                // so both share one object and the list shows the service's index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service takes this activity's list, with its start index and
                    // autoplay reset.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay is consumed here, once the service exists. The flags are
                // cleared before playTrack, so a later updateAdapter does not start it a second
                // time.
                if (autoPlayTrack >= 0) {
                    int startIndex = autoPlayTrack;
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // playTrack binds again only when not bound, and serviceBound is already true
                    // here, so it refreshes the controls instead.
                    playTrack(startIndex);
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    playTrack(0);
                }
            }
            // The indicators follow the effective modes, now that the service can be consulted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is selected before "Audio559586_cache.dat" is passed to
            // mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559586_cache.dat");
            // A new pass starts on each connect. onStop cancels the latest one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio559586.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheItemHolder, while audioCacheService keeps its reference.
            cacheItemHolder = null;
        }
    };
    /**
     * Matches cache entries for every playlist item against network state and the service's
     * playback. It returns true when any entry changed, so onPostExecute redraws the list. The
     * activity field must be set before execute, because doInBackground dereferences it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The pass reads and writes through it from its worker
         * thread.
         */
        Audio559586 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass, so every item is judged against the same connectivity.
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
                boolean wifiAvailable = ConnectivityChecker.isWifiAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty(), so no row counts as playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per item, so the cancel in onStop ends the pass
                    // between items.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingThis = audioItem.matches(currentItem);
                            // Items with no cache entry skip the pinned, downloaded and queued
                            // checks, but can still get a playback state below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A pinned entry keeps its flag only while the network is
                                // available and its file exists. Otherwise the flag is cleared.
                                if (item.pinned) {
                                    if (!(networkAvailable && activity.isCachedFilePresent(item.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // With both network and file present the entry gets the flag.
                                    // Otherwise it drops back to NONE. changed is set either way.
                                    if (networkAvailable && activity.isCachedFilePresent(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the CacheItem fetched before the updates above, so it
                                // holds the entry's state at the start of this pass, not a state
                                // just written.
                                CacheItem.CacheState state = item.state;
                                // Queued downloads start only on Wi-Fi, and never for live or
                                // non-downloadable items.
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        // downloadFile starts a plain download with no autoplay,
                                        // as context group 12 does.
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !playingThis)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused. In any other service state the
                            // entry and the changed flag are left as they are.
                            if (samePlaylist && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and DOWNLOADED checks run.
                    // Playback states are not touched.
                    int count = activity.playlist.size();
                    // Same rules as the pinned and DOWNLOADED checks above, written with early
                    // continues.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (networkAvailable && activity.isCachedFilePresent(item.filePath)) {
                                        // Pinned and still valid, so nothing changes for this
                                        // entry.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED entries are checked here.
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFilePresent(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Stays false when there is no playlist or no cache service, so nothing is redrawn.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so this cast and unboxing never see null.
            Boolean changed = (Boolean) result;
            RecyclerView.Adapter adapter;
            // Redraws only when the pass was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recycler != null) {
                adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Handles the manager's replies for this screen. A loaded or expanded playlist replaces the
     * field and is synced with the service, a missing one triggers an expand, and an expand error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean preserveTrack;
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // exists and either has no playlist or has one matching the old playlist, so a
                // service playing some other playlist is not taken over.
                preserveTrack = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes come from the saved preferences first, so a loaded file cannot
                // override the user's shuffle and repeat choices.
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio559586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's playlist becomes this screen's list, with the user's modes
                    // written over whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncPlaylist runs before updateAdapter, so a pending autoplay there already
                    // sees the service holding the new playlist.
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Written back so the file holds the modes just applied.
                    savePlaylistToFile();
                    // audioService is non-null here because preserveTrack is false whenever it is
                    // null.
                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed for the new list, and a paused session starts
                    // blinking.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist: decided before the field is replaced.
                preserveTrack = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio559586_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // No save here, because expandPlaylist asks the manager to save after
                    // expanding.
                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress stops even when getCurrentPlaylist returned null.
                hideRefreshItem();
            } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev614087.app1001809.Audio559586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart for RINGTONE_SET and ERROR. Both actions are matched and leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen's controls follow only
            // its own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name in the STATE extra.
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing counts as playing, so the pause button shows while buffering and
                    // the bar restarts at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the progress polling while the service
                        // plays.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // While paused the time label blinks.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Zeroes the bar and the time label before the buttons are reset.
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until refreshPlaybackUi finds it again.
                if (seekBar == null) {
                    return;
                }
                // Defaults to 0 when the extra is absent.
                int position = intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.SEEK_POSITION", 0);
                // setProgress clamps values outside the bar's range.
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else if ("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While stopped, non-empty text is blanked
                // unless the title already shows the no-track string, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes are reflected through the state broadcasts
            } else if ("com.mivorio.dev614087.app1001809.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error text replaces the title until the next title update.
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Registered for STATUS_CHANGE and LOADED. The intent's action and extras are not read, and
     * every broadcast redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state, so they are redrawn on every change.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Polls the service once a second while it plays and stops rescheduling as soon as isPlaying
     * is false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // After onStop seekBar is null, so the chain ends because nothing is posted again.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // For -1, setProgress clamps the value to the bar's minimum and the time shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the next run happens on the main thread.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
