/*
 * Lets the user turn the ANT+ cadence, speed, combined speed/cadence and stride sensors on or off,
 * and set the bike tire diameter. onCreate loads the saved choices into the views. Each row's
 * button starts that sensor's protocol and sends live readings to the row's status text. Ticking
 * the combined sensor clears the separate speed and cadence sensors, and ticking either of those
 * clears the combined one. On close, finish() saves everything and may stop to offer a trial for a
 * required module.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.web.TrialResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.StringUtils;
import com.lanmelin.view.OnViewStateChangedListener;
import com.lanmelin.view.SensorSelectionView;

import java.io.IOException;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SensorSettings extends SportyPalActivity implements View.OnClickListener, OnViewStateChangedListener
{
    private static final String TAG = "SensorSettings";
    
    /**
     * These dialog ids are string resource ids, so onCreateDialog passes the id straight to
     * setMessage and the dialog shows that text.
     */
    private static final int BIKE_SENSORS_REQUIRED = R.string.bike_sensors_dialog_text;
    private static final int STRIDES_SENSOR_REQUIRED = R.string.strides_sensor_dialog_text;
    
    private AntPlusCombinedProtocol speedCadence;
    private AntPlusSpeedProtocol speed;
    private AntPlusCadenceProtocol cadence;
    private AntPlusSDMProtocol sdm;

    /**
     * Each SensorSelectionView has a button and a checked state, and the checked state is what
     * finish() saves as the sensor's enabled flag.
     */
    private SensorSelectionView cadenceView, speedView, speedCadenceView, stridesView;

    private EditText tires;

    /**
     * Distance-unit setting used as an index into the Units arrays: 0 shows the tire in cm and the
     * rest of the screen in metric units, any other value shows the tire in inches.
     */
    private int msd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the layout cannot be set, no views are looked up and the view fields stay null;
        // finish() checks stridesView to detect this.
        if(safelySetContentView(R.layout.sensor_settings)) {
            cadenceView = (SensorSelectionView)findViewById(R.id.cadence);
            speedView = (SensorSelectionView)findViewById(R.id.speed);
            speedCadenceView = (SensorSelectionView)findViewById(R.id.speed_cadence);

            // Buttons should have their listeners attached
            cadenceView.setOnButtonClickListener(this);
            cadenceView.setOnCheckedChangedListener(this);
            cadenceView.setSelected(Settings.isCadenceSensorEnabled(this));

            speedView.setOnButtonClickListener(this);
            speedView.setOnCheckedChangedListener(this);
            speedView.setSelected(Settings.isSpeedSensorEnabled(this));

            speedCadenceView.setOnButtonClickListener(this);
            speedCadenceView.setOnCheckedChangedListener(this);
            speedCadenceView.setSelected(Settings.isSpeedCadenceSensorEnabled(this));

            msd = Settings.getInstance().getMetricDistance(this);
            tires = (EditText)findViewById(R.id.diameter);
            tires.setText(String.valueOf(msd == 0 ? Settings.getTireDiameter(this) : Settings.getTireDiameter(this) * Units.CM_TO_IN));    // Stored in cm, display in in

            ((TextView)findViewById(R.id.tire_unit)).setText(msd == 0 ? "cm" : "in");

            stridesView = (SensorSelectionView)findViewById(R.id.strides);
            stridesView.setOnButtonClickListener(this);
            stridesView.setSelected(Settings.isSDMSensorEnabled(this));
        }
    }

    /**
     * Starts the shared protocol instance for the row whose button was pressed and attaches a
     * Runnable that writes readings into that row.
     */
    @Override
    public void onClick(View v)
    {
        try {
            switch(v.getId())
            {
                case R.id.cadence:
                    cadence = AntPlusCadenceProtocol.getInstance(getApplicationContext());
                    // The field is assigned before the callback is attached because the Runnable
                    // reads the protocol through this field.
                    cadence.setOnChange(onCadenceChanged);
                    break;

                case R.id.speed:
                    speed = AntPlusSpeedProtocol.getInstance(getApplicationContext());
                    speed.setOnChange(onSpeedChanged);
                    break;

                case R.id.strides:
                    sdm = AntPlusSDMProtocol.getInstance(getApplicationContext());
                    sdm.setOnChange(onStridesChanged);
                    break;

                case R.id.speed_cadence:
                    speedCadence = AntPlusCombinedProtocol.getInstance(getApplicationContext());
                    speedCadence.setOnChange(onSpeedAndCadenceChanged);
                    break;
            }
        }

        catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
            Log.e(TAG, "Radio service not installed... Did you uninstall it after opening this screen?", e);
        }
    }

    /**
     * Keeps the combined sensor exclusive with the separate speed and cadence sensors, so both
     * kinds are never saved as enabled together.
     */
    @Override
    public void onStateChanged(View buttonView, boolean isChecked)
    {
        switch(buttonView.getId())
        {
        case R.id.cadence:
        case R.id.speed:
            // Unticking speed or cadence changes nothing else; only a tick clears the combined
            // sensor.
            if(isChecked && speedCadenceView.isSelected()) {

                // It has to be deselected without triggering its own listener
                speedCadenceView.setOnCheckedChangedListener(null);
                speedCadenceView.setSelected(false);
                speedCadenceView.setOnCheckedChangedListener(this);
            }

            break;

        case R.id.speed_cadence:
            if(isChecked) {
                if(speedView.isSelected()) {
                    // Same detach, set, reattach order as above, so clearing speed here does not
                    // run the speed/cadence branch of this method.
                    speedView.setOnCheckedChangedListener(null);
                    speedView.setSelected(false);
                    speedView.setOnCheckedChangedListener(this);
                }

                if(cadenceView.isSelected()) {
                    cadenceView.setOnCheckedChangedListener(null);
                    cadenceView.setSelected(false);
                    cadenceView.setOnCheckedChangedListener(this);
                }
            }
            break;
        }
    }

    /**
     * Saves the screen's settings when the activity closes. It can show a dialog in place of
     * closing, in which case the dialog's No button does the actual finishing.
     */
    @Override
    public void finish()
    {
        // Sensors are disconnected first, on every path, including the case where finishing is
        // deferred to a dialog.
        AntPlusProtocol.disconnectAll();

        // Without a layout there are no views to read settings from
        if(stridesView == null) {
            super.finish();
            return;
        }

        // Parse tire diameter
        try {
            // The text is parsed as a float and stored in cm; with msd 1, a typed 27.5 is
            // multiplied by IN_TO_CM first. Unparseable text leaves the stored diameter unchanged.
            float value = StringUtils.parseToFloat(tires.getText());
            if(msd == 1)    // Convert inches to cm
                value *= Units.IN_TO_CM;

            Settings.setTireDiameter(this, value);
        }

        catch(NumberFormatException e) {
            Log.w(TAG, tires.getText().toString() + " is an invalid value for tire diameter, ignoring");
        }

        // The flags are saved before the module check, so they persist whichever way the dialog is
        // answered.
        Settings.setCadenceSensorEnabled(this, cadenceView.isSelected());
        Settings.setSpeedSensorEnabled(this, speedView.isSelected());
        Settings.setSDMSensorEnabled(this, stridesView.isSelected());
        Settings.setSpeedCadenceSensorEnabled(this, speedCadenceView.isSelected());

        boolean registered = Settings.getInstance().getRegistered(this);

        // Bike sensors are checked before strides, so when both need a module only the bike dialog
        // appears. If the user is not registered, the activity closes without any dialog.
        if((cadenceView.isSelected() || speedView.isSelected() || speedCadenceView.isSelected())
                && !com.lanmelin.model.Module.isValid(6, this) && registered)
            safelyShowDialog(BIKE_SENSORS_REQUIRED);

        else if(stridesView.isSelected() && !com.lanmelin.model.Module.isValid(7, this) && registered)
            safelyShowDialog(STRIDES_SENSOR_REQUIRED);

        else
            super.finish();
    }

    /**
     * Builds the module-required dialog for either string id. Yes asks the web service for a trial
     * in a background task; No closes the activity.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch(id)
        {
        case STRIDES_SENSOR_REQUIRED:
        case BIKE_SENSORS_REQUIRED:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.modules_required)
                .setMessage(id)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new WebTask(SensorSettings.this) {
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    // moduleID stays 0 only for an id outside the two cases, which
                                    // this switch never receives because the enclosing case admits
                                    // only those two.
                                    int moduleID = 0;

                                    // Map the dialog to the module that is required
                                    switch(id)
                                    {
                                    case STRIDES_SENSOR_REQUIRED:
                                        moduleID = 7;
                                        break;
                                    case BIKE_SENSORS_REQUIRED:
                                        moduleID = 6;
                                        break;
                                    }

                                    // Runs inside doInBackground, so the network request happens
                                    // off the UI thread.
                                    TrialResponse response = WebProvider.requestTrial("android_id", moduleID, SensorSettings.this);
                                    if(response.isOk()) {
                                        // After a successful response, the module is read back
                                        // from Settings, and success is reported only if it is now
                                        // present.
                                        com.lanmelin.model.Module module = Settings.getInstance().getModule1(SensorSettings.this, moduleID);
                                        if(module != null) {
                                            setMsg(SensorSettings.this.getString(R.string.trial_received) + " - " + module.toString(SensorSettings.this, false));
                                            return true;
                                        }

                                        else {
                                            // The response was OK but no module was stored: the
                                            // message is the server's error if the trial belongs
                                            // to this device, otherwise the device-ID text.
                                            if(response.doesTrialBelong())
                                                setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.trial_failed, response.getErrorMessage()));
                                            else
                                                setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.trial_failed, SensorSettings.this.getString(R.string.trial_failed_deviceID)));
                                        }
                                    }

                                    else
                                        setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.trial_failed, response.getErrorMessage()));
                                }

                                catch(IOException e) {
                                    // Network and web errors are shown as connection errors; a
                                    // JSON error is reported as a failed trial.
                                    setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.connection_error, e.getMessage()));
                                }

                                catch(JSONException e) {
                                    setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.trial_failed, e.getMessage()));
                                }

                                catch(WebException e) {
                                    setMsg(StringUtils.errorMessageFormat(SensorSettings.this, R.string.connection_error, e.getMessage()));
                                }

                                // Every path that does not find the module after an OK response
                                // ends here with false.
                                return false;
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the superclass finish directly; calling this class's finish would
                        // save again and show this dialog again.
                        SensorSettings.super.finish();
                    }
                })
                .create();
        }

        // Ids not handled here go to the default dialog handling.
        return super.onCreateDialog(id);
    }
    
    /**
     * Shows rpm while the protocol status is OK and the protocol's status string otherwise.
     */
    private final Runnable onCadenceChanged = new Runnable()
    {
        @Override
        public void run()
        {
            cadenceView.setStatusText(cadence.getStatus() == HRProtocol.Status.OK ? cadence.getCadence() + " rpm" : cadence.getStatusString());
        }
    };

    private final Runnable onSpeedChanged = new Runnable()
    {
        @Override
        public void run() {
            if(speed.getStatus() == HRProtocol.Status.OK) {
                // Speed and distance are each converted with the Units factor chosen by msd and
                // printed to one decimal, each followed by its unit label.
                if(speed.getSpeed() != null)
                    speedView.setStatusText(String.format("%.1f %s %.1f %s", speed.getSpeed() * Units.KM_TO_MILES[msd], Units.SPEED[msd], speed.getDistance() * Units.METER_TO_FEET[msd], Units.ALTITUDE[msd]));
                else
                    speedView.setStatusText("null");
            }

            else
                speedView.setStatusText(speed.getStatusString());
        }
    };

    private final Runnable onStridesChanged = new Runnable()
    {
        @Override
        public void run()
        {
            // Shows the stride count while the status is OK and the protocol's status string
            // otherwise.
            stridesView.setStatusText(sdm.getStatus() == HRProtocol.Status.OK ? String.valueOf(sdm.getStrides()) : sdm.getStatusString());
        }
    };

    private final Runnable onSpeedAndCadenceChanged = new Runnable() {
        public void run() {
            // Unlike the other callbacks, this one checks both the view and the protocol for null
            // before using them.
            if(speedCadenceView != null) {

                if(speedCadence != null) {
                    Double spd = speedCadence.getSpeed();
                    Integer cad = speedCadence.getCadence();

                    // With OK status, a null speed or cadence prints "N/A" in its place while the
                    // other values still show. Distance is always formatted and converted with
                    // msd.
                    if(speedCadence.getStatus() == HRProtocol.Status.OK)
                        speedCadenceView.setStatusText(String.format("%s %s %s %s %s rpm", spd == null ? "N/A" : String.format("%.1f", spd * Units.KM_TO_MILES[msd]), Units.SPEED[msd], String.format("%.1f", speedCadence.getDistance() * Units.METER_TO_FEET[msd]), Units.ALTITUDE[msd], cad == null ? "N/A" : Integer.toString(cad)));
                    else
                        speedCadenceView.setStatusText(speedCadence.getStatusString());
                }

                // No reference to protocol object
                else {
                    Log.e(TAG, "speedCadence is null (how?)");
                    speedCadenceView.setStatusText(StringUtils.errorMessageFormat(SensorSettings.this, R.string.error, "protocol not initialized"));
                }
            }

            // No reference to speedCadence view
            else {
                Log.e(TAG, "speedCadenceView is null (how?)");
                // The Toast is posted through runOnUiThread instead of being shown directly from
                // wherever the protocol runs this callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SensorSettings.this, StringUtils.errorMessageFormat(SensorSettings.this, R.string.error, "Speed/cadence view has not been initialized"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };
}
