package com.lanmelin.util;

import android.content.Context;
import android.util.Patterns;

import com.lanmelin.model.Units;

import org.jetbrains.annotations.NotNull;

/**
 * Formatting and parsing of the texts the screens show and read.
 */
public final class StringUtils {

    private StringUtils() {}

    /**
     * @return the message of resId followed by the detail, e.g. "Sync failed: timeout"
     */
    public static String errorMessageFormat(@NotNull Context c, int resId, String detail) {
        return errorMessageFormat(c.getString(resId), detail);
    }

    /**
     * A null or empty detail gives the message alone.
     */
    public static String errorMessageFormat(String msg, String detail) {
        return detail == null || detail.length() == 0 ? msg : msg + ": " + detail;
    }

    /**
     * Accepts a decimal comma as well as a point, since values are formatted in the default locale.
     */
    public static double parseToDouble(CharSequence text) throws NumberFormatException {
        return Double.parseDouble(text.toString().trim().replace(',', '.'));
    }

    public static float parseToFloat(CharSequence text) throws NumberFormatException {
        return Float.parseFloat(text.toString().trim().replace(',', '.'));
    }

    /**
     * @param speed in km/h or mph
     * @return the pace per km or mile as "m:ss", e.g. 10 km/h gives "6:00"; "Slow" at 2 or less
     */
    public static String speedAsPace(double speed) {
        final double pace = Units.speedToPace(speed);
        if (pace == 0) {
            return "Slow";
        }
        final long seconds = Math.round(pace * 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Appends the items separated by sep.
     */
    public static StringBuilder join(StringBuilder sb, Iterable<?> items, String sep) {
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(sep);
            }
            sb.append(item);
            first = false;
        }
        return sb;
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * @param meters a distance in meters
     * @param msd 0 gives km, 1 miles
     * @return e.g. "12.3 km"
     */
    public static String distanceToKmDistanceString(double meters, int msd) {
        return String.format("%.1f %s", meters * Units.METER_TO_MILES[msd], Units.DISTANCE_KM[msd]);
    }

    /**
     * @param alt altitude in meters
     * @param msd 0 gives meters, 1 feet
     */
    public static String getAltitudeString(double alt, int msd) {
        return String.format("%.0f", alt * Units.METER_TO_FEET[msd]);
    }
}
