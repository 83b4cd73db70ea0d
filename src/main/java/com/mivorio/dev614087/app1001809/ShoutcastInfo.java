/*
 * Immutable snapshot of a stream server's listener counts, bitrate and current title; empty()
 * hands out one shared all-zero instance to use instead of null.
 */
package com.mivorio.dev614087.app1001809;

/**
 * A live stream's status as its server's status page reports it.
 */
public class ShoutcastInfo {
    /** Returned by {@link #empty()}; the screens compare against it by identity. */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream is on the air, 0 otherwise. */
    public final int online;
    /** Listeners connected now. */
    public final int currentListeners;
    /** Distinct listeners connected now. */
    public final int uniqueListeners;
    /** The most listeners connected at once. */
    public final int peakListeners;
    /** The most listeners the server admits. */
    public final int maxListeners;
    /** The stream's bitrate in kbit/s. */
    public final int bitrate;
    /**
     * Private and read through getNowPlaying; the EMPTY instance holds "" here.
     */
    private final String nowPlaying;

    /** Holds the values read from a status page. */
    public ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String nowPlaying) {
        // Values are stored as given, with no range checks.
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The one value that stands for "no status known". */
    public static ShoutcastInfo empty() {
        // Always the same instance, so an identity check against empty() matches only it; a
        // separately built all-zero ShoutcastInfo does not match.
        return EMPTY;
    }

    /** The title now playing, or "" when the server names none. */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
