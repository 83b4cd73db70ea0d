/*
 * Turns a stream URL into its server's status-page URL, downloads that page with a browser user
 * agent, strips the markup and parses the seven comma-separated fields into a ShoutcastInfo.
 * Failures become one of three codes, kept in fields on the worker thread and read on the main
 * thread. There onPostExecute calls onError instead of onResult, and the listener's default
 * onError folds them into onResult(null).
 */
package com.mivorio.dev614087.app1001809;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 status page, /7.html on the
 * stream's host and port, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataFetchTask extends BackgroundTask<String, ShoutcastInfo> {
    /** The status page could not be read (no connection, an I/O or HTTP error). */
    static final int ERROR_UNREACHABLE = -1;
    /** The stream URL names no server to ask, so nothing was fetched. */
    static final int ERROR_NO_STATUS_URL = -2;
    /** A page came back but holds no status line. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Told, on the main thread, how a fetch went.
     */
    public interface Listener {
        /** Called with the status of a fetch that worked, or with null for a failed one that onError hands on. */
        void onResult(ShoutcastInfo info);

        /**
         * Called instead of onResult when the fetch failed: -1 the page could not be read,
         * -2 the URL names no server, -3 the page held no status. -1 and -3 mark a stream
         * worth not asking again. Unless overridden, it hands the failure on as onResult(null).
         */
        default void onError(String url, int errorCode) {
            onResult(null);
        }
    }

    private final Listener listener;
    /**
     * Both are written in doInBackground and read in onPostExecute; AsyncTask runs the two in
     * order, so they need no locking.
     */
    private String url;
    private int errorCode;

    /** Makes a task that reports to the listener. */
    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    /** Fetches and reads the status page of the first stream URL. */
    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            // URLs such as file: ones parse but have an empty host, which leaves no server to ask.
            if (streamUrl.getHost().length() == 0) {
                errorCode = ERROR_NO_STATUS_URL;
                return null;
            }
            // Protocol, host and port are kept while path and query are replaced; a port of -1,
            // meaning none was given, lets the protocol's default port apply.
            statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_URL;
            return null;
        }
        String page;
        try {
            page = read(statusUrl);
        } catch (IOException e) {
            // An HTTP error status also lands here, since getInputStream throws for it.
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        // The status line is the page's text once the tags are dropped; the title may hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                // The constructor receives STREAMSTATUS, CURRENTLISTENERS, UNIQUELISTENERS,
                // PEAKLISTENERS, MAXLISTENERS, BITRATE and then the untrimmed SONGTITLE; changing
                // these indexes changes which value lands where.
                return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException e) {
            // falls through to the bad-page error
        }
        // Fewer than seven fields and a non-numeric count both end here.
        errorCode = ERROR_BAD_PAGE;
        return null;
    }

    /** Reports the outcome to the listener. */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
        } else {
            listener.onResult(info);
        }
    }

    /** Reads the whole page; SHOUTcast v1 serves it only to a browser's user agent. */
    private static String read(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            // This runs after try-with-resources has closed the stream, so the connection is
            // released on success and on failure alike.
            connection.disconnect();
        }
    }
}
