/*
 * Turns a millisecond count into the short clock text shown beside the seek bar, switching to an
 * hours field only when it is needed.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 65000 gives "1:05"
     * and 3723000 gives "1:02:03".
     */
    public static String format(long milliseconds) {
        // Integer division drops the sub-second remainder, so 1999 ms formats as "0:01", not
        // "0:02".
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever locale the device uses.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
