package com.lanmelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A workout screen run the way RecordWorkoutTest runs one: the screen the intent names, its
 * started and bound WorkoutService, and GPS fixes six seconds apart heading north.
 */
class WorkoutRun<A extends Activity> {
    private final Context c = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    final ServiceController<WorkoutService> service;
    final A screen;
    private double lat = 46.05;

    /** A signed-in rider of 70 kg with GPS on. */
    static void rider() {
        Context c = RuntimeEnvironment.getApplication();
        Settings.getInstance().setStartedApp(c);
        Settings.getInstance().setRegistered(true, c);
        Settings.setVoiceNag(c, false);
        UserInfo user = new UserInfo();
        user.name = "Rider";
        user.email = "rider@example.org";
        user.weight = 70;
        UserInfoController.getInstance(c).saveUserInfo(user);
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Shows the screen, playing the system's part for its service, and gives it a first fix. */
    WorkoutRun(Class<A> screenClass, Intent intent) {
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(c, WorkoutService.class), service.get().onBind(null));
        var controller = Robolectric.buildActivity(screenClass, intent).create();
        service.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        screen = controller.start().resume().visible().get();
        fix(0);
    }

    /** Presses the screen's start button and waits for the workout to run. */
    WorkoutRun<A> start(int button) {
        screen.findViewById(button).performClick();
        waitFor(() -> Settings.isWorkoutInProgress(c));
        return this;
    }

    /** Six seconds on, a fix that many metres further north. */
    void fix(double metres) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(14.5);
        l.setAltitude(300);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends what the test left running, as the system would once the screen stops its service. */
    void end() {
        if (!screen.isFinishing()) {
            screen.finish();
        }
        service.destroy();
    }

    /** What the speech engine was given, once it reports itself ready. */
    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getSpokenTextList();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
