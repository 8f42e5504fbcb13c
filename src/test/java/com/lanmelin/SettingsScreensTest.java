/*
 * Robolectric tests of SettingsEdit. Each test builds the settings screen, either directly or
 * through the main menu, clicks its entries, then checks stored settings or the screens they lead
 * to. Dialogs are answered through ShadowDialog after the main looper is idled, so their buttons
 * and lists exist. The web server rule is up for each test, and WorkoutRun.rider() sets up the
 * same user before each one.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dsi.ant.AntInterface;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Settings;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.SettingsStatusBox;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen (main menu -> Settings) and what its entries change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public final WebServerRule server = new WebServerRule();
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() {
        WorkoutRun.rider();
    }

    @Test
    public void pauseModeAndUnitsChosenInSettingsAreWhatTheWorkoutScreenUses() {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.settings));
        // The menu's started intent is used to build the settings screen, as a tap on the menu
        // would.
        SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class, StartTest.nextScreen()).setup().get();
        settings.findViewById(R.id.pause_settings).performClick();
        // Idling lets the pause-mode dialog appear before its list is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // long press
        // The units box holds its label, then the kg/lbs and the km/mi sliders.
        ((ViewGroup) settings.findViewById(R.id.metricsBox)).getChildAt(2).performClick();
        settings.findViewById(R.id.backBtn).performClick();

        // The workout is started from the same main screen, after the settings screen has been
        // left with back.
        WorkoutRun<GoalStartPortrait> run = WorkoutRun.startedFrom(main);
        // The long-press pause mode shows the alt_pause control and hides the slider. The km/mi
        // choice turns the distance unit to mi.
        assertEquals(View.VISIBLE, run.screen.findViewById(R.id.alt_pause).getVisibility());
        assertEquals(View.GONE, run.screen.findViewById(R.id.slider).getVisibility());
        assertEquals("mi", ((BigInfoDataBox) run.screen.findViewById(R.id.elapsedDistance)).getUnit().toString());
        // There is no @After step in this class, so the run is ended here.
        run.end();
    }

    @Test
    public void chosenLanguageIsAppliedAndKeptWhenTheSystemLocaleChanges() {
        SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        // English is made available to the speech engine before the click, so the list can mark it
        // as having a voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        settings.findViewById(R.id.language_settings).performClick();
        // The engine reports it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The default entry comes first, so English is at position 1.
        assertEquals(2, languages.getCount()); // the default and the one language whose texts the app ships
        assertEquals("English (+ voice)", languages.getItemAtPosition(1));
        languages.performItemClick(null, 1, 1);
        assertEquals("English", ((SettingsStatusBox) settings.findViewById(R.id.language_settings)).getStatusText().toString());
        // Choosing a language changes the application's resource locale right away, not only the
        // stored setting.
        assertEquals("en", c.getResources().getConfiguration().locale.getLanguage());

        RuntimeEnvironment.setQualifiers("fr");
        // The system locale becomes fr and the change is broadcast. The app must put its chosen
        // language back once the broadcast is handled.
        c.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", c.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void bikeViewWithoutTheBikeModuleGetsNoTrialAndCyclingKeepsTheGoalScreen() throws Exception {
        SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        ((ViewGroup) settings.findViewById(R.id.bike_view)).getChildAt(1).performClick(); // its slider
        settings.findViewById(R.id.backBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No trial available"));
        // The screen stays open, and the bike view setting stays on, even though no trial was
        // given.
        assertFalse(settings.isFinishing());
        assertTrue(Settings.isBikeViewEnabled(c));
        // With the bike view on, cycling still maps to GoalStartPortrait.
        assertEquals(GoalStartPortrait.class, Settings.getWorkoutActivity(c, ActivityType.CYCLING, true));
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        // The radio flag is set once, before any settings screen in the loop is built.
        AntInterface.setRadio(true);
        // entries and screens are paired by index. Their lengths must match, or the loop fails
        // with an index error.
        int[] entries = {R.id.profile_edit, R.id.voice, R.id.hr_settings, R.id.sensor_settings, R.id.barometer,
                R.id.facebook_settings, R.id.twiter_settings};
        Class<?>[] screens = {Profile.class, SettingsVoice.class, HeartrateSettings.class, SensorSettings.class,
                AltitudeSettingsEdit.class, EditFacebook.class, EditTwitter.class};
        for (int i = 0; i < entries.length; i++) {
            // A fresh settings screen for each entry, so one click's state and started intent
            // don't carry over to the next entry.
            SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class).setup().get();
            settings.findViewById(entries[i]).performClick();
            Intent next = StartTest.nextScreen();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // asSubclass throws ClassCastException if a listed class is not an Activity. Building
            // each screen checks that it can be set up from the intent it was started with.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }
}
