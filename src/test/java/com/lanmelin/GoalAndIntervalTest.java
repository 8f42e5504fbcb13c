/*
 * Robolectric tests reach goal and interval setup from the main screen's Advanced list, fill the
 * rows through enter() as a user would, and call startWorkout() on the setup screen directly. The
 * started workout screen is run through WorkoutRun: fixes add distance, bar() reads the progress
 * bar, and WorkoutRun.spoken() returns what was said aloud. Tests that start a workout keep it in
 * run, so that endRun() can end it. Tests that only check the setup screen leave run null.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Settings;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.GoalView;
import com.lanmelin.view.TextBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Goal and interval workouts from the main screen's Advanced list. Their Start buttons check the
 * Pro module first; the tests go on behind that check, from the screens' own startWorkout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
public class GoalAndIntervalTest {
    /**
     * Stays null in tests that never start a workout; endRun() checks for that.
     */
    private WorkoutRun<?> run;

    @Before
    public void signedIn() {
        WorkoutRun.rider();
    }

    @After
    public void endRun() {
        if (run != null) {
            run.end();
        }
    }

    /** Opens the given entry of the main screen's Advanced list for a run. */
    private static <A extends SportyPalActivity> A advanced(int item, Class<A> screen) {
        // The competeBtn opens the Advanced list as a dialog; idling lets the dialog show before
        // an item is clicked.
        WorkoutRun.main(ActivityType.RUNNING).findViewById(R.id.competeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // These tests open a goal with item 1 and intervals with item 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The setup screen is built from the intent the list started, so it sees the same extras
        // the app passes.
        return Robolectric.buildActivity(screen, StartTest.nextScreen()).setup().get();
    }

    /** Types a value into a goal row the way a tap on its value and Enter do. */
    private static void enter(GoalView row, String text) {
        // The tap replaces the row's value with an editor that takes focus, which is why
        // findFocus() finds the field to type into.
        row.findViewById(35).performClick();
        EditText field = (EditText) row.findFocus();
        field.setText(text);
        // Only the key-down of Enter is sent; it is what commits the typed text to the row.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String bar() {
        return ((TextBar) run.screen.findViewById(R.id.progressBar)).getText();
    }

    @Test
    public void goalRowsRecalculateAndTheGoalWorkoutFollowsThem() {
        SetGoal goal = advanced(1, SetGoal.class);
        goal.findViewById(R.id.checkBox0).performClick();
        enter((GoalView) goal.findViewById(R.id.goalView0), "1");
        goal.findViewById(R.id.checkBox2).performClick();
        enter((GoalView) goal.findViewById(R.id.goalView2), "0:05");
        // A 1 km distance in 0:05 gives 12.0, since 1 km in 5 minutes is 12 km/h.
        assertEquals("12.0", ((GoalView) goal.findViewById(R.id.goalView1)).getValue().toString());
        assertEquals("73", ((GoalView) goal.findViewById(R.id.goalView3)).getValue().toString());

        goal.startWorkout();
        Intent workout = StartTest.nextScreen();
        assertEquals(GoalStartPortrait.class.getName(), workout.getComponent().getClassName());
        // With both the distance and the time set, the intent carries the complex goal type.
        assertEquals(SetGoal.GOAL_COMPLEX, workout.getIntExtra("goalType", 0));
        assertEquals(1.0, workout.getDoubleExtra("distance", 0), 0);
        // "0:05" is read as hours and minutes, so the intent carries 300 s.
        assertEquals(300, workout.getIntExtra("time", 0));
        assertEquals(12.0, workout.getDoubleExtra("averageSpeed", 0), 1e-6);

        run = new WorkoutRun<>(GoalStartPortrait.class, workout).start(R.id.startBtn);
        // 120 m in 30 s after the two points with no leg: 12 % of the distance, slower than planned.
        for (int i = 0; i < 8; i++) {
            run.fix(20);
        }
        // A last fix with no distance, after which the bar is read.
        run.fix(0);
        assertEquals("12%", bar());
        // The whole spoken history is searched, so an announcement made at any point during the
        // run satisfies the check.
        assertTrue(WorkoutRun.spoken().stream().anyMatch(said -> said.contains("11 percent")));
    }

    @Test
    public void aTurnedGoalScreenKeepsItsDifferenceAndFollowsPausesAndTheNextWorkoutTimesAfresh() {
        // Auto-pause is on, so the fixes with no distance below pause the workout.
        Settings.getInstance().setAutoPause(RuntimeEnvironment.getApplication(), true);
        // The "land" qualifier makes the goal screen open as its landscape screen.
        RuntimeEnvironment.setQualifiers("land");
        SetGoal goal = advanced(1, SetGoal.class);
        goal.findViewById(R.id.checkBox0).performClick();
        enter((GoalView) goal.findViewById(R.id.goalView0), "1");
        goal.findViewById(R.id.checkBox2).performClick();
        enter((GoalView) goal.findViewById(R.id.goalView2), "0:05");
        goal.startWorkout();
        run = new WorkoutRun<>(GoalStartLandscape.class, StartTest.nextScreen()).start(R.id.startBtn);
        for (int i = 0; i < 5; i++) {
            run.fix(20);
        }
        // After the turn, the rebuilt screen must still have the box that shows the difference.
        run.turn();
        assertNotNull(run.screen.findViewById(R.id.differenceBox));
        for (int i = 0; i < 3; i++) {
            run.fix(0);
        }
        assertEquals(run.screen.getString(R.string.paused),
                ((TextView) run.screen.findViewById(R.id.workoutStatus)).getText().toString());
        // This workout is saved and ended before the next one starts, so the next one cannot
        // inherit its state.
        run.stopAndSave();
        run.end();

        RuntimeEnvironment.setQualifiers("port");
        // A new workout, started from the main screen in portrait, whose elapsed time must count
        // from its own start.
        run = WorkoutRun.startedFromMain().start(R.id.startBtn);
        run.fix(0);
        // Lets 1.5 s of main-looper time pass so that the timer ticks before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:00:07", String.valueOf(((BigInfoDataBox) run.screen.findViewById(R.id.elapsedTime)).getValue()));
    }

    @Test
    public void aTapOnTheSelectedAverageSpeedShowsPaceAndDeselectingKeepsTheScreen() {
        SetGoal goal = advanced(1, SetGoal.class);
        // Average speed is ticked and then tapped, and the second click on the box deselects it.
        goal.findViewById(R.id.checkBox1).performClick();
        GoalView speed = (GoalView) goal.findViewById(R.id.goalView1);
        speed.findViewById(35).performClick();
        goal.findViewById(R.id.checkBox1).performClick();
        // After the tap the row takes pace rather than speed, and deselecting leaves the value
        // visible.
        assertEquals(GoalView.GoalInputType.PACE, speed.getInputType());
        assertEquals(View.VISIBLE, speed.findViewById(35).getVisibility());
    }

    @Test
    public void intervalPhasesAdvanceWithTheDistanceCovered() {
        IntervalTraining setup = advanced(2, IntervalTraining.class);
        int[] rows = {R.id.warm_up, R.id.high, R.id.low, R.id.times, R.id.cool_down};
        // In km: 40 m warm-up, 40 m high, 20 m low, two repeats and a 20 m cool-down, 180 m of
        // phases in all.
        String[] values = {"0.04", "0.04", "0.02", "2", "0.02"};
        for (int i = 0; i < rows.length; i++) {
            enter((GoalView) setup.findViewById(rows[i]), values[i]);
        }
        setup.startWorkout();
        run = new WorkoutRun<>(GoalStartPortrait.class, StartTest.nextScreen()).start(R.id.startBtn);

        // 180 m of phases after the two points with no leg; the bar names each phase in turn.
        List<String> phases = new ArrayList<>();
        // Fourteen fixes give twelve 20 m legs, 240 m, more than the 180 m of phases, so the run
        // also reaches "Success!".
        for (int i = 0; i < 14; i++) {
            run.fix(20);
            // Each bar text is recorded once, in the order it first appears.
            if (!phases.contains(bar())) {
                phases.add(bar());
            }
        }
        assertEquals(List.of("Warm up", "High (1/2)", "Low (1/2)", "High (2/2)", "Low (2/2)", "Cool down", "Success!"),
                phases);
        List<String> spoken = WorkoutRun.spoken();
        // Only the last seven announcements are compared, so anything spoken earlier in the run
        // does not matter.
        assertEquals(List.of("Warm up", "High intensity 1 of 2", "Low intensity 1 of 2", "High intensity 2 of 2",
                "Low intensity 2 of 2", "Cool down", "Over"), spoken.subList(spoken.size() - 7, spoken.size()));
    }

    @Test
    public void imperialDistanceGoalEstimatesTheTimeAtTheShownSpeed() {
        // Distance setting 1 switches the goal rows to miles.
        Settings.getInstance().setMetricDistance(1, RuntimeEnvironment.getApplication());
        SetGoal goal = advanced(1, SetGoal.class);
        goal.findViewById(R.id.checkBox0).performClick();
        enter((GoalView) goal.findViewById(R.id.goalView0), "1");
        // 1 mi at the 6.2 mph shown takes 9:39.
        assertEquals("6.2", ((GoalView) goal.findViewById(R.id.goalView1)).getValue().toString());
        assertEquals("0:09:39", ((GoalView) goal.findViewById(R.id.goalView2)).getValue().toString());
        // The fourth row is recalculated from the distance as well.
        assertEquals("118", ((GoalView) goal.findViewById(R.id.goalView3)).getValue().toString());
    }

    @Test
    public void aLegLongerThanTheNextPhaseIsTakenOffItOnce() {
        IntervalTraining setup = advanced(2, IntervalTraining.class);
        int[] rows = {R.id.warm_up, R.id.high, R.id.low, R.id.times, R.id.cool_down};
        // 10 m warm-up, 10 m high, 50 m low, two repeats and a 20 m cool-down.
        String[] values = {"0.01", "0.01", "0.05", "2", "0.02"};
        for (int i = 0; i < rows.length; i++) {
            enter((GoalView) setup.findViewById(rows[i]), values[i]);
        }
        setup.startWorkout();
        run = new WorkoutRun<>(GoalStartPortrait.class, StartTest.nextScreen()).start(R.id.startBtn);
        // The two points with no leg come first, so the next fix is the first to carry distance.
        run.fix(0);
        run.fix(0);
        // 40 m: the warm-up, the high phase and 20 m of the 50 m low one; 20 m more leave 10 m of it.
        run.fix(40);
        run.fix(20);
        // A fix with no distance, after which the bar is read.
        run.fix(0);
        assertEquals("Low (1/2)", bar());
    }
}
