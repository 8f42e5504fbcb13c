/*
 * Settings screen that fills toggle views and status boxes from Settings in onCreate, writes the
 * toggles back in saveSettings, and opens sub-screens or dialogs from onClick. Dialogs are built
 * in onCreateDialog from an int id, and results from the voice and heart-rate sub-screens refresh
 * their status rows in onActivityResult. finish saves the toggles and can keep the screen open: a
 * selected bike view without a valid module for a registered user shows a trial offer instead.
 * Dialog buttons that must leave call super.finish directly, which skips that check. The language
 * dialog waits for the TTS checker to finish initializing, with a progress dialog shown in the
 * meantime.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dsi.ant.AntInterface;
import com.lanmelin.model.Module;
import com.lanmelin.model.MusicPlayer;
import com.lanmelin.model.Settings;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.web.TrialResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.tts.TTSLanguageChecker;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.SettingsDualSliderBox;
import com.lanmelin.view.SettingsStatusBox;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class SettingsEdit extends SportyPalActivity implements View.OnClickListener {

	/**
	 * Ids 0 to 4 are dialog ids passed to safelyShowDialog and resolved in onCreateDialog; 52 to
	 * 54 are request codes matched in onActivityResult.
	 */
	private static final int INSTALL_VOICE = 0;	
	private static final int PAUSE_SETTINGS_DIALOG = 1;
	private static final int LANGUAGE_DIALOG = 2;
	private static final int MUSIC_PLAYER_DIALOG = 3;
	private static final int BIKE_MODULE_REQUIRED =	4;
	private static final int HR_CODE = 53;
	private static final int VOICE_CHECK_CODE = 52;
	private static final int VOICE_SETTINGS_CODE = 54;
	
	/**
	 * Flag indicating that settings must not be saved to the current profile on finish.
	 */
	private boolean isNextProfile;
	/**
	 * Index into supported_language_codes, used as the checked item of the language dialog; -1
	 * when the stored language matched no code, leaving nothing checked.
	 */
	private int selectedLanguage = -1; 
	private SettingsStatusBox languageSettings;
	/**
	 * Created on the first language click and shut down in both finish and onDestroy.
	 */
	private TTSLanguageChecker tts;
	private ProgressDialog progressDialog;
	/**
	 * Mirrors Settings voice enabled; read in onCreate and again after the voice sub-screen
	 * returns.
	 */
	private boolean voiceNotification;
	
	@Override
	protected void onDestroy() {
		if ( tts != null ) {
			tts.shutdown();
		}
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		if ( tts != null ) {
			tts.shutdown();
		}
		// The voice view exists only if safelySetContentView succeeded in onCreate; without this
		// check saveSettings and the bike check would look up views that were never inflated.
		final boolean isContentViewLoaded = (findViewById( R.id.voice)  != null ); 
		// The flag skips the save for one finish and is then cleared, so a later finish saves
		// again.
		if( isNextProfile){
			//do not save profile
			isNextProfile = false;
		}else if ( isContentViewLoaded ){
		    saveSettings();
		}
		// Instead of closing, this shows the trial dialog and leaves the activity open; each later
		// finish call repeats the save and this check, so that dialog's No button leaves through
		// super.finish.
		if ( isContentViewLoaded && findViewById(  R.id.bike_view ).isSelected() && !Module.isValid( 2, this ) 
		        && Settings.getInstance().getRegistered( this )) {
			safelyShowDialog( BIKE_MODULE_REQUIRED );
		} else {		
			super.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch ( requestCode ) {
		case HR_CODE:
			((SettingsStatusBox)findViewById( R.id.hr_settings )).setStatusText( Settings.isHREnabled( this ) ? R.string.Enabled_string : R.string.disabled );
			break;
		case VOICE_CHECK_CODE:
			// With a voice present the screen closes through super.finish, which skips the save
			// and the bike-module check in finish.
			if( TextToSpeechVoicePlayer.hasVoice(resultCode)  ){	
				super.finish();
	        } else {
	        	safelyShowDialog(INSTALL_VOICE);
	        }
			break;
		case VOICE_SETTINGS_CODE:
			voiceNotification = Settings.getInstance().isVoiceEnabled( this );
			((SettingsStatusBox)findViewById( R.id.voice )).setStatusText( voiceNotification ? R.string.Enabled_string : R.string.disabled );
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// On failure the layout is missing and every view lookup below would return null, so setup
		// stops here.
		if( !safelySetContentView( R.layout.settings_edit ) ) {
			return;
		}
		
		//get and set selected language code
		final String[] languageCodes = getResources().getStringArray( R.array.supported_language_codes );
		final String currentLang = Settings.getLanguage( this );
		// Scans from the end and stops at the first match; if the stored language is code index 2,
		// the dialog later opens with its third entry checked.
		for (int i = languageCodes.length - 1; i >= 0; i-- ) {
			if ( languageCodes[ i ].equals( currentLang ) ) {
				selectedLanguage = i;
				break;
			}
		}
		
		languageSettings = (SettingsStatusBox)findViewById( R.id.language_settings );
		languageSettings.setStatusText( Settings.getLanguageName( this ) );
		languageSettings.setOnClickListener( this );
		
		final Settings settings = Settings.getInstance();
		
		//voice notification
		voiceNotification = settings.isVoiceEnabled( this );
		((SettingsStatusBox)findViewById( R.id.voice )).setStatusText( voiceNotification ? R.string.Enabled_string : R.string.disabled );
		
		// measurement units
		final SettingsDualSliderBox dualSlider = (SettingsDualSliderBox)findViewById( R.id.metricsBox );
		
		// Selected means metric (stored 0); saveSettings maps selected back to 0 and unselected to
		// 1, so the values round-trip.
		dualSlider.setSelected( settings.getMetricWeight( this ) == 0 );		
		dualSlider.set2Selected( settings.getMetricDistance( this ) == 0 );
		
		findViewById( R.id.auto_pause ).setSelected( settings.getAutoPause( this ) );
		findViewById( R.id.auto_start ).setSelected( settings.getAutoStart( this ) );		 
		findViewById( R.id.auto_upload ).setSelected( settings.getAutoUploadServer( this ) );
		findViewById( R.id.alt_gps ).setSelected( Settings.isAltGpsModeEnabled( this ) );
		findViewById( R.id.keep_screen_on ).setSelected( Settings.getKeepScreenOn( this ) );
		findViewById( R.id.bike_view ).setSelected( Settings.isBikeViewEnabled( this ) );
		
		//buttons listeners
		findViewById( R.id.backBtn ).setOnClickListener( this );
		findViewById( R.id.profile_edit ).setOnClickListener( this );
		findViewById( R.id.facebook_settings ).setOnClickListener( this );
		findViewById( R.id.twiter_settings ).setOnClickListener( this );
		findViewById( R.id.pause_settings ).setOnClickListener( this );
		findViewById( R.id.voice ).setOnClickListener( this );
		findViewById( R.id.sensor_settings ).setOnClickListener( this );
		findViewById( R.id.barometer ).setOnClickListener( this );
		
		//music player
		final SettingsStatusBox mPlayer = (SettingsStatusBox)findViewById( R.id.music_player );
		// The row is hidden on SDK 8 and later, or when at most one player exists; the player list
		// is only queried on older SDKs because of the short-circuit.
		if( (Build.VERSION.SDK_INT >= 8 || MusicPlayer.getPlayers( this ).size() <= 1) ){		
			mPlayer.setVisibility( View.GONE );
		} else {
			mPlayer.setOnClickListener( this );
			mPlayer.setStatusText( Settings.getMusicPlayer( this ).toString() );
		}
		
		//facebook
		int stringId=0;
		// Stored preference 0 shows ask-to-share, 1 disabled and 3 auto-share.
		switch ( settings.getFacebookPreference( this ) ) {
		case 0:
			stringId = R.string.ask_to_share;
			break;
		case 1:
			stringId = R.string.disabled;
			break;
		case 3:
			stringId = R.string.auto_share;
			break;
		}
		((SettingsStatusBox)findViewById( R.id.facebook_settings )).setStatusText( stringId );
		
		//twitter
		switch ( settings.getTwitterPreference( this ) ) {
		case 0:
			stringId = R.string.ask_to_share;
			break;
		case 1:
			stringId = R.string.disabled;
			break;
		case 3:
			stringId = R.string.auto_share;
			break;
		}
		((SettingsStatusBox)findViewById( R.id.twiter_settings )).setStatusText( stringId );
		
		//pause stop settings
		refreshPauseStatus();
		
		final SettingsStatusBox hrSettings = (SettingsStatusBox)findViewById( R.id.hr_settings );
		// The heart-rate row is only offered from Eclair on.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
			hrSettings.setVisibility(View.VISIBLE);
			hrSettings.setOnClickListener( this );		
			hrSettings.setStatusText(Settings.isHREnabled( this ) ? R.string.Enabled_string : R.string.disabled  );
		}else{
			hrSettings.setVisibility(View.GONE);				
		}
		// Without ANT support the sensor row is hidden, so its click case cannot be reached.
		if(!AntInterface.hasAntSupport( this ) ) {
			findViewById( R.id.sensor_settings ).setVisibility( View.GONE );
		}		
	}

	/**
	 * Maps the stored pause mode to its label by comparing with PAUSE_TYPE ordinals; a mode
	 * matching none keeps the slider label.
	 */
	private void refreshPauseStatus() {
		int stringId = R.string.Slider_string;
		
		final int mode = Settings.getPauseButtonMode( this );
		if( mode == Settings.PAUSE_TYPE.SLIDER.ordinal()) {
			stringId = R.string.Slider_string;
		} else if( mode == Settings.PAUSE_TYPE.DIALOG.ordinal()) {
			stringId = R.string.confirmation_dialog;
		} else if( mode == Settings.PAUSE_TYPE.LONG_PRESS.ordinal()) {
			stringId = R.string.Long_press_string;
		}
		((SettingsStatusBox)findViewById( R.id.pause_settings )).setStatusText( stringId );
	}
	
	/**
	 * Writes every toggle back to Settings; called from finish and before opening the profile
	 * screen, so the next screen reads the current choices.
	 */
	private void saveSettings() {
		final Settings settings = Settings.getInstance();
		final SettingsDualSliderBox dualSlider = (SettingsDualSliderBox)findViewById( R.id.metricsBox );		
		
		// A selected second slider stores distance 0, matching the == 0 test in onCreate.
		settings.setMetricDistance( dualSlider.is2Selected() ? 0 : 1, this ); 
		settings.setMetricWeight( !dualSlider.isSelected() ? 1 : 0, this );
		
		final View autoPAuse = findViewById( R.id.auto_pause );
				
		settings.setAutoPause( this, autoPAuse.isSelected() );
		settings.setAutoStart( this, findViewById( R.id.auto_start ).isSelected() );		 
		settings.setAutoUploadServer( this, findViewById( R.id.auto_upload ).isSelected() );
		Settings.setAltGpsMode( this, findViewById( R.id.alt_gps ).isSelected() );
		Settings.setKeepScreenOn( this, findViewById( R.id.keep_screen_on ).isSelected() );
		Settings.setBikeViewEnabled( this, findViewById( R.id.bike_view ).isSelected() );
	}

	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.barometer:
			startActivity(new Intent( this, AltitudeSettingsEdit.class ));
			break;
		case R.id.backBtn:
			// Returns rather than breaks; finish saves and may show the bike dialog instead of
			// closing.
			finish();
			return;
		case R.id.voice:
			startActivityForResult( new Intent(this, SettingsVoice.class), VOICE_SETTINGS_CODE );
			break;
		case R.id.hr_settings:
			startActivityForResult( new Intent(this, HeartrateSettings.class), HR_CODE );
			break;
		case R.id.sensor_settings:
			if( AntPlusProtocol.hasRadioService( this, true) ) {
				startActivity( new Intent(this, SensorSettings.class) );
			}
			break;
		case R.id.facebook_settings:
			startActivity( new Intent(this, EditFacebook.class) );
			// Calling finish here saves the toggles, and the bike check in finish may still hold
			// this screen open behind the started activity.
			finish();
			break;
		case R.id.twiter_settings:
			startActivity( new Intent(this, EditTwitter.class) );
			finish();
			break;
		case R.id.language_settings:
			// An initialized checker shows the list at once; otherwise a non-cancelable progress
			// dialog blocks input while a new checker starts, and any earlier one is shut down so
			// two never run.
			if ( tts != null && tts.isInitDone() ) {
				safelyShowDialog( LANGUAGE_DIALOG );
			} else {
				progressDialog = new ProgressDialog( this );
				progressDialog.setTitle( R.string.Please_wait_string );
				progressDialog.setIndeterminate( true );
				progressDialog.setCancelable( false );
				progressDialog.show();
				if ( tts != null ) {
					tts.shutdown();
				}
				//initialize text to speech application
				tts = new TTSLanguageChecker( getApplicationContext(), new TextToSpeech.OnInitListener() {
					// onInit shows the dialog whatever the status; onCreateDialog checks
					// isInitialized separately before adding voice labels.
					public void onInit(int status) {
					    progressDialog.dismiss();
						safelyShowDialog( LANGUAGE_DIALOG );
					}
				});
			}
			break;
		case R.id.pause_settings:
			safelyShowDialog( PAUSE_SETTINGS_DIALOG );
			break;
		case R.id.music_player:
			safelyShowDialog( MUSIC_PLAYER_DIALOG );
			break;
		case R.id.profile_edit:
			// Saving first lets the profile or registration screen see the current toggles; the
			// extra tells that screen it was opened from here.
			saveSettings();
			
			Intent i;
			if( Settings.getInstance().getRegistered( this ) ) {
				i = new Intent(this, Profile.class);				
			} else {
				i = new Intent(this, RegisterLoginEditSkip.class);
			}
			i.putExtra( "fatherActivity", "settingsEdit" );
			startActivity(i);			
			
			break;
		}
	}
	
	/**
	 * Case-insensitive linear membership test; an empty array yields false.
	 */
	private static boolean contains(final String s, final String[] array) {		
		for (String item : array) {
			if ( s.equalsIgnoreCase( item ) ) {
				return true;
			}
		}		
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch ( id ) {
		case INSTALL_VOICE:	
			d = new AlertDialog.Builder( this )
	        .setTitle( R.string.voice_not_installed )
			.setMessage( R.string.voice_not_installed_dialog )
	        .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					TextToSpeechVoicePlayer.installVoice( SettingsEdit.this );
				}
			})
	        .setNegativeButton( R.string.no, new SimpleDialogDismiss() )
	        .create();	        
			// Both buttons dismiss the alert, so either answer ends in super.finish, leaving
			// without the save and bike checks.
			d.setOnDismissListener( new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    SettingsEdit.super.finish();
                }
			});
			break;
		case PAUSE_SETTINGS_DIALOG:
			d = new AlertDialog.Builder( this )
		        .setSingleChoiceItems( R.array.pause_modes, Settings.getPauseButtonMode( this ), new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						Settings.setPauseButtonMode( SettingsEdit.this, which );
						refreshPauseStatus();
						dialog.dismiss();						
					}
				})
		        .create();
			break;
		case LANGUAGE_DIALOG:
			final Resources resources = getResources();
			final String[] languageNames = resources.getStringArray( R.array.supported_languages );
			final String[] supportedCodes = resources.getStringArray( R.array.supported_language_codes );
			
			DialogInterface.OnClickListener onLanguageSelected = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					LocaleChangeReceiver.setEnabled( false );
					// setLanguage runs with LocaleChangeReceiver switched off, and the assignment
					// inside the index records the choice in selectedLanguage.
					Settings.setLanguage( SettingsEdit.this, supportedCodes[ selectedLanguage = which ] );
					LocaleChangeReceiver.setEnabled( true );
					// Entry 0 is the default; for which = 2 the label is languageNames[1].
					languageSettings.setStatusText( which > 0 ? languageNames[ which - 1 ] : getString( R.string.Default_string ) );
					Toast.makeText(SettingsEdit.this, R.string.language_warning, Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			};
			
			// Sized by the codes and filled at 0 and 1 through languageNames.length, so
			// supported_language_codes needs exactly one more entry than supported_languages, and
			// voice_translated must line up with the names.
			final String[] dialogItems = new String[ supportedCodes.length ];
			dialogItems[ 0 ] = getString( R.string.Default_string );
			
			if ( tts != null && tts.isInitialized() ) {
				final String[] voiceSupportedCodes = resources.getStringArray( R.array.supports_voice );
				final String[] voiceTranslated = resources.getStringArray( R.array.voice_translated );
				
				// language name i belongs to code i + 1, code 0 being the default entry
				for (int i = 0; i < languageNames.length; i++) {
					String toAdd = languageNames[ i ];
					// The voice suffix is added only when the engine has the language and its code
					// is in supports_voice, compared ignoring case.
					if ( tts.isLanguageAvailable( supportedCodes[ i + 1 ] ) && contains( supportedCodes[ i + 1 ], voiceSupportedCodes ) ) {
						toAdd += " (+ " + voiceTranslated[ i ] + ")";
					}
					dialogItems[ i + 1 ] = toAdd;
				}	
			} else {
				// Without an initialized checker the plain names follow the default entry.
				System.arraycopy( languageNames, 0, dialogItems, 1, languageNames.length );
			}
			
			d = new AlertDialog.Builder( this )
	            .setSingleChoiceItems( dialogItems, selectedLanguage, onLanguageSelected )
	            .create();
			break;
		case MUSIC_PLAYER_DIALOG:
            // The same list is captured by the click listener, so which indexes the players in the
            // order shown; indexOf gives -1 if the stored player is absent, leaving nothing
            // checked.
            final List<MusicPlayer> availablePlayers = MusicPlayer.getPlayers( this );
            final String[] names = new String[ availablePlayers.size() ];
            for ( int i = availablePlayers.size() - 1; i >=0; i--) {
                names[ i ] = availablePlayers.get( i ).toString();
            }
			d = new AlertDialog.Builder( this )
		        .setSingleChoiceItems( names, availablePlayers.indexOf( Settings.getMusicPlayer( this ) ), new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						final MusicPlayer selected = availablePlayers.get( which );						
                        Settings.setMusicPlayer( SettingsEdit.this, selected );
                        ((SettingsStatusBox)findViewById( R.id.music_player )).setStatusText( selected.toString() );						
						dialog.dismiss();						
					}
				})
		        .create();			
			break;
		case BIKE_MODULE_REQUIRED:
			d = new AlertDialog.Builder( this ).setTitle( R.string.modules_required )
				.setMessage( R.string.bike_view_dialog_text )
				.setPositiveButton( R.string.yes,new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The trial request runs in the background; each outcome is reported through
					// setMsg, and only true when the trial succeeded and the module is then found.
					new WebTask( SettingsEdit.this ) {
						protected Boolean doInBackground(Void... arg0) {
							try {
								final TrialResponse response = WebProvider.requestTrial( "android_id", 2, SettingsEdit.this );
								if( response.isOk() ) {
									Module m = Settings.getInstance().getModule1( SettingsEdit.this, 2 );
									// When the request succeeded but no module is present,
									// doesTrialBelong chooses between the server's error text and
									// the device-id message.
									if ( m != null ) {
										setMsg( SettingsEdit.this.getString( R.string.trial_received ) + " - "
												+ m.toString( SettingsEdit.this, false ) );
										return true;
									} else if( response.doesTrialBelong() ) {
										setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.trial_failed, response.getErrorMessage() ) );
									} else {
										setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.trial_failed, SettingsEdit.this.getString( R.string.trial_failed_deviceID ) ) );
									}
								} else {
									setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.trial_failed, response.getErrorMessage() ) );
								}
							} catch (IOException e) {
								setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.connection_error, e.getMessage() ) );
							} catch (JSONException e) {
								setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.trial_failed, e.getMessage() ) );
							} catch (WebException e) {
								setMsg( StringUtils.errorMessageFormat( SettingsEdit.this, R.string.connection_error, e.getMessage() ) );
							}
							return false;
						}
					}.execute();
				}
			}).setNegativeButton( R.string.no, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				    // Leaves directly, without repeating the save and bike check in finish.
				    SettingsEdit.super.finish();					
				}
			}).create();
			break;
		default:
			d = super.onCreateDialog(id);
		}
		
		return d;
	}
	
	
}
