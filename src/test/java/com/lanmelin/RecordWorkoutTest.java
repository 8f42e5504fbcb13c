package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.SmallInfoDataBox;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The outdoor recording path: the main screen's Start, the workout screen bound to its service,
 * fixes fed to the GPS provider six seconds apart. The app's own classes are instrumented so
 * that the times it stamps on points follow the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
public class RecordWorkoutTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    private ServiceController<WorkoutService> service;
    private GoalStart screen;
    private double lat = 46.05;

    @Before
    public void signedInWithGpsOn() {
        Settings.getInstance().setStartedApp(c);
        Settings.getInstance().setRegistered(true, c);
        Settings.setVoiceNag(c, false);
        UserInfo user = new UserInfo();
        user.name = "Runner";
        user.email = "runner@example.org";
        user.weight = 70;
        UserInfoController.getInstance(c).saveUserInfo(user);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Ends what a test left running, as the system would once the screen stops its service. */
    @After
    public void endWorkout() {
        if (screen != null && !screen.isFinishing()) {
            screen.finish();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Shows the workout screen the intent names, playing the system's part for its started and
     * bound local service; then locks GPS and presses Start.
     */
    private void record(Intent screenIntent) {
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(c, WorkoutService.class), service.get().onBind(null));
        var controller = Robolectric.buildActivity(GoalStartPortrait.class, screenIntent).create();
        service.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        screen = controller.start().resume().visible().get();
        fix(0);
        screen.findViewById(R.id.startBtn).performClick();
        waitFor(() -> Settings.isWorkoutInProgress(c));
    }

    /** Six seconds on, a fix that many metres further north. */
    private void fix(double metres) {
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

    /** Answers the end-workout dialog with yes; returns the details screen it opens. */
    private Intent stopAndSave() {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) {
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

    private String shown(int id) {
        View v = screen.findViewById(id);
        return String.valueOf(v instanceof BigInfoDataBox ? ((BigInfoDataBox) v).getValue() : ((SmallInfoDataBox) v).getValue());
    }

    @Test
    public void recordsFromStartToSavedWorkoutAndItsDetails() throws Exception {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        record(shadowOf(main).getNextStartedActivity());

        // The first two points after the start carry no leg; four legs of 20 m in 6 s follow.
        for (int i = 0; i < 6; i++) {
            fix(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0.08", shown(R.id.elapsedDistance));
        assertEquals("12.0", shown(R.id.speed));
        assertEquals("05:00", shown(R.id.pace));
        assertEquals("300", shown(R.id.altitude));
        assertEquals("00:00:37", shown(R.id.elapsedTime));
        Notification ongoing = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(GoalStartPortrait.class.getName(), c.getPackageManager()
                .resolveActivity(shadowOf(ongoing.contentIntent).getSavedIntent(), 0).activityInfo.name);

        Intent details = stopAndSave();
        assertEquals(WorkoutDetails.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("postworkout", false));
        Workout saved = WorkoutsController.getInstance(c).getWorkoutById(details.getLongExtra("workoutId", -1));
        assertEquals(80, saved.distance, 0.5);
        assertEquals(24, saved.totalTime);
        saved.loadLocations(c);
        assertEquals(6, saved.locations.size());
        assertFalse(Settings.isWorkoutInProgress(c));

        Robolectric.buildActivity(WorkoutDetails.class, details).setup();
    }

    @Test
    public void autoPausesWhileStandingAndGoesOnWhenMoving() {
        Settings.getInstance().setAutoPause(c, true);
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        record(shadowOf(main).getNextStartedActivity());
        TextView status = (TextView) screen.findViewById(R.id.workoutStatus);
        Workout workout = service.get().getCurrentWorkout().workout;

        for (int i = 0; i < 5; i++) {
            fix(20);
        }
        for (int i = 0; i < 3; i++) {
            fix(0);
        }
        assertEquals(c.getString(R.string.paused), status.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stopBtn).getVisibility());
        double distance = workout.distance;
        int time = workout.totalTime;
        fix(0);
        fix(0);
        assertEquals(time, workout.totalTime);

        fix(20);
        fix(20);
        assertEquals(c.getString(R.string.in_progress), status.getText().toString());
        fix(20);
        fix(20);
        assertEquals(distance + 20, workout.distance, 0.5);
    }

    @Test
    public void offersToResumeAnInterruptedWorkoutAndCarriesItOn() {
        // What an autosave left behind when the app died mid-workout: 40 m in 12 s.
        CurrentWorkout before = CurrentWorkout.getNewInstance(ActivityType.RUNNING.value(),
                UserInfoController.getInstance(c).getUserInfo(), c);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            lat += 20 / 111195.0;
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(14.5);
            before.updateLocation(l, false, false, false);
        }
        before.saveWorkout();
        Settings.setLastAutosavedWorkoutID(c, before.workout.id);
        Settings.setWorkoutInProgress(c, true);

        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(before.workout.id, resume.getLongExtra("resuming", -1));
        record(resume);
        for (int i = 0; i < 4; i++) {
            fix(20);
        }

        Workout saved = WorkoutsController.getInstance(c).getWorkoutById(stopAndSave().getLongExtra("workoutId", -1));
        assertEquals(80, saved.distance, 0.5);
        assertEquals(24, saved.totalTime);
        assertFalse(WorkoutsController.getInstance(c).workoutExists(before.workout.id));
    }
}
