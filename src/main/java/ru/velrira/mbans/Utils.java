package ru.velrira.mbans;

public class Utils {

    /**
     * Turns a duration in milliseconds into days, hours, minutes and seconds, leaving out the units
     * that are zero. Less than a second, or a negative duration, reads as 0 seconds.
     */
    public static String getTimeLeft(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        StringBuilder text = new StringBuilder();
        append(text, seconds / 86400, "дн.");
        append(text, seconds / 3600 % 24, "ч.");
        append(text, seconds / 60 % 60, "мин.");
        append(text, seconds % 60, "сек.");
        return text.length() == 0 ? "0 сек." : text.toString();
    }

    private static void append(StringBuilder text, long value, String unit) {
        if (value > 0) {
            text.append(text.length() == 0 ? "" : " ").append(value).append(' ').append(unit);
        }
    }
}
