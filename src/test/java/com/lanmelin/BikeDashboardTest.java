/*
 * Robolectric tests drive the bike dashboard through the WorkoutRun helper: riding() builds a
 * cycling ride and starts it, each test feeds it GPS fixes with ride.fix(metres), and the @After
 * hook ends whatever ride the field holds last. The assertions read the dashboard's views, the
 * workout the quit path saves through WorkoutsController, and the pixels of the live map. Native
 * graphics mode is what lets the map test draw the MapView into a bitmap and read real colours
 * back.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.TextBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bike dashboard, started as the main screen's Start does once the bike module's check has
 * passed, and the live map opened from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BikeDashboardTest {
    /**
     * Replaced by the interval test, so endRide() always ends the most recent ride rather than the
     * one riding() built.
     */
    private WorkoutRun<BikeStart> ride;

    @Before
    public void riding() {
        WorkoutRun.rider();
        // "wt" carries the activity type's value; start() is handed the button that begins the
        // ride, the same leftButton that later pauses it.
        ride = new WorkoutRun<>(BikeStart.class, new Intent(RuntimeEnvironment.getApplication(), BikeStart.class)
                .putExtra("wt", ActivityType.CYCLING.value()).putExtra("orientation", true)).start(R.id.leftButton);
    }

    @After
    public void endRide() {
        ride.end();
    }

    @Test
    public void recordsARideAndSavesIt() {
        // Two points carry no leg; then four legs of 60 m in 6 s (36 km/h, past the narrow dial).
        for (int i = 0; i < 6; i++) {
            ride.fix(60);
        }
        // Drains the main looper so the updates queued by the fixes reach the views before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Four 60 m legs are 240 m, shown here as "000.24" with two decimals.
        assertEquals("000.24", ((TextView) ride.screen.findViewById(R.id.totalDistance)).getText().toString());
        assertEquals(R.drawable.shkm, shadowOf(((ImageView) ride.screen.findViewById(R.id.ivSpeedoMeter))
                .getDrawable()).getCreatedFromResId());

        // A ride must be paused before quitting; the quit button then raises a confirmation whose
        // positive button saves and closes.
        ride.screen.findViewById(R.id.leftButton).performClick(); // pause
        ride.screen.findViewById(R.id.quitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkoutRun.waitFor(ride.screen::isFinishing);

        // The closing screen starts WorkoutDetails with the saved row's id in "workoutId"; the -1
        // default would look up a row that does not exist.
        Intent details = shadowOf(ride.screen).getNextStartedActivity();
        assertEquals(WorkoutDetails.class.getName(), details.getComponent().getClassName());
        Workout saved = WorkoutsController.getInstance(RuntimeEnvironment.getApplication())
                .getWorkoutById(details.getLongExtra("workoutId", -1));
        assertEquals(ActivityType.CYCLING.value(), saved.mActivityType);
        // The stored distance may differ from 240 m by up to 1 m.
        assertEquals(240, saved.distance, 1);
        // Opening the details from the same intent checks that the saved workout can be shown.
        Robolectric.buildActivity(WorkoutDetails.class, details).setup();
    }

    @Test
    public void liveMapDrawsTheRideSoFar() {
        for (int i = 0; i < 4; i++) {
            ride.fix(40);
        }
        // The menu handler starts the live map; its intent is taken from the activities the
        // dashboard started.
        ride.screen.onMenuItemSelected(0, new RoboMenuItem(R.id.map_in_menu));
        LiveWorkoutMap map = Robolectric.buildActivity(LiveWorkoutMap.class,
                shadowOf(ride.screen).getNextStartedActivity()).setup().get();
        // This fix arrives after the map is open, so the drawn track must include a point the map
        // did not have when it was built.
        ride.fix(40);
        map.findViewById(R.id.zoomOutToSpanMap).performClick();

        MapView view = (MapView) map.findViewById(R.id.live_map);
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        Point start = new Point();
        Point end = new Point();
        CurrentWorkout workout = CurrentWorkout.getInstance();
        // The second stored point and the current one, in screen pixels.
        view.getProjection().toPixels(workout.workout.locations.get(1).getPoint(), start);
        view.getProjection().toPixels(workout.getCurrentPoint(), end);
        // Screen y grows downward, so the current point must lie more than 20 px above the second
        // point.
        assertTrue(end.y < start.y - 20);
        // The pixel in the current point's column, halfway between the two rows, must be the
        // track's blue.
        assertEquals(Color.BLUE, b.getPixel(end.x, (start.y + end.y) / 2));
    }

    @Test
    public void intervalLegLongerThanTheNextPhaseIsTakenOffItOnce() {
        // Ends the ride riding() started before a second ride is built in its place.
        ride.end();
        // The ended ride left its flag set; cleared, start() waits for this ride's own start.
        Settings.setWorkoutInProgress(RuntimeEnvironment.getApplication(), false);
        // What the interval screen sends: 10 m warm-up, twice 10 m high and 50 m low, 20 m cool-down.
        ride = new WorkoutRun<>(BikeStart.class, new Intent(RuntimeEnvironment.getApplication(), BikeStart.class)
                .putExtra("wt", ActivityType.CYCLING.value()).putExtra("orientation", true)
                .putExtra("from_interval", true).putExtra("interval_type", 1).putExtra("warm_up", 10.0)
                .putExtra("high_intensity", 10.0).putExtra("low_intensity", 50.0).putExtra("interval_times", 2)
                .putExtra("cool_down", 20.0)).start(R.id.leftButton);
        // Two fixes with no distance give the first two points, which carry no leg.
        ride.fix(0);
        ride.fix(0);
        // 40 m: the warm-up, the high phase and 20 m of the low one; 20 m more leave 10 m of it.
        ride.fix(40);
        ride.fix(20);
        // Had the 20 m overshoot been counted twice, 60 m of the 50 m low phase would be covered
        // and the bar would have moved on to High (2/2).
        assertEquals("Low (1/2)", ((TextBar) ride.screen.findViewById(R.id.progressBar)).getText());
    }
}
