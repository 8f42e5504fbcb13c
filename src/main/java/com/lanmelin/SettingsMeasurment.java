/*
 * First-run screen where the user picks metric or imperial units and must accept the licence.
 * onStart shows the licence dialog until it is accepted. The static eulaAccepted keeps the answer
 * for the process, and Settings keeps the accepted state across runs. Next stores the units, marks
 * the app started and opens registration. finish passes LanmeLin.setSuicide true unless the
 * licence is stored as accepted and Next was pressed.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.lanmelin.model.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsMeasurment extends SportyPalActivity implements View.OnClickListener {

	
	private static final int EULA_DIALOG = 5;
    /**
     * started is set when this instance accepts the licence; ok is set only by the Next button.
     */
    private boolean started;
	private boolean ok;
	/**
	 * Shared by all instances: null means no answer yet in this process, true accepted, false
	 * refused.
	 */
	private static Boolean eulaAccepted = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		if( !safelySetContentView( R.layout.settings_measurment ) ) {
			return;
		}		
		
		// listeners
		findViewById( R.id.btnNext ).setOnClickListener( this );
	}
	
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btnNext:
			saveSettings();			
			
			Settings.getInstance().setStartedApp( this );
			ok = true;
			
			Intent i = new Intent( this, RegisterLoginEditSkip.class );
			i.putExtra( "fatherActivity", "settingsMeasurment" );
			// ok is already true here, so finish passes false to setSuicide as long as the licence
			// was accepted.
			finish();
			startActivity(i);
			break;
		}
	}
	
	private void saveSettings() {
		RadioGroup menu = (RadioGroup)findViewById( R.id.menu );
		int id = menu.getCheckedRadioButtonId();
		
		// Any other result, including -1 when nothing is checked, stores imperial (1) for both
		// units.
		if( id == R.id.metric ) {
			Settings.getInstance().setMetricDistance( 0, this );
			Settings.getInstance().setMetricWeight( 0, this );			
		} else {
			Settings.getInstance().setMetricDistance( 1, this );
			Settings.getInstance().setMetricWeight( 1, this );			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case EULA_DIALOG:
				final AlertDialog d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.eula)
						.setMessage(readLicence())
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog, int whichButton) {
									    // The chained assignment sets both flags, boxing true into
									    // the static field.
									    started = eulaAccepted = true;
										Settings.setEulaAccepted(SettingsMeasurment.this);
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int whichButton) {
										refuseLicence();
									}
								}).create();
				
				// Dismissing with Back counts as refusal, like the Cancel button.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
		            public void onCancel(DialogInterface dialog) {
		                refuseLicence();
		            }
		        });				
				dialog = d;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void refuseLicence() {
		eulaAccepted = false;
		finish();
	}

	/**
	 * Reads the licence from a raw resource and returns the string
	 * @return the licence text
	 */
	private String readLicence() {
		final InputStreamReader isr = new InputStreamReader(getResources()
				.openRawResource(R.raw.licence));
		final BufferedReader bis = new BufferedReader(isr);
		
		final StringBuilder sb = new StringBuilder();
	
		try {		
			// An empty line becomes a paragraph break and other lines are joined by spaces, so
			// "a", "b", "", "c" gives "a b \n\nc ".
			for (String line = bis.readLine(); line != null; line = bis.readLine()) {
				if (TextUtils.isEmpty(line)) {
					// Separate paragraphs.
					sb.append("\n\n");
				} else {
					sb.append(line).append(" ");
				}
			}
		} catch (IOException e) {
			// On a read error the text read so far is still returned.
			e.printStackTrace();
		} finally{
			try {
				bis.close();
			} catch (IOException e) {
	            // Not much we can do... just log it.
	            Log.w("SettingsMeasurment", "Could not close EULA stream (no biggie, just thought you should know)", e);	            
			}
		}
		return sb.toString();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shown only when neither this instance nor this process has accepted and Settings has no
		// stored acceptance.
		if (!started && (eulaAccepted == null || !eulaAccepted)) {
		    if ( !Settings.wasEulaAccepted(this) ) {
		        safelyShowDialog(EULA_DIALOG);
		    }
		}
	}

	@Override
	public void finish() {
		LanmeLin.setSuicide( !Settings.wasEulaAccepted(this) || !ok );
		super.finish();
	}
	

	
}
