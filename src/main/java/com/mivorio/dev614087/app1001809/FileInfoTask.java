/*
 * AsyncTask that reads a track's tags with MediaMetadataRetriever on a worker thread and hands the
 * TrackInfo to the callback on the main thread. Any failure, including a missing URI, yields an
 * empty TrackInfo instead of an error.
 */
package com.mivorio.dev614087.app1001809;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags from its http or https URI or its file path.
 */
public class FileInfoTask extends BackgroundTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    /** Makes a task that hands its result to the callback. */
    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Reads the first URI's tags; an unreadable source gives a TrackInfo with no tags. */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Released, not closed: MediaMetadataRetriever is AutoCloseable only from Android 10.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                    // Network sources go through the overload that takes headers; the map is
                    // empty, so no extra headers are sent.
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uris[0]);
                }
                return TrackInfo.from(retriever);
            } finally {
                // The inner finally releases the retriever both after TrackInfo.from and when
                // setDataSource fails, before the outer catch turns the failure into an empty
                // result.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return new TrackInfo();
        }
    }

    /** Hands the tags to the callback. */
    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
