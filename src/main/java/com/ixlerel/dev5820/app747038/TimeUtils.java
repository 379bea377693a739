/*
 * Turns a millisecond count into clock-style text for playback positions and lengths.
 */
package com.ixlerel.dev5820.app747038;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeUtils {

    /**
     * Gives "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 61000 gives "1:01".
     */
    public static String formatTime(final int millis) {
        // Negative input counts as 0, and fractions of a second are cut off, so 1999 gives "0:01".
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // From 3600 s on, hours are shown unpadded and minutes padded: 3661000 ms is 3661 s,
            // which gives "1:01:01". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
