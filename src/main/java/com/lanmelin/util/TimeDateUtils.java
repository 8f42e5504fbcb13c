/*
 * Converts between seconds, hours and colon-separated time strings, and formats durations as
 * padded clock strings or as compact hour/minute and week/day labels.
 */
package com.lanmelin.util;

public class TimeDateUtils {

    public static HMS secondsToHMS(double seconds) {
        return new TimeDateUtils().secToHMS(seconds);
    }

    HMS secToHMS(double seconds) {
        // The casts bind before the division: 3725.9 gives hours 3725/3600 = 1, minutes (int)62.1
        // % 60 = 2 and seconds 3725 % 60 = 5, printed as 1:02:05.
        return new HMS((int) seconds / 3600,
                       (int) (seconds / 60) % 60,
                       (int) seconds % 60);
    }

    public static double roundSecondsToMinutes(double seconds) {
        // Rounds half up to whole minutes: 89 s gives 60 and 90 s gives 120.
        return Math.round(seconds / 60) * 60;
    }

    public static double timeToHours(String timeStr){

        // Needs at least two fields, reads them as hours and minutes and ignores any further ones:
        // "1:30" gives 1.5.
        String[] timeTokens = timeStr.split(":");
        Double divider = 60D;
        Double res = Double.parseDouble(timeTokens[0].toString()) + (Double.parseDouble(timeTokens[1].toString()))/divider;
        return res;
    }

    public static int timeToSeconds (String timeStr){
        String[] timeTokens = timeStr.split(":");
        // Reads hours:minutes, not minutes:seconds: "1:30" gives (60 + 30) * 60 = 5400 seconds.
        int resInt = Integer.parseInt(timeTokens[0].trim())*60+Integer.parseInt(timeTokens[1].trim());
        return (resInt*60);
    }

    public static int secondsTimeToSeconds (String timeStr){
        String[] timeTokens = timeStr.split(":");
        return  Integer.parseInt(timeTokens[0].trim())*3600+Integer.parseInt(timeTokens[1].trim())*60+Integer.parseInt(timeTokens[2].trim());
    }

    /**
     * Hours are not wrapped at 24: 3723 gives "01:02:03" and 90000 gives "25:00:00".
     */
    public static String intSecondsToTimeString (int secondsArg, boolean showSeconds) {
        String result = "";

        int minutes = secondsArg / 60;
        int hours = minutes / 60;
        int seconds = secondsArg % 60;
        minutes = minutes % 60;

        if (showSeconds) {
            result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format("%02d:%02d", hours, minutes);
        }

        return result;
    }

    public static String intHoursToTimeString (double hoursArg) {
        double seconds = 3600 * hoursArg;
        // Fractions of a second are truncated: 1.5 hours gives 5400 seconds and "01:30:00".
        return intSecondsToTimeString((int) seconds, true);
    }

    public static String convertSecondsToHoursMinutes (long timeInSeconds) {

        String res = "-";

        // Zero or negative input yields "-", while 3725 gives "1h2m".
        if (timeInSeconds > 0) {

            long minutes = timeInSeconds / 60;
            long hours = minutes/60;
            minutes = minutes%60;

            res = String.format ("%01dh%01dm", hours, minutes);
        }

        return res;
    }

    public static String convertDaysToDaysWeeks (long timeInDays) {
        String res = "-";

        if (timeInDays > 0) {

            // 10 days gives "1w3d", and zero or negative input gives "-".
            long days = timeInDays % 7;
            long weeks = timeInDays / 7;

            res = String.format ("%01dw%01dd", weeks, days);
        }

        return res;
    }

    static class HMS {
        public final int hours;
        public final int minutes;
        public final int seconds;

        public HMS(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
    }

}
