/*
 * Drives the playlist manager service on the test thread. setUp registers a local receiver for its
 * five result broadcasts, creates the service and clears the static current playlist. handle runs
 * one intent with onHandleIntent, flushes the main looper so the broadcasts reach the list, then
 * reads the stored status. Tests chain several handle calls and check both the returned status and
 * the broadcasts collected so far.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio559589's playlist manager loads, expands, saves and cancels, with its status in preferences. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action and broadcast name is this prefix plus "action." or "broadcast." and a name.
     * lastAction strips the prefix back off.
     */
    private static final String PREFIX = Audio559589_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out here instead of being taken from the manager, so they must match
     * the names it reads.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app1001809.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio559589_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs only onCreate. Intents are then given straight to onHandleIntent, so no
        // worker thread takes part.
        manager = Robolectric.buildIntentService(Audio559589_PlaylistManager.class).create().get();
        // The current playlist is static and would otherwise carry over from one test into the
        // next.
        Audio559589_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the intent on the manager as its worker thread would, then delivers its broadcasts. */
    private PlaylistStatus handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through a main-thread handler. Without idling, the
        // receiver would not yet have added them to the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The status comes from what the manager stored, not from the broadcast, so it can be
        // checked even when no broadcast carries it.
        return Audio559589_PlaylistManager.readStatus(app);
    }

    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAgeMillis) {
        return action("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The not yet expanded playlist the screen hands over before an expand. */
    private Playlist terse() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio559589/playlist_3";
        return expander.build();
    }

    private String lastAction() {
        // Fails with an index error when nothing has been broadcast yet. Otherwise it gives, for
        // example, "broadcast.PLAYLIST_NOT_LOADED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void reportsStaleMissingAndBrokenFiles() throws Exception {
        Audio559589_PlaylistManager.setCurrentPlaylist(terse());
        // SAVE writes the current playlist, so one must be set first, as the line above does.
        assertEquals(PlaylistStatus.SAVED, handle(action("SAVE", "old.json")));
        // Sleeping 5 ms puts the save at least 5 ms in the past, beyond the 1 ms maximum age of
        // the next load. That load must therefore report STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, handle(load("old.json", 1)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.NOT_FOUND, handle(load("missing.json", 0)));
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON stops after its first value, so the file exists but cannot be parsed. The
            // load must report ERROR_LOADING and not NOT_FOUND.
            out.write("{\"savedTimeMillis\": 1".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(load("broken.json", 0)));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio559589_PlaylistManager.setCurrentPlaylist(terse());
        // CANCEL goes through onStartCommand and never reaches onHandleIntent here. The manager
        // must record it at once, and the cancel must still hold for both the load and the expand
        // that follow.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(load("missing.json", 0)));
        assertEquals("broadcast.ERROR", lastAction());
        handle(action("EXPAND", ""));
        // Index 0 is the ERROR broadcast from the cancelled load, so index 1 is the expand's first
        // broadcast, provided the load sent only that one. The status travels as the enum's name.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    /** Without the server an M3U entry cannot be expanded, and a cancelled expander builds nothing. */
    @Test
    public void anUnreachableM3uOrACancelBuildsNoPlaylist() {
        // files, texts and types are parallel arrays, one track per index. Here there is an asset
        // entry and then an M3U entry on port 8765.
        String[] files = {"silence_1.wav", "http://localhost:8765/playlist.m3u"};
        String[] texts = {"One", "List"};
        String[] types = {"asset", "m3u"};
        // The whole build gives null when the M3U entry fails, even though the first entry is a
        // plain asset.
        assertNull(new Playlist.PlaylistExpander("x/p", "n").addTracks(files, texts, texts, types).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x/p", "n").addTracks(files, texts, texts, types);
        // The expander is cancelled before build is called, and build must then give null.
        cancelled.cancel();
        assertNull(cancelled.build());
    }
}
