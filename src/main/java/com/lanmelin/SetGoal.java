/*
 * Runs the screen where a workout goal is chosen from distance, time and calories, with average
 * speed shown beside them either as speed or as pace. Each goal row is a CheckBox and a GoalView
 * kept in parallel arrays indexed by the row constants. Finishing an edit in a row calls one of
 * three editing listeners, which recompute the other rows from it. The checkbox listener keeps
 * calories exclusive of distance and time and builds the status text. startWorkout packs the
 * values, a goal-type bitmask and the orientation into an Intent and saves the goal for the next
 * launch; two static flags are shared across instances and survive recreation.
 */
package com.lanmelin;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galberia.model.IActivityType;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Goal;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.WorkoutUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.CheckBox;
import com.lanmelin.view.CircleIconView;
import com.lanmelin.view.GoalView;
import com.lanmelin.view.OnActivitySelectedListener;
import com.lanmelin.view.OnEditingDoneListener;
import com.lanmelin.view.OnViewDidSomethingListener;
import com.lanmelin.view.OnViewStateChangedListener;
import com.lanmelin.view.SelectionCircleGroup;

/**
 * Each row index (DISTANCE, AVG_SPEED, TIME, CALORIES) addresses both cBoxes and goalViews, so the
 * two arrays must always be filled and read with the same index.
 */
public class SetGoal extends SportyPalActivity implements View.OnClickListener, IWorkoutStarter, OnViewDidSomethingListener {
	/**
	 * Static, so it can be set without an instance; the next onResume of this screen then finishes
	 * it, and onCreate clears it again.
	 */
	public static void setWorkoutFinishedFlag() {
		workoutEnded = true;
	}

	/**
	 * Registered on every GoalView in onCreate; when one view starts editing, it alone stays
	 * editable and all the others are switched off.
	 */
	@Override
	public void onDidSomething(View view) {
		for (final GoalView gv: goalViews)
			gv.setEditable(view.getId() == gv.getId(), false);
	}

	@Override protected void onStart() {
		super.onStart();
		// A running workout takes precedence: the goal-based state is checked before the bike
		// state, and its screen is reopened with GS_REQUEST so that its result reaches
		// onActivityResult.
		if(GoalStart.getWorkoutState().inProgress) {
			startActivityIfNeeded(new Intent(WorkoutService.getLastSourceFilter()), GS_REQUEST);
		} else if(BikeStart.isWorkoutInProgress()) {
			startActivityIfNeeded(new Intent(this, BikeStart.class), GS_REQUEST);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Set through setWorkoutFinishedFlag once a workout ends, so returning to this screen
		// closes it instead of showing a stale goal.
		if(workoutEnded) {
			finish();
		}
	}
	
	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Bundle extras = this.getIntent().getExtras();
		
		// If the layout cannot be set, nothing below runs, so no field or listener is initialised
		// for this instance.
		if(!safelySetContentView(R.layout.compete)) {
			return;
		}
		
		workoutEnded = false;
		
		// msd is used as an index into the Units tables and picks the unit labels below: 0 means
		// kilometres, any other value miles.
		msd = Settings.getInstance().getMetricDistance(this);
		final UserInfoController uic = UserInfoController.getInstance(getApplicationContext());
		// With no user profile the weight is 0, and the calorie checkbox is hidden further down.
		this.weightInKg = uic.userExists() ? uic.getUserInfo().getWeight(0) : 0d;

		// The configuration tells portrait from landscape; the display rotation does not.
		this.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		toolbarIcon = (CircleIconView) findViewById(R.id.toolbarIcon);
		this.activityType = extras.getInt(EXTRAS_KEY_ACTIVITY_TYPE_INT);
		toolbarIcon.setActivityType(ActivityType.fromInt(activityType));
		toolbarIcon.setOnClickListener(this);
		
		final double averageSpeed = WorkoutUtils.calculateAverageSpeed(activityType);		
		// Rounded to one decimal and kept in km/h, e.g. 12.34 becomes round(123.4)=123, then 12.3;
		// fAverageSpeed is the unrounded value converted to the user's unit.
		defaultAvgSpeed = Math.round(averageSpeed*10)/10d;
		fAverageSpeed = WorkoutUtils.calculateAverageSpeed(activityType) * Units.KM_TO_MILES[msd];
		
		// A coefficient of 0 means calories cannot be derived for this activity, which hides the
		// calorie checkbox and blocks restoring a calorie goal.
		calCo = Units.CALORIES_COEFICIENT[activityType-1];
		// goalView1 is the AVG_SPEED row, so the speed is set here before the loop below fills the
		// goalViews array.
		final GoalView goalView = (GoalView) findViewById(R.id.goalView1);
		goalView.setNumericValue(fAverageSpeed, false);

		tts = TextToSpeechVoicePlayer.getInstance(getApplicationContext());
		
		final String packageName = getPackageName();
		// Views are found by the resource names checkBox0..checkBox3 and goalView0..goalView3, so
		// these layout ids must follow the same order as the row constants.
		for (int i = 0; i < ROWS; i++) {
			cBoxes[i] = (CheckBox)findViewById(getResources().getIdentifier("checkBox" + String.valueOf(i), "id", packageName));
			cBoxes[i].setOnSelectionChangedListener(selectionChangedListener);
			
			goalViews[i] = (GoalView)findViewById(getResources().getIdentifier("goalView" + String.valueOf(i), "id", packageName));
			goalViews[i].setOnStartedEditingListener(this);
		}
		goalViews[DISTANCE].setUnit(msd == 0 ? "km" : "mi");
		goalViews[AVG_SPEED].setUnit(msd == 0 ? "km/h" : "mph");
		
		findViewById(R.id.rotateBtn).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.startButton).setOnClickListener(this);
		
		//hide calorie selection if the activity has no calorie coefficient or no user info was entered
		new AsyncTask<Void, Void, Boolean>() {
			// The check runs off the UI thread; a true result hides the checkbox in onPostExecute
			// on the UI thread, and INVISIBLE keeps its space in the layout.
			@Override protected Boolean doInBackground(final Void... params) {
				return calCo == 0 || !uic.userExists();
			}
			
			@Override protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
				if (result) {
					cBoxes[CALORIES].setVisibility(View.INVISIBLE);
				}
			}
		}.execute();
		
		// TIME values are held in seconds: the listeners divide them by 3600 for hours and by 60
		// for minutes, and cap them at MAX_TIME_SECONDS.
		goalViews[DISTANCE].setInputType(GoalView.GoalInputType.DECIMAL);
		goalViews[AVG_SPEED].setInputType(GoalView.GoalInputType.DECIMAL);
		goalViews[TIME].setInputType(GoalView.GoalInputType.TIME);
		goalViews[CALORIES].setInputType(GoalView.GoalInputType.INTEGER);
		
		// Values retained across a rotation are applied before the editing listeners are attached;
		// previousDataLoaded then skips the last-goal replay, so the retained values stay.
		retrieveDataAfterRotation();
		goalViews[DISTANCE].setOnEditingDoneListener(distanceEdited);
		goalViews[TIME].setOnEditingDoneListener(timeEdited);
		goalViews[CALORIES].setOnEditingDoneListener(caloriesEdited);
		goalViews[AVG_SPEED].setOnClickListener(this);

		// Initialize with the last goal state
		if (!previousDataLoaded) {
			// Each stored value that is not null selects its row and calls its listener directly,
			// so the dependent rows are recomputed. Time runs after distance, so when both were
			// stored the time listener sees distance selected and derives the speed from the two.
			final Goal lastGoal = Settings.getLastGoalState(this);
			final boolean hadTime = lastGoal.getSetTotalTime() != null;
			final boolean hadDistance = lastGoal.getSetDistance() != null;
			if (hadDistance) {
				cBoxes[DISTANCE].setSelected(true);
				goalViews[DISTANCE].setNumericValue(lastGoal.getSetDistance(), false);
				distanceEdited.onValueChanged(goalViews[DISTANCE], lastGoal.getSetDistance().floatValue());
			}
			if (hadTime) {
				cBoxes[TIME].setSelected(true);
				goalViews[TIME].setNumericValue(lastGoal.getSetTotalTime(), false);
				timeEdited.onValueChanged(goalViews[TIME], lastGoal.getSetTotalTime().floatValue());
			}
			if (lastGoal.getSetCalories() != null && calCo != 0) {
				cBoxes[CALORIES].setSelected(true);
				goalViews[CALORIES].setNumericValue(lastGoal.getSetCalories(), false);
				caloriesEdited.onValueChanged(goalViews[CALORIES], lastGoal.getSetCalories().floatValue());
			}
			// Keeps a rotation-driven recreate from replaying the stored goal over retained
			// values; finish clears it for the next launch.
			previousDataLoaded = true;
		}
		
		// Restores the speed-or-pace choice that startWorkout saved the last time.
		setAvgSpeedViewToPace(Settings.getInstance().displayPace(this));
	}
	
	@Override protected void onDestroy() {
		// Players are released only when the screen is really closing, not when it is destroyed
		// for a configuration change.
		if(isFinishing()) {
			GoalView.releasePlayers();
		}
		super.onDestroy();
	}
	
	@Override public void finish() {
		// Clearing the flag makes the next launch replay the last saved goal in onCreate.
		previousDataLoaded = false;
		super.finish();
	}
	
	@Override public void startWorkout() {
		// The selected activity is announced only when a TTS player exists and system messages are
		// enabled in settings.
		if (tts != null &&
			Settings.readSystemMessages(getApplicationContext())) {
			new SystemVoiceNotifications(tts, getApplicationContext())
				.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_SELECTED,
						new IActivityType[]{toolbarIcon.getActivityType()});
		}
		// All views leave editing mode before their values are read.
		for (final GoalView gv: goalViews)
			gv.setEditable(false, true);
		// Bitmask from the selected rows: distance and time give 1|2 = 3 (GOAL_COMPLEX), and
		// calories adds 4.
		int goalType = 0;
		final double distance = goalViews[DISTANCE].getNumericValue();
		final double time = goalViews[TIME].getNumericValue();
		final double calories = goalViews[CALORIES].getNumericValue();
		
		try {
			Settings.getInstance().setLastChoosedWorkoutType(this, ActivityType.fromInt(this.activityType));
		} catch (final IllegalArgumentException exc) {
			Log.e("SetGoal", "Invalid activity type " + this.activityType, exc);
		}
		
		// FROM_GOAL is true only when at least one selected row holds a positive value. The
		// distance extra is always added, even when distance is not selected.
		final Intent i = new Intent(this, Settings.getWorkoutActivity(this, (ActivityType) toolbarIcon.getActivityType(), portrait))
				.putExtra(EXTRAS_KEY_ORIENTATION_BOOL, portrait)
				.putExtra(EXTRAS_KEY_FROM_GOAL_BOOL,
						(cBoxes[DISTANCE].isSelected() && distance > 0) ||
						(cBoxes[TIME].isSelected() && time > 0) ||
						(cBoxes[CALORIES].isSelected() && calories > 0))
				.putExtra(EXTRAS_KEY_ACTIVITY_TYPE_INT, ((ActivityType) toolbarIcon.getActivityType()).value())
				.putExtra(EXTRAS_KEY_DIST_DOUBLE, (double)goalViews[DISTANCE].getRoundedNumericValue());
		if (cBoxes[DISTANCE].isSelected()) {
			goalType |= GOAL_DISTANCE;
		}
		if (cBoxes[TIME].isSelected()) {
			i.putExtra(EXTRAS_KEY_TIME_INT, (int) goalViews[TIME].getRoundedNumericValue());
			goalType |= GOAL_TIME;
		}
		if (cBoxes[CALORIES].isSelected()) {
			// A calorie goal also sends the time row, which caloriesEdited filled with an
			// estimate.
			i.putExtra(EXTRAS_KEY_TIME_INT, (int) goalViews[TIME].getRoundedNumericValue())
					.putExtra(EXTRAS_KEY_CAL_INT, (int) goalViews[CALORIES].getRoundedNumericValue());
			goalType |= GOAL_CAL;
		}
		
		if(cBoxes[DISTANCE].isSelected() && cBoxes[TIME].isSelected()) {
			// Speed per second in the user's unit, e.g. 12 per hour gives 12/3600 ≈ 0.00333 per
			// second; sent only for a combined distance-and-time goal.
			i.putExtra(EXTRAS_KEY_AVG_DIST_DOUBLE, fAverageSpeed/3600.0);
		}
		// Unselected rows are saved as null below, which is what onCreate tests to decide which
		// rows to restore.
		i.putExtra(EXTRAS_KEY_AVG_SPEED_DOUBLE, fAverageSpeed).putExtra(EXTRAS_KEY_GOAL_TYPE_INT, goalType);
		// Store distance/time/calorie goal for next time
		Settings.setLastGoalState(this,
				cBoxes[DISTANCE].isSelected() ? goalViews[DISTANCE].getRoundedNumericValue() : null,
				cBoxes[TIME].isSelected() ? goalViews[TIME].getRoundedNumericValue() : null,
				cBoxes[CALORIES].isSelected() ? goalViews[CALORIES].getRoundedNumericValue() : null);
		
		// Cache whether SetGoal should start with pace or avg speed display
		switch (goalViews[AVG_SPEED].getInputType()) {
		case DECIMAL:
			Settings.getInstance().setPaceDisplay(this, false);
			break;
		case PACE:
			Settings.getInstance().setPaceDisplay(this, true);
			break;
		default:
			Log.e("SetGoal", "Avg. speed GoalView save when GoalView was " + goalViews[AVG_SPEED].getInputType() +
					" (expected PACE or DECIMAL)");
		}
		
		// A result of 1 from the started workout screen closes this screen in onActivityResult.
		startActivityIfNeeded(i, GS_REQUEST);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Only resultCode 1 on this request closes the goal screen; any other result leaves it
		// open for a new goal.
		if (requestCode == GS_REQUEST && resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Builds the dialog that the start button shows through safelyShowDialog when GPS is off.
		return id == NO_GPS_DIALOG ? DialogController.makeNoGpsDialog(this) :
			super.onCreateDialog(id);
	}
	
	/**
	 * The average-speed view is not among the switch cases, so it is tested first; clicking it
	 * toggles between speed (DECIMAL) and pace.
	 */
	@Override
	public void onClick(final View v) {
		final GoalView avgSpeedView = goalViews[AVG_SPEED];
		
		if(v.getId() != avgSpeedView.getId()) {
			switch (v.getId()) {
			case R.id.backButton: finish(); break;
			case R.id.toolbarIcon:
				try {
					DialogController.makeActivityTypeSelectionDialog(SetGoal.this,
							(ActivityType) toolbarIcon.getActivityType(), new OnActivitySelectedListener() {
						
						// A new activity changes the default speed, the speed in the user's unit
						// and the calorie coefficient, and then the dependent rows are recomputed
						// from whichever rows are selected.
						@Override public void onActivitySelected(final IActivityType whichActivity) {
							toolbarIcon.setActivityType(whichActivity);

							final double averageSpeed = WorkoutUtils.calculateAverageSpeed(
									activityType = ((ActivityType) whichActivity).value());
							defaultAvgSpeed = Math.round(averageSpeed*10)/10d;
							fAverageSpeed = WorkoutUtils.calculateAverageSpeed(activityType)*Units.KM_TO_MILES[msd];
							calCo = Units.CALORIES_COEFICIENT[activityType-1];
							
							// Visibility is changed only when a user profile exists; otherwise the
							// checkbox stays as onCreate left it.
							if (UserInfoController.getInstance(getApplicationContext()).userExists())
								cBoxes[CALORIES].setVisibility(calCo == 0 ? View.INVISIBLE : View.VISIBLE);
							if (cBoxes[TIME].isSelected() && cBoxes[DISTANCE].isSelected()) {
								//distance and time selected. calories and avg. speed should be recalculated
								distanceEdited.onValueChanged(goalViews[DISTANCE], (float) goalViews[DISTANCE].getNumericValue());
							}
							else {
								//(avg. speed is the only changed)
								goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
								
								if (cBoxes[CALORIES].isSelected()) {
									//calories are selected. distance and time should be recalculated
									if(calCo == 0) {
							    		// The new activity has no calorie coefficient, so the
							    		// calorie goal is cleared and reset to 0.
							    		cBoxes[CALORIES].setSelected(false);
							    		goalViews[CALORIES].setSelected(false);
							    		goalViews[CALORIES].setNumericValue(0d, false);
							    	}
							    	else {
										caloriesEdited.onValueChanged(goalViews[CALORIES], (float) goalViews[CALORIES].getNumericValue());
							    	}
								}
								else if (cBoxes[DISTANCE].isSelected()) {
									//distance is selected. calories and time should be recalculated
									distanceEdited.onValueChanged(goalViews[DISTANCE], (float) goalViews[DISTANCE].getNumericValue());
								}
								else if (cBoxes[TIME].isSelected()) {
									//time is selected. distance and calories should be recalculated
									timeEdited.onValueChanged(goalViews[TIME], (float) goalViews[TIME].getNumericValue());
								}
							}
						}
					}).show();
				} catch (final InflateException e) {
					ViewUtils.handleContentViewException(this, e);
				}
				break;
			case R.id.rotateBtn:
				rotate();
				break;
			case R.id.startButton:
				// When allowed, the workout starts only with GPS enabled; otherwise the no-GPS
				// dialog is shown.
				if(requiresModuleFlow(3)) {
					if(Settings.isGpsEnabled(this)) {
						startWorkout();
					} else {
						safelyShowDialog(NO_GPS_DIALOG);
					}
				}
				break;
			}
		} else {
			switch (avgSpeedView.getInputType()) {
			case DECIMAL:
				setAvgSpeedViewToPace(true);
				break;
			case PACE:
				setAvgSpeedViewToPace(false);
				break;
			default:
				Log.e("SetGoal", "Avg. speed GoalView click when GoalView was " + avgSpeedView.getInputType() +
		        		" (expected PACE or DECIMAL)");
			}
		}
	}
	
	/**
	 * Changes only how the speed row is shown and parsed, not the value it holds: it sets the
	 * input type, the unit for msd, and the selection circle (0 for speed, 1 for pace), then
	 * redraws the view.
	 */
	private void setAvgSpeedViewToPace(final boolean pace) {
		final GoalView avgSpeedView = goalViews[AVG_SPEED];

		if(pace) {
			avgSpeedView.setInputType(GoalView.GoalInputType.PACE);
			avgSpeedView.setUnit(Units.PACE[msd]);
			((SelectionCircleGroup) findViewById(R.id.circles)).setSelection(1);
		} else {
			avgSpeedView.setInputType(GoalView.GoalInputType.DECIMAL);
			avgSpeedView.setUnit(Units.SPEED[msd]);
			((SelectionCircleGroup) findViewById(R.id.circles)).setSelection(0);
		}
		avgSpeedView.refreshView();
	}

	/**
	 * Distance is capped at 999.9. With time selected, the speed is derived from distance and
	 * hours (e.g. 5400 s passes 1.5). Otherwise the speed returns to the default and the time is
	 * estimated from it, capped at 86400 s. Calories then come from the rounded speed and whole
	 * seconds, capped at 9999.
	 */
	private final OnEditingDoneListener distanceEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(final View view, final float v) {
			oldValue = v;

			if (oldValue > MAX_DISTANCE_KM) {
				goalViews[DISTANCE].setNumericValue(oldValue = MAX_DISTANCE_KM, false);
			}

			double time;
			if (cBoxes[TIME].isSelected()) {
				time = goalViews[TIME].getRoundedNumericValue();
				fAverageSpeed = WorkoutUtils.calculateAverageSpeed(goalViews[DISTANCE].getRoundedNumericValue(),
						time / 3600.0);
				goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
			} else {
				goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed * Units.KM_TO_MILES[msd], false);
				final double timeInSec = WorkoutUtils.calculateAverageTimeInSeconds(
						goalViews[DISTANCE].getRoundedNumericValue(), defaultAvgSpeed * Units.KM_TO_MILES[msd]);
				time = Math.min(timeInSec, MAX_TIME_SECONDS);
				goalViews[TIME].setNumericValue(time, false);
			}

			final double calories = WorkoutUtils.calculateCalories(goalViews[AVG_SPEED].getRoundedNumericValue(),
					calCo, (int) time, weightInKg, msd);
			goalViews[CALORIES].setNumericValue(Math.min(calories, MAX_CALORIES), false);
		}
	};

	/**
	 * Time in seconds, capped at 86400; 5400 s becomes 1.5 h for the speed and 90 min for the
	 * distance. With distance selected, the speed is derived. Otherwise the default speed is used
	 * and the distance is estimated, capped at 999.9. Calories use avgSpeedKmh from whichever
	 * branch ran.
	 */
	private final OnEditingDoneListener timeEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(final View view, float v) {
			oldValue = v;

			if (oldValue > MAX_TIME_SECONDS) {
				goalViews[TIME].setNumericValue(oldValue = MAX_TIME_SECONDS, false);
			}

			float avgSpeedKmh;
			final float time = goalViews[TIME].getRoundedNumericValue();
			if (cBoxes[DISTANCE].isSelected()) {
				fAverageSpeed = WorkoutUtils.calculateAverageSpeed(goalViews[DISTANCE].getRoundedNumericValue(), time / 3600.0F);
				goalViews[AVG_SPEED].setNumericValue(fAverageSpeed, false);
				avgSpeedKmh = goalViews[AVG_SPEED].getRoundedNumericValue();
			} else {
				goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed * Units.KM_TO_MILES[msd], false);
				avgSpeedKmh = (float) defaultAvgSpeed;
				final double dist = WorkoutUtils.calculateDistanceFromSpeedTime((float) (avgSpeedKmh * Units.KM_TO_MILES[msd]), time / 60.0F);
				goalViews[DISTANCE].setNumericValue(Math.min(dist, MAX_DISTANCE_KM), false);
			}

			final double calories = WorkoutUtils.calculateCalories(avgSpeedKmh, calCo, (int)time, weightInKg, msd);
			goalViews[CALORIES].setNumericValue(Math.min(calories, MAX_CALORIES), false);
		}
	};

	/**
	 * Works backward: the distance is derived from the calories, then the time from that distance
	 * and the current speed. A distance of 0 or less gives time 0, and the time is capped at 86400
	 * s.
	 */
	private final OnEditingDoneListener caloriesEdited = new OnEditingDoneListener() {
		@Override
		public void onValueChanged(final View view, float v) {
			oldValue = v;

			// Calories should be bounded at 9999
			if (oldValue > MAX_CALORIES) {
				goalViews[CALORIES].setNumericValue(oldValue = MAX_CALORIES, false);
			}

			final double distance = WorkoutUtils.calculateDistanceFromCalories(oldValue, calCo, weightInKg, msd);
			goalViews[DISTANCE].setNumericValue(distance, false);

			final double time = Math.min( distance > 0 ? WorkoutUtils.calculateAverageTimeInSeconds(
					goalViews[DISTANCE].getRoundedNumericValue(), goalViews[AVG_SPEED].getNumericValue()) : 0,
					MAX_TIME_SECONDS);
			goalViews[TIME].setNumericValue(time, false);
		}
	};
	
	/**
	 * Runs whenever a checkbox changes. The toggled row copies its selection onto its GoalView and
	 * rewrites the status text. Selected rows met before it in the loop have their listener rerun.
	 * Because the loop breaks at the toggled row, only rows with a lower index are recomputed.
	 * Afterwards the row labels are updated.
	 */
	private final OnViewStateChangedListener selectionChangedListener = new OnViewStateChangedListener() {

		@Override
		public void onStateChanged(final View v, final boolean isSelected) {
			final StringBuilder statusTxtBuilder = new StringBuilder();
			final TextView statusTxtView = (TextView) findViewById(R.id.status);
			
			for (int i=0; i< ROWS; i++) {
				if(v.equals(cBoxes[i])) {
					goalViews[i].setSelected(isSelected);
					goalViews[i].setEditable(false, true);
					
					// The status text is rebuilt from what is shown, so adding and removing rows
					// works on the current string.
					statusTxtBuilder.append(statusTxtView.getText());
					
					if(isSelected) {
						// Choosing calories while some status is shown clears distance and time,
						// resets the speed to the default, and restarts the text with the
						// by-prefix.
						if(i == CALORIES && statusTxtBuilder.length()>0) {
							goalViews[AVG_SPEED].setNumericValue(defaultAvgSpeed * Units.KM_TO_MILES[msd], false);
							
							cBoxes[DISTANCE].setSelected(false);
							cBoxes[TIME].setSelected(false);
							
							statusTxtBuilder.delete(0, statusTxtBuilder.length());
							statusTxtBuilder.append(getString(R.string.by_string)).append(" ");
						}
						// Choosing distance or time drops any calorie goal, then reruns that row's
						// listener so the rows that depend on it match.
						if (i == DISTANCE || i == TIME) {
							if(statusTxtBuilder.length()!=0) {
								if(cBoxes[CALORIES].isSelected()) {
									cBoxes[CALORIES].setSelected(false);
									
									statusTxtBuilder.delete(0, statusTxtBuilder.length());
									statusTxtBuilder.append(getString(R.string.by_string)).append(" ");
								}
								if (i == DISTANCE) {
									distanceEdited.onValueChanged(goalViews[DISTANCE], (float)goalViews[DISTANCE].getNumericValue());
								}
								else if (i == TIME) {
									timeEdited.onValueChanged(goalViews[TIME], (float)goalViews[TIME].getNumericValue());
								} 
							}
						}
						if(statusTxtBuilder.length()==0) {
							statusTxtBuilder.append(getString(R.string.by_string)).append(" ");
						}
						
						// Text longer than the prefix alone gets a backslash separator before the
						// new row's status.
						if(statusTxtBuilder.length() > 6)
							statusTxtBuilder.append("\\").append(goalViews[i].getStatus());
						else 
							statusTxtBuilder.append(goalViews[i].getStatus());
						
						statusTxtView.setText(statusTxtBuilder.toString());
					}
					else {
						// Removes this row's status and every separator; a remainder shorter than
						// 5 characters holds no row status and is cleared.
						final String newText = statusTxtBuilder.toString().replace(goalViews[i].getStatus(), "").replace("\\", "");
						statusTxtView.setText(newText);
						
						if(newText.length() < 5) statusTxtView.setText("");
					}
					
					break;
				} else {
					// Only rows before the toggled one reach this branch.
					if(v != cBoxes[i] && cBoxes[i].isSelected()) {
						// trigger an edit-done event for every other selected checkbox
						// so that its dependent values are recalculated
						OnEditingDoneListener otherRowListener = null;
						switch (i) {
						case DISTANCE:
							otherRowListener = distanceEdited;
							break;
						case TIME:
							otherRowListener = timeEdited;
							break;
						case CALORIES:
							otherRowListener = caloriesEdited;
							break;
						}
						if (otherRowListener != null)
							otherRowListener.onValueChanged(goalViews[i], goalViews[i].getRoundedNumericValue());
					}
				}
			}
			
			// Rows that are derived are labelled as estimates: with calories, both distance and
			// time; with distance alone, time; with time alone, distance.
			if (goalViews[CALORIES].isSelected()) {
				goalViews[DISTANCE].setName(getString(R.string.estimated_distance));
				goalViews[TIME].setName(getString(R.string.estimated_time));
			} else {
				if (goalViews[DISTANCE].isSelected() && !goalViews[TIME].isSelected()) {
					goalViews[TIME].setName(getString(R.string.estimated_time));
				} else {
					goalViews[TIME].setName(getString(R.string.time));
				}
				if (!goalViews[DISTANCE].isSelected() && goalViews[TIME].isSelected()) {
					goalViews[DISTANCE].setName(getString(R.string.estimated_distance));
				} else {
					goalViews[DISTANCE].setName(getString(R.string.distance));
				}
			}
		}
	};

	/**
	 * Keeps each row's checked flag and its value as a string across a configuration change;
	 * retrieveDataAfterRotation reads it back in onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		final DataHolder dataHolder = new DataHolder();

		for (int i = 0; i < ROWS; i++) {
			dataHolder.isChecked[i] = cBoxes[i].isSelected();
			dataHolder.values[i] = goalViews[i].getValue().toString();
		}

		return dataHolder;
	}

	/**
	 * Null when the activity was not recreated from a retained instance, in which case nothing is
	 * restored.
	 */
	private void retrieveDataAfterRotation() {
		final DataHolder dataHolder =  (DataHolder)getLastNonConfigurationInstance();

		if(dataHolder != null) {
			final String currentSpeed = dataHolder.values[AVG_SPEED];
			for (int i = 0; i < ROWS; i++) {
				if(dataHolder.isChecked[i]) cBoxes[i].setSelected(true);
				goalViews[i].setValue(dataHolder.values[i]);
			}
			// The speed string read before the loop is written again after all rows are restored,
			// so it is the value that remains.
			goalViews[AVG_SPEED].setValue(currentSpeed);
		}
	}

	/**
	 * Vibrates for 80 ms, requests the opposite orientation and records it in the launching
	 * intent's extras. onCreate of the recreated activity reads the orientation again from the
	 * configuration.
	 */
	private void rotate() {
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(80);

		// Rotate the screen
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		portrait = !portrait;
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        i.putExtra(EXTRAS_KEY_ORIENTATION_BOOL, portrait);
	}

	/**
	 * Parallel arrays indexed by the row constants; values holds each GoalView's value as a
	 * string.
	 */
	private static class DataHolder {
		private final String[] values = new String[ROWS];
		private final boolean[] isChecked = new boolean[ROWS];
	}

	private boolean portrait;

	private CircleIconView toolbarIcon;
	private int activityType;
	private double weightInKg;
	private int msd;
	private double defaultAvgSpeed;
	/**
	 * Average speed per hour in the user's unit; set by the listeners and sent with the workout
	 * intent.
	 */
	private double fAverageSpeed;
	private double calCo;
	/**
	 * Scratch value shared by the three editing listeners: each stores its input here, caps it,
	 * and may write the capped value back to its view.
	 */
	private float oldValue;
	private final CheckBox[] cBoxes = new CheckBox[ROWS];
	private final GoalView[] goalViews = new GoalView[ROWS];
	private TextToSpeechVoicePlayer tts;

	private static final int GS_REQUEST = 1;
	private static final int NO_GPS_DIALOG = 2;

	/**
	 * ROWS and the indices must match the checkBoxN and goalViewN layout ids looked up in
	 * onCreate.
	 */
	private static final int ROWS = 4;
	private static final int DISTANCE = 0;
	private static final int AVG_SPEED = 1;
	private static final int TIME = 2;
	private static final int CALORIES = 3;

	/**
	 * Upper bounds used by the editing listeners for calories, distance and time in seconds (86400
	 * s is 24 hours).
	 */
	private static final float MAX_CALORIES = 9999;
	private static final float MAX_DISTANCE_KM = 999.9f;
	private static final float MAX_TIME_SECONDS = 86400.0F;

	/**
	 * Static, so both flags outlive a single instance and are shared by every instance of this
	 * screen.
	 */
	private static boolean workoutEnded;
	private static boolean previousDataLoaded;
	
	//Goal types
	public static final int GOAL_NONE = 0; //no goal
	/**
	 * Bit values combined with OR in startWorkout; GOAL_COMPLEX equals GOAL_DISTANCE|GOAL_TIME.
	 */
	public static final int GOAL_DISTANCE = 1; //when only distance is set
	public static final int GOAL_TIME = 2; //when only time is set
	public static final int GOAL_COMPLEX = 3; //when distance and time is set
	public static final int GOAL_CAL = 4; //when calories is set
	
	private static final String TAG = "SetGoal";
	
	//Extras
	public static final String EXTRAS_KEY_DIST_DOUBLE = "distance"; 
	public static final String EXTRAS_KEY_AVG_SPEED_DOUBLE = "averageSpeed";
	public static final String EXTRAS_KEY_TIME_INT = "time";
	public static final String EXTRAS_KEY_CAL_INT = "calories";
	
	/**
	 * Added only for a combined distance-and-time goal, holding the speed per second.
	 */
	private static final String EXTRAS_KEY_AVG_DIST_DOUBLE = "averageDistance";
	public static final String EXTRAS_KEY_GOAL_TYPE_INT = "goalType";
	public static final String EXTRAS_KEY_ACTIVITY_TYPE_INT = "wt";
	public static final String EXTRAS_KEY_FROM_GOAL_BOOL = "from_goal";
	public static final String EXTRAS_KEY_ORIENTATION_BOOL = "orientation";
}
