/*
 * Drives the app's watch and key integrations through the broadcasts their host apps send, with
 * the test acting as each host. It supplies a plugin service that keeps the registered callback
 * and every image sent, hands the extension host's broadcasts to SmartWatchService, and sends key
 * broadcasts with a state and a timestamp. Workouts are recorded from the main screen while a
 * watch is attached. Because the licence check fails, the watch shows the no-licence image and
 * ignores controls until behindLicenceCheck copies the workout screen's canvas into the display's
 * static field by reflection. Statics left by earlier tests are cleared first.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.lanmelin.jerry.JerryCanvas;
import com.lanmelin.jerry.JerryPreferences;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.livekey.LiveKeyReceiver;
import com.lanmelin.livekey.LiveKeyStarter;
import com.lanmelin.model.Settings;
import com.lanmelin.smartwatch.SmartWatchService;
import com.lanmelin.view.BigInfoDataBox;
import com.sonyericsson.extras.liveview.IPluginServiceCallbackV1;
import com.sonyericsson.extras.liveview.IPluginServiceV1;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The watches and LiveKey, each from its host's broadcast on a workout recorded from the main
 * screen (as in RecordWorkoutTest). Module 3 can't be valid here, so the watches show the
 * no-licence screen during a workout; the workout screens are then reached behind that check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmelin")
public class WatchTest {
    /**
     * Package of the plugin host; binding its PLUGIN_SERVICE_V1 intent delivers a LiveViewHost.
     */
    private static final String LIVEVIEW = "com.sonyericsson.extras.liveview";
    /**
     * Package of the extension host, sent as EXTRA_HOST_PACKAGE and registered with a 128 by 128
     * display.
     */
    private static final String SMARTWATCH = "com.sonyericsson.extras.smartwatch";
    /**
     * Prefix of the extension host's broadcast actions and of its touch extras.
     */
    private static final String EXTENSION = "com.sonyericsson.extras.liveware.extension.";
    /**
     * Prefix of the key broadcast's action and of its extras.
     */
    private static final String KEY = "com.sonyericsson.extras.livekey.";
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Built on the first host broadcast and reused after that, so registration and the started
     * control share one service.
     */
    private ServiceController<SmartWatchService> extension;
    private WorkoutRun<GoalStartPortrait> run;

    /** The watch host app's plugin service: keeps the plugin that registered and the images sent. */
    private static class LiveViewHost extends IPluginServiceV1.Stub {
        /**
         * Set by register; the tests call the plugin's name and button methods through it.
         */
        IPluginServiceCallbackV1 plugin;
        final List<Bitmap> shown = new ArrayList<>();

        public int register(IPluginServiceCallbackV1 callback, String icon, String name, boolean selectable, String pkg) {
            plugin = callback;
            // Returned as the plugin id.
            return 1;
        }

        public void notifyInstalled(String launcherIntent, String pluginName) {
        }

        public void sendImageAsBitmap(int pluginId, int x, int y, Bitmap bitmap) {
            // Images are kept in the order they were sent, and the tests read the last one.
            shown.add(bitmap);
        }

        public void screenOn(int pluginId) {
        }

        public void screenOnAuto(int pluginId) {
        }

        public void vibrateControl(int pluginId, int delay, int time) {
        }
    }

    @Before
    public void signedInWithGpsOnAndNoWatchStateLeft() {
        WorkoutRun.rider();
        // These statics would otherwise keep the previous test's plugin, canvas and key listener.
        Kramer.singletonOne = null;
        Kramer.setCanvas(null, c);
        LiveKeyReceiver.setOnLiveKeyActionListener(null);
    }

    @After
    public void endRun() {
        if (run != null) {
            // Finishes the screen and destroys WorkoutService when a workout was started.
            run.end();
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager then lists the host package as installed.
        shadowOf(c.getPackageManager()).installPackage(info);
    }

    private void recordFromMainScreen() {
        // Two fixes after Start, so that fixes added later move the distance, since the first two
        // after Start carry no leg.
        run = WorkoutRun.startedFromMain().start(R.id.startBtn);
        run.fix(20);
        run.fix(20);
    }

    private String status() {
        return ((TextView) run.screen.findViewById(R.id.workoutStatus)).getText().toString();
    }

    /**
     * Puts the workout screen's watch canvas into the display's static field, where that
     * display's setCanvas puts it once module 3 is valid (the check itself stays in force).
     */
    private void behindLicenceCheck(Class<?> display, String field) throws ReflectiveOperationException {
        // GoalStart's private canvas field, read from run.screen, which works because
        // GoalStartPortrait is a GoalStart.
        Field workoutCanvas = GoalStart.class.getDeclaredField("jerryCanvas");
        workoutCanvas.setAccessible(true);
        Field shown = display.getDeclaredField(field);
        shown.setAccessible(true);
        // The target is null because the display's field is static.
        shown.set(null, workoutCanvas.get(run.screen));
    }

    private static int resourceOf(Bitmap shown) {
        // A sent image can be made from another bitmap, and the resource is then read from that
        // source.
        Bitmap source = shadowOf(shown).getCreatedFromBitmap();
        return shadowOf(source != null ? source : shown).getCreatedFromResId();
    }

    @Test
    public void liveViewStartCommandShowsTheLaunchScreenWhoseKeyOpensTheAppThenTheWorkoutStats() throws Exception {
        install(LIVEVIEW);
        LiveViewHost host = new LiveViewHost();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LIVEVIEW + ".PLUGIN_SERVICE_V1").setPackage(LIVEVIEW), new ComponentName(LIVEVIEW, "Plugins"), host);
        // The launcher command start; idling lets the receiver handle it and start the plugin
        // service.
        c.sendBroadcast(new Intent("com.lanmelin.jerry.LAUNCHER").putExtra("CMD", "start"));
        shadowOf(Looper.getMainLooper()).idle();
        // The plugin service is run from the intent the receiver started.
        Robolectric.buildService(Kramer.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Three seconds of idling let it bind, register and send the launch image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(c.getString(R.string.pluginname), host.plugin.getPluginName());
        assertEquals(R.raw.launch2, resourceOf(host.shown.get(host.shown.size() - 1)));
        // The select key on the launch image opens the main screen.
        host.plugin.button("select", false, false);
        assertEquals(LanmeLin.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        recordFromMainScreen();
        // During the workout the failing licence check leaves the no-licence image on the watch.
        assertEquals(R.raw.jerry_no_licence, resourceOf(host.shown.get(host.shown.size() - 1)));

        behindLicenceCheck(Kramer.class, "jerryCanvas");
        // The next fix redraws the stats on the copied canvas and sends them.
        run.fix(20);
        JerryCanvas stats = Kramer.getCanvas();
        assertSame(stats.getScreenImage(), shadowOf(host.shown.get(host.shown.size() - 1)).getCreatedFromBitmap());
        ShadowCanvas drawn = shadowOf(stats.getCanvas());
        // Counting back from the last text drawn: the elapsed label, then distance and time, which
        // match the workout screen's boxes.
        int last = drawn.getTextHistoryCount();
        assertEquals(c.getString(R.string.elapsed), drawn.getDrawnTextEvent(last - 4).text);
        assertEquals(((BigInfoDataBox) run.screen.findViewById(R.id.elapsedDistance)).getValue().toString(),
                drawn.getDrawnTextEvent(last - 3).text);
        assertEquals(((BigInfoDataBox) run.screen.findViewById(R.id.elapsedTime)).getValue().toString(),
                drawn.getDrawnTextEvent(last - 2).text);
    }

    @Test
    public void liveViewGetsNoMoreImagesOnceThePluginServiceIsDestroyed() {
        install(LIVEVIEW);
        LiveViewHost host = new LiveViewHost();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LIVEVIEW + ".PLUGIN_SERVICE_V1").setPackage(LIVEVIEW), new ComponentName(LIVEVIEW, "Plugins"), host);
        // As on a phone, unbinding tells the service's own connection nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // No broadcast here: the plugin service is created and started directly.
        ServiceController<Kramer> plugin = Robolectric.buildService(Kramer.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        plugin.destroy();
        host.shown.clear();
        // Ten seconds of idling after destroy, more than the three it took to send images before,
        // bring no new image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(host.shown.isEmpty());
    }

    @Test
    public void liveViewPreferencesCommandOpensThePluginPreferences() {
        // The preferences command names the plugin and opens a screen that resolves to
        // JerryPreferences.
        c.sendBroadcast(new Intent("com.lanmelin.jerry.LAUNCHER").putExtra("CMD", "preferences")
                .putExtra("pluginName", c.getString(R.string.pluginname)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JerryPreferences.class.getName(), c.getPackageManager().resolveActivity(show, 0).activityInfo.name);
        PreferenceActivity preferences = Robolectric.buildActivity(JerryPreferences.class, show).setup().get();
        // Its plugin checkbox starts ticked.
        assertTrue(((CheckBoxPreference) preferences.findPreference("checkboxPlugin")).isChecked());
    }

    /** The watch host's broadcast, as the extension's receiver hands it to the extension service. */
    private void watchHostSends(String action, Intent extras) {
        c.sendBroadcast(new Intent(EXTENSION + action).putExtras(extras)
                .putExtra(ExtensionService.EXTRA_HOST_PACKAGE, SMARTWATCH));
        shadowOf(Looper.getMainLooper()).idle();
        if (extension == null) {
            extension = Robolectric.buildService(SmartWatchService.class).create();
        }
        // Each broadcast's started-service intent goes to the same service instance.
        extension.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the bottom middle of the watch screen (the down key) for a second. */
    private void longTouchDown() {
        long t = SystemClock.uptimeMillis();
        // Action 0 and then 1, with timestamps one second apart; x 64 is the middle of the
        // 128-wide display, and y 120 is near its bottom edge.
        for (int action = 0; action < 2; action++) {
            watchHostSends("CONTROL_TOUCH", new Intent().putExtra(EXTENSION + "TOUCH_ACTION", action)
                    .putExtra(EXTENSION + "X", 64).putExtra(EXTENSION + "Y", 120).putExtra(EXTENSION + "TIMESTAMP", t + 1000 * action));
        }
    }

    @Test
    public void smartWatchLongTouchOnTheDownKeyPausesTheWorkout() throws Exception {
        install(SMARTWATCH);
        // The host must be known with its display before REGISTER is sent.
        RegistrationAdapter.addHostApplication(SMARTWATCH, new HostApplicationInfo(new DeviceInfo(new DisplayInfo(128, 128))));
        watchHostSends("REGISTER", new Intent());
        // Registration names SmartWatchPreferences as the configuration screen.
        assertEquals("com.lanmelin.smartwatch.SmartWatchPreferences",
                RegistrationAdapter.getRegistration("com.lanmelin.smartwatch.key").getAsString("configurationActivity"));
        // CONTROL_START makes the control that shows images and takes touches.
        watchHostSends("CONTROL_START", new Intent());

        recordFromMainScreen();
        assertEquals(R.raw.jerry_no_licence, resourceOf(ControlExtension.getShownBitmap(SMARTWATCH)));
        longTouchDown();
        // Behind the no-licence screen the long touch does nothing, and the workout stays in
        // progress.
        assertEquals(c.getString(R.string.in_progress), status());

        // The control class is the one the extension service made for this watch.
        behindLicenceCheck(SmartWatchService.getCurrentControl().getClass(), "canvas");
        // With the canvas in place, the same long touch pauses the workout.
        longTouchDown();
        assertEquals(c.getString(R.string.paused), status());
    }

    private void liveKey(int state, long timeStamp) {
        // Key 1 with the given state and timestamp, idled so that the receiver handles it.
        c.sendBroadcast(new Intent(KEY + "KEY").putExtra(KEY + "id", 1).putExtra(KEY + "state", state)
                .putExtra(KEY + "timestamp", timeStamp));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void liveKeyPress() {
        // State 0 and then state 1 100 ms later make a short press.
        long t = SystemClock.elapsedRealtime();
        liveKey(0, t);
        liveKey(1, t + 100);
    }

    @Test
    public void liveKeyOpensTheAppThenStartsAndPausesAWorkout() {
        // With no screen open, a press starts LiveKeyStarter, which starts the main screen and
        // finishes at once.
        liveKeyPress();
        Intent starter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveKeyStarter.class.getName(), starter.getComponent().getClassName());
        LiveKeyStarter started = Robolectric.buildActivity(LiveKeyStarter.class, starter).create().get();
        assertTrue(started.isFinishing());
        Intent toMain = shadowOf(started).getNextStartedActivity();
        assertEquals(LanmeLin.class.getName(), toMain.getComponent().getClassName());
        LanmeLin main = Robolectric.buildActivity(LanmeLin.class, toMain).setup().get();

        // On the main screen a press opens the workout screen, run here from the intent the main
        // screen started, and a further press starts the workout.
        liveKeyPress();
        run = new WorkoutRun<>(GoalStartPortrait.class, shadowOf(main).getNextStartedActivity());
        liveKeyPress();
        assertTrue(Settings.isWorkoutInProgress(c));
        run.fix(20);
        assertEquals(c.getString(R.string.in_progress), status());

        // Holding the key down for a second of idling pauses the workout before the key is let go.
        liveKey(0, SystemClock.elapsedRealtime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WorkoutRun.waitFor(() -> status().equals(c.getString(R.string.paused)));
        liveKey(1, SystemClock.elapsedRealtime());
    }
}
