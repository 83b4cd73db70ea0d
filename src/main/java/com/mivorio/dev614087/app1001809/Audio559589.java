/*
 * Drives a screen that lists a playlist of audio tracks and has music controls for a bound player
 * service and a bound cache service. The playlist is built straight from resource arrays, or, when
 * it is expandable, it comes from a playlist manager service that loads, expands and saves it and
 * reports back through local broadcasts. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them, so service and broadcast callbacks
 * only reach the screen between those two calls. Receivers and service connections keep the seek
 * bar, title, play and pause buttons and list rows in step with the player. The row context menu
 * shows track info from background tasks, shares a track, or sets it as a system sound after a
 * chain of permission checks.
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

import com.mivorio.dev614087.app1001809.AudioService.PlaybackState;
import com.mivorio.dev614087.app1001809.CacheItem.CacheState;
import com.mivorio.dev614087.app1001809.Playlist.AdvanceReason;
import com.mivorio.dev614087.app1001809.Playlist.ExpandMode;
import com.mivorio.dev614087.app1001809.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app1001809.Playlist.RepeatMode;
import com.mivorio.dev614087.app1001809.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into this class for row clicks and row context menus. Those
 * callbacks end in playTrack and in the context menu handlers here.
 */
public class Audio559589 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. Showing the loading dialog starts the
	 * info fetch in onPrepareDialog, and the fetch result then swaps it for the track info dialog.
	 */
	static final int DIALOG_TRACK_INFO_LOADING = 3;

	// Permission request codes, also used as the context menu groups of the sound types
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONES = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATIONS = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARMS = 3;
	/**
	 * Has its own value so onActivityResult can tell a return from the system write-settings
	 * screen apart. While that screen is open, the storage request code that was chosen waits in
	 * pendingRequestCode.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups. onContextItemSelected switches on the group id and reads the row position back from
	 * the item id.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_KEEP_CACHED = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_START = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean loggingEnabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// The playlist
	private Playlist playlist;

	// The list display
	protected RecyclerView recyclerView;
	
	// The list manager
	protected LinearLayoutManager layoutManager;

	// The current player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// The audio service for online playback
	private AudioService audioService;
	
	// Flag for if service is bound
	private boolean serviceBound = false;
	
	// Flag for if we are in the process of binding to service
	private boolean serviceBinding = false;
	
	// Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    
    // Audio service receiver for updating UI
    private AudioServiceReceiver audioServiceReceiver;

	// The audio cache service (for downloading and caching)
	private AudioCacheService audioCacheService;

	// Flag for if audio cache service is bound
	private boolean cacheServiceBound;

	/**
	 * Only set back to null when the cache service disconnects.
	 */
	private AudioCacheListener cacheUpdateListener;
	
	// Cache task
	private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise.
     * showRefreshButton and hideRefreshButton expand or collapse its action view to show refresh
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed. onCreateOptionsMenu replays
     * it, and it is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager service must load or expand.
     * onRestart and onStop act on the manager only in that case.
     */
    private boolean playlistExpandable;
    
    /**
     * Each receiver field is non-null exactly while that receiver is registered. This lets onStart
     * skip a second registration and lets onStop unregister only what exists.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * When set, track 0 is played as soon as both the playlist and the player service are present.
     * It is cleared once it has been acted on.
     */
    private boolean playFirstOnConnect;
    /**
     * Track position taken from the launch intent, or -1 for none. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and the service uses it, then resets it to -1.
     */
    private int autoPlayIndex = -1;

    // Selected sound to set (saved during callbacks)
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no pending sound request.
     */
    private int pendingTrackPosition = -1;
    
    // Flag for if we are retaining this instance during a
    // configuration change
    private boolean retainingInstance;
    
    // Track info dialogs
    View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live dialog and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is non-null while the loading dialog is up and is
     * saved in the bundle so a recreated screen can resume the fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * Stream URL whose metadata fetch last returned null. isNewUrl compares against it so that URL
     * is not fetched again. It is volatile because the metadata listener writes it.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be shown. Its OK button and cancel set it to false so it
     * is not brought back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog sections, filled by populateTrackInfo or the tag listener and read
     * by onPrepareDialog. A null or empty value hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Running info fetch, if any. onDestroy and the loading dialog's cancel listener cancel it.
     */
    BackgroundTask infoTask;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags control both adding the matching context items and acting on them when selected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Bound to the looper of the thread that builds the activity. Fetch callbacks post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

	@Override
	protected void setContentView() {
		// audio_main must hold the recycler, the music_controls stub and the ad layout that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// The music controls background color
	private int toolbarColor;

	/*
	 * Event name for reporting
	 */
	private static String getEventName() {
		// Lowercasing "Audio" and adding the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Screen title, also used as the toolbar title in onCreate.
		return getString(R.string.Audio559589_activity_title);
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
		// Delegates to the shared static checker, passing this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/*
	 * Activity lifecycle methods
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is taken first because onStart registers every receiver with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio559589_activity_title);

		// Retrieve music control components
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is optional. NO_ID leaves the inflated root with whatever id its own
		// layout gives it, and the stub is hidden if inflation returns no view.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Create the buttons click listeners
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in many methods below, so the layout
		// must provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows changing does not resize the recycler itself, so it can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Get the default app name
		if (appNameResId == -1) {
			// -1 means the app name resource has not been resolved yet. The share text falls back
			// to that name.
			appNameResId = AppNameResolver.getAppNameResId(this);
		}
		
		// True when the info dialog was showing, or when an info fetch was pending at save time.
		// In either case the cached playlist is loaded without the one-day age limit.
		boolean trackInfoActive;
		if (savedInstanceState != null) {

			// Restore detail dialogs
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			// Each key here must match the one written in onSaveInstanceState. A missing key gives
			// null, false or 0.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				trackInfoActive = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is shown again right away, so the title survives recreation
			// before the player reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		
		// Check if we are passed in an activity start intent
		Intent startIntent = getIntent();
		// A recreated screen does not take the launch track again.
		if (startIntent != null && savedInstanceState == null) {

			// Check if we have an autoplay track position
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Before reading the playlist, check if one is being loaded
		// already. If so, we don't need to do anything else.
		playFirstOnConnect = false;
		// If the manager is already loading or expanding, this screen builds nothing itself. The
		// playlist field stays null until the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
		// delivers one.
		if (Audio559589_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh start the flags are worked out from the arrays. After recreation they
				// come from the bundle instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio559589_track_types, R.array.Audio559589_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion in progress shows refresh progress. A plain load does not.
			if (Audio559589_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		} else {
			
			// Make sure this playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio559589_track_types, R.array.Audio559589_track_files);
			if (playlistExpandable) {
				
				needRefreshAction = true;

				// Only reload a cached playlist older than a day, unless track info is being shown
				long maxAgeMillis = 0;
				// Fresh start with no dialog: both flags are false, so the limit is
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms. With the info dialog up or pending, 0 is
				// sent.
				if (!showingTrackInfo && !trackInfoActive) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				// The answer arrives later as a broadcast. PLAYLIST_NOT_LOADED makes the receiver
				// start an expansion instead.
				loadPlaylist(maxAgeMillis);
				
			} else {

				// Read the playlist directly.
				PlaylistExpander expander = new PlaylistExpander(this);
				// expandPlaylist uses this same id, so a playlist built either way carries the
				// same id.
				expander.id = "Audio559589/playlist_3";
				// withTracks returns the expander to keep using, so its result replaces the local.
				expander = expander.withTracks(this, R.array.Audio559589_track_files, R.array.Audio559589_track_titles, R.array.Audio559589_track_descriptions, R.array.Audio559589_track_types);

				// Set other properties of the playlist
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name records the screen that owns the playlist. The download autoplay
				// intent passes the playlist's id back to the player service.
				expander.ownerClass = getClass().getName();
				// The non-expandable playlist is built at once, so refreshList can create the
				// adapter immediately.
				playlist = expander.build();
				
				// Refresh the list
				refreshList();

			}
		}

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this load into the same layout.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	    // get default display orientation
	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        // Stored in lastRotation when a default display is available.
	        lastRotation = display.getRotation();
	    }

		// -1 asks applyToolbarColors to take the icon color from the toolbar theme.
		applyToolbarColors(-1);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove actions for disabled features
		if (shareActionVisible) {
			// When the share action is visible it is pinned to the toolbar as an icon.
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Share is removed from the toolbar when shareActionVisible is false.
			menu.removeItem(R.id.share);
		}

		// Check if we have an expandable playlist
		if (needRefreshAction) {
			// Keeping the item lets later progress calls expand its action view. A request made
			// before this point is replayed from startProgressWhenReady.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			// With no refresh action, refreshMenuItem stays null, so show and hide calls only
			// toggle the flag.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		// -1 means no swatch color, so the previous controls background is kept. The icon color is
		// still applied below.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(iconColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the player service
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is still connecting. onStop clears
		// both flags whether or not the connection was ever made.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev614087.app1001809.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. playerConnection then sets
			// audioService and syncs the playlist.
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Once connected, the cache connection starts a CacheSyncTask to reconcile row cache
			// states.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Receivers are registered here and unregistered in onStop, so broadcasts sent while the
        // screen is stopped never reach them.
        if (audioServiceReceiver == null) {

            // Register for broadcasts
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app1001809.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
		}

        if (setRingtoneReceiver == null) {
            
        	// Register for broadcasts
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
		}
        
        // The playlist manager answers load, expand and save requests on these actions, and the
        // receiver swaps in the new playlist.
        if (playlistManagerReceiver == null) {
            
        	// Register for broadcasts
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
		}

        if (audioCacheServiceReceiver == null) {
            // Any cache status change or load finishing makes the receiver redraw every row.
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev614087.app1001809.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev614087.app1001809.AudioCache.broadcast.LOADED");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        // Runs before the player may be connected, which shows the no-track state.
        // onServiceConnected calls it again once audioService is set.
        updatePlaybackUi();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when the screen comes back from stopped.
		if (playlistExpandable) {
			
			// Resume ads from stopped state
			AdManager.resume();
			
			// An expanded playlist is expanded again. A saved one is reloaded only when older than
			// a day.
			PlaylistStatus status = Audio559589_PlaylistManager.readStatus(this);
			// Status EXPANDED expands again and SAVED reloads with a one-day age limit. Any other
			// status leaves the playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				
				// Refresh the playlist
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				
				// Load the playlist if it is older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		// Save our detail dialogs status
		if (pendingAudioItem != null) {
			// Written only when a fetch is pending, so after recreation pendingAudioItem is null
			// when nothing was loading.
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// not written and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		// Save our activity status
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// These flags let onCreate skip re-deriving expandability and restore refresh progress
		// after recreation.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save status text for now playing status
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		
		super.onPause();

		// Save our current position in the song list
		saveListPosition();
		
		// Set back to true only by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding. expandPlaylist
		// asks the manager to save after expanding anyway.
		if (playlistExpandable && !Audio559589_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Kill our sync task
		if (cacheSyncTask != null) {
			// The sync loop checks isCancelled between rows, and onPostExecute skips the redraw
			// after a cancel.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Let go of the player service
		if (serviceBound || serviceBinding) {
			// A binding that has not connected yet, or whose service died, is unbound too, so
			// onStart binds again.
			unbindService(playerConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts it again on the next start.
		stopTimeBlink();
		if (cacheServiceBound) {
			// cacheServiceBound is set only in onServiceConnected, so only a connected cache
			// binding is released here.
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister receivers if not null
		if (audioServiceReceiver != null) {
			// Null after unregistering so onStart registers a fresh receiver.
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

		// Clear views to avoid memory leaks
		trackTitleView = null;
    	// setTrackTitle and updatePlaybackUi look these views up again the next time they are
    	// needed.
    	seekBar = null;
		
		// Collapsing also clears startProgressWhenReady, so progress is not replayed when the menu
		// is rebuilt.
		hideRefreshButton();
	}

	@Override
	public void onDestroy() {
		// A cancelled fetch should not post dialogs to a destroyed screen, so the task and its
		// item are dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}


	/*
	 * Blink the current time while playback is paused
	 */
	
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the view if timeBlinkOn is true and hides it otherwise, then flips
			// the flag. Starting from false, the first tick hides the time and the second shows it
			// again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Visibility phase for the next blink tick.
	 */
	private boolean timeBlinkOn = false;
	
	private void startTimeBlink() {
		// Started when the player reports Paused on this playlist.
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	private void stopTimeBlink() {
		// Stopping also makes the time visible again, so a pause that ends on a hidden tick does
		// not leave it blank. Without a time view nothing is stopped.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored. Permission is checked again directly, since the user may
		// have toggled it on the settings screen.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES) {

			// Check for the ability to overwrite system settings. If it is now
			// allowed, set the ringtone that has been saved. If not permitted,
			// clear saved ringtone request.
			if (!canWriteSettings()) {
				// Permission still missing, so the pending sound request is dropped.
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			} else if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
				// Carries on with the saved storage request code into the storage permission
				// check.
				setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int lastRotation = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Each storage request code maps to one RingtoneManager sound type. A grant starts the
	    // sound service for the saved position.
	    switch (requestCode) {
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONES: {
	            // An empty grantResults array, as when the request is interrupted, counts as a
	            // denial.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATIONS: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARMS: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	// Codes not handled here go to the superclass.
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }

		// Clear saved ringtone request
		pendingRequestCode = -1;
		// The pending request is cleared whatever the outcome, so a later grant cannot reuse a
		// stale position.
		pendingTrackPosition = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change. onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle menu options
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// The stop action goes to the service class as a started command, not as a call on
				// the binder.
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:

			// Save our current position in the song list
			saveListPosition();

			// Start playlist expansion. On completion, the receiver
			// will update our playlist.
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
			
			// Create the intent
			String sharedText = "";
			// The share text prefers what the player reports. A title equal to the no_track string
			// counts as no title, and a shareable uri is added after a space.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getCurrentTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (sharedText.length() > 0) sharedText += " ";
					sharedText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a current track in the player, the playlist's current item is used if it
				// has one.
				sharedText = buildNowPlayingText(playlist.getCurrent());
			}
			if (sharedText.length() == 0) {
				// When nothing could be described, the text names the app instead.
				sharedText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(sendIntent);
			
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			// handled stays false for the shuffle items, so they are also passed to the
			// superclass.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists. Without one they fall
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}
		
		/* If not handled, pass on to the superclass */
		boolean result = handled;
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    
	    // The dialog is refilled each time it is shown. Each section hides its heading, divider
	    // and text together when its value is null or empty.
	    if (id == DIALOG_TRACK_INFO) {
	    	if (showingTrackInfo && trackInfoView != null) {
	    		TextView infoText;
	    		View infoView;
	    		
	    		infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (infoText != null) {
	    			// A missing title shows the track_has_no_title string instead of a blank line.
	    			infoText.setText(infoTitle == null || infoTitle.length() == 0 ? getString(R.string.track_has_no_title) : infoTitle);
	    		}
	    		
	    		View lineView;
	    		infoView = trackInfoView.findViewById(R.id.artist_heading);
	    		lineView = trackInfoView.findViewById(R.id.artist_line);
		    	infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		// Artist, album, year, stream metadata and description below all follow the same
	    		// show-or-hide pattern.
	    		if (infoArtist == null || infoArtist.length() == 0) {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.GONE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
		    		}
		    		if (infoText != null) {
		    			infoText.setVisibility(View.GONE);
		    		}
	    		} else {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.VISIBLE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
		    		}
		    		if (infoText != null) {
		    			infoText.setText(infoArtist);
		    			infoText.setVisibility(View.VISIBLE);
		    		}
	    		}
	    		
	    		infoView = trackInfoView.findViewById(R.id.album_heading);
	    		lineView = trackInfoView.findViewById(R.id.album_line);
		    	infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if (infoAlbum == null || infoAlbum.length() == 0) {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.GONE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
		    		}
		    		if (infoText != null) {
		    			infoText.setVisibility(View.GONE);
		    		}
	    		} else {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.VISIBLE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
		    		}
		    		if (infoText != null) {
		    			infoText.setText(infoAlbum);
		    			infoText.setVisibility(View.VISIBLE);
		    		}
	    		}

	    		infoView = trackInfoView.findViewById(R.id.year_heading);
	    		lineView = trackInfoView.findViewById(R.id.year_line);
		    	infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if (infoYear == null || infoYear.length() == 0) {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.GONE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
		    		}
		    		if (infoText != null) {
		    			infoText.setVisibility(View.GONE);
		    		}
	    		} else {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.VISIBLE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
		    		}
		    		if (infoText != null) {
		    			infoText.setText(infoYear);
		    			infoText.setVisibility(View.VISIBLE);
		    		}
	    		}

	    		infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    	infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (infoShoutcast == null || infoShoutcast.length() == 0) {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.GONE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
		    		}
		    		if (infoText != null) {
		    			infoText.setVisibility(View.GONE);
		    		}
	    		} else {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.VISIBLE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
		    		}
		    		if (infoText != null) {
		    			infoText.setText(infoShoutcast);
		    			infoText.setVisibility(View.VISIBLE);
		    		}
	    		}

	    		infoView = trackInfoView.findViewById(R.id.description_heading);
	    		lineView = trackInfoView.findViewById(R.id.description_line);
		    	infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if (infoDescription == null || infoDescription.length() == 0) {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.GONE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.GONE);
		    		}
		    		if (infoText != null) {
		    			infoText.setVisibility(View.GONE);
		    		}
	    		} else {
	    			if (infoView != null) {
	    				infoView.setVisibility(View.VISIBLE);
		    		}
	    			if (lineView != null) {
	    				lineView.setVisibility(View.VISIBLE);
		    		}
		    		if (infoText != null) {
		    			infoText.setText(infoDescription);
		    			infoText.setVisibility(View.VISIBLE);
		    	    	
		    	    	// Scroll the dialog to the position remembered from the bundle
		    	    	final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	// The scroll is posted so it runs after the dialog has been laid out. It
				    	// is done only in the branch where a description is shown.
				    	if (scroll != null) {
				    		scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
				    		});
				    	}
		    		}
	    		}
	    	}

	    } else if (id == DIALOG_TRACK_INFO_LOADING) {
			// Preparing the loading dialog starts the matching fetch: stream metadata for live
			// tracks, tag reading for bundled assets, and file tags otherwise.
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {

				if (audioItem.trackType.isLive()) {

					// Fetch the stream metadata unless this URL failed before
					if (isNewUrl(audioItem.uri)) {
						pendingAudioItem = audioItem;
						MetadataFetchTask.Listener shoutcastListener = new MetadataFetchTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								// A null result records the URL as failed, so the next request for
								// it skips the network.
								if (info == null) {
									lastFailedUrl = audioItem.uri;
								}
								showTrackInfo(audioItem, info);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastListener);
						infoTask = fetchTask;
						// The return leaves the loading dialog up until the listener calls
						// showTrackInfo.
						fetchTask.execute(new String[]{audioItem.uri});
						return;
					}
					// populateTrackInfo compares this value by reference, so it is treated as no
					// metadata.
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}

				// Show song details dialog for local track
				pendingAudioItem = audioItem;
				TrackInfoCallback tagsListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// For example, an empty tag title with playlist title "Intro" shows
						// "Intro". The stream section is blanked and the description comes from
						// the playlist item.
						infoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
						infoAlbum = info.album;
						infoArtist = info.artist;
						infoYear = info.year;
						infoShoutcast = "";
						infoDescription = audioItem.description;
						infoTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							// Dialog changes are posted to the handler's looper instead of being
							// run in the tag callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_LOADING);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					infoTask = assetTask;
					try {
						String url = audioItem.uri;
						// The playlist is null while a recreated screen still loads it.
						String folder = playlist != null ? playlist.folder : null;
						// With folder "tracks" and uri "a.mp3" the asset path is "tracks/a.mp3". A
						// null or empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						// openFd throws IOException for a missing asset or one stored compressed
						// in the package.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// On failure the loading dialog is closed and no info dialog is shown.
						infoTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_LOADING);
								}
							});
						}
						return;
					}
				}
				// Non-asset tracks have their tags read from the uri string by the file task.
				FileInfoTask fileTask = new FileInfoTask(tagsListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, for example after a restore without one, the loading dialog is
			// simply closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Update the shuffle submenu items to the current mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Every mode other than SEQUENTIAL checks the "on" item.
				int checkedItem = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubmenu.findItem(checkedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update the repeat submenu items to the current mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				int checkedItem;
				// Any mode outside ALL_TRACKS and ONE_TRACK checks the off item.
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					checkedItem = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					checkedItem = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					checkedItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatSubmenu.findItem(checkedItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/*
	 * Handle button clicks
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();

		// Handle button clicks
		if (id == R.id.play) {
			if (audioService != null) {
				// The player gets this screen's playlist before the play command, so the command's
				// index refers to it.
				audioService.setPlaylist(playlist);
				// startIndex is reset before every start request. The track comes in
				// TRACK_INDEX: the playlist's current index, or 0 when there is no playlist.
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				// These calls run only after a play command was sent.
				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// When the player holds this playlist it moves the track itself. Otherwise only the
			// local selection moves and the rows are redrawn, with no playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				// Neither the player nor a local playlist can take the step.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode currentMode = getShuffleMode();
			// The toggle flips between SEQUENTIAL and SHUFFLE. The message describes the new
			// state, so leaving SEQUENTIAL reports shuffle on.
			ShuffleMode newMode = currentMode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
			String message = currentMode == ShuffleMode.SEQUENTIAL ?
					getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
			setShuffleMode(newMode, message);
			
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = getRepeatMode();
			RepeatMode newMode;
			String message;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other value
			// returns without a change.
			switch (currentMode) {
			case OFF:
				newMode = RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				newMode = RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				newMode = RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
			setRepeatMode(newMode, message);
		}
	}


	/*
	 * List item onClick handling
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * List item context menu handling
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Without a playlist or with an out-of-range position, the menu gets no items.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem track = playlist != null ? playlist.getItem(position) : null;
		if (track != null) {
			menu.setHeaderTitle(track.title);
			
			// The row position is stored as the item id, so onContextItemSelected can read it back
			// from getItemId.
			menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone item appears only when hasPhoneService reports a phone, or when no
		// TelephonyManager exists.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	/*
	 * List item context menu item selected handling
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get information from the context menu
		final int position = item.getItemId();
		// Item ids of -1 are not row positions here, so they are left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				final AudioItem listItem = playlist.getItem(position);
				if (listItem != null) {
					// The item must be set before showDialog, because onPrepareDialog reads it to
					// start the fetch.
					pendingAudioItem = listItem;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}

			break;

		case MENU_GROUP_RINGTONE:
			// The chain is write-settings permission first, then storage permission in
			// setSoundWithPermission, then startSetRingtone. Without write-settings access the
			// user is asked first, and the flow resumes in onActivityResult.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONES, position);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONES, position);
				}
			}
			break;

		case MENU_GROUP_NOTIFICATION_SOUND:
			// Same chain as the ringtone, with the notification request code.
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATIONS, position);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATIONS, position);
				}
			}
			break;

		case MENU_GROUP_ALARM_SOUND:
			// Same chain as the ringtone, with the alarm request code.
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARMS, position);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARMS, position);
				}
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// An empty description falls back to naming the app, as the toolbar share
						// does.
						String sharedText = buildNowPlayingText(audioItem);
						if (sharedText.length() == 0) {
							sharedText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case MENU_GROUP_DOWNLOAD:

			// Start audio download service for item
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				// Live streams and non-downloadable tracks are not downloaded.
				if (listItem != null && listItem.isDownloadable() && !listItem.trackType.isLive()) {

					// Create the play intent for if we should autoplay
					int intentId = IdGenerator.next();
					Playlist thisPlaylist = playlist;
					String trackTitle = listItem.title;
					Intent playTrackIntent = new Intent("com.mivorio.dev614087.app1001809.audio.action.PLAY",
							null, this, AudioService.class);
					playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", position);
					playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
					if (thisPlaylist != null) {
						playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_ID", thisPlaylist.id);
					}
					// The prefix and the load intent let the player find or reload this playlist,
					// even if no screen holds it when the download finishes.
					playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_MANAGER_PREFIX", Audio559589_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.TITLE", trackTitle);
					}
					// Create an intent to reload the playlist if it is not found
					Intent playlistIntent = Audio559589_PlaylistManager.createLoadIntent(this,
							"Audio559589_playlist.json");
					playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
					
					// Create the autoplay intent
					PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, intentId, playTrackIntent, 0);
					if (pendingPlayTrackIntent != null) {
						// When the cache service is bound it is called directly. Otherwise a
						// DOWNLOAD command carrying the same autoplay intent is started.
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri, false, true, pendingPlayTrackIntent);
						} else {

							// Create intent to cache this item and continue playback when the download is
							// complete.
							playTrackIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", listItem.uri);
							playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", true);
							playTrackIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
							startService(playTrackIntent);
						}
					} else {
						// break here also skips the analytics calls below.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case MENU_GROUP_KEEP_CACHED:

			// Start audio download service for item
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null && listItem.isDownloadable() && !listItem.trackType.isLive()) {
					// Same as download but with autoplay off and no play intent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(listItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", listItem.uri);
						cacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		case MENU_GROUP_CANCEL_DOWNLOAD:

			// Cancel the download of the item
			if (playlist != null && audioCacheService != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null) {
					audioCacheService.cancelDownload(listItem.uri);
				}
			}
			break;

		case MENU_GROUP_DELETE_FROM_CACHE:

			// Request deletion of item from cache
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(position);
				if (listItem != null) {
					// When the cache service is bound it is called directly. Otherwise a DELETE
					// command is started for the uri.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(listItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev614087.app1001809.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev614087.app1001809.extra.FROM_URI", listItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		case MENU_GROUP_RESET:
			if (playlist != null && audioService != null) {
				boolean changed = false;
				// Seeking to 0 happens only when the player holds this playlist and the position
				// is usable. The cached item number is reset whenever the cache service is bound.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isUsable(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					changed = true;
				}
				if (audioCacheService != null) {
					audioCacheService.setItemNumber(playlist.getUri(position), 0);
					changed = true;
				}
				// Rows are redrawn only if either reset took place.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case MENU_GROUP_PLAY:
		case MENU_GROUP_START:
			// Both groups simply play the row.
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_PAUSE:
			// Pause and stop go to the player only when it holds this playlist and the position is
			// usable. Autoplay is turned off first.
			if (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && playlist.isUsable(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) && playlist.isUsable(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;

		default:
			return super.onContextItemSelected(item);

		}
		
		// Every handled group consumes the selection, even when its guards did nothing.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    
	    case DIALOG_TRACK_INFO:
	    	{
	    		// Inflate the layout view
	    		LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	    		
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
	    		.setView(trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// The OK button and cancel both clear showingTrackInfo, so a closed dialog
	    				// is not restored.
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
	    	}
	    	break;
	    
	    case DIALOG_TRACK_INFO_LOADING:
	        // Indeterminate, because the fetch reports no progress, only a result.
	        dialog = new ProgressDialog(this);
	        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
	        ((ProgressDialog) dialog).setIndeterminate(true);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
	        	public void onCancel(DialogInterface dialog) {
	        		// Cancelling stops the task and removes the dialog, so the next show creates a
	        		// fresh one. With no task running, cancel only dismisses it.
	        		if (infoTask != null) {
	        			infoTask.cancel(true);
	        			infoTask = null;
	        			pendingAudioItem = null;
	        			removeDialog(DIALOG_TRACK_INFO_LOADING);
	        		}
	        	}
	        });
	        break;
	        
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}

	/*
	 * Functional methods
	 */
	
	private boolean canWriteSettings() {
		
		// We need write settings permissions on Marshmallow or newer
		boolean rc = true;
		// Below API level 23 (M) no special permission is needed, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		}
		return rc;
	}
    
	private void requestSettingsPermission(int requestCode, int trackPosition) {
	    
	    // Save the selected track and type so we can set it
	    // when settings permission is granted.
	    pendingRequestCode = requestCode;
	    // The choice waits in the pending fields while the user visits the settings screen.
	    pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(final DialogInterface dialog, final int which) {
    					// OK opens the system write-settings screen for this package, and the
    					// result returns to onActivityResult. Cancel, any other button, or
    					// dismissing clears the pending request.
    					switch (which) {
    					case DialogInterface.BUTTON_NEGATIVE:
    						
    						// Clear the pending operation
    						pendingRequestCode = -1;
    						pendingTrackPosition = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:

    						// Launch to the settings activity
    						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    						settingsIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1001809"));
    						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONES);
    						break;
    					default:
    						
    						// Clear the pending operation
    						pendingRequestCode = -1;
    						pendingTrackPosition = -1;
    						break;
    					}
    				}
        		},
        		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						
						// Clear the pending operation
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
        		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasService = false;
		// PHONE_TYPE_NONE, as on devices without telephony, gives false. A missing
		// TelephonyManager gives true.
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (TelephonyManager.PHONE_TYPE_NONE != phoneType) {
				hasService = true;
			}
		} else {
			hasService = true;
		}
		return hasService;
	}

	private String getSoundTypeName(int type) {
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
			// Callers pass only the three RingtoneManager constants. Any other value throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
    
    private void showRefreshButton() {
    	// Before the menu exists, the request is remembered and onCreateOptionsMenu replays it.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    private void hideRefreshButton() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
	private void updatePlaybackUi() {

		// Update our seek bar components
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Every step is skipped when the layout has no seek bar.
		if (seekBar != null) {
		// When the player is absent or on another playlist, the controls reset to an idle state
		// and the rows are redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// Mark the appropriate entry in the track list
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}

			return;
		}

		// Update our seek bar properties
		seekBar.setEnabled(true);
		// The seek bar maximum is the track duration, so progress and seeking use the same unit as
		// getPosition.
		if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            
            // Update text field
            if (trackTitleView == null || statusText == null ||
            		statusText.equals(getString(R.string.no_track))) {
		        // The player title is shown only when no title view is cached or when the status
		        // is empty or no_track. This keeps an error message on screen.
		        String nowPlaying = audioService.getCurrentTitle();
		        setTrackTitle(nowPlaying);
		    }

	        // Update our progress
			int position = audioService.getPosition();
			// A position of -1 shows as 0 and "0:00".
			if (position != -1) {
	            seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
	            seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
			
			// Update the progress timer if we're playing currently
            if (audioService.isPlaying()) {
        		// Starts the once-a-second progress loop while playing.
        		seekBar.postDelayed(progressUpdater, 1000);
            }
			
		} else {
            seekBar.setProgress(0);
		}

        // Add listener to seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the player holds this playlist. The time
                // text follows the thumb either way.
                if (fromUser && audioService != null) {
                	if (isPlayingCurrentPlaylist()) {
                		audioService.seekTo(progress);
                	}
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
	            
        // Set appropriate play/pause button
		updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshModeIcons() {
		// Both icons follow the stored or fallback modes from getShuffleMode and getRepeatMode.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when onStop clears the seek bar or when the service is gone.
			if (audioService == null || seekBar == null) return;

	        // Update our progress
			int position = audioService.getPosition();
			if (position != -1) {
	            seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
	            seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			// Update the progress timer if we're playing currently
            if (audioService.isPlaying()) {
        		// It posts itself again only while playing, so it stops after a pause or stop.
        		seekBar.postDelayed(progressUpdater, 1000);
            }
		}
	};

	// Synchronizes the cache states of the playlist items with the player and the files on disk
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by cacheConnection before execute. The background loop reads this activity's
		 * playlist and both services through it.
		 */
		Audio559589 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			// Set whenever an item's cache state or keep flag changes. It tells onPostExecute to
			// redraw.
			boolean refreshList = false;
			// Nothing is reconciled until both a playlist and the cache service exist.
			if (playlist != null && activity.audioCacheService != null) {
				boolean hasNetwork = ConnectivityChecker.isNetworkAvailable();
				boolean hasWifi = ConnectivityChecker.isWifiAvailable();
				if (activity.audioService != null) {
					// When the player is on another playlist, the empty item is used, so no row
					// counts as current.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					// Cancellation is checked before each row.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							boolean isCurrentItem = listItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem item = activity.audioCacheService.getItem(itemUrl);
								if (item.pinned) {

									// Clear the keep flag if the cached file cannot be found
									if (!(hasNetwork && activity.isCachedFile(item.filePath))) {
										// Without a network the keep flag is cleared even when the
										// file exists.
										activity.audioCacheService.setItemFlag(itemUrl, false);
										refreshList = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									// A downloaded file found while on a network is promoted to
									// keep-on-disk. Otherwise the item goes back to NONE.
									if (hasNetwork && activity.isCachedFile(item.filePath)) {
										// The keep flag is turned on.
										activity.audioCacheService.setItemFlag(itemUrl, true);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
									}
									refreshList = true;
								}

								// Handle items waiting for connections
								CacheState itemState = item.state;
								// Queued items start downloading once a Wi-Fi connection
								// exists. Live streams and non-downloadable items stay queued.
								if (hasWifi && itemState == CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.trackType.isLive()) {
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									// A row still marked PLAYING or STREAMING that is no longer
									// the player's current item is set to STOPPED.
									activity.audioCacheService.setItemState(itemUrl, CacheState.STOPPED);
									refreshList = true;
								}
							}

							// Handle the current track
							if (isCurrentPlaylist && isCurrentItem) {
								// The current row gets STREAMING, PLAYING or PAUSED from the
								// player. Any other player state skips the row without asking for
								// a redraw.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUrl, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUrl, CacheState.PAUSED);
								} else {
									continue;
								}
								refreshList = true;
							}
						}
					}
				} else {
					// Without a player, only the keep flag and the downloaded state are
					// reconciled, using the same network and file rules.
					int len = activity.playlist.size();
					// Same keep-flag and downloaded rules as above, with no current-track
					// handling.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String itemUrl = listItem.uri;
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem item = activity.audioCacheService.getItem(itemUrl);
								if (item.pinned) {
									if (hasNetwork && activity.isCachedFile(item.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(itemUrl, false);
								} else {
									if (item.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (hasNetwork && activity.isCachedFile(item.filePath)) {
										activity.audioCacheService.setItemFlag(itemUrl, true);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheState.NONE);
									}
								}
								refreshList = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
        	// The flag is handed to onPostExecute on the main thread.
        	return Boolean.valueOf(refreshList);
        }

		@Override
		protected void onCancelled() {
			return;
		}
		
		@Override
	    protected void onPostExecute(Boolean refreshList) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && refreshList.booleanValue() && activity.recyclerView != null) {
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
    
	
	/*
	 * Internal methods
	 */

	private void setSoundWithPermission(int requestCode, int trackPosition) {
	    
	    // Save the selected track and type so we can set it if the user
	    // accepts it in the case that we need to throw in a permission
	    // dialog.
	    pendingRequestCode = requestCode;
	    // The pending fields are set first, so the rationale dialog and permission callbacks can
	    // find the request.
	    pendingTrackPosition = trackPosition;
        // If storage permission is missing, either a rationale dialog or a direct request is
        // shown, and the flow continues in onRequestPermissionsResult. The pending fields stay set
        // until then.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			showConfirmDialog(getString(R.string.file_save_permission_request),
	            		new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(final DialogInterface dialog, final int which) {
    							switch (which) {
    							case DialogInterface.BUTTON_NEGATIVE:
    	    	    				
    	    	    				// Clear the pending operation
	    							pendingRequestCode = -1;
	    							pendingTrackPosition = -1;
    								break;
    							case DialogInterface.BUTTON_POSITIVE:
    	                            // The request code sent is the pending storage code, which
    	                            // maps to the sound type in onRequestPermissionsResult.
    	                            ActivityCompat.requestPermissions(Audio559589.this,
    	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	                                    pendingRequestCode);
    								break;
    							default:
    	    	    				
    	    	    				// Clear the pending operation
	    							pendingRequestCode = -1;
	    							pendingTrackPosition = -1;
    								break;
    							}
    						}
	            		},
	            		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
	    	    				
	    	    				// Clear the pending operation
    							pendingRequestCode = -1;
    							pendingTrackPosition = -1;
							}
	            		});
            	
            } else {
                
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            
            return;
        }
        
        // Set the sound based on the type requested
        switch (requestCode) {
        // With storage permission granted, the storage request code picks the RingtoneManager
        // type. Unknown codes do nothing.
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONES:
    		startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATIONS:
    		startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARMS:
    		startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
        	break;
        default:
        	break;
        }
	    
        // Clear the pending operation
		pendingRequestCode = -1;
		// The request is done once the service has been started, so nothing is left pending.
		pendingTrackPosition = -1;
	}
    
    private String buildNowPlayingText(AudioItem nowPlaying) {
		// Returns "" for a null item or one with no title and no uri.
		String sharedText = "";
		if (nowPlaying  != null) {
			if (nowPlaying.title != null && nowPlaying.title.length() > 0) {
				String text = nowPlaying.title;
				String album = nowPlaying.album;
				String artist = nowPlaying.artist;
				String year = nowPlaying.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details join with ", " in album, artist, year order. For example, title "Song"
				// with album "Live" and artist "Band" gives "Song (Live, Band)", followed by a
				// space and the uri if shareable.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) text += ", " + artist;
						if (hasYear) text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear) text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (nowPlaying.hasShareableUri()) {
					if (text.length() > 0) text += " ";
					text += nowPlaying.uri;
				}
				sharedText = text;
			} else if (nowPlaying.uri != null && nowPlaying.uri.length() > 0) {
				sharedText = nowPlaying.uri;
			}
		}
		// The text is wrapped in the listening-to format string; with none, the result is empty.
		return sharedText.length() > 0 ? getString(R.string.listening_to, sharedText) : "";
    }

	// Receives the results of the ringtone setter service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get broadcast status information
			String action = intent.getAction();
			// Both outcomes are received but need no action here.
			if ("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// The ringtone has been successfully set. Do nothing.

			} else if ("com.mivorio.dev614087.app1001809.SetRingtoneService.ERROR".equals(action)) {
				
				// Error processing. Do nothing.
			}
		}
	}

	// Receives messages from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state, so they are redrawn on every change.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is null until refreshList first runs.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	// Receives messages from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get broadcast status information
			String action = intent.getAction();
			// playing is measured against the old playlist before the swap. It is true when the
			// player has no playlist or holds this one.
			if ("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Remember whether we were playing the current playlist
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				
				// Get values not handled during deserialization
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist thisPlaylist = Audio559589_PlaylistManager.getCurrentPlaylist();
            	// A null result leaves the current playlist and the UI unchanged.
            	if (thisPlaylist != null) {
					playlist = thisPlaylist;
					
					// Restore values not handled during serialization
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	                // mergePlaylist copies the player's position and state into the loaded
	                // playlist and hands it to the player.
	                mergePlaylist(playlist);
	                refreshList();
	                refreshModeIcons();
	                // The loaded playlist, now carrying the restored modes and merged state, is
	                // saved back through the manager.
	                savePlaylist();

					if (playing) {

						// Update track list on player
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
					
	                updatePlaybackUi();
	            	// If the player is paused on this playlist, the time blink starts again.
	            	if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
	            		startTimeBlink();
	            	}
            	}
			} else if ("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// Kick an expand action, since
				// the file has not been found.
				expandPlaylist();
				
			} else if ("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Remember whether we were playing the current playlist
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				
				// Get values not handled during deserialization
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the expanded playlist
				Playlist thisPlaylist = Audio559589_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					
					// Restore values not handled during serialization
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	                
	                mergePlaylist(playlist);
	                refreshList();
	                refreshModeIcons();
	                
					if (playing) {

						// Update track list on player
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
				}

				// Stop the refresh button. The user can take further refresh
				// actions if they like.
				hideRefreshButton();
				
			} else if ("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Do nothing
				
			} else if ("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Handle the error
				String statusMessage = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS");
				// The status extra is converted with valueOf, so it must be a PlaylistStatus name.
				// Only ERROR_EXPANDING needs handling.
				if (statusMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
					case ERROR_EXPANDING:

						// If expanding fails, stop the refresh progress
						hideRefreshButton();
						
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Receives messages from the player service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Get broadcast status information
			String action = intent.getAction();
			
			// Ignore broadcasts when the player is not playing this playlist
			// Player broadcasts about another playlist are ignored, so they do not change this
			// screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev614087.app1001809.broadcast.STATE_CHANGED".equals(action)) {
				String streamState = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name. valueOf throws on a missing or
				// unknown value.
				PlaybackState state = PlaybackState.valueOf(streamState);
				switch (state) {
				case Preparing:

					// Make sure the UI is updated to reflect the new item
					if (audioService != null) {
						// Preparing shows the new track's title and the pause button, with the
						// seek bar back at zero.
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					// Reset the seek bar
            		if (seekBar != null) seekBar.setProgress(0);
            		setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Stopped resets the seek bar and clears the title, unless it already shows
					// no_track.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// updatePlaybackUi also restarts the progress loop.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					// Paused shows the play button and blinks the time.
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}

				// Mark the appropriate entry in the track list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev614087.app1001809.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek position extra defaults to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614087.app1001809.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				
			} else if ("com.mivorio.dev614087.app1001809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				// Change the status text when the now playing text has changed.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text that arrives while the player is stopped
				// blanks the title, unless it shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {

					// Blank out the field if playback is stopped
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);

			} else if ("com.mivorio.dev614087.app1001809.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614087.app1001809.broadcast.ERROR".equals(action)) {
				
				// Update the status display with the error message
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE");
				// Player errors replace the title until the next state or text change.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private void setShuffleMode(ShuffleMode mode, String message) {
		// The local playlist is shuffled in place when SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// The player's playlist gets its own shuffle only if it is missing locally or
			// isIdentical says it differs. Otherwise the list shuffled above is not shuffled a
			// second time.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null ? true : !audioServicePlaylist.isIdentical(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon(mode);
		
		// PLAYLIST_MODE is read back by loadShuffleMode. commit writes synchronously.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// The player is told first so its next advance uses the new mode.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// REPEAT_MODE is read back by loadRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo shoutcastInfo) {
		// Clearing these before posting means onSaveInstanceState no longer sees a pending fetch.
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			// On the handler's looper the loading dialog is removed, the fields are filled, the
			// scroll is reset and the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					// Remove the loading dialog and show the track info dialog
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					
					populateTrackInfo(infoItem, shoutcastInfo);

					// Reset scroll position
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(infoItem.uri);
				}
			});
		}
	}
	
	private void populateTrackInfo(final AudioItem infoItem, final ShoutcastInfo shoutcastInfo) {
		String metadata = "";
		// ShoutcastInfo.empty() is compared by reference and means no metadata.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
        	// The separator comes from the platform line.separator property.
        	String nl = System.getProperty("line.separator");
        	String streamTitle = shoutcastInfo.getNowPlaying();
        	// Title "Radio" with stream title "Song" becomes "Radio", two line breaks, then
        	// "Song". An empty stream title leaves just "Radio".
        	infoTitle = streamTitle.length() > 0 ? infoItem.title + nl + nl + streamTitle : infoItem.title;
			// Five lines: online or offline status (any non-zero online value counts as online),
			// current and unique listeners, peak, maximum and bitrate.
			metadata =
				getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			infoTitle = infoItem.title;
		}
    	infoShoutcast = metadata;
		// Artist, album and year are blanked so those sections hide for a stream.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = infoItem.description;
	}

	// Merges the playback state of the player service's playlist into the given playlist
	private void mergePlaylist(Playlist newPlaylist) {
		// Nothing happens without both the player and the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the player's playlist is the same as the field playlist, the index is left
				// alone. When it does not even match the new one, the method returns before
				// handing the player anything.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The player playlist's index is trusted only if its item is the player's
					// current track. Otherwise the current track is looked up in the new playlist,
					// first by item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range keeps the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied into the playlist so saveListPosition can store it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Unless the early return was taken, the player ends up with the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
    
	private void playTrack(int position) {
		if (playlist != null) {
			// The selection moves even when no player is connected.
			playlist.setCurrentIndex(position);
		}
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter or no item at that position, nothing is
		// started.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clear title view so that it will be reloaded if viewer navigates away and
			// comes back.
			trackTitleView = null;

			// If not bound yet, the same play intent is used to bind, and serviceBinding marks the
			// bind as pending.
			if (!serviceBound) {
				serviceBinding = true;
        		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the player exists and holds a playlist that matches this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private boolean isCachedFile(String uri) {
    	// Null or empty paths give false without calling the cache service.
    	return audioCacheService != null && uri != null && uri.length() > 0 &&
    		new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    private boolean isNewUrl(String url) {
    	return url != null && !url.equals(lastFailedUrl);
    }
    
	private void setTotalTimeText(String text) {
		// The view is looked up lazily and cached.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
	}

	
	/*
	 * UI methods
	 */
	

	// Play/pause buttons and status display
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private String statusText;
	
	private void updatePlayPauseButtons(boolean playing) {
		// A player busy with another playlist counts as not playing here. Exactly one of play and
		// pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	
	private void setTrackTitle(String message) {
		
		// Remember the message so we can decide whether to override it when
		// playback changes.
		statusText = message;
		
		// The view is looked up again after onStop or playTrack clear it.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		int color;
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SEQUENTIAL resets the drawable and takes the active color. SHUFFLE keeps the
			// drawable and takes the toolbar icon color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeIconColor;
				break;
			case SHUFFLE:
				color = toolbarIconColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		int color;
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF takes the active color. ONE_TRACK and ALL_TRACKS both end with the toolbar icon
			// color and differ in their drawable.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeIconColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = toolbarIconColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = toolbarIconColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * -1 until onCreate resolves it.
	 */
	int appNameResId = -1;
	/**
	 * Overwritten by applyToolbarColors once a swatch color or toolbar theme color is available.
	 */
	private int toolbarIconColor = -536870913;
	private int activeIconColor = -536870913;

	private void applyToolbarColors(int toolbarIconColor) {
		// -1 derives the icon color from the toolbar theme. Without a toolbar theme, the previous
		// field value is kept.
		if (toolbarIconColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getDefaultColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				this.toolbarIconColor = toolbarIconColor;
			}
		} else {
			this.toolbarIconColor = toolbarIconColor;
		}
		
		// The active color is the theme's accent, worked out against the icon color, or the icon
		// color itself when there is no toolbar theme.
		activeIconColor = this.toolbarIconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeIconColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.toolbarIconColor);
		}

		// Transport buttons, title and times take the icon color. Shuffle and repeat take the
		// active color.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.toolbarIconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.toolbarIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.toolbarIconColor);
		}
	}
	

	// Preferences shared by the audio activities
	private SharedPreferences getAppPrefs() {
		// The file name is shared, so shuffle and repeat settings apply to
		// every audio activity.
		return getSharedPreferences("com.mivorio.dev614087.app1001809.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// A missing value reads as SEQUENTIAL. A stored string that is not a ShuffleMode name
			// makes valueOf throw.
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
        }
		// Null only when no preferences object was returned.
		return mode;
	}

	// Retrieve the last repeat mode used by this activity. If the preferences
	// are not available, we'll return null and another mode will be used as the default.
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// A missing value reads as OFF. A stored string that is not a RepeatMode name makes
			// valueOf throw.
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
        }
		return mode;
	}

	// Get the current shuffle mode based on the saved setting, playlist, or player service.
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		// The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
		// when loadShuffleMode returns null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Get the current repeat mode based on the saved setting, playlist, or player service.
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		// Same order as for shuffle, ending with OFF.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.LOAD",
				null, this, Audio559589_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", "Audio559589_playlist.json");
		// The age limit goes as milliseconds, such as DateUtils.DAY_IN_MILLIS from onCreate and
		// onRestart.
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio559589_PlaylistManager.class);
		// A fresh unexpanded playlist is set as the manager's current one before the EXPAND
		// command, which carries the array ids and asks for a save afterwards.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio559589/playlist_3";

		// Set other properties of the playlist
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
	    Audio559589_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559589_track_files);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559589_track_titles);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559589_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559589_track_types);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", "Audio559589_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshButton();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.SAVE",
				null, this, Audio559589_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", "Audio559589_playlist.json");
	    // The playlist to save is handed over as the manager's current playlist before the SAVE
	    // command starts.
	    Audio559589_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startSetRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid position, not a live
		// stream, and phone service for ringtones. Each failure shows its own toast.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			
	    if (item != null) {
	    	
	    	if (item.trackType.isLive()) {
				Toast.makeText(Audio559589.this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				return;
	    	}
	    	
	        // Check that we can set a phone ringtone if that is the type requested
	    	if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(Audio559589.this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
	    	}
	    	
	    	// Launch the ringtone setter service
	        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
	        setSoundIntent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_ITEM", item);
	        setSoundIntent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        setSoundIntent.putExtra("com.mivorio.dev614087.app1001809.SetRingtoneService.RINGTONE_TYPE", type);
	        startService(setSoundIntent);
	        return;

	    } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/*
	 * Connection to player service
	 */

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's reference, and the checks below allow
			// audioService to be null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
        	if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
        		startTimeBlink();
        	}
			
			// Synchronize our playlist with the player service's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					
					// A matching player playlist replaces the local one, so screen and player
					// share one object and its current index.
					if (playlist.matches(servicePlaylist)) {

						// The player is using our playlist, so take over its state
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						// Select the current item
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				} else {

					// The player has no playlist, so give it ours
					audioService.setPlaylist(playlist);
				    audioService.startIndex = 0;
		        	audioService.setAutoPlay(false);
				}
				
				// A launch autoplay track not used by refreshList is played here, once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			// Icons are refreshed after connecting, since the service may now supply the modes.
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, and onStop still unbinds while serviceBinding is true.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService)binder.serviceReference.get();
	        cacheServiceBound = true;
	        // The cache calls run before the sync task starts. Each connection starts a new task,
	        // and onStop cancels it.
	        audioCacheService.selectCache("audio_cache.dat");
	        audioCacheService.mergeAndDelete("Audio559589_cache.dat");
	        cacheSyncTask = new CacheSyncTask();
	        cacheSyncTask.activity = Audio559589.this;
	        cacheSyncTask.execute();
	    }

		@Override
	    public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheUpdateListener = null;
	    }
	};

	
	/*
	 * List display
	 */
	
	private void saveListPosition() {
		if (layoutManager != null) {

			// Save the current position in the list manager
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, position 0 is stored.
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						// Player state and current track are stored next to listIndex, but
						// restoreListPosition reads only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int firstPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity as its click and context menu
		// listener. Later calls only swap in the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559589));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Select current item
		if (playlist != null && audioService != null) {
			// A launch autoplay index is consumed here whether or not it plays.
			if (autoPlayIndex >= 0) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when isStopped reports true, or when the player is paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (playFirstOnConnect) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			} else {
				// With neither request pending, nothing is cleared.
				return;
			}
			playFirstOnConnect = false;
		}
	}

}
