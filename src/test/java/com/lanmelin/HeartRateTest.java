package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.SmallInfoDataBox;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A paired strap's frames reach the app through the Bluetooth socket's input stream. The app's
 * link connects 3 s after it is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {
    @Rule
    public final WebServerRule server = new WebServerRule();
    private final Context c = RuntimeEnvironment.getApplication();

    /** Pairs a strap with this name; returns the socket the app will open to it. */
    private static BluetoothSocket pair(String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(strap).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(strap));
        return strap.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Closing the link waits for the app's reader, which returns only with a frame: the strap sends
     * until the socket is closed (or the reader has ended).
     */
    private static void sendUntilClosed(BluetoothSocket socket, byte[] frame) throws Exception {
        WebServerRule.idleUntil(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(frame);
            } catch (IOException readerEnded) {
                // the socket closes next
            }
            return !socket.isConnected();
        });
    }

    private static HeartrateSettings chooseStrap(String upperLimit) {
        HeartrateSettings screen = Robolectric.buildActivity(HeartrateSettings.class).setup().get();
        RadioGroup devices = (RadioGroup) screen.findViewById(R.id.rbAvailable);
        devices.check(devices.getChildAt(0).getId());
        ((EditText) screen.findViewById(R.id.hr_over)).setText(upperLimit);
        ((RadioButton) screen.findViewById(R.id.twice_only)).setChecked(true);
        return screen;
    }

    @Test
    public void polarFrameShowsItsHeartRateAndBeepsOverTheLimit() throws Exception {
        BluetoothSocket socket = pair("Polar iWL");
        // The limits are stored when the screen closes; a link reads them when it opens.
        chooseStrap("140").finish();

        HeartrateSettings screen = chooseStrap("140");
        screen.findViewById(R.id.connectBtn).performClick();
        // Battery 2 of 3, status 0, 150 bpm.
        byte[] frame = {(byte) 0xFE, 8, ~8, 0x40, 0, (byte) 150, 0, 0, 0, 0, 0};
        shadowOf(socket).getInputStreamFeeder().write(frame);
        TextView status = (TextView) screen.findViewById(R.id.status);
        WebServerRule.idleUntil(() -> status.getText().toString().equals("150 bpm"));
        assertEquals(Color.RED, status.getCurrentTextColor());
        SoundPool sound = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "beeper"), "sound");
        WebServerRule.idleUntil(() -> shadowOf(sound).wasResourcePlayed(R.raw.beep));
        screen.finish();
        sendUntilClosed(socket, frame);
    }

    @Test
    public void zephyrHeartRateReachesTheWorkoutScreenAndItsPoints() throws Exception {
        // Module 5 is valid only by a licence or trial from the server, which the stand-in never
        // grants: the test stores a module list as the server sends it, the only way past the check.
        Settings.getInstance().setJSONModule(c, new JSONObject("{\"module\":[{\"moduleId\":5,\"hasTrial\":true,\"trialExpires\":"
                + (System.currentTimeMillis() + 86400000L) + "}]}"));
        WorkoutRun.rider();
        BluetoothSocket socket = pair("HXM012345");
        HeartrateSettings settings = chooseStrap("150");
        ((CheckBox) settings.findViewById(R.id.enabled)).setChecked(true);
        settings.finish();

        WorkoutRun<GoalStartPortrait> run = WorkoutRun.startedFromMain().start(R.id.startBtn);
        byte[] frame = new byte[58];
        frame[0] = 2;
        frame[1] = 0x26;
        frame[2] = 0x37;
        frame[3 + 8] = 90;
        frame[3 + 9] = (byte) 160;
        shadowOf(socket).getInputStreamFeeder().write(frame);
        SmallInfoDataBox hr = (SmallInfoDataBox) run.screen.findViewById(R.id.heartRate);
        WebServerRule.idleUntil(() -> hr.getValue().toString().equals("160"));
        assertEquals(Color.RED, ((ColorDrawable) hr.getBackground()).getColor()); // over the limit
        // The bar under the stats switches to the heart-rate zones: 160 of at most 185 bpm is hard.
        run.screen.findViewById(R.id.progressBar).performClick();
        assertEquals("Hard", ((TextView) run.screen.findViewById(R.id.goalTypeLbl)).getText().toString());
        run.fix(0);
        Workout w = run.service.get().getCurrentWorkout().workout;
        assertEquals(160, w.locations.get(w.locations.size() - 1).getHeartRate(), 0);

        run.end();
        sendUntilClosed(socket, frame);
    }

    @Test
    public void antPlusStrapReadingShowsOnTheScreen() throws Exception {
        AntInterface.setRadio(true);
        HeartrateSettings screen = Robolectric.buildActivity(HeartrateSettings.class).setup().get();
        RadioGroup devices = (RadioGroup) screen.findViewById(R.id.rbAvailable);
        assertEquals("ANT+", ((TextView) devices.getChildAt(0)).getText().toString());
        devices.check(devices.getChildAt(0).getId());
        screen.findViewById(R.id.connectBtn).performClick();
        TextView status = (TextView) screen.findViewById(R.id.status);
        WebServerRule.idleUntil(() -> AntInterface.receive((short) 99, new byte[] {9, 0x4E, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 130})
                && status.getText().toString().equals("130 bpm"));
    }

    @Test
    public void enablingWithoutTheHeartRateModuleGetsNoTrial() throws Exception {
        server.registerAnn();
        HeartrateSettings screen = Robolectric.buildActivity(HeartrateSettings.class).setup().get();
        CheckBox enabled = (CheckBox) screen.findViewById(R.id.enabled);
        enabled.setChecked(true);
        // The server lists no valid module 5: the box is unticked again and a trial is offered.
        WebServerRule.idleUntil(() -> !enabled.isChecked() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No trial available"));
        assertFalse(Settings.isHREnabled(c));
    }

    @Test
    public void upperLimitNotAboveTheLowerKeepsTheScreenOpen() {
        HeartrateSettings screen = Robolectric.buildActivity(HeartrateSettings.class).setup().get();
        ((EditText) screen.findViewById(R.id.hr_over)).setText("120");
        ((EditText) screen.findViewById(R.id.hr_under)).setText("130");
        screen.finish();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.hr_limits_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.MAX_VALUE, Settings.getUpperHRWarningLimit(c));
    }
}
