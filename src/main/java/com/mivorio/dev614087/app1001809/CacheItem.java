/*
 * Plain record of one track's cache entry (its state, downloaded file name, pinning and stored
 * number), with empty() giving a fresh entry in state NONE.
 */
package com.mivorio.dev614087.app1001809;

/**
 * One entry of an audio cache: what is happening to a track and the file kept for it.
 */
public class CacheItem {
    /**
     * What the cache or the player is doing with a track.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The entry's current state. */
    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file in the cache directory, empty while there is none. */
    public String filePath = "";
    /** True while the downloaded file is kept for this track. */
    public boolean pinned;
    /** The number stored for the track (its play position). */
    public int number;

    /**
     * Returns an entry with no state and no file, for tracks a cache does not hold.
     */
    public static CacheItem empty() {
        // Each call gives a new object, so a caller may change the returned entry without touching
        // any other.
        return new CacheItem();
    }
}
