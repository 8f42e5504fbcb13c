package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.lanmelin.controllers.TrackController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Track;
import com.lanmelin.model.UserInfo;
import com.lanmelin.standin.TrackCommands;
import com.lanmelin.view.CircleIconView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tracks against the tracks host's stand-in: sync into the list, the list's sort and
 * delete, a track on the map, a workout that follows it. Sync needs module 4 and opening a track
 * module 3, which the licence stand-in never grants: the sync test stores a subscribed account's
 * module reply, the others begin where the list's tap leads once module 3 is valid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
public class TracksTest {
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Only the workout test sets this. endRun ends it after every test, so its screen and service
     * do not outlive the test.
     */
    private WorkoutRun<GoalStartPortrait> run;

    @After
    public void endRun() {
        if (run != null) {
            run.end();
        }
    }

    /**
     * Ann, signed in here and on the server, keeps two tracks there (server ids 2 and 3); the
     * lake loop has three points and two waypoints. Bob's track (id 1) is not hers.
     */
    private TrackCommands.Track signedInWithTracksOnServer() throws Exception {
        // Started flag, so the main screen does not send the user to the first-start screens.
        Settings.getInstance().setStartedApp(c);
        UserInfo u = server.registerAnn();
        // A track owned by another account; the list later holds only 2 tracks, so this one never
        // reaches it.
        server.web.tracks.add("bob@example.org", "Bob's run", "", "Kranj", "", ActivityType.RUNNING.value())
                .point(46.24, 14.35, 390, false).point(46.25, 14.35, 390, false);
        // The lake loop: three points, and two waypoints whose icons the host serves by file name.
        TrackCommands.Track lake = server.web.tracks.add(u.email, "Lake loop", "Around the lake", "Bled", "lake", ActivityType.RUNNING.value())
                .point(46.360, 14.090, 480, false).point(46.365, 14.090, 482, true).point(46.365, 14.100, 481, false)
                .waypoint(46.362, 14.090, "Spring", "Water", "water.png")
                .waypoint(46.365, 14.095, "Bench", "Rest", "bench.png");
        server.web.tracks.add(u.email, "Castle hill", "Up to the castle", "Bled", "hill", ActivityType.WALKING.value())
                .point(46.369, 14.113, 500, false).point(46.370, 14.115, 580, false);
        // Returned so a test can change this track on the host after a first sync.
        return lake;
    }

    @Test
    public void syncBringsTheServersTracksIntoTheList() throws Exception {
        signedInWithTracksOnServer();
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        main.findViewById(R.id.trackBtn).performClick();
        // The track button started MyTrack; it is built from that very intent.
        MyTrack tracks = Robolectric.buildActivity(MyTrack.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Nothing has been synced yet, so the local list is empty.
        assertEquals(0, ((ListView) tracks.findViewById(R.id.track_list)).getCount());

        // Sync needs module 4; the licence stand-in grants none, so this is the reply a
        // subscribed account's login would have stored.
        Settings.getInstance().setJSONModule(c, new JSONObject("{\"module\":[{\"moduleId\":4,\"hasLicence\":true}]}"));
        // Clears earlier toasts so that the wait below ends only on this sync's toast.
        ShadowToast.reset();
        tracks.findViewById(R.id.sync).performClick();
        WebServerRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(c.getString(R.string.sync_complete), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) tracks.findViewById(R.id.track_list);
        // Only the signed-in account's two tracks come down.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lake loop", ((TextView) row.findViewById(R.id.upField)).getText().toString());
        // The points add up to this: 0.005° north ≈ 0.556 km, then 0.01° east × 111.32 km × cos
        // 46.365° ≈ 0.768 km, about 1.32 km in all.
        assertEquals("1.32 km", ((TextView) row.findViewById(R.id.downField)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.trackImage)).getDrawable());

        // Opening a track needs module 3 (Pro), which the server does not grant: the tap asks for
        // a subscription and opens nothing.
        list.performItemClick(row, 0, 0);
        // The test waits for the dialog titled with the subscription-required text, and no screen
        // has been started.
        WebServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && c.getString(R.string.subscription_required).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertNull(StartTest.nextScreen());
    }

    @Test
    public void aSecondSyncFetchesOnlyTheTrackChangedOnTheHost() throws Exception {
        TrackCommands.Track lake = signedInWithTracksOnServer();
        // The first sync stores both tracks locally.
        TrackController.synchronizeTrack(c, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Adds a fourth point to the lake loop on the host, so only that track changes.
        lake.point(46.360, 14.100, 480, false);
        // Stays -1 if the second sync sends no message.
        int[] toFetch = {-1};
        TrackController.synchronizeTrack(c, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The handler receives the number of tracks to fetch under MAX_KEY.
                toFetch[0] = m.getData().getInt(TrackController.MAX_KEY);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Only the changed track is fetched again.
        assertEquals(1, toFetch[0]);
        assertEquals(2, TrackController.getTracks(c).size());
        for (Track t : TrackController.getTracks(c)) {
            // The lake loop now has its four points; the castle track keeps its two.
            assertEquals(t.name.equals("Lake loop") ? 4 : 2, TrackController.getTrackById(t.id, c).position.size());
        }
    }

    @Test
    public void theListSortsAndDeletesTracks() throws Exception {
        signedInWithTracksOnServer();
        TrackController.synchronizeTrack(c, new Handler(Looper.getMainLooper()));
        // Opens the list straight away with the running type, in place of the main screen's
        // button.
        MyTrack tracks = Robolectric.buildActivity(MyTrack.class,
                new Intent(c, MyTrack.class).putExtra("wt", ActivityType.RUNNING.value())).setup().get();
        ListView list = (ListView) tracks.findViewById(R.id.track_list);

        // Choosing sort option 1 puts the castle track first, and option 0 puts the lake loop
        // first again.
        tracks.onMenuItemSelected(0, new RoboMenuItem(R.id.sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Castle hill", name(list, 0));
        tracks.onMenuItemSelected(0, new RoboMenuItem(R.id.sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("Lake loop", name(list, 0));

        // A long press on row 0, now the lake loop, opens an option list. Item 0 and then the
        // positive button delete it, both from the list and from storage.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) tracks.findViewById(R.id.track_list);
        assertEquals(1, list.getCount());
        assertEquals("Castle hill", name(list, 0));
        assertEquals(1, TrackController.getTracks(c).size());
    }

    private static String name(ListView list, int position) {
        // Builds the row at position from the adapter and reads its top text field.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.upField)).getText().toString();
    }

    /** The synced lake loop, opened the way the list's tap opens it. */
    private TrackDetails openSyncedTrack() throws Exception {
        // Syncs, then picks the track named "Lake loop". t stays null if no such track was synced,
        // and the extras below would then fail.
        TrackController.synchronizeTrack(c, new Handler(Looper.getMainLooper()));
        Track t = null;
        for (Track each : TrackController.getTracks(c)) {
            if (each.name.equals("Lake loop")) t = each;
        }
        // What the list's tap does once module 3 (Pro) is valid.
        Intent i = new Intent(c, TrackDetails.class).putExtra("isTrack", true)
                .putExtra("wt", ActivityType.RUNNING.value()).putExtra("orientation", true)
                .putExtra("trackName", t.name).putExtra("trackDistance", t.distance).putExtra("TrackId", t.id);
        return Robolectric.buildActivity(TrackDetails.class, i).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsShowTheTrackAndItsWaypointsOnTheMap() throws Exception {
        signedInWithTracksOnServer();
        TrackDetails details = openSyncedTrack();
        assertEquals("Lake loop", ((TextView) details.findViewById(R.id.trackName)).getText().toString());
        // The status field holds only the distance number; the unit is in its own field.
        assertEquals("1.32", ((TextView) details.findViewById(R.id.status)).getText().toString());
        assertEquals("km", ((TextView) details.findViewById(R.id.distanceUnit)).getText().toString());

        MapView map = (MapView) details.findViewById(R.id.map);
        Bitmap shown = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // The map is drawn into a bitmap so that single pixels can be checked.
        map.draw(new Canvas(shown));
        Point p = new Point();
        for (double[] point : new double[][]{{46.360, 14.090}, {46.365, 14.090}, {46.365, 14.100}}) {
            // GeoPoint takes microdegrees, so 46.360 becomes 46360000. Each route point's pixel
            // must be pure blue, the line's colour.
            map.getProjection().toPixels(new GeoPoint((int) (point[0] * 1e6), (int) (point[1] * 1e6)), p);
            assertEquals(Color.BLUE, shown.getPixel(p.x, p.y));
        }
        // Each waypoint's icon from the server sits just above its point; a tap on it names it.
        int ground = shown.getPixel(1, shown.getHeight() - 1);
        String[][] waypoints = {{"46.362", "14.090", "Spring"}, {"46.365", "14.095", "Bench"}};
        for (String[] wp : waypoints) {
            map.getProjection().toPixels(new GeoPoint((int) (Double.parseDouble(wp[0]) * 1e6), (int) (Double.parseDouble(wp[1]) * 1e6)), p);
            // 8 px above the waypoint, the pixel must differ from both the background and the
            // route, which shows the icon is drawn there.
            int icon = shown.getPixel(p.x, p.y - 8);
            assertTrue(icon != ground && icon != Color.BLUE);
            tap(map, p.x, p.y - 8);
            // Tapping the icon opens a dialog titled with the waypoint's name.
            assertEquals(wp[2], shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        }

        int zoom = map.getZoomLevel();
        details.findViewById(R.id.zoomIn).performClick();
        // zoomIn raises the level by one; zoomOutToSpanMap brings this track back to the level it
        // first had.
        assertEquals(zoom + 1, map.getZoomLevel());
        details.findViewById(R.id.zoomOutToSpanMap).performClick();
        assertEquals(zoom, map.getZoomLevel());
        boolean satellite = map.isSatellite();
        details.findViewById(R.id.modeBtn).performClick();
        // The mode button switches the satellite view on or off.
        assertEquals(!satellite, map.isSatellite());

        details.findViewById(R.id.toolbarIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The toolbar icon opens a list of types; item 1 sets cycling.
        assertEquals(ActivityType.CYCLING, ((CircleIconView) details.findViewById(R.id.toolbarIcon)).getActivityType());
    }

    private static void tap(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point, then an idle so that the
        // tap's posted handling runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWorkoutStartedOnTheTrackFollowsItAndIsSavedWithIt() throws Exception {
        signedInWithTracksOnServer();
        // GPS is switched on before the details screen opens, ahead of starting the workout.
        WorkoutRun.gpsOn();
        TrackDetails details = openSyncedTrack();
        details.findViewById(R.id.startButton).performClick();
        Intent workout = shadowOf(details).getNextStartedActivity();
        // The start button leads to the goal screen, carrying the workout setup.
        assertEquals(GoalStartPortrait.class.getName(), workout.getComponent().getClassName());

        // The first fix at the track's start.
        run = new WorkoutRun<>(GoalStartPortrait.class, workout, 46.360, 14.090).start(R.id.startBtn);

        // The map opens at once with the track to follow.
        Intent mapIntent = shadowOf(run.screen).getNextStartedActivity();
        // Starting the workout opens the live map at once.
        assertEquals(LiveWorkoutMap.class.getName(), mapIntent.getComponent().getClassName());
        LiveWorkoutMap live = Robolectric.buildActivity(LiveWorkoutMap.class, mapIntent).setup().get();
        CurrentWorkout current = run.service.get().getCurrentWorkout();
        assertTrue(current.hasTrack());
        // The current workout carries the lake loop's three points as its track.
        assertEquals(3, current.getTrackLocations().size());
        for (int i = 1; i <= 5; i++) {
            // 0.0002° of latitude × about 111.2 km per degree = 22.239 m. Five such fixes reach
            // 46.361, still on the first leg, which runs from 46.360 to 46.365.
            run.fix(22.239); // 0.0002 degrees north, along the loop's first leg
        }
        // The live map is closed before the run is stopped and saved.
        live.finish();

        // The result carries the saved workout's id, -1 if missing. Its trackId must be 2, the
        // lake loop's id on the host.
        long saved = run.stopAndSave().getLongExtra("workoutId", -1);
        // The saved workout names the track by its id on the tracks host.
        assertEquals(2, WorkoutsController.getInstance(c).getWorkoutById(saved).trackId);
    }
}
