/*
 * Licence screen that lists the modules currently valid and lets the user bind a 16-character
 * licence or request trials. onCreate builds the module list and switches the entry to nine-key
 * mode on small displays without a QWERTY keyboard. Both buttons in onClick start a WebTask whose
 * doInBackground calls WebProvider, stores a message through setMsg and returns true only on
 * success. onPostExecute then shows the sync prompt when module 4 is valid and otherwise closes
 * the screen.
 */
package com.lanmelin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.Module;
import com.lanmelin.model.Settings;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.web.LicenceResponse;
import com.lanmelin.model.web.TrialResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.StringUtils;
import com.lanmelin.view.LicenceEntry;

import java.io.IOException;

import org.json.JSONException;

public class Licence extends SyncActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (safelySetContentView(R.layout.licence)) {

            findViewById(R.id.enter_sub).setOnClickListener(this);
            // Both buttons route to onClick, which switches on the view id.
            findViewById(R.id.trail_sub).setOnClickListener(this);

            Settings settings = Settings.getInstance();
            settings.getModule1(this, 3);
            Module subModule = settings.getModule1(this, 4);
            Module hrModule = settings.getModule1(this, 5);
            Module bikeModule = settings.getModule1(this, 2);
            Module bikeSensorsModule = settings.getModule1(this, 6);
            Module stridesModule = settings.getModule1(this, 7);
            
            TextView trialText = (TextView) findViewById(R.id.currentTrial);
            // Each flag decides whether its module gets a line in the list below.
            boolean sub = com.lanmelin.model.Module.isValid(subModule);
            boolean subPlus = com.lanmelin.model.Module.isValid(hrModule);
            boolean bike = com.lanmelin.model.Module.isValid(bikeModule);
            boolean bikePlus = com.lanmelin.model.Module.isValid(bikeSensorsModule);
            boolean strides = com.lanmelin.model.Module.isValid(stridesModule);
            
            // The list appears only when at least one of the five modules is valid; otherwise the
            // view is hidden.
            if (sub || subPlus || bike || bikePlus || strides) {
                // The text starts with the localized label and a colon. Each valid module's
                // description then follows on its own line, in the fixed order sub, hr, bike, bike
                // sensors, strides.
                String s = getString(R.string.available_modules) + ":";
                StringBuilder text = new StringBuilder(s);
                trialText.setVisibility(View.VISIBLE);
                
                if (sub) {
                    try {
                        // The newline is appended before toString runs, so a JSONException leaves
                        // an empty line and only prints the stack trace.
                        text.append("\n").append(
                                subModule.toString(this, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (subPlus) {
                    try {
                        text.append("\n").append(
                                hrModule.toString(this, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (bike) {
                    try {
                        text.append("\n").append(
                                bikeModule.toString(this, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (bikePlus) {
                	try {
                		text.append("\n").append(
                				bikeSensorsModule.toString(this, true));
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                }
                
                if (strides) {
                	try {
                		text.append("\n").append(
                				stridesModule.toString(this, true));
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                }
                
                trialText.setText(text);
                
            } else {
                trialText.setVisibility(View.GONE);
            }
            
            DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Any display whose width times height equals 76800, such as 320x240 in either
            // orientation, passes the size part of the check below.
            int screenSize = dm.heightPixels * dm.widthPixels;
            
            // 320x240 screens without a QWERTY keyboard get the nine-key entry mode
            if (screenSize == 320*240 && getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY) {
            	((LicenceEntry)findViewById(R.id.licenceEntry)).set9KeyMode();
            }
        }
    }

    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.enter_sub: {
            // The entry's text is the licence string sent to the server.
            final String licence = ((LicenceEntry) findViewById(R.id.licenceEntry))
                    .getText();

            // Only a licence of exactly 16 characters is sent; any other length shows the
            // instructions toast and makes no request.
            if (licence.length() == 16) {

                new WebTask(this) {
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Binds the licence to the user info from UserInfoController; this
                            // call runs inside doInBackground.
                            LicenceResponse result = WebProvider.bindLicence(
                                    UserInfoController.getInstance(
                                            getApplicationContext())
                                            .getUserInfo(), licence,
                                    Licence.this);
                            // Only an ok response returns true; a rejection stores the formatted
                            // server message, logs the error code and falls through to return
                            // false.
                            if (result.isOk()) {
                                setMsg(R.string.licence_received);
                                return true;
                            } else {

                                setMsg(StringUtils.errorMessageFormat(
                                        Licence.this, R.string.generic_error,
                                        result.getErrorMessage()));
                                Log.w(Licence.class.getSimpleName(),
                                        "Licence rejected ("
                                                + result.getErrorCode() + ")");
                            }
                        } catch (IOException e) {
                            // I/O and WebException failures report connection_error, while a
                            // JSONException reports licence_failed.
                            setMsg(StringUtils.errorMessageFormat(Licence.this,
                                    R.string.connection_error, e.getMessage()));
                        } catch (JSONException e) {
                            setMsg(StringUtils
                                    .errorMessageFormat(Licence.this,
                                            R.string.licence_failed,
                                            e.getMessage()));
                        } catch (WebException e) {

                            setMsg(StringUtils.errorMessageFormat(Licence.this,
                                    R.string.connection_error, e.getMessage()));
                        }
                        // Every rejection and caught exception ends here, so onPostExecute takes
                        // no further step.
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // On success, a valid module 4 leads to the sync prompt with the licence
                        // message; otherwise the activity finishes.
                        if (result) {
                            if (Module.isValid(4,
                                    Licence.this)) {
                                showSyncPromptDialog(R.string.licence_received);
                            } else {
                                finish();
                            }
                        }
                    }
                }.execute();
            } else {
                // Shown instead of a request when the length check fails.
                Toast.makeText(this, R.string.licence_instructions,
                        Toast.LENGTH_LONG).show();
            }
            break;
        }

        case R.id.trail_sub: {
            new WebTask(this) {
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Trials for modules 3 and 4 are requested one after the other with the
                        // literal "android_id". The second request runs even when the first is not
                        // ok.
                        TrialResponse proTrialResult = WebProvider.requestTrial(
                                "android_id", 3,
                                Licence.this);
                        TrialResponse subTrialResult = WebProvider.requestTrial(
                                "android_id", 4,
                                Licence.this);
                        // Module 3 is read only after both requests have returned.
                        Module proModule = Settings.getInstance().getModule1(
                                Licence.this, 3);
                        // Success needs both responses ok and a module 3 entry; only then is true
                        // returned, with the module's description in the message.
                        if (proTrialResult.isOk() && subTrialResult.isOk()) {
                            if (proModule != null) {
                                setMsg(getString(R.string.trial_received)
                                        + " - "
                                        + proModule.toString(Licence.this,
                                                false));
                                return true;
                            } else {
                                // Both responses are ok here but module 3 is missing. If both
                                // report doesTrialBelong, the conditional picks the text, and
                                // since proTrialResult is ok on this path it yields
                                // subTrialResult's error message.
                                if (proTrialResult.doesTrialBelong()
                                        && subTrialResult.doesTrialBelong()) {
                                    setMsg(StringUtils
                                            .errorMessageFormat(
                                                    Licence.this,
                                                    R.string.trial_failed,
                                                    proTrialResult.isOk() ? subTrialResult
                                                            .getErrorMessage()
                                                            : proTrialResult
                                                                    .getErrorMessage()));
                                } else {
                                    // Otherwise the trial_failed message carries the device-ID
                                    // text.
                                    setMsg(StringUtils
                                            .errorMessageFormat(
                                                    Licence.this,
                                                    R.string.trial_failed,
                                                    getString(R.string.trial_failed_deviceID)));
                                }
                            }
                        } else {
                            // At least one request failed, and the message comes from the first
                            // failing one in order. For example, pro ok and sub failed gives sub's
                            // error message.
                            setMsg(StringUtils.errorMessageFormat(
                                    Licence.this,
                                    R.string.trial_failed,
                                    proTrialResult.isOk() ? subTrialResult
                                            .getErrorMessage() : proTrialResult
                                            .getErrorMessage()));
                        }
                    } catch (IOException e) {
                        // I/O and WebException failures report connection_error, while a
                        // JSONException reports trial_failed.
                        setMsg(StringUtils.errorMessageFormat(Licence.this,
                                R.string.connection_error, e.getMessage()));
                    } catch (JSONException e) {
                        setMsg(StringUtils.errorMessageFormat(Licence.this,
                                R.string.trial_failed, e.getMessage()));
                    } catch (WebException e) {

                        setMsg(StringUtils.errorMessageFormat(Licence.this,
                                R.string.connection_error, e.getMessage()));
                    }
                    // Every path that did not return true, whether by a failed response or a
                    // caught exception, ends here.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Same follow-up as the licence task, but with the trial message in the sync
                    // prompt.
                    if (result) {
                        if (Module.isValid(4,
                                Licence.this)) {
                            showSyncPromptDialog(R.string.trial_received);
                        } else {
                            finish();
                        }
                    }
                }
            }.execute();
            break;
        }
        }
    }
}
