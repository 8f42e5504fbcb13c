/*
 * Robolectric tests store workouts directly through WorkoutsController with save(), then open the
 * history screens as a user would: main screen, month list, workout details, and from there
 * graphs, maps, menus and dialogs. waitFor polls until a list, a dialog, a toast or a file is
 * ready. Each test begins with WorkoutRun.rider(). The web server rule is used by the share test,
 * which registers a user and puts a workout on the server. Each expected value, such as altitudes,
 * heart rates, coordinates and times, follows from save()'s fixed step per point.
 */
package com.lanmelin;

import static com.lanmelin.WorkoutRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.view.BigInfoDataBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The workout history: the month list opened from the main screen's month table, a workout's
 * details (type, altitude, deletion, read-out, sharing), its graphs and map, and its GPX export.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Gives the share test a registered user and a workout on the server.
     */
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() {
        WorkoutRun.rider();
    }

    /** Stores a workout of n points 6 s apart heading north-east, climbing 3 m a point. */
    static Workout save(ActivityType type, long date, int n, double metres, double kcal, Double hr) {
        // Builds an empty workout of the given type and fills it through the overload below.
        return save(new Workout(type.value(), null), date, n, metres, kcal, hr);
    }

    /**
     * Point i is stamped at date + 6 s·i, moved +0.0002° latitude and +0.0001° longitude, set to
     * 300 + 3·i m, and given heart rate hr + i unless hr is null.
     */
    private static Workout save(Workout w, long date, int n, double metres, double kcal, Double hr) {
        for (int i = 0; i < n; i++) {
            MyLocation l = new MyLocation();
            l.setTimestamp(date + i * 6000L);
            l.setLatitude(46.05 + i * 0.0002);
            l.setLongitude(14.5 + i * 0.0001);
            l.setAltitude(300 + i * 3);
            l.setHeartRate(hr == null ? null : hr + i);
            w.locations.add(l);
        }
        // The distance is stored as given, not measured from the points.
        w.distance = metres;
        // The time spans the points: 5 points give 24 s.
        w.totalTime = (n - 1) * 6;
        w.callories = kcal;
        WorkoutsController.getInstance(RuntimeEnvironment.getApplication()).saveWorkout(w);
        return w;
    }

    /** That hour on the first day of this month. */
    private static long thisMonth(int hour) {
        // Only the day and the hour are set; the minutes and seconds stay those of now, so
        // workouts saved at different hours keep that order.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, hour);
        return day.getTimeInMillis();
    }

    /** The next screen of this app started, once one is. */
    private static Intent next() {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = StartTest.nextScreen()) != null);
        return next[0];
    }

    /** The month list of this month, opened from the main screen's month table. */
    static MonthWorkouts openMonth(int expected) {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        main.findViewById(R.id.monthTable).performClick();
        MonthWorkouts month = Robolectric.buildActivity(MonthWorkouts.class, StartTest.nextScreen()).setup().get();
        ListView list = (ListView) month.findViewById(R.id.workouts_list);
        // Waits until the adapter exists and holds the expected number of rows, since the list may
        // fill after setup.
        waitFor(() -> list.getAdapter() != null && list.getCount() == expected);
        return month;
    }

    private static String mainField(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row for each call.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.mainField)).getText().toString();
    }

    /** The details of the month list's first workout. */
    private WorkoutDetails openDetails() {
        MonthWorkouts month = openMonth(1);
        ListView list = (ListView) month.findViewById(R.id.workouts_list);
        // A click at position 0 with no row view; its handler starts the details screen.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        WorkoutDetails details = Robolectric.buildActivity(WorkoutDetails.class, StartTest.nextScreen()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void monthListShowsTheMonthsWorkoutsInTheChosenOrderAndAllOfThem() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Three workouts this month (300, 250 and 400 kcal) and one last month, which the month
        // list must leave out.
        save(ActivityType.RUNNING, thisMonth(9), 5, 5000, 300, null);
        save(ActivityType.CYCLING, thisMonth(10), 5, 12000, 250, null);
        save(ActivityType.WALKING, thisMonth(11), 5, 3000, 400, null);
        save(ActivityType.RUNNING, lastMonth.getTimeInMillis(), 5, 8000, 500, null);

        MonthWorkouts month = openMonth(3);
        ListView list = (ListView) month.findViewById(R.id.workouts_list);
        // The month's totals: a MonthViewDataOverall holds label, value and unit.
        assertEquals("3", ((TextView) ((ViewGroup) month.findViewById(R.id.noOfWorkouts)).getChildAt(1)).getText().toString());

        month.findViewById(R.id.sortBtn).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort).clickOnItem(2); // Calories
        // The calories sort puts the highest first: 400, 300, 250.
        assertEquals("400  kcal", mainField(list, 0));
        assertEquals("300  kcal", mainField(list, 1));
        assertEquals("250  kcal", mainField(list, 2));

        month.findViewById(R.id.allTab).performClick();
        // The all tab lists all four stored workouts, last month's included.
        waitFor(() -> list.getCount() == 4);
        month.findViewById(R.id.monthTab).performClick();
        // Back on the month tab, the previous month holds only last month's workout.
        month.findViewById(R.id.prev_month).performClick();
        waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void detailsEditChangesTheStoredTypeAndAltitude() throws Exception {
        // Ten points climbing from 300 m to 327 m.
        Workout saved = save(ActivityType.RUNNING, thisMonth(10), 10, 2000, 150, null);
        WorkoutDetails details = openDetails();

        details.findViewById(R.id.workoutType).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // the second type: cycling
        assertEquals(ActivityType.CYCLING.value(), WorkoutsController.getInstance(c).getWorkoutById(saved.id).mActivityType);

        details.onMenuItemSelected(0, new RoboMenuItem(R.id.offset_altitude));
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.input)).setText("100");
        entry.findViewById(R.id.ok).performClick();
        waitFor(() -> !entry.isShowing());
        Workout stored = WorkoutsController.getInstance(c).getWorkoutById(saved.id);
        stored.loadLocations(c);
        // An offset of 100 m moves the first point from 300 m to 400 m.
        assertEquals(400, stored.locations.get(0).getAltitude(), 0.01);
        // The top point moves from 327 m to 427 m, and the details screen shows the new maximum.
        assertEquals("427", String.valueOf(((BigInfoDataBox) details.findViewById(R.id.altitudeMax)).getValue()));
    }

    @Test
    public void graphsAndMapOpenForASavedWorkout() {
        // Thirty points with heart rates from 120 to 149 and no cadence.
        save(ActivityType.RUNNING, thisMonth(10), 30, 600, 100, 120.0);
        WorkoutDetails details = openDetails();

        details.findViewById(R.id.graphBtn).performClick();
        WorkoutGraphs graphs = Robolectric.buildActivity(WorkoutGraphs.class, next()).setup().get();
        waitFor(() -> graphs.findViewById(R.id.graphHolder3).getVisibility() == View.VISIBLE); // heart rate
        assertEquals(View.GONE, graphs.findViewById(R.id.graphHolder4).getVisibility()); // no cadence
        graphs.findViewById(R.id.graph3).performClick();
        Intent full = StartTest.nextScreen();
        // Tapping the heart-rate graph opens the full-size graph with type 2.
        assertEquals(2, full.getIntExtra(WorkoutGraphVertical.EXTRAS_KEY_TYPE_INT, -1));
        Robolectric.buildActivity(WorkoutGraphVertical.class, full).setup();

        details.findViewById(R.id.mapBtn).performClick();
        WorkoutMap map = Robolectric.buildActivity(WorkoutMap.class, StartTest.nextScreen()).setup().get();
        MapView view = (MapView) map.findViewById(R.id.map);
        // The map shows one overlay, the workout's track.
        assertEquals(1, view.getOverlays().size());
        assertTrue(view.getOverlays().get(0) instanceof WorkoutOvarlay);
    }

    @Test
    public void gpxExportWritesTheWorkoutsPointsAndHeartRate() throws Exception {
        // Four points with heart rates 130 to 133; the export is written only while storage reads
        // as mounted.
        save(ActivityType.RUNNING, thisMonth(10), 4, 100, 10, 130.0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a card in the phone
        WorkoutDetails details = openDetails();
        // The export needs the points, which the details screen loads after setup.
        waitFor(() -> details.mWorkout.locations != null);

        details.onMenuItemSelected(0, new RoboMenuItem(R.id.export_gpx));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File gpx;
        // The first .gpx file found under external storage is taken as the export.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            gpx = files.filter(f -> f.toString().endsWith(".gpx")).findFirst().get().toFile();
        }
        assertEquals(c.getString(R.string.saved_as_x, gpx.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        String xml = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        // Splitting on "<trkpt " gives one more piece than there are points, so 4 points give 5
        // pieces.
        assertEquals(4, xml.split("<trkpt ").length - 1);
        // Point 1 lies at 46.05 + 0.0002 = 46.0502.
        assertTrue(xml.contains("lat=\"46.0502\""));
        // The last point's heart rate is 130 + 3.
        assertTrue(xml.contains("<gpxtpx:hr>133</gpxtpx:hr>"));
    }

    @Test
    public void lastMonthsListFromTheQuarterPageDeletesOnLongPress() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        Workout saved = save(ActivityType.RUNNING, lastMonth.getTimeInMillis(), 5, 1000, 50, null);
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView quarter = (ListView) main.findViewById(R.id.workouts_list);
        // Item 1 of the main screen's list opens the month list that holds last month's workout.
        quarter.performItemClick(quarter.getChildAt(1), 1, quarter.getItemIdAtPosition(1));
        MonthWorkouts month = Robolectric.buildActivity(MonthWorkouts.class, next()).setup().get();
        ListView list = (ListView) month.findViewById(R.id.workouts_list);
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1);

        // A long press on the first row offers Delete as item 0, and a confirmation follows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Delete
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 0);
        // After confirmation the workout is gone from the list and from storage.
        assertNull(WorkoutsController.getInstance(c).getWorkoutById(saved.id));
    }

    @Test
    public void shareSendsTheWorkoutsTextToAnotherApp() throws Exception {
        UserInfo u = server.registerAnn();
        // A workout on the server, stored here as a sync brings it down.
        Workout w = new Workout(ActivityType.RUNNING.value(), null);
        // The server id and the sent flag mark the workout as one that is already on the server.
        w.serverId = server.web.addWorkout(u.email);
        w.isSended = true;
        // 4500 m over 5 points is 4.50 km in (5 − 1) · 6 = 24 s.
        save(w, thisMonth(10), 5, 4500, 300, null);
        WorkoutDetails details = openDetails();

        details.onMenuItemSelected(0, new RoboMenuItem(R.id.share_nolink));
        Intent[] started = new Intent[1];
        // Share starts a chooser; polling continues until a chooser intent is found, skipping
        // other intents started first.
        waitFor(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        // The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("4.50 km in 00:00:24"));
    }
}
