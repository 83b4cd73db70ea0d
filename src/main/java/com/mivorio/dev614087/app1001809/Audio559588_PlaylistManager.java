/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. Requests arrive as LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent dispatches each one to loadPlaylist, to the inline expand steps or to
 * savePlaylist, and sets a PlaylistStatus at each stage; setStatus also persists it to
 * SharedPreferences, so the static readStatus helpers can query progress without a service
 * instance. The static currentPlaylist links the steps: LOAD and EXPAND replace it, EXPAND builds
 * on it, and SAVE writes it out. CANCEL is handled in onStartCommand on the main thread, which
 * sets volatile flags that the worker checks between steps.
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

public class Audio559588_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * below has a manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can mark an active load, save or expansion as cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; sendErrorBroadcast and the not-loaded broadcast read it,
     * so each caller sets the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across instances because it is static; EXPAND and SAVE read it, so an EXPAND or SAVE
     * request needs a playlist loaded or set earlier.
     */
    private static Playlist currentPlaylist;

    public Audio559588_PlaylistManager() {
        super("Audio559588_PlaylistManager");
    }

    /**
     * Action and broadcast names in this class begin with this prefix; the extra keys use a
     * different prefix without the class name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.LOAD", null, ctx, Audio559588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, which tests only when
        // maxAgeMillis > 0, so the file loads however old it is.
        intent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader ends cancelled
     * or failed. The status records which case it was. Only a fresh playlist is handed to
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces any earlier loader in the shared field, so a later CANCEL or onDestroy reaches
        // this load.
        store = new Playlist.PlaylistLoader();
        if (store != null)
            try {
                // Captured before the load, so age is measured from when loading started. For
                // example, with maxAge 86400000 and savedTimeMillis 90000000 ms before now, the
                // result is STALE.
                long now = System.currentTimeMillis();
                store.load(Audio559588_PlaylistManager.this, filename);
                // A cancelled or failed loader returns null and leaves the status unchanged.
                // onHandleIntent then reports a cancelled loader as CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.savedTimeMillis;
                    // A positive max age rejects playlists that are too old (or dated in the future).
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The fresh playlist is handed to AudioService here, before onHandleIntent
                    // checks for cancellation.
                    playlist = store.toPlaylist(Audio559588_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input skips saving and falls through to the error path; for example, a
        // SAVE with an empty filename ends with ERROR_SAVING and an ERROR broadcast that carries
        // the empty filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader and stores it in the shared field, so onStartCommand
            // can reach it during the save.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null)
                try {
                    store.save(Audio559588_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here keeps a successful save away from the shared failure steps
                    // below.
                    return;
                }
                catch (IOException e) {
                    // An IOException falls through to ERROR_SAVING as well, so the broadcast is
                    // the caller's only sign of failure.
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are written together, so the instance and the static
        // readers see the same value.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored as text, and readStatus turns it back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // Carries whatever status the caller set last, such as CANCELLED_LOADING or ERROR_SAVING.
        errorIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Stored values outlive the process, so if the
     * process dies mid-load, LOADING is still reported until the next setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusStr;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * True only while a save or an expansion is in progress, as last persisted by setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other active loader is marked cancelled so the
        // worker sees it.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending()))
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted, which is ignored
        // here.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, since a CANCEL can arrive on the main thread
                    // at any time during it; this turns a cancelled load into an error broadcast
                    // rather than a not-loaded one.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                        // newly loaded playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status set by loadPlaylist tells receivers why there is no playlist,
                        // for example STALE or NOT_FOUND.
                        notLoadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND adds tracks to the current playlist, so without one it ends at once with
                // ERROR_EXPANDING.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    // Captured now so the error broadcasts below can name the base playlist even
                    // if expansion fails.
                    final String playlistID = basePlaylist.id;

                    Playlist playlist = null;

                    // Each ID must name a string array resource; getStringArray throws
                    // Resources.NotFoundException for any other ID, including the default 0.
                    final int filesResID  = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILES_RES_ID",  0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResID = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResID  = intent.getIntExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);

                    final String filename = intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so a null filename with the flag set
                    // reaches savePlaylist, which ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before reading resources, so an expansion cancelled before it began
                    // does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the base playlist's id and name, and the fields
                            // copied below carry its remaining metadata over.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files        = res.getStringArray(filesResID);
                                String[] titles       = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descrsResID);
                                String[] trackTypes   = res.getStringArray(typesResID);

                                expander.folder    = basePlaylist.folder;
                                expander.imageUrl  = basePlaylist.imageUrl;
                                expander.creator   = basePlaylist.creator;
                                expander.genre     = basePlaylist.genre;
                                expander.ownerClass = basePlaylist.ownerClass;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                   .build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING, not
                    // as a plain error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers get that
                        // first and the save's own SAVED or ERROR broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before savePlaylist runs, so isSavingOrExpanding is true from the moment
                // the request starts.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev614087.app1001809.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, which is how a
        // CANCEL reaches work already in progress.
        if (intent != null) {
            if ("com.mivorio.dev614087.app1001809.Audio559588.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, so onDestroy runs and cancels any loader or expander still
                // active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
