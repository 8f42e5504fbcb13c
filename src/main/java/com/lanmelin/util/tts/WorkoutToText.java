package com.lanmelin.util.tts;

/**
 * Helpers for the numbers that are spoken.
 */
public final class WorkoutToText {

    private WorkoutToText() {}

    /**
     * Drops trailing zeros of the fraction and then a trailing separator ('.' or the locale's
     * ','), so "3.50" gives "3.5" and "12,00" gives "12". Whole numbers are left as they are.
     */
    public static String trimValue(String formatted) {
        if (formatted.indexOf('.') < 0 && formatted.indexOf(',') < 0) {
            return formatted;
        }
        int end = formatted.length();
        while (end > 0 && formatted.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && (formatted.charAt(end - 1) == '.' || formatted.charAt(end - 1) == ',')) {
            end--;
        }
        return formatted.substring(0, end);
    }
}
