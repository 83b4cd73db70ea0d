/*
 * Tests AudioCacheService end to end against a JDK HttpServer on a free port. Its three paths
 * serve a 3000-byte audio file, a 100-byte HTML page, and a 4 MiB audio file that stalls after its
 * first MiB until the release latch opens. A receiver on the local broadcast manager collects the
 * cache's status-change and error broadcasts. The loader, downloader and saver IntentServices run
 * on the test thread through handle, which takes the next started intent for that class and then
 * idles the main looper so the broadcasts are delivered. Every cache service is built through a
 * controller kept in services, so tearDown can destroy it.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Downloads into the audio cache through AudioCacheService, FileDownloader and the cache services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev614087.app1001809.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow response after its first part; tearDown opens it as well, so a handler still
     * waiting returns early instead of sleeping out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", 3000, 0));
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", 100, 0));
        // 4 << 20 is 4,194,304 bytes, and the handler stalls after the first 1 << 20, which is
        // 1,048,576 bytes.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", 4 << 20, 1 << 20));
        // A cached pool keeps the stalled slow handler from blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        // An intent matches only if all its categories are in the filter, so broadcasts that carry
        // the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = startCacheService();
        // The initial load in startCacheService may broadcast, so the list is emptied and each
        // test sees only its own broadcasts.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // The latch opens before the server stops, so no handler thread is left waiting.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /** Answers with length bytes of type, pausing after the first pauseAfter bytes until release. */
    private void send(HttpExchange exchange, String type, int length, int pauseAfter) throws IOException {
        // The length passed to sendResponseHeaders becomes Content-Length, and the body is all
        // zero bytes; for slow.mp3 that is 1,048,576 bytes, a flush so the client's file grows,
        // the wait, then the other 3,145,728.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (pauseAfter > 0) {
                out.write(new byte[pauseAfter]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[length - pauseAfter]);
        } catch (InterruptedException e) {
            // A handler may throw only IOException, so an interrupt while waiting is wrapped in
            // one.
            throw new IOException(e);
        }
    }

    /** Starts a cache service, selects the screens' cache and runs the load it starts. */
    private AudioCacheService startCacheService() {
        // create() alone leaves selectCache to queue the load, which is then run as
        // AudioCacheLoader.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        controller.get().selectCache("audio_cache.dat");
        handle(AudioCacheLoader.class);
        return controller.get();
    }

    /** Returns the next started intent of the given service. */
    private Intent next(Class<?> service) {
        // Started intents of other services are taken and dropped; one for the wanted service must
        // be queued, or the null at the end of the queue throws a NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the next request to the given service, as its worker thread would, and delivers its broadcasts. */
    private void handle(Class<? extends android.app.IntentService> service) {
        // Idling afterwards delivers the broadcasts the service posted to the main looper.
        Robolectric.buildIntentService(service, next(service)).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, and idles the looper each time so
     * broadcasts from worker threads arrive; the last check fails the test if the condition never
     * held.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The states told for the track, repeats left out. */
    private List<String> states(String uri) {
        // Only a change is recorded, so QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives three
        // states.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(P + "extra.STATUS");
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    @Test
    public void downloadGoesIntoTheCacheFolderAndIsSavedAndLoadedBack() {
        String uri = base + "/track.mp3";
        assertTrue(cache.downloadFile(uri));
        handle(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        File file = new File(cache.getFilePath(uri));
        // 3000 is the Content-Length the server sent for track.mp3.
        assertEquals(3000, file.length());
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // Running the saver writes the map to audio_cache.dat in the app's file area.
        handle(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The first service is destroyed and the registration is nulled, so the restarted service
        // can only learn of the track from the saved file.
        services.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = startCacheService();
        assertTrue(restarted.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(uri).state);
        assertEquals(file.getPath(), restarted.getFilePath(uri));
        // Asking again for a cached track starts no download and no foreground notification.
        assertTrue(restarted.downloadFile(uri));
        assertEquals(null, shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void mergeAndDeleteTakesInAScreensOwnCacheFile() throws Exception {
        // A map saved under a screen's own file name, holding one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemState("http://old/track.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio559587_cache.dat", old);

        // The merge queues a load, run here; the old file is deleted off the test thread, so its
        // removal is polled for.
        cache.mergeAndDelete("Audio559587_cache.dat");
        handle(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("http://old/track.mp3").state);
        waitFor(() -> !app.getFileStreamPath("Audio559587_cache.dat").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        cache.downloadFile(uri);
        // startCommand hands the intent to the downloader's own worker thread, so unlike handle
        // the download really runs in the background and stalls at the server's pause.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        File file = new File(cache.getFilePath(uri));
        // The worker's DOWNLOADING broadcast reaches the main looper on its own time.
        waitFor(() -> file.length() > 0 && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        // The cancel queues another downloader intent, delivered to the same running instance with
        // start id 2 before it is destroyed.
        cache.cancelDownload(uri);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2).destroy();
        // Opening the latch lets the stalled response finish, so the worker can reach the cancel.
        release.countDown();
        waitFor(() -> !file.exists() && cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void unreachableUrlOrHtmlAnswerEndsInErrorWithItsMessage() throws IOException {
        int closedPort;
        // The port is bound and closed again at once, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String page = base + "/page.html";
        String unreachable = "http://localhost:" + closedPort + "/track.mp3";
        // Each URI goes through its own download run and must end in ERROR.
        for (String uri : new String[] {page, unreachable}) {
            cache.downloadFile(uri);
            handle(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        }
        // A request with no extras at all is reported, with no track to mark.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)).create().handleIntent().destroy();
        // The error text travels in the FILE extra of the ERROR broadcasts; they are checked in
        // order, the HTML answer first and the refused connection second.
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                messages.add(intent.getStringExtra(P + "extra.FILE"));
            }
        }
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("refused"));
    }
}
