/*
 * Runs an indoor workout screen that shows elapsed and total time, calories, distance, reps, heart
 * rate, speed, cadence and strides, and saves the exercises done as a workout. onCreate reads the
 * goal and activity from the intent extras and calls initMain, which builds the views, starts four
 * chronometers and then stops the main ones through prepare so the screen waits paused. It then
 * starts and binds IndoorService. onServiceConnected registers listeners that push sensor values
 * to the boxes and into the current Exercise, and it runs any start that was requested early.
 * pause and resume drive both the chronometers and the service, and checkGoal may end the workout
 * through the END_WORKOUT dialog. That dialog runs Save and saveWorkout in the background and then
 * calls finish, which releases the service. When an external screen is present, a GoalStartCanvas
 * mirrors the same values and turns its button presses into start, pause and resume.
 */
package com.jaldetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.ActivityType;
import com.jaldetec.model.ActivityType.WorkoutInfoType;
import com.jaldetec.model.Exercise;
import com.jaldetec.model.MonthViewModel;
import com.jaldetec.model.Workout;
import com.jaldetec.model.events.OnSensorEventListener;
import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.jaldetec.view.BigInfoDataBox;
import com.jaldetec.view.LockableScrollView;
import com.lanmelin.IWorkoutListener;
import com.lanmelin.R;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.WorkoutService;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.jerry.GoalStartCanvas;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.jerry.helpers.Altitude;
import com.lanmelin.jerry.helpers.CadenceStrides;
import com.lanmelin.jerry.helpers.Calories;
import com.lanmelin.jerry.helpers.Elapsed;
import com.lanmelin.jerry.helpers.HR;
import com.lanmelin.jerry.helpers.Remaining;
import com.lanmelin.jerry.helpers.Speed;
import com.lanmelin.jerry.helpers.WorkoutFlow;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.util.collections.IterableHashMap;
import com.lanmelin.view.GoalView.GoalInputType;
import com.lanmelin.view.IconContainerView;
import com.lanmelin.view.SelectionCircleGroup;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.ZoneBar;

import java.util.ArrayList;
import java.util.Map;

import model.heartbeat.HRZoneCalculator;

import static com.lanmelin.util.ViewUtils.boolVisibility;

public class GoalStart extends SportyPalActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
	private static final String TAG = "GoalStart";
	// Progress Dialogs ID
	private static final int SAVE_WORKOUT = 1;
	private static final int END_WORKOUT = 2;
	private static final int MEDIA_PLAYERS = 3;
	private static final int PROGRESS_DIALOG = 4;
	private static final int QUIT_WORKOUT = 5;
	/**
	 * Number of one-second countdown steps shown on the long-press pause button before pauseTick
	 * pauses the workout.
	 */
	private static final int PAUSE_PRESS_TIME = 3;

	// Positions
	private static final int TIME = 0;
	private static final int CALORIES = 1;
	private static final int DISTANCE = 2;
	private static final int REPS = 3;
	private static final int HR_ROW = 4;
	private static final int SPEED = 5;
	private static final int CADENCE = 6;
	private static final int STRIDES = 7;
	/**
	 * Size of goalViews; each constant above is an index into it.
	 */
	private static final int ROWS = 8;

	private ProgressDialog mSaveProgress;
	private ProgressDialog mUploadProgress;
	private Workout mWorkout;
	private Handler pauseHandler = new Handler();
	private Intent serviceIntent;
	/**
	 * Data boxes indexed by the position constants; every slot is filled in initMain before any
	 * tick or sensor callback reads it.
	 */
	private BigInfoDataBox goalViews[];
	private TextBar pauseBar;
	private SelectionCircleGroup selectionCircles;
	private ZoneBar zoneBar;
	private boolean zoneBarWasVisible;
	private HRZoneCalculator hrZoneCalc;
	private TextView hrZoneLabel;

	private AlphaAnimation fadeOut;
	private AlphaAnimation fadeIn;
	private View pauseView;
	private TextView workoutStatus;
	private long endTimestamp;
	private long startTimestamp;
	private boolean hasJerry;
	private Handler jerryHandler;
	/**
	 * Static, so it outlives a recreated screen; onCreate then skips startService and only binds
	 * again, and finish clears it.
	 */
	private static IndoorService mWorkoutService;
	private ExternalScreenController externalScreen;
	private boolean paused = false;
	private boolean started;
	private boolean workoutStarted;
	/**
	 * Set when startWorkout is called before the service is bound; onServiceConnected clears it
	 * and repeats the start.
	 */
	private boolean startPending;
	/**
	 * When true, the TIME box shows the total chronometer instead of the elapsed one; the fade-out
	 * listener toggles it.
	 */
	private boolean totalTimeClicked = false;
	private boolean isGoalSet;
	private boolean portrait;
	/**
	 * Last goal percentage computed by checkGoal.
	 */
	private double progress;
	private long countTemp;
	private long countCalories;
	private long pausedTime;
	private int goalCalories;
	private int goalTotalTime;
	private int goalTime;
	private double tempCal;
	/**
	 * Calories shown when the workout last resumed.
	 */
	private int base;
	private static double WEIGHT;
	private static boolean hrEnabled;
	private int pauseCounter;
	private String pauseStarted;
	/**
	 * Class-wide array of three media players.
	 */
	private static final MediaPlayer[] mp = new MediaPlayer[3];

	private UserInfo user;
	private static int count = 0;
	private String weights = "0";
	private int countUp;
	private ActivityType type;
	private LayoutInflater inflater;

	private Bundle extras;
	private int goalType;
	private String timeSec;
	private String timeMin;
	private String timeMinTotal;
	/**
	 * -1 means there is nothing to resume; any other value is added to the service intent as the
	 * "resuming" extra.
	 */
	private long resumeID = -1;
	private Dialog listDialog;

	/**
	 * Finished exercises, appended by Save and handed to the Workout in saveWorkout.
	 */
	private ArrayList<Exercise> mExercise = new ArrayList<Exercise>();

	private AlertDialog endWorkoutDialog;
	private AlertDialog quitWorkoutDialog;
	private LockableScrollView scrollView;
	private AlertDialog alertDialog;

	private Chronometer stopWatch;
	private Chronometer stopWatchCalories;
	private Chronometer stopWatchPause;
	private Chronometer stopWatchTotal;

	private int metric;
	private Exercise currentExercise;
	/**
	 * Guards currentExercise, which sensor callbacks write off the UI thread while Save reads and
	 * clears it.
	 */
	private final Object exerciseLock = new Object();
	private float oldValue;
	private GoalStartCanvas jerryCanvas; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the layout cannot be set, nothing else is initialised and the activity stays empty.
        if (safelySetContentView(R.layout.goal_start_indoor)) {

			extras = getIntent().getExtras();
			if (extras != null) {
				isGoalSet = extras.getBoolean("from_goal", false);
				goalType = extras.getInt("goalType", 0);
				int typePosition = extras.getInt("position");
				// The "position" extra indexes ActivityType.values(), so it must lie within that
				// array.
				type = ActivityType.values()[typePosition];
				goalCalories = extras.getInt("calories");
				// The same time goal is kept in two fields; goalTotalTime is the one checkGoal
				// compares against.
				goalTotalTime = goalTime = extras.getInt("time");
			} else {
				Log.w(TAG, "Finishing (no extras)");
				finish();
				return;
			}
			// The array must exist before initMain, which fills its slots.
			goalViews = new BigInfoDataBox[ROWS];
			initMain();

        	externalScreen = ExternalScreenController.getInstance(getApplicationContext());
        	hasJerry = externalScreen.hasExternalScreen();
			if (hasJerry) {
				jerryHandler = new Handler();
				// Anonymous canvas subclass that handles button presses from the external screen
				// and copies the on-screen values into its static helpers.
				jerryCanvas = new GoalStartCanvas(getApplicationContext()) {

					@Override
					public void buttonPress(ExternalScreenController.Action action, boolean doublepress,
							boolean longpress) {
						// After the start, RIGHT and LEFT page through screens and long DOWN/UP
						// pause or resume. Before the start, only a long UP does anything, which
						// is to start.
						if (workoutStarted) {
							if (action == ExternalScreenController.Action.RIGHT) {
								nextScreen();
							} else if (action == ExternalScreenController.Action.LEFT){
								previousScreen();
							} else if (longpress){
								if (action == ExternalScreenController.Action.DOWN && !paused) {
									// Posted to jerryHandler, which was created on the UI thread,
									// so pause, resume and startWorkout run on the thread that
									// owns the views.
									jerryHandler.post(new Thread() {
										@Override
										public void run() {
											GoalStart.this.pause();
										}
									});
									vibrate(80);
								} else if (action == ExternalScreenController.Action.UP && paused) {
									jerryHandler.post(new Thread() {
										@Override
										public void run() {
											GoalStart.this.resume();
										}
									});
									vibrate(80);
								} 
							}
						} else if (longpress) {
							if (action == ExternalScreenController.Action.UP) {
								jerryHandler.post(new Thread() {
									@Override
									public void run() {
										GoalStart.this.startWorkout();
									}
								});
								vibrate(80);
							}
						}
						
						// Every press redraws and resends the image; a failed bitmap allocation is
						// logged and the image is skipped.
						try {
							draw();
							sendImage();
						} catch (OutOfMemoryError e) {
							Log.e(TAG, "Not enough memory to draw to LiveView", e);
						}
					}

					@Override
					public void updateData() {
						// started is set by startStopWatch during initMain, so values are copied
						// once the views and chronometers exist.
						if (started) {
							WorkoutFlow.setHrProgressText(hrZoneLabel.getText().toString());
							WorkoutFlow.setHrProgress(zoneBar.getProgress());
							WorkoutFlow.setPause(paused);
							WorkoutFlow.setHrBarMode(true);
	
							// Each helper gets the text already shown in the matching box, so the
							// external screen shows the same formatting and units as the phone.
							Elapsed.setDistanceValue(goalViews[DISTANCE].getValue().toString());
							Elapsed.setTimeValue(goalViews[TIME].getValue().toString());
							Elapsed.setDistanceUnit(goalViews[DISTANCE].getUnit().toString());
	
							Speed.setCurrentSpeed(goalViews[SPEED].getValue().toString());
							Speed.setSpeedUnit(goalViews[SPEED].getUnit().toString());
	
							Calories.setCaloriesValue(goalViews[CALORIES].getValue().toString());
							Calories.setCaloriesUnit(goalViews[CALORIES].getUnit().toString());
	
							HR.setHrValue(goalViews[HR_ROW].getValue().toString());
							HR.setUnit(goalViews[HR_ROW].getUnit().toString());

							CadenceStrides.setHasCadence(goalViews[CADENCE].getVisibility() == View.VISIBLE);
							CadenceStrides.setHasStrides(Settings.isSDMSensorEnabled(GoalStart.this));
							CadenceStrides.setCadence(goalViews[CADENCE].getValue().toString());
							CadenceStrides.setCadenceUnit(goalViews[CADENCE].getUnit().toString());
							CadenceStrides.setStrides(goalViews[STRIDES].getValue().toString());
	
							draw();
							sendImage();
						}
					}
				};
				// Before the start, the external screen shows a static start prompt instead of the
				// animation.
				jerryCanvas.killAnimation();
				jerryCanvas.setStartPrompt(true);
				jerryCanvas.draw();
			}

			// The goal type and a source filter travel to IndoorService as extras.
			serviceIntent = new Intent(this, IndoorService.class).putExtra("goalType", goalType).putExtra("sourcefilter", "sportypal.intent.action.INDOOR_START");
			// The service is started as well as bound so that its lifetime is not tied only to
			// this binding. onServiceConnected then supplies the instance. A recreated screen
			// finds the service running and binds to it again, so its listeners are added.
			if (mWorkoutService == null) {
				if (resumeID != -1) {
					serviceIntent.putExtra("resuming", resumeID);
				}
				startService(serviceIntent);
			}
			
			// BIND_AUTO_CREATE lets the binding create the service if it is not already running;
			// the instance arrives later in onServiceConnected.
			bindService(
					serviceIntent,
					mServiceConnection,
					Context.BIND_AUTO_CREATE);

			// The indoor flag and activity type are set before the canvas is attached and first
			// sent to the external screen.
			if (hasJerry) {
				WorkoutFlow.isIndoor(true);
				WorkoutFlow.setActivityType(type.ordinal());
				externalScreen.setCanvas(jerryCanvas);
				jerryCanvas.draw();
				externalScreen.send();
			}
			
       }
    }

	/**
	 * Sets up the user settings, optional weights prompt, views, units, pause control and
	 * chronometers. onItemClick calls it again after the activity type changes, so it must
	 * tolerate running twice.
	 */
	private void initMain() {
		initAnimations();

		Settings settings = Settings.getInstance();
		int metric_weight = settings.getMetricWeight(this);
		metric = settings.getMetricDistance(getApplicationContext());
		user = UserInfoController.getInstance(getApplicationContext()).getUserInfo();
		WEIGHT = user.weight;
		hrEnabled = Settings.isHREnabled(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // weights
		if (type.hasInfoType(ActivityType.WorkoutInfoType.WEIGHTS)) {

			View layout = inflater.inflate(R.layout.dialog_add_weight, (ViewGroup) findViewById(R.id.root));
			final EditText value = (EditText) layout.findViewById(R.id.value);
			TextView txt = (TextView) layout.findViewById(R.id.text);
			String unit; 
			// A weight setting of 1 selects pounds; any other value shows kilograms.
			if (metric_weight == 1) {
				unit = "(lbs)";
			} else {
				unit = "(kg)";
			}
			txt.setText(getString(type.getName()) + " " + getString(R.string.weights) + "! " +unit);
			layout.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					weights = value.getText().toString();
					if (!weights.equals("")) {
						alertDialog.dismiss();
					} else {
						Toast.makeText(GoalStart.this, R.string.insert_weights, Toast.LENGTH_SHORT).show();
					}
				}
			});
			alertDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.setView(layout)
					.create();
			alertDialog.show();
		}
		
		// An "orientation" extra, when present, overrides the device's current orientation for the
		// arrow padding logic in resume and onItemClick.
		portrait = extras.getBoolean("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		
		scrollView = (LockableScrollView) findViewById(R.id.scroll_view);
		pauseBar = (TextBar) findViewById(R.id.progressBar);
		zoneBar = (ZoneBar) findViewById(R.id.zoneBar);
		selectionCircles = (SelectionCircleGroup) findViewById(R.id.bar_selector);
		hrZoneLabel = (TextView) findViewById(R.id.hr_zone_lbl);
		
		findViewById(R.id.startBtn).setOnClickListener(this);
		findViewById(R.id.playBtn).setOnClickListener(this);
		findViewById(R.id.stopBtn).setOnClickListener(this);
		// The add-exercise button only reacts when no goal was set.
		if (!isGoalSet) {
			findViewById(R.id.addBtn).setOnClickListener(this);
		}
		findViewById(R.id.musicPlayerBtn).setOnClickListener(this);
		findViewById(R.id.pictureBtn).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.arrow).setOnTouchListener(this);
		findViewById(R.id.hrBtn).setOnClickListener(this);
		findViewById(R.id.txtPauseLbl).setVisibility(View.GONE);
		if (hrEnabled) {
			((ImageView)findViewById(R.id.hrBtn)).setImageResource(R.drawable.gps_low);
		} else {
			((ImageView)findViewById(R.id.hrBtn)).setImageResource(R.drawable.gps_off);
		}
		
		((IconContainerView) findViewById(R.id.acivityType)).removeAllViews();
		((IconContainerView) findViewById(R.id.acivityType)).addActivity(type);
		((TextView) findViewById(R.id.workoutName)).setText(getString(type.getName()) + " | ");
		workoutStatus = ((TextView) findViewById(R.id.workoutStatus));
		workoutStatus.setTextColor(Color.GREEN);
		workoutStatus.setText(getString(R.string.ready));

        goalViews[TIME] = (BigInfoDataBox) findViewById(R.id.elapsedTime);
        goalViews[TIME].setOnClickListener(this);
        goalViews[CALORIES] = (BigInfoDataBox) findViewById(R.id.elapsedCalories);
        goalViews[DISTANCE] = (BigInfoDataBox) findViewById(R.id.elapsedDistance);
        goalViews[REPS] = (BigInfoDataBox) findViewById(R.id.elapsedReps);
        goalViews[HR_ROW] = (BigInfoDataBox) findViewById(R.id.current_hr);
        goalViews[SPEED] = (BigInfoDataBox) findViewById(R.id.current_speed);
        goalViews[CADENCE] = (BigInfoDataBox) findViewById(R.id.current_cadence);
        goalViews[STRIDES] = (BigInfoDataBox) findViewById(R.id.elapsed_strides);
        
		goalViews[DISTANCE].setInputType(GoalInputType.DECIMAL);
		goalViews[CALORIES].setInputType(GoalInputType.INTEGER);
		goalViews[REPS].setInputType(GoalInputType.INTEGER);
		goalViews[HR_ROW].setInputType(GoalInputType.INTEGER);
		goalViews[SPEED].setInputType(GoalInputType.DECIMAL);
		goalViews[CADENCE].setInputType(GoalInputType.INTEGER);
		goalViews[STRIDES].setInputType(GoalInputType.INTEGER);
		
        // Each optional box is shown only if the activity type reports that kind of data. The
        // sensor boxes also need a matching ANT+ sensor enabled in settings; for example, cadence
        // shows with a speed-cadence, cadence or SDM sensor.
        goalViews[CALORIES].setVisibility(boolVisibility(type.hasInfoType(WorkoutInfoType.CALORIES)));
        goalViews[DISTANCE].setVisibility(boolVisibility(type.hasInfoType(WorkoutInfoType.DISTANCE)));
        goalViews[REPS].setVisibility(boolVisibility(type.hasInfoType(WorkoutInfoType.REPS)));
        goalViews[HR_ROW].setVisibility(boolVisibility(HeartBeatController.isEnabled(getApplicationContext())));
        goalViews[SPEED].setVisibility(boolVisibility(type.hasSensorType(SensorDataType.SPEED) && 
        		(Settings.isSpeedCadenceSensorEnabled(this) || Settings.isSpeedSensorEnabled(this) || Settings.isSDMSensorEnabled(this))));
        goalViews[CADENCE].setVisibility(boolVisibility(type.hasSensorType(SensorDataType.CADENCE)
        		&& (Settings.isSpeedCadenceSensorEnabled(this) || Settings.isCadenceSensorEnabled(this) || Settings.isSDMSensorEnabled(this))));
        goalViews[STRIDES].setVisibility(boolVisibility(type.hasSensorType(SensorDataType.STRIDES) && Settings.isSDMSensorEnabled(this)));

		// Setting 0 uses the metric unit strings; any other value uses the imperial ones, matching
		// the index used with Units.METER_TO_MILES.
		if (metric == 0) {
			goalViews[DISTANCE].setUnit(R.string.distance_measure_unit);
			goalViews[SPEED].setUnit(R.string.speed_measure_unit);
		} else {
			goalViews[DISTANCE].setUnit(R.string.distance_measure_unit_imperial);
			goalViews[SPEED].setUnit(R.string.speed_measure_unit_imperial);
		}
		
		// In long-press mode the alt_pause button replaces the slider when the layout has it.
		// Otherwise pauseView is the slider and pausing is done by dragging the arrow.
		if (Settings.getPauseButtonMode(this) == Settings.PAUSE_TYPE.LONG_PRESS.ordinal()) {
			pauseView = findViewById(R.id.alt_pause);
			if (pauseView != null) {
				findViewById(R.id.slider).setVisibility(View.GONE);
				pauseView.setVisibility(View.VISIBLE);
				pauseView.setOnTouchListener(this);
				pauseHandler = new Handler();
			}
		} else {
			pauseView = findViewById(R.id.slider);
		}


		// All four chronometers are started to attach their tick listeners. prepare then stops the
		// main, total and calorie ones so nothing counts until the start.
		startStopWatch();
		startStopWatchCalories();
		startStopWatchPause();
		startStopWatchTotal();
		prepare();
	}

	/**
	 * Called from the start button or a long UP press on the external screen. It needs
	 * mWorkoutService, so the start is deferred until onServiceConnected has set it.
	 */
	private void startWorkout() {
		// Without the service, the start is only flagged; onServiceConnected calls this method
		// again once the binding completes.
		if (mWorkoutService == null) {
			startPending = true;
			return;
		}
		// Keeps the screen awake for the workout when the setting asks for it.
		if (Settings.getKeepScreenOn(this)) {
			acquireWakeLock(10, "Workout");
		}

		findViewById(R.id.pushToStart).setVisibility(View.GONE);
		findViewById(R.id.auto_counter).setVisibility(View.GONE);
		findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
		pauseBar.setVisibility(View.VISIBLE);
		pauseBar.setText("");
		workoutStatus.setTextColor(Color.WHITE);
		workoutStatus.setText(getString(R.string.in_progress));
		
		// With heart rate enabled, a goal workout lets the user tap between the goal bar and the
		// zone bar, while a free workout shows only the zone bar. Both build the zone calculator
		// from the user's maximum heart rate.
		if (HeartBeatController.isEnabled(getApplicationContext())) {
			if (isGoalSet) {
				selectionCircles.setVisibility(View.VISIBLE);
				pauseBar.setOnClickListener(this);
				zoneBar.setOnClickListener(this);
			} else {
				pauseBar.setVisibility(View.INVISIBLE);
				zoneBar.setVisibility(View.VISIBLE);
				hrZoneLabel.setVisibility(View.VISIBLE);
			}
			hrZoneCalc = new HRZoneCalculator(getApplicationContext(), user.getMaxHr());
		}

		try {
			findViewById(R.id.toolbar).setBackgroundResource(R.drawable.progress_bar_background);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Not enough memory to set progress bar background");
		}

        // Wait until the service connection has delivered the service
        synchronized (this) {
            // Waits on this activity's monitor, which onServiceConnected notifies after storing
            // the service.
            if (mWorkoutService == null) {
                Log.i(TAG, "Service not connected, waiting...");
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait interrupted", e);
                }
            }
        }

        // The service starts before resume so that resume's continueWorkout call acts on a started
        // workout. resume also restarts the elapsed and calorie chronometers.
        mWorkoutService.startWorkout();
    	Settings.setWorkoutInProgress(this, true);
        resume();
        // Total time counts from this moment, including later pauses.
        stopWatchTotal.setBase(SystemClock.elapsedRealtime());
		stopWatchTotal.start();

        // Swaps the pre-start prompt for the live data helpers; the remaining-goal helper is added
        // only when a goal exists.
        if (hasJerry) {
            Context context = getApplicationContext();
            Canvas c = jerryCanvas.getCanvas();

            jerryCanvas.clearHelpers();

            jerryCanvas.addHelper(new Elapsed(context, c));
            if (isGoalSet) {
                jerryCanvas.addHelper(new Remaining(context, c));
            }
            jerryCanvas.addHelper(new Speed(context, c));
            jerryCanvas.addHelper(new Altitude(context, c));
            jerryCanvas.addHelper(new Calories(context, c));
            jerryCanvas.addHelper(new HR(context, c));
            jerryCanvas.addHelper(new CadenceStrides(context, c));

            jerryCanvas.startWorkout();
			Kramer.setCanvas(jerryCanvas, context);
            jerryCanvas.draw();
            jerryCanvas.sendImage();
            jerryCanvas.killAnimation();
        }
        workoutStarted = true;
	}

	/**
	 * Runnable that carries one sensor number to the UI thread. Each statistic reuses one
	 * instance, so a run shows whatever value was set last before it executed.
	 */
	private static abstract class UpdateStats implements Runnable {
		private Number value;

		public Number getValue() {
			return value;
		}

		public void setValue(Number value) {
			this.value = value;
		}
	}

	/**
	 * Receives workout state callbacks from the service; saving and pausing are handled, and the
	 * other callbacks do nothing.
	 */
	private IWorkoutListener mWorkoutListener = new IWorkoutListener() {
		@Override
		public void onStateChanged(CurrentWorkout workout) {
		}

		@Override
		public void onAutoSaved(CurrentWorkout workout) { }

		// A successful save clears the in-progress flag and closes the screen.
		@Override
		public void onSaved(CurrentWorkout workout) {
			safelyDismissDialog(SAVE_WORKOUT);

			Settings.setWorkoutInProgress(GoalStart.this, false);
			finish();
		}

		// On a failed save, "yes" shows the progress dialog again and retries through the service,
		// while "no" abandons the save and closes the screen.
		@Override
		public void onSaveError(int errorCode) {
			safelyDismissDialog(SAVE_WORKOUT);

			safelyShowDialog(new AlertDialog.Builder(GoalStart.this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.cant_save_workout, errorCode))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							safelyShowDialog(SAVE_WORKOUT);
							mWorkoutService.saveWorkout();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Settings.setWorkoutInProgress(GoalStart.this, false);
							finish();
						}
					})
					.create());
		}

		@Override
		public void onAutoPaused(CurrentWorkout workout) { }

		@Override
		public void onAutoResumed(CurrentWorkout workout) { }

		// ANT+ protocols are turned off while paused and turned back on in onResumed.
		@Override
		public void onPaused() {
			Log.i("Workout", "Pausing workout");
			if (hasJerry) {
				jerryCanvas.updateData();
			}
			AntPlusProtocol.setAllProtocolsEnabled(false);
		}

		@Override
		public void onResumed() {
			Log.i("Workout", "Resuming workout");
			if (hasJerry) {
				jerryCanvas.updateData();
			}
			AntPlusProtocol.setAllProtocolsEnabled(true);
		}

        @Override
        public void onCadenceSensorReconnected(AntPlusCadenceProtocol cadenceProtocol) {}

        @Override
        public void onSpeedSensorReconnected(AntPlusSpeedProtocol speedProtocol) {}

        @Override
        public void onSpeedCadenceSensorReconnected(AntPlusCombinedProtocol combinedProtocol) {}

        @Override
        public void onStridesSensorReconnected(AntPlusSDMProtocol sdmProtocol) {}
	};

    /**
     * Receives the service instance, initialises the workout for the current type and user, and
     * wires the heart-rate, state and sensor listeners.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mWorkoutService = ((IndoorService.IndoorBinder)service).getService();
            mWorkoutService.initializeWorkout(type.ordinal(), UserInfoController.getInstance(getApplicationContext()).getUserInfo());
            mWorkoutService.addWorkoutListener(mWorkoutListener);
			// Wakes any thread waiting in startWorkout for the service.
			synchronized (GoalStart.this) {
                GoalStart.this.notify();
            }

            // The HRM callbacks may run on a thread without a Looper, which Toast needs.
            // Looper.prepare throws a RuntimeException when one already exists, and that exception
            // is logged and ignored.
            if (Settings.isHREnabled(GoalStart.this)) {
                mWorkoutService.addHrmConnectedListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Looper.prepare();
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Looper for HRM connection status already exists on this thread");
                        }
                        Toast.makeText(GoalStart.this, R.string.hrm_connected, Toast.LENGTH_LONG).show();
                    }
                });

                mWorkoutService.addHrmDisconnectedListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Looper.prepare();
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Looper for HRM disconnection status already exists on this thread");
                        }
                        Toast.makeText(GoalStart.this, R.string.hrm_disconnected, Toast.LENGTH_LONG).show();
                    }
                });
            }

            final UpdateStats updateSpeed = new UpdateStats() {
                @Override
                public void run() {
                    goalViews[SPEED].setNumericValue(getValue().doubleValue(), false);
                }
            };

            final UpdateStats updateCadence = new UpdateStats() {
                @Override
                public void run() {
                    goalViews[CADENCE].setNumericValue(getValue().intValue(), false);
                }
            };

            final UpdateStats updateDistance = new UpdateStats() {
                @Override
                public void run() {
                    // Sensor distance is in meters and is converted with the table entry for the
                    // user's distance setting; Save multiplies by MILES_TO_METER with the same
                    // index to reverse it.
                    goalViews[DISTANCE].setNumericValue(getValue().doubleValue() * Units.METER_TO_MILES[metric], false);
                }
            };

            final UpdateStats updateHr = new UpdateStats() {
                @Override
                public void run() {
                    int heartRate = getValue().intValue();
                    if (hrZoneCalc != null) {
                        // Zone progress is a fraction scaled to percent, for example 0.456 becomes
                        // 46.
                        zoneBar.setProgress((int)Math.round(hrZoneCalc.getZoneProgressbar(heartRate) * (100)));
                        hrZoneLabel.setText(hrZoneCalc.getZoneString(heartRate));
                    }
                    goalViews[HR_ROW].setNumericValue(heartRate, false);
                    // The heart-rate icon shows the HRM protocol state: on for OK, low while
                    // connecting, syncing or without data, and off otherwise.
                    switch (HeartBeatController.getInstance(GoalStart.this).getProtocolStatus()) {
                    case OK:
                        ((ImageView) findViewById(R.id.hrBtn)).setImageResource(R.drawable.gps_on);
                        break;
                    case CONNECTING:
                    case SYNCING:
                    case NO_DATA:
                        ((ImageView) findViewById(R.id.hrBtn)).setImageResource(R.drawable.gps_low);
                        break;
                    default:
                        ((ImageView) findViewById(R.id.hrBtn)).setImageResource(R.drawable.gps_off);
                    }
                }
            };

            final UpdateStats updateStrides = new UpdateStats() {
                @Override
                public void run() {
                    goalViews[STRIDES].setNumericValue(getValue().intValue(), false);
                }
            };
            mWorkoutService.addSensorListener(new OnSensorEventListener() {
                @Override
                public void onSensorEvent(SensorEvent event) {
                    // Only data types that the current activity tracks are used; null values are
                    // skipped without touching the view.
                    for (Map.Entry<SensorDataType, Object> pair : new IterableHashMap<SensorDataType, Object>(event.getDataValues())) {
                        if (type.hasSensorType(pair.getKey())) {
                            switch (pair.getKey()) {
                            case SPEED:
                                if (pair.getValue() != null) {
                                    updateSpeed.setValue((Number)pair.getValue());
                                    runOnUiThread(updateSpeed);
                                }
                                break;
                            case CADENCE:
                                if (pair.getValue() != null) {
                                    updateCadence.setValue((Number)pair.getValue());
                                    runOnUiThread(updateCadence);
                                }
                                break;
                            case DISTANCE:
                                if (pair.getValue() != null) {
                                    updateDistance.setValue((Number)pair.getValue());
                                    runOnUiThread(updateDistance);
                                }
                                break;
                            case HEART_RATE:
                                if (pair.getValue() != null) {
                                    updateHr.setValue((Number)pair.getValue());
                                    runOnUiThread(updateHr);
                                }
                                break;
                            case STRIDES:
                                if (pair.getValue() != null) {
                                    updateStrides.setValue((Number)pair.getValue());
                                    runOnUiThread(updateStrides);
                                }
                                break;
                            }
                            // Runs inside the loop for each tracked key. It lazily creates the
                            // exercise with the user's calorie coefficient and then stamps it with
                            // the current elapsed seconds.
                            synchronized (exerciseLock) {
                                if (currentExercise == null){
                                    currentExercise = new Exercise();
                                    currentExercise.setActivityTypeCaloriesCoeficient(user);
                                }
                                currentExercise.addEvent(event);
                                currentExercise.time = timeSec;
                            }
                        }
                    } 
                }
            });

            // Completes a start that was requested before the binding finished.
            if (startPending) {
                startPending = false;
                startWorkout();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * Unbinds, stops the indoor and workout services, clears the static service reference,
	 * restores the external screen's power mode, and disconnects every ANT+ protocol before
	 * closing.
	 */
	@Override
	public void finish() {

		if (mServiceConnection != null) {
			try {
				// Unbinding twice or without a binding throws IllegalArgumentException, which is
				// logged here.
				unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
				Log.w(
						TAG,
						"Indoor service already unregistered or never registered in the first place");
			}
		}

		if (serviceIntent != null) {
			stopService(serviceIntent);
		}

		if (mWorkoutService != null) {
			// A second unbind attempt whose IllegalArgumentException is swallowed by
			// disconnectService.
			disconnectService();

			if (stopService(new Intent(this, WorkoutService.class))) {
				Log.i("Workout service", "Stopped");
			}

			mWorkoutService = null;
		}
		if (hasJerry) {
			jerryCanvas.killAnimation();
    		if (Kramer.singletonOne != null) {
				Kramer.singletonOne.restorePowerMode();
    		}
			jerryCanvas.updateData();
		}
		AntPlusProtocol.disconnectAll();
        super.finish();
	}

	/**
	 * Unbinds and ignores the IllegalArgumentException raised when no binding is registered.
	 */
	private void disconnectService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			// service not registered or already unregistered: ignore
		}
	}

	/**
	 * Puts the screen into its paused pre-start state. The pause chronometer is left running until
	 * resume stops it.
	 */
	private void prepare() {
		
		paused = true;
		stopWatch.stop();
		stopWatchTotal.stop();
		stopWatchCalories.stop();
		// resume parses this text to continue the elapsed clock from where it stopped.
		pauseStarted = stopWatch.getText().toString();
	}

	/**
	 * Pauses both the screen and the service; mWorkoutService must be set. endTimestamp is updated
	 * on every pause, so Save records the last pause as the end time.
	 */
	private void pause() {
		
		paused = true;
		endTimestamp = System.currentTimeMillis();
		Log.i("Workout", "Pausing workout");
		goalViews[CALORIES].setSelected(true);
		goalViews[DISTANCE].setSelected(true);
		goalViews[REPS].setSelected(true);
		findViewById(R.id.txtPauseLbl).setVisibility(View.VISIBLE);
		startStopWatchPause();
		TextView statusText = ((TextView) findViewById(R.id.workoutStatus));
		statusText.setTextColor(Color.RED);
		statusText.setText(R.string.paused);
		if (pauseView != null) {
			pauseView.setVisibility(View.INVISIBLE);
			findViewById(R.id.stopBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.addBtn).setVisibility(View.VISIBLE);
		}
		mWorkoutService.pauseWorkout();
		
		// Remembers whether the zone bar was showing so resume can restore it; the goal bar is
		// shown while paused so the pause time appears in it.
		zoneBarWasVisible = (zoneBar.getVisibility() == View.VISIBLE);
		if (zoneBarWasVisible) {
			zoneBar.setVisibility(View.INVISIBLE);
			hrZoneLabel.setVisibility(View.INVISIBLE);
			pauseBar.setVisibility(View.VISIBLE);
		}
		// The elapsed text is captured before the chronometer stops, giving the value that resume
		// restores.
		pauseStarted = stopWatch.getText().toString();
		stopWatch.stop();
		stopWatchCalories.stop();
		countTemp = countUp;
	}
	
	/**
	 * Restarts counting after a pause or the initial prepare. It resets the pause controls and
	 * arrow position and continues the service workout when one is bound.
	 */
	private void resume() {	
		paused = false;
	
		goalViews[DISTANCE].setOnTouchListener(null);
		goalViews[REPS].setOnTouchListener(null);
		goalViews[CALORIES].setOnTouchListener(null);
	
		goalViews[CALORIES].setSelected(false);
		goalViews[DISTANCE].setSelected(false);
		goalViews[REPS].setSelected(false);
		base = (int) goalViews[CALORIES].getNumericValue();
	
		findViewById(R.id.txtPauseLbl).setVisibility(View.GONE);
		TextView statusText = ((TextView) findViewById(R.id.workoutStatus));
		statusText.setTextColor(Color.WHITE);
		statusText.setText(R.string.in_progress);
	
		pauseBar.setText("");
		stopWatchPause.stop();
	
		if (pauseView != null) {
			pauseView.setVisibility(View.VISIBLE);
			findViewById(R.id.stopBtn).setVisibility(View.INVISIBLE);
			findViewById(R.id.playBtn).setVisibility(View.INVISIBLE);
			findViewById(R.id.addBtn).setVisibility(View.INVISIBLE);
	
			ImageView iv = (ImageView) findViewById(R.id.arrow);
			if (portrait) {
				// Puts the slide arrow back at its start position: the left edge in portrait, or
				// 80sp from the top in landscape.
				iv.setPadding(-2, iv.getPaddingTop(), iv.getPaddingRight(), iv.getPaddingBottom());
			} else {
				iv.setPadding(iv.getPaddingLeft(), calculateSize(80), iv.getPaddingRight(), iv.getPaddingBottom());
			}
		}
		if (mWorkoutService != null) {
			mWorkoutService.continueWorkout();
		}
		
		if (zoneBarWasVisible) {
			zoneBar.setVisibility(View.VISIBLE);
			hrZoneLabel.setVisibility(View.VISIBLE);
			pauseBar.setVisibility(View.INVISIBLE);
		}
		
		// Converts the "H:MM:SS" or "MM:SS" text to milliseconds. For example, "0:01:30" gives 0,
		// then 1000, then 1000*60+30000=90000. The literal "00.00" and any unparsable text give 0.
		if (pauseStarted.equalsIgnoreCase("00.00")) {
			pausedTime = 0;
		} else {
			String[] array = pauseStarted.split(":");
			try {
				pausedTime = 0;
				for (String part : array) {
					pausedTime = pausedTime * 60 + Integer.parseInt(part) * 1000;
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "Could not parse pause start time: " + pauseStarted, e);
				pausedTime = 0;
			}
		}
		
		// Shifting the base back by the elapsed milliseconds makes the chronometer continue from
		// the pre-pause time rather than from zero.
		stopWatch.setBase(SystemClock.elapsedRealtime() - pausedTime);
		stopWatch.start();
	
		// The calorie chronometer restarts from zero at each resume.
		tempCal = goalViews[CALORIES].getNumericValue();
		stopWatchCalories.setBase(SystemClock.elapsedRealtime());
		stopWatchCalories.start();
	}

	/**
	 * Stops all four chronometers.
	 */
	private void stop() {
		stopWatchTotal.stop();
		stopWatch.stop();
		stopWatchPause.stop();
		stopWatchCalories.stop();
	}

	/**
	 * Elapsed-time chronometer; its tick feeds the TIME box, the time goal and the external
	 * screen.
	 */
	private void startStopWatch() {
		started = true;
		stopWatch = ((Chronometer) findViewById(R.id.chrono));
		stopWatch.setBase(SystemClock.elapsedRealtime());
		startTimestamp = System.currentTimeMillis();
		stopWatch.setOnChronometerTickListener(new OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// Whole seconds since the base, which resume shifts to exclude paused time.
				countUp = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
				countCalories = ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
				String formatMin = ((countUp / 60) % 60 <= 9) ? "0" : "";
				String formatSec = (countUp % 60 <= 9) ? "0" : "";
				// For example, 3725 seconds gives "1:02:05", with minutes and seconds zero-padded
				// to two digits.
				timeMin = (countUp / 3600) + ":" + formatMin + ((countUp / 60) % 60) + ":" + formatSec + (countUp % 60);
				timeSec = "" + countUp;
				if (!totalTimeClicked) {
					goalViews[TIME].setValue(timeMin);
				}
				// Only time goals are checked from this tick; calorie goals are checked from the
				// calorie chronometer.
				if (goalType == SetGoal.GOAL_TIME) {
					checkGoal(goalType);
				}
				if (hasJerry) {
					jerryCanvas.updateData();
				}
			}
		});
		stopWatch.start();
	}

	private void startStopWatchCalories() {

		stopWatchCalories = ((Chronometer) findViewById(R.id.chronoCalories));
		stopWatchCalories.setBase(SystemClock.elapsedRealtime());
		stopWatchCalories.setOnChronometerTickListener(new OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// Every tick recomputes calories from the exercise's recorded events; before the
				// first sensor event there is no exercise and the box is left as it is.
				countCalories = ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
				if (currentExercise != null) {
					currentExercise.calculateCalories();
					goalViews[CALORIES].setNumericValue(currentExercise.callories, false);
				}
				if (goalType == SetGoal.GOAL_CAL) {
					checkGoal(goalType);
				}
			}
		});
		stopWatchCalories.start();

	}
	
	private void startStopWatchPause() {

		// Pause chronometer, which starts from zero at each pause; its tick writes the pause
		// duration into the goal bar.
		stopWatchPause = ((Chronometer) findViewById(R.id.chronoPause));
		stopWatchPause.setBase(SystemClock.elapsedRealtime());
		stopWatchPause.setOnChronometerTickListener(new OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
				Long countUpPause = (((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000));
				String formatMin = (countUpPause / 60 <= 9) ? "0" : "";
				String formatSec = (countUpPause % 60 <= 9) ? "0" : "";
				String timeMinPause = (countUpPause / 3600) + ":" + formatMin + ((countUpPause / 60) % 60) + ":" + formatSec + (countUpPause % 60);
				pauseBar.setText(timeMinPause);
			}
		});
		stopWatchPause.start();
	}
	
	private void startStopWatchTotal() {

		// Total chronometer; the TIME box shows it only while totalTimeClicked is set.
		stopWatchTotal = ((Chronometer) findViewById(R.id.chronoTotal));
		stopWatchTotal.setBase(SystemClock.elapsedRealtime());
		stopWatchTotal.setOnChronometerTickListener(new OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
				Long countUpPause = (((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000));
				String formatMin = (countUpPause / 60 <= 9) ? "0" : "";
				String formatSec = (countUpPause % 60 <= 9) ? "0" : "";
				timeMinTotal = (countUpPause / 3600) + ":" + formatMin + ((countUpPause / 60) % 60) + ":" + formatSec + (countUpPause % 60);
				if (totalTimeClicked) {
					goalViews[TIME].setValue(timeMinTotal);
				}
			}
		});
		stopWatchTotal.start();
	}

	/**
	 * Updates the goal bar with the percentage reached. Once the bar has reached 100, the next
	 * check pauses and offers to end the workout. Nothing happens without a goal or with a goal of
	 * 0 or less.
	 */
	private void checkGoal(int type) {
		if (isGoalSet) {
			if (type == SetGoal.GOAL_CAL && goalCalories > 0) {

				if (pauseBar.getGreenLineProgress() < 100) {
					// For example, 125 calories against a 500 calorie goal gives 25%.
					progress = (int) Math.round(goalViews[CALORIES].getNumericValue() * 100.0 / goalCalories);
					pauseBar.setGreenLineProgress((int) Math.round(progress));
					pauseBar.setText((int) Math.round(progress) + "%");
				} else {
					pause();
					safelyShowDialog(END_WORKOUT);
				}

			} else if (type == SetGoal.GOAL_TIME && goalTotalTime > 0) {

				if (pauseBar.getGreenLineProgress() < 100) {
					// countUp is in seconds, so a goal of 1800 with countUp 900 gives 50%; the
					// value is capped at 100.
					progress = Math.min(countUp * 100.0 / goalTotalTime, 100.0);
					pauseBar.setGreenLineProgress((int) Math.round(progress));
					pauseBar.setText((int) Math.round(progress) + "%");
				} else {
					pause();
					safelyShowDialog(END_WORKOUT);
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// While running, tapping the goal bar or the zone bar swaps it for the other and moves
			// the selection indicator.
			case R.id.progressBar:
				if (!paused) {
					pauseBar.setVisibility(View.INVISIBLE);
					zoneBar.setVisibility(View.VISIBLE);
					hrZoneLabel.setVisibility(View.VISIBLE);
					selectionCircles.selectNext();
				}
				break;
				
			case R.id.zoneBar:
				if (!paused) {
					pauseBar.setVisibility(View.VISIBLE);
					zoneBar.setVisibility(View.INVISIBLE);
					hrZoneLabel.setVisibility(View.INVISIBLE);
					selectionCircles.selectNext();
				}
				break;

			case R.id.startBtn:
				startWorkout();
				break;

			case R.id.backButton:
				safelyShowDialog(QUIT_WORKOUT);
				break;

			case R.id.musicPlayerBtn:
				Settings.getMusicPlayer(this).start(this);
				break;

			case R.id.playBtn:
				resume();
				break;

			case R.id.stopBtn:
				safelyShowDialog(END_WORKOUT);
				break;

			case R.id.addBtn:
				showExerciseDialog();
				break;

			// Starts the fade-out; its end listener swaps between elapsed and total time.
			case R.id.elapsedTime:
				v.startAnimation(fadeOut);
				break;
		}
	}

	/**
	 * Handles the long-press pause button and the slide-to-pause arrow. It always returns true, so
	 * these views consume every touch event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				
				case R.id.alt_pause:
					if (!paused) {
						// Pressing restarts the countdown from PAUSE_PRESS_TIME; releasing cancels
						// it and restores the button label.
						pauseHandler.removeCallbacks(pauseTick);
						pauseCounter = PAUSE_PRESS_TIME;
						pauseTick.run();
					}
					break;
				}
				break;
	
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.alt_pause:
					pauseHandler.removeCallbacks(pauseTick);
					((Button)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					((Button)v).setText(R.string.pause_stop);
					break;
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				switch (v.getId()) {
					case R.id.arrow:
						if (!paused) {
							// In portrait the arrow follows the finger to the right, and it pauses
							// once its left padding passes 80. In landscape it follows upward
							// movement and pauses once the finger is above y=20.
							if (portrait) {
								if (event.getX() >= v.getPaddingLeft()) {
									v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
									v.setPadding((int) event.getX() - 25, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
								}
								if (v.getPaddingLeft() > 80 && !paused) {
									pause();
								}
							} else {
								if (event.getY() <= v.getPaddingTop()) {
									v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left_y));
									v.setPadding(v.getPaddingLeft(), (int) event.getY(), v.getPaddingRight(), v.getPaddingBottom());
								}
								if ((int) event.getY() < 20 && !paused) {
									pause();
								}
							}
						}
	
						break;
				}
				break;
		}
		return true;
	}

	/**
	 * Shows 3, 2 and 1 one second apart on the pause button and pauses on the following run, if
	 * the button is still held and the workout is running.
	 */
	private final Runnable pauseTick = new Runnable() {
		@Override
		public void run() {
			if (pauseCounter > 0) {
				((Button)pauseView).setText(String.valueOf(pauseCounter--));
				((Button)pauseView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
				pauseHandler.postDelayed(this, 1000);
			} else if (!paused){
				pause();
			}
		}
	};

	/**
	 * Builds the dialog for each of this screen's dialog IDs; other IDs go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SAVE_WORKOUT:
				mSaveProgress = new ProgressDialog(this);
				mSaveProgress.setTitle(R.string.saving_workout_title);
				mSaveProgress.setMessage(getString(R.string.saving_workout_message));
				mSaveProgress.setIndeterminate(true);
				mSaveProgress.setCancelable(false);
				// The result is set when the save dialog is created, marking that a save was
				// started.
				setResult(RESULT_FIRST_USER);
				return mSaveProgress;
			case PROGRESS_DIALOG:
				mUploadProgress = new ProgressDialog(this);
				mUploadProgress.setTitle(R.string.upload_progress_title);
				mUploadProgress.setMessage(getText(R.string.upload_progress_message));
				mUploadProgress.setIndeterminate(true);
				mUploadProgress.setCancelable(false);
				return mUploadProgress;

			case END_WORKOUT:
				// The end dialog asks for a workout name, prefilled with the current month name.
				View layout = inflater.inflate(R.layout.dialog_add_workout_name, (ViewGroup) findViewById(R.id.root));
				final EditText value = (EditText) layout.findViewById(R.id.value);
				value.setText("Workout on " + MonthViewModel.getCurrentMonthName());
				layout.findViewById(R.id.dialogButtonYes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// finish is called right after execute, so the background Save and
						// saveWorkout run while the screen closes and the service workout ends.
						tryReleaseWakeLock();
						safelyShowDialog(SAVE_WORKOUT);
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void ... args) {
								Save();
								return saveWorkout(value.getText().toString());
							}

							@Override
					    	protected void onPostExecute(Boolean result) {
					            super.onPostExecute(result);

								if (result) {
									Toast.makeText(GoalStart.this, R.string.saved, Toast.LENGTH_SHORT).show();
								}
								safelyDismissDialog(SAVE_WORKOUT);
					        }
					    }.execute();
					    Settings.setWorkoutInProgress(GoalStart.this, false);
						if (mWorkoutService != null) {
							mWorkoutService.endWorkout();
						}

						finish();
					}
				});
				layout.findViewById(R.id.dialogButtonNo).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						endWorkoutDialog.dismiss();
					}
				});

				AlertDialog saveW = new AlertDialog.Builder(this).setTitle(R.string.workout).setMessage(R.string.end_workout)
						.setCancelable(false)
						.setView(layout)
						.create();
				endWorkoutDialog = saveW;
				return endWorkoutDialog;
				
			case QUIT_WORKOUT:
				final AlertDialog.Builder quitWorkout = new AlertDialog.Builder(this).setTitle(R.string.workout).setMessage(R.string.quit_workout)
						.setCancelable(false)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								quitWorkoutDialog.dismiss();
							}
						});
						
				
				quitWorkoutDialog = quitWorkout.create();
				return quitWorkoutDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back asks for confirmation instead of leaving; all other keys are not handled.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
		    safelyShowDialog(QUIT_WORKOUT);
			return true;
		} 
		return false;
	}

	/**
	 * Converts a size in sp to pixels for the current display.
	 */
	private int calculateSize(int original) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, original, getResources().getDisplayMetrics());
	}

	private void initAnimations() {

		fadeIn = new AlphaAnimation(0.1f, 1.0f);
		fadeIn.setDuration(200);

		fadeOut = new AlphaAnimation(1f, 0.1f);
		fadeOut.setDuration(200);
		// At the end of the fade-out, the TIME box switches label, index image and value between
		// elapsed and total time and then fades back in. "00.00" is shown until the chosen
		// chronometer has ticked.
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (!totalTimeClicked) {

					goalViews[TIME].setLabel(R.string.total_time);
					ImageView img = ((ImageView) findViewById(R.id.viewFlipperIndexTime));
					img.setImageResource(R.drawable.vn1_2);
					if (timeMinTotal == null) {
						goalViews[TIME].setValue("00.00");
					} else {
						goalViews[TIME].setValue(timeMinTotal);
					}
					goalViews[TIME].startAnimation(fadeIn);
					totalTimeClicked = true;
				} else {
					totalTimeClicked = false;
					goalViews[TIME].setLabel(R.string.elapsed_time);
					ImageView img = ((ImageView) findViewById(R.id.viewFlipperIndexTime));
					img.setImageResource(R.drawable.vn1_1);
					if (timeMin == null) {
						goalViews[TIME].setValue("00.00");
					} else {
						goalViews[TIME].setValue(timeMin);
					}
					goalViews[TIME].startAnimation(fadeIn);
				}
			}
		});

	}

	/**
	 * Closes the current exercise with the values shown on screen and appends it to mExercise.
	 * weights must hold integer text; it is "0" unless the weights dialog set it.
	 */
	private void Save() {

		ActivityType activity = type;
		// Converts the displayed distance back to meters using the same unit index used for
		// display.
		double distance = goalViews[DISTANCE].getNumericValue() * Units.MILES_TO_METER[metric];
		double callories = goalViews[CALORIES].getNumericValue();
		int reps = (int) goalViews[REPS].getNumericValue();
		int weights = Integer.parseInt(this.weights);
		int activityType =  activity.ordinal();
		String category = getString(activity.getName());
		
		Exercise exercise;

		synchronized (exerciseLock) {
			if (currentExercise != null) {
				// Copies the sensor-fed exercise and overwrites its summary fields. Without sensor
				// data, a new exercise is built from the screen values alone.
				exercise = new Exercise(currentExercise);
				exercise.time = timeSec;
				exercise.distance = distance;
				exercise.callories = callories;
				exercise.reps = reps;
				exercise.category = category;
				exercise.weights = weights;
				exercise.startTime = startTimestamp;
				exercise.endTime = endTimestamp;
				exercise.mActivityType = activityType;
			} else {
				exercise = new Exercise(timeSec, distance, callories, reps, category, weights, startTimestamp, endTimestamp, activityType);
			}
			mExercise.add(exercise);
			// Cleared so the next sensor event starts a fresh exercise.
			currentExercise = null;
		}
	}

	/**
	 * Wraps every saved exercise into a new unsent Workout dated at the start time and stores it
	 * through WorkoutsController, returning its result.
	 */
	private boolean saveWorkout(String name) {
	    mWorkout = new Workout();
	    mWorkout.name = name;
	    mWorkout.date = startTimestamp;
	    mWorkout.startTime = startTimestamp;
	    mWorkout.exercises = mExercise;
	    mWorkout.isSended = false;
	    return WorkoutsController.saveWorkout(mWorkout, getBaseContext());
	}

	/**
	 * Lists the activity names that the current type provides; onItemClick receives the choice.
	 */
	private void showExerciseDialog() {
		listDialog = new Dialog(this);
		listDialog.setTitle(R.string.select_exercise);
		View v = inflater.inflate(R.layout.dialog_list_exercise, null, false);
		listDialog.setContentView(v);
		listDialog.setCancelable(true);

		ListView list = (ListView) listDialog.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, type.getAllNames(this)));

		listDialog.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (hasJerry) {
			externalScreen.setCanvas(jerryCanvas);
			jerryCanvas.draw();
			externalScreen.send();
		}
	}
	
	/**
	 * Saves the running exercise, takes the clicked position as an index into
	 * ActivityType.values(), resets the screen to its pre-start state with zeroed distance and
	 * reps, and rebuilds everything through initMain.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Save();
		type = ActivityType.values()[arg2];
		listDialog.dismiss();
		findViewById(R.id.pushToStart).setVisibility(View.VISIBLE);
		findViewById(R.id.backBtn).setVisibility(View.GONE);
		findViewById(R.id.toolbar).setBackgroundResource(R.drawable.start_gps_toolbar);
		pauseView.setVisibility(View.VISIBLE);
		findViewById(R.id.stopBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.playBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.addBtn).setVisibility(View.INVISIBLE);
		ImageView iv = (ImageView) findViewById(R.id.arrow);
		goalViews[DISTANCE].setNumericValue(0.0, false);
		goalViews[REPS].setNumericValue(0.0, false);
		if (portrait) {
			iv.setPadding(-2, iv.getPaddingTop(), iv.getPaddingRight(), iv.getPaddingBottom());
		} else {
			iv.setPadding(iv.getPaddingLeft(), calculateSize(80), iv.getPaddingRight(), iv.getPaddingBottom());
		}
		pauseBar.setVisibility(View.GONE);
		pauseBar.setText("");

		initMain();
	}
	
}
