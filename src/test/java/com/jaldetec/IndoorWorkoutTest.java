/*
 * Drives the indoor workout screens end to end under Robolectric with a paused main looper, so
 * each test moves time on with idle to let workout timers, service connections and dialogs run.
 * Before each test a user profile is saved and AsyncTask bodies are made to run inline. Tests that
 * record a workout bind an IndoorService instance to GoalStart through startIndoorScreen, then
 * tap, drag and feed ANT+ messages before reading back what WorkoutsController and
 * ExerciseController saved. Tests that need stored history build it with savedWorkout, and the
 * upload test checks what the server in WebServerRule received.
 */
package com.jaldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.jaldetec.controllers.ExerciseController;
import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.ActivityType;
import com.jaldetec.model.Exercise;
import com.jaldetec.model.Workout;
import com.jaldetec.model.events.HeartRateEvent;
import com.jaldetec.view.BigInfoDataBox;
import com.lanmelin.R;
import com.lanmelin.WebServerRule;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.HRDevice;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.view.TextBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorWorkoutTest {
    /**
     * A fresh rule per test; the upload test signs in through server.registerAnn() and reads the
     * stored workout back through server.web.
     */
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startIndoorScreen so a test can recreate that same activity later, as
     * aTurnedScreenShowsTheNextHeartRate does; tests that build GoalStart by hand keep their own
     * controller instead.
     */
    private ActivityController<GoalStart> screen;

    @Before
    public void user() {
        // AsyncTasks run on the thread that executes them, so the work a click starts is done
        // before the next line runs instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test begins with a saved profile weighing 70, so screens that read
        // UserInfoController find a user.
        UserInfo u = new UserInfo();
        u.name = "A";
        u.email = "a@example.org";
        u.weight = 70;
        UserInfoController.getInstance(app).saveUserInfo(u);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock on by the given seconds and runs each task due by then;
        // idle(0) only runs what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The host creates no service for startService/bindService: the one GoalStart asks for is made here and bound. */
    private GoalStart startIndoorScreen(Intent start) {
        // The service gets the goalType extra copied from the intent that launches GoalStart, 0
        // when that intent has none, so service and screen are started with the same goal.
        ServiceController<IndoorService> service = Robolectric.buildService(IndoorService.class,
                new Intent(app, IndoorService.class).putExtra("goalType", start.getIntExtra("goalType", 0))).create().startCommand(0, 1);
        // Registers this service's binder for its component, so the connection GoalStart receives
        // when it binds carries this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndoorService.class),
                service.get().onBind(null));
        // setup() takes GoalStart through create, start, resume and visible; the service
        // connection comes through the main looper, which is why idle(0) follows before the screen
        // is used.
        screen = Robolectric.buildActivity(GoalStart.class, start).setup();
        idle(0);
        return screen.get();
    }

    /** An ANT+ heart-rate strap chosen, with the radio on. */
    private void antStrap() throws Exception {
        // Heart rate needs module 5: here a trial the account already holds.
        Settings.getInstance().setJSONModule(app, new JSONObject("{\"module\":[{\"moduleId\":5,\"hasTrial\":true,\"trialExpires\":"
                + (System.currentTimeMillis() + 86400000L) + "}]}"));
        // The strap is saved as the heart-rate device and enabled, and the radio is switched on so
        // AntInterface.receive accepts messages.
        Settings.setHRSettings(app, new HRDevice("ANT+", 1), true);
        AntInterface.setRadio(true);
    }

    private Workout savedWorkout() {
        Workout w = new Workout();
        w.name = "Gym";
        // Date and start time are the same moment, so the single exercise spans exactly 1800000
        // ms, 30 minutes, from it, which the details screen shows as 00:30:00.
        w.date = w.startTime = System.currentTimeMillis();
        Exercise e = new Exercise("1800", 0, 300, 0, "", 0, w.date, w.date + 1800000, ActivityType.TREADMILL.ordinal());
        // Thirty heart-rate events one minute apart with rates 130 to 159; their mean is 144.5,
        // and the details screen is expected to show 145.
        for (int i = 0; i < 30; i++) {
            e.addEvent(new HeartRateEvent(w.date + i * 60000L, 130 + i));
        }
        w.exercises.add(e);
        // Tests then address the saved workout by w.id.
        WorkoutsController.saveWorkout(w, app);
        return w;
    }

    /** Treadmill from the category gallery, 60 s with an ANT+ heart-rate strap, paused by the slider, distance set, saved. */
    @Test
    public void recordedWorkoutIsSavedAndShown() throws Exception {
        // The strap is set up before the main screen is built.
        antStrap();
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        ((Gallery) main.findViewById(R.id.catList)).performItemClick(null, ActivityType.TREADMILL.ordinal(), 0);
        // The gallery click starts GoalStart for a result; this intent is kept so the result can
        // be routed back to main at the receiveResult step.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;

        GoalStart goal = startIndoorScreen(start);
        goal.findViewById(R.id.startBtn).performClick();
        idle(30);
        // The only heart-rate message of this run, sent 30 s in, which is why the saved exercise's
        // average heart rate is expected to be 150.
        assertTrue(AntInterface.receive((short) 7, new byte[] {9, 78, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 150}));
        idle(31);
        // A move to x 200 on the arrow slider pauses the workout; the distance gear used next is
        // only shown while paused.
        goal.findViewById(R.id.arrow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        // Paused, the distance box shows its gear: dragging it 30 px up adds 3.0 km.
        View gear = ((BigInfoDataBox) goal.findViewById(R.id.elapsedDistance)).getGearImage();
        // Down at y 100 then move to y 70 is the 30 px upward drag.
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 70, 0));
        goal.findViewById(R.id.stopBtn).performClick();
        // Lets the end dialog post and show before getLatestDialog reads it.
        idle(0);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) end.findViewById(R.id.value)).setText("Gym");
        end.findViewById(R.id.dialogButtonYes).performClick();
        // Runs the save that the yes button starts.
        idle(0);

        List<Workout> saved = WorkoutsController.getWorkouts(app);
        assertEquals(1, saved.size());
        assertEquals("Gym", saved.get(0).name);
        List<Exercise> ex = ExerciseController.getLocationsByWorkoutId(saved.get(0).id, app);
        assertEquals(1, ex.size());
        assertEquals(ActivityType.TREADMILL.ordinal(), ex.get(0).getmActivityType());
        assertEquals(60, ex.get(0).getTotalTime());
        // The 3.0 km added by the drag, checked in metres within 1.
        assertEquals(3000, ex.get(0).getDistance(), 1);
        // Loads the exercise's events into ex.get(0); the average heart rate below is read from
        // them, so this call has to come first.
        ExerciseController.getExerciseEvents(ex.get(0), app);
        assertEquals(150, ex.get(0).getAverageHeartrate());

        // Hands GoalStart's result code back to main under the intent it was started with; main
        // answers by starting WorkoutDetails, and -1 is only the default should the workoutId
        // extra be missing.
        shadowOf(main).receiveResult(start, shadowOf(goal).getResultCode(), null);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(saved.get(0).id, details.getIntExtra("workoutId", -1));
    }

    /** A screen made again, as when the phone turns, shows the heart rate the strap sends next. */
    @Test
    public void aTurnedScreenShowsTheNextHeartRate() throws Exception {
        antStrap();
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        ((Gallery) main.findViewById(R.id.catList)).performItemClick(null, ActivityType.TREADMILL.ordinal(), 0);
        // Also sets the screen field that is recreated below.
        startIndoorScreen(shadowOf(main).getNextStartedActivityForResult().intent);
        screen.get().findViewById(R.id.startBtn).performClick();
        idle(5);

        // recreate() destroys this GoalStart and builds a new one as a rotation does; the new
        // instance binds to the service again, and idle(0) delivers that connection.
        GoalStart turned = screen.recreate().get();
        idle(0);
        assertTrue(AntInterface.receive((short) 7, new byte[] {9, 78, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 120}));
        // The message is sent only after the recreation, and one second of idling gives the new
        // screen time to show it as 120.
        idle(1);
        assertEquals("120", ((BigInfoDataBox) turned.findViewById(R.id.current_hr)).getValue().toString());
    }

    /** Start tapped before the service connection has arrived starts the workout once it arrives. */
    @Test(timeout = 120000)
    public void startTappedBeforeTheServiceConnectsStartsTheWorkout() {
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        ((Gallery) main.findViewById(R.id.catList)).performItemClick(null, ActivityType.TREADMILL.ordinal(), 0);
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        // The service is started without a goalType extra and bound by hand rather than through
        // startIndoorScreen, because the screen here must be created without being started.
        ServiceController<IndoorService> service = Robolectric.buildService(IndoorService.class,
                new Intent(app, IndoorService.class)).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndoorService.class),
                service.get().onBind(null));
        ActivityController<GoalStart> screen = Robolectric.buildActivity(GoalStart.class, start).create();
        // The tap lands after create() alone; the connection arrives only after the remaining
        // lifecycle steps and idle(0), and the status is then expected to read in progress. The
        // 120000 ms timeout ends the test after 2 minutes if it hangs.
        screen.get().findViewById(R.id.startBtn).performClick();
        GoalStart goal = screen.start().postCreate(null).resume().visible().get();
        idle(0);
        assertEquals(goal.getString(R.string.in_progress), ((TextView) goal.findViewById(R.id.workoutStatus)).getText());
    }

    /** A workout paused after more than an hour carries on from its elapsed time when resumed. */
    @Test
    public void workoutPausedAfterAnHourKeepsItsTimeOnResume() {
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        ((Gallery) main.findViewById(R.id.catList)).performItemClick(null, ActivityType.TREADMILL.ordinal(), 0);
        GoalStart goal = startIndoorScreen(shadowOf(main).getNextStartedActivityForResult().intent);
        goal.findViewById(R.id.startBtn).performClick();
        // 3700 s is just over an hour (3600 s) before the slider pauses; playBtn then resumes, 10
        // s pass and the slider pauses again.
        idle(3700);
        goal.findViewById(R.id.arrow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        goal.findViewById(R.id.playBtn).performClick();
        idle(10);
        goal.findViewById(R.id.arrow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        goal.findViewById(R.id.stopBtn).performClick();
        idle(0);
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) end.findViewById(R.id.value)).setText("Gym");
        end.findViewById(R.id.dialogButtonYes).performClick();
        idle(0);
        long id = WorkoutsController.getWorkouts(app).get(0).id;
        // Expected total 3700 + 10 = 3710 s within 2 s, so the time before the pause carries on
        // after the resume instead of starting over.
        assertEquals(3710, ExerciseController.getLocationsByWorkoutId(id, app).get(0).getTotalTime(), 2);
    }

    /** A 30 min time goal set with the gear starts the indoor screen, which ends the workout when it is reached. */
    @Test
    public void timeGoalStartsTheIndoorScreenAndEndsIt() {
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        // completeBtn opens SetGoal for a result; checkBox2 turns on the goal row whose gear is
        // then dragged 30 px up, down, move and up, to set 30 minutes.
        main.findViewById(R.id.completeBtn).performClick();
        SetGoal set = Robolectric.buildActivity(SetGoal.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        set.findViewById(R.id.checkBox2).performClick();
        View gear = ((ViewGroup) set.findViewById(R.id.goalView2)).getChildAt(6); // the time row's gear
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 70, 0));
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 70, 0));
        set.findViewById(R.id.startButton).performClick();

        // SetGoal starts GoalStart with a plain start rather than for a result, so the intent is
        // read with getNextStartedActivity.
        Intent start = shadowOf(set).getNextStartedActivity();
        assertEquals(GoalStart.class.getName(), start.getComponent().getClassName());
        GoalStart goal = startIndoorScreen(start);
        goal.findViewById(R.id.startBtn).performClick();
        // 900 s of the 1800 s goal is half, shown as 50% on the TextBar.
        idle(900);
        assertEquals("50%", ((TextBar) goal.findViewById(R.id.progressBar)).getText());
        // Another 902 s makes 1802 s, past the 1800 s goal, so the screen should be paused with
        // the end dialog up; yes on it finishes GoalStart.
        idle(902);
        assertEquals(goal.getString(R.string.paused), ((TextView) goal.findViewById(R.id.workoutStatus)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertTrue(goal.isFinishing());
    }

    /** The month page opens the month list, whose row opens the details, then the heart-rate graphs. */
    @Test
    public void monthListDetailsAndGraphsShowTheWorkout() throws Exception {
        Workout w = savedWorkout();
        JaldeTecActivity main = Robolectric.buildActivity(JaldeTecActivity.class).setup().get();
        // The month count is 1 for the single workout savedWorkout stored.
        assertEquals("1", ((TextView) main.findViewById(R.id.monthTable).findViewById(R.id.numberText)).getText());
        main.findViewById(R.id.monthTable).performClick();

        MonthWorkouts month = Robolectric.buildActivity(MonthWorkouts.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle(0);
        ListView list = month.findViewById(R.id.workouts_list);
        View row = list.getChildAt(0);
        assertEquals("Gym", ((TextView) row.findViewById(R.id.mainField)).getText());
        // Clicks row position 0 with the workout's id as the item id.
        list.performItemClick(row, 0, w.id);

        WorkoutDetails details = Robolectric.buildActivity(WorkoutDetails.class, shadowOf(month).getNextStartedActivityForResult().intent).setup().get();
        idle(0);
        View exercise = ((ViewGroup) details.findViewById(R.id.detailsTable)).getChildAt(0);
        assertEquals(details.getString(R.string.cardio2), ((TextView) exercise.findViewById(R.id.dName)).getText());
        // 00:30:00 comes from the 30-minute span and 145 from the 130 to 159 rates set in
        // savedWorkout.
        assertEquals("00:30:00", ((BigInfoDataBox) exercise.findViewById(R.id.dTime)).getValue());
        assertEquals("145", ((BigInfoDataBox) exercise.findViewById(R.id.heartRateAvg)).getValue());
        details.findViewById(R.id.graphBtn).performClick();

        WorkoutGraphs graphs = Robolectric.buildActivity(WorkoutGraphs.class, shadowOf(details).getNextStartedActivity()).setup().get();
        View hr = graphs.findViewById(R.id.graph3);
        // The heart-rate graph becomes visible asynchronously; idleUntil keeps idling until it
        // does, so the click that follows reaches a shown view.
        WebServerRule.idleUntil(() -> hr.getVisibility() == View.VISIBLE);
        hr.performClick();
        Intent vertical = shadowOf(graphs).getNextStartedActivityForResult().intent;
        assertEquals(WorkoutGraphVertical.class.getName(), vertical.getComponent().getClassName());
    }

    /** Upload on the details screen sends the workout to the signed-in account and marks it sent. */
    @Test
    public void uploadIsStoredByTheServer() throws Exception {
        // registerAnn signs an account in and returns it; its email is then used to look up what
        // the server stored.
        String email = server.registerAnn().email;
        Workout w = savedWorkout();

        WorkoutDetails details = Robolectric.buildActivity(WorkoutDetails.class,
                new Intent(app, WorkoutDetails.class).putExtra("workoutId", (int) w.id)).setup().get();
        idle(0);
        details.findViewById(R.id.uploadBtn).performClick();
        // Waits for any toast; the one expected is upload_complete.
        WebServerRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(details.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());

        List<Element> up = server.web.account(email).indoorWorkouts;
        assertEquals(1, up.size());
        assertEquals("Gym", up.get(0).getAttribute("name"));
        // 30 Coord elements, as many as the heart-rate events savedWorkout added.
        assertEquals(30, up.get(0).getElementsByTagName("Coord").getLength());
        // The workout read back by id has its sent flag set.
        assertTrue(WorkoutsController.getWorkoutById(w.id, app).isSended);
    }
}
