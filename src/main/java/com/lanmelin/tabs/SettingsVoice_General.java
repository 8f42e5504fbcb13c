/*
 * Shows the general voice settings and saves each change to Settings as soon as it happens.
 * onCreate loads stored values into two check boxes, the end-statistics radio group and three
 * notification-mode radio buttons, then attaches listeners. Each check box and the end-stats group
 * save their own setting. The three mode buttons are handled by hand: every change goes through
 * onCheckedChanged(RadioGroup, int), which leaves exactly one of them checked and saves its index.
 * finish stores everything again, and three help buttons open dialogs explaining the modes.
 */
package com.lanmelin.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanmelin.R;
import com.lanmelin.SettingsVoice;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.Settings;
import com.lanmelin.view.OnViewDidSomethingListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsVoice_General extends SportyPalActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	private static final int VOICE_SETTINGS_FULL_HELP = 1;
	private static final int VOICE_SETTINGS_PARTIAL_HELP = 2;
	private static final int VOICE_SETTINGS_SIMPLE_HELP = 3;
	private CheckBox hrZoneNotifications;
	private CheckBox systemNotifications;
	private RadioGroup endStatsSelection;
	/**
	 * Routes a change on any of the three mode buttons to onCheckedChanged(RadioGroup, int), with
	 * a null group and the button's id as checkedId; the new checked state itself is not read.
	 */
	private final CompoundButton.OnCheckedChangeListener buttonChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			SettingsVoice_General.this.onCheckedChanged(null, compoundButton.getId());
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys change the notification stream selected in onCreate, so the shared
			// volume bar is refreshed to match.
			SettingsVoice.volumeBar.refreshState();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (safelySetContentView(R.layout.voice_settings_general))
		{
			hrZoneNotifications = (CheckBox) findViewById(R.id.hr_zone_notifications);
			// Stored values live in the private SPSettings preferences; both check boxes default
			// to checked when nothing is stored.
			hrZoneNotifications.setChecked(getSharedPreferences("SPSettings", 0).getBoolean("zone_notify", true));
			systemNotifications = (CheckBox) findViewById(R.id.system_notifications);
			systemNotifications.setChecked(getSharedPreferences("SPSettings", 0).getBoolean("system_voice", true));
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
			int buttonID = 0;
			// The stored end-stats level 0, 1 or 2 selects off, basic or full, with basic as the
			// default.
			switch (getSharedPreferences("SPSettings", 0).getInt("read_end_stats", 1)) {
				case 0:
					buttonID = R.id.stats_off;
					break;
				case 1:
					buttonID= R.id.stats_basic;
					break;
				case 2:
					buttonID= R.id.stats_full;
					break;
			}
			RadioButton selectedButton = (RadioButton)findViewById(buttonID);
			selectedButton.setChecked(true);
		}
		else
		{
			// Leaves before any listener is attached, since none of the views exist.
			return;
		}

		endStatsSelection = (RadioGroup) findViewById(R.id.end_stats_selection);

		// Modes 0, 1 and 2 check the full, separate-streams and simple buttons, the same order
		// idToConstant uses when saving.
		switch (Settings.getVoiceNotificationMode(this)) {
			case 0:
				((RadioButton)findViewById(R.id.voice_settings_full)).setChecked(true);
				break;
			case 1:
				((RadioButton)findViewById(R.id.voice_settings_separate_streams)).setChecked(true);
				break;
			case 2:
				((RadioButton)findViewById(R.id.voice_settings_simple)).setChecked(true);
				break;
		}

		// Listeners go on only after the stored state is applied, so loading does not trigger
		// saves.
		hrZoneNotifications.setOnCheckedChangeListener(this);
		systemNotifications.setOnCheckedChangeListener(this);
		toNotificationModeButtons(new OnViewDidSomethingListener() {
			@Override
			public void onDidSomething(View view) {
				((RadioButton)view).setOnCheckedChangeListener(buttonChange);
			}
		});

		endStatsSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				saveEndStats(checkedId);
			}
		});

		View.OnClickListener helpButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.voice_settings_full_help:
						safelyShowDialog(VOICE_SETTINGS_FULL_HELP);
						break;
					case R.id.voice_settings_separate_streams_help:
						safelyShowDialog(VOICE_SETTINGS_PARTIAL_HELP);
						break;
					case R.id.voice_settings_simple_help:
						safelyShowDialog(VOICE_SETTINGS_SIMPLE_HELP);
						break;
				}
			}
		};
		findViewById(R.id.voice_settings_full_help).setOnClickListener(helpButtonClick);
		findViewById(R.id.voice_settings_separate_streams_help).setOnClickListener(helpButtonClick);
		findViewById(R.id.voice_settings_simple_help).setOnClickListener(helpButtonClick);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		String msg;
		switch (id)
		{
			case VOICE_SETTINGS_FULL_HELP:
				msg = getString(R.string.voice_settings_full_help);
				break;
			case VOICE_SETTINGS_PARTIAL_HELP:
				msg = getString(R.string.voice_settings_separate_streams_help);
				break;
			case VOICE_SETTINGS_SIMPLE_HELP:
				msg = getString(R.string.voice_settings_simple_help);
				break;
			default:
				return super.onCreateDialog(id);
		}

		// One cancelable dialog per help id, titled with the help string; unknown ids go to the
		// superclass.
		return new AlertDialog.Builder(this).setTitle(R.string.help).setMessage(msg).setCancelable(true).create();
	}

	private void saveEndStats(int checkedId) {
		switch (checkedId) {
			case R.id.stats_off:
				Settings.setReadStats(this, 0);
				break;
			case R.id.stats_basic:
				Settings.setReadStats(this, 1);
				break;
			case R.id.stats_full:
				Settings.setReadStats(this, 2);
				break;
		}
	}

	private void saveHrZone() {
		Settings.getInstance().setVoiceNotifyHRZone(getApplicationContext(), hrZoneNotifications.isChecked());
	}

	private void saveSystemMsgs() {
		Settings.setSystemMessages(getApplicationContext(), systemNotifications.isChecked());
	}

	private void saveRestoreStream() {
		Settings.setVoiceNotificationMode(this, idToConstant(getCheckedRadioButtonID()));
	}

	/**
	 * Returns the first checked mode button in full, separate-streams, simple order, or -1 when
	 * none is checked.
	 */
	private int getCheckedRadioButtonID() {
		for (int buttonID : new int[] {
				R.id.voice_settings_full,
				R.id.voice_settings_separate_streams,
				R.id.voice_settings_simple
		}) {
			if (((RadioButton)findViewById(buttonID)).isChecked()) {
				return buttonID;
			}
		}
		return -1;
	}

	private static int idToConstant(int radioButtonID) {
		switch (radioButtonID) {
			case R.id.voice_settings_full:
				return 0;
			case R.id.voice_settings_separate_streams:
				return 1;
			case R.id.voice_settings_simple:
				return 2;
			default:
				// The -1 from getCheckedRadioButtonID lands here, so a state with no checked
				// button is saved as mode 0.
				return 0;
		}
	}
	
	@Override
	public void finish() {
		// Saves everything once more, so state changed while listeners were detached is also
		// stored. hrZoneNotifications is null when the layout failed.
		if (hrZoneNotifications != null) {
			saveHrZone();
			saveSystemMsgs();
			saveEndStats(endStatsSelection.getCheckedRadioButtonId());
			saveRestoreStream();
		}
		super.finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean b) {
		switch (checkBox.getId()) {
			case R.id.hr_zone_notifications:
				saveHrZone();
				break;

			case R.id.system_notifications:
				saveSystemMsgs();
				break;
		}
	}

	/**
	 * Reached only through buttonChange, since the end-stats group has its own listener; e.g.
	 * tapping separate streams while full is checked unchecks full and saves mode 1.
	 */
	@Override
	public void onCheckedChanged(@Nullable RadioGroup radioGroup, final int checkedId) {
		// Listeners are detached first so unchecking the other buttons does not call back into
		// this method; they are reattached after all three are set.
		toNotificationModeButtons(new OnViewDidSomethingListener() {
			@Override
			public void onDidSomething(View view) {
				((RadioButton)view).setOnCheckedChangeListener(null);
			}
		});
		toNotificationModeButtons(new OnViewDidSomethingListener() {
			@Override
			public void onDidSomething(View view) {
				((RadioButton)view).setChecked(checkedId == view.getId());
			}
		});
		toNotificationModeButtons(new OnViewDidSomethingListener() {
			@Override
			public void onDidSomething(View view) {
				((RadioButton)view).setOnCheckedChangeListener(buttonChange);
			}
		});

		saveRestoreStream();
	}

	/**
	 * Runs the callback on the three mode buttons in the same fixed order as
	 * getCheckedRadioButtonID.
	 */
	private void toNotificationModeButtons(@NotNull OnViewDidSomethingListener something) {
		for (int buttonID : new int[] {
				R.id.voice_settings_full,
				R.id.voice_settings_separate_streams,
				R.id.voice_settings_simple
		}) {
			something.onDidSomething(findViewById(buttonID));
		}
	}

}
