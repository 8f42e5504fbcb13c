package com.lanmelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.Gallery;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A workout screen run as the recording tests run one: the screen the intent names, its started
 * and bound WorkoutService, and GPS fixes six seconds apart heading north; with the steps around
 * it (the rider, the main screen's Start, the end of the workout, waiting on the main looper).
 */
class WorkoutRun<A extends Activity> {
    /** Where a run starts unless told otherwise. */
    static final double LAT = 46.05, LNG = 14.5;
    private final Context c = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    final ServiceController<WorkoutService> service;
    private final ActivityController<A> controller;
    A screen;
    private double lat;
    private final double lng;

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
        gpsOn();
    }

    /** The phone's GPS is switched on. */
    static void gpsOn() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The main screen with this activity type chosen in its gallery. */
    static LanmeLin main(ActivityType type) {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        Gallery types = (Gallery) main.findViewById(R.id.gallery1);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i) == type) {
                types.setSelection(i);
            }
        }
        return main;
    }

    /** A new main screen's Start: the workout screen it opens, run. */
    static WorkoutRun<GoalStartPortrait> startedFromMain() {
        return startedFrom(Robolectric.buildActivity(LanmeLin.class).setup().get());
    }

    /** The main screen's Start: the workout screen it opens, run. */
    static WorkoutRun<GoalStartPortrait> startedFrom(LanmeLin main) {
        main.findViewById(R.id.startBtn).performClick();
        return new WorkoutRun<>(GoalStartPortrait.class, StartTest.nextScreen());
    }

    /** Six seconds on, a point that many metres north of the start, given to the workout itself. */
    static void point(CurrentWorkout workout, double metres) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + metres / 111195.0);
        l.setLongitude(LNG);
        workout.updateLocation(l, false, false, false);
    }

    /** Shows the screen, playing the system's part for its service, and gives it a first fix at LAT, LNG. */
    WorkoutRun(Class<A> screenClass, Intent intent) {
        this(screenClass, intent, LAT, LNG);
    }

    /** The same, with the first fix at this place. */
    WorkoutRun(Class<A> screenClass, Intent intent, double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        service = Robolectric.buildService(WorkoutService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(c, WorkoutService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(screenClass, intent).create();
        service.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        screen = controller.start().resume().visible().get();
        fix(0);
    }

    /** The screen turned: the system makes it again from its saved state. */
    void turn() {
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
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
        l.setLongitude(lng);
        l.setAltitude(300);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back, and yes to ending the workout: the details screen it opens. */
    Intent stopAndSave() {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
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

    /** WebServerRule.idleUntil for a condition that throws nothing. */
    static void waitFor(BooleanSupplier done) {
        try {
            WebServerRule.idleUntil(done::getAsBoolean);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
