package com.mivorio.dev614087.app1001809;

/**
 * Receives, on the main thread, the tags that an {@link AssetInfoTask} or {@link FileInfoTask}
 * read.
 */
public interface TrackInfoCallback {
    /** Called with the tags read; every field is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
