/*
 * Edits the altitude settings (barometer use, GPS and internet assist, and a manual offset) and
 * previews the resulting altitude live. onCreate fills the views from the AltitudeSettings
 * singleton. The barometer choice is saved as soon as it changes, the assist flags are saved when
 * a preview starts and again on finish, and the offset is saved only on finish. A preview reads
 * either the barometric controller or raw GPS fixes, adds the offset captured at that moment, and
 * shows the result through displayValue in the user's distance unit. finish and onDestroy
 * unregister whichever source is running.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.model.AltitudeSettings;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;

public class AltitudeSettingsEdit extends SportyPalActivity {
	private AltitudeSettings settings;
	private CheckBox useOffset;
	/**
	 * Offset in meters, captured when a preview starts; both preview listeners add it to each
	 * reading, so editing the field later has no effect until the preview is restarted.
	 */
	private double lastOffset;
	private LocationManager locationManager;
	/**
	 * Index into the Units arrays, used both for the meter conversion factor and for the unit
	 * label.
	 */
	private int metricDistance;
	private TextView previewText;
	private BarometricAltitudeController barometricController;
	private static final String TAG = "AltitudeSettingsEdit";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// If the layout cannot be set, settings stays null, so finish later skips saving.
		if( !safelySetContentView(R.layout.altitude_settings) )
			return;

		settings = AltitudeSettings.getInstance(getApplicationContext());

		metricDistance = Settings.getInstance().getMetricDistance( this );

		final LinearLayout gpsAssistedLayout = (LinearLayout) findViewById( R.id.pressure_sensor_inner_area );
		final CheckBox barometer = ((CheckBox) findViewById( R.id.barometer ));
		barometer.setChecked(settings.useBarometer());
		// The inner assist area is first shown or hidden to match the stored choice; the listener
		// below keeps it in step with the checkbox after that.
		gpsAssistedLayout.setVisibility(settings.useBarometer() ? View.VISIBLE : View.GONE);
		barometer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					gpsAssistedLayout.setVisibility(View.VISIBLE);
				else
					gpsAssistedLayout.setVisibility(View.GONE);
				settings.setUseBarometer(isChecked);
			}
		});

		((TextView) findViewById( R.id.offset )).setText(
			String.valueOf( (int) Math.round( settings.getOffset() * Units.METER_TO_FEET[metricDistance] )) );

		useOffset = (CheckBox) findViewById(R.id.use_offset );
		// Registered before setChecked below, so restoring the stored state can enable or disable
		// the offset field through this listener.
		useOffset.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById( R.id.offset ).setEnabled( isChecked );
			}
		});
		useOffset.setChecked( settings.isOffsetEnabled() );

		((CheckBox) findViewById( R.id.internet_assisted )).setChecked(settings.useInternetAssist());
		((CheckBox) findViewById( R.id.gps_assisted )).setChecked(settings.useGPSAssist());
		// All five help buttons share one listener, which uses the button's view ID as the dialog
		// ID; onCreateDialog maps each ID to a title and a message.
		findViewById( R.id.gps_assisted_help ).setOnClickListener(helpListener);
		findViewById( R.id.barometer_help ).setOnClickListener(helpListener);
		findViewById( R.id.offset_help ).setOnClickListener(helpListener);
		findViewById( R.id.preview_help ).setOnClickListener(helpListener);
		findViewById( R.id.internet_assisted_help ).setOnClickListener(helpListener);


		((TextView) findViewById(R.id.unit)).setText( Units.ALTITUDE[metricDistance] );

		// On devices without a pressure sensor, the whole barometer section is hidden.
		if (!BarometricAltitudeController.hasSensor(getApplicationContext()))
			findViewById( R.id.pressure_sensor_area ).setVisibility(View.GONE);


		previewText = (TextView) findViewById( R.id.preview_text );
		findViewById( R.id.preview_btn ).setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				previewText.setText( R.string.Please_wait_string );

				// Stops any running preview source before starting another one, so repeated taps
				// do not leave several listeners delivering readings.
				if (locationManager != null)
					locationManager.removeUpdates( fullGPSListener );

				if( barometricController != null )
					barometricController.release();

				// The offset is snapshotted in meters; an unchecked box previews raw readings with
				// an offset of 0.
				lastOffset =
					useOffset.isChecked()
						?	getOffset()
						:	0.0;

				if (barometer.isChecked()) {
					// Stores the current assist choices before the barometric preview starts.
					settings.setUseInternetAssist(((CheckBox) findViewById( R.id.internet_assisted )).isChecked());
					settings.setUseGPSAssist(((CheckBox) findViewById( R.id.gps_assisted )).isChecked());

					barometricController = BarometricAltitudeController.getInstance(getApplicationContext());
					barometricController.registerListener(new BarometricAltitudeController.OnAltitudeChangedListener() {
						@Override
						public void onAltitudeChanged(double altitude, double pressure) {
							displayValue(lastOffset + altitude);
						}
					});
				} else {
					if (locationManager == null)
						locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					previewText.setText( R.string.initializingGPS_title );
					// A minimum time and distance of 0 asks for every GPS fix, so the preview
					// updates as often as fixes arrive.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fullGPSListener);
				}
			}
		});
	}

	@Override
	public void finish() {
		if (locationManager != null)
			locationManager.removeUpdates( fullGPSListener );
		if( barometricController != null )
			barometricController.release();
		if (settings != null) {
			// The typed offset is stored only when setOffsetEnabled returns true.
			if( settings.setOffsetEnabled( useOffset.isChecked() ))
				settings.setOffset( (float) getOffset() );
			settings.setUseGPSAssist(((CheckBox) findViewById( R.id.gps_assisted )).isChecked());
			settings.setUseInternetAssist(((CheckBox) findViewById( R.id.internet_assisted )).isChecked());
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates( fullGPSListener );
		// Cleared after release so the field no longer refers to the controller.
		if( barometricController != null ) {
			barometricController.release();
			barometricController = null;
		}
		super.onDestroy();
	}

	/**
	 * Converts the field's text from display units to meters by dividing by the unit factor;
	 * onCreate applies the inverse and rounds. For example, with a factor of 2, entering 50 gives
	 * 25.0 m. Empty text or text that does not parse gives 0 and is logged.
	 */
	private double getOffset() {
		double result = 0;

		String value = ((TextView) findViewById( R.id.offset )).getText().toString().trim();
		if( value.length() > 0 )
			try {
				 result = Double.parseDouble( value ) / Units.METER_TO_FEET[metricDistance];
			} catch( NumberFormatException e ) {
				Log.e(TAG, "Cannot parse " + value + " as a number, setting to 0" );
			}
		else
			Log.w(TAG, "No offset specified, setting to 0" );
		return result;
	}

	/**
	 * Converts meters to display units and formats the value to one decimal place with the unit
	 * label; for example, 123.46 with a factor of 1 shows "123.5" followed by the label.
	 */
	private void displayValue(double result) {
		previewText.setText( String.format( "%.1f %s",
			result * Units.METER_TO_FEET[metricDistance],
			Units.ALTITUDE[metricDistance] ));
	}

	/**
	 * Only altitude matters for the preview, so the status and provider callbacks do nothing.
	 */
	private final LocationListener fullGPSListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onLocationChanged( Location location ) {
			displayValue( location.getAltitude() + lastOffset );
		}
	};
	
	private final View.OnClickListener helpListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			safelyShowDialog( v.getId() );
		}
	};	
	
	/**
	 * Dialog IDs here are the help buttons' view IDs; any other ID is handed to the superclass.
	 */
	protected Dialog onCreateDialog( int id ) {
		int title;
		int msg;
		switch( id ) {
			case R.id.gps_assisted_help:
				title = R.string.gps_assisted;
				msg = R.string.gps_assisted_help;
				break;
			case R.id.barometer_help:
				title = R.string.use_barometer;
				msg = R.string.barometer_help;
				break;
			case R.id.offset_help:
				title = R.string.use_offset;
				msg = R.string.offset_help;
				break;
			case R.id.preview_help:
				title = R.string.Preview_string;
				msg = R.string.preview_help;
				break;
			case R.id.internet_assisted_help:
				title = R.string.internet_assisted;
				msg = R.string.internet_assisted_help;
				break;
			default:
				return super.onCreateDialog( id );
		}
		return new AlertDialog.Builder( this )
			.setTitle( title )
			.setMessage( msg )
			.create();
	}
}
