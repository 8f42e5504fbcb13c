/*
 * Settings screen for spoken workout notifications: whether they are on, whether they fire by
 * distance or by time, the interval, and which metrics are read out. onCreate loads each value
 * from Settings and attaches listeners that save a change as soon as it happens. It also builds a
 * preview sentence from fixed sample numbers. Two list dialogs fill the interval field with preset
 * values, and the interval is saved when the field's focus changes; finish saves the on/off flag,
 * the type and the interval once more. When the module check fails, the interval field, the time
 * type and every metric box except distance and time are disabled, and tapping them shows a toast.
 */
package com.lanmelin.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.SettingsVoice;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.Settings;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.util.tts.WorkoutToTextEx;

@SuppressWarnings("deprecation")
public class SettingsVoice_Workout extends SportyPalActivity implements
		View.OnClickListener {
	private static final String TAG = "SettingsVoice";
	
	/**
	 * Dialog ids passed to safelyShowDialog and resolved in onCreateDialog.
	 */
	private static final int SELECT_DISTANCE = 1;
	private static final int SELECT_TIME = 2;
	
	private CheckBox enabled;
	
	private RadioButton typeDistance;
	private EditText intervalText;

	private CheckBox distance, time, average, current, calories, avg_hr, curr_hr;
	/**
	 * Bit mask of the spoken metrics: 1 distance, 2 time, 4 average speed, 8 calories, 16 average
	 * heart rate, 32 current speed, 64 current heart rate.
	 */
	private int msgFormat;

	/**
	 * Fetched lazily, either in the checkbox listener or on the first preview click.
	 */
	private TextToSpeechVoicePlayer tts;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys refresh the shared volume bar in SettingsVoice before the key is handled
		// normally.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			SettingsVoice.volumeBar.refreshState();
		boolean ret = true;
		// If the default handling throws IllegalStateException, it is logged and ret stays true,
		// so the event counts as consumed.
		try {
			ret = super.onKeyDown(keyCode, event);
		} catch (IllegalStateException e){
			Log.w(TAG, "onKeyDown is throwing a fit - stopping the event here", e);
		}
		return ret;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the layout fails, the activity is already finishing and every field stays null;
		// finish checks for that.
		if (!safelySetContentView(R.layout.voice_settings_workout))
			return;
		final Settings settings = Settings.getInstance();
		final boolean subscribed = com.lanmelin.model.Module.isValid(3, this);
		final int metricDistance = settings.getMetricDistance(this);
		
		// Volume keys on this screen change the stream the speech player uses.
		setVolumeControlStream(TextToSpeechVoicePlayer.getInstance(getApplicationContext()).getStreamId());
		
		enabled = (CheckBox) findViewById(R.id.enabled);
		// Reads the "VN" preference directly and defaults to on.
		enabled.setChecked(getSharedPreferences("SPSettings", 0).getBoolean(
				"VN", true));
		
		typeDistance = (RadioButton) findViewById(R.id.distance_type);
		final RadioButton typeTime = (RadioButton) findViewById(R.id.time_type);
		intervalText = (EditText) findViewById(R.id.voice_metrics); 
		if (!subscribed) {
			intervalText.setEnabled(false);
			// Input type 0 keeps the soft keyboard from opening for the disabled field.
			intervalText.setInputType(0);
		}
		final int type = settings.getVoiceNotificationType(this);
		final RadioGroup selection = (RadioGroup) findViewById(R.id.type_selection);
		// Registered before the radio buttons are checked below, so the initial setChecked already
		// sets the unit label and saves the type.
		selection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.distance_type:
					((TextView) findViewById(R.id.voice_unit)).setText(metricDistance == 0 ? 
							R.string.distance_measure_unit : R.string.distance_measure_unit_imperial);
					break;
				case R.id.time_type:
					((TextView) findViewById(R.id.voice_unit)).setText(R.string.minutes);
					break;
				}
				saveType(settings);
			}
		});
		// Any type other than DISTANCE is shown as time. Time is stored in seconds and shown in
		// minutes, so 300 becomes "5.0".
		if (type == Settings.NOTIFICATION_TYPE.DISTANCE.ordinal()) {
			typeDistance.setChecked(true);
			intervalText.setText(Float.toString(settings.getNotificationDistance(this)));
		} else {
			typeTime.setChecked(true);
			intervalText.setText(Float.toString(settings.getNotificationTime(this) / 60f));
		}
		
		final Button previewBtn = (Button)findViewById(R.id.play_button);
		CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Rebuilds the whole mask from all seven boxes rather than from the one that
				// changed, so buttonView is never read and may be null.
				int newMsgFormat = 0;
				if (distance.isChecked()) newMsgFormat |= 1;
				if (time.isChecked()) newMsgFormat |= 2;
				if (average.isChecked()) newMsgFormat |= 4;
				if (current.isChecked()) newMsgFormat |= 32;
				if (calories.isChecked()) newMsgFormat |= 8;
				if (avg_hr.isChecked()) newMsgFormat |= 16;
				if (curr_hr.isChecked()) newMsgFormat |= 64;
				settings.setVoiceMessage(SettingsVoice_Workout.this, msgFormat = newMsgFormat);
				
				if (tts == null) tts = TextToSpeechVoicePlayer.getInstance(getApplicationContext());
				((TextView)findViewById(R.id.preview_text)).setText(WorkoutToTextEx.getInstance(getApplicationContext(), metricDistance).generateMessage(msgFormat, 3.48, 723, 12.3, 15.0, 60.0, Integer.valueOf(120), Integer.valueOf(130)));
				// With no metric selected the mask is 0, so there is nothing to play.
				previewBtn.setEnabled(msgFormat > 0);
			}
		};
		
		distance = (CheckBox)findViewById(R.id.distance);
		time = (CheckBox)findViewById(R.id.time);
		average = (CheckBox)findViewById(R.id.avg_speed);
		current = (CheckBox)findViewById(R.id.curr_speed);
		calories = (CheckBox)findViewById(R.id.calories);
		avg_hr = (CheckBox)findViewById(R.id.avg_heart_rate);
		curr_hr = (CheckBox)findViewById(R.id.curr_heart_rate);
		
		if (!subscribed) {
			final int toastId = settings.getRegistered(this) ? R.string.subscription_dialog_text : R.string.login_required;
			View.OnClickListener unsubscribedListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(SettingsVoice_Workout.this, toastId, Toast.LENGTH_LONG).show();
				}
			};
			// Disabled controls stay clickable so the toast can explain why they are unavailable.
			disableControl(R.id.time_type, unsubscribedListener);
			disableControl(average, unsubscribedListener);
			disableControl(current, unsubscribedListener);
			disableControl(calories, unsubscribedListener);
			disableControl(avg_hr, unsubscribedListener);
			disableControl(curr_hr, unsubscribedListener);
		}
		// The boxes are set before the listener is attached, so loading them does not save seven
		// times.
		msgFormat = settings.getVoiceMessage(this);
		distance.setChecked((msgFormat & 1) == 1);
		time.setChecked((msgFormat & 2) == 2);
		average.setChecked((msgFormat & 4) == 4);
		current.setChecked((msgFormat & 32) == 32);
		calories.setChecked((msgFormat & 8) == 8);
		avg_hr.setChecked((msgFormat & 16) == 16);
		curr_hr.setChecked((msgFormat & 64) == 64);
		distance.setOnCheckedChangeListener(changeListener);
		time.setOnCheckedChangeListener(changeListener);
		average.setOnCheckedChangeListener(changeListener);
		current.setOnCheckedChangeListener(changeListener);
		calories.setOnCheckedChangeListener(changeListener);
		avg_hr.setOnCheckedChangeListener(changeListener);
		curr_hr.setOnCheckedChangeListener(changeListener);
		// Called by hand once to fill the preview and the play button state for the loaded mask;
		// this also writes the mask back to Settings.
		changeListener.onCheckedChanged(null, true);
		
		intervalText.setOnClickListener(this);
		// Taps on both the interval field and the play button arrive in onClick.
		previewBtn.setOnClickListener((View.OnClickListener)this);
		
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				saveEnabled(settings);
			}
		});
		// Fires when focus is gained as well as lost, and saves using whichever type is selected
		// at that moment.
		intervalText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				saveMetrics(settings, typeDistance.isChecked() ? Settings.NOTIFICATION_TYPE.DISTANCE : Settings.NOTIFICATION_TYPE.TIME);
			}
		});
	}
	
	private void saveEnabled(Settings settings) {
		settings.setVoiceNotification(this, enabled.isChecked());
	}
	
	private Settings.NOTIFICATION_TYPE saveType(Settings settings) {
		// Only the distance button is checked; anything else counts as time.
		final Settings.NOTIFICATION_TYPE type = typeDistance.isChecked() ? Settings.NOTIFICATION_TYPE.DISTANCE : Settings.NOTIFICATION_TYPE.TIME; 
		settings.setVoiceNotificationType(this, type);
		return type;
	}
	
	private void saveMetrics(Settings settings, final Settings.NOTIFICATION_TYPE type) {
		// A time interval under one minute is raised to 1.0 before it is parsed.
		if (type == Settings.NOTIFICATION_TYPE.TIME) {
			dontAllowLess(intervalText);
		}
		float mVoiceMetrics;
		try {
			mVoiceMetrics = StringUtils.parseToFloat(intervalText.getText().toString());
		} catch (NumberFormatException e){
			Log.e(TAG, "Could not parse " + intervalText.getText().toString() + " as a number, restoring default", e);
			// Unparsable text falls back to 1 for distance or 10 minutes for time, and that value
			// is written back to the field.
			intervalText.setText(Float.toString(type == Settings.NOTIFICATION_TYPE.DISTANCE ? 1 : 10));
			mVoiceMetrics = type == Settings.NOTIFICATION_TYPE.DISTANCE ? 1 : 10;
		}
		// Time is stored as whole seconds, so 2.5 minutes becomes 150, and any fraction of a
		// second is truncated.
		if (type == Settings.NOTIFICATION_TYPE.DISTANCE)
			settings.setNotificationDistance(getApplicationContext(), mVoiceMetrics);
		else settings.setNotificationTime(getApplicationContext(), (int)(mVoiceMetrics*60));
	}
	
	@Override
	public void finish() {
		// enabled is null when the layout failed.
		if (enabled != null) {
			// saveType runs first so that saveMetrics receives the type matching the current radio
			// selection.
			final Settings settings = Settings.getInstance();
			saveEnabled(settings);
			saveMetrics(settings, saveType(settings));
		}
		super.finish();
	}
	
	private void disableControl(int id, View.OnClickListener l) {
		disableControl(findViewById(id), l);
	}
	/**
	 * setEnabled(false) would otherwise block clicks, so setClickable(true) keeps the listener
	 * receiving taps.
	 */
	private void disableControl(View control, View.OnClickListener l) {
		control.setEnabled(false);
		control.setOnClickListener(l);
		control.setClickable(true);
	}
	
	private void dontAllowLess(TextView v) {
		// Values below 1 and unparsable text both become the formatted 1.0, but only the below-1
		// case shows the constraint toast.
		final String defaultString = String.format("%.1f", 1d); 
		try {
			final double initial = StringUtils.parseToDouble(v.getText());
			if (initial < 1) {
				v.setText(defaultString);
				Toast.makeText(this, R.string.time_setting_constraint, Toast.LENGTH_LONG).show();
			}
		} catch(NumberFormatException e) {
			v.setText(defaultString);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.play_button:
			if (tts == null) {
				tts = TextToSpeechVoicePlayer.getInstance(this);
			}
			tts.playMessage(((TextView)findViewById(R.id.preview_text)).getText().toString());
			return;
		case R.id.voice_metrics:
			// The type that is currently selected decides which preset list is shown.
			safelyShowDialog(this.typeDistance.isChecked() ? SELECT_DISTANCE : SELECT_TIME);
			return;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal;
		switch (id) {
		case SELECT_DISTANCE:
			// List positions map to 0 → 0.5, 1 → 1, 2 → 2, 3 → 5 and 4 → 10; position 5 leaves the
			// field as it is.
			retVal = new AlertDialog.Builder(this).setItems(R.array.voice_distance_intervals, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					double distance = 0;
					switch (which) {
					case 0: distance = 0.5; break;
					case 1: distance = 1; break;
					case 2: distance = 2; break;
					case 3: distance = 5; break;
					case 4: distance = 10; break;
					default:
					}
					if (which != 5)
						intervalText.setText(Double.toString(distance));
					dialog.dismiss();
				}
			}).setTitle(R.string.distance).create();
			break;
		case SELECT_TIME:
			// List positions 0 to 3 map to 1, 2, 5 and 10 minutes; position 4 leaves the field as
			// it is.
			retVal = new AlertDialog.Builder(this).setItems(R.array.voice_time_intervals, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int time = 0;
					switch (which) {
					case 0: time = 1; break;
					case 1: time = 2; break;
					case 2: time = 5; break;
					case 3: time = 10; break;
					default:
					}
					if (which != 4)
						intervalText.setText(Integer.toString(time));
					dialog.dismiss();
				}
			}).setTitle(R.string.minutes).create();
			break;
		// Unknown ids are passed on to the superclass.
		default: retVal = super.onCreateDialog(id); 
		}
		return retVal;
	}
}
