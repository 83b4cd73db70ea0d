/*
 * Streams one HTTP response into a file. The status code and content type are checked before any
 * file is opened, and the announced length goes to the Listener. The body is then copied in 8 KB
 * reads, with progress reported every getProgressInterval bytes and the listener able to stop the
 * copy. The connection is disconnected on every path, and a file that was not fully written is
 * deleted.
 */
package com.mivorio.dev614087.app1001809;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting its size and progress to a Listener.
 */
public final class DownloadHelper {
    private DownloadHelper() {}

    /**
     * Told the size and the progress of a download.
     */
    public interface Listener {
        /** Called each getProgressInterval() bytes with the bytes so far; true aborts the download. */
        boolean onProgress(long downloadedBytes);

        /** Called with the size the server announced, or -1. */
        void setTotalBytes(long totalBytes);

        /** Returns the number of bytes between progress reports. */
        int getProgressInterval();
    }

    /**
     * Downloads uri into dest, asking for acceptHeader. An answer with an HTTP error or a content
     * type in unacceptableMimeTypes throws an IOException. A download aborted or failed while
     * writing leaves no file behind.
     */
    public static void download(String uri, File dest, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code below 400 is read as a body.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            // Only the media type is kept, lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". The rejected set must therefore hold lowercase types without
            // parameters; a missing header gives "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            String length = connection.getHeaderField("Content-Length");
            listener.setTotalBytes(length != null ? Long.parseLong(length) : -1);
            long interval = listener.getProgressInterval();
            long total = 0;
            // The first report comes once at least interval bytes have arrived, and each later one
            // interval bytes after the last report.
            long nextReport = interval;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean done = false;
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        // With an interval of 10000 and 8192-byte reads, reports fire at 16384 and
                        // 32768, because each threshold is counted from where the last report
                        // happened.
                        nextReport = total + interval;
                        if (listener.onProgress(total)) {
                            // Returning here skips done = true, so the finally block deletes the
                            // partly written file.
                            return;
                        }
                    }
                }
                done = true;
            } finally {
                out.close();
                in.close();
                if (!done) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
