/*
 * Lets the user set a workout goal over four rows (distance, average speed, time, calories), each
 * a check box paired with a GoalView, and then launches GoalStart. Editing a row runs one of three
 * OnEditingDoneListeners that clamp the value and recompute the other rows. One check-box listener
 * keeps the status text and the row names in step with the selection. startWorkout packs the
 * chosen rows into intent extras and saves the last goal state. Static flags carry state across
 * instances: workoutEnded makes a resumed screen finish, and previousDataLoaded limits the restore
 * of the saved calorie goal to the first creation.
 */
package com.jaldetec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import com.jaldetec.controllers.DialogController;
import com.jaldetec.model.ActivityType;
import com.galberia.model.IActivityType;
import com.lanmelin.IWorkoutStarter;
import com.lanmelin.R;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.Goal;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.WorkoutUtils;
import com.lanmelin.view.CheckBox;
import com.lanmelin.view.CircleIconView;
import com.lanmelin.view.GoalView;
import com.lanmelin.view.GoalView.GoalInputType;
import com.lanmelin.view.OnActivitySelectedListener;
import com.lanmelin.view.OnEditingDoneListener;
import com.lanmelin.view.OnViewDidSomethingListener;
import com.lanmelin.view.OnViewStateChangedListener;
import com.lanmelin.view.SelectionCircleGroup;

/**
 * Handles clicks on its own buttons, starts the workout through IWorkoutStarter, and hears from
 * each GoalView when editing begins through onDidSomething.
 */
public class SetGoal extends SportyPalActivity implements View.OnClickListener, IWorkoutStarter, OnViewDidSomethingListener {
	
	/** For rotating the screen */
	static class DataHolder {
		private String[] values = new String[ROWS];
		private boolean[] isChecked = new boolean[ROWS];
	}
	
	/**
	 * Sizes every per-row array and loop; the layout must hold ids checkBox0..checkBox3 and
	 * goalView0..goalView3.
	 */
	private static final int ROWS = 4;

	/**
	 * Row indices match the numeric suffix of the layout ids, so DISTANCE is checkBox0/goalView0
	 * and CALORIES is checkBox3/goalView3.
	 */
	private static final int DISTANCE = 0;
	private static final int AVG_SPEED = 1;
	private static final int TIME = 2;
	private static final int CALORIES = 3;
	
	/**
	 * The activity type is read from "position" in onCreate; the other keys are written in
	 * startWorkout for GoalStart.
	 */
	public static final String EXTRAS_KEY_ACTIVITY_TYPE_INT ="position";
	public static final String EXTRAS_KEY_ORIENTATION_BOOL = "orientation";
	public static final String EXTRAS_KEY_DIST_DOUBLE = "distance";
	public static final String EXTRAS_KEY_FROM_GOAL_BOOL = "from_goal";
	public static final String EXTRAS_KEY_AVG_DIST_DOUBLE = "averageDistance";
	public static final String EXTRAS_KEY_AVG_SPEED_DOUBLE = "averageSpeed";
	public static final String EXTRAS_KEY_TIME_INT = "time";
	public static final String EXTRAS_KEY_CAL_INT = "calories";
	public static final String EXTRAS_KEY_GOAL_TYPE_INT = "goalType";
	
	/**
	 * Bit flags OR'd together in startWorkout, e.g. time plus calories gives 2 | 4 = 6, and no
	 * checked row gives GOAL_NONE.
	 */
	public static final int GOAL_NONE = 0;
	public static final int GOAL_DISTANCE = 1;
	public static final int GOAL_TIME = 2;
	public static final int GOAL_CAL = 4;
	
	/**
	 * Used both as the request code and as the result code that makes this screen finish in
	 * onActivityResult.
	 */
	public static final int GS_REQUEST = 1;
	
	/**
	 * Caps applied by the editing listeners: 999.9 distance, 24 * 60 * 60 = 86400 seconds, 9999
	 * kcal.
	 */
	private static final float MAX_DISTANCE_KM = 999.9f;
	private static final float MAX_TIME_SECONDS = 24f * 60f * 60f;
	private static final float MAX_CALORIES = 9999f;
	
	private CheckBox[] cBoxes = new CheckBox[ROWS];
	private GoalView[] goalViews = new GoalView[ROWS];
		
	/**
	 * Shown in the average speed row whenever the other goal row is checked, and sent to
	 * GoalStart.
	 */
	private double fAverageSpeed;//average speed
	/*
	 * values for calories calculation
	 */
	private double calCo;
	private double defaultAvgSpeed;	 
	private float lastPoint = 0;
	/**
	 * Last value handed to an editing listener, after clamping to that row's cap.
	 */
	private float oldValue;
	
	private int activityType;
	
	/**
	 * Set from the configuration in onCreate and flipped by rotate.
	 */
	private boolean portrait;
	/**
	 * While false, onRetainNonConfigurationInstance keeps the row state; when true it returns
	 * null.
	 */
	private static boolean checkedOrientation = false;
	/**
	 * Static so setWorkoutFinishedFlag can set it without an instance; cleared in onCreate once
	 * the layout loads, checked in onResume.
	 */
	private static boolean workoutEnded;
	
	private CircleIconView toolbarIcon;
	
	
	/**
	 * Static so it survives the recreate on rotation; reset only when the activity is really
	 * finishing.
	 */
	private static boolean previousDataLoaded = false ;
	/**
	 * Index into the Units arrays: 0 selects km-based units, any other value selects miles.
	 */
	private int msd;
	

	/*
	 * workout ended
	 */
	public static void setWorkoutFinishedFlag() {
		workoutEnded = true;
	}
	
	@Override
	public void onDidSomething(View v) {
		for (GoalView view : goalViews) {
			view.setEditable(v.getId() == view.getId(), false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(workoutEnded) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(safelySetContentView(R.layout.compete_indoor)) {
			workoutEnded = false;
			
			msd = Settings.getInstance().getMetricDistance(this);
			UserInfoController uic = UserInfoController.getInstance(getApplicationContext());
			if(uic.userExists()){
				this.weightInKg = uic.getUserInfo().getWeight(0);
			}else{
				// With no stored user the weight is 0, and this value feeds every calorie
				// calculation.
				this.weightInKg = 0;
			}
			
			// The configuration tells portrait from landscape; the display rotation does not.
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			
			toolbarIcon = (CircleIconView) findViewById(R.id.toolbarIcon);
			this.activityType = extras.getInt(EXTRAS_KEY_ACTIVITY_TYPE_INT);
			toolbarIcon.setActivityType(ActivityType.fromInt(activityType));
			toolbarIcon.setOnClickListener(this);
			
			// A calorie factor of 0 means the activity offers no calorie goal; see the saved-goal
			// restore below and the activity dialog in onClick.
			calCo = ActivityType.fromInt(activityType).getCalorieFactor();
			
			GoalView avgView = (GoalView) findViewById(R.id.goalView1);
			avgView.setNumericValue(fAverageSpeed, false);
			
			
			/**
			 * State Listener used by all check boxes
			 */
			OnViewStateChangedListener stateListener = new OnViewStateChangedListener() {
				
				@Override
				public void onStateChanged(View v, boolean state) {
					StringBuilder sb = new StringBuilder();
					TextView statusText = (TextView) SetGoal.this.findViewById(R.id.status);
					for(int i=0; i < ROWS; i++){
						if(v.equals(cBoxes[i])){
							goalViews[i].setSelected(state);
							goalViews[i].setEditable(false, true);
							
							// The status text is the by_string prefix and a space, then row
							// statuses joined by a backslash.
							sb.append(statusText.getText());
							if(state) {
								// A calorie goal replaces distance and time: both boxes are
								// unchecked, speed is reset, and the status goes back to the bare
								// prefix.
								if(i == CALORIES && sb.length() > 0) {
									//calories goal selected - discard distance and time, reset speed
									goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed * Units.KM_TO_MILES[msd], false);
									cBoxes[DISTANCE].setSelected(false);
									cBoxes[TIME].setSelected(false);
									sb.delete(0, sb.length());
									sb.append(getString(R.string.by_string)).append(" ");
								}
								// A distance or time goal drops a checked calorie goal, then
								// reruns that row's listener so the dependent rows are recomputed.
								if((i == DISTANCE || i == TIME) && sb.length() != 0) {
									//distance or time goal selected - discard calories
									if(cBoxes[CALORIES].isSelected()) {
										cBoxes[CALORIES].setSelected(false);
										sb.delete(0, sb.length());
										sb.append(getString(R.string.by_string)).append(" ");
									}
									if(i == DISTANCE) {
										distanceEdited.onValueChanged(goalViews[DISTANCE], (float) goalViews[DISTANCE].getNumericValue());
									} else if(i == TIME) {
										timeEdited.onValueChanged(goalViews[TIME], (float) goalViews[TIME].getNumericValue());
									}
								}
								
								if(sb.length() == 0) {
									sb.append(getString(R.string.by_string)).append(" ");
								}
								// More than six characters is taken to mean a status already
								// follows the prefix, so a backslash separates the new one.
								if(sb.length() > 6) {
									sb.append("\\").append(goalViews[i].getStatus());
								} else {
									sb.append(goalViews[i].getStatus());
								}
								statusText.setText(sb.toString());
							} else {
								// On uncheck, this row's status and every backslash are stripped;
								// under five characters left is treated as the prefix alone, and
								// the text is cleared.
								String s = sb.toString();
								s = s.replace(goalViews[i].getStatus(), "");
								s = s.replace("\\", "");
								statusText.setText(s);
								
								if(s.length() < 5) {
									statusText.setText("");
								}
							}
							break;
						} else if(v != cBoxes[i] && cBoxes[i].isSelected()) {
							//recalculate view
							OnEditingDoneListener listener = null; 
							switch(i) {
							case DISTANCE:
								listener = distanceEdited;
								break;
								
							case TIME:
								listener = timeEdited;
								break;
								
							case CALORIES:
								listener = caloriesEdited;
								break;
							}
							if(listener != null) {
								listener.onValueChanged(goalViews[i], goalViews[i].getRoundedNumericValue());
							}
						}
					}//end for
					// With calories checked, distance and time are both estimates; otherwise the
					// one of the two left unchecked while the other is checked is labelled
					// estimated.
					if(goalViews[CALORIES].isSelected()){
						goalViews[DISTANCE].setName(getString(R.string.estimated_distance));
						goalViews[TIME].setName(getString(R.string.estimated_time));
					}
					else{
						if(goalViews[DISTANCE].isSelected() && !goalViews[TIME].isSelected()) //estimated
							goalViews[TIME].setName(getString(R.string.estimated_time));
						else
							goalViews[TIME].setName(getString(R.string.time));
						if(!goalViews[DISTANCE].isSelected() && goalViews[TIME].isSelected()) //estimated
							goalViews[DISTANCE].setName(getString(R.string.estimated_distance));
						else
							goalViews[DISTANCE].setName(getString(R.string.distance));
							
					}
					
				}//end onStateChanged
			};//end inner class
			
			String packageName = getPackageName();
			for(int i=0; i<ROWS; i++){
			
				// Views are looked up by name at runtime, so the ids must follow the
				// checkBoxN/goalViewN pattern.
				cBoxes[i] = (CheckBox) findViewById( getResources().getIdentifier("checkBox" + String.valueOf(i), "id", packageName) );
				cBoxes[i].setOnSelectionChangedListener(stateListener);
				
				goalViews[i] = (GoalView) findViewById(  getResources().getIdentifier("goalView" + String.valueOf(i), "id", packageName) );
				// Editing-start events come back to onDidSomething, which keeps one editor open at
				// a time.
				goalViews[i].setOnStartedEditingListener(this);
			}
			
			
			// TODO move to xml
			goalViews[DISTANCE].setUnit(msd == 0 ? "km" : "mi");
			goalViews[AVG_SPEED].setUnit(msd == 0 ? "km/h" : "mph");
			
		
			findViewById(R.id.rotateBtn).setOnClickListener(this);

			findViewById(R.id.backButton).setOnClickListener(this);
			findViewById(R.id.startButton).setOnClickListener(this);

			// The distance and average speed rows are hidden; only the time and calorie rows are
			// shown.
			goalViews[DISTANCE].setVisibility(View.GONE);
			cBoxes[DISTANCE].setVisibility(View.GONE);
			
			goalViews[AVG_SPEED].setVisibility(View.GONE);
			cBoxes[AVG_SPEED].setVisibility(View.GONE);
			
			goalViews[DISTANCE].setInputType(GoalInputType.DECIMAL);
			goalViews[AVG_SPEED].setInputType(GoalInputType.DECIMAL);
			goalViews[TIME].setInputType(GoalInputType.TIME);
			goalViews[CALORIES].setInputType(GoalInputType.INTEGER);
			
	

			// Runs after the arrays are filled and the input types set, since it writes into
			// cBoxes and goalViews.
			retrieveDataAfterRotation();
			
			goalViews[DISTANCE].setOnEditingDoneListener(distanceEdited);
			goalViews[TIME].setOnEditingDoneListener(timeEdited);
			goalViews[CALORIES].setOnEditingDoneListener(caloriesEdited);

			// Clicks on the average speed row switch it between decimal speed and pace, in
			// onClick.
			goalViews[AVG_SPEED].setOnClickListener(this); // click for setting pace
			
			// The saved calorie goal is restored only on first creation and only when the activity
			// type has a non-zero calorie factor; caloriesEdited then clamps it to 9999.
			if (!previousDataLoaded) {
				Goal lastGoalState = Settings.getLastGoalState(this);
				if(lastGoalState.getSetCalories() != null && calCo != 0) {
					cBoxes[CALORIES].setSelected(true);
					goalViews[CALORIES].setNumericValue(lastGoalState.getSetCalories(), false);
					caloriesEdited.onValueChanged(goalViews[CALORIES], lastGoalState.getSetCalories().floatValue());
				}
				previousDataLoaded = true;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Skipped on a rotation recreate, so the restore flag and the GoalView players survive it.
		if(isFinishing()) {
			previousDataLoaded = false;
			GoalView.releasePlayers();
		}
		super.onDestroy();
	}
	
	/**
	 * Clamps distance, e.g. 1200 becomes 999.9. With time checked, time is kept; otherwise time is
	 * estimated from distance at the default speed, capped at 86400 s. Calories follow from the
	 * speed row, calorie factor, time and weight, capped at 9999.
	 */
	private final OnEditingDoneListener distanceEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(View v, float newValue) {
			oldValue = newValue;//record last entered value
			
			if(oldValue> MAX_DISTANCE_KM ){
				float max = MAX_DISTANCE_KM ;
				goalViews[DISTANCE].setNumericValue(max, false);
				oldValue = max;
			}
			
			double goalTimeSeconds;
			
			if(cBoxes[TIME].isSelected()){
				goalTimeSeconds = goalViews[TIME].getRoundedNumericValue();						
				goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
			}else { //reset average speed to default and estimate time
				goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed*Units.KM_TO_MILES[msd], false);
				
				goalTimeSeconds =   WorkoutUtils.calculateAverageTimeInSeconds(goalViews[DISTANCE].getRoundedNumericValue(), defaultAvgSpeed);
				goalTimeSeconds = Math.min(goalTimeSeconds, MAX_TIME_SECONDS);
				goalViews[TIME].setNumericValue( goalTimeSeconds , false);
			}
			
//			calculate calories for average speed and time
			float cal =  WorkoutUtils.calculateCalories(goalViews[AVG_SPEED].getRoundedNumericValue(), 
								calCo, (int) goalTimeSeconds, weightInKg, msd);
			
			float max = MAX_CALORIES;
			if(cal > max) {
				cal = max;
			}
			
			goalViews[CALORIES].setNumericValue(cal, false);
			return;
		}				
	};
	
	/**
	 * Clamps time, e.g. 90000 s becomes 86400. With distance checked, the speed row supplies the
	 * speed; otherwise distance is estimated at the default speed, converted with
	 * KM_TO_MILES[msd], over time in minutes, capped at 999.9.
	 */
	private final OnEditingDoneListener timeEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(View v, float newValue) {
			oldValue = newValue;//record last entered value
			
			if(oldValue > MAX_TIME_SECONDS){
				float max = MAX_TIME_SECONDS;
				goalViews[TIME].setNumericValue(max, false);
				oldValue = max;
			}
			
			float averageSpeed;
			float timeSeconds = goalViews[TIME].getRoundedNumericValue();			
			
			if(cBoxes[DISTANCE].isSelected()){
				// Read before the next line overwrites the speed view, so calories use the speed
				// that was shown.
				averageSpeed = goalViews[AVG_SPEED].getRoundedNumericValue();
				
				goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
			}else { //reset average speed to default and estimate distance
				goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed * Units.KM_TO_MILES[msd], false);
				averageSpeed = (float) defaultAvgSpeed;
				double goalDistance = WorkoutUtils.calculateDistanceFromSpeedTime((float) (averageSpeed * Units.KM_TO_MILES[msd]), timeSeconds /60);
				
				goalViews[DISTANCE].setNumericValue(Math.min(goalDistance, MAX_DISTANCE_KM), false);				
			}
			
			//calculate calories for average speed and selected time
			float kcal = WorkoutUtils.calculateCalories(averageSpeed, 
														calCo, (int) timeSeconds, weightInKg,msd);
			float max = MAX_CALORIES;
			if(kcal > max) {
				kcal = max;
			}
			
			
			goalViews[CALORIES].setNumericValue(kcal, false);
			return;
		}
	};
	
	/**
	 * Only clamps the calorie value; unlike the other two listeners it recomputes no other row.
	 */
	private final OnEditingDoneListener caloriesEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(View v, float newValue) {
			oldValue = newValue;//record last entered value
			if(oldValue > MAX_CALORIES){
				float max =  MAX_CALORIES;
				goalViews[CALORIES].setNumericValue(max, false);
				oldValue = max;
			}	
		}
	};

	
	@Override
	public void startWorkout() {
		for(GoalView view : goalViews) {
			view.setEditable(false, true);
		}
		
		int goalType = 0;
		
		double time  =  goalViews[TIME].getNumericValue(); //seconds
		double calories  =  goalViews[CALORIES].getNumericValue();
		
		try {
			Settings.getInstance().setLastChoosedWorkoutType(this, ActivityType.fromInt(activityType));
		} catch(IllegalArgumentException e) {
			Log.e("SetGoal", "Invalid activity type " + activityType, e);
		}
		
		Intent nextActivity = new Intent(this, GoalStart.class);
		nextActivity.putExtra(EXTRAS_KEY_ORIENTATION_BOOL, portrait);
		// True only for a time or calorie goal with a positive value; a distance goal alone leaves
		// it false.
		nextActivity.putExtra(EXTRAS_KEY_FROM_GOAL_BOOL,
				  										   (cBoxes[TIME].isSelected() && time > 0) ||//goal time chosen
				  										   (cBoxes[CALORIES].isSelected() && calories > 0));//goal calories chosen
		
		// The toolbar's activity type must be an enum, since its ordinal is what gets sent.
		nextActivity.putExtra(EXTRAS_KEY_ACTIVITY_TYPE_INT, ((Enum<?>) toolbarIcon.getActivityType()).ordinal());
		
		
		// Distance is always sent, whether or not its box is checked, so an unchecked row passes
		// its estimate.
		nextActivity.putExtra(EXTRAS_KEY_DIST_DOUBLE, (double) goalViews[DISTANCE].getRoundedNumericValue());
		
		if(cBoxes[DISTANCE].isSelected()) {
			goalType |= GOAL_DISTANCE;
		}
		
		if(cBoxes[TIME].isSelected()) {
			nextActivity.putExtra(EXTRAS_KEY_TIME_INT, (int) goalViews[TIME].getRoundedNumericValue());
			goalType |= GOAL_TIME;
		}
		if(cBoxes[CALORIES].isSelected()) {
			// A calorie goal also sends the time row, under the same key a time goal uses.
			nextActivity.putExtra(EXTRAS_KEY_TIME_INT, (int) goalViews[TIME].getRoundedNumericValue());
			nextActivity.putExtra(EXTRAS_KEY_CAL_INT, (int) goalViews[CALORIES].getRoundedNumericValue());		
			goalType |= GOAL_CAL;
		}
		
		if(cBoxes[DISTANCE].isSelected() && cBoxes[TIME].isSelected()){
			// Sent only when both distance and time are checked, as fAverageSpeed divided by 3600.
			nextActivity.putExtra(EXTRAS_KEY_AVG_DIST_DOUBLE, fAverageSpeed / 3600);
		}
		nextActivity.putExtra(EXTRAS_KEY_AVG_SPEED_DOUBLE, fAverageSpeed);
		
		nextActivity.putExtra(EXTRAS_KEY_GOAL_TYPE_INT, goalType);
		
		// Unchecked rows are saved as null; onCreate later restores only the calorie value.
		Settings.setLastGoalState(this, cBoxes[DISTANCE].isSelected() ? goalViews[DISTANCE].getRoundedNumericValue() : null,
			cBoxes[TIME].isSelected() ? goalViews[TIME].getRoundedNumericValue() : null,									//seconds
			cBoxes[CALORIES].isSelected() ? goalViews[CALORIES].getRoundedNumericValue() : null);							//kcal
		
		// GS_REQUEST lets onActivityResult tell GoalStart's result apart.
		startActivityIfNeeded(nextActivity, GS_REQUEST);

	}
	
	/**
	 * Kilograms from the stored user, or 0 when none exists.
	 */
	private double weightInKg;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This screen closes only when GoalStart returns GS_REQUEST as its result code.
		if (requestCode == GS_REQUEST && resultCode == GS_REQUEST) {
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Usual OnClick handler.
	 */
	@Override
	public void onClick(View v) {
		// The average speed row is checked first by id because the switch below holds only fixed
		// resource ids.
		if(v.getId() == goalViews[AVG_SPEED].getId()) {
			switch(goalViews[AVG_SPEED].getInputType()) {
				case DECIMAL:
					setAvgSpeedViewToPace(true);
					break;
				case PACE:
					setAvgSpeedViewToPace(false);
					break;	
				default:
					Log.e("SetGoal", "Avg. speed GoalView click when GoalView was " + 
								goalViews[AVG_SPEED].getInputType() + " (expected PACE or DECIMAL)");
					break;
			}
			
			return;
		}
		
		switch (v.getId()) {
		case R.id.toolbarIcon:
			try {
				// On a new activity type, the ordinal and calorie factor are updated, the calorie
				// box is hidden when the factor is 0 (only when a user exists), and the goal rows
				// are recomputed.
				DialogController.makeActivityTypeSelectionDialog(this, (ActivityType) toolbarIcon.getActivityType(), new OnActivitySelectedListener() {
					@Override
					public void onActivitySelected(IActivityType activityType) {
						toolbarIcon.setActivityType(activityType);
						SetGoal.this.activityType = ((Enum<?>) activityType).ordinal();
						calCo = ActivityType.fromInt(SetGoal.this.activityType).getCalorieFactor();
						if(UserInfoController.getInstance(getApplicationContext()).userExists()){
							cBoxes[CALORIES].setVisibility(calCo==0 ? View.INVISIBLE : View.VISIBLE);
						}
						// With both distance and time checked, distanceEdited keeps the time and
						// recomputes calories for the new factor.
						if(cBoxes[TIME].isSelected() && cBoxes[DISTANCE].isSelected()) {
							distanceEdited.onValueChanged(goalViews[DISTANCE], (float) goalViews[DISTANCE].getNumericValue());
						} else {
							goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
							if(cBoxes[CALORIES].isSelected()){
								// A zero factor clears the calorie goal: box unchecked, view
								// deselected, value set to 0.
								if(calCo == 0){
									cBoxes[CALORIES].setSelected(false);
									goalViews[CALORIES].setSelected(false);
									goalViews[CALORIES].setNumericValue(0.0, false);
								}else
									caloriesEdited.onValueChanged(goalViews[CALORIES], (float) goalViews[CALORIES].getNumericValue());
							} else if(cBoxes[DISTANCE].isSelected()) {
								distanceEdited.onValueChanged(goalViews[DISTANCE], (float) goalViews[DISTANCE].getNumericValue());
							} else if(cBoxes[TIME].isSelected()) {
								timeEdited.onValueChanged(goalViews[TIME], (float) goalViews[TIME].getNumericValue());
							}
						}
					}
				}).show();
			} catch(InflateException e) {
				// A failure to inflate the dialog is passed to ViewUtils instead of crashing the
				// click.
				ViewUtils.handleContentViewException(this, e);
			}
			break;
		case R.id.startButton:
			startWorkout();
			break;

		case R.id.rotateBtn:
			rotate();
			break;

		case R.id.backButton:
			this.finish();
			break;
		}

	}
	
	/**
	 * True switches the row to pace input and selects circle 1; false switches back to decimal and
	 * selects circle 0. refreshView redraws with the new type and unit.
	 */
	private void setAvgSpeedViewToPace(boolean pace) {
		GoalView avgView = goalViews[AVG_SPEED];
		
		if(pace) {
			avgView.setInputType(GoalInputType.PACE);
			avgView.setUnit(Units.PACE[msd]);
			((SelectionCircleGroup) findViewById(R.id.circles)).setSelection(1);
		} else {
			avgView.setInputType(GoalInputType.DECIMAL);
			avgView.setUnit(Units.DISTANCE_KM[msd]);
			((SelectionCircleGroup) findViewById(R.id.circles)).setSelection(0);
		}
		
		avgView.refreshView();
	}

	
	@Override
	public Object onRetainNonConfigurationInstance() {
		DataHolder data = null;
		
		if(!checkedOrientation) {
			data = new DataHolder();
			for (int i = 0; i < ROWS; i++) {
				data.isChecked[i] = cBoxes[i].isSelected();
				data.values[i] = goalViews[i].getValue().toString();
			}	
		}
		
		return data;
	}

	/**
	 * Restore data after screen rotation
	 */
	public void retrieveDataAfterRotation() {
		// Boxes that were checked are re-checked and every value is restored as text; boxes are
		// never unchecked here.
		DataHolder data = (DataHolder) getLastNonConfigurationInstance();
		if (data != null) {
			for (int i = 0; i < ROWS; i++) {
				if (data.isChecked[i]) {
					cBoxes[i].setSelected(true);	
				}
				goalViews[i].setValue(data.values[i]);
			}
		}
	}
	
	/**
	 * Rotates the screen.
	 */
	private void rotate() {
		// Gives an 80 ms vibration, then asks for the opposite orientation.
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(80);
		if(portrait) { //portrait
			//Set to landscape
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			//Set to portrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Flipped after the request and stored in the launching intent under the orientation key.
		portrait = !portrait; //toggle
		getIntent().putExtra(EXTRAS_KEY_ORIENTATION_BOOL, portrait);
	}
		
}
