/*
 * Robolectric tests that record a workout through WorkoutRun: start from the main screen or from a
 * resume intent, feed fixes, then stop and save. Each run.fix(d) reports a fix d metres on from
 * the previous one. Values on the screen, in the saved workout and in the notification are then
 * checked against the legs fed. The run field is shared with the @After step, so a started run is
 * ended even when an assertion fails.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.SmallInfoDataBox;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Null until a test starts a run, and left null by tests that fail before that.
     */
    private WorkoutRun<GoalStartPortrait> run;

    @Before
    public void signedInWithGpsOn() {
        // Runs before every test, so each one starts as the same signed-in rider.
        WorkoutRun.rider();
    }

    @After
    public void endRun() {
        if (run != null) {
            run.end();
        }
    }

    private String shown(int id) {
        View v = run.screen.findViewById(id);
        // Shows big and small boxes by their getValue(). Any other view type throws
        // ClassCastException.
        return String.valueOf(v instanceof BigInfoDataBox ? ((BigInfoDataBox) v).getValue() : ((SmallInfoDataBox) v).getValue());
    }

    @Test
    public void recordsFromStartToSavedWorkoutAndItsDetails() throws Exception {
        run = WorkoutRun.startedFromMain().start(R.id.startBtn);

        // The first two points after the start carry no leg; four legs of 20 m in 6 s follow.
        for (int i = 0; i < 6; i++) {
            run.fix(20);
        }
        // 1.5 s of idling lets the screen's pending updates run before the boxes are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Four legs of 20 m give 80 m, shown as 0.08 km. 20 m in 6 s is 3.33 m/s, which is 12.0
        // km/h, and 60 min / 12 km/h gives a pace of 05:00 per km.
        assertEquals("0.08", shown(R.id.elapsedDistance));
        assertEquals("12.0", shown(R.id.speed));
        assertEquals("05:00", shown(R.id.pace));
        assertEquals("300", shown(R.id.altitude));
        assertEquals("00:00:37", shown(R.id.elapsedTime));
        Notification ongoing = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The ongoing notification's tap intent resolves to the goal workout screen, so tapping it
        // leads back to the workout being recorded.
        assertEquals(GoalStartPortrait.class.getName(), c.getPackageManager()
                .resolveActivity(shadowOf(ongoing.contentIntent).getSavedIntent(), 0).activityInfo.name);

        Intent details = run.stopAndSave();
        assertEquals(WorkoutDetails.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("postworkout", false));
        Workout saved = WorkoutsController.getInstance(c).getWorkoutById(details.getLongExtra("workoutId", -1));
        assertEquals(80, saved.distance, 0.5);
        // 24 s is the four counted legs of 6 s each. All six points are stored, including the two
        // that carry no leg.
        assertEquals(24, saved.totalTime);
        saved.loadLocations(c);
        assertEquals(6, saved.locations.size());
        // Saving clears the workout-in-progress flag, so the next launch does not offer to resume.
        assertFalse(Settings.isWorkoutInProgress(c));

        // The details screen must build from the intent as returned, with its postworkout and
        // workoutId extras.
        Robolectric.buildActivity(WorkoutDetails.class, details).setup();
    }

    @Test
    public void autoPausesWhileStandingAndGoesOnWhenMoving() {
        Settings.getInstance().setAutoPause(c, true);
        run = WorkoutRun.startedFromMain().start(R.id.startBtn);
        TextView status = (TextView) run.screen.findViewById(R.id.workoutStatus);
        Workout workout = run.service.get().getCurrentWorkout().workout;

        for (int i = 0; i < 5; i++) {
            run.fix(20);
        }
        for (int i = 0; i < 3; i++) {
            run.fix(0);
        }
        // Five moving fixes and then three standing ones turn the status to paused, and the stop
        // button stays reachable while paused.
        assertEquals(c.getString(R.string.paused), status.getText().toString());
        assertEquals(View.VISIBLE, run.screen.findViewById(R.id.stopBtn).getVisibility());
        double distance = workout.distance;
        int time = workout.totalTime;
        run.fix(0);
        run.fix(0);
        // Two more standing fixes leave totalTime unchanged: time spent standing is not counted
        // while paused.
        assertEquals(time, workout.totalTime);

        run.fix(20);
        run.fix(20);
        // Two moving fixes are enough to leave the pause.
        assertEquals(c.getString(R.string.in_progress), status.getText().toString());
        run.fix(20);
        run.fix(20);
        // Not all four moving legs count: only 20 m is added to the distance held at the pause,
        // within 0.5 m.
        assertEquals(distance + 20, workout.distance, 0.5);
    }

    @Test
    public void offersToResumeAnInterruptedWorkoutAndCarriesItOn() {
        // What an autosave left behind when the app died mid-workout: 40 m in 12 s.
        CurrentWorkout before = CurrentWorkout.getNewInstance(ActivityType.RUNNING.value(),
                UserInfoController.getInstance(c).getUserInfo(), c);
        for (int i = 1; i <= 4; i++) {
            WorkoutRun.point(before, 20 * i);
        }
        before.saveWorkout();
        // The autosaved id and the in-progress flag together make the main screen offer the resume
        // dialog.
        Settings.setLastAutosavedWorkoutID(c, before.workout.id);
        Settings.setWorkoutInProgress(c, true);

        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent resume = shadowOf(main).getNextStartedActivity();
        // The start intent names the interrupted workout in its resuming extra.
        assertEquals(before.workout.id, resume.getLongExtra("resuming", -1));
        // The workout screen goes on from where the workout left off.
        run = new WorkoutRun<>(GoalStartPortrait.class, resume, WorkoutRun.LAT + 80 / 111195.0, WorkoutRun.LNG)
                .start(R.id.startBtn);
        for (int i = 0; i < 4; i++) {
            run.fix(20);
        }

        Workout saved = WorkoutsController.getInstance(c).getWorkoutById(run.stopAndSave().getLongExtra("workoutId", -1));
        assertEquals(80, saved.distance, 0.5);
        assertEquals(24, saved.totalTime);
        // The resumed workout is saved under a different id than the autosaved one, and that
        // autosaved record is removed.
        assertFalse(WorkoutsController.getInstance(c).workoutExists(before.workout.id));
    }
}
