/*
 * Robolectric tests of the launcher screen, run against real AudioService and AudioCacheService
 * instances. setUp runs AsyncTask bodies inline, gives every media source a one-second duration,
 * serves stubs/media over HTTP on port 8765 and maps the screen's bind intents to the two
 * services. start() builds the screen, then drains the services it started through runServices, so
 * the playlist manager has expanded and saved the list before anything is asserted. tearDown
 * destroys any screen still alive, stops the server and resets the AsyncTask executor, so the next
 * test starts from the same state.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import com.mivorio.dev614087.app1001809.stubs.StreamServer;
import java.io.File;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The launcher screen where its path differs from Audio559587's: the app's start and its expandable playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio559586Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private AudioService audioService;
    private ActivityController<Audio559586> controller;

    @Before
    public void setUp() throws IOException {
        // With the executor replaced by Runnable::run, background work finishes while the main
        // looper idles, so assertions see its result at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo takes a duration and a preparation delay: every source lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen's arrays name the stream stand-in on this port.
        server = new StreamServer(new File("stubs/media"), 8765);
        server.start();
        audioService = Robolectric.setupService(AudioService.class);
        ShadowApplication shadowApp = shadowOf(app);
        // The shadow returns this binder only for an intent that matches the screen's bind intent
        // in action and component, so the action string must stay in step with the screen's.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev614087.app1001809.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audioService));
        AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cacheService));
    }

    @After
    public void tearDown() {
        // The restart test destroys its first screen and sets controller to null, and the null
        // check keeps tearDown from destroying it twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // The reset undoes the executor override from setUp, so it does not carry into the next
        // test.
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the playlist manager the screen started, as its worker thread would, until no service is left. */
    private void runServices() throws ClassNotFoundException {
        // Idling first lets work that the screen posted during its setup issue its startService
        // calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each handled service can start others, so the looper is idled after each one and the
        // loop runs until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // AudioService is the single bound instance, so its onStartCommand is called directly;
            // each IntentService is built fresh and handled at once, and any other service is
            // dropped.
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio559586 start(Intent intent) throws ClassNotFoundException {
        // setup() runs the screen through create, start, postCreate, resume and visible before the
        // services are drained.
        controller = Robolectric.buildActivity(Audio559586.class, intent).setup();
        runServices();
        return controller.get();
    }

    private int rows(Audio559586 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** The launcher intent opens this screen, which expands its M3U entry, saves, lists and plays; a restart loads the file. */
    @Test
    public void launcherStartsThisScreenWhichExpandsThenARestartLoadsTheSavedFile() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Audio559586.class.getName(), launch.getComponent().getClassName());
        Audio559586 activity = start(launch);
        // The saved status is read before any row is touched, so the save comes from the screen's
        // own start.
        assertEquals(PlaylistStatus.SAVED, Audio559586_PlaylistManager.readStatus(app));
        assertEquals(6, rows(activity));
        // The tap only sends a request to AudioService; the service plays once runServices
        // delivers that request.
        activity.onItemClick(0);
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals(activity.getString(R.string.Audio559586_activity_title), activity.getTitle().toString());

        controller.pause().stop().destroy();
        controller = null;
        // Draining after destroy delivers any service requests the screen sent while shutting
        // down, so they cannot leak into the second start.
        runServices();
        // With the server down, a new expansion could not fetch the M3U entry, so six rows on the
        // second start show that the saved file was loaded.
        server.stop();
        assertEquals(6, rows(start(new Intent(app, Audio559586.class))));
        assertEquals(PlaylistStatus.SAVED, Audio559586_PlaylistManager.readStatus(app));
    }

    /** Refresh expands the playlist again from the arrays and saves it anew. */
    @Test
    public void refreshExpandsAndSavesThePlaylistAgain() throws Exception {
        Audio559586 activity = start(new Intent(app, Audio559586.class));
        File saved = new File(app.getFilesDir(), "Audio559586_playlist.json");
        // The file is deleted first, so its existence after refresh proves a new save rather than
        // the one from the start.
        assertTrue(saved.delete());

        // clickMenuItem returns true only when the screen handles the refresh item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        runServices();
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio559586_PlaylistManager.readStatus(app));
        assertEquals(6, rows(activity));
    }

    /** The base class's screens menu on the launcher screen lists the other four screens by title and opens each. */
    @Test
    public void everyOtherScreenOpensFromTheScreensMenu() throws Exception {
        Audio559586 activity = start(new Intent(app, Audio559586.class));
        // The lookup relies on the layout: the content view's first child is a column whose first
        // child is the toolbar, and the item with id 0 holds the screens submenu.
        ViewGroup column = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Menu screens = ((Toolbar) column.getChildAt(0)).getMenu().findItem(0).getSubMenu();
        String[] classNames = app.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        // Index 0 of the arrays is this screen, which the submenu leaves out, so array entry i
        // matches submenu item i - 1.
        assertEquals(classNames.length - 1, screens.size());
        for (int i = 1; i < classNames.length; i++) {
            assertEquals(titles[i], screens.getItem(i - 1).getTitle().toString());
            activity.onOptionsItemSelected(screens.getItem(i - 1));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(classNames[i], opened.getComponent().getClassName());
            // A non-null resolveActivity shows the opened class is declared in the manifest,
            // beyond merely being named in the array.
            assertNotNull(app.getPackageManager().resolveActivity(opened, 0));
        }
    }
}
