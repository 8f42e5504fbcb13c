/*
 * Interval workout setup screen where the user picks distance or time intervals and enters
 * warm-up, cool-down, high, low and repeat-count values in GoalViews. onCreate inflates one
 * interval template, restores the last values from a private preferences file and makes this
 * activity the listener of every GoalView. The radio group listener swaps units and input types,
 * asking first before zeroing values when valuesChanged is set. startWorkout reads the views,
 * saves them back, converts distances and launches the workout activity with the values as extras;
 * onStart instead reopens a workout already in progress.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.lanmelin.controllers.DialogController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.util.SearchViews;
import com.lanmelin.util.SearchViews.ViewFindCriteria;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.GoalView;
import com.lanmelin.view.GoalView.GoalInputType;
import com.lanmelin.view.OnEditingDoneListener;
import com.lanmelin.view.OnViewStateChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IntervalTraining extends SportyPalActivity implements
		OnClickListener, IWorkoutStarter, OnEditingDoneListener, OnViewStateChangedListener {

	private static final String TAG = "IntervalTraining";

	/**
	 * Private preferences file holding the last entered values; onCreate reads it and startWorkout
	 * rewrites it under the EXTRAS_KEY_* keys.
	 */
	private static final String FILE_NAME = "interval_values";

	public static final int INTERVAL_TYPE_DISTANCE = 1;
	public static final int INTERVAL_TYPE_TIME = 2;

	/**
	 * These keys name both the saved preference entries and the extras put on the workout intent,
	 * so stored and forwarded values share names.
	 */
	public static final String EXTRAS_KEY_TYPE_INT = "interval_type";
	public static final String EXTRAS_KEY_HIGH_INTENSITY = "high_intensity";
	public static final String EXTRAS_KEY_LOW_INTENSITY = "low_intensity";
	public static final String EXTRAS_KEY_TIMES_INT = "interval_times";
	public static final String EXTRAS_KEY_FROM_INTERVAL_BOOL = "from_interval";
	public static final String EXTRAS_KEY_WARMUP = "warm_up";
	public static final String EXTRAS_KEY_COOLDOWN = "cool_down";

	/**
	 * Dialog id for onCreateDialog, while GS_REQUEST is the request code for
	 * startActivityIfNeeded; both are 1 but belong to separate namespaces.
	 */
	private static final int NO_GPS_DIALOG = 1;
	private static final int GS_REQUEST = 1;
	private LinearLayout mainIntervalContainer;
	/**
	 * Inflated interval templates; onCreate adds exactly one, setUnits walks them all and
	 * startWorkout reads only index 0.
	 */
	private List<ViewGroup> containers = new ArrayList<ViewGroup>(1);
	private SearchViews searchViews;
	private SharedPreferences sp;
	/**
	 * Set when any loaded value is non-zero or the user edits a GoalView; while set, a type switch
	 * asks before zeroing the values.
	 */
	private boolean valuesChanged;
	private int activityType;
	/**
	 * Index into Units.METER_TO_MILES, refreshed from settings in every onStart.
	 */
	private int msd;
	private boolean portrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// If the layout cannot be set, all of the setup below is skipped.
		if (safelySetContentView(R.layout.interval_training)) {

			mainIntervalContainer = (LinearLayout) findViewById(R.id.container);
			searchViews = new SearchViews(this);

			try {
				// The template must exist before setUnits and the high, low and times lookups
				// below, since they search the views it adds.
				ViewGroup interval = addInterval();
				int id = R.id.type_distance;
				sp = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
				// The saved type defaults to distance, and any stored value other than
				// INTERVAL_TYPE_TIME also leaves the distance button selected.
				switch (sp.getInt(EXTRAS_KEY_TYPE_INT, INTERVAL_TYPE_DISTANCE)) {
				case INTERVAL_TYPE_TIME:
					id = R.id.type_time;
					break;

				case INTERVAL_TYPE_DISTANCE:
				default:
					break;

				}
				((RadioButton) findViewById(id)).setChecked(true);
				// The radio listener is attached only after this point, so restoring the saved
				// choice does not fire typeChangeListener; that is why the units are set directly
				// here.
				setUnits(id);
				((RadioGroup) findViewById(R.id.type_selection))
						.setOnCheckedChangeListener(typeChangeListener);

				float warmUp = sp.getFloat(EXTRAS_KEY_WARMUP, 0),
				cooldown = sp.getFloat(EXTRAS_KEY_COOLDOWN, 0),
				highIntensity = sp.getFloat(EXTRAS_KEY_HIGH_INTENSITY, 0),
				lowIntensity = sp.getFloat(EXTRAS_KEY_LOW_INTENSITY, 0);
				((GoalView) findViewById(R.id.warm_up)).setNumericValue(
						warmUp, false);
				((GoalView) findViewById(R.id.cool_down)).setNumericValue(
						cooldown, false);

				getHighIntensity(interval).setNumericValue(highIntensity, false);
				getLowIntensity(interval).setNumericValue(lowIntensity, false);
				// setUnits never touches the times view, so it keeps this integer input type; its
				// saved count defaults to 1.
				getTimes(interval).setInputType(GoalInputType.INTEGER);
				getTimes(interval).setNumericValue(
						sp.getInt(EXTRAS_KEY_TIMES_INT, 1), false);

				// For example, all four saved values at 0 leave this false, so the first type
				// switch changes units without a dialog.
				valuesChanged = warmUp != 0 || cooldown != 0
						|| highIntensity != 0 || lowIntensity != 0;

				// Every GoalView, including the template's, is selected and reports to this
				// activity through both listener interfaces.
				for (View v : getGoalViews()) {
					v.setSelected(true);
					GoalView gv = (GoalView) v;
					gv.setOnEditingDoneListener(this);
					gv.setOnRollListener(this);
				}
				
				findViewById(R.id.backButton).setOnClickListener(this);
				findViewById(R.id.startButton).setOnClickListener(this);

				// The "wt" extra carries the activity type; a missing or 0 value closes the
				// screen, and any other value is forwarded unchanged by startWorkout.
				activityType = getIntent().getIntExtra("wt",
						0);
				if (activityType == 0) {
					finish();
				} else {
					// The configuration tells portrait from landscape; the display rotation does
					// not.
					portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

				}

			} catch (InflateException ie) {
				Log.e(TAG, "Could not inflate interval layout", ie);
				finish();
			}
		}
	}

	@Override
	public void onStateChanged(View view, boolean state) {
		// Disables the scroll view while a GoalView reports state true and re-enables it when the
		// state is false.
		findViewById(R.id.scroll_view).setEnabled(!state);
	}

	@Override
	protected void onStart() {
		super.onStart();

		msd = Settings.getInstance().getMetricDistance(this);
		// A running goal workout is reopened through the last source filter; otherwise a running
		// bike workout reopens BikeStart.
		if (GoalStart.getWorkoutState().inProgress) {
			Intent i = new Intent(WorkoutService.getLastSourceFilter());
			startActivityIfNeeded(i, GS_REQUEST);
		} else if (BikeStart.isWorkoutInProgress()) {
			Intent i = new Intent(this, BikeStart.class);
			startActivityIfNeeded(i, GS_REQUEST);
		}
	}

	@NotNull
	private List<View> getGoalViews() {
		// Searches the whole activity, so the list holds warm-up, cool-down and each template's
		// high, low and times views.
		return searchViews.getAll(new ViewFindCriteria() {

			public boolean isViewValid(View view) {
				return view instanceof GoalView;
			}
		});
	}

	private final OnCheckedChangeListener typeChangeListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			// Yes keeps the newly checked button, applies its units and zeroes every value except
			// the repeat count; No checks the old button again and keeps the values.
			if (valuesChanged) {
				new AlertDialog.Builder(IntervalTraining.this)
						.setTitle(R.string.change_type)
						.setMessage(R.string.change_interval_type_warning)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										setUnits(checkedId);
										for (View v : getGoalViews()) {
											if (v.getId() != R.id.times) {
												((GoalView) v).setNumericValue(
														0, false);
											}
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										// Detached while re-checking so the programmatic
										// setChecked does not call onCheckedChanged again and open
										// a second dialog.
										group.setOnCheckedChangeListener(null);
										switch (checkedId) {
										// For example, if the user tapped type_distance, type_time
										// is checked again.
										case R.id.type_distance:
											((RadioButton) findViewById(R.id.type_time))
													.setChecked(true);
											break;

										case R.id.type_time:
											((RadioButton) findViewById(R.id.type_distance))
													.setChecked(true);
											break;
										}
										group.setOnCheckedChangeListener(typeChangeListener);
										valuesChanged = true;
										dialog.dismiss();
									}
								}).show();
				// Cleared as soon as the dialog is shown; No sets it again since the old values
				// stay, and a later edit through onValueChanged also sets it.
				valuesChanged = false;
			} else {
				setUnits(checkedId);
			}
		}
	};

	private void setUnits(int checkedId) {
		// A getMetricDistance value of 0 gives "km" and any other value gives "ml"; only the
		// distance type uses a unit.
		boolean metric = Settings.getInstance().getMetricDistance(this) == 0;
		String unit;
		GoalInputType inputType;
		switch (checkedId) {
		case R.id.type_distance:
			unit = metric ? "km" : "ml";
			inputType = GoalInputType.DECIMAL;
			break;
		// Every id other than type_distance, including type_time, is treated as time with an empty
		// unit.
		default:
			unit = "";
			inputType = GoalInputType.TIME;
			break;
		}

		setGoalView((GoalView) findViewById(R.id.warm_up), unit, inputType);
		setGoalView((GoalView) findViewById(R.id.cool_down), unit, inputType);
		// Each template's high and low views get the same unit and input type as warm-up and
		// cool-down, while times is left alone.
		for (ViewGroup container : containers) {
			GoalView high = (GoalView) container.findViewById(R.id.high);
			GoalView low = (GoalView) container.findViewById(R.id.low);
			setGoalView(high, unit, inputType);
			setGoalView(low, unit, inputType);
		}

	}

	private static void setGoalView(GoalView view, String unit,
			GoalInputType inputType) {
		view.setUnit(unit);
		view.setInputType(inputType);
		// Passes the current value back through setNumericValue after the unit and input type
		// change, so it is applied under the new settings.
		view.setNumericValue(view.getNumericValue(), false);

	}

	private static GoalView getHighIntensity(ViewGroup container) {
		return (GoalView) container.findViewById(R.id.high);
	}

	private static GoalView getLowIntensity(ViewGroup container) {
		return (GoalView) container.findViewById(R.id.low);
	}

	private static GoalView getTimes(ViewGroup container) {
		return (GoalView) container.findViewById(R.id.times);
	}

	private ViewGroup addInterval() throws InflateException {
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with a root attaches the template to mainIntervalContainer and returns that
		// root, so toAdd and the id lookups below act on the container.
		ViewGroup toAdd = (ViewGroup) inflater.inflate(R.layout.interval_template,
				mainIntervalContainer);
		LayoutParams params = toAdd.getLayoutParams();
		// Converts 5 dip to a whole pixel count for the top margin.
		int dip = Math.round(ViewUtils.calculateDIPSize(5, this));
		((android.widget.LinearLayout.LayoutParams) params).setMargins(0, dip,
				0, 0);
		toAdd.setLayoutParams(params);

		GoalView goalView = (GoalView) toAdd.findViewById(R.id.times);
		goalView.setUnit("");

		// Registered so that setUnits and startWorkout can reach it.
		containers.add(toAdd);
		return toAdd;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;

		case R.id.startButton:
			// Starting proceeds only when requiresModuleFlow(3) returns true; without GPS, the
			// NO_GPS_DIALOG built in onCreateDialog is shown instead.
			if (requiresModuleFlow(3)) {
				if (Settings.isGpsEnabled(this)) {
					startWorkout();
				} else {
					safelyShowDialog(NO_GPS_DIALOG);
				}
			}
			break;
		}
	}

	public void onValueChanged(View view, float value) {
		// Any edit arms the confirmation dialog for the next type switch.
		valuesChanged = true;
	}

	public void startWorkout() {
		// Every GoalView is locked before its value is read.
		for (View v : getGoalViews()) {
			((GoalView) v).setEditable(false, true);
		}
		try {
			// fromInt throws IllegalArgumentException for an unknown type; the catch below only
			// logs it, so nothing is saved or launched.
			ActivityType aType = ActivityType.fromInt(activityType);

			ViewGroup activeInterval = containers.get(0);
			float high = (float) getHighIntensity(activeInterval)
					.getNumericValue();
			float low = (float) getLowIntensity(activeInterval)
					.getNumericValue();
			float warmUp = (float) ((GoalView) findViewById(R.id.warm_up))
					.getNumericValue();
			float coolDown = (float) ((GoalView) findViewById(R.id.cool_down))
					.getNumericValue();
			// The cast drops any fractional part of the repeat count.
			int times = (int) getTimes(activeInterval).getNumericValue();
			int intervalType = ((RadioGroup) findViewById(R.id.type_selection))
					.getCheckedRadioButtonId() == R.id.type_time ? INTERVAL_TYPE_TIME
					: INTERVAL_TYPE_DISTANCE;
			boolean isTime = intervalType == INTERVAL_TYPE_TIME;
			Settings.getInstance().setLastChoosedWorkoutType(this, aType);
			// Values are saved in displayed units before the distance conversion below, so the
			// next onCreate shows them as entered; commit writes synchronously.
			sp.edit().putInt(EXTRAS_KEY_TYPE_INT, intervalType)
					.putFloat(EXTRAS_KEY_WARMUP, warmUp)
					.putFloat(EXTRAS_KEY_COOLDOWN, coolDown)
					.putFloat(EXTRAS_KEY_HIGH_INTENSITY, high)
					.putFloat(EXTRAS_KEY_LOW_INTENSITY, low)
					.putInt(EXTRAS_KEY_TIMES_INT, times).commit();

			// Distances are divided by this factor and times pass through unchanged; with a factor
			// of 0.5, an entry of 3 would be sent as 6.
			double unitFactor = Units.METER_TO_MILES[msd];
			// The from-interval flag is true when warm-up or cool-down is positive, or when high
			// or low is positive with at least one repetition. For example, high 2, low 0, times 0
			// and no warm-up or cool-down gives false.
			Intent intent = new Intent(this, Settings.getWorkoutActivity(this, aType, portrait)).putExtra(
					"orientation", portrait)
					.putExtra(
							EXTRAS_KEY_FROM_INTERVAL_BOOL,
							warmUp > 0 || coolDown > 0
									|| ((high > 0 || low > 0) && times > 0))
					.putExtra("wt", activityType)
					.putExtra(EXTRAS_KEY_TYPE_INT, intervalType)
					.putExtra(EXTRAS_KEY_WARMUP,
							isTime ? warmUp : warmUp / unitFactor)
					.putExtra(EXTRAS_KEY_COOLDOWN,
							isTime ? coolDown : coolDown / unitFactor)
					.putExtra(EXTRAS_KEY_HIGH_INTENSITY,
							isTime ? high : high / unitFactor)
					.putExtra(EXTRAS_KEY_LOW_INTENSITY,
							isTime ? low : low / unitFactor)
					.putExtra(EXTRAS_KEY_TIMES_INT, times);
			startActivityIfNeeded(intent, GS_REQUEST);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Invalid activity type " + activityType, e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only NO_GPS_DIALOG is built here; every other id goes to the superclass.
		Dialog dialog = null;

		switch (id) {
		case NO_GPS_DIALOG:
			dialog = DialogController.makeNoGpsDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
