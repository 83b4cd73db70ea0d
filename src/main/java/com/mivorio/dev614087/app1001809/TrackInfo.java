/*
 * Holds four text tags that from() copies out of a MediaMetadataRetriever.
 */
package com.mivorio.dev614087.app1001809;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a local track; a field is null where the file has no such tag.
 */
public class TrackInfo {
    /** The title tag. */
    public String title;
    /** The artist tag. */
    public String artist;
    /** The album tag. */
    public String album;
    /** The year tag. */
    public String year;

    /** Reads the tags of the retriever's data source. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; each extractMetadata call returns
        // null for a tag the file lacks.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The retriever is not released here, so the caller keeps ownership of it.
        return info;
    }
}
