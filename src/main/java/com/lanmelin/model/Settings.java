package com.lanmelin.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.lanmelin.BikeStart;
import com.lanmelin.GoalStartLandscape;
import com.lanmelin.GoalStartPortrait;
import com.lanmelin.R;
import com.lanmelin.model.bthr.BTHRProtocolFactory;
import com.lanmelin.model.voice.WorkoutVoiceNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application settings kept in the private preference file "SPSettings". The singleton holds no
 * state: every accessor opens the preferences from the Context it is given.
 */
public class Settings {
    private static final String TAG = "Settings";

    /**
     * These strings are the stored keys; renaming one drops the value already saved under it.
     * VN, zone_notify, system_voice and read_end_stats are also read by literal in the voice
     * settings tabs.
     */
    private static final String SP_NAME = "SPSettings";
    private static final String KEY_METRIC_DISTANCE_INT = "metric_distance";
    private static final String KEY_METRIC_WEIGHT_INT = "metric_weight";
    private static final String KEY_REGISTERED_BOOL = "registered";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_MODULES_JSON = "modules";
    private static final String KEY_PLAN_JSON = "plan";
    private static final String KEY_SHOW_PASSWORD_BOOL = "show_password";
    private static final String KEY_STARTED_APP_BOOL = "started_app";
    private static final String KEY_EULA_BOOL = "eula_accepted";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_AUTO_PAUSE_BOOL = "auto_pause";
    private static final String KEY_AUTO_START_BOOL = "auto_start";
    private static final String KEY_AUTO_UPLOAD_BOOL = "auto_upload";
    private static final String KEY_ALT_GPS_BOOL = "alt_gps";
    private static final String KEY_KEEP_SCREEN_ON_BOOL = "keep_screen_on";
    private static final String KEY_BIKE_VIEW_BOOL = "bike_view";
    private static final String KEY_PAUSE_MODE_INT = "pause_mode";
    private static final String KEY_PACE_BOOL = "display_pace";
    private static final String KEY_STATS_VIEW_INT = "stats_view_";
    private static final String KEY_LEFT_MAP_INT = "left_map_display";
    private static final String KEY_RIGHT_MAP_INT = "right_map_display";
    private static final String KEY_LAST_TYPE_INT = "last_type";
    private static final String KEY_LAST_INDOOR_TYPE_INT = "last_indoor_type";
    private static final String KEY_GOAL_DISTANCE_FLOAT = "goal_distance";
    private static final String KEY_GOAL_TIME_FLOAT = "goal_time";
    private static final String KEY_GOAL_KCAL_FLOAT = "goal_kcal";
    private static final String KEY_IN_PROGRESS_BOOL = "workout_in_progress";
    private static final String KEY_AUTOSAVED_ID_LONG = "autosaved_workout_id";
    private static final String KEY_READ_STATS_INT = "read_end_stats";
    private static final String KEY_MUSIC_PLAYER_INT = "music_player";
    private static final String KEY_HR_ENABLED_BOOL = "hr_enabled";
    private static final String KEY_HR_DEVICE = "hr_device";
    private static final String KEY_HR_TYPE_INT = "hr_device_type";
    private static final String KEY_HR_MODEL_INT = "hr_model";
    private static final String KEY_HR_UPPER_INT = "hr_upper_limit";
    private static final String KEY_HR_LOWER_INT = "hr_lower_limit";
    private static final String KEY_HR_WARNING_MODE_INT = "hr_warning_mode";
    private static final String KEY_CADENCE_BOOL = "sensor_cadence";
    private static final String KEY_SPEED_BOOL = "sensor_speed";
    private static final String KEY_SPEED_CADENCE_BOOL = "sensor_speed_cadence";
    private static final String KEY_SDM_BOOL = "sensor_sdm";
    private static final String KEY_TIRE_FLOAT = "tire_diameter";
    private static final String KEY_VOICE_BOOL = "voice_enabled";
    private static final String KEY_VN_BOOL = "VN";
    private static final String KEY_VN_TYPE_INT = "vn_type";
    private static final String KEY_VN_DISTANCE_FLOAT = "vn_distance";
    private static final String KEY_VN_TIME_INT = "vn_time";
    private static final String KEY_VN_MESSAGE_INT = "vn_message";
    private static final String KEY_GOAL_VN_BOOL = "goal_notify";
    private static final String KEY_GOAL_MESSAGE_INT = "goal_message";
    private static final String KEY_GOAL_PCT_FLOAT = "goal_pct";
    private static final String KEY_VOICE_MODE_INT = "voice_mode";
    private static final String KEY_ZONE_NOTIFY_BOOL = "zone_notify";
    private static final String KEY_SYSTEM_VOICE_BOOL = "system_voice";
    private static final String KEY_VOICE_NAG_BOOL = "voice_nag";
    private static final String KEY_FB_PREF_INT = "fb_pref";
    private static final String KEY_FB_LINK_BOOL = "fb_link";
    private static final String KEY_FB_MESSAGE_BOOL = "fb_message";
    private static final String KEY_FB_ASK_BOOL = "fb_ask";
    private static final String KEY_FB_SHARES_INT = "fb_share_count";
    private static final String KEY_TW_PREF_INT = "tw_pref";
    private static final String KEY_TW_LINK_BOOL = "tw_link";
    private static final String KEY_TW_MESSAGE_BOOL = "tw_message";
    private static final String KEY_TW_ASK_BOOL = "tw_ask";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_FIRST_TIME = "first_time";

    /**
     * The "Like us" dialog is offered on every FB_SHARES_PER_LIKE-th successful Facebook share.
     */
    private static final int FB_SHARES_PER_LIKE = 5;

    /**
     * The stored int is the index in R.array.pause_modes.
     */
    public static enum PAUSE_TYPE { SLIDER, DIALOG, LONG_PRESS }

    public static enum NOTIFICATION_TYPE { DISTANCE, TIME }

    public static enum VOICE_TYPE { FEMALE }

    private static Settings instance;

    private Settings() {}

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private static SharedPreferences sp(@NotNull Context c) {
        return c.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // Units: 0 metric, 1 imperial; used as indexes into the Units tables.

    public int getMetricDistance(Context c) {
        return sp(c).getInt(KEY_METRIC_DISTANCE_INT, 0);
    }

    public void setMetricDistance(int unit, Context c) {
        sp(c).edit().putInt(KEY_METRIC_DISTANCE_INT, unit).commit();
    }

    public int getMetricWeight(Context c) {
        return sp(c).getInt(KEY_METRIC_WEIGHT_INT, 0);
    }

    public void setMetricWeight(int unit, Context c) {
        sp(c).edit().putInt(KEY_METRIC_WEIGHT_INT, unit).commit();
    }

    // Account and web

    public boolean getRegistered(Context c) {
        return sp(c).getBoolean(KEY_REGISTERED_BOOL, false);
    }

    public void setRegistered(boolean registered, Context c) {
        sp(c).edit().putBoolean(KEY_REGISTERED_BOOL, registered).commit();
    }

    /**
     * @return the session cookie "name=value", or null when there is none
     */
    public String getCookie(Context c) {
        return sp(c).getString(KEY_COOKIE, null);
    }

    public void setCookie(Context c, String cookie) {
        sp(c).edit().putString(KEY_COOKIE, cookie).commit();
    }

    /**
     * Stores the server's module list {"module":[{moduleId, hasTrial, ...}, ...]}.
     */
    public void setJSONModule(Context c, JSONObject modules) {
        sp(c).edit().putString(KEY_MODULES_JSON, modules.toString()).commit();
    }

    /**
     * @return the stored modules; empty when none are stored. Entries that cannot be read are
     *         skipped.
     */
    @NotNull
    public List<Module> getModules(Context c) {
        final List<Module> result = new ArrayList<Module>();
        final String json = sp(c).getString(KEY_MODULES_JSON, null);
        if (json != null) {
            try {
                final JSONArray array = new JSONObject(json).getJSONArray("module");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        result.add(new Module(o));
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "Stored modules cannot be read", e);
            }
        }
        return result;
    }

    /**
     * @return the stored module with the given id, or null when there is none
     */
    public Module getModule1(Context c, int moduleId) {
        for (final Module m : getModules(c)) {
            try {
                if (m.getID() == moduleId) {
                    return m;
                }
            } catch (JSONException ignored) {}
        }
        return null;
    }

    public void clearModules(Context c) {
        sp(c).edit().remove(KEY_MODULES_JSON).commit();
    }

    public String getJsonPlanString(Context c) {
        return sp(c).getString(KEY_PLAN_JSON, null);
    }

    public void setJsonPlanString(Context c, String json) {
        sp(c).edit().putString(KEY_PLAN_JSON, json).commit();
    }

    public static boolean getShowPassword(Context c) {
        return sp(c).getBoolean(KEY_SHOW_PASSWORD_BOOL, false);
    }

    public static void setShowPassword(Context c, boolean show) {
        sp(c).edit().putBoolean(KEY_SHOW_PASSWORD_BOOL, show).commit();
    }

    // First run

    public boolean getStartedApp(Context c) {
        return sp(c).getBoolean(KEY_STARTED_APP_BOOL, false);
    }

    public void setStartedApp(Context c) {
        sp(c).edit().putBoolean(KEY_STARTED_APP_BOOL, true).commit();
    }

    public static boolean wasEulaAccepted(Context c) {
        return sp(c).getBoolean(KEY_EULA_BOOL, false);
    }

    public static void setEulaAccepted(Context c) {
        sp(c).edit().putBoolean(KEY_EULA_BOOL, true).commit();
    }

    // Language: a code from R.array.supported_language_codes, whose first entry is the default
    // (the system's language).

    public static String getLanguage(Context c) {
        final String code = sp(c).getString(KEY_LANGUAGE, null);
        return code != null ? code
                : c.getResources().getStringArray(R.array.supported_language_codes)[0];
    }

    /**
     * Index of the stored code in supported_language_codes, searched from the end; 0 (default) or
     * -1 (unknown code) mean the system's language.
     */
    private static int getLanguageIndex(Context c) {
        final String[] codes = c.getResources().getStringArray(R.array.supported_language_codes);
        final String code = getLanguage(c);
        int i = codes.length - 1;
        while (i >= 0 && !codes[i].equals(code)) {
            i--;
        }
        return i;
    }

    public static String getLanguageName(Context c) {
        final int i = getLanguageIndex(c);
        // Names are offset by one from codes, because code 0 is the default.
        return i > 0 ? c.getResources().getStringArray(R.array.supported_languages)[i - 1]
                : c.getString(R.string.Default_string);
    }

    public static void setLanguage(Context c, String code) {
        sp(c).edit().putString(KEY_LANGUAGE, code).commit();
        restoreLanguage(c);
    }

    /**
     * Applies the stored language to the Context's resources; the default entry applies the
     * system's locale again.
     */
    public static void restoreLanguage(Context c) {
        final Resources res = c.getResources();
        final Locale locale;
        if (getLanguageIndex(c) > 0) {
            final String[] parts = getLanguage(c).split("[-_]");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        final Configuration conf = res.getConfiguration();
        if (!locale.equals(conf.locale)) {
            Locale.setDefault(locale);
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /**
     * Called when the system's locale changed: the app keeps the language chosen in it.
     */
    public static void preventLanguageChange(Context c) {
        restoreLanguage(c);
    }

    // Workout UI and flow

    public boolean getAutoPause(Context c) {
        return sp(c).getBoolean(KEY_AUTO_PAUSE_BOOL, false);
    }

    public void setAutoPause(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_AUTO_PAUSE_BOOL, value).commit();
    }

    public boolean getAutoStart(Context c) {
        return sp(c).getBoolean(KEY_AUTO_START_BOOL, false);
    }

    public void setAutoStart(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_AUTO_START_BOOL, value).commit();
    }

    public boolean getAutoUploadServer(Context c) {
        return sp(c).getBoolean(KEY_AUTO_UPLOAD_BOOL, false);
    }

    public void setAutoUploadServer(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_AUTO_UPLOAD_BOOL, value).commit();
    }

    public static boolean isAltGpsModeEnabled(Context c) {
        return sp(c).getBoolean(KEY_ALT_GPS_BOOL, false);
    }

    public static void setAltGpsMode(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_ALT_GPS_BOOL, value).commit();
    }

    public static boolean getKeepScreenOn(Context c) {
        return sp(c).getBoolean(KEY_KEEP_SCREEN_ON_BOOL, false);
    }

    public static void setKeepScreenOn(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_KEEP_SCREEN_ON_BOOL, value).commit();
    }

    public static boolean isBikeViewEnabled(Context c) {
        return sp(c).getBoolean(KEY_BIKE_VIEW_BOOL, false);
    }

    public static void setBikeViewEnabled(Context c, boolean value) {
        sp(c).edit().putBoolean(KEY_BIKE_VIEW_BOOL, value).commit();
    }

    /**
     * The bike screen records the cycling types while the bike view is on and the bike module is
     * valid; every other workout gets the goal screen of the orientation.
     */
    public static Class<? extends Activity> getWorkoutActivity(Context c, ActivityType type, boolean portrait) {
        if ((type == ActivityType.CYCLING || type == ActivityType.MTB || type == ActivityType.ROADCYCLING)
                && isBikeViewEnabled(c) && Module.isValid(Module.BIKE, c)) {
            return BikeStart.class;
        }
        return portrait ? GoalStartPortrait.class : GoalStartLandscape.class;
    }

    /**
     * @return a PAUSE_TYPE ordinal
     */
    public static int getPauseButtonMode(Context c) {
        return sp(c).getInt(KEY_PAUSE_MODE_INT, PAUSE_TYPE.SLIDER.ordinal());
    }

    public static void setPauseButtonMode(Context c, int mode) {
        sp(c).edit().putInt(KEY_PAUSE_MODE_INT, mode).commit();
    }

    /**
     * @return true to show pace instead of average speed
     */
    public boolean displayPace(Context c) {
        return sp(c).getBoolean(KEY_PACE_BOOL, false);
    }

    public void setPaceDisplay(Context c, boolean pace) {
        sp(c).edit().putBoolean(KEY_PACE_BOOL, pace).commit();
    }

    /**
     * @return the child last shown by stats flipper i, or null when none is stored
     */
    public static Integer getStatsViewState(Context c, int i) {
        final SharedPreferences sp = sp(c);
        return sp.contains(KEY_STATS_VIEW_INT + i) ? Integer.valueOf(sp.getInt(KEY_STATS_VIEW_INT + i, 0)) : null;
    }

    public static void setStatsViewStates(Context c, int[] states) {
        final SharedPreferences.Editor editor = sp(c).edit();
        for (int i = 0; i < states.length; i++) {
            editor.putInt(KEY_STATS_VIEW_INT + i, states[i]);
        }
        editor.commit();
    }

    public static int getLeftMapDisplay(Context c) {
        return sp(c).getInt(KEY_LEFT_MAP_INT, 0);
    }

    public static void setLeftMapDisplay(Context c, int child) {
        sp(c).edit().putInt(KEY_LEFT_MAP_INT, child).commit();
    }

    /**
     * Defaults to the second page, so the two panels start on different stats.
     */
    public static int getRightMapDisplay(Context c) {
        return sp(c).getInt(KEY_RIGHT_MAP_INT, 1);
    }

    public static void setRightMapDisplay(Context c, int child) {
        sp(c).edit().putInt(KEY_RIGHT_MAP_INT, child).commit();
    }

    /**
     * @return the last chosen type; RUNNING when none (or an unknown one) is stored
     */
    @NotNull
    public ActivityType getLastChoseWorkoutType(Context c) {
        try {
            return ActivityType.fromInt(sp(c).getInt(KEY_LAST_TYPE_INT, ActivityType.RUNNING.value()));
        } catch (IllegalArgumentException e) {
            return ActivityType.RUNNING;
        }
    }

    public void setLastChoosedWorkoutType(Context c, ActivityType type) {
        sp(c).edit().putInt(KEY_LAST_TYPE_INT, type.value()).commit();
    }

    /**
     * Indoor types are another enum, so they are kept apart from the outdoor type.
     */
    public void setLastChoosedWorkoutType(Context c, com.jaldetec.model.ActivityType type) {
        sp(c).edit().putInt(KEY_LAST_INDOOR_TYPE_INT, type.ordinal()).commit();
    }

    /**
     * @return the goals last set; a goal that was not selected stays null in the Goal
     */
    @NotNull
    public static Goal getLastGoalState(Context c) {
        final SharedPreferences sp = sp(c);
        final Goal goal = new Goal();
        if (sp.contains(KEY_GOAL_DISTANCE_FLOAT)) {
            goal.setSetDistance(sp.getFloat(KEY_GOAL_DISTANCE_FLOAT, 0));
        }
        if (sp.contains(KEY_GOAL_TIME_FLOAT)) {
            goal.setSetTotalTime(sp.getFloat(KEY_GOAL_TIME_FLOAT, 0));
        }
        if (sp.contains(KEY_GOAL_KCAL_FLOAT)) {
            goal.setSetCalories(sp.getFloat(KEY_GOAL_KCAL_FLOAT, 0));
        }
        return goal;
    }

    /**
     * A null value means that goal was not selected.
     */
    public static void setLastGoalState(Context c, Float distance, Float timeSec, Float kcal) {
        final SharedPreferences.Editor editor = sp(c).edit();
        putOrRemove(editor, KEY_GOAL_DISTANCE_FLOAT, distance);
        putOrRemove(editor, KEY_GOAL_TIME_FLOAT, timeSec);
        putOrRemove(editor, KEY_GOAL_KCAL_FLOAT, kcal);
        editor.commit();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, Float value) {
        if (value != null) {
            editor.putFloat(key, value);
        } else {
            editor.remove(key);
        }
    }

    /**
     * Set while a workout records, so that a workout cut off by a crash can be resumed.
     */
    public static void setWorkoutInProgress(Context c, boolean inProgress) {
        sp(c).edit().putBoolean(KEY_IN_PROGRESS_BOOL, inProgress).commit();
    }

    public static boolean isWorkoutInProgress(Context c) {
        return sp(c).getBoolean(KEY_IN_PROGRESS_BOOL, false);
    }

    public static void setLastAutosavedWorkoutID(Context c, long id) {
        sp(c).edit().putLong(KEY_AUTOSAVED_ID_LONG, id).commit();
    }

    /**
     * @return the id of the workout autosaved last, -1 when none
     */
    public static long getLastAutosavedWorkoutID(Context c) {
        return sp(c).getLong(KEY_AUTOSAVED_ID_LONG, -1L);
    }

    /**
     * @return 0 off, 1 basic, 2 full end-of-workout statistics; 0 while voice is off
     */
    public static int readStats(Context c) {
        return getInstance().isVoiceEnabled(c) ? sp(c).getInt(KEY_READ_STATS_INT, 1) : 0;
    }

    public static void setReadStats(Context c, int mode) {
        sp(c).edit().putInt(KEY_READ_STATS_INT, mode).commit();
    }

    /**
     * Asks the system whether its GPS provider is on.
     */
    public static boolean isGpsEnabled(Context c) {
        final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @NotNull
    public static MusicPlayer getMusicPlayer(Context c) {
        final MusicPlayer player = MusicPlayer.fromID(sp(c).getInt(KEY_MUSIC_PLAYER_INT, MusicPlayer.DEFAULT.getID()));
        return player != null ? player : MusicPlayer.DEFAULT;
    }

    public static void setMusicPlayer(Context c, MusicPlayer player) {
        sp(c).edit().putInt(KEY_MUSIC_PLAYER_INT, player.getID()).commit();
    }

    public static boolean isSonyEricssonPhone() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony");
    }

    // Heart rate

    /**
     * @return true when the heart rate setting is on and the heart rate module is valid
     */
    public static boolean isHREnabled(Context c) {
        return isHRSettingEnabled(c) && Module.isValid(Module.HEARTRATE, c);
    }

    public static boolean isHRSettingEnabled(Context c) {
        return sp(c).getBoolean(KEY_HR_ENABLED_BOOL, false);
    }

    public static void setHREnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_HR_ENABLED_BOOL, enabled).commit();
    }

    /**
     * Stores the device's Bluetooth address, type (0 Bluetooth, 1 ANT+, -1 none) and Bluetooth
     * model, and the enabled flag.
     */
    public static void setHRSettings(Context c, HRDevice device, boolean enabled) {
        final String address = device.getBluetoothDevice() != null ? device.getBluetoothDevice().getAddress() : "";
        final int model = device.getType() == 0 ? BTHRProtocolFactory.getProtocolByName(device.getName()) : 0;
        sp(c).edit()
                .putString(KEY_HR_DEVICE, address)
                .putInt(KEY_HR_TYPE_INT, device.getType())
                .putInt(KEY_HR_MODEL_INT, model)
                .putBoolean(KEY_HR_ENABLED_BOOL, enabled)
                .commit();
    }

    /**
     * @return the Bluetooth address of the heart rate device; "" when none
     */
    @NotNull
    public static String getHRDevice(Context c) {
        return sp(c).getString(KEY_HR_DEVICE, "");
    }

    /**
     * @return 0 Bluetooth, 1 ANT+, -1 none
     */
    public static int getHRDeviceType(Context c) {
        return sp(c).getInt(KEY_HR_TYPE_INT, -1);
    }

    /**
     * @return a BTHRProtocolFactory model id; 0 when unknown
     */
    public static int getHRModel(Context c) {
        return sp(c).getInt(KEY_HR_MODEL_INT, 0);
    }

    /**
     * @return bpm; Integer.MAX_VALUE means no limit
     */
    public static int getUpperHRWarningLimit(Context c) {
        return sp(c).getInt(KEY_HR_UPPER_INT, Integer.MAX_VALUE);
    }

    public static void setUpperHRWarningLimit(Context c, int bpm) {
        sp(c).edit().putInt(KEY_HR_UPPER_INT, bpm).commit();
    }

    /**
     * @return bpm; Integer.MIN_VALUE means no limit
     */
    public static int getLowerHRWarningLimit(Context c) {
        return sp(c).getInt(KEY_HR_LOWER_INT, Integer.MIN_VALUE);
    }

    public static void setLowerHRWarningLimit(Context c, int bpm) {
        sp(c).edit().putInt(KEY_HR_LOWER_INT, bpm).commit();
    }

    /**
     * @return 0 off, 1 two beeps, 2 a beep every 3 seconds
     */
    public static int getHRWarningMode(Context c) {
        return sp(c).getInt(KEY_HR_WARNING_MODE_INT, 0);
    }

    public static void setHRWarningMode(Context c, int mode) {
        sp(c).edit().putInt(KEY_HR_WARNING_MODE_INT, mode).commit();
    }

    // ANT+ sensors; the module checks are made by the callers.

    public static boolean isCadenceSensorEnabled(Context c) {
        return sp(c).getBoolean(KEY_CADENCE_BOOL, false);
    }

    public static void setCadenceSensorEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_CADENCE_BOOL, enabled).commit();
    }

    public static boolean isSpeedSensorEnabled(Context c) {
        return sp(c).getBoolean(KEY_SPEED_BOOL, false);
    }

    public static void setSpeedSensorEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_SPEED_BOOL, enabled).commit();
    }

    public static boolean isSpeedCadenceSensorEnabled(Context c) {
        return sp(c).getBoolean(KEY_SPEED_CADENCE_BOOL, false);
    }

    public static void setSpeedCadenceSensorEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_SPEED_CADENCE_BOOL, enabled).commit();
    }

    public static boolean isSDMSensorEnabled(Context c) {
        return sp(c).getBoolean(KEY_SDM_BOOL, false);
    }

    public static void setSDMSensorEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_SDM_BOOL, enabled).commit();
    }

    /**
     * @return the wheel diameter in cm (66 cm is a 26 inch wheel)
     */
    public static float getTireDiameter(Context c) {
        return sp(c).getFloat(KEY_TIRE_FLOAT, 66f);
    }

    public static void setTireDiameter(Context c, float cm) {
        sp(c).edit().putFloat(KEY_TIRE_FLOAT, cm).commit();
    }

    // Voice. The master switch turns every voice message off.

    public boolean isVoiceEnabled(Context c) {
        return sp(c).getBoolean(KEY_VOICE_BOOL, true);
    }

    public void setVoiceEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_VOICE_BOOL, enabled).commit();
    }

    /**
     * Workout notifications at distance or time intervals.
     */
    public void setVoiceNotification(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_VN_BOOL, enabled).commit();
    }

    public static boolean shouldPlayWorkoutNotifications(Context c, boolean goalSet) {
        return getInstance().isVoiceEnabled(c) && sp(c).getBoolean(KEY_VN_BOOL, true);
    }

    /**
     * @return a NOTIFICATION_TYPE ordinal
     */
    public int getVoiceNotificationType(Context c) {
        return sp(c).getInt(KEY_VN_TYPE_INT, WorkoutVoiceNotification.DEFAULT_TYPE.ordinal());
    }

    public void setVoiceNotificationType(Context c, NOTIFICATION_TYPE type) {
        sp(c).edit().putInt(KEY_VN_TYPE_INT, type.ordinal()).commit();
    }

    /**
     * @return the interval in the user's distance unit
     */
    public float getNotificationDistance(Context c) {
        return sp(c).getFloat(KEY_VN_DISTANCE_FLOAT, WorkoutVoiceNotification.DEFAULT_DISTANCE);
    }

    public void setNotificationDistance(Context c, float distance) {
        sp(c).edit().putFloat(KEY_VN_DISTANCE_FLOAT, distance).commit();
    }

    /**
     * @return the interval in seconds
     */
    public int getNotificationTime(Context c) {
        return sp(c).getInt(KEY_VN_TIME_INT, WorkoutVoiceNotification.DEFAULT_TIME);
    }

    public void setNotificationTime(Context c, int seconds) {
        sp(c).edit().putInt(KEY_VN_TIME_INT, seconds).commit();
    }

    /**
     * @return WorkoutVoiceNotification.FLAG_* bits; by default the pro set for pro users
     */
    public int getVoiceMessage(Context c) {
        final SharedPreferences sp = sp(c);
        return sp.contains(KEY_VN_MESSAGE_INT) ? sp.getInt(KEY_VN_MESSAGE_INT, 0)
                : Module.isValid(Module.PRO, c) ? WorkoutVoiceNotification.DEFAULT_FLAGS
                : WorkoutVoiceNotification.DEFAULT_FLAGS_FREE;
    }

    public void setVoiceMessage(Context c, int flags) {
        sp(c).edit().putInt(KEY_VN_MESSAGE_INT, flags).commit();
    }

    public boolean getGoalNotification(Context c) {
        return isVoiceEnabled(c) && sp(c).getBoolean(KEY_GOAL_VN_BOOL, true);
    }

    public void setGoalNotification(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_GOAL_VN_BOOL, enabled).commit();
    }

    public int getGoalMessage(Context c) {
        return sp(c).getInt(KEY_GOAL_MESSAGE_INT, WorkoutVoiceNotification.DEFAULT_GOAL_FLAGS);
    }

    /**
     * @return the goal announcement step in percent
     */
    public float getNotificationPercentage(Context c) {
        return sp(c).getFloat(KEY_GOAL_PCT_FLOAT, WorkoutVoiceNotification.DEFAULT_PCT);
    }

    public void setNotificationPercentage(Context c, float percent) {
        sp(c).edit().putFloat(KEY_GOAL_PCT_FLOAT, percent).commit();
    }

    /**
     * @return 0 full (music ducked), 1 separate streams, 2 simple (music stream)
     */
    public static int getVoiceNotificationMode(Context c) {
        return sp(c).getInt(KEY_VOICE_MODE_INT, 0);
    }

    public static void setVoiceNotificationMode(Context c, int mode) {
        sp(c).edit().putInt(KEY_VOICE_MODE_INT, mode).commit();
    }

    public boolean getVoiceNotifyHRZone(Context c) {
        return isVoiceEnabled(c) && sp(c).getBoolean(KEY_ZONE_NOTIFY_BOOL, true);
    }

    public void setVoiceNotifyHRZone(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_ZONE_NOTIFY_BOOL, enabled).commit();
    }

    /**
     * @return true to speak system messages (GPS locked, workout selected, ...)
     */
    public static boolean readSystemMessages(Context c) {
        return getInstance().isVoiceEnabled(c) && sp(c).getBoolean(KEY_SYSTEM_VOICE_BOOL, true);
    }

    public static void setSystemMessages(Context c, boolean enabled) {
        sp(c).edit().putBoolean(KEY_SYSTEM_VOICE_BOOL, enabled).commit();
    }

    /**
     * @return true to keep asking at start-up to install a voice
     */
    public static boolean getVoiceNag(Context c) {
        return sp(c).getBoolean(KEY_VOICE_NAG_BOOL, true);
    }

    public static void setVoiceNag(Context c, boolean nag) {
        sp(c).edit().putBoolean(KEY_VOICE_NAG_BOOL, nag).commit();
    }

    // Social networks. Preference: 0 ask, 1 disabled, 3 share automatically.

    public int getFacebookPreference(Context c) {
        return sp(c).getInt(KEY_FB_PREF_INT, 0);
    }

    public void setFacebookPreferences(Context c, int mode, boolean includeMap, boolean addMessage) {
        sp(c).edit().putInt(KEY_FB_PREF_INT, mode).putBoolean(KEY_FB_LINK_BOOL, includeMap)
                .putBoolean(KEY_FB_MESSAGE_BOOL, addMessage).commit();
    }

    public boolean getFacebookLinkOption(Context c) {
        return sp(c).getBoolean(KEY_FB_LINK_BOOL, true);
    }

    public boolean getFacebookAddMessage(Context c) {
        return sp(c).getBoolean(KEY_FB_MESSAGE_BOOL, false);
    }

    public boolean getFBAskToShare(Context c) {
        return sp(c).getBoolean(KEY_FB_ASK_BOOL, true);
    }

    public void setFBShare(Context c, boolean share) {
        sp(c).edit().putBoolean(KEY_FB_ASK_BOOL, share).commit();
    }

    /**
     * Counts a successful Facebook share.
     *
     * @return true when the "Like us" dialog is due
     */
    public boolean checkFBShareCount(Context c) {
        final int count = sp(c).getInt(KEY_FB_SHARES_INT, 0) + 1;
        sp(c).edit().putInt(KEY_FB_SHARES_INT, count).commit();
        return count % FB_SHARES_PER_LIKE == 0;
    }

    public int getTwitterPreference(Context c) {
        return sp(c).getInt(KEY_TW_PREF_INT, 0);
    }

    public void setTwitterPreferences(Context c, int mode, boolean includeLink, boolean addMessage) {
        sp(c).edit().putInt(KEY_TW_PREF_INT, mode).putBoolean(KEY_TW_LINK_BOOL, includeLink)
                .putBoolean(KEY_TW_MESSAGE_BOOL, addMessage).commit();
    }

    public boolean getTwitterLinkOption(Context c) {
        return sp(c).getBoolean(KEY_TW_LINK_BOOL, true);
    }

    public boolean getTwitterAddMessage(Context c) {
        return sp(c).getBoolean(KEY_TW_MESSAGE_BOOL, false);
    }

    public boolean getTwitterAskToShare(Context c) {
        return sp(c).getBoolean(KEY_TW_ASK_BOOL, true);
    }

    public void setTwitterShare(Context c, boolean share) {
        sp(c).edit().putBoolean(KEY_TW_ASK_BOOL, share).commit();
    }

    // Indoor part

    /**
     * @param kg the weight in kg as text
     */
    public void setWeight(Context c, String kg) {
        sp(c).edit().putString(KEY_WEIGHT, kg).commit();
    }

    public void setFirstTime(Context c, String value) {
        sp(c).edit().putString(KEY_FIRST_TIME, value).commit();
    }
}
