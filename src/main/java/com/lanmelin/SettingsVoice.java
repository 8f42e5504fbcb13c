/*
 * Voice-notification settings screen: a master on/off checkbox saved straight to Settings, a
 * volume bar with a live percentage label, a help button, and three tabs that each host a separate
 * settings activity. Leaving the screen with voice enabled does not close it at once. finish()
 * first launches the platform's text-to-speech data check, and onActivityResult closes the screen
 * only when voices are present. Otherwise it logs the reason and shows the install dialog, leaving
 * the screen open. The volume bar is kept in a static field, which onDestroy clears only when it
 * still belongs to this instance.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmelin.model.Settings;
import com.lanmelin.tabs.SettingsVoice_General;
import com.lanmelin.tabs.SettingsVoice_Goal;
import com.lanmelin.tabs.SettingsVoice_Workout;
import com.lanmelin.tabs.SportyPalTabActivity;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.NaggingDialog;
import com.lanmelin.view.VoiceVolumeBar;

public class SettingsVoice extends SportyPalTabActivity implements View.OnClickListener {

	/**
	 * Static, so it outlives this instance unless onDestroy clears it; reassigned by each onCreate
	 * whose layout inflates.
	 */
	public static VoiceVolumeBar volumeBar;
	private static final int INSTALL_VOICE = 0;
	/**
	 * Request code for the text-to-speech voice check that finish() starts and onActivityResult
	 * matches.
	 */
	private static final int VOICE_CHECK_CODE = 52;
	private static final int HELP_DIALOG = 3;
	
	private CheckBox allEnabled;
	private TextView volumeLbl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Everything below needs the inflated layout, so it is skipped when inflation fails.
		if (safelySetContentView(R.layout.voice_settings)) {
			final Settings s = Settings.getInstance();
			volumeBar = (VoiceVolumeBar)findViewById(R.id.volume_bar);
			
			allEnabled = (CheckBox)findViewById(R.id.all_enabled);
			allEnabled.setChecked(s.isVoiceEnabled(this));
			// Each toggle is written to Settings immediately, so there is no separate save step;
			// finish() reads the checkbox itself.
			allEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
					s.setVoiceEnabled(SettingsVoice.this, isChecked);
				}
			});
			
			final TabHost tabHost = getTabHost();
			try {
				tabHost.addTab(tabHost
						.newTabSpec("workout")
						.setIndicator(getString(R.string.workout))
						.setContent(new Intent(this, SettingsVoice_Workout.class)));
			    
				tabHost.addTab(tabHost
						.newTabSpec("general")
						.setIndicator(getString(R.string.General_string))
						.setContent(new Intent(this, SettingsVoice_General.class)));
			    
			    tabHost.addTab(tabHost
			    		.newTabSpec("goal")
			    		.setIndicator(getString(R.string.goal))
			    		.setContent(new Intent(this, SettingsVoice_Goal.class)));
			    
			    volumeLbl = (TextView)findViewById(R.id.notification_volume_lbl);
			    // Initial label from the bar's current position, e.g. progress 37 of max 50 gives
			    // round(3700 / 50.0) = 74, shown as "74%".
			    volumeLbl.setText(Integer.toString((int)Math.round(100 * volumeBar.getProgress() / (double)volumeBar.getMax())) + "%");
			    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {
						// Same percentage as above, recomputed on every change, whether made by
						// the user or by code.
						volumeLbl.setText(Integer.toString((int)Math.round(100 * (progress) / (double)seekBar.getMax())) + "%");
					}
				});
			
			    findViewById(R.id.help_btn).setOnClickListener(this);
			} catch (InflateException ex) {
				ViewUtils.handleContentViewException(this, ex);
				finish();
			}
		}
	}
	
	@Override
	public void finish() {
		// allEnabled is null when the layout failed to inflate, so finishing then goes straight to
		// super.finish().
		if (allEnabled != null && allEnabled.isChecked()) {
			// if the user has enabled voice notifications, do some more checking
			 new AsyncTask<Void, Void, Void>() {
				// No background work is done; the task only makes onPostExecute start the voice
				// check on the UI thread.
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// The activity stays open until onActivityResult receives the answer to
						// this request.
						startActivityForResult(TextToSpeechVoicePlayer.getVoiceCheckIntent(), VOICE_CHECK_CODE);
					} catch (ActivityNotFoundException ex) {
						// if the TTS engine cannot be launched, the package is probably damaged 
						// nothing to do but to dismiss the activity
						Log.w("SettingsVoice", "TTS activity seems to be missing", ex);
						SettingsVoice.super.finish();
					}
				}
			}.execute();
		} else {
			super.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the voice-check request is handled here; every result, handled or not, is passed to
		// super afterwards.
		switch (requestCode) {
		case VOICE_CHECK_CODE:
			if (TextToSpeechVoicePlayer.hasVoice(resultCode)) {
				// there are voices - return
				super.finish();
			} else {
				// voices do not exist or require the installation,
				// show the confirmation dialog
				String logMsg = "TTS engine not found: ";
				// Maps the check's result code to a log reason, e.g. -2 logs "TTS engine not
				// found: missing data"; unlisted codes are appended as numbers.
				switch (resultCode) {
				case -1:
					logMsg += "bad data";
					break;
				case -2:
					logMsg += "missing data";
					break;
				case -3:
					logMsg += "storage volume missing";
					break;
				case 0:
					logMsg += "generic fail";
					break;
				default:
					logMsg += resultCode;
					break;
				}
				Log.i("SettingsVoice", logMsg);
				// The activity is not finished here; it stays open with the install dialog for the
				// user to act on.
				showDialog(INSTALL_VOICE);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case INSTALL_VOICE:
				// Yes starts voice installation; No only dismisses the dialog.
				NaggingDialog installDialog = new NaggingDialog(this, "settings_voice");
				installDialog.setTitle(R.string.voice_not_installed);
				installDialog.setMessage(R.string.voice_not_installed_dialog);
				installDialog.setYesButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TextToSpeechVoicePlayer.installVoice(SettingsVoice.this);
					}
				});
				installDialog.setNoButtonListener(new SimpleDialogDismiss());
				dialog = installDialog;
				break;
			case HELP_DIALOG:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.Help_string)
						.setMessage(R.string.voice_notifications_help)
						.setPositiveButton(R.string.ok, new SimpleDialogDismiss())
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.help_btn:
				showDialog(HELP_DIALOG);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shared bar only if this instance inflated it, so another instance's bar is
		// not dropped.
		if (volumeBar != null && volumeBar.getContext() == this) {
			volumeBar = null;
		}
		super.onDestroy();
	}
}
