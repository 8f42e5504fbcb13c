/*
 * Edits the Facebook sharing preferences and checks whether Facebook is already connected.
 * onCreate loads the stored share code (0 ask, 1 disabled, 3 auto) and the map and message flags
 * into the views. finish reads them back, maps the checked radio label to its code, saves
 * everything, and opens SettingsEdit. The Connect button starts a background task that queries the
 * account's social networks, records the outcome as a string ID in lastMsgId, and then replaces
 * the wait dialog with an alert showing that message. Cancelling the wait dialog cancels the task.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanmelin.controllers.DialogController;
import com.lanmelin.model.Settings;
import com.lanmelin.model.SocialNetwork;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;

import java.io.IOException;

import org.json.JSONException;

public class EditFacebook extends SportyPalActivity implements View.OnClickListener {

	private RadioGroup socialNetwork;
	private CheckBox includeMap;
	private CheckBox addMsg;
	private boolean includeMapBoolean;
	private String choosenString;

	private static final int FACEBOOK_ALERT = 1;
	private static final int WAIT_DIALOG = 2;
	/**
	 * Written on the background thread and read by the dialog callbacks; it holds a string
	 * resource ID and is 0 before any check has run.
	 */
	private static int lastMsgId;
	private AsyncTask<Void, Void, Void> connectTask;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( !safelySetContentView(R.layout.edit_facebook) )
			return;

		Settings settings = Settings.getInstance();
		socialNetwork = (RadioGroup) findViewById( R.id.facebook_radiobutton );
		includeMap = (CheckBox) findViewById( R.id.includeMap );
		includeMap.setChecked( settings.getFacebookLinkOption(this) );
		addMsg = (CheckBox) findViewById( R.id.add_msg );
		addMsg.setChecked( settings.getFacebookAddMessage(this) );

		findViewById( R.id.Connect ).setOnClickListener( this );

		// Any stored code other than 0, 1 or 3 leaves the radio group as the layout defines it.
		switch( Settings.getInstance().getFacebookPreference(this) ) {
			case 0:
				((RadioButton) findViewById(R.id.ask_for_share)).setChecked( true );
				break;
			case 1:
				((RadioButton) findViewById(R.id.disabled)).setChecked( true );
				break;
			case 3:
				((RadioButton) findViewById(R.id.auto_share)).setChecked( true );
				break;
		}
	}

	/**
	 * Reads the map flag and the label of the checked radio button into fields for finish to save.
	 */
	private void BindData() {
		includeMap = (CheckBox) findViewById( R.id.includeMap );
		includeMapBoolean = includeMap.isChecked();

		int radioButtonId = socialNetwork.getCheckedRadioButtonId();
		RadioButton rb1 = (RadioButton) findViewById( radioButtonId );
		choosenString = rb1.getText().toString();
	}

	/**
	 * Maps a radio label back to its code by comparing it with the localized strings. The disabled
	 * label and any unmatched label both give 1; for example, the auto-share label gives 3.
	 */
	private int getSocialNetworkStatus( String cS ) {
		int result = 1;

		//converts chosen value for social network
		if( cS.compareTo( getString(R.string.disabled) ) != 0 ) {
			if( cS.compareTo( getString(R.string.auto_share) ) == 0 ) {
				result = 3;
			} else {
				if( cS.compareTo( getString(R.string.ask_to_share) ) == 0 )
					result = 0;
			}
		}
		return result;
	}

	public void finish() {
		// includeMap is null when the layout could not be set, and saving is skipped in that case.
		if( includeMap != null ){
			BindData();
			Settings.getInstance().setFacebookPreferences( this,
				getSocialNetworkStatus( choosenString ),
				includeMapBoolean,
				addMsg.isChecked() );
		}
		// Whether or not anything was saved, the screen returns to SettingsEdit.
		startActivity( new Intent(this, SettingsEdit.class) );
		super.finish();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog retv = null;
		if (id == FACEBOOK_ALERT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Falls back to the error text while lastMsgId is 0; onPrepareDialog sets the real
			// message each time the dialog is shown.
			builder.setMessage(lastMsgId != 0 ? lastMsgId : R.string.error)
			.setTitle(R.string.connect_to_facebook_string)
			.setPositiveButton(R.string.ok, new SimpleDialogDismiss());
			retv = builder.create();
		} else if (id == WAIT_DIALOG ) {
			ProgressDialog pd = DialogController.makeProgressDialog(this, R.string.connecting_with_server, true);
			// Dismissing the progress dialog with Back cancels the connect task as well.
			pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					if( connectTask != null )
						connectTask.cancel(true);
				}
			});
			retv = pd;
		} else {
			retv = super.onCreateDialog( id );
		}
		return retv;
	}
	
	protected void onPrepareDialog( int id, Dialog dialog ) {
		switch( id ) {
			case FACEBOOK_ALERT:
				// getString throws NotFoundException when lastMsgId is not a valid ID, such as 0;
				// the generic error text is shown then.
				try {
					((AlertDialog)dialog).setMessage( getString(lastMsgId) );
				} catch( Resources.NotFoundException e ) {
					((AlertDialog)dialog).setMessage( getString(R.string.generic_error) );
				}
				break;
		}
		super.onPrepareDialog( id, dialog );
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Connect:
			connectTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					try {
						safelyShowDialog( WAIT_DIALOG );
					} catch( InflateException e ) {
						Log.w("EditFacebook", "Could not show progress dialog", e);
					}
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Starts with the not-yet-connected message, which is replaced when Facebook
					// is already linked or when the request fails.
					lastMsgId = R.string.connect_to_facebook_dialog_contents;
					try {
						if( WebProvider.getSocialNetworks( EditFacebook.this ).hasNetwork( SocialNetwork.FACEBOOK ))
							lastMsgId = R.string.connect_to_facebook_already_connected;
					} catch( IOException e ) {
						lastMsgId = R.string.connect_to_facebook_error;
						Log.w( "Facebook connect", "Failed to connect to Facebook", e );
					} catch( JSONException e ) {
						lastMsgId = R.string.connect_to_facebook_error;
						Log.w( "Facebook connect", "Failed to connect to Facebook", e );
					} catch( WebException e ) {
						lastMsgId = R.string.connect_to_facebook_error;
						Log.w( "Facebook connect", "Failed to connect to Facebook", e );
					}
					return null;
				}

				@Override
				protected void onPostExecute( Void result ) {
					try {
						// dismissDialog throws if the wait dialog was never shown, for example
						// when showing it failed in onPreExecute.
						dismissDialog(WAIT_DIALOG);
					} catch( IllegalArgumentException e ) {
						// the dialog was not showing
					}
					super.onPostExecute( result );
					// No result dialog is shown on a finishing activity; a BadTokenException from
					// a window that is gone is printed instead of crashing.
					if( !isFinishing() )
						try {
							safelyShowDialog(FACEBOOK_ALERT);
						} catch( WindowManager.BadTokenException e ) {
							e.printStackTrace();
						}
				}
			};
			connectTask.execute();
			break;
		}
	}
}
