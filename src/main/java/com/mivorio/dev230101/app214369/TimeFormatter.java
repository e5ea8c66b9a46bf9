/*
 * Formats a millisecond count as minutes and zero-padded seconds, and treats negatives as zero.
 */
package com.mivorio.dev230101.app214369;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 65000 -> "1:05".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
    }
}
