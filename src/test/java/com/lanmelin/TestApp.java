package com.lanmelin;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application under test (robolectric.properties names it). Robolectric makes a new
 * application and data folder for every test but keeps the classes, so the program's singletons
 * would still hold the first test's context and database. They are forgotten here.
 */
public class TestApp extends Application {
    private static final String[] SINGLETONS = {
            "com.lanmelin.controllers.PurchaseController", "com.lanmelin.controllers.ExternalScreenController",
            "com.lanmelin.controllers.MyLocationsController", "com.lanmelin.controllers.WorkoutsController",
            "com.lanmelin.controllers.HeartBeatController", "com.lanmelin.controllers.BarometricAltitudeController",
            "com.lanmelin.controllers.UserInfoController", "com.lanmelin.model.SelectedWorkout",
            "com.lanmelin.model.AltitudeSettings", "com.lanmelin.model.CurrentWorkout",
            "com.lanmelin.util.tts.WorkoutToTextEx", "com.lanmelin.util.tts.TextToSpeechVoicePlayer",
            "com.jaldetec.controllers.WorkoutsController",
            "com.jaldetec.controllers.ExerciseController"};

    @Override
    public void onCreate() {
        super.onCreate();
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && (f.getName().equals("instance") || f.getName().equals("dbAdapter"))) {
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
