package com.mivorio.dev614087.app1001809;

import android.app.PendingIntent;

/**
 * An audio cache: the downloaded copies of tracks, keyed by track URI, and their states.
 */
public interface AudioCache {
    /**
     * Told of every change to an entry of a cache.
     */
    interface StatusListener {
        /** Called with the track URI and the entry's state after the entry changed. */
        void onStatusChanged(String from, CacheItem.CacheState state);
    }

    /** Makes the cache saved in the given file of the app's private files the current one. */
    void selectCache(String filename);

    /** Downloads the track without playing it afterwards. */
    boolean downloadFile(String fromUri);

    /** Downloads the track, again when reload is set, and sends intent once it is there if autoplay is set. */
    boolean download(String from, boolean reload, boolean autoplay, PendingIntent intent);

    /** Returns a copy of the track's entry, or an empty one. */
    CacheItem getItem(String from);

    /** True when the cache has an entry for the track. */
    boolean hasItem(String from);

    /** True when the cache holds a downloaded file for the track. */
    boolean isCached(String from);

    /** Returns the full path of the track's file, or "" when it has none. */
    String getFilePath(String from);

    /** Returns the name of the track's file in the cache directory. */
    String getItemName(String from);

    /** Returns the directory the downloaded files go to. */
    String getCacheDirectory();

    /** Sets the track's stored number and state. */
    void setItemNumberState(String from, int number, CacheItem.CacheState state);

    /** Sets the track's stored number (its play position). */
    void setItemNumber(String from, int number);

    /** Sets the track's state. */
    void setItemState(String from, CacheItem.CacheState state);

    /** Sets whether the track's file is kept. */
    void setItemFlag(String from, boolean pinned);

    /** Deletes the track's file; true when the track had one. */
    boolean deleteItem(String from);

    /** Stops the track's queued or running download. */
    void cancelDownload(String from);

    /** Merges the cache saved in the given file into the current one and deletes the file. */
    void mergeAndDelete(String filename);
}
