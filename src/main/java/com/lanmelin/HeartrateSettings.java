/*
 * Lets the user pick a paired Bluetooth device or ANT+ as the heart-rate source, switch monitoring
 * on, set upper and lower warning limits and a warning mode, and test the link live. onCreate
 * wires the views and loads the saved limits and mode, and onStart and onRestart rebuild the
 * device radio list through fillDevices. In that list each radio id is the one-based index of its
 * device in the devices array. The connect button takes one of two paths, and both send status
 * text through update, which posts it to the UI handler. With a licence, HeartBeatController does
 * the connecting and this screen listens to it; without one, this screen builds its own protocol
 * and beeper on a background task. finish checks the limits, saves everything, and closes any
 * local protocol and the beeper, while the clicked flag decides how the shared controller is
 * reset.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.AntInterface;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.OnHeartRateChangedListener;
import com.lanmelin.model.HRDevice;
import com.lanmelin.model.Settings;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.antplus.AntPlusHRProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.bthr.BTHRProtocol;
import com.lanmelin.model.bthr.BTHRProtocolFactory;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.web.TrialResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.HRWarningBeeper;
import com.lanmelin.util.StringUtils;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

public class HeartrateSettings extends SportyPalActivity implements View.OnClickListener {
    private static final String TAG = "HeartrateSettings";
    private RadioGroup availableDevices;
    private BluetoothAdapter btAdapter;
    private TextView statusText;
    /**
     * Indexed by radio button id minus one. fillDevices sizes it for every bonded device plus
     * ANT+, so slots after the last accepted device stay null.
     */
    private HRDevice[] devices;
    @SuppressWarnings("unused")
	private boolean editing, clicked;
    private Handler updateHandler;
    /**
     * Last status that update displayed; it lets an ERROR from protocol 1 right after SYNCING keep
     * showing the syncing text.
     */
    private HRProtocol.Status lastStatus = null;
    private HRWarningBeeper beeper;
    /**
     * Local link opened by connect when the licence check fails; it is assigned on a background
     * task and closed in finish or before the next connect.
     */
    private HRProtocol protocol;
    
    private static final int NO_LICENCE = 1;
    private static final int PROGRESS_DIALOG = 2;
    private static final int CANT_GET_MODULES = 4;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the layout cannot be set nothing is wired, which is why finish first checks for the
        // enabled view.
        if(safelySetContentView(R.layout.heartrate)) {
			
			availableDevices = (RadioGroup)findViewById(R.id.rbAvailable);
	        btAdapter = BluetoothAdapter.getDefaultAdapter();
	        
	        findViewById(R.id.connectBtn).setOnClickListener(this);
	        
	        statusText = (TextView)findViewById(R.id.status);
	        updateHandler = new Handler();
	        
	        final CheckBox enabled = (CheckBox)findViewById(R.id.enabled);
	        // Checked only when the stored flag is on and Module.isValid(5, this) also holds.
	        enabled.setChecked(Settings.isHRSettingEnabled(this) && com.lanmelin.model.Module.isValid(5, this));
	        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					clicked = false;
					// A licence check runs only when the box is switched on, the local check fails
					// and editing is false; unchecking never triggers it.
					if(isChecked && !HeartBeatController.checkLicence(HeartrateSettings.this) && !editing) {
						if(Settings.getInstance().getRegistered(HeartrateSettings.this)) {
							// Refreshes the user's modules from the server off the UI thread and
							// then rechecks the licence; null tells onPostExecute that the fetch
							// itself failed.
							new WebTask(HeartrateSettings.this) {
								
								@Override
								protected Boolean doInBackground(Void... params) {
									try {
										if(WebProvider.getModules(HeartrateSettings.this).isOk()) {
											return HeartBeatController.checkLicence(HeartrateSettings.this);
										}
									} catch (IOException e) {
										Log.e(TAG, "Could not retrieve user's modules", e);
									} catch (JSONException e) {
										Log.e(TAG, "Could not retrieve user's modules", e);
									} catch (WebException e) {
										Log.e(TAG, "Could not retrieve user's modules", e);
									}
									// Reached on any of the three exceptions or when the module
									// response is not ok.
									return null;
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									// Both failure branches set editing around setChecked(false),
									// so the listener call this causes skips the licence check. A
									// true result leaves the box checked.
									if(result == null) {
										HeartrateSettings.this.editing = true;
										buttonView.setChecked(false);
										safelyShowDialog(CANT_GET_MODULES);
										HeartrateSettings.this.editing = false;
				    				} else if(!result) {
				    					HeartrateSettings.this.editing = true;
				    					buttonView.setChecked(false);
				    					safelyShowDialog(NO_LICENCE);	    					
				    					HeartrateSettings.this.editing = false;
				    				}
								}
								
							}.execute();
						} else {
							DialogController.showLoginToast(HeartrateSettings.this);
						}
					}
				}
			});
	        
	        availableDevices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					clicked = false;
				}
			});
	        
	        // An upper limit of Integer.MAX_VALUE or a lower limit of Integer.MIN_VALUE is shown
	        // as an empty field, the same sentinels getOver and getUnder return for empty text.
	        final int upper = Settings.getUpperHRWarningLimit(this);
	        final int lower = Settings.getLowerHRWarningLimit(this);
	        ((EditText)findViewById(R.id.hr_over)).setText(upper < Integer.MAX_VALUE 
	        		? Integer.toString(upper): "");
	        ((EditText)findViewById(R.id.hr_under)).setText(lower > Integer.MIN_VALUE 
	        		? Integer.toString(lower) : "");
	        // Modes 0, 1 and 2 map to the three radio buttons, the mapping saveWarningMode writes
	        // back; any other value leaves none checked.
	        switch(Settings.getHRWarningMode(this)) {
	        case 0: ((RadioButton)findViewById(R.id.off)).setChecked(true); break;
	        case 1: ((RadioButton)findViewById(R.id.twice_only)).setChecked(true); break;
	        case 2: ((RadioButton)findViewById(R.id.three_seconds)).setChecked(true); break;
	        }
        }
    }
    
    @Override
    protected void onStart() {
    	// The list is rebuilt before the base call, so it reflects the current bonded set each
    	// time the screen starts.
    	fillDevices();
    	super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	fillDevices();
    	super.onRestart();
    }
    
    @Override
    public void finish() {
    	// Skipped when onCreate could not set the layout.
    	if(findViewById(R.id.enabled) != null) {
	    	final int over = getOver();
	    	final int under = getUnder();
	    	// Both limits must be set and over must be above under. For example, over 120 with
	    	// under 130 focuses the field, shows the error and returns without finishing. An empty
	    	// field skips this check.
	    	if(over <= under && over != Integer.MAX_VALUE && under != Integer.MIN_VALUE) {
	    		findViewById(R.id.hr_over).requestFocus();
	    		Toast.makeText(this, R.string.hr_limits_error, Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	final boolean enabled = ((CheckBox)findViewById(R.id.enabled)).isChecked();
	        // Saves the device and enabled flag without forcing enabled on.
	        saveSettings(false);
			// Without a controller connect since the last change, the controller is flagged to
			// reinit and ANT+ is disconnected. Otherwise an enabled controller gets a delayed
			// disconnect after 300000 ms (five minutes), and a disabled one is closed now.
			if(!clicked) {
				HeartBeatController.setReinitFlag();
				AntPlusHRProtocol.disconnect();
			} else {
				if(enabled)
					HeartBeatController.startDelayedDisconnectIfBt(300000);
				else 
					HeartBeatController.asyncClose();
			}
	        if(protocol != null) {
	        	// A Bluetooth link is closed on a background task, while ANT+ is closed on the
	        	// calling thread.
	        	if(protocol instanceof BTHRProtocol) {
	        		new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... arg0) {
							protocol.closeLink();
							return null;
						}
	        			
	        		}.execute();
	        	} else if(protocol instanceof AntPlusHRProtocol) {
        			protocol.closeLink();
	        	}
	        }
	        if(beeper != null)
	        	beeper.release();
	        // Limits are stored as parsed, so an empty field stores its sentinel.
	        Settings.setUpperHRWarningLimit(this, over);
	        Settings.setLowerHRWarningLimit(this, under);
	        saveWarningMode();
    	}
        super.finish();
    }
    
    @Override
    public void onClick(View v) {
    	if(v.getId() == R.id.connectBtn) {
    		// The warning mode is saved on every connect press, not only in finish.
    		saveWarningMode();
    		final int device = availableDevices.getCheckedRadioButtonId();
    		// -1 means no radio is checked.
    		if(device == -1 || devices.length < 1) {
    			Toast.makeText(this, R.string.no_device_selected_string, Toast.LENGTH_LONG).show();
    		} else if(device > 0 && device <= devices.length) {
    			// Type 1 is the ANT+ entry from fillDevices. It and a null slot continue only if
    			// AntPlusProtocol.hasRadioService passes.
    			boolean proceed = devices[device - 1] != null && devices[device - 1].getType() != 1;
    			if(!proceed) {
    				if(devices[device - 1] == null)
    					Log.e(TAG, "Device " + (device - 1) + " is null");
    				proceed = AntPlusProtocol.hasRadioService(this, true);
    			}
				if(proceed) {
	    			statusText.setText(getString(R.string.Please_wait_string));
	    			statusText.setTextColor(Color.WHITE);
	    			// With a licence the shared controller does the work. Settings are saved with
	    			// enabled forced on and the controller is flagged to reinit. Its instance is
	    			// then fetched off the UI thread, and a listener is attached in onPostExecute.
	    			if(HeartBeatController.checkLicence(this)) {
	    				clicked = true;
	    				saveSettings(true);
	        			HeartBeatController.setReinitFlag();
	    				new AsyncTask<Void, Void, HeartBeatController>() {

							@Override
							protected HeartBeatController doInBackground(Void... params) {
								return HeartBeatController.getInstance(getApplicationContext());
							}
							
							@Override
							protected void onPostExecute(final HeartBeatController result) {
								result.addListener(new OnHeartRateChangedListener() {
									
									@Override
									public void onValueChanged(Integer value, boolean inWarningZone, HRProtocol.Status status) {
										// Passes the controller's protocol id so update can apply
										// its protocol-1 rule.
										update(value, status, result.getCurrentProtocolID());
									}
								});
							}
	    					
	    				}.execute();
		    		} else {
			    		// Without a licence a local protocol is built instead; any existing one is
			    		// closed first, inside the background task.
			    		boolean disconnect = protocol != null;
			    		try {
			    			// Copied to a final local so the anonymous task can read it.
			    			final boolean z = disconnect;
				    		new AsyncTask<HRDevice, Void, String>() {
	
								@Override
								protected String doInBackground(HRDevice... params) {
									String result = null;
									if(z)
										protocol.closeLink();						
						    		try {
						    			final HRDevice hr = params[0];
						    			// Type 0 builds a Bluetooth protocol from the factory and
						    			// type 1 takes the ANT+ singleton. Other types log and
						    			// return null, so no toast appears.
						    			switch(hr.getType()) {
						    				case 0:
							    				protocol = BTHRProtocolFactory.getHRProtocol(hr.getBluetoothDevice(), HeartrateSettings.this);
							    				break;
						    				case 1:
						    					protocol = AntPlusHRProtocol.getInstance(getApplicationContext());
						    					break;
					    					default:
					    						Log.e(TAG, "Unknown HR device type " + hr.getType());
					    						return result;
						    			}
						    			// Each connect gets a fresh beeper, and the previous one
						    			// is released first.
						    			if(beeper != null)
							    			beeper.release();
							    		beeper = new HRWarningBeeper(HeartrateSettings.this);
							    		// Every change starts or stops the beeper by warning zone
							    		// and passes the reading to update, which posts to the UI
							    		// handler.
							    		protocol.setOnChange(new Runnable() {
											
											@Override
											public void run() {
												if(protocol.isInWarningZone()) {
													beeper.start();
												} else {
													beeper.stop();
												}
												update(protocol.getHeartRate(), protocol.getStatus(), protocol.getProtocolID());
											}
										});
						    		} catch (IOException e) {
						    			// A non-null result is a message that onPostExecute shows
						    			// as a toast.
						    			result = StringUtils.errorMessageFormat(HeartrateSettings.this, R.string.error, e.getMessage());
						    		} catch(Exception e) {
						    			Log.e(TAG, "Couldn't get the device manually", e);
						    			result = getString(R.string.unknown_device);
						    		}
						    		return result;
								}
								
								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									if(result != null)
										Toast.makeText(HeartrateSettings.this, result, Toast.LENGTH_LONG).show();
								}
								
				    		}.execute(devices[device - 1]);
				    	} catch (ArrayIndexOutOfBoundsException e) {
				    		// Clears the status; color -1 equals Color.WHITE.
				    		doUpdateStatus("", -1);
				    		Toast.makeText(this, R.string.no_device_selected_string, Toast.LENGTH_LONG).show();
				    	}
	    			}
				}
    		} else {
    			// Reached for a checked id outside 1 to devices.length.
    			Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show();
    			Log.e(TAG, "Unexpected device control ID: " + device);
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id){
    	Dialog dialog;
    	switch(id){
    	case NO_LICENCE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.subscription_required)
			.setMessage(R.string.hr_subscription_dialog_text)	
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes asks for a trial of module 5 off the UI thread. A progress dialog is
					// shown before the request and dismissed after it, and the resulting text is
					// always shown as a toast.
					new AsyncTask<Void, Void, String>(){
						
						@Override
						protected void onPreExecute() {
							safelyShowDialog(PROGRESS_DIALOG);
							super.onPreExecute();
						}

						@Override
						protected String doInBackground(Void... arg0) {
							String result = "";
				    		try {
								TrialResponse tr = WebProvider.requestTrial("android_id", 5, HeartrateSettings.this);
								if(tr.isOk()) {
									if(com.lanmelin.model.Module.isValid(tr.getModuleById(5))){
										//heart rate trial granted: also request trials for modules 3 and 4;
										//failures there don't change the result
										try{
											if(!com.lanmelin.model.Module.isValid(3, HeartrateSettings.this))
												WebProvider.requestTrial("android_id", 3, HeartrateSettings.this);											
											if(!com.lanmelin.model.Module.isValid(4, HeartrateSettings.this))
												WebProvider.requestTrial("android_id", 4, HeartrateSettings.this);
										}catch(Exception e){
											Log.w(TAG, "Failed to get a trial for an accompanying module", e);
										}

										// On success the toast names the granted module's
										// description.
										result = getString(R.string.trial_received) + " - " + tr.getModuleById(5).toString(HeartrateSettings.this, false);
									} else {
										// doesTrialBelong picks between the two failure messages.
										result = (tr.doesTrialBelong() ?
												getString(R.string.trial_failed) :
												getString(R.string.trial_failed_deviceID));
									}
								} else {
									result = StringUtils.errorMessageFormat(HeartrateSettings.this, R.string.trial_failed, tr.getErrorMessage());
								}
							} catch (IOException e) {
								result = StringUtils.errorMessageFormat(getString(R.string.connection_error), e.getMessage());
							} catch (JSONException e) {
								result = StringUtils.errorMessageFormat(getString(R.string.trial_failed), e.getMessage());
							} catch (WebException e) {
								result = StringUtils.errorMessageFormat(getString(R.string.connection_error), e.getMessage());
							}
				    		return result;
						}
						
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							safelyDismissDialog(PROGRESS_DIALOG);
							Toast.makeText(HeartrateSettings.this, result, Toast.LENGTH_LONG).show();
						}						
					}.execute();
				}
			})
			.setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
			break;
    	case PROGRESS_DIALOG:
			dialog = DialogController.makeProgressDialog(this, R.string.connecting_with_server, false);
			break;
		case CANT_GET_MODULES:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.subscription_required)
			.setMessage(R.string.hr_cant_get_modules_text)	
			.setPositiveButton(R.string.ok, new SimpleDialogDismiss()).create();
			break;  	
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * Saves the selected device, or HRDevice(null, -1) when nothing is selected. force stores
     * enabled as true whatever the checkbox shows. With no device list only the enabled flag is
     * saved.
     */
    private void saveSettings(boolean force) {
    	if(devices != null && devices.length > 0)
    		try {
    			int selection = availableDevices.getCheckedRadioButtonId();
            	if(selection == -1 || devices[selection - 1] == null)
            		Settings.setHRSettings(this, new HRDevice(null, -1), false);
            	else
            		Settings.setHRSettings(this, devices[selection - 1], force || ((CheckBox)findViewById(R.id.enabled)).isChecked());
        	} catch (ArrayIndexOutOfBoundsException e) {
        	} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
    	else
    		Settings.setHREnabled(this, ((CheckBox)findViewById(R.id.enabled)).isChecked());
    }
    
    /**
     * Builds the text on the calling thread, which may be a protocol thread, and posts only the
     * view change to updateHandler. A non-null rate shows as, for example, "72 bpm"; otherwise the
     * status picks the text and is remembered in lastStatus.
     */
    private void update(final Integer hr, HRProtocol.Status status, final int protocol) {
    	String text = "";
    	if(hr != null) {
    		text = hr + " bpm";
    	} else {
    		switch(status) {
    		case CONNECTING:
    			text = getString(R.string.Connecting_string);
    			lastStatus = status;
    			break;
    		case NO_CONNECTION:
    			text = getString(R.string.No_connection_string);
    			lastStatus = status;
    			break;
    		case NO_DATA:
    			text = getString(R.string.No_data_string);
    			lastStatus = status;
    			break;
    		case SYNCING:
    			text = getString(R.string.Syncing_string);
    			lastStatus = status;
    			break;
    		case ERROR:
    			// After SYNCING, an ERROR from protocol 1 keeps the syncing text and does not
    			// overwrite lastStatus.
    			if(protocol == 1 && lastStatus == HRProtocol.Status.SYNCING) {
    				text = getString(R.string.Syncing_string);
    			} else {
        			text = getString(R.string.error);
            		lastStatus = status;
    			}
    			break;
    		case OK:
    			text = "OK";
        		lastStatus = status;
        		break;
    		}
    	}
    	final CharSequence statusText = text;
    	updateHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Red when the rate is above the over limit or below the under limit; with limits
				// 80 and 140, a rate of 150 shows red. An empty limit gives its sentinel, so that
				// side never turns red.
				doUpdateStatus(statusText, 
						hr != null && (hr > getOver() || hr < getUnder()) ? Color.RED : Color.WHITE);
			}
		});
    }
    
    private void doUpdateStatus(CharSequence text, int color) {
    	statusText.setText(text);
    	statusText.setTextColor(color);
    }
    
    /**
     * Empty text means no upper limit (Integer.MAX_VALUE); text that does not parse falls back to
     * 140.
     */
    private int getOver() {
    	try {
			final String str = getStringFromView(R.id.hr_over).trim();
			return str.length() > 0 ? Integer.parseInt(str) : Integer.MAX_VALUE;
    	}
    	catch(NumberFormatException e) {
    		Log.w(TAG, "Unable to parse upper HR limit, returning default", e);
    		return 140;
    	}
    }
    
    /**
     * Empty text means no lower limit (Integer.MIN_VALUE); text that does not parse falls back to
     * 80.
     */
    private int getUnder() {
    	try {
	    	final String str = getStringFromView(R.id.hr_under).trim();
	    	return str.length() > 0 ? Integer.parseInt(str) : Integer.MIN_VALUE;
    	} catch(NumberFormatException e) {
    		Log.w(TAG, "Unable to parse lower HR limit, returning default", e);
    		return 80;
    	}
    }
    
    /**
     * Turns a missing view or a view that is not a TextView into an IllegalArgumentException.
     */
    private String getStringFromView(int viewID) throws IllegalArgumentException {
    	View v = findViewById(viewID);
    	if(v == null)
    		throw new IllegalArgumentException("No such view: " + viewID);
    	try {
			return ((TextView)v).getText().toString();
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("View " + viewID + " is not a TextView", e);
		}
    }
    
    /**
     * Reverse of the mapping in onCreate; with no radio checked, nothing is saved.
     */
    private void saveWarningMode() {
    	switch(((RadioGroup)findViewById(R.id.rbNotify)).getCheckedRadioButtonId()) {
    	case R.id.off:
    		Settings.setHRWarningMode(this, 0);
    		break;
    	case R.id.twice_only:
    		Settings.setHRWarningMode(this, 1);
    		break;
    	case R.id.three_seconds:
    		Settings.setHRWarningMode(this, 2);
    		break;
    	}
    }
    
    /**
     * Rebuilds the radio list from scratch. counter holds the number of buttons added so far, so
     * ++counter gives each new button its one-based index into devices.
     */
    private void fillDevices() {
    	availableDevices.removeAllViews();
        int counter = 0;
        final boolean hasAnt = AntInterface.hasAntSupport(this);
        final CompoundButton.OnCheckedChangeListener antCheckListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AntPlusProtocol.hasRadioService(HeartrateSettings.this, true);
				}
			}
		};
        // The array has room for every bonded device plus ANT+. Only devices whose name the
        // factory recognises (getProtocolByName not 0) get a slot, so the trailing slots can be
        // null.
        if (btAdapter != null) {
        	Set<BluetoothDevice> tempDevices = btAdapter.getBondedDevices();
        	int n = tempDevices.size();
        	if(hasAnt) n++;
        	devices = new HRDevice[n];
        	final String selectedDevice = Settings.getHRDevice(this);
            for (BluetoothDevice device : tempDevices) {
            	if(BTHRProtocolFactory.getProtocolByName(device.getName()) != 0) {
	            	devices[counter] = new HRDevice(device);
	            	RadioButton rb = radioButtonFromString(device.getName()); 
	            	rb.setId(++counter);	            	
	            	// The saved device is matched by address, ignoring case.
	            	if(selectedDevice.equalsIgnoreCase(device.getAddress()))
	            		rb.setChecked(true);
	            	availableDevices.addView(rb);
            	}
            }
            if(hasAnt) {
            	// ANT+ takes the slot after the accepted Bluetooth devices. With three bonded
            	// devices of which two match, it gets index 2 and radio id 3.
            	devices[counter] = new HRDevice("ANT+", 1);
            	RadioButton rb = radioButtonFromString("ANT+"); 
            	rb.setId(++counter);	            	
            	if(Settings.getHRDeviceType(this) == 1)
            		rb.setChecked(true);
            	// Checking ANT+ calls hasRadioService with its flag set to true.
            	rb.setOnCheckedChangeListener(antCheckListener);
            	availableDevices.addView(rb);
            }
        } else if(hasAnt) {
        	HRDevice antPlusDevice = new HRDevice("ANT+", 1); 
        	devices = new HRDevice[] {antPlusDevice};
        	RadioButton rb = radioButtonFromString(antPlusDevice.getName());
        	rb.setId(++counter);
        	if(Settings.getHRDeviceType(this) == 1)
        		rb.setChecked(true);
        	rb.setOnCheckedChangeListener(antCheckListener);
        	availableDevices.addView(rb);
        }
        // The placeholder has id 0 and is disabled, so it cannot be chosen.
        if(counter == 0){
        	RadioButton rb = new RadioButton(this);
        	rb.setText(R.string.no_bluetooth_devices);
        	rb.setId(counter);
        	rb.setEnabled(false);
        	availableDevices.addView(rb);
        }
        // Connect stays enabled whenever the array exists, even if none of its slots got a button.
        findViewById(R.id.connectBtn).setEnabled(devices != null);
    }
    
    private RadioButton radioButtonFromString(String str) {
    	RadioButton rb = new RadioButton(this); 
    	rb.setText(str);
    	return rb;
    }
}
