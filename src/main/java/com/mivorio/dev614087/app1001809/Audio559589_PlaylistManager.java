/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every step goes
 * through setStatus, which keeps the status both in a field and in private SharedPreferences. That
 * lets the static helpers such as readStatus and isLoadingOrExpanding check progress from any
 * context. The static currentPlaylist links the jobs: LOAD and EXPAND replace it, while EXPAND and
 * SAVE read it, so those two need an earlier load or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev614087.app1001809;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559589_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The preferences file named here holds only the STATUS_KEY entry, written by persistStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it is shared by every instance and the static accessors, and it outlives a
     * stopped service; a later EXPAND or SAVE can use a playlist loaded by an earlier instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so every later check in this instance sees the cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
     * worker is running; each new job replaces the object.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio559589_PlaylistManager() {
        super("Audio559589_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service class that starts a LOAD of the given file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio559589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the maximum cache age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the saved
     * copy is young enough; every other path returns null. A cancelled or failed load sets no
     * status here, so status stays LOADING unless the caller changes it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The request time is taken before loading, so time spent reading the file does
                // not count toward the age.
                long reqTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisec = reqTimeMillis - loader.savedTimeMillis;
                    // Example: with maxAgeMillisec 86,400,000 and a copy saved 90,000,000 ms
                    // before the request, the age exceeds the limit and gives STALE. A
                    // savedTimeMillis later than the request gives a negative age, which is also
                    // STALE. With 0 the age is ignored.
                    if (maxAgeMillisec > 0L && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent publishes it
                        // as currentPlaylist and broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; the stored text is an enum
     * constant name written by persistStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a different prefix
     * and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app1001809.Audio559589.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename each end as ERROR_SAVING with an error
     * broadcast whose filename may be absent. SAVED and the saved broadcast follow only when save
     * returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then the same value is committed; commit writes synchronously, so a
     * readStatus right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name rather than its ordinal, which is the form readStatus parses.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell failures apart, for example
     * ERROR_SAVING from CANCELLED_EXPANDING. The filename and id extras are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the last persisted status, not the field, so they work without a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so tearing down the service does not
        // flag a save in progress; an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                //cancel the job
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            //cancel the job
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so an empty name briefly shows
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent, and
            // createLoadIntent always sets it.
            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;
            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAgeMillisec);

                // Cancel is tested before the null result, so a cancelled load is reported as
                // CANCELLED_LOADING through the error broadcast, not as not loaded. The expander
                // test also covers an expander left by an earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    //playlist not loaded
                    Intent notLoadedIntent = new Intent();
                    // The status extra tells why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without an exception.
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each value names a string array resource read below; 0 is used when the extra is
            // missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null one does not. With the flag set, a
            // missing filename reaches savePlaylist and ends as ERROR_SAVING.
            final boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrived while this intent waited in the queue stops the expand before
            // any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before work starts, so a cancel from
                    // onStartCommand can reach it during addTracks.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Id and name go to the constructor; these copies carry the remaining
                        // descriptive fields of the current playlist into the expanded one.
                        expander.creator = playlist.creator;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.imageUrl = playlist.imageUrl;
                        expander.ownerClass = playlist.ownerClass;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancelled expander wins over a built result, and the expanded playlist is then
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    // Order matters: status EXPANDED, then AudioService, then currentPlaylist is
                    // replaced and the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the last load, expand or setCurrentPlaylist left in currentPlaylist;
            // savePlaylist then sets SAVING again or, on bad input, ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //cancel the job
                cancelled = true;

                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; isCancelled is what
                    // loadPlaylist and onHandleIntent check afterwards.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Ends the service, which leads to onDestroy and drops intents still waiting in
                // the queue.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and may reach onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
