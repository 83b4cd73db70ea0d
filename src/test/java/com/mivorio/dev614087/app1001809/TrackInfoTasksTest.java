/*
 * Runs the three track-info tasks synchronously on the test thread, then idles the main looper so
 * their results reach the callbacks. The fetch test serves status pages from a JDK HTTP server on
 * a free port. The tag tests preload Robolectric's shadow metadata retriever, keyed by the same
 * data source each task must set. Outcomes collect in calls, or in tags, which each run
 * overwrites.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: a stream's status page, and a local track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * A direct executor runs the background work on the calling thread, so executeOnExecutor
     * returns only after it. The AsyncTask result is still posted to the main looper, hence the
     * idle after every run.
     */
    private static final Executor NOW = Runnable::run;
    private HttpServer server;
    /** What a fetch reported, in order: "error url code" and "result". */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Results are added as the info object and errors as "url code" strings, so one list keeps the
     * order of all outcomes.
     */
    private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }
    };
    private TrackInfo tags;

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges. server stays null in
            // tests that never call serve.
            server.stop(0);
        }
    }

    /** Serves the body as /7.html on a free port and returns a stream URL on that server. */
    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The returned URL names /live, not this page. A fetch only sees this body if it builds
        // the /7.html path from the stream URL itself.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 encoding, which matches the bytes
            // written below.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    private void fetch(String url) {
        new MetadataFetchTask(listener).executeOnExecutor(NOW, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each failure names the stream URL and its code instead of a result. */
    @Test
    public void failedFetchReportsItsCode() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes at the end of the try, leaving a port that was free a moment ago
            // and now has nothing listening, so the fetch cannot connect.
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/live";
        fetch(unreachable);
        String noStatus = serve("<html><body>Not here</body></html>");
        fetch(noStatus);
        // The three fetches run one after another, so the codes line up in order: -1 for no
        // connection, -3 for a page without a status line, -2 for text that is not a URL.
        fetch("not a url");

        // Each fetch must add exactly one entry. String.valueOf leaves the error strings as they
        // are, while a result would appear as its toString and break the match.
        assertEquals(List.of(unreachable + " -1", noStatus + " -3", "not a url -2"),
                calls.stream().map(String::valueOf).toList());
    }

    @Test
    public void fileTaskReadsTheTagsOrNoneFromAnUnreadableFile() {
        String uri = "http://localhost:8765/a.mp3";
        // The shadow looks up metadata by data source. The task is given this URI string and must
        // set the same string on its retriever for these values to be found.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileInfoTask(info -> tags = info).executeOnExecutor(NOW, uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"Title", "Artist", "Album", "1999"},
                new String[]{tags.title, tags.artist, tags.album, tags.year});

        // setDataSource for this path now throws. The task must still call back with a TrackInfo,
        // since tags is dereferenced, and the first run had left a non-null title, so null shows
        // the value was replaced.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
                new IllegalArgumentException());
        new FileInfoTask(info -> tags = info).executeOnExecutor(NOW, "/missing.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tags.title);
        assertNull(tags.artist);
    }

    @Test
    public void assetTaskReadsTheTagsThroughTheFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The descriptor covers 4 bytes of an empty temporary file. Its contents never matter,
        // because the shadow answers from the registered metadata.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        // The key must use the same file descriptor, offset 0 and length 4 that the task passes to
        // setDataSource, or the lookup finds nothing.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 4);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        new AssetInfoTask(info -> tags = info).executeOnExecutor(NOW, asset);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Artist", tags.artist);
        assertEquals("2001", tags.year);
        // No album was registered for this source, so the task must leave album null.
        assertNull(tags.album);
    }
}
