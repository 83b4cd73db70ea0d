/*
 * handle serves each request by its path. It lists the folder's .wav files afresh and sorted each
 * time, so /live and /7.html use the alphabetically first file and fall through to 404 when there
 * is none. Wav walks the RIFF chunks from byte 12, taking the byte rate from the fmt chunk and
 * splitting off the data chunk. /live writes a tenth of a second of samples every 100 ms, wrapping
 * around, until a write fails or the executor shuts down. Its listener counts are shared under the
 * server's lock and read by the status page.
 */
package com.mivorio.dev614087.app1001809.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a small local stand-in for the audio server the app's track arrays point at (there is
 * none here). It serves the WAV files of a folder (/NAME.wav), an M3U playlist listing them
 * (/playlist.m3u), one endless live stream that repeats the first of them in real time (/live),
 * and a SHOUTcast-v1-style status page for that stream (/7.html).
 * Run: {@code java stubs/com/mivorio/dev614087/app1001809/stubs/StreamServer.java stubs/media 8765}
 */
public class StreamServer {
    /** The most listeners the live stream takes at once. */
    private static final int MAX_LISTENERS = 32;
    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;

    /** Makes a server for the folder's files on the localhost port (0 picks a free one). */
    public StreamServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving. */
    public void start() {
        server.start();
    }

    /** Stops serving and closes the live streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Returns the port served on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves the folder given as the first argument on the port given as the second (8765 when absent). */
    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        server.start();
        System.out.println("Stream stand-in serving " + args[0] + " on http://localhost:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] names = audioFiles();
            if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                String host = exchange.getRequestHeaders().getFirst("Host");
                for (String name : names) {
                    Wav wav = new Wav(new File(folder, name));
                    m3u.append("#EXTINF:").append(wav.data.length / wav.byteRate).append(',').append(title(name))
                            .append("\nhttp://").append(host).append('/').append(name).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html") && names.length > 0) {
                String status;
                synchronized (this) {
                    status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                            + "," + new Wav(new File(folder, names[0])).byteRate * 8 / 1000 + "," + title(names[0]);
                }
                send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live") && names.length > 0) {
                stream(exchange, new Wav(new File(folder, names[0])));
            } else if (Arrays.asList(names).contains(path.substring(1))) {
                send(exchange, 200, "audio/wav", Files.readAllBytes(new File(folder, path.substring(1)).toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the WAV header with unbounded sizes, then its samples over and over at their own rate. */
    private void stream(HttpExchange exchange, Wav wav) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title(wav.file.getName()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav.endlessHeader());
            int chunk = Math.max(1, wav.byteRate / 10);
            for (int offset = 0; ; offset = (offset + chunk) % wav.data.length) {
                out.write(wav.data, offset, Math.min(chunk, wav.data.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private String[] audioFiles() {
        String[] names = folder.list((dir, name) -> name.endsWith(".wav"));
        names = names != null ? names : new String[0];
        Arrays.sort(names);
        return names;
    }

    private static String title(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A WAV file split into its header and its samples. */
    private static final class Wav {
        final File file;
        final byte[] header;
        final byte[] data;
        final int byteRate;

        Wav(File file) throws IOException {
            this.file = file;
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0;
            int position = 12;
            while (!new String(bytes.array(), position, 4, StandardCharsets.US_ASCII).equals("data")) {
                if (new String(bytes.array(), position, 4, StandardCharsets.US_ASCII).equals("fmt ")) {
                    rate = bytes.getInt(position + 16);
                }
                position += 8 + bytes.getInt(position + 4);
            }
            byteRate = rate;
            header = Arrays.copyOf(bytes.array(), position + 8);
            data = Arrays.copyOfRange(bytes.array(), position + 8, position + 8 + bytes.getInt(position + 4));
        }

        /** Returns the header with the RIFF and data sizes set to their largest, for a stream without end. */
        byte[] endlessHeader() {
            ByteBuffer copy = ByteBuffer.wrap(header.clone()).order(ByteOrder.LITTLE_ENDIAN);
            copy.putInt(4, -1);
            copy.putInt(header.length - 4, -1);
            return copy.array();
        }
    }
}
