package com.lanmelin.weather.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

/**
 * The weather location kept in the private preference file "sp_weather".
 */
public class WeatherPreferences {
    private static final String KEY_LOCATION = "location";

    private static WeatherPreferences instance;

    private final SharedPreferences sp;

    private WeatherPreferences(Context context) {
        this.sp = context.getSharedPreferences("sp_weather", Context.MODE_PRIVATE);
    }

    /**
     * The first context passed is the one used to open the preferences; later contexts are
     * ignored.
     */
    public static WeatherPreferences getInstance(@NotNull Context c) {
        if (instance == null) {
            instance = new WeatherPreferences(c);
        }
        return instance;
    }

    /**
     * @return the saved WOEID; "0" when no location has been found yet
     */
    @NotNull
    public String getLocation() {
        return sp.getString(KEY_LOCATION, "0");
    }

    public void setLocation(String woeid) {
        sp.edit().putString(KEY_LOCATION, woeid).commit();
    }
}
