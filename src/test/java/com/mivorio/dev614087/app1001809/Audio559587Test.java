/*
 * Robolectric tests of Audio559587 bound to real AudioService and AudioCacheService instances,
 * with an HTTP server on port 8765 serving the tracks and a 100000 ms duration for every source.
 * run() passes each service the screen started to the matching instance and idles the main looper
 * after each one, so a test's checks follow a tap only after run() or tap(). list() measures and
 * lays out the RecyclerView, so that row() and the context-menu helpers can read real row views.
 * menu(), groups() and pick() open a row's context menu as a long press would, and pick() chooses
 * an entry by group id. Every test calls start(), because tearDown uses the controller
 * unconditionally.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev614087.app1001809.stubs.StreamServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio559587 from its start, bound to a real AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio559587Test {
    /**
     * P is the package prefix that the app's actions and extras are named with, as in P +
     * "audio.action.START".
     */
    private static final String P = "com.mivorio.dev614087.app1001809.";
    /**
     * The cache is keyed by this URL, so isCached and getFilePath are queried with the same string
     * the screen plays.
     */
    private static final String REMOTE = "http://localhost:8765/remote_1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio559587> controller;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // The screen's arrays name the stream stand-in on this port; its M3U entry is expanded at the start.
        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        // 100000 ms is the duration the seek bar's maximum and the "1:40" total time are checked
        // against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // tearDown makes the same call, so every test starts and ends with the same cache
        // registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    }

    /** Unregisters the screen's and services' receivers: LocalBroadcastManager outlives a test. */
    @After
    public void tearDown() {
        server.stop();
        controller.pause().stop().destroy();
        audio.onDestroy();
        ShadowPausedAsyncTask.reset();
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private Audio559587 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio559587.class, intent).setup();
        run();
        return controller.get();
    }

    private Audio559587 start() {
        return start(new Intent(app, Audio559587.class));
    }

    /** Runs the requests the screen sent to services, as the system and their worker threads would. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The bound instance takes the request directly, so service state read through
                // audio matches what the screen sees over the binder.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // else a bind
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other started service must be an IntentService; asSubclass throws
                // ClassCastException otherwise, and that fails the test.
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    // The checked exception is wrapped, so run() and its callers need no throws
                    // clause.
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list(Audio559587 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView that was never measured and laid out creates no row views, and
        // findViewByPosition would return null. Laying it out again on each call makes the rows
        // reflect the adapter's latest changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The row's title, state and whether it is marked current (bold). */
    private String row(Audio559587 screen, int position) {
        View row = list(screen).getLayoutManager().findViewByPosition(position);
        TextView title = row.findViewById(R.id.row_title);
        // This yields "Silence two* Playing" for a current playing row and "Silence one " for a
        // row with an empty state. Bold is compared by identity, so the row must use the
        // Typeface.DEFAULT_BOLD instance itself.
        return title.getText() + ((title.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "")) + " "
                + ((TextView) row.findViewById(R.id.row_state)).getText();
    }

    /** Opens the row's context menu as a long press would. */
    private ContextMenuBuilder menu(Audio559587 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu on the row view fills the builder with whatever the screen adds for
        // that row in its context-menu callback.
        list(screen).getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        return menu;
    }

    /** The groups of a row's context-menu entries. */
    private String groups(Audio559587 screen, int position) {
        ContextMenuBuilder menu = menu(screen, position);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // The ids are joined in menu order, e.g. "6 1 2 3 4 14", so a test pins both the
            // entries and their order.
            groups.append(' ').append(menu.getItem(i).getGroupId());
        }
        return groups.toString().trim();
    }

    /** Picks the row's context-menu entry of the group; the services it starts run on run(). */
    private void pick(Audio559587 screen, int position, int group) {
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first entry of the group is picked, and later entries in the same group are
            // never reached.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // The failure lists the groups that are present, which shows how the row's menu differs
        // from the expected one.
        throw new AssertionError("no entry " + group + " in " + groups(screen, position));
    }

    private String text(Audio559587 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(Audio559587 screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void option(Audio559587 screen, int id) {
        // The RoboMenuItem carries only an id, so the screen's options handler must decide from
        // the id alone.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    private int visibility(Audio559587 screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings app-op for this app, and MODE_ALLOWED grants it;
        // the tests switch it between screen actions.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listsTheTracksAndPlaysATappedRow() {
        Audio559587 screen = start();
        // Six rows are there only after run(), which lets the playlist manager finish expanding at
        // the start.
        assertEquals(6, list(screen).getAdapter().getItemCount());
        // A row that has not been played shows an empty state, so its text ends in a space.
        assertEquals("Silence one ", row(screen, 0));
        assertEquals("Live silence ", row(screen, 3));

        list(screen).getLayoutManager().findViewByPosition(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Silence two", text(screen, R.id.track_title));
        assertEquals("Silence two* Playing", row(screen, 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void autoPlaysTheTrackOfTheLaunchIntent() {
        // AutoPlayTrack 1 plays the second row without any tap once the start's services have run.
        start(new Intent(app, Audio559587.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals("Silence two", audio.getCurrentTitle());
    }

    @Test
    public void controlsPlayPauseSeekAndStepWithTheViewsFollowingTheService() {
        Audio559587 screen = start();
        tap(screen, R.id.play);
        assertEquals("Silence one", text(screen, R.id.track_title));
        assertEquals("1:40", text(screen, R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(100000, bar.getMax());
        // fromUser true makes the listener treat the change as a user seek, and 61000 ms shows as
        // "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        run();
        assertEquals(61000, bar.getProgress());
        assertEquals("1:01", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // While paused, the current time hides and shows again every 500 ms, so the two idles see
        // both phases.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

        // A tap on another row while paused plays that row.
        list(screen).getLayoutManager().findViewByPosition(1).performClick();
        run();
        assertEquals("Silence two", audio.getCurrentTitle());
        tap(screen, R.id.prev);
        assertEquals("Silence one", text(screen, R.id.track_title));
        assertEquals("Silence one* Playing", row(screen, 0));
        tap(screen, R.id.prev); // from the first to the last, a remote file that is streamed
        assertEquals("remote_2", text(screen, R.id.track_title));
        // The last track is remote and not cached, so the service streams it.
        assertTrue(audio.isStreaming());
        // Next from the last track wraps to the first.
        tap(screen, R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals("Silence one", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreSavedAndRestored() {
        Audio559587 screen = start();
        tap(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The rows show the shuffled order: the first row shown is the track it plays.
        String shown = row(screen, 0);
        list(screen).getLayoutManager().findViewByPosition(0).performClick();
        run();
        // The shown row had an empty state, so its text is the played title followed by one space.
        assertEquals(shown, audio.getCurrentTitle() + " ");
        tap(screen, R.id.indicator_repeat);
        // One tap on the repeat indicator moves the service to ONE_TRACK, and the menu item then
        // sets ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        controller.pause().stop().destroy();

        // The new screen binds to the same AudioService instance, and the checked items show that
        // its modes reach the new screen's menu.
        screen = start();
        // The PopupMenu only supplies an empty Menu for the screen to fill through its own
        // callbacks.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.refresh).isVisible()); // the playlist is expanded by its manager
        option(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void sharesARowAndThePlayingTrackAndStopsFromTheMenu() {
        Audio559587 screen = start();
        // Sharing the remote row at position 2 puts the row title and then its URL in the share
        // text.
        pick(screen, 2, 4);
        assertEquals(app.getString(R.string.listening_to, "Remote silence " + REMOTE),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        list(screen).getLayoutManager().findViewByPosition(0).performClick();
        run();
        option(screen, R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Silence one"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The foreground notification shows the title of the playing track.
        assertEquals("Silence one", shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));

        option(screen, R.id.stop);
        assertTrue(audio.isStopped());
        // Stop both ends the foreground state and has the service stop itself.
        assertTrue(shadowOf(audio).isForegroundStopped());
        assertTrue(shadowOf(audio).isStoppedBySelf());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        // Row 0 stays bold, as the current row, but its state text is empty after stop.
        assertEquals("Silence one* ", row(screen, 0));
    }

    /** Info on an asset row: its tags come through Audio559587_TrackInfoCallback (none in the test file). */
    @Test
    public void showsTheTrackInfoOfARow() {
        Audio559587 screen = start();
        pick(screen, 0, 6);
        // The info lookup runs as a background task and a service request, so run() is needed
        // before the dialog exists.
        run();
        assertEquals("Silence one", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    /** Info on the live row: the stand-in's status page, with one listener tuned in, gives the status and title. */
    @Test
    public void showsTheLiveStreamsStatusAndNowPlayingTitle() throws Exception {
        // Opening /live before the screen starts makes one listener on the server, which is why
        // the status shows counts of 1.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        listener.getInputStream();
        Audio559587 screen = start();
        pick(screen, 3, 6);
        run();
        // The connection is kept open until the dialog is built, so the count is taken while the
        // listener is still tuned in.
        listener.disconnect();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title section joins the row title, a blank line and the title now playing on the
        // stream.
        assertEquals("Live silence\n\nremote_1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    /** Info on the live row while its server is unreachable: the screen's error toast, and no info dialog. */
    @Test
    public void anUnreachableStreamShowsTheErrorToast() {
        Audio559587 screen = start();
        server.stop();
        pick(screen, 3, 6);
        run();
        // Unlike Audio559588, which still shows the dialog without a status section, this screen
        // shows only a toast when the fetch fails.
        assertEquals(app.getString(R.string.error_no_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    /** Cancelling the progress dialog while the status fetch waits to run cancels it: no info dialog follows. */
    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        Audio559587 screen = start();
        List<Runnable> fetches = new ArrayList<>();
        // This executor only queues the task, so the fetch is still waiting when the progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        pick(screen, 3, 6);
        // The task is read before the cancel, so it can still be checked once the screen has let
        // go of it.
        BackgroundTask<?, ?> task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertTrue(task.isCancelled());
        // Running the queued task after the cancel shows that a cancelled fetch builds no dialog.
        fetches.get(0).run();
        run();
        assertFalse(screen.showingTrackInfo);
        // The single shown dialog is the progress dialog itself.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void setsANotificationSoundThroughTheWriteSettingsAndStorageRequests() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings denied, the screen explains and then sends the user to the system
        // settings page first.
        allowWriteSettings(false);
        Audio559587 screen = start();
        pick(screen, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        // The result code 0 is RESULT_CANCELED, yet the flow goes on to the storage request, so
        // the screen checks the app-op again and ignores the code.
        shadowOf(screen).receiveResult(settings, 0, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The grant result 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound opens with bytes, so the track really was copied and set.
        assertTrue(app.getContentResolver().openInputStream(sound).available() > 0);
    }

    @Test
    public void refusesALiveStreamAMissingStorageAndARingtoneWithoutTelephony() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio559587 screen = start();
        // The live row at position 3 is refused at once with a toast, and nothing is sent to a
        // service.
        pick(screen, 3, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, an asset row is refused before any copy is tried.
        pick(screen, 0, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no telephony the asset row's menu drops an entry, and the exact groups left are
        // pinned here.
        assertEquals("6 2 3 4 14", groups(screen, 0));

        // A remote track that is not in the cache cannot be copied: the service reports an error.
        pick(screen, 2, 3);
        run();
        // The failed copy leaves the alarm default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsAndPlaysDeletesAndCancelsACachedTrack() throws Exception {
        Audio559587 screen = start();
        // The menu of an uncached remote row, pinned before any cache action.
        assertEquals("6 1 2 3 4 11 12 14", groups(screen, 2));
        // The player holds the launcher's playlist: the autoplay has this screen's manager load its saved file.
        audio.setPlaylist(new Playlist.PlaylistExpander("Audio559586/playlist_0", null).build());
        pick(screen, 2, 11);
        run();
        // After the download the remote track plays from the cached file and is no longer
        // streamed.
        assertTrue(cache.isCached(REMOTE));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Remote silence* Playing", row(screen, 2));
        // Playing the cached row changes its menu, and it changes again after stop.
        assertEquals("6 1 2 3 4 16 17 18 19", groups(screen, 2));

        option(screen, R.id.stop);
        assertEquals("Remote silence* " + app.getString(R.string.audio_state_cached), row(screen, 2));
        assertEquals("6 1 2 3 4 14 19", groups(screen, 2));

        // The path is read before the delete, so the file's removal can be checked afterwards.
        File file = new File(cache.getFilePath(REMOTE));
        pick(screen, 2, 19);
        run();
        assertFalse(cache.isCached(REMOTE));
        assertFalse(file.exists());
        assertEquals("Remote silence* ", row(screen, 2));
        pick(screen, 2, 12);
        shadowOf(Looper.getMainLooper()).idle(); // the download itself is not run
        assertEquals("Remote silence* " + app.getString(R.string.audio_state_queued), row(screen, 2));
        // A queued row offers a different entry set, including the one picked next to cancel the
        // download.
        assertEquals("6 1 2 3 4 13 14", groups(screen, 2));
        pick(screen, 2, 13);
        Intent cancel = null;
        // Every queued service start is drained, and the last one is the cancel request sent by
        // the pick.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            cancel = intent;
        }
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel names the download by the same URL that keys the cache.
        assertEquals(REMOTE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void keepsItsStateAcrossRecreation() {
        Audio559587 screen = start();
        list(screen).getLayoutManager().findViewByPosition(1).performClick();
        run();
        tap(screen, R.id.pause);

        // recreate() destroys the screen and builds a new one, and run() delivers the rebinding's
        // requests.
        screen = controller.recreate().get();
        run();
        assertEquals("Silence two", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // The paused row, its menu and the blinking time all come back in the new instance.
        assertEquals("Silence two* Paused", row(screen, 1));
        assertEquals("6 1 2 3 4 15 17 18", groups(screen, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
    }
}
