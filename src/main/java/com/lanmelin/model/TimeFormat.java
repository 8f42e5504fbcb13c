/*
 * Renders a duration given in seconds as text according to which of hours, minutes and seconds are
 * enabled, and describes the enabled set as a pattern string.
 */
package com.lanmelin.model;

import android.util.Log;

import org.jetbrains.annotations.NotNull;

public class TimeFormat {
    public final boolean hours, minutes, seconds;

    public TimeFormat(boolean hours, boolean minutes, boolean seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    @NotNull
    public String format(long timeInSeconds) {
        String formatted;
        // With all three flags, 3725 gives "1:02:05"; with hours and minutes it gives "1:02"; with
        // minutes and seconds it gives "62:05", because minutes are not wrapped at 60 there.
        if (this.hours && this.minutes && this.seconds) {
            // h:mm:ss
            formatted = String.format("%d:%02d:%02d", timeInSeconds / 3600, (timeInSeconds / 60) % 60, timeInSeconds % 60);
            return formatted;
        } else if (this.hours && this.minutes) {
            // h:mm
            formatted = String.format("%d:%02d", timeInSeconds / 3600, (timeInSeconds / 60) % 60);
            return formatted;
        } else if (this.minutes && this.seconds) {
            // m:ss
            formatted = String.format("%d:%02d", timeInSeconds / 60, timeInSeconds % 60);
            return formatted;
        } else if (this.hours && this.seconds) {
            Log.w("TimeFormat", "Hours : seconds is kind of weird time format");
            // The seconds part is only the remainder within a minute, so 3725 gives "1:05".
            formatted = String.format("%d:%02d", timeInSeconds / 3600, timeInSeconds % 60);
            return formatted;
        } else if (this.hours) {
            // Single units are truncated totals, not remainders: 3725 gives "1" as hours, "62" as
            // minutes and "3725" as seconds.
            formatted = String.valueOf(timeInSeconds / 3600);
            return formatted;
        } else if (this.minutes) {
            formatted = String.valueOf(timeInSeconds / 60);
            return formatted;
        } else if (this.seconds) {
            formatted = String.valueOf(timeInSeconds);
            return formatted;
        } else {
            // When no unit is enabled, the result is an empty string.
            formatted = "";
            return formatted;
        }
    }

    @NotNull
    @Override
    public String toString() {
        // Each enabled unit adds its letter and a colon, and the letter is doubled when anything
        // precedes it: all three give "h:mm:ss:", minutes alone gives "m:", and none gives
        // "empty".
        StringBuilder format = new StringBuilder();
        if (this.hours) {
            format.append("h:");
        }
        if (this.minutes) {
            if (format.length() > 0)
                format.append('m');
            format.append("m:");
        }
        if (this.seconds) {
            if (format.length() > 0)
                format.append('s');
            format.append("s:");
        }
        String s;
        if (format.length() > 0) {
            s = format.toString();
        } else {
            s = "empty";
        }
        return s;
    }
}
