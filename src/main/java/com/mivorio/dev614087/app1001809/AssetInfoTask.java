/*
 * Reads a packaged audio file's tags off the main thread for a caller that supplies a
 * TrackInfoCallback. The caller opens the asset's descriptor and passes it to execute.
 * doInBackground reads and closes it, and onPostExecute hands the TrackInfo to the callback, which
 * is empty when reading failed.
 */
package com.mivorio.dev614087.app1001809;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a packaged track's tags from its asset file descriptor, which it closes when done.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    /** Makes a task that hands its result to the callback. */
    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Reads the first descriptor's tags; an unreadable file gives a TrackInfo with no tags. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Released, not closed: MediaMetadataRetriever is AutoCloseable only from Android 10.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            try {
                // The start offset and length select only this asset's bytes within the file the
                // descriptor points into.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                return TrackInfo.from(retriever);
            } finally {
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
