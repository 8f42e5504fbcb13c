/*
 * Produces altitude from the barometric pressure sensor as the standard-atmosphere altitude plus a
 * calibration offset. It is a singleton, created lazily from a Context. Depending on settings,
 * calibration either looks up the ground altitude for one location fix through AltitudeService, or
 * averages five GPS fixes against the sensor altitude. With neither assist enabled, the controller
 * counts as calibrated at once with a zero offset. Pressure readings reach the external listener
 * only after calibration. release() must be called to unregister both sensor and location
 * listeners and drop the singleton.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanmelin.model.AltitudeSettings;
import com.lanmelin.util.AltitudeService;

public class BarometricAltitudeController {
	private static final String TAG                 = "BarometricAltitudeController";
	private static final int    CALIBRATION_POINTS  = 5;

	public interface OnAltitudeChangedListener {
		void onAltitudeChanged(double altitude, double pressure);
	}

	private static BarometricAltitudeController instance;
	/**
	 * Counts GPS fixes down from CALIBRATION_POINTS and doubles as the buffer index for each fix.
	 */
	private int countdown = CALIBRATION_POINTS;
	private final double[] gpsAltBuffer = new double[CALIBRATION_POINTS];
	private final double[] sensorAltBuffer = new double[CALIBRATION_POINTS];
	private double baseOffset;
	private boolean calibrated;
	private boolean useGpsAssist;
	private boolean hasSensorData;
	private int lastAccuracy;
	private float lastPressure;
	private final SensorManager sensorManager;
	private Sensor pressureSensor;
	private LocationManager lm;
	private OnAltitudeChangedListener extListener;
	private final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// lastAccuracy starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so readings are
			// ignored until onAccuracyChanged reports another accuracy.
			hasSensorData = lastAccuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
			if (hasSensorData) {
				lastPressure = event.values[0];
				// The pressure is stored even before calibration, but hasSensorData and listener
				// calls wait until calibrated is true.
				hasSensorData = calibrated;
				if (hasSensorData && extListener != null) {
					extListener.onAltitudeChanged(getAltitude(), lastPressure);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			lastAccuracy = accuracy;
		}
	};

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Location assist to correct the altitude based on the GPS altitude
			--countdown;
			if (countdown <= 0) {
				lm.removeUpdates(this); // we don't need to know more now.
			}
			if (countdown >= 0) { // updates arriving after removal are not buffered
				gpsAltBuffer[countdown] = location.getAltitude();
				// The sensor altitude includes the current baseOffset, which is 0 before any
				// calibration.
				sensorAltBuffer[countdown] = getAltitude();
			}
			if (countdown <= 0) {
				double gpsAlt = 0, sensorAlt = 0;
				for (int i = 0; i < CALIBRATION_POINTS; ++i) {
					gpsAlt += gpsAltBuffer[i];
					sensorAlt += sensorAltBuffer[i];
				}
				gpsAlt /= CALIBRATION_POINTS;
				sensorAlt /= CALIBRATION_POINTS;
				// The offset becomes mean GPS minus mean sensor altitude: means of 120 m and 100 m
				// give +20 m.
				calculateBaseOffset(sensorAlt, gpsAlt);
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}
	};

	private final LocationListener internetListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			// Only the first fix is used, so one altitude lookup is made.
			lm.removeUpdates(this);
			// The lookup runs off the UI thread; onPostExecute runs back on the UI thread to
			// update the calibration.
			new AsyncTask<Double, Void, Double>() {
				@Override
				protected Double doInBackground(Double... params) {
					return AltitudeService.getAltitudeEarthTools(params[0], params[1]);
				}

				@Override
				protected void onPostExecute(Double altitude) {
					super.onPostExecute(altitude);
					// The looked-up altitude is checked against the fix's own GPS altitude before
					// it is trusted.
					if (AltitudeService.isValidAltitude(altitude, location.getAltitude())) {
						// Uses the pressure last seen when the lookup returns, not when the fix
						// arrived.
						calculateBaseOffset(pressureToAltitude(lastPressure), altitude);
					} else if (useGpsAssist) {
						// Falls back to five-fix GPS averaging when GPS assist is also enabled;
						// otherwise calibrated is set while the offset stays 0.
						startGPSBasedCalibration();
					} else {
						// set to calibrated, albeit incorrect
						calibrated = true;
					}
				}

			}.execute(Double.valueOf(location.getLongitude()), Double.valueOf(location.getLatitude()));
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}
	};

	private BarometricAltitudeController(Context c) {
		sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		// Without a pressure sensor nothing is registered, lm stays null and calibrated stays
		// false.
		if (sensorManager.getSensorList(Sensor.TYPE_PRESSURE).size() > 0) {
			pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			AltitudeSettings settings = AltitudeSettings.getInstance(c);
			boolean useInternetAssist = settings.useInternetAssist();
			useGpsAssist = settings.useGPSAssist();
			// Calibrated from the start only when neither assist setting is on.
			calibrated = !(useInternetAssist || useGpsAssist);
			try {
				sensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_UI);
				lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
				if (useInternetAssist) { // take precedence over GPS assist
					// Location assist to correct the altitude based on the Internet altitude.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000, // Minimum time between updates
							0, // Minimum distance between updates
							internetListener);
				} else if (useGpsAssist) {
					// Internet assist, when enabled, takes this branch's place.
					startGPSBasedCalibration();
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "Unable to register listener for sensor " + pressureSensor.getName(), e);
			}
		}
	}

	private void calculateBaseOffset(double altitudeFromSensor, double altitudeFromLocation) {
		baseOffset = altitudeFromLocation - altitudeFromSensor;
		calibrated = true;
	}

	private void startGPSBasedCalibration() {
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, // Minimum time between updates
				0, // Minimum distance between updates
				gpsListener);
	}

	/**
	 * Not synchronized. The Context is used only on first creation, and later contexts are ignored
	 * until release() clears the instance.
	 */
	public static BarometricAltitudeController getInstance(Context c) {
		if (instance == null) {
			instance = new BarometricAltitudeController(c);
		}
		return instance;
	}

	public static boolean hasSensor(Context c){
		return ((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_PRESSURE).size() > 0;
	}
	public boolean hasSensorData(){
		return hasSensorData;
	}

	public double getAltitude() {
		// At 1013.25 hPa the formula gives 0 m, so the result is just baseOffset.
		return pressureToAltitude(lastPressure) + baseOffset;
	}

	private static double pressureToAltitude(double pressure) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		}
		// Standard atmosphere barometric formula in feet, converted to metres
		final double STANDARD_PRESSURE_HPA = 1013.25;
		final double FACTOR = 0.190284;
		// Height in feet times 0.3048. For 900 hPa: (900/1013.25)^0.190284 ≈ 0.9777, and (1 −
		// 0.9777) × 145366.45 ≈ 3242 ft ≈ 988 m.
		return 0.3048
				* (1.0 - Math.pow(pressure / STANDARD_PRESSURE_HPA, FACTOR))
				* 145366.45;
	}

	/**
	 * Holds a single listener; a new call replaces the old one, and null stops notifications.
	 */
	public void registerListener(OnAltitudeChangedListener listener) {
		this.extListener = listener;
	}

	public void release() {
		try {
			sensorManager.unregisterListener(listener, pressureSensor);
		} catch (NullPointerException e) {
			Log.w(TAG, "Could not unregister listener", e);
		}
		if (lm != null) {
			lm.removeUpdates(internetListener);
			lm.removeUpdates(gpsListener);
		}
		// Clearing the singleton makes the next getInstance build a fresh controller that
		// recalibrates.
		instance = null;
	}
}
