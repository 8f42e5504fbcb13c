package com.lanmelin.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lanmelin.R;
import com.lanmelin.SettingsVoice;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.Settings;
import com.lanmelin.model.voice.WorkoutVoiceNotification;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

/**
 * Goal voice tab: goal announcements on or off, and the step of goal progress, in percent,
 * between two announcements. Changes are saved at once and again in finish.
 */
public class SettingsVoice_Goal extends SportyPalActivity implements View.OnClickListener {
	private static final String TAG = "SettingsVoice";

	private static final int SELECT_PERCENTAGE = 1;

	private CheckBox enabled;
	private EditText intervalText;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			SettingsVoice.volumeBar.refreshState();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!safelySetContentView(R.layout.voice_settings_goal))
			return;
		final Settings settings = Settings.getInstance();

		// Goal announcements play on the same stream as the workout ones.
		setVolumeControlStream(TextToSpeechVoicePlayer.getInstance(getApplicationContext()).getStreamId());

		// The stored choice itself, not getGoalNotification, which is also off while all voice is off.
		enabled = (CheckBox) findViewById(R.id.enabled);
		enabled.setChecked(getSharedPreferences("SPSettings", 0).getBoolean("goal_notify", true));
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveEnabled(settings);
			}
		});

		intervalText = (EditText) findViewById(R.id.goal_metrics);
		intervalText.setText(Float.toString(settings.getNotificationPercentage(this)));
		intervalText.setOnClickListener(this);
		intervalText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				savePercentage(settings);
			}
		});
	}

	private void saveEnabled(Settings settings) {
		settings.setGoalNotification(this, enabled.isChecked());
	}

	/**
	 * A step under 1%, or text that does not parse, is reset to the default step.
	 */
	private void savePercentage(Settings settings) {
		float percent;
		try {
			percent = StringUtils.parseToFloat(intervalText.getText().toString());
		} catch (NumberFormatException e) {
			Log.e(TAG, "Could not parse " + intervalText.getText().toString() + " as a number, restoring default", e);
			percent = 0;
		}
		if (percent < 1) {
			percent = WorkoutVoiceNotification.DEFAULT_PCT;
			intervalText.setText(Float.toString(percent));
		}
		settings.setNotificationPercentage(getApplicationContext(), percent);
	}

	@Override
	public void finish() {
		// enabled is null when the layout failed.
		if (enabled != null) {
			final Settings settings = Settings.getInstance();
			saveEnabled(settings);
			savePercentage(settings);
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goal_metrics)
			safelyShowDialog(SELECT_PERCENTAGE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != SELECT_PERCENTAGE)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this).setItems(R.array.voice_goal_intervals, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices must match voice_goal_intervals; index 5 leaves the value unchanged.
				final int[] percents = {5, 10, 20, 25, 50};
				if (which < percents.length)
					intervalText.setText(Float.toString(percents[which]));
				dialog.dismiss();
			}
		}).setTitle(R.string.notify_me_every).create();
	}
}
