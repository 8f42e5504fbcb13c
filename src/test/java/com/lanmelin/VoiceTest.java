/*
 * Drives the voice settings screens and the speech they lead to. Each test changes a setting on
 * one tab, lets the tab or its host finish so the setting is kept, then records or previews a
 * workout and reads what the shadowed speech engine was given. Every test starts from a signed-in
 * rider with GPS on and a module 3 trial that runs one more day. record(), tab() and
 * answerVoiceCheck() play the system's part in opening a workout, a tab and the engine's
 * voice-data check. The engine speaks only after onInit(SUCCESS) is delivered by hand, so each
 * test does that before it expects speech.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.voice.GoalVoiceNotifications;
import com.lanmelin.tabs.SettingsVoice_General;
import com.lanmelin.tabs.SettingsVoice_Goal;
import com.lanmelin.tabs.SettingsVoice_Workout;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Voice notices: set on Settings -> Voice, spoken during a recorded workout through the system
 * speech engine, whose shadow keeps what was said. The test plays the engine (it speaks the
 * device language and reports ready) and the GPS, as RecordWorkoutTest does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
public class VoiceTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Set only by record(), so it stays null in tests that never record; endRun() checks for that.
     */
    private WorkoutRun<GoalStartPortrait> run;

    /** A signed-in runner whose Pro trial the server has granted, which unlocks the interval editing. */
    @Before
    public void signedInWithProAndGpsOn() throws Exception {
        // Signs in a 70 kg rider, turns GPS on and switches the start-up voice prompt off; the
        // start-up prompt test turns it back on.
        WorkoutRun.rider();
        // The trial expires 86400000 ms (one day) after now, so it stays valid for the whole test;
        // the test without Pro replaces it with an empty module list.
        Settings.getInstance().setJSONModule(c, new JSONObject("{\"module\":[{\"moduleId\":3,\"hasTrial\":true,"
                + "\"trialExpires\":" + (System.currentTimeMillis() + 86400000L) + "}]}"));
        // The shadow engine now reports the device language as available;
        // engineWithoutTheDeviceLanguageSpeaksTheEnglishTexts clears this with reset().
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeechVoicePlayer.resetSupportedLanguage();
    }

    @After
    public void endRun() {
        if (run != null) {
            // Finishes the screen if it is still open and destroys WorkoutService, so no workout
            // carries into the next test.
            run.end();
        }
    }

    @Test
    public void distanceSetOnTheWorkoutTabIsReadOutWhenPassedAndTheSummaryAtTheEnd() {
        // Kept so that its finish, which starts the voice-data check, can be answered below.
        SettingsVoice voice = Robolectric.buildActivity(SettingsVoice.class).setup().get();
        Activity tab = tab(voice, "workout", SettingsVoice_Workout.class);
        tab.findViewById(R.id.voice_metrics).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // every 0.5 km, not 1
        tab.finish(); // back on a tab finishes it, then its host
        // Leaving the voice screen starts the engine's ACTION_CHECK_TTS_DATA check, and the screen
        // ends only once a pass comes back.
        voice.finish();
        answerVoiceCheck(voice, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertTrue(voice.isFinishing());

        // The first two fixes after the start carry no leg: 19 legs of 26 m, then the 20th.
        record();
        // After 21 fixes the 19 legs of 26 m make 494 m, still short of 0.5 km, so nothing has
        // been said beyond the start phrase.
        for (int i = 0; i < 21; i++) {
            run.fix(26);
        }
        // Compared with the whole start_workout_voice array rather than with one entry of it.
        assertTrue(Arrays.asList(c.getResources().getStringArray(R.array.start_workout_voice))
                .contains(speech().getLastSpokenText()));
        // The 20th leg makes 520 m, past 0.5 km, read as 0.52; 26 m every 6 s is about 4.33 m/s,
        // which is the 15.6 km/h average.
        run.fix(26);
        assertEquals("0.52 kilometers in 2 minutes. average speed 15.6 kilometers per hour.",
                speech().getLastSpokenText());

        // stopAndSave says yes to ending and returns the details screen's intent; setting that
        // screen up speaks the summary, which is the interval text plus calories.
        Robolectric.buildActivity(WorkoutDetails.class, run.stopAndSave()).setup();
        assertEquals("0.52 kilometers in 2 minutes. average speed 15.6 kilometers per hour. 38 Calories",
                speech().getLastSpokenText());
    }

    @Test
    public void timeChosenOnTheWorkoutTabIsReadOutEveryMinutesChosen() {
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "workout", SettingsVoice_Workout.class);
        // Switches the interval from distance to minutes; item 0 of the list it then offers is
        // read out below as 1 minute.
        tab.findViewById(R.id.time_type).performClick();
        tab.findViewById(R.id.voice_metrics).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Only the tab is finished, so the host starts no voice-data check, yet the choice is
        // still kept.
        tab.finish();

        record();
        // The first two fixes carry no leg, so 12 fixes give 10 legs of 26 m, the 0.26 km read at
        // the first minute.
        for (int i = 0; i < 12; i++) {
            run.fix(26);
        }
        assertEquals("0.26 kilometers in 1 minute. average speed 15.6 kilometers per hour.", speech().getLastSpokenText());
    }

    @Test
    public void minutesTypedWithAFractionOnTheWorkoutTabAreSavedInFull() {
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "workout", SettingsVoice_Workout.class);
        tab.findViewById(R.id.time_type).performClick();
        ((TextView) tab.findViewById(R.id.voice_metrics)).setText("1.5");
        tab.finish();
        // 1.5 minutes is kept as 90 seconds, so the half minute is not cut off.
        assertEquals(90, Settings.getInstance().getNotificationTime(c));
    }

    @Test
    public void withoutProOnlyTheDistanceIntervalAndItemsAreOffered() throws Exception {
        // An empty module list drops the trial granted before the test.
        Settings.getInstance().setJSONModule(c, new JSONObject("{\"module\":[]}"));
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "workout", SettingsVoice_Workout.class);
        // The interval field and its time switch are locked, while item boxes such as distance
        // stay usable.
        assertFalse(tab.findViewById(R.id.voice_metrics).isEnabled());
        assertFalse(tab.findViewById(R.id.time_type).isEnabled());
        assertTrue(tab.findViewById(R.id.distance).isEnabled());
    }

    @Test
    public void workoutTabPreviewSpeaksTheTickedItemsAndNeedsOne() {
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "workout", SettingsVoice_Workout.class);
        // Each click toggles a box. Time starts ticked and goes off, and the other four go on;
        // distance and average speed start ticked and stay on, as the preview shows.
        for (int id : new int[] {R.id.time, R.id.curr_speed, R.id.calories, R.id.avg_heart_rate, R.id.curr_heart_rate}) {
            tab.findViewById(id).performClick();
        }
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The preview reads fixed sample figures, not a recorded workout.
        tab.findViewById(R.id.play_button).performClick();
        assertEquals("3.48 kilometers. average speed 12.3 kilometers per hour. current speed 15 kilometers per hour."
                + " 60 Calories average heart rate 120 beats per minute. current heart rate 130 beats per minute.",
                speech().getLastSpokenText());

        // Unticks all six items that are ticked, leaving none, and the play button is then
        // disabled.
        for (int id : new int[] {R.id.distance, R.id.avg_speed, R.id.curr_speed, R.id.calories, R.id.avg_heart_rate, R.id.curr_heart_rate}) {
            tab.findViewById(id).performClick();
        }
        assertFalse(tab.findViewById(R.id.play_button).isEnabled());
    }

    /** The step set on the Goal tab, used as WorkoutService uses it for a distance goal. */
    @Test
    public void goalProgressIsSpokenOncePerStepSetOnTheGoalTab() {
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "goal", SettingsVoice_Goal.class);
        tab.findViewById(R.id.goal_metrics).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        tab.finish();
        CurrentWorkout workout = CurrentWorkout.getNewInstance(ActivityType.RUNNING.value(),
                UserInfoController.getInstance(c).getUserInfo(), c);
        workout.setGoalType(1);
        // The notifier gets the step just saved, read back from Settings.
        GoalVoiceNotifications.create(TextToSpeechVoicePlayer.getInstance(c), workout,
                Settings.getInstance().getNotificationPercentage(c), 0, c);
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The 2.4 passed here is the distance the notice reads as remaining.
        workout.setGoalData(0, -0.1, 2.4);
        // Only the move to 52 crosses the chosen step: nothing is said at 10, 20 or 60.
        float[] pcts = {10, 20, 52, 60};
        for (int i = 0; i < pcts.length; i++) {
            workout.setGoalPct(pcts[i]);
            // Each point comes 6 s after the last, 20, 40, 60 and 80 m north, given straight to
            // the workout.
            WorkoutRun.point(workout, 20 * (i + 1));
        }
        assertEquals(List.of("52 percent. you are behind. 2.4 kilometers remaining."), speech().getSpokenTextList());
    }

    @Test
    public void systemMessagesTurnedOffOnTheGeneralTabAreNotSpoken() {
        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "general", SettingsVoice_General.class);
        // Unticks the system messages, which include the GPS-locked notice.
        tab.findViewById(R.id.system_notifications).performClick();
        tab.finish();

        assertEquals(List.of(), saidOnStart());
    }

    @Test
    public void fullModeLowersMusicWhileSpeakingAndSimpleModeSpeaksOnTheMusicStream() {
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Music is set to 10 and notifications to 6, so a change to either stream shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        TextToSpeechVoicePlayer player = TextToSpeechVoicePlayer.getInstance(c);
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // In full mode, the default here, the music stream is turned down to 3 while the message
        // is spoken.
        player.playMessage("Full");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The music comes back to 10 only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Activity tab = tab(Robolectric.buildActivity(SettingsVoice.class).setup().get(), "general", SettingsVoice_General.class);
        tab.findViewById(R.id.voice_settings_simple).performClick();
        tab.finish();
        // This is the same player, made before the switch, and it now follows simple mode, so the
        // mode is read at each message: music stays at 10 and the message goes on STREAM_MUSIC.
        player.playMessage("Simple");
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void voiceSwitchedOffIsLeftWithoutAVoiceCheckAndNothingIsSaid() {
        SettingsVoice voice = Robolectric.buildActivity(SettingsVoice.class).setup().get();
        // Switches every voice notice off on the host screen.
        voice.findViewById(R.id.all_enabled).performClick();
        voice.finish();
        assertTrue(voice.isFinishing());
        // No voice-data check is started, so the screen ends straight away.
        assertNull(shadowOf(voice).getNextStartedActivityForResult());

        assertEquals(List.of(), saidOnStart());
    }

    @Test
    public void missingVoiceOnTheVoiceScreenOffersTheInstallerAndStays() {
        SettingsVoice voice = Robolectric.buildActivity(SettingsVoice.class).setup().get();
        voice.finish();
        // With voice data missing, the screen stays open and offers the installer.
        answerVoiceCheck(voice, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
        assertFalse(voice.isFinishing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.voice_not_installed_dialog), ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        // Yes starts the engine's ACTION_INSTALL_TTS_DATA activity.
        prompt.findViewById(R.id.positive_button).performClick();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(voice).getNextStartedActivity().getAction());
    }

    @Test
    public void startUpOffersTheVoiceInstallerUntilToldNotToAndNoTurnsReadOutsOff() {
        // rider() switched the start-up prompt off, and this test needs it on.
        Settings.setVoiceNag(c, true);
        var first = Robolectric.buildActivity(LanmeLin.class).setup();
        // The main screen runs the same voice-data check at start-up, and a FAIL brings up the
        // prompt.
        answerVoiceCheck(first.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.dont_remind).performClick();
        // Don't remind is ticked and then No is pressed, which turns workout read-outs off as well
        // as the prompt.
        prompt.findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.shouldPlayWorkoutNotifications(c, false));

        first.get().finish();
        // The first main screen is fully destroyed before a second one is made, as when the app is
        // started again.
        first.pause().stop().destroy();
        LanmeLin again = Robolectric.buildActivity(LanmeLin.class).setup().get();
        // The new main screen starts no check.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    /** An engine without the device language: the system messages fall back to their English text. */
    @Test
    public void engineWithoutTheDeviceLanguageSpeaksTheEnglishTexts() {
        // reset() drops the availability added before the test, so the engine lacks the device
        // language.
        ShadowTextToSpeech.reset();
        record();
        assertTrue(speech().getSpokenTextList().contains("GPS locked. Press to start your Running"));
    }

    /** Robolectric's TabHost keeps the tabs' specs: the tab is started from its spec's intent, as the host would. */
    private static Activity tab(SettingsVoice voice, String tag, Class<? extends Activity> tabClass) {
        Intent content = shadowOf(shadowOf(voice.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        // Fails here if the tag leads to a different tab class than the one expected.
        assertEquals(tabClass.getName(), content.getComponent().getClassName());
        // The tab runs as its own activity, apart from its host, and in these tests finishing it
        // is what keeps its settings.
        return Robolectric.buildActivity(tabClass, content).setup().get();
    }

    /** Plays the engine's voice-data check that the voice screen asks for on leaving. */
    private static void answerVoiceCheck(Activity asking, int result) {
        // The check can start after posted work has run, so the main looper is idled for up to 10
        // s until the check appears.
        WorkoutRun.waitFor(() -> shadowOf(asking).peekNextStartedActivityForResult() != null);
        Intent check = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // The result code goes back to the asking activity as the engine's answer, with no data
        // intent.
        shadowOf(asking).receiveResult(check, result, null);
    }

    /** What is said once the engine is ready and the main screen's Start is pressed. */
    private static List<String> saidOnStart() {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        main.findViewById(R.id.startBtn).performClick();
        return speech().getSpokenTextList();
    }

    private static ShadowTextToSpeech speech() {
        // The engine instance made most recently, which these tests take to be the one the app
        // last spoke through.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Main screen, Running, Start; the workout screen with its service; GPS locks; the engine gets ready; Start. */
    private void record() {
        run = WorkoutRun.startedFrom(WorkoutRun.main(ActivityType.RUNNING));
        // The engine is made ready between the GPS lock and Start, so the start phrases are
        // spoken.
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        run.start(R.id.startBtn);
    }
}
