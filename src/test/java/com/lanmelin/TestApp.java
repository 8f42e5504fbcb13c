package com.lanmelin;

import android.app.Application;

import com.dsi.ant.AntInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application under test (robolectric.properties names it). Robolectric makes a new
 * application and data folder for every test but keeps the classes, so the program's singletons
 * would still hold the first test's context and database. They are forgotten here, and so are the
 * ANT+ sensors' shared link, the ANT radio stand-in's state and the main screen's running flag.
 */
public class TestApp extends Application {
    private static final String[] SINGLETONS = {
            "com.lanmelin.controllers.PurchaseController", "com.lanmelin.controllers.ExternalScreenController",
            "com.lanmelin.controllers.MyLocationsController", "com.lanmelin.controllers.WorkoutsController",
            "com.lanmelin.controllers.BarometricAltitudeController",
            "com.lanmelin.controllers.UserInfoController", "com.lanmelin.model.SelectedWorkout",
            "com.lanmelin.model.AltitudeSettings", "com.lanmelin.model.CurrentWorkout",
            "com.lanmelin.util.tts.WorkoutToTextEx", "com.jaldetec.controllers.WorkoutsController",
            "com.jaldetec.controllers.ExerciseController", "com.lanmelin.util.tts.TextToSpeechVoicePlayer",
            "com.lanmelin.model.antplus.AntPlusHRProtocol",
            "com.lanmelin.model.antplus.AntPlusSpeedProtocol", "com.lanmelin.model.antplus.AntPlusCadenceProtocol",
            "com.lanmelin.model.antplus.AntPlusCombinedProtocol", "com.lanmelin.model.antplus.AntPlusSDMProtocol",
            "com.lanmelin.model.antplus.AntPlusWeightProtocol"};
    /** Classes whose every static object is state: the heart-rate link and its pending disconnect,
     *  the ANT+ sensors' shared radio link, its consumers and their broadcast receiver. */
    private static final String[] SHARED_STATE = {"com.lanmelin.controllers.HeartBeatController",
            "com.lanmelin.model.antplus.AntPlusProtocol"};

    @Override
    public void onCreate() {
        super.onCreate();
        forget(SINGLETONS, false);
        forget(SHARED_STATE, true);
        AntInterface.setRadio(false);
        // Nor is a main screen that an earlier test left open still running.
        try {
            Field running = LanmeLin.class.getDeclaredField("isRunning");
            running.setAccessible(true);
            running.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(String[] classes, boolean allFields) {
        for (String name : classes) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (allFields
                            ? !f.getType().isPrimitive() : f.getName().equals("instance") || f.getName().equals("dbAdapter"))) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
