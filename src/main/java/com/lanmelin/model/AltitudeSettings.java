/*
 * Keeps altitude options in a private preferences file, reached through one lazily created
 * instance. The defaults are: offset disabled, offset 0, and barometer, GPS assist and internet
 * assist all on.
 */
package com.lanmelin.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public class AltitudeSettings {
    private final SharedPreferences sp;

    private static final String KEY_OFFSET_ENABLED_BOOL = "offset_enabled";
    private static final String KEY_OFFSET_FLOAT = "offset";
    private static final String KEY_USE_BAROMETER_BOOL = "use_barometer";
    private static final String KEY_GPS_ASSIST_BOOL = "gps_assist";
    private static final String KEY_INTERNET_ASSIST_BOOL = "internet_assist";

    private static AltitudeSettings instance;

    private AltitudeSettings(Context context) {
        this.sp = context.getSharedPreferences("sp_alt_settings", Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call picks the preferences file; the context given in later calls
     * is ignored.
     */
    public static AltitudeSettings getInstance(@NotNull Context c) {
        if (instance == null) {
            instance = new AltitudeSettings(c);
        }
        return instance;
    }

    public boolean isOffsetEnabled() {
        return sp.getBoolean(KEY_OFFSET_ENABLED_BOOL, false);
    }

    /**
     * Returns the argument it was given, not whether the commit succeeded.
     */
    public boolean setOffsetEnabled(boolean offsetEnabled) {
        // commit writes synchronously, so the value is stored before this returns.
        sp.edit().putBoolean(KEY_OFFSET_ENABLED_BOOL, offsetEnabled).commit();
        return offsetEnabled;
    }

    public float getOffset() {
        return sp.getFloat(KEY_OFFSET_FLOAT, 0F);
    }

    /**
     * The offset is stored even when the offset is disabled; isOffsetEnabled decides whether it
     * applies.
     */
    public void setOffset(float offset) {
        sp.edit().putFloat(KEY_OFFSET_FLOAT, offset).commit();
    }

    public boolean useBarometer() {
        return sp.getBoolean(KEY_USE_BAROMETER_BOOL, true);
    }

    public void setUseBarometer(boolean useBarometer) {
        sp.edit().putBoolean(KEY_USE_BAROMETER_BOOL, useBarometer).commit();
    }

    public boolean useGPSAssist() {
        return sp.getBoolean(KEY_GPS_ASSIST_BOOL, true);
    }

    public void setUseGPSAssist(boolean useGPSAssist) {
        sp.edit().putBoolean(KEY_GPS_ASSIST_BOOL, useGPSAssist).commit();
    }

    public boolean useInternetAssist() {
        return sp.getBoolean(KEY_INTERNET_ASSIST_BOOL, true);
    }

    public void setUseInternetAssist(boolean useInternetAssist) {
        sp.edit().putBoolean(KEY_INTERNET_ASSIST_BOOL, useInternetAssist).commit();
    }
}
