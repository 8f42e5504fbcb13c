package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The phone has a pressure sensor; the test plays it and the GPS. */
@RunWith(RobolectricTestRunner.class)
public class BarometerTest {
    @Rule
    public final WebServerRule server = new WebServerRule();
    private final Context c = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    @Before
    public void phoneWithBarometer() {
        shadowOf(sensors).addSensor(barometer);
        WorkoutRun.gpsOn();
    }

    /** A reading as the system delivers it: a change of accuracy is reported before the value. */
    private void pressure(float hPa) {
        for (SensorEventListener l : shadowOf(sensors).getListeners()) {
            l.onAccuracyChanged(barometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer)
                .setValues(new float[] {hPa}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    /** Opens the barometer settings from the settings screen and taps Preview. */
    private TextView preview() {
        SettingsEdit settings = Robolectric.buildActivity(SettingsEdit.class).setup().get();
        settings.findViewById(R.id.barometer).performClick();
        AltitudeSettingsEdit altitude = Robolectric.buildActivity(AltitudeSettingsEdit.class, StartTest.nextScreen()).setup().get();
        altitude.findViewById(R.id.preview_btn).performClick();
        return (TextView) altitude.findViewById(R.id.preview_text);
    }

    /** A second on, a GPS fix where the lookup's table has a surveyed height of 295 m. */
    private void fix(double gpsAltitude) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(46.0514);
        fix.setLongitude(14.506);
        fix.setAltitude(gpsAltitude);
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void pressureGivesTheAltitudeCalibratedByTheElevationLookup() throws Exception {
        TextView preview = preview();
        fix(310);
        WebServerRule.idleUntil(() -> {
            pressure(1000);
            return preview.getText().toString().equals("295.0 m");
        });
        // 990 hPa is 84.4 m higher.
        pressure(990);
        assertEquals("379.4 m", preview.getText().toString());
    }

    @Test
    public void lookupFarFromTheGpsAltitudeFallsBackToFiveGpsFixes() throws Exception {
        TextView preview = preview();
        pressure(1000);
        fix(1000);
        // 705 m from the GPS altitude: the lookup is refused, and five fixes calibrate instead.
        WebServerRule.idleUntil(() -> {
            fix(1000);
            pressure(1000);
            return preview.getText().toString().equals("1000.0 m");
        });
    }
}
