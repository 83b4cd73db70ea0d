/*
 * Runs the Audio559589 screen under Robolectric against a local HTTP media server, with its audio
 * and cache services bound to instances the test holds. setUp makes AsyncTasks run inline and
 * gives every media source a one-second length. It clears the shared cache registration, starts
 * the server and routes the screen's bindService calls to the held services. Each test builds the
 * screen through start, which drains the started services with runServices, so queued work is done
 * before the assertions. pick lays the list out and selects a context-menu entry, and tearDown
 * resets the shared state so no test leaks into the next.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev614087.app1001809.stubs.StreamServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio559589 where its path differs from Audio559587's: its expandable playlist, cache sync, tags and autoplay id. */
@RunWith(RobolectricTestRunner.class)
public class Audio559589Test {
    /**
     * Prefix of the app's action names and preference file names.
     */
    private static final String P = "com.mivorio.dev614087.app1001809.";
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Kept in a field so tearDown can destroy whichever screen the last start built; it stays null
     * when a test never starts one.
     */
    private ActivityController<Audio559589> controller;

    @Before
    public void setUp() throws IOException {
        // Runnable::run makes each AsyncTask's background work run at once on the calling thread,
        // so the playlist and info loads finish before start returns; the track-info test later
        // swaps in an executor that drops tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so every player is
        // prepared as soon as it opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Nulls the registration for audio_cache.dat so no cache map from an earlier test carries
        // into this one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The screen's arrays name the stream stand-in on this port.
        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        audioService = Robolectric.setupService(AudioService.class);
        cacheService = Robolectric.setupService(AudioCacheService.class);
        ShadowApplication shadowApp = shadowOf(app);
        // The screen's bindService calls receive these binders, so it talks to the same service
        // objects the assertions read; the audio intent matches only with the START action set.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audioService));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cacheService));
    }

    @After
    public void tearDown() {
        // Its receivers leave the process-wide LocalBroadcastManager.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        ShadowPausedAsyncTask.reset();
        // The held cache service was set up without a controller, so it is destroyed by hand, and
        // its registration is nulled again after it.
        cacheService.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the services the screen started, as their worker threads would, until none is left. */
    private void runServices() throws ClassNotFoundException {
        // Idles first so starts posted to the main looper are queued; each pass then idles again,
        // so a service that starts another is caught by the next loop, and the loop ends only when
        // no start is left. The held AudioService and AudioCacheService instances get every start
        // rather than fresh copies, other IntentServices run their intent synchronously on a new
        // instance, and any other service's start is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The component's class name is resolved by reflection; an unknown name throws
            // ClassNotFoundException, which the callers pass on.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class && intent.getAction() != null) { // else a bind
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio559589> start() throws ClassNotFoundException {
        return start(new Intent(app, Audio559589.class));
    }

    private ActivityController<Audio559589> start(Intent intent) throws ClassNotFoundException {
        // setup() drives the screen through create, start, postCreate and resume to a visible
        // state before the services are drained.
        controller = Robolectric.buildActivity(Audio559589.class, intent).setup();
        runServices();
        return controller;
    }

    /**
     * The playlist rows live in the adapter of the R.id.recycler view.
     */
    private RecyclerView.Adapter<?> list(Audio559589 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The first start finds no saved file, expands the M3U entry and saves; the next start loads that file. */
    @Test
    public void firstStartExpandsAndSavesThenARestartLoadsTheSavedFile() throws Exception {
        // Each start here begins with no saved playlist file, so the M3U entry is expanded and the
        // six rows are saved.
        ActivityController<Audio559589> first = start();
        assertEquals(PlaylistStatus.SAVED, Audio559589_PlaylistManager.readStatus(app));
        assertEquals(6, list(first.get()).getItemCount());
        assertTrue(new File(app.getFilesDir(), "Audio559589_playlist.json").exists());
        // Destroying the screen can start more services, which are drained before the second
        // start.
        first.pause().stop().destroy();
        runServices();

        // With the server down, the second start cannot expand the M3U entry again, so its six
        // rows and the remote_2 title at index 5 can only come from the saved JSON.
        server.stop();
        ActivityController<Audio559589> second = start();
        assertEquals(PlaylistStatus.SAVED, Audio559589_PlaylistManager.readStatus(app));
        assertEquals(6, list(second.get()).getItemCount());
        assertEquals("remote_2", ((AudioListAdapter) list(second.get())).getItem(5).title);
        // The loaded playlist keeps its track types, its asset folder and its owning screen.
        assertTrue(((AudioListAdapter) list(second.get())).getItem(3).trackType.isLive());
        // Playing row 0 after the load checks that the notification's content intent still opens
        // Audio559589.
        second.get().onItemClick(0);
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals(Audio559589.class.getName(), shadowOf(shadowOf(audioService).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    /** Picks the row's context-menu entry of the group, as a long press on the row would. */
    private void pick(Audio559589 activity, int position, int group) throws ClassNotFoundException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row views exist only after a measure and layout; without the exact 480 by 1600 pass,
        // findViewByPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own context-menu listener fills the builder, as a long press would.
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the wanted group is selected and the services it starts are
            // drained; if no item has that group, the AssertionError names the group.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + group);
    }

    /** On return to the screen the cache sync keeps a file found on the network and drops a missing one. */
    @Test
    public void cacheSyncOnReturnPinsFoundFilesAndUnpinsMissingOnes() throws Exception {
        start();
        String found = "http://localhost:8765/remote_1.wav";
        String missing = "http://localhost:8765/remote_2.wav";
        // The map the started cache service registered for audio_cache.dat.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // An empty file at the path the map builds is enough for the remote_1 entry to count as
        // downloaded once its path and DOWNLOADED state are set.
        File file = new File(cache.createFilePath(found));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilePath(found, file.getName());
        cache.setItemState(found, CacheItem.CacheState.DOWNLOADED);
        // The remote_2 entry is flagged but has no file, so the sync has to find it missing.
        cache.setItemFlag(missing, true);

        // Pausing and stopping, then restarting and resuming, is the return to the screen that
        // starts the sync.
        controller.pause().stop();
        controller.restart().resume();
        runServices();
        assertTrue(cacheService.getItem(found).pinned);
        assertFalse(cacheService.getItem(missing).pinned);
    }

    /** A non-live track's info dialog shows the title and artist its file's tags hold. */
    @Test
    public void trackInfoShowsTheTagsOfALocalTrack() throws Exception {
        String uri = "http://localhost:8765/remote_1.wav";
        // The shadow retriever returns these tags only for a data source equal to this URI.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        Audio559589 activity = start().get();
        pick(activity, 2, 6);

        assertTrue(activity.showingTrackInfo);
        assertEquals("Tagged title", ((TextView) activity.trackInfoView.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tagged artist", ((TextView) activity.trackInfoView.findViewById(R.id.artist_text)).getText().toString());

        // Rotated while an asset's info loads and the playlist loads again: the restored loading dialog gives up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(activity, 0, 6);
        // Writing LOADING into the manager's preferences makes the recreated screen treat the
        // playlist as still loading.
        app.getSharedPreferences(P + "Audio559589.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        controller.get().showDialog(3); // as the restore of the still shown loading dialog does
        shadowOf(Looper.getMainLooper()).idle();
        // Once the restored loading dialog gives up, no row may be left pending.
        assertNull(controller.get().pendingAudioItem);
    }

    /** Download and play: the finished download's autoplay intent names the screen's playlist, which then plays the row. */
    @Test
    public void downloadAndPlayAutoplaysTheRowOfTheScreensPlaylist() throws Exception {
        Audio559589 activity = start().get();
        pick(activity, 5, 11);

        // Once pick has drained the services, the download has finished, the file is cached, and
        // its autoplay intent has already played row 5.
        assertTrue(cacheService.isCached("http://localhost:8765/remote_2.wav"));
        assertTrue(audioService.isPlaying());
        assertEquals("remote_2", audioService.getCurrentItem().title);
    }

    /** A launch intent's AutoPlayTrack plays once the expanded playlist arrives, after the service has bound. */
    @Test
    public void autoplaysTheLaunchIntentsTrackWhenThePlaylistArrives() throws Exception {
        // AutoPlayTrack 1 is the second row, titled "Silence two"; it can play only after the
        // expanded playlist has arrived and the service has bound.
        start(new Intent(app, Audio559589.class).putExtra("AutoPlayTrack", 1));

        assertTrue(audioService.isPlaying());
        assertEquals("Silence two", audioService.getCurrentTitle());

        // Paused, then rotated: the old screen stops blinking the time.
        controller.get().findViewById(R.id.pause).performClick();
        runServices();
        // The old instance is kept so its time view can still be read after the rotation.
        Audio559589 old = controller.get();
        controller.recreate();
        runServices();
        // 500 ms on the clock gives a still running blink the time to hide the view, so VISIBLE
        // shows it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, old.findViewById(R.id.time_current).getVisibility());
        // Stopped, then rotated: the launch track does not play again.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        runServices();
        // The recreated screen keeps the same launch intent with AutoPlayTrack, so the stopped
        // service must not start that track again.
        controller.recreate();
        runServices();
        assertFalse(audioService.isPlaying());
    }
}
