/*
 * Turns a millisecond count into a minutes:seconds string.
 */
package com.mivorio.dev614087.app1001809;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat {
    /**
     * Milliseconds as minutes and seconds, e.g. 75000 as "1:15".
     */
    public static String format(int millis) {
        // Leftover milliseconds are dropped and minutes never roll into hours, so 3,600,000 gives
        // "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
