/*
 * Edits the stored user profile (name, weight, height, birth date, gender, VO2 max, max and
 * resting heart rate) and can fill the weight from an ANT+ scale. onCreate finds the views, reads
 * the unit settings and calls loadUserFromDb to fill the form. bindUserData copies the form back
 * into mUser, and validation, saving and the scale's profile send all go through it. Saving writes
 * to the local database first. For registered users it then offers to push the profile to the
 * server on a worker thread, which reports back through updateOK, errorMessage and the handler.
 * The scale button drives a small state machine in weightScaleState that a protocol callback moves
 * forward.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.AntInterface;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusWeightProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.StringUtils;
import com.lanmelin.view.RestrictedEditText;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class EditInfo extends SportyPalActivity implements View.OnClickListener {

	/**
	 * Dialog ids handled by onCreateDialog: a yes/no prompt to upload the profile, and the spinner
	 * shown while the upload runs.
	 */
	private static final int UPDATE_DIALOG = 4;
	private static final int UPDATE_PROGRESS = 5;
	private static final String TAG = "EditInfo";
	/**
	 * Profile being edited; loadUserFromDb never leaves it null, and bindUserData overwrites its
	 * fields from the form.
	 */
	private UserInfo mUser;
	private EditText mHeight;
    private EditText mHeightInches;
	private RestrictedEditText mName;
	private EditText mWeight;
    private EditText vo2max;
    private EditText maxHr;
    private EditText restingHr;
	private DatePicker datePicker;
	/**
	 * 0 means metric and hides the inches field; 1 means imperial and splits height into feet plus
	 * inches. It also indexes Units.HEIGHT.
	 */
	private int unitSystemDistance;
	/**
	 * Index into Units.WEIGHT and Units.KG_TO_LBS, so it picks both the label and the factor
	 * applied to scale readings in kilograms.
	 */
	private int unitSystemWeight;
	/**
	 * Written by the upload thread and read by the handler on the UI thread once the thread posts
	 * its message.
	 */
	private String errorMessage;
	/**
	 * Intent extra naming the caller; the value "register" makes finish open
	 * RegisterLoginEditSkip.
	 */
	private String fatherActivity;
	private boolean updateOK;
	
	/**
	 * Created lazily on the first scale reading with extra data, then reused; later readings only
	 * replace its message.
	 */
	private AlertDialog weightInfoDialog;
	/**
	 * Set when the user closes the scale dialog so that later readings don't reopen it; reset each
	 * time a profile is sent to the scale.
	 */
	private boolean weightDialogDismissed;
	/**
	 * UNAVAILABLE is fixed when the device lacks ANT+. Clicks move NOT_CONNECTED to CONNECTING,
	 * and the protocol callback moves it to CONNECTED, TRANSMITTING or back to NOT_CONNECTED.
	 */
	private WeightScaleState weightScaleState;
	private enum WeightScaleState {
	    UNAVAILABLE, NOT_CONNECTED, CONNECTING, CONNECTED, TRANSMITTING
	}
	private AntPlusWeightProtocol weightProtocol;
	
	/**
	 * Copies every form field into mUser. Weight and height fields that can't be parsed throw
	 * InputException labelled with the field, while bad VO2 max or heart rate text is only logged
	 * and stored as "not set".
	 */
	private void bindUserData() throws InputException
	{
		String weight = mWeight.getText().toString();
		String height = mHeight.getText().toString();
		String heightInches = mHeightInches.getText().toString();
		// Empty fields count as 0 rather than failing to parse. The hidden inches field in metric
		// mode therefore adds nothing, and an empty height or weight is later rejected by
		// validateUser's "> 0" checks.
		if (weight.equals(""))
			weight = "0";
		if (height.equals(""))
			height = "0";
		if (heightInches.equals(""))
			heightInches = "0";
		mUser.name = mName.getText().toString();
		try
		{
			mUser.setWeight(StringUtils.parseToDouble(weight), unitSystemWeight);
		}
		catch (NumberFormatException e)
		{
			throw new InputException("Weight", weight, e);
		}
		double feet;
		try
		{
			feet = StringUtils.parseToDouble(height);
		}
		catch (NumberFormatException e)
		{
			throw new InputException("Height", height, e);
		}
		double inches;
		try
		{
			inches = StringUtils.parseToDouble(heightInches);
		}
		catch (NumberFormatException e)
		{
			throw new InputException("Height (in)", heightInches, e);
		}
		// Carries whole feet out of the inches field, e.g. 5 ft and 14 in becomes 6 ft and 2 in
		// before reaching setHeigth.
		while (inches >= 12)
		{
			inches -= 12;
			feet += 1;
		}
		mUser.setHeigth(feet, inches, unitSystemDistance);
		// Stores the birth date as year-month-day. DatePicker months run from 0, so one is added,
		// e.g. March is stored as 3.
		mUser.setDate(new StringBuilder().append(((DatePicker) findViewById(R.id.dataPicker)).getYear()).append("-").append(
						((DatePicker) findViewById(R.id.dataPicker)).getMonth() + 1).append("-").append(
						((DatePicker) findViewById(R.id.dataPicker)).getDayOfMonth()).toString());
		// Any checked id other than the male button, including no choice at all, is saved as
		// female.
		if (((RadioGroup) findViewById(R.id.gender)).getCheckedRadioButtonId() == R.id.male)
			mUser.setGener(UserInfo.MALE);
		else
			mUser.setGener(UserInfo.FEMALE);
		try
		{
		    double val = StringUtils.parseToDouble(vo2max.getText().toString());
		    // Zero, negative or unparseable values become -1.0, which loadUserFromDb treats as
		    // "not set" and leaves the field empty.
		    mUser.vo2max = val > 0 ? val : -1.0;
		}
		catch (NumberFormatException e)
		{
		    Log.w(TAG, "Can't parse VO2 max value " + vo2max.getText().toString() + " to double", e);
		    mUser.vo2max = -1.0;
		}
        try
        {
            int maxHrVal = Integer.parseInt(maxHr.getText().toString());
            // Non-positive or unparseable heart rates are stored as null rather than as a number.
            mUser.setMaxHr(maxHrVal > 0 ? Integer.valueOf(maxHrVal) : null);
        }
        catch (NumberFormatException e)
        {
            Log.w(TAG, "Can't parse max HR value " + maxHr.getText().toString() + " to int", e);
            mUser.setMaxHr(null);
        }
        try
        {
            int restingHrVal = Integer.parseInt(restingHr.getText().toString());
            mUser.setRestingHr(restingHrVal > 0 ? Integer.valueOf(restingHrVal) : null);
        }
        catch (NumberFormatException e)
        {
            Log.w(TAG, "Can't parse resting HR value " + restingHr.getText().toString() + " to int", e);
            mUser.setRestingHr(null);
        }
	}

	/**
	 * Goes back to the registration flow when this screen was opened from it, and drops every ANT+
	 * connection so the scale does not stay connected after the screen closes.
	 */
	@Override
	public void finish()
	{
		if (fatherActivity != null && fatherActivity.compareTo("register") == 0)
			startActivity(new Intent(this, RegisterLoginEditSkip.class).putExtra("fatherActivity", "editInfo"));
        AntPlusProtocol.disconnectAll();
		super.finish();
	}

	/**
	 * Fills the form from the database. A read error or a missing record leaves a new UserInfo
	 * with id -1, which later gets saved as a new profile.
	 */
	private void loadUserFromDb()
	{
		try
		{
			// A SQLiteException here leaves mUser null, so the else branch below builds the empty
			// profile.
			mUser = UserInfoController.getInstance(this.getApplicationContext()).getUserInfo();
		}
		catch (SQLiteException e)
		{
		    Log.e(TAG, "Could not retrieve user from database", e);
			Toast.makeText(this, R.string.could_not_retrieve_user, Toast.LENGTH_LONG).show();
		}
		if (mUser != null)
		{
			mName.setText(mUser.name);
			mWeight.setText(String.valueOf(mUser.getWeight(unitSystemWeight)));
			double heightFeet = mUser.getHeightCMFT(unitSystemDistance);
			// Imperial units: split the height into whole feet and remaining inches
			if (unitSystemDistance == 1)
			{
			    // Whole feet hidden in the inches value are moved into the feet figure. An inches
			    // value of 14, for example, adds 1 to the feet and shows 2 in the inches field.
			    double heightInches = mUser.getHeightInches(heightFeet);
			    heightFeet += Math.floor(heightInches / 12.0);
			    heightInches %= 12.0;
			    mHeightInches.setText(String.valueOf(heightInches));
			}
			mHeight.setText(String.valueOf(heightFeet));
			((RadioButton) findViewById(R.id.female)).setChecked(mUser.gener == UserInfo.FEMALE);
			((RadioButton) findViewById(R.id.male)).setChecked(mUser.gener == UserInfo.MALE);
			// Stored dates are parsed back from year-month-day, with the month lowered by one for
			// the picker.
			if (mUser.date != null)
			{
				try
				{
		            String[] date = UserInfo.splitDate(mUser.getDate());
					((DatePicker) findViewById(R.id.dataPicker)).updateDate(
		                    Integer.valueOf(date[0]),
		                    Integer.valueOf(date[1]) - 1,
		                    Integer.valueOf(date[2]));
				}
				catch (IllegalArgumentException e)
				{
					// A non-numeric part (NumberFormatException is an IllegalArgumentException) or
					// a date the picker refuses is only logged, and the picker keeps its default.
					Log.e(TAG, "Invalid birth date from database: " + mUser.getDate(), e);
				}catch (ArrayIndexOutOfBoundsException e) {
					// A stored date with fewer than three parts lands here, and it is only logged.
					Log.e(TAG, "Invalid birth date from database: " + mUser.getDate(), e);
				}
			}
            // -1.0 is the "not set" marker written by bindUserData, so the field stays empty.
            if (mUser.vo2max != -1.0)
                vo2max.setText(Double.toString(mUser.vo2max));
            maxHr.setText(Integer.toString(mUser.getMaxHr()));
            restingHr.setText(Integer.toString(mUser.getRestingHr()));
		}
		else
		{
			mUser = new UserInfo();
			mUser.id = -1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Everything below runs only if the layout could be set. It must run before
		// loadUserFromDb, which reads these views and both unit fields.
		if (safelySetContentView(R.layout.edit_info))
		{
			fatherActivity = getIntent().getStringExtra("fatherActivity");
			mName = (RestrictedEditText) findViewById(R.id.name);
			mHeight = (EditText) findViewById(R.id.height);
			mHeightInches = (EditText) findViewById(R.id.heightInches);
		    mWeight = (EditText) findViewById(R.id.weight);
			TextView tvHeightUnit = (TextView) findViewById(R.id.lblHeightUnit);
			TextView tvHeightUnit2 = (TextView) findViewById(R.id.lblHeightUnitIn);
		    TextView tvWeightUnit = (TextView) findViewById(R.id.lblWeightUnit);
			unitSystemDistance = Settings.getInstance().getMetricDistance(this);
			unitSystemWeight = Settings.getInstance().getMetricWeight(this);
            vo2max = (EditText) findViewById(R.id.vo2max);
            maxHr = (EditText) findViewById(R.id.maxHr);
            restingHr = (EditText) findViewById(R.id.restingHr);
			// Metric distance uses a single height field, so the inches field and its label are
			// hidden. Their space is kept because they are made invisible, not gone.
			if (unitSystemDistance == 0)
			{
	            mHeightInches.setVisibility(View.INVISIBLE);
				tvHeightUnit2.setVisibility(View.INVISIBLE);
			}
		    tvWeightUnit.setText(Units.WEIGHT[Settings.getInstance().getMetricWeight(this)]);
			tvHeightUnit.setText(Units.HEIGHT[unitSystemDistance]);
			datePicker = (DatePicker) findViewById(R.id.dataPicker);
			datePicker.clearChildFocus(getCurrentFocus());
			try
			{
				// Defaults the birth date to 30 years before the picker's current date.
				// loadUserFromDb overwrites it when a stored date parses.
				datePicker.updateDate(datePicker.getYear() - 30, datePicker.getMonth(), datePicker.getDayOfMonth());
			}catch (IllegalArgumentException e)
			{
				Log.e(TAG, String.format("Could not set default date to values %d %d %d",
				        datePicker.getYear() - 30, datePicker.getMonth(), datePicker.getDayOfMonth()), e);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Log.e(TAG, String.format("Could not set default date to values %d %d %d",
				        datePicker.getYear() - 30, datePicker.getMonth(), datePicker.getDayOfMonth()), e);
			}
		    findViewById(R.id.editInfo).setOnClickListener(this);
		    
		    // The scale button is wired only on devices with ANT+ support. Otherwise it is removed
		    // and the state stays UNAVAILABLE.
		    if (AntInterface.hasAntSupport(this)) {
		        findViewById(R.id.from_scale).setOnClickListener(this);
		        weightScaleState = WeightScaleState.NOT_CONNECTED;
		    } else {
		        findViewById(R.id.from_scale).setVisibility(View.GONE);
		        weightScaleState = WeightScaleState.UNAVAILABLE;
		    }

			loadUserFromDb();
		}
	}

	/**
	 * The email is taken from the record already stored, or a fixed placeholder when none exists,
	 * so editing here never changes the email.
	 */
	private void saveUserChanges() throws SQLiteException
	{
		UserInfoController uic = UserInfoController.getInstance(this.getApplicationContext());
		UserInfo current = uic.getUserInfo();
		mUser.email = current != null ? current.email : "unknownuser@app.example";
		uic.saveUserInfo(mUser);
	}

	private void saveChanges() throws SQLiteException
	{
		// Marks the result OK for the caller and then writes the profile. A SQLiteException from
		// the write goes up to onClick.
		setResult(RESULT_OK);
		saveUserChanges();
	}

	/**
	 * Uploads mUser on a worker thread started from the upload prompt. It reports through updateOK
	 * and errorMessage and always ends by messaging the handler, whether the call succeeded,
	 * failed or threw.
	 */
	private final Runnable updateInfo = new Runnable()
	{
		public void run()
		{
			// Each upload runs on a new Thread, so Looper.prepare is called once on that thread
			// and does not throw for a second call.
			Looper.prepare();
			updateOK = false;
			try
			{
				ApiResponse response = WebProvider.updateProfile(mUser, EditInfo.this);
				if (response.isOk())
				{
					updateOK = true;
					errorMessage = getString(R.string.saved);
				}
				else
				{
					errorMessage = StringUtils.errorMessageFormat(EditInfo.this, R.string.error, response.getErrorMessage());
				}
			}
			catch (Exception e)
			{
				errorMessage = StringUtils.errorMessageFormat(EditInfo.this, R.string.error, e.getMessage());
			}
			handler.sendEmptyMessage(0);
		}
	};
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and can
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				// Hides the upload spinner. The activity closes only on a successful upload, so
				// after an error the user stays on the form and can retry.
				dismissDialog(UPDATE_PROGRESS);
			}
			catch (IllegalArgumentException e)
			{
				// Progress dialog was never shown
			}
			Toast.makeText(EditInfo.this, errorMessage, Toast.LENGTH_SHORT).show();
			if (updateOK) finish();
		}
	};

	/**
	 * Binds the form first, so InputException from bad numbers comes up from here. Checks run in
	 * order (name, height, weight, age), and only the first failing field gets focus.
	 */
	private boolean validateUser() throws InputException, UserInfo.NicknameParseException
	{
		bindUserData();
		// The name must pass both the field's own check and UserInfo.checkNickname. The latter may
		// throw NicknameParseException instead of returning false.
		boolean result = mName.isClean() && UserInfo.checkNickname(mName.getText().toString());
		if (result)
		{
			if (mUser.height <= 0)
			{
				mHeight.requestFocus();
				result = false;
			}
			else
			if (mUser.weight <= 0)
			{
				mWeight.requestFocus();
				result = false;
			}
			else
			if (mUser.getAge() < 1)
			{
				findViewById(R.id.dataPicker).requestFocus();
				result = false;
			}
		}
		else
		{
			mName.requestFocus();
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			// "Yes" shows the spinner and starts the upload thread. "No" only closes the prompt,
			// so the screen stays open with the changes already saved locally.
			case UPDATE_DIALOG:
				result = (new AlertDialog.Builder(this))
				.setTitle(R.string.update_info)
				.setMessage(R.string.update_info_text)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						safelyShowDialog(UPDATE_PROGRESS);
						new Thread(updateInfo).start();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
				break;
			case UPDATE_PROGRESS:
				result = new ProgressDialog(this);
				((ProgressDialog)result).setTitle(R.string.update_info);
				((ProgressDialog)result).setMessage(getString(R.string.connecting_with_server));
				((ProgressDialog)result).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.from_scale:
            // hasRadioService gates every scale action; when it returns false the click does
            // nothing more here.
            if (AntPlusProtocol.hasRadioService(this, true)) {
                switch (weightScaleState) {
                    case UNAVAILABLE:
                        Log.w(TAG, "How did you click the button if you don't have ANT+? O.o");
                        break;
                    case NOT_CONNECTED:
                        // Registers a callback that the protocol runs on status changes and
                        // readings, then shows "please wait" until the callback reports a
                        // connection.
                        weightProtocol = AntPlusWeightProtocol.getInstance(getApplicationContext());
                        weightProtocol.setOnChange(new Runnable() {
                            // The status seen on the previous callback, so a change from non-OK to
                            // OK can be told apart from a repeated OK.
                            private HRProtocol.Status status;
                            
                            @Override
                            public void run() {
                                switch (weightScaleState) {
                                case UNAVAILABLE:
                                    Log.w(TAG, "How did you click the button if you don't have ANT+? O.o");
                                    break;
                                case NOT_CONNECTED:
                                case CONNECTING:
                                    // While connecting, the state becomes CONNECTED on the first
                                    // OK after a non-OK status, or whenever the scale waits for
                                    // data. In the second case the button changes to "send
                                    // profile".
                                    if (this.status != HRProtocol.Status.OK &&
                                            weightProtocol.getStatus() == HRProtocol.Status.OK) {
                                        weightScaleState = WeightScaleState.CONNECTED;
                                    } else if (weightProtocol.getStatus() == HRProtocol.Status.WAITING_FOR_DATA) {
                                        weightScaleState = WeightScaleState.CONNECTED;
                                        ((Button) findViewById(R.id.from_scale)).setText(R.string.send_profile);
                                    } else {
                                        Log.i(TAG, "Weight scale status is now " + weightProtocol.getStatus());
                                    }
                                    break;
                                case CONNECTED:
                                case TRANSMITTING:
                                    if (weightProtocol.getWeight() != null) {
                                        // Shows the reading converted from kilograms with the
                                        // factor for the chosen weight unit, and offers
                                        // "reconnect" on the button.
                                        mWeight.setText(String.valueOf(weightProtocol.getWeight().doubleValue() * Units.KG_TO_LBS[unitSystemWeight]));
                                        weightScaleState =  WeightScaleState.TRANSMITTING;
                                        ((Button) findViewById(R.id.from_scale)).setText(R.string.reconnect);
                                        // The summary dialog shows only when the scale sent more
                                        // than weight and the user hasn't closed it since the last
                                        // profile send. Each missing value is left out of the
                                        // text.
                                        if (weightProtocol.hasExtraData() && !weightDialogDismissed) {
                                            if (weightInfoDialog == null) {
                                                weightInfoDialog = new AlertDialog.Builder(EditInfo.this)
                                                        .setTitle(R.string.profile)
                                                        .setCancelable(true)
                                                        .create();
                                                weightInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(
                                                            DialogInterface dialogInterface) {
                                                        weightDialogDismissed = true;
                                                    }
                                                });
                                            }
                                            
                                            StringBuilder message = new StringBuilder(String.format("%s %s %s",
                                                    getString(R.string.weight),
                                                    mWeight.getText().toString(),
                                                    Units.WEIGHT[unitSystemWeight]));
                                            if (weightProtocol.getHydrationPercentage() != null) {
                                                message.append(String.format("\n%s: %.1f",
                                                        getString(R.string.hydration),
                                                        weightProtocol.getHydrationPercentage()))
                                                        .append("%");
                                            }
                                            if (weightProtocol.getBodyFatPercentage() != null) {
                                                message.append(String.format("\n%s: %.1f",
                                                        getString(R.string.body_fat),
                                                        weightProtocol.getBodyFatPercentage()))
                                                        .append("%");
                                            }
                                            if (weightProtocol.getActiveMetabolicRate() != null) {
                                                message.append(String.format("\n%s: %d %s",
                                                        getString(R.string.active_metabolic_rate),
                                                        weightProtocol.getActiveMetabolicRate(),
                                                        getString(R.string.calories_measure_unit)));
                                            }
                                            if (weightProtocol.getBasalMetabolicRate() != null) {
                                                message.append(String.format("\n%s: %d %s",
                                                        getString(R.string.basal_metabolic_rate),
                                                        weightProtocol.getBasalMetabolicRate(),
                                                        getString(R.string.calories_measure_unit)));
                                            }
                                            if (weightProtocol.getMuscleMass() != null) {
                                                message.append(String.format("\n%s: %.1f %s",
                                                        getString(R.string.muscle_mass),
                                                        weightProtocol.getMuscleMass(),
                                                        Units.WEIGHT[unitSystemWeight]));
                                            }
                                            if (weightProtocol.getBoneMass() != null) {
                                                message.append(String.format("\n%s: %.1f %s",
                                                        getString(R.string.bone_mass),
                                                        weightProtocol.getBoneMass(),
                                                        Units.WEIGHT[unitSystemWeight]));
                                            }
                                            weightInfoDialog.setMessage(message.toString());
                                            if (!weightInfoDialog.isShowing()) {
                                                weightInfoDialog.show();
                                            }
                                        }
                                    }
                                    // Any status other than OK either asks for a profile again
                                    // (waiting for data) or drops the state back to NOT_CONNECTED,
                                    // so the next click starts a new connection.
                                    if (weightProtocol.getStatus() != HRProtocol.Status.OK) {
                                        if (weightProtocol.getStatus() == HRProtocol.Status.WAITING_FOR_DATA) {
                                            ((Button) findViewById(R.id.from_scale)).setText(R.string.send_profile);
                                        } else {
                                            Log.w(TAG, "Weight scale status is now " + weightProtocol.getStatus());
                                            weightScaleState = WeightScaleState.NOT_CONNECTED;
                                            ((Button) findViewById(R.id.from_scale)).setText(R.string.from_scale);
                                        }
                                    }
                                    break;
                                }
                                // Updated after every callback, whatever the state, for the
                                // OK-transition check above.
                                this.status = weightProtocol.getStatus();
                            }
                        });
                        weightScaleState = WeightScaleState.CONNECTING;
                        ((Button) findViewById(R.id.from_scale)).setText(R.string.Please_wait_string);
                        break;
                    // A click while still connecting only repeats the "please wait" notice.
                    case CONNECTING:
                        Toast.makeText(this, R.string.Please_wait_string, Toast.LENGTH_SHORT).show();
                        break;
                    case CONNECTED:
                    case TRANSMITTING:
                        ((Button) findViewById(R.id.from_scale)).setText(R.string.Please_wait_string);
                        try {
                            // The form is bound first so the profile sent to the scale matches
                            // what is on screen. A bad number stops the send with an input error.
                            bindUserData();
                            AsyncTask<Void, Void, Byte> putWorkoutTask =
                                    new AsyncTask<Void, Void, Byte>()
                            {
                                // Derives an activity level from the workouts of the last two weeks
                                @Override
                                protected Byte doInBackground(Void... params)
                                {
                                    // Counts workouts in the last 14 days from both workout stores
                                    // and turns their number and summed getTotalTime into a level
                                    // from 0 to 6. No workouts gives 0.
                                    long nowMillis = Calendar.getInstance().getTimeInMillis();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.DATE, -14);
                                    long secondsBeforeMillis = calendar.getTimeInMillis();

                                    List<Workout> gpsWorkouts = WorkoutsController.getInstance(EditInfo.this).getWorkoutsInMonth(secondsBeforeMillis, nowMillis);
                                    List<com.jaldetec.model.Workout> workouts =
                                            com.jaldetec.controllers.WorkoutsController.getWorkoutsInMonth(secondsBeforeMillis, nowMillis, EditInfo.this);

                                    int numOfWeekWorkouts = gpsWorkouts.size() + workouts.size();
                                    int trainingLevel = 0;
                                    if (numOfWeekWorkouts > 0)
                                    {
                                        int weekTotalTime = 0;
                                        for (Workout w : gpsWorkouts)
                                        {
                                            weekTotalTime += w.getTotalTime();
                                        }
                                        for (com.jaldetec.model.Workout w : workouts)
                                        {
                                            weekTotalTime += w.getTotalTime();
                                        }
                                        // Integer arithmetic throughout. Two workouts with a
                                        // summed total of 3 give avgWorkoutTime 3*60/2 = 90.
                                        int avgWorkoutTime = weekTotalTime * 60 / numOfWeekWorkouts;
                                        // 365 / 12 is integer division and equals 30, so a total
                                        // of 3 gives monthTotalTime 90.
                                        int monthTotalTime = weekTotalTime * (365 / 12);
                                        // One workout is judged on its average (under 40 gives 1,
                                        // under 60 gives 2, else 3). Two are judged on
                                        // monthTotalTime (under 41 gives 2, under 60 gives 3, else
                                        // 4). Three or more give 4 when weekTotalTime is under 60,
                                        // else 5 or 6 by monthTotalTime.
                                        switch (numOfWeekWorkouts)
                                        {
                                            case 1:
                                                trainingLevel = avgWorkoutTime < 40 ? 1 : avgWorkoutTime < 60 ? 2 : 3;
                                                break;
                                            case 2:
                                                trainingLevel = monthTotalTime < 41 ? 2 : monthTotalTime < 60 ? 3 : 4;
                                                break;
                                            default:
                                                trainingLevel = weekTotalTime < 60 ? 4 : monthTotalTime < 180 ? 5 : 6;
                                                break;
                                        }
                                    }
                                    return (byte) trainingLevel;
                                }

                                @Override
                                protected void onPostExecute(Byte result)
                                {
                                    super.onPostExecute(result);
                                    hideProgressDialog();
                                    // A null level is sent as 0. Clearing weightDialogDismissed
                                    // lets the summary dialog appear again for readings that
                                    // follow this profile.
                                    result = (result == null) ? 0 : result;
                                    
                                    weightDialogDismissed = false;
                                    weightProtocol.sendProfileInfo(mUser, result);
                                }

                                @Override
                                protected void onPreExecute()
                                {
                                    super.onPreExecute();
                                    showProgressDialog();
                                }
                            };
                            putWorkoutTask.execute();
                        } catch (InputException e) {
                            Toast.makeText(this, R.string.input_error, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Could not convert field to number", e);
                        }
                        break;
                }
            }
	        break;
	    case R.id.editInfo:
	        try {
                // Focus leaves the date picker before validateUser reads its year, month and day.
                datePicker.clearFocus();
                if (validateUser())
                {
                    // Scale connections are dropped before saving, whether or not the save then
                    // succeeds.
                    AntPlusProtocol.disconnectAll();
                    try {
                        saveChanges();
                        try {
                            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
                        } catch (IndexOutOfBoundsException e) {
                            Log.w(TAG, "Unable to show changes saved toast", e);
                        }
                        // Registered users are asked whether to upload the profile, and the screen
                        // closes only after a successful upload. Others leave right after the
                        // local save.
                        if (Settings.getInstance().getRegistered(this))
                            safelyShowDialog(UPDATE_DIALOG);
                        else
                            finish();
                    } catch (SQLiteException e) {
                        Log.e(TAG, "Could not save user data", e);
                        Toast.makeText(this,
                                StringUtils.errorMessageFormat(this, R.string.could_not_save_user, e.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else Toast.makeText(this, R.string.validation_message, Toast.LENGTH_SHORT).show();
            } catch (InputException e) {
                Toast.makeText(this, R.string.input_error, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Could not convert field to number", e);
            } catch (UserInfo.NicknameParseException e) {
                Toast.makeText(this, StringUtils.errorMessageFormat(this, R.string.error, e.getMessage()),
                        Toast.LENGTH_LONG).show();
                Log.e(TAG, "Could not parse nickname", e);
            }
	        break;
	    }
	}
}
