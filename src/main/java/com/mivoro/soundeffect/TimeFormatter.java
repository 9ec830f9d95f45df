/*
 * A single static helper. Integer division truncates, so 187999 ms shows as 3:07, and minutes are
 * never carried into hours.
 */
package com.mivoro.soundeffect;

import java.util.Locale;

/**
 * Formats a playback position or duration, in the milliseconds AudioService reports, for the time
 * labels: minutes and two-digit seconds, e.g. 0:00, 3:07, 75:02.
 */
final class TimeFormatter {

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
