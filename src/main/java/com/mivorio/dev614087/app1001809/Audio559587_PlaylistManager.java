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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread.
 * <p>
 * Supports the following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}: Load the playlist in a file on the device</li>
 * <li>{@link #ACTION_EXPAND}: Expand the current playlist with tracks from resource arrays</li>
 * <li>{@link #ACTION_SAVE}: Save a playlist to a file on the device</li>
 * <li>{@link #ACTION_CANCEL}: Cancel any current background work</li>
 * </ul>
 */
public class Audio559587_PlaylistManager extends IntentService {

    /**
     * Returns the prefix for all actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string is built from this prefix, so changing it changes all
        // of them, and the receivers that match on them must change too.
        return "com.mivorio.dev614087.app1001809.Audio559587.PlaylistManager.";
    }

    /** Intent action to load a playlist. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Intent action to expand a terse playlist. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Intent action to save a playlist. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Intent action issued to cancel loading or expanding. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    /** Broadcast action broadcast when a playlist is loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Broadcast action broadcast when a playlist fails to load. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action broadcast when an error occurs. */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /** Broadcast action broadcast when a playlist is expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action broadcast when a playlist is saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";


    /** Playlist file name for Intent parameter. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME";
    /** Maximum age for an old playlist for Intent parameter (0 or less for no maximum age). */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Playlist ID for Intent parameter. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID";
    /** Status name (a {@link PlaylistStatus}) for Intent parameter. */
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS";
    /** Res Id of track files array. */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID";
    /** Res Id of track titles array. */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID";
    /** Res Id of track descriptions array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Res Id of track types array. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Set true / false to save the expanded playlist to a file. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The playlist most recently loaded or expanded. */
    private static Playlist currentPlaylist;
    /** Returns the playlist most recently loaded or expanded. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Written on the worker thread and read in onDestroy() on the main thread. setStatus() also
     * persists it so that other components can read it through readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread. Nothing here sets
     * it back to false, so intents still queued on this instance also see it as cancelled.
     */
    private volatile boolean cancelled;

    /** Returns true if the manager is currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works without a service instance. It reports the last
        // committed value even if the service has stopped since.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the manager is currently expanding. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the manager is currently loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Broadcast manager used to broadcast results and errors. */
    private LocalBroadcastManager broadcastManager;

    // Volatile so that a cancel arriving in onStartCommand() or onDestroy()
    // can reach the loader used by the worker thread.
    private volatile Playlist.PlaylistLoader loader;
    // Volatile so that a cancel arriving in onStartCommand() or onDestroy()
    // can reach the expander used by the worker thread.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context The context to use to create the Intent.
     * @param playlistFilename The playlist file name.
     *
     * @return An Intent to pass to Context.startService().
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // This is an explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(
                Audio559587_PlaylistManager.ACTION_LOAD,
                null,
                context, Audio559587_PlaylistManager.class);
        intent.putExtra(Audio559587_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the age check in loadPlaylist(), so a load started from here
        // never ends STALE. The one-day default applies only when this extra is absent.
        intent.putExtra(Audio559587_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The key under which the playlist manager status (a {@link PlaylistStatus}) is stored.
     */
    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * The name of SharedPreferences in which the playlist manager's status is stored.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev614087.app1001809.Audio559587.PlaylistManager";

    /** Reads the playlist manager status from persistent storage. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when nothing has been written under the key yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                Audio559587_PlaylistManager.PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
                String statusName = settings.getString(
                        KEY_PLAYLIST_MANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored name matches no
                // constant, for example after a PlaylistStatus constant is renamed.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    public Audio559587_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio559587_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Results are sent only within this process, so receivers must register with
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a pending or running load, but never interrupt a save.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so that readers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // The error broadcast carries ERROR_LOADING and, when the name is empty rather
                // than null, the empty filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist() sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // If cancelled while loading, it's not done, but the call returned normally.
                // Don't return loaded -- return cancelled loading.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancelled while loading or expanding.  Do not broadcast results.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Receivers get CANCELLED_LOADING in the error broadcast, which tells a cancel
                    // apart from a failure. currentPlaylist keeps its previous value.
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is the one loadPlaylist() left. If the loader failed
                // without throwing, it is still LOADING.
                if (playlist == null) {
                    // Broadcast loading error.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio559587_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // Broadcast playlist loaded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist()
                    // see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or expand must have
                // succeeded earlier in this process.
                Playlist terse = currentPlaylist;
                if (terse == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = terse.id;
                // A missing extra gives resource ID 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check. With the flag set, savePlaylist() then
                // rejects it with ERROR_SAVING.
                boolean savePlaylistAfterExpanding =
                        !"".equals(savePlaylistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                // Checked before expanding so that no resource arrays are read after a cancel has
                // been received.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, terse.id);
                    return;
                } else {
                    expanded = expandPlaylist(terse, getResources(),
                            filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // A cancel can reach the expander while expandPlaylist() runs. Its result is then
                // dropped even if it is non-null.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is switched
                // to it.
                AudioService.onPlaylistExpanded(expanded);

                // Broadcast playlist expanded.
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (savePlaylistAfterExpanding) {
                    // Runs after the expanded broadcast. Saving moves the status from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, savePlaylistFilename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist, not one carried by the intent; if there is none, the
                // result is ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand() runs on the main thread, so this takes effect while the worker is
            // busy. onHandleIntent() would see the cancel only after the running work had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy(), which cancels a pending or running loader or
                // expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent() as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status and writes it to persistent storage.
     *
     * @param status The playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts report the field, and readStatus() reports the persisted copy. Both are
        // updated here.
        this.status = status;
        writeStatus(KEY_PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * Writes the specified status to persistent storage.
     *
     * @param key The SharedPreferences key under which to save the status.
     *
     * @param status The playlist manager status.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() is synchronous on the worker thread, so readStatus() sees the new value
                // once this call returns.
                editor.commit();
            }
        }
    }

    /**
     * Loads the specified playlist, returning null if an IOException occurs
     * or if the playlist is older than maxAgeMilliseconds.
     *
     * @param filename The name of the playlist file to load.
     *
     * @return The loaded playlist, or null if an error occurs or if the playlist
     * is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand() and onDestroy() can cancel the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from the
                // start of the load.
                long loadTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                // After a cancel or a failure, the status is left unchanged and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastSaveTimeMilliseconds = loader.savedTimeMillis;
                    long ageMilliseconds = loadTimeMilliseconds - lastSaveTimeMilliseconds;
                    // Example: a max age of 86,400,000 and a save 25 hours ago give an age of
                    // 90,000,000, so the result is STALE. A negative age (saved "in the future")
                    // also counts as stale. A max age of 0 or less skips the check.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Tries to expand the given playlist, returning null if an error occurs.
     *
     * @param terse The playlist to (try to) expand.
     *
     * @return The expanded playlist, or null if an error occurs.
     */
    private Playlist expandPlaylist(
            Playlist terse, Resources resources,
            int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        if (terse != null) {
            if (resources != null) {
                // Kept in a field so that a cancel can reach it; a null terse or null resources
                // returns null without creating one.
                expander = new Playlist.PlaylistExpander(terse.id, terse.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The volatile field is read once, and all setup uses that one reference.
                    Playlist.PlaylistExpander currentExpander = expander;
                    currentExpander.description = terse.description;
                    currentExpander.imageUrl = terse.imageUrl;
                    currentExpander.creator = terse.creator;
                    currentExpander.genre = terse.genre;
                    currentExpander.ownerClass = terse.ownerClass;
                    expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }

    /**
     * Saves the given playlist to the given filename.
     *
     * @param playlist The playlist to save.
     * @param playlistFilename Required name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // An error is broadcast here without any loader being created or the status passing
        // through SAVING.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier loader. onDestroy() relies on the SAVING status to leave this
        // one running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Broadcasts an error with the current status and, where given, the
     * playlist file name and playlist ID.
     *
     * @param playlistFilename The playlist file name, or null.
     * @param playlistId The playlist ID, or null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // The status sent is the instance field at the time of the call, so callers set it first.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio559587_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a saved playlist event, containing the name of the file into
     * which it was saved.
     *
     * @param playlistFilename The name of the file to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
