/*
 * Plays a playlist built from Audio559587's arrays through AudioService, without a screen. Every
 * MediaPlayer shadow is recorded as it is created, and the service's state, text, position, track
 * and error broadcasts are collected through the local broadcast manager. Commands go in through
 * send, which calls onStartCommand and idles the main looper. finishTrack moves the clock by one
 * source length so the current track completes, and the assertions read the playlist index, the
 * service and the last broadcast of each kind. tearDown stops the server and nulls the shared
 * cache registration that one test replaces.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev614087.app1001809.stubs.StreamServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService plays the playlist expanded from Audio559587's arrays, with the broadcasts the screens read. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Player shadows in creation order; index 0 is the first player the service opened.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private StreamServer server;

    @Before
    public void setUp() throws IOException {
        // The arrays' M3U entry is on the stream stand-in on this port.
        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        // Every source lasts one second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // All five actions live under the same broadcast prefix.
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev614087.app1001809.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.setupService(AudioService.class);
        playlist = buildPlaylist();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        server.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Builds the playlist from Audio559587's arrays, expanding its M3U entry as the screen's manager does. */
    private Playlist buildPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // This id is the PLAYLIST_ID the autoplay test passes to the service.
        expander.id = "Audio559587/playlist_1";
        return expander.withTracks(app, R.array.Audio559587_track_files, R.array.Audio559587_track_titles,
                R.array.Audio559587_track_descriptions, R.array.Audio559587_track_types).build();
    }

    private void send(String action, int trackIndex) {
        // Every command uses start id 1, and the idle delivers the broadcasts it causes.
        service.onStartCommand(new Intent(action).putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // 1000 ms is the length every source reports, so the player's completion fires within this
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Returns the last broadcast with the action's name, or null. */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Later matches overwrite earlier ones, so the most recent broadcast of that kind is
            // returned.
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Throws a NullPointerException if no STATE_CHANGED broadcast has come yet.
     */
    private String lastState() {
        return last("STATE_CHANGED").getStringExtra("com.mivorio.dev614087.app1001809.extra.STATE");
    }

    @Test
    public void advancesAtTheEndByRepeatMode() {
        // ONE_TRACK replays index 1; ALL_TRACKS wraps from the last index, 5, back to 0; OFF
        // leaves the playlist at -1 and the service stopped.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 5);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 5);
        finishTrack();
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void shuffleDrawsANewOrderForEachRound() {
        List<String> original = uris();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        boolean reordered = false;
        // Each round plays index 5 to its end and wraps to 0, which must keep the same URIs; up to
        // 20 rounds are tried until a new order shows.
        for (int round = 0; round < 20 && !reordered; round++) {
            send(service.getPlayAction(), 5);
            finishTrack();
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(uris().containsAll(original));
            reordered = !uris().equals(original);
        }
        assertTrue(reordered);
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void playsADownloadedFileFromTheCacheAndReportsAnUnplayableTrack() throws IOException {
        String uri = playlist.getUri(2);
        // A map with a file recorded for the track at index 2 is registered as audio_cache.dat,
        // where the service looks it up.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File file = new File(cache.createFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setFilePath(uri, file.getPath());
        cache.setItemFlag(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send(service.getPlayAction(), 2);
        // The player opens the cached file rather than the remote URL.
        assertNotEquals(DataSource.toDataSource(uri), players.get(0).getDataSource());
        assertFalse(service.isStreaming());

        // With no cache, the player has to open the remote URI, which the shadow now fails with an
        // IOException.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("refused"));
        send(service.getPlayAction(), 2);
        assertEquals("Stopped", lastState());
        // The error message is built from the failed track's title, "Remote silence".
        assertEquals(app.getString(R.string.failed_to_open_url, "Remote silence"),
                last("ERROR").getStringExtra("com.mivorio.dev614087.app1001809.extra.ERROR_MESSAGE"));
    }

    /** A finished download's autoplay intent names a playlist the service lacks; the manager's hook brings it. */
    @Test
    public void autoplayWaitsForTheManagersPlaylist() {
        AudioService.onPlaylistExpanded(playlist); // a version the screens' tests loaded is out of date
        // With no playlist set, an intent that names one by id leaves the service stopped.
        service.setPlaylist(null);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev614087.app1001809.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev614087.app1001809.extra.PLAYLIST_ID", playlist.id), 0, 1);
        assertTrue(service.isStopped());

        // Handing over the loaded playlist, then idling, makes the service play the row the
        // earlier intent asked for.
        AudioService.playlistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(playlist.sameAs(service.getPlaylist()));
        assertEquals(1, playlist.getCurrentIndex());
    }
}
