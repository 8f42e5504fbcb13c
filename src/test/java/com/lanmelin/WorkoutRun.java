package com.lanmelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanmelin.model.Settings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The outdoor workout screen the main screen's Start opens, with the system's part played for its
 * started and bound local service (as RecordWorkoutTest does); GPS fixes reach the provider six
 * seconds apart (the provider is on before Start is pressed). Tests that record use @Config(instrumentedPackages = "com.lanmelin").
 */
final class WorkoutRun {
    final ServiceController<WorkoutService> service;
    final GoalStart screen;
    private final LocationManager lm;
    private double lat = 46.05;

    WorkoutRun(Intent screenIntent) {
        Context c = RuntimeEnvironment.getApplication();
        lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(c, WorkoutService.class), service.get().onBind(null));
        var controller = Robolectric.buildActivity(GoalStartPortrait.class, screenIntent).create();
        service.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        screen = controller.start().resume().visible().get();
    }

    /** Locks GPS and presses Start. */
    void start() {
        fix(0);
        screen.findViewById(R.id.startBtn).performClick();
        waitFor(() -> Settings.isWorkoutInProgress(RuntimeEnvironment.getApplication()));
    }

    /** Six seconds on, a fix that many metres further north, at 300 m. */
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
