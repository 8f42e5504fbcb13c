/*
 * Checks two ANT+ sensors by handing AntInterface.receive the messages they broadcast: a wheel
 * speed sensor whose readings should appear as speed during a workout, and a scale whose reading
 * fills the weight field. Before each test WorkoutRun.rider() runs and the radio is switched on.
 * The speed test first enables the sensor through the settings screens, declining the module trial
 * that the server refuses, then starts a workout through WorkoutRun and ends it.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.lanmelin.view.SmallInfoDataBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ANT+ sensors play their messages in through the ANT radio stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsTest {
    @Rule
    public final WebServerRule server = new WebServerRule();
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void registeredUserWithAntRadio() {
        WorkoutRun.rider();
        AntInterface.setRadio(true);
    }

    /** A speed sensor's broadcast: the last wheel event's time (1/1024 s) and the revolution count, little-endian. */
    private static byte[] speedMessage(int time, int revolutions) {
        // Each 16-bit value is split into its low and high byte by truncating casts; time 2024
        // gives 0xE8 then 7, and values above 65535 lose their higher bits.
        return new byte[] {9, 0x4E, 4, 0, 0, 0, 0, (byte) time, (byte) (time >> 8), (byte) revolutions, (byte) (revolutions >> 8)};
    }

    @Test
    public void speedSensorGivesTheWorkoutTheSpeedForTheWheelSize() throws Exception {
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        // The settings menu item opens SettingsEdit, which is built from the next started screen.
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.settings));
        SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class, StartTest.nextScreen()).setup().get();
        settings.findViewById(R.id.sensor_settings).performClick();
        SensorSettings sensors = Robolectric.buildActivity(SensorSettings.class, StartTest.nextScreen()).setup().get();
        ((EditText) sensors.findViewById(R.id.diameter)).setText("70");
        ((ViewGroup) sensors.findViewById(R.id.speed)).getChildAt(0).performClick(); // its check box
        // Module 6 (bike sensors) is not valid: closing asks to request a trial, which the server refuses.
        sensors.finish();
        // Runs the finish handling so the trial dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the wait below ends only on the refusal toast.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No trial available"));
        // After the refusal the screen stays open; a second finish asks again, and the negative
        // button lets it close.
        assertFalse(sensors.isFinishing());
        sensors.finish();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensors.isFinishing());

        // Starts a workout from the main screen with its start button.
        WorkoutRun<GoalStartPortrait> run = WorkoutRun.startedFrom(main).start(R.id.startBtn);
        // Two turns of a 70 cm wheel in one second: 2 * 0.7 pi m/s, 15.8 km/h.
        assertTrue(AntInterface.receive((short) 1234, speedMessage(1000, 10)));
        // 2024 - 1000 = 1024 units, one second, and revolutions go from 10 to 12, two turns: 2 ×
        // 0.7π m ≈ 4.40 m/s, times 3.6 ≈ 15.8 km/h.
        assertTrue(AntInterface.receive((short) 1234, speedMessage(2024, 12)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15.8", ((SmallInfoDataBox) run.screen.findViewById(R.id.speed)).getValue().toString());
        // Ends the workout that was started above.
        run.end();
    }

    @Test
    public void scaleReadingFillsTheWeight() throws Exception {
        EditInfo edit = Robolectric.buildActivity(EditInfo.class).setup().get();
        edit.findViewById(R.id.from_scale).performClick();
        // The scale waits for the user's profile (weight 0xFFFE); once it has it, it weighs 72.5 kg.
        assertTrue(AntInterface.receive((short) 7, new byte[] {9, 0x4E, 2, 1, 0, 0, 0, 0, 0, (byte) 0xFE, (byte) 0xFF}));
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.from_scale).performClick();
        // Waits until the profile has been sent to the scale before the weighing message.
        WebServerRule.idleUntil(() -> AntInterface.getSentData((byte) 2) != null);
        // 7250 goes in as its low and high byte, and the weight field is expected to show a
        // hundredth of it, 72.5.
        assertTrue(AntInterface.receive((short) 7, new byte[] {9, 0x4E, 2, 1, 0, 0, 0, 0, 0, (byte) 7250, (byte) (7250 >> 8)}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("72.5", ((TextView) edit.findViewById(R.id.weight)).getText().toString());
    }
}
