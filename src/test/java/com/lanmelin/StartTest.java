/*
 * Drives the app's start flow, its main screen, its menus and the choice of activity type under
 * Robolectric, and asserts which screen each step starts and what it shows. Each test seeds state
 * through Settings or WorkoutsController and builds an activity. It then takes the intents the app
 * started from the application's queue with nextScreen and builds those in turn. The main looper
 * is idled before views are read, so that posted work has run. The @Before hook makes AsyncTask
 * work run inline and clears LanmeLin's static flags, so no test sees another test's values.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.ITypeSelector;
import com.lanmelin.weather.controller.ActivityWeatherSetting;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric gives each test a fresh application, so settings and databases written through
     * this context start out empty.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void inlineBackgroundWorkAndNoLeftoverFlags() {
        // With InlineExecutorService, AsyncTask background work runs synchronously when it is
        // executed, so its results are ready once the looper is idled instead of racing the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // These are static fields, and Robolectric keeps loaded classes between tests, so they
        // must be reset here or an earlier test's values would carry over.
        LanmeLin.isSkip = false;
        LanmeLin.setSuicide(false);
    }

    @Test
    public void splashLeadsToMainScreenWithTheMonthsTotals() {
        // Marks the app as started and the user as registered, so LanmeLin does not redirect to
        // the units or account screens.
        returningUser();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // This month holds 5000 m + 10000 m = 15.0 km, 1800 s + 2400 s = 4200 s ≈ 1.17 h (shown as
        // 1.2 h) and 300 + 250 = 550 kcal. The third workout falls in last month, so the month
        // table leaves it out.
        saveWorkout(ActivityType.RUNNING, System.currentTimeMillis(), 5000, 1800, 300);
        saveWorkout(ActivityType.CYCLING, System.currentTimeMillis(), 10000, 2400, 250);
        saveWorkout(ActivityType.RUNNING, lastMonth.getTimeInMillis(), 8000, 3000, 400);

        // SplashScreen starts the next screen only after a delay; idling the main looper by 2 s
        // runs that posted step.
        Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = nextScreen();
        assertEquals(LanmeLin.class.getName(), next.getComponent().getClassName());
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class, next).setup().get();
        // Lets work that the main screen posted while loading finish before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View month = main.findViewById(R.id.monthTable);
        assertEquals("2", text(month, R.id.numberText));
        assertEquals("15.0 km", text(month, R.id.distanceCrossed));
        assertEquals("1.2 h", text(month, R.id.time));
        assertEquals("550", text(month, R.id.calories));
        ListView quarter = (ListView) main.findViewById(R.id.workouts_list);
        // The quarter list has 12 rows. The only 8 km workout is last month's, so row 1 is the row
        // that covers last month.
        assertEquals(12, quarter.getCount());
        assertEquals("1", text(quarter.getChildAt(1), R.id.numberOfWorkouts));
        assertEquals("8.0km", text(quarter.getChildAt(1), R.id.distance));
    }

    @Test
    public void firstStartAsksUnitsAndLicenceThenTheAccount() {
        // Nothing has set the started flag, so the main screen sends the user to
        // SettingsMeasurment first.
        Robolectric.buildActivity(LanmeLin.class).setup();
        Intent next = nextScreen();
        assertEquals(SettingsMeasurment.class.getName(), next.getComponent().getClassName());

        SettingsMeasurment units = Robolectric.buildActivity(SettingsMeasurment.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, wasEulaAccepted is asserted true, so this dialog is
        // where the licence is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup menu = (RadioGroup) units.findViewById(R.id.menu);
        // Checks the second radio button; the assertion at the end expects getMetricDistance to be
        // 1 as a result.
        menu.check(menu.getChildAt(1).getId());
        units.findViewById(R.id.btnNext).performClick();

        // Next leads on to the account screen and also records the started flag.
        assertEquals(RegisterLoginEditSkip.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(Settings.wasEulaAccepted(c));
        assertTrue(Settings.getInstance().getStartedApp(c));
        assertEquals(1, Settings.getInstance().getMetricDistance(c));
    }

    @Test
    public void returningUserStaysOnTheMainScreen() {
        returningUser();
        Robolectric.buildActivity(LanmeLin.class).setup();
        // For a started, registered user the main screen starts no other app screen; nextScreen
        // gives null once the queue holds no intent with a component.
        assertNull(nextScreen());
    }

    @Test
    public void menuAndPopupEntriesOpenTheirScreens() {
        // Started but not registered, so the main screen opens the account chooser, which is
        // drained at the next line so it is not mistaken for a menu target.
        Settings.getInstance().setStartedApp(c);
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        nextScreen(); // not registered: the account chooser
        main.findViewById(R.id.popUpMenuBtn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.popUpMenu).getVisibility());

        // The three arrays are parallel: index i pairs an options-menu item with the matching
        // popup button and the screen both must open.
        int[] items = {R.id.settings, R.id.heart, R.id.weather, R.id.help};
        int[] buttons = {R.id.settingsBtn, R.id.heartBtn, R.id.weatherBtn, R.id.helpBtn};
        Class<?>[] screens = {SettingsEdit.class, HeartrateSettings.class, ActivityWeatherSetting.class, HelpBlogPage.class};
        for (int i = 0; i < items.length; i++) {
            // The menu callback is called directly with a RoboMenuItem that carries only the item
            // id; no real menu is inflated.
            main.onMenuItemSelected(0, new RoboMenuItem(items[i]));
            // opens builds each screen, which takes its intent off the queue, so the button's
            // check that follows sees only its own start.
            opens(screens[i]);
            main.findViewById(buttons[i]).performClick();
            opens(screens[i]);
        }
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.music_player));
        // The music entry starts an intent with no component, only a selector in the music
        // category. nextScreen would skip such an intent, so it is read from the activity's shadow
        // instead.
        assertTrue(shadowOf(main).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        // Indoor needs module 3, which is not valid: nothing opens.
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.indoor));
        main.findViewById(R.id.indoorBtn).performClick();
        // Neither indoor entry starts an app screen.
        assertNull(nextScreen());
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.about));
        shadowOf(Looper.getMainLooper()).idle();
        // About shows a dialog, not a new screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.rotateItem));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        main.findViewById(R.id.quitBtn).performClick();
        // Quitting hides the popup as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.popUpMenu).getVisibility());
    }

    @Test
    public void chosenActivityTypeIsStoredAndSelectedAgain() {
        returningUser();
        WorkoutRun.main(ActivityType.CYCLING).findViewById(R.id.trackBtn).performClick();
        Intent next = nextScreen();
        assertEquals(MyTrack.class.getName(), next.getComponent().getClassName());
        // The type reaches MyTrack as its int value under the extra "wt"; 0 is only the fallback
        // when the extra is missing.
        assertEquals(ActivityType.CYCLING.value(), next.getIntExtra("wt", 0));

        // A new main screen instance has none of the earlier one's views, so the selected type it
        // reports must come from what was stored.
        LanmeLin again = Robolectric.buildActivity(LanmeLin.class).setup().windowFocusChanged(true).get();
        assertEquals(ActivityType.CYCLING, ((ITypeSelector) again.findViewById(R.id.scrollingMenuBackground)).getSelectedType());
    }

    /**
     * Asserts that the next app screen is the given class and builds it from that intent, which
     * also takes the intent off the queue.
     */
    private static void opens(Class<?> screen) {
        Intent next = nextScreen();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup();
    }

    /**
     * Sets the two flags that let the main screen stay open without redirecting.
     */
    private void returningUser() {
        Settings.getInstance().setStartedApp(c);
        Settings.getInstance().setRegistered(true, c);
    }

    private void saveWorkout(ActivityType type, long date, double metres, int seconds, double kcal) {
        // The date is set only through the timestamp of a single start location; distance
        // (metres), time (seconds) and calories are set directly on the workout.
        Workout w = new Workout(type.value(), null);
        MyLocation start = new MyLocation();
        start.setTimestamp(date);
        w.locations.add(start);
        w.distance = metres;
        w.totalTime = seconds;
        w.callories = kcal;
        WorkoutsController.getInstance(c).saveWorkout(w);
    }

    /** The next screen of this app that was started, skipping outside intents (the TTS check). */
    static Intent nextScreen() {
        Intent i;
        // Intents with no component, such as implicit ones, are skipped. The loop gives null once
        // the queue is empty.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    private static String text(View parent, int id) {
        // Throws NullPointerException if the id is not found under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
