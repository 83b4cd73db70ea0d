/*
 * Robolectric tests of Audio559588 with real AudioService and AudioCacheService instances built by
 * service(), which stores each controller so tearDown can destroy them all. newAudioService maps
 * the bind intent to a new AudioService, so a later screen binds to a fresh service and must
 * rebuild its state from what was saved. deliver() passes only AudioService and
 * Audio559588_PlaylistManager requests, so other started services such as SetRingtoneService stay
 * queued for a test to read. menu() picks a context entry without opening a menu: the item's id is
 * the row position and its group is the entry.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio559588 from its start, bound to a real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio559588Test {
    private static final String P = "com.mivorio.dev614087.app1001809.";
    private static final String REMOTE = "http://localhost:8765/remote_1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio559588> controller;
    private StreamServer server;
    /**
     * Every service created, including AudioServices that newAudioService has replaced, is kept
     * here so that tearDown destroys it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The screen's arrays name the stream stand-in on this port; its M3U entry is expanded at the start.
        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        // Each source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = service(AudioCacheService.class);
        // The cache must be selected under the name just registered before the screen binds to it.
        cache.selectCache("audio_cache.dat");
        newAudioService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    }

    private <T extends android.app.Service> T service(Class<T> type) {
        // Only create() runs here, and start requests reach the service later through deliver().
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    /** Makes the AudioService the screens bind to. */
    private void newAudioService() {
        audio = service(AudioService.class);
        // The new mapping replaces the earlier one, so only screens started after this call bind
        // to the new instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
    }

    @After
    public void tearDown() {
        // controller.get() is the latest screen, and the check skips a screen that a test has
        // already destroyed.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
    }

    private Audio559588 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio559588.class, intent).setup();
        deliver();
        return controller.get();
    }

    /** Hands the screen's requests to AudioService and its playlist manager to them, as the system would. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Requests for other services are left queued, and
            // setsAnAssetAsAlarmButRefusesALiveStream reads the SetRingtoneService request from
            // that queue.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Audio559588_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio559588_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks a row's context-menu entry of the given group. */
    private void menu(Audio559588 screen, int group, int position) {
        // The row position goes into the item id, so the screen has to read the row from the id
        // when no real context menu was opened.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Only the looper is idled here, so any services the entry started stay queued until
        // deliver() or a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Audio559588 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a section of the track-info dialog, or null when the section is hidden. */
    private String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden section gives null, so a test can tell a hidden section apart from one with
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void autoPlaysTheLaunchTrackThenPlaysATappedRowAndPauses() {
        Audio559588 screen = start(new Intent(app, Audio559588.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Silence two", audio.getCurrentTitle());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onItemClick(0);
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Silence one", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Left while paused, the screen stops blinking the time.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Coming back rebinds the screen, and deliver() sends the requests made on resume.
        controller.restart().resume();
        deliver();

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Silence one"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertFalse(audio.hasTrack());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsReachTheServiceAndAreKept() {
        Audio559588 screen = start(new Intent(app, Audio559588.class));
        screen.onItemClick(0);
        deliver();
        // No deliver() runs between the clicks and the checks, so the indicators change the
        // service straight through the binding.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        controller.pause().stop().destroy();
        newAudioService();
        start(new Intent(app, Audio559588.class));
        // The new service is read directly, so these modes were restored from saved state and not
        // kept by the old instance.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    /** After the storage permission is granted, a live stream is refused and an asset goes to SetRingtoneService. */
    @Test
    public void setsAnAssetAsAlarmButRefusesALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Audio559588 screen = start(new Intent(app, Audio559588.class));
        menu(screen, 1, 3);
        // Granting storage through the request callback resumes the pending live-row action, and
        // the screen then refuses it.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(screen, 3, 0);
        Intent set = shadowOf(app).getNextStartedService();
        // Earlier requests made at the start are still queued, so they are skipped until the
        // SetRingtoneService request.
        while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            set = shadowOf(app).getNextStartedService();
        }
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Silence one", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void sharingARemoteRowAddsItsUrl() {
        Audio559588 screen = start(new Intent(app, Audio559588.class));
        menu(screen, 4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Remote silence " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** 88 fills artist, album and year from the file's tags (87 goes through Audio559587_TrackInfoCallback). */
    @Test
    public void trackInfoOfAFileShowsItsTags() {
        // The shadow keys its metadata by data source, so the tags are registered under the same
        // URL the screen reads.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        menu(start(new Intent(app, Audio559588.class)), 6, 2);

        assertEquals("Remote silence", info(R.id.title_text));
        assertEquals("Artist Album 1999", info(R.id.artist_text) + " " + info(R.id.album_text) + " " + info(R.id.year_text));
        // A file has no stream status, so that section stays hidden.
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("A file on the stream stand-in.", info(R.id.description_text));
    }

    /** A stream whose status page failed is remembered, also across recreation, and not fetched again. */
    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        Audio559588 screen = start(new Intent(app, Audio559588.class));
        server.stop();
        // With the server stopped the status fetch fails, yet the dialog still opens with the
        // title and no status section.
        menu(screen, 6, 3);
        assertEquals("Live silence", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));

        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        screen = controller.recreate().get();
        deliver();
        // The reset clears the earlier dialog, so info() reads the one opened after recreation.
        ShadowDialog.reset();
        menu(screen, 6, 3);
        assertEquals("Live silence", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text)); // the page is back, but not asked for again
    }

    /** The bound cache service: the sync pass drops a missing file, and the row entries reach the cache. */
    @Test
    public void cacheSyncAndRowEntriesGoToTheBoundCacheService() {
        // The item is marked downloaded with a flag and number 5, although no cached file exists.
        cache.setItemState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(REMOTE, true);
        cache.setItemNumber(REMOTE, 5);
        Audio559588 screen = start(new Intent(app, Audio559588.class));
        controller.pause().stop().restart().resume(); // the pass runs on return, over the expanded playlist
        deliver();
        // The sync pass found no file for the item and dropped it from the cache.
        assertFalse(cache.isCached(REMOTE));

        menu(screen, 18, 2);
        // This entry sets the item's number back to 0.
        assertEquals(0, cache.getItem(REMOTE).number);
        menu(screen, 12, 2);
        // The row at position 2 now shows the queued state that the cache service holds.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(app.getString(R.string.audio_state_queued), ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_state)).getText());
    }
}
