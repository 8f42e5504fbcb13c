/*
 * Runs the live workout screen. It binds to WorkoutService and waits for the service's READY
 * callback before the workout can start, either from a user action or from the auto-start
 * countdown. Once started, one of two per-second timer runnables on timeHandler derives the active
 * seconds from elapsedRealtime minus the total pause time. Each tick pushes distance, speed, goal
 * and interval progress into the data boxes, the stats flippers, the progress and zone bars and,
 * when present, the external screen canvas. Static fields keep the service reference, a State
 * snapshot and the in-progress flag across activity recreation, so a new instance can restore its
 * values and rebind. finish() stores view preferences, stops the service and opens WorkoutDetails
 * for a saved workout.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.OnHeartRateChangedListener;
import com.lanmelin.controllers.TrackController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.jerry.GoalStartCanvas;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.jerry.helpers.Altitude;
import com.lanmelin.jerry.helpers.CadenceStrides;
import com.lanmelin.jerry.helpers.Calories;
import com.lanmelin.jerry.helpers.Difference;
import com.lanmelin.jerry.helpers.Elapsed;
import com.lanmelin.jerry.helpers.HR;
import com.lanmelin.jerry.helpers.Remaining;
import com.lanmelin.jerry.helpers.Speed;
import com.lanmelin.jerry.helpers.WorkoutFlow;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.AltitudeSettings;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.voice.IntervalVoiceNotifications;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.util.ExMath;
import com.lanmelin.util.SimpleBackgroundTask;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.SystemUtils;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.WorkoutUtils;
import com.lanmelin.util.collections.IterableHashMap;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.IconContainerView;
import com.lanmelin.view.RotatedText;
import com.lanmelin.view.SelectionCircleGroup;
import com.lanmelin.view.SmallInfoDataBox;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.ZoneBarBase;

import java.util.ArrayList;
import java.util.Map;

import model.heartbeat.HRZoneCalculator;

import org.jetbrains.annotations.NotNull;

/**
 * Handles starting of the workout. Holds a reference to {@link com.lanmelin.WorkoutService} which tracks all the
 * workout data and saves it. This class is responsible for displaying it to the user.
 */
public abstract class GoalStart extends SportyPalActivity implements View.OnClickListener, View.OnTouchListener {
	
	/** Tag used for basic logging. */
	private static final String TAG = "GoalStart";
	
	/**
	 * An alert dialog that shows when we cannot open the map Activity (because of memory errors etc.)
	 */
	private static final int CANT_DISPLAY_MAP_DIALOG = 10;
	/**
	 * A dialog that displays whether the user wishes to terminate a workout.
	 */
	private static final int END_WORKOUT = 0;
	
	/**
	 * Progress dialog shown while the workout is being saved.
	 */
	private static final int SAVE_WORKOUT = 1;
	/**
	 * Dialog which shows while GPS is initializing.
	 */
	private static final int INITIALIZE_GPS = 2;
	/**
	 * Dialog that warns the user if GPS signal was not acquired within a specific amount of time.
	 */
	private static final int POOR_GPS_DIALOG = 14;
	
	public static final int AVERAGE_SPEED_FLIPPER = 0;
	public static final int AVERAGE_PACE_FLIPPER = 1;
	
	/**
	 * Ten seconds in milliseconds. updateGPSStatusLight shows gps_on only while the last fix is
	 * younger than this, and gps_low after that.
	 */
	private static final long LOCATION_TIMEOUT = 1000 * 10;
	
	/**
	 * Number of one-second ticks pauseTick counts down on the long-press pause button. With 3 the
	 * button shows 3, 2 and 1, and the fourth run, about three seconds after the press, pauses the
	 * workout.
	 */
	private static final int PAUSE_PRESS_TIME = 3;
	
	/** The workout object. */
	private Workout mWorkout;
	/** Reference to the service that manages workout data. */
	private static WorkoutService mWorkoutService;
	
	/**
	 * Static so that it outlives the instance. setEndFlag sets it, and onStart then shows the
	 * END_WORKOUT dialog. Both dialog answers and finish clear it again.
	 */
	private static boolean endOnRestart;
	
	/**
	 * Static copy of the heart rate setting, taken near the end of onCreate. While it is false,
	 * hrListener drops every reading.
	 */
	private static boolean hrEnabled;
	
	/**
	 * Static snapshot that saveState writes when a started workout's activity is destroyed. It is
	 * written only for landscape instances with an activity type. Null means a fresh start, which
	 * changes how onCreate, onServiceConnected, onStart and startWorkout behave. finish clears it.
	 */
	private static State state;
	
	/**
	 * Static. It stays NOT_IN_PROGRESS until onCreate finishes its layout setup and goes back to
	 * it in finish. onDestroy saves state and unbinds only while inProgress is true.
	 */
	private static WorkoutState workoutInProgress = WorkoutState.NOT_IN_PROGRESS;
	
	/**
	 * Created on the onCreate thread. It runs the auto-start countdown and whichever per-second
	 * timer runnable startWorkout chose, and onPaused, onDestroy and finish remove those runnables
	 * from it.
	 */
	private Handler timeHandler;
	
	/**
	 * Swiped between the elapsed, remaining and difference boxes. onCreate removes the difference
	 * box for non-complex goals and the remaining box when no goal is set. finishSimpleGoal
	 * removes the remaining box.
	 */
	private ViewFlipper mainViewFlipper;
	private BigInfoDataBox bElapsedDistance, bElapsedTime, bRemainTime, bRemainDistance, bDifferenceTime, bDifferenceDistance;
	private SmallInfoDataBox sSpeed, sPace, sAverageSpeed, sAveragePace;
	
	/** The user for which to display workout data. */
	private UserInfo user;
	
	/**
	 * Recreated in each onStart. hrListener posts all of its view work through this handler
	 * instead of touching views directly.
	 */
	private Handler hrHandler;

	/**
	 * Delays switching the heart rate icon to a non-OK state by 60 seconds, so the icon changes
	 * only when no OK status arrives within that minute.
	 */
	private Handler lightHandler;
	private ImageView gpsStatusLight;
	/**
	 * Drawable id currently shown on the GPS light. It is kept so that saveState can carry it to a
	 * recreated activity, which restoreState then shows again.
	 */
	private int gpsStatusLightResource;
	
	/** Bundle extras */
	private long trackId;
	private String goalLbl;
	private int goalType;
	/**
	 * Interval leg lengths from the intent extras, in distance or in seconds depending on
	 * intervalType. The current* copies hold what is left of each leg while the workout runs.
	 */
	private double goalDistance, warmUp, coolDown, high, low;
	private double currentWarmUp, currentCoolDown, currentHigh, currentLow;
	/**
	 * goalTime is decremented once per tick of mUpdateTimeTaskWithGoalSet and stops at zero.
	 * goalTotalTime keeps the starting value for the percentage. times is the number of high/low
	 * repetitions, and currentTimes counts the repetitions left, including the current one.
	 */
	private int goalTime, goalTotalTime, goalCalories, times, currentTimes;
	/**
	 * Distance expected at the goal average speed minus the distance covered, recomputed by
	 * updateScreen. A positive value means the user is behind the pace, and the difference boxes
	 * turn red.
	 */
	private double goalAverageSpeed, differenceAverageDistance;
	/**
	 * portrait comes from the "orientation" extra, or from the current configuration when the
	 * extra is missing. onRestart uses it to lock the screen orientation.
	 */
	private boolean portrait, isGoalSet, isTrackSet, isComplexGoal, isAutoStart, isIntervalTraining;
	/**
	 * Distance unit setting. 0 selects the metric unit strings in onCreate and any other value
	 * selects miles and feet. It is also the index into Units.KM_TO_MILES and is passed to every
	 * workout getter.
	 */
	private int msd;
	private int intervalType;
	/**
	 * Workout distance seen at the previous updateScreen. Subtracting it from the current distance
	 * gives the distance covered since then for distance intervals.
	 */
	private double intervalValue;
	/**
	 * True if the heart rate zone bar is shown instead of the progress bar.
	 */
	private boolean hrBar;
	/**
	 * Taken from the "wt" extra, or from the resumed workout when that extra is 0. If it is still
	 * 0 after that, onCreate finishes the activity.
	 */
	private int mActivityType;
	
	/**
	 * isComplexCalculatingFinished is set when the goalTime countdown reaches zero and stops any
	 * further countdown. goalMissed marks a complex goal whose time ran out before the distance
	 * was reached.
	 */
	private boolean isComplexCalculatingFinished, goalFinished, goalMissed;
	/**
	 * Current interval phase. updateIntervalTime recomputes it from the elapsed seconds, while
	 * updateIntervalDistance advances it as distance accumulates.
	 */
	private IntervalState intervalState = IntervalState.WARMUP;
	
	/** Which Ant sensors the user has activated in Settings menu. */
	private boolean cadenceView,
					speedSensor,
					speedCadenceSensor,
					endedOnLiveKey,
					lockLiveKey; 
	
	/**
	 * Set when the workout continues an earlier saved one. resumedTime holds that workout's
	 * recorded duration in milliseconds, and startWorkout moves mStartTime back by it on the first
	 * start.
	 */
	private boolean resumed;
	private long resumedTime;
	
	/** Handles for ANT+ sensors. */
	private AntPlusCadenceProtocol cadenceProtocol;
	private AntPlusCombinedProtocol speedCadenceProtocol;
	private AntPlusSpeedProtocol speedProtocol;
	
	/** Sometimes there will be gps fix, but we want some way to determine if there's still connection etc. */
	private long timeOfLastFix;
	/**
	 * Posts poorGpsSignal 90 seconds after the GPS initialising dialog appears. The READY callback
	 * removes that post.
	 */
	private Handler gpsSignalHandler;
	/**
	 * Set on the first READY callback. Before it is set, the external screen button and the live
	 * key cannot start the workout.
	 */
	private boolean signalFix;
	
	/** The progress bar that displays distance/HR progress  */
	private TextBar progressBar;
	/**
	 * Shown in place of progressBar while hrBar is true. hrListener feeds it hrZoneStatus, which
	 * is the zone calculator's fraction for the current heart rate times 100, rounded.
	 */
	private ZoneBarBase zoneBar;
	private HRZoneCalculator hrZoneCalc;
	private String hrZoneStr;
	/** Textual label of the type of goal (ex. time, calories, etc.) */
	private CharSequence altTypeLbl;
	private int hrZoneStatus;
	
	/**
	 * Speed in display units from the last auto-resume. updateScreen shows it while the current
	 * speed rounds to zero.
	 */
	private double lastAutospeed;

	// Used for external screens
	private ExternalScreenController externalScreen;
	/**
	 * jerryCanvas draws the external screen, and jerryHandler moves its button actions onto the
	 * thread that created the handler. hasJerry is true only when an external screen exists and
	 * the canvas was built.
	 */
	private GoalStartCanvas jerryCanvas;
	private Handler jerryHandler;
	private boolean hasJerry;
	
	/** Flippers shown */
	private boolean isViewFlipperActive;
	/**
	 * Index of the child shown in the speed/pace flipper. It is public and static so that other
	 * screens can read it.
	 */
	public static int viewPaceSpeed;
	
	/**
	 * Kept from onCreateOptionsMenu so that onPaused and onStart can enable the pause, continue
	 * and stop items without waiting for onPrepareOptionsMenu.
	 */
	private Menu optionsMenu;
	private TextView goalTypeLbl;
	/**
	 * Kept so that onLiveKey can find out whether the end dialog is showing and answer it.
	 */
	private AlertDialog endWorkoutDialog;
	
	/**
	 * Whole seconds of active time, excluding pauses. Each timer tick sets it, and the progress
	 * and interval code reads it.
	 */
	private int seconds;
	
	/**
	 * For complex goals, the percentage of the goal distance expected at the goal average speed.
	 * It is -1 before the first computation, and finish sets it to 0 before the last canvas
	 * update.
	 */
	private int averageProgress = -1;
	
	private boolean hasAltitudeSensor;
	
	/** Altitude data controller. */
	private BarometricAltitudeController altController;
	
	/** System Notifications. */
	private SystemVoiceNotifications systemNotifications;
	/** Voice notifications for interval training. */
	private IntervalVoiceNotifications intervalNotifications;
	/** The interval phase last announced. */
	private IntervalState announcedState;
	
	/**
	 * Stats flippers found in the layout, in the order left, right, lower left, lower right. They
	 * contain the same SmallInfoDataBox ids, so the setters update every flipper and the getters
	 * read only the first one.
	 */
	private ViewFlipper[] flippers;
	
	/**
	 * Heart rate icon drawable decided most recently. lightSwitch applies it after its delay.
	 */
	private int lastImageId;

	/**
	 * Display width captured in onCreate. A touch that ends to the right of two fifths of this
	 * width flips the main view forward.
	 */
	private int mDisplayWidth;

	/**
	 * mStartTime is the elapsedRealtime at start, moved back by resumedTime for a resumed workout.
	 * mPauseTime marks when the current pause began, mPauseTotal is the total paused time in
	 * milliseconds, and mRunningTotal is the active time.
	 */
	private long mStartTime, mPauseTime, mPauseTotal, mRunningTotal;

	private boolean mWorkoutStarted, mWorkoutPaused;

	/**
	 * True while pace is shown instead of speed. Each tap on the speed/pace flipper toggles it,
	 * and finish and showMap store it in Settings.
	 */
	private boolean paceView;

	/** The pause button (or slider) and its long press countdown. */
	private View pauseView;
	/**
	 * Created only for the long-press pause button mode. pauseCounter holds the ticks left before
	 * that button pauses the workout.
	 */
	private Handler pauseHandler;
	private int pauseCounter;

	private IWorkoutListener mWorkoutListener;

	/** The counter for the "Auto Start" feature. */
	private int counter = 8;

	/**
	 * Called by the cadence sensor protocol. It writes the cadence into every flipper's cadence
	 * view, or "N/A" while the protocol has no reading.
	 */
	private final Runnable onCadenceChanged = new Runnable() {

		@Override
		public void run() {
			setStatsViewValue(R.id.cadence,
				cadenceProtocol.getCadence() != null ?
				String.valueOf(cadenceProtocol.getCadence()) : "N/A"
			);
		}
	};

	private final Runnable onSpeedCadenceChanged = new Runnable() {
		@Override
		public void run() {
			setStatsViewValue(R.id.cadence,
				speedCadenceProtocol.getCadence() != null ?
				String.valueOf(speedCadenceProtocol.getCadence()) : "N/A"
			);
	
			// The combined sensor also reports speed. When that speed is null, both speed and pace
			// show "N/A" instead of a number.
			Double spd = speedCadenceProtocol.getSpeed();
			if (spd != null) {
				// msd indexes Units.KM_TO_MILES, so the sensor speed is scaled into the chosen
				// distance unit before it is formatted with one decimal and converted to a pace
				// string.
				double unitSpeed = Units.KM_TO_MILES[msd] * spd;
	
				sSpeed.setValue(String.format("%.1f", unitSpeed));
				sPace.setValue(StringUtils.speedAsPace(unitSpeed));
			} else {
				sSpeed.setValue("N/A");
				sPace.setValue("N/A");
			}
		}
	};

	/**
	 * Same speed handling as the combined sensor's runnable, for a speed-only sensor. It never
	 * touches cadence.
	 */
	private final Runnable onSpeedChanged = new Runnable() {
		@Override
		public void run() {
			if (speedProtocol.getSpeed() != null) {
				double unitSpeed = Units.KM_TO_MILES[msd] * speedProtocol.getSpeed();
				
				sSpeed.setValue(String.format("%.1f", unitSpeed));
				sPace.setValue(StringUtils.speedAsPace(unitSpeed));
			} else {
				sSpeed.setValue("N/A");
				sPace.setValue("N/A");
			}
		}
	};

	/**
	 * Reused maps that are cleared and refilled before each batch update, so that one
	 * setStatsViewValue pass covers all flippers. hrValues holds the current and average heart
	 * rate, and otherValues holds altitude, calories, climb and strides.
	 */
	private final IterableHashMap<Integer, CharSequence> hrValues = new IterableHashMap<Integer, CharSequence>(2);
	private final IterableHashMap<Integer, CharSequence> otherValues = new IterableHashMap<Integer, CharSequence>(3);

	/**
	 * Immutable pair of whether a workout is in progress and whether a portrait instance created
	 * it. Only GoalStart builds new instances, and subclasses read the current one through
	 * getWorkoutState.
	 */
	public static class WorkoutState {
		
		private WorkoutState(boolean inProgress, boolean portrait) {
			this.inProgress = inProgress;
			portraitOrientation = portrait;
		}
		
		public final boolean inProgress;
		public final boolean portraitOrientation;
		
		/**
		 * Shared sentinel for no workout, used as the initial value and restored by finish.
		 */
		private static final WorkoutState NOT_IN_PROGRESS = new WorkoutState(false, true);
		
	}
	
	/**
	 * Ends the workout and saves it if any points were recorded.
	 */
	private final DialogInterface.OnClickListener endWorkoutYes = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// Ignore further LiveView key presses.
			lockLiveKey = true;
			// Releases the wake lock that startWorkout may have acquired, because the workout is
			// ending here whatever happens next.
			tryReleaseWakeLock();
			endOnRestart = false;
			
			// endWorkout reports whether any points were recorded. Without a service hasPoints
			// stays false, and the activity simply finishes without saving.
			boolean hasPoints = false;
			
			if (mWorkoutService != null) {
				hasPoints = mWorkoutService.endWorkout();
			}
			
			if (isTrackSet) {
				// Attach the track to the current workout.
				CurrentWorkout.attachTrackToInstance(
					TrackController.getTrackById(trackId, GoalStart.this)
				);
			}
			
			// The saving dialog cannot be cancelled. It stays up until the listener's onSaved or
			// onSaveError dismisses it.
			if (hasPoints) {
				// Show the saving progress dialog.
				safelyShowDialog(SAVE_WORKOUT);
				if (mWorkout != null) {
					mWorkout.calculateCalories();
				}
				// Calories are calculated on mWorkout first, so that they are in place before the
				// save that the service performs.
				mWorkoutService.saveWorkout();
				Settings.setWorkoutInProgress(GoalStart.this, false);
			} else {
				finish();
			}
		}
	};
	
	/** 
	 * Dismiss the "End workout" dialog. 
	 */
	private final DialogInterface.OnClickListener endWorkoutNo = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag stops the next onStart from showing the end dialog again.
			endOnRestart = false;
			dialog.dismiss();
		}
	};
	
	/**
	 * Each run with ticks left shows the number on the pause button and reposts itself one second
	 * later. When the counter reaches zero, it pauses the workout unless it is already paused.
	 * Releasing the button removes the post, which cancels the countdown.
	 */
	private final Runnable pauseTick = new Runnable() {
		@Override
		public void run() {
			if (pauseCounter > 0) {
				((Button)pauseView).setText(String.valueOf(pauseCounter--));
				((Button)pauseView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
				pauseHandler.postDelayed(this, 1000);
			} else {
				if (!mWorkoutPaused) {
					pauseWorkout();
				}
			}
		}
	};
	
	/**
	 * Handles the connection between the activity and the service that's in charge of 
	 * tracking the workout data (GPS etc.).
	 * <ol>
	 * 	<li>Get a handle for the service.
	 * 	<li>Initialize the GPS.
	 * </ol>
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		// Runs on bind. It keeps the static service reference, registers for the READY callback,
		// prepares GPS and the listeners, then wakes any waiting startWorkout. A
		// DataRetrievalException from initializeGPS shows an error toast and finishes the
		// activity.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mWorkoutService = ( (WorkoutService.WorkoutBinder)service ).getService();
			mWorkoutService.registerCallback(mWorkoutCallback);
			try {
				mWorkoutService.initializeGPS(mActivityType, user);
				mWorkoutService.addWorkoutListener(mWorkoutListener);
	
				if (Settings.isHREnabled(GoalStart.this)) {
					mWorkoutService.addHrmConnectedListener(new Runnable() {
						
						@Override
						public void run() {
							try {
								// A Toast needs a Looper on the calling thread. Looper.prepare
								// throws a RuntimeException when the thread already has one, and
								// that case is logged and ignored.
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
					// The heart rate listener is added only when heart rate is enabled, matching
					// the removal in finish, which checks HeartBeatController.isEnabled.
					mWorkoutService.addHeartRateListener(hrListener);
				}
				
				// The service starts with speed announcements, so one switch call moves it to pace
				// when the pace view is active.
				if (paceView) {
					// If the user has the speed/pace view active, change add the GPS event listeners for notifying
					// the user in terms of pace rather than speed.
					mWorkoutService.switchSpeedPaceVoiceNotification();
				}
				
				// Wake up a startWorkout() call waiting for the service.
				synchronized (GoalStart.this) {
					// notify requires the monitor of GoalStart.this. It wakes the background
					// Runnable in startWorkout that waits on that same monitor while
					// mWorkoutService is null.
					GoalStart.this.notify();
				}
	
				// A fresh, non-demo start shows the GPS dialog and arms the 90-second poor-signal
				// warning. A recreated activity (state not null) skips both. A demo profile with
				// auto start begins the countdown here instead.
				if (GoalStart.state == null && !isDemo()) {
					// Show the GPS dialog; after a 90-second timeout, display the poor GPS signal dialog.
					safelyShowDialog(INITIALIZE_GPS);
					gpsSignalHandler.postDelayed(poorGpsSignal, 90000);
				} else if (isDemo() && isAutoStart) {
					startAutoStartCountdown();
				}
			} catch (DataRetrievalException e) {
				Log.e(TAG, "Could not retrieve location data for existing workout", e);
				Toast.makeText(
					GoalStart.this,
					StringUtils.errorMessageFormat(GoalStart.this, R.string.generic_error, e.getMessage()),
					Toast.LENGTH_LONG
				).show();
				//abort
				finish();
			}
		}

	};

	/** 
	 * Handles the case where we cannot get a fix on the GPS location.
	 */
	private final Runnable poorGpsSignal = new Runnable() {
		// Checks isFinishing so that no dialog is shown on an activity that is already closing.
		@Override
		public void run() {
			if (!isFinishing()) {
				safelyShowDialog(POOR_GPS_DIALOG);
			}
		}
	};
	
	/**
	 * Cancel the GPS initialization.
	 */
	private final DialogInterface.OnCancelListener mGpsCanceled = new DialogInterface.OnCancelListener() {

		// Cancelling the GPS dialog, or answering no to the poor-signal dialog, leaves the screen
		// without starting a workout.
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}

	};


	/** Gets callbacks from the workout service. */
	private final WorkoutService.ICallback mWorkoutCallback = new WorkoutService.ICallback() {

		// Only READY is handled. It clears the GPS dialogs and warning for non-demo profiles,
		// turns the light green, records the fix time, shows the ready status and tries the
		// auto-start countdown.
		@Override
		public void stateChanged(WorkoutService.WorkoutState workoutState) {
			if (workoutState == WorkoutService.WorkoutState.READY) {
				Log.i("Workout service", "Ready GPS");
				
				if (!isDemo()) {
					// Turn off timer for the "GPS poor signal" alert
					gpsSignalHandler.removeCallbacks(poorGpsSignal);
					// Dismiss the GPS dialogs
					safelyDismissDialog(POOR_GPS_DIALOG);
					safelyDismissDialog(INITIALIZE_GPS);
				}
				
				// The external screen's start prompt is drawn only on the first READY, and only
				// when the user has to start manually rather than through auto start.
				if (!signalFix) {
					signalFix = true;
					// Draw canvas on LiveView
					if (hasJerry) {
						jerryCanvas.killAnimation();
						
						if (!isAutoStart) {
							jerryCanvas.setStartPrompt(true);
							externalScreen.setCanvas(jerryCanvas);
							jerryCanvas.draw();
							externalScreen.send();
						}
					}
				}
				
				Toast.makeText(GoalStart.this, R.string.GPS_initilized, Toast.LENGTH_SHORT).show();
				
				// Change the GPS status light to green.
				gpsStatusLight.setImageResource(
					gpsStatusLightResource = R.drawable.gps_on
				);
				
				timeOfLastFix = System.currentTimeMillis();
				
				// Change the text of the Workout Status indicator
				((TextView)findViewById(R.id.workoutStatus)).setTextColor(Color.GREEN);
				((TextView)findViewById(R.id.workoutStatus)).setText(getString(R.string.ready));
				goalTypeLbl.setText(
					R.string.gps_locked
				);
				goalTypeLbl.setVisibility(View.VISIBLE);

				// Has no effect unless auto start is on and the workout has not started, so
				// repeated READY callbacks do not start a second countdown.
				startAutoStartCountdown();
			}
		}
	};

	/**
	 * Activity state kept across recreation while a workout is in progress.
	 */
	private static final class State {
		double averageSpeed;
		int calories;
		double distance;
		boolean goalFinished;
		String goalLbl;
		boolean goalMissed;
		int goalType;
		int gpsStatusLightResourceId;
		/**
		 * Handlers and the service connection are carried over by reference, not recreated, so
		 * that work posted before recreation still reaches the new instance's fields.
		 */
		Handler hrHandler;
		boolean isAutoStart;
		boolean isComplexGoal;
		boolean isGoalSet;
		boolean isTrackSet;
		boolean isViewFlipperActive;
		Handler jerryHandler;
		int lastImageId;
		Handler lightHandler;
		int mActivityType;
		long mPauseTime;
		long mPauseTotal;
		long mRunningTotal;
		ServiceConnection mServiceConnection;
		long mStartTime;
		Workout mWorkout;
		boolean mWorkoutPaused;
		boolean mWorkoutStarted;
		int msd;
		boolean paceView;
		int pauseCounter;
		Handler pauseHandler;
		boolean resumed;
		long resumedTime;
		boolean signalFix;
		/**
		 * time is the goalTime countdown value at save time, and totalTime is goalTotalTime.
		 * restoreState copies both back.
		 */
		int time;
		long timeOfLastFix;
		int totalTime;
		long trackId;
	}

	/**
	 * Counts down the "Auto Start" counter, announcing it if system messages are enabled,
	 * and starts the workout when the count is over.
	 */
	private final Runnable updateAutoStartText = new Runnable() {
		// Announces the counter while it is above zero and shows it on the counter view, using
		// RotatedText's own setter when the view is one. While the value before decrementing is
		// not negative, it reposts itself one second later; otherwise it calls startWorkout.
		// Setting counter to 0 elsewhere therefore ends the countdown within about two ticks.
		@Override
		public void run() {
			if (systemNotifications != null && counter > 0) {
				systemNotifications.playMessage(
					SystemVoiceNotifications.MessageType.EXPLICIT,
					new Integer[]{counter}
				);
			}
			
			TextView asc = (TextView)findViewById(R.id.autoStartCount);
			if (asc instanceof RotatedText) {
				((RotatedText)asc).set(counter);
			} else {
				asc.setText(
					Integer.toString(counter)
				);
			}
			if (counter-- >= 0) {
				timeHandler.postAtTime(
					this,
					SystemClock.uptimeMillis()+1000
				);
			} else {
				startWorkout();
			}

			// Keeps the external screen's countdown in step with the on-screen counter.
			if (hasJerry) {
				jerryCanvas.updateData();
			}
		}
	};

	/**
	 * Based on time alone, determines whether a goal has been finished.
	 */
	private final Runnable mUpdateTimeTaskWithGoalSet = new Runnable() {
		// Per-second tick used when a goal with a positive time is set. It updates the time-goal
		// bar, counts goalTime down to zero, recomputes the active seconds, then refreshes the GPS
		// light and all the stats.
		@Override
		public void run() {
			boolean isTimeGoal = isGoalSet && !isComplexGoal && goalType == SetGoal.GOAL_TIME;
			// Uses seconds from the previous tick, because seconds is refreshed further down. For
			// example, 900 of a 1800-second goal gives 50, and the result is capped at 100.
			final double timeProgress = Math.min(
				(seconds*100.0)/(double)goalTotalTime,
				100
			);
			
			// The bar update is posted to a handler on the current thread and not run inline, and
			// it happens only for a plain time goal that is not yet finished.
			if (isTimeGoal && !goalFinished) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						progressBar.setGreenLineProgress((int)Math.round(timeProgress));
						progressBar.setText(String.valueOf((int)Math.round(timeProgress)) + "%");
					}
				});
			}
			if (goalTime > 0 && !isComplexCalculatingFinished) {
				// Update UI. 
				if (!goalFinished) {
					bRemainTime.setValue(
						TimeDateUtils.intSecondsToTimeString(goalTime, true/*forDisplay*/)
					);
				}
				goalTime--;
				
				// At zero a plain time goal finishes only when timeProgress has reached 100; other
				// goal types just fill the bar. Either way, isComplexCalculatingFinished stops the
				// countdown from running again.
				if (goalTime == 0) {
					if (isTimeGoal) {
						if (!goalFinished && timeProgress >= 100.0) {
							finishSimpleGoal();
						}
					} else {
						progressBar.setProgress(100);
					}
					bRemainTime.setValue("00:00:00");
					isComplexCalculatingFinished = true;
				}
			}
			
			long start = mStartTime;
			// Active milliseconds are the time since start minus all pauses. For example, a start
			// at 100000, now at 400000 and 60000 paused gives 240000 ms, shown as 240 seconds.
			mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
			
			seconds = (int)(mRunningTotal/1000);
			
			//tracking time for all goals.
			
			if (!mWorkoutPaused)
				bElapsedTime.setValue(
					TimeDateUtils.intSecondsToTimeString(seconds, true/*forDisplay*/)
				);
			
			if (hasJerry) {
				jerryCanvas.updateData();
			}
			
			// Reposts itself one second later while goalTime is not negative. The countdown stops
			// decrementing at zero, so ticks continue after the countdown ends.
			if (goalTime >= 0) {
				timeHandler.postAtTime(
					this,
					SystemClock.uptimeMillis()+1000
				);
			}
			
			// GPS status light
			updateGPSStatusLight();
			updateScreen();
		}
	};
	
	/**
	 * Timer function without a goal set.
	 * Doesn't have to go through all the complex functionality of {@link #mUpdateTimeTaskWithGoalSet}
	 * which updates the countdown.
	 */
	private final Runnable mUpdateTimeTaskNoGoalSet = new Runnable() {
		// Per-second tick for workouts without a timed goal. It recomputes the active seconds the
		// same way, reposts itself, advances time-based intervals, then refreshes the GPS light
		// and the stats.
		@Override
		public void run() {
			long start = mStartTime;
			mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
			seconds = (int)(mRunningTotal/1000);
			
			timeHandler.postDelayed(this, 1000);
			if (!mWorkoutPaused)
				bElapsedTime.setValue(
					TimeDateUtils.intSecondsToTimeString(seconds, true/*forDisplay*/)
				);
			
			if (hasJerry) {
				jerryCanvas.updateData();
			}
			
			// Time intervals are recomputed from the elapsed seconds on each tick, while distance
			// intervals are advanced inside updateScreen instead.
			if (isIntervalTraining && intervalType == IntervalTraining.INTERVAL_TYPE_TIME) {
				updateIntervalTime();
			}
			
			// GPS status light
			updateGPSStatusLight();
			updateScreen();
		}
	};
	
	/** Data listener for heart rate sensor. */
	private final OnHeartRateChangedListener hrListener = new OnHeartRateChangedListener() {
		
		@Override
		public void onValueChanged(final Integer heartRate, final boolean isInWarningZone, final HRProtocol.Status status) {
			if (hrEnabled) {
				// The zone values are computed on the calling thread and stored in fields. Only
				// the view work is posted to hrHandler. A null heart rate keeps the previous zone
				// values.
				final String newValue = HeartBeatController.heartRateToString(heartRate);
				
				if (hrZoneCalc != null && heartRate != null) {
					hrZoneStatus = (int)Math.round(hrZoneCalc.getZoneProgressbar(heartRate) * 100);
					hrZoneStr = hrZoneCalc.getZoneString(heartRate);
				}
				
				hrHandler.post(new Runnable() {
					@Override
					public void run() {
						hrValues.clear();
						hrValues.put(
							R.id.heartRate,
							newValue
						);
						
						setStatsViewColor(R.id.heartRate, isInWarningZone);
						
						// Fetches the workout from the service on first need, so that the live
						// average heart rate can be shown even when mWorkout was never set.
						if (mWorkout == null && mWorkoutService != null && mWorkoutService.getCurrentWorkout() != null) {
							mWorkout = mWorkoutService.getCurrentWorkout().workout;
						}
						
						if (mWorkout != null) {
							hrValues.put(
								R.id.avg_heartRate,
								HeartBeatController.heartRateToString((int) Math.round(mWorkout.getLiveAvgHeartrate()))
							);
						}
						
						setStatsViewValue(hrValues);
						
						if (hrBar) {
							goalTypeLbl.setText(hrZoneStr);
						}
						
						zoneBar.setProgress(hrZoneStatus);
						
						int imageId;
						// OK maps to the green icon, CONNECTING, SYNCING and NO_DATA to the low
						// icon, and any other status to the off icon.
						switch (status) {
						case OK:
							imageId = R.drawable.gps_on;
							break;
						case CONNECTING:
						case SYNCING:
						case NO_DATA:
							imageId = R.drawable.gps_low;
							break;
						default:
							imageId = R.drawable.gps_off;
							break;
						}
						
						// OK is shown at once and cancels a pending switch. A non-OK icon is
						// scheduled 60 seconds out and rescheduled only when it differs from the
						// last decision. So NO_DATA, then OK within the minute, keeps the icon
						// green, while NO_DATA held for a minute turns it low.
						if (imageId == R.drawable.gps_on) {
							lightHandler.removeCallbacks(lightSwitch);
							((ImageView)findViewById(R.id.hrBtn)).setImageResource(
								lastImageId = imageId
							);
						} else if (lastImageId != imageId) {
							lightHandler.removeCallbacks(lightSwitch);
							lastImageId = imageId;
							lightHandler.postDelayed(lightSwitch, 60000);
						}
						
						if (hasJerry) {
							jerryCanvas.updateData();
						}
					}
				});
			}
		}
	};
	
	/** Switch the heart rate icon. */
	private final Runnable lightSwitch = new Runnable() {
		// Applies lastImageId when the delay ends, posting through a handler created on the thread
		// that runs the switch.
		@Override
		public void run() {
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					((ImageView)findViewById(R.id.hrBtn)).setImageResource(
						lastImageId
					);
				}
				
			});
		}
	};
	
	/** Flips a stats view flipper to its next view. */
	private final View.OnClickListener flipperListener = new View.OnClickListener() {
		// Each flipper id selects an animation and the selection-circle group of its row, row 0
		// for the upper flippers and row 1 for the lower ones. It then advances that group's
		// selection and switches the flipper.
		@Override
		public void onClick(View v) {
			ViewFlipper flipper = (ViewFlipper)v;
			int animation = R.anim.push_right_in;
			int circleGroup = R.id.row0_selection;
			switch (v.getId()) {
			case R.id.leftFlipper:
				animation = R.anim.push_right_in;
				circleGroup = R.id.row0_selection;
				break;
			case R.id.rightFlipper:
				animation = R.anim.push_left_in;
				circleGroup = R.id.row0_selection;
				break;
			case R.id.lowerLeftFlipper:
				animation = R.anim.push_right_in;
				circleGroup = R.id.row1_selection;
				break;
			case R.id.lowerRightFlipper:
				animation = R.anim.push_left_in;
				circleGroup = R.id.row1_selection;
				break;
			default:
				break;
			}
			((SelectionCircleGroup)findViewById(circleGroup)).selectNext();
			flipper.setAnimation(AnimationUtils.loadAnimation(GoalStart.this, animation));
			ViewUtils.safelySwitchView(flipper, flippers);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Only an in-progress workout is kept alive. The service was started with startService, so
		// unbinding leaves it running while the snapshot is taken and the timer runnables are
		// stopped for this instance.
		if (workoutInProgress.inProgress) {
			disconnectService();
			saveState();
			if (timeHandler != null) {
				timeHandler.removeCallbacks(updateAutoStartText);
				timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
				timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Unbinds from the workout service, ignoring the case where it isn't bound.
	 */
	private void disconnectService() {
		// unbindService throws IllegalArgumentException when this connection is not bound, for
		// example after finish has already unbound it.
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Keeps the workout state so that a recreated activity can continue displaying it.
	 */
	private synchronized void saveState() {
		// Only landscape instances with a known activity type save state. It also asks the service
		// to save its own state, which needs mWorkoutService to be set.
		if (mActivityType != 0 && !portrait) {
			Log.i(TAG, "Saving state");
			state = new State();
			state.averageSpeed = goalAverageSpeed;
			state.calories = goalCalories;
			state.distance = goalDistance;
			state.goalFinished = goalFinished;
			state.goalLbl = goalLbl;
			state.goalMissed = goalMissed;
			state.goalType = goalType;
			state.gpsStatusLightResourceId = gpsStatusLightResource;
			state.hrHandler = hrHandler;
			state.isAutoStart = isAutoStart;
			state.isComplexGoal = isComplexGoal;
			state.isGoalSet = isGoalSet;
			state.isTrackSet = isTrackSet;
			state.isViewFlipperActive = isViewFlipperActive;
			state.jerryHandler = jerryHandler;
			state.lastImageId = lastImageId;
			state.lightHandler = lightHandler;
			state.mActivityType = mActivityType;
			state.mPauseTime = mPauseTime;
			state.mPauseTotal = mPauseTotal;
			state.mRunningTotal = mRunningTotal;
			state.msd = msd;
			state.mStartTime = mStartTime;
			state.mWorkout = mWorkout;
			state.mWorkoutPaused = mWorkoutPaused;
			state.mWorkoutStarted = mWorkoutStarted;
			state.paceView = paceView;
			state.pauseCounter = pauseCounter;
			state.pauseHandler = pauseHandler;
			state.resumed = resumed;
			state.resumedTime = resumedTime;
			state.signalFix = signalFix;
			state.time = goalTime;
			state.timeOfLastFix = timeOfLastFix;
			state.totalTime = goalTotalTime;
			state.trackId = trackId;
			state.mServiceConnection = mServiceConnection;
			mWorkoutService.saveState();
		}
	}
	
	/**
	 * Restores the workout state kept by {@link #saveState()}.
	 */
	private synchronized void restoreState() {
		// Does nothing without a saved State. It must run after gpsStatusLight is looked up,
		// because it shows the saved light drawable at once.
		if (state != null) {
			Log.i(TAG, "Restoring state");
			goalAverageSpeed = state.averageSpeed;
			goalCalories = state.calories;
			goalDistance = state.distance;
			goalFinished = state.goalFinished;
			goalLbl = state.goalLbl;
			goalMissed = state.goalMissed;
			goalType = state.goalType;
			gpsStatusLight.setImageResource(gpsStatusLightResource = state.gpsStatusLightResourceId);
			hrHandler = state.hrHandler;
			isAutoStart = state.isAutoStart;
			isComplexGoal = state.isComplexGoal;
			isGoalSet = state.isGoalSet;
			isTrackSet = state.isTrackSet;
			isViewFlipperActive = state.isViewFlipperActive;
			jerryHandler = state.jerryHandler;
			lastImageId = state.lastImageId;
			lightHandler = state.lightHandler;
			mActivityType = state.mActivityType;
			mPauseTime = state.mPauseTime;
			mPauseTotal = state.mPauseTotal;
			mRunningTotal = state.mRunningTotal;
			msd = state.msd;
			mStartTime = state.mStartTime;
			mWorkout = state.mWorkout;
			mWorkoutPaused = state.mWorkoutPaused;
			mWorkoutStarted = state.mWorkoutStarted;
			paceView = state.paceView;
			pauseCounter = state.pauseCounter;
			pauseHandler = state.pauseHandler;
			resumed = state.resumed;
			resumedTime = state.resumedTime;
			signalFix = state.signalFix;
			goalTime = state.time;
			timeOfLastFix = state.timeOfLastFix;
			goalTotalTime = state.totalTime;
			trackId = state.trackId;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the volume keys control the stream used by the text-to-speech voice.
		setVolumeControlStream(TextToSpeechVoicePlayer.getInstance(getApplicationContext()).getStreamId());
		Bundle extras = getIntent().getExtras();
		externalScreen = ExternalScreenController.getInstance(getApplicationContext());
		try {
			// Assigns hasJerry and tests it in one step. The canvas is built only when an external
			// screen is reported.
			if (hasJerry = externalScreen.hasExternalScreen()) {
				try {
					jerryCanvas = new GoalStartCanvas(getApplicationContext()) {
						@Override
						public void buttonPress(ExternalScreenController.Action action, boolean doublepress, boolean longpress) {
							// Before the workout starts, only a long UP press starts it, and only
							// when the workout is not on auto start and GPS is fixed. After the
							// start, RIGHT and LEFT change screens, long DOWN pauses and long UP
							// continues. Actions go through jerryHandler and trigger an 80 ms
							// vibration.
							if (GoalStart.this.mWorkoutStarted) {
								if (action == ExternalScreenController.Action.RIGHT) {
									nextScreen();
								} else if (action == ExternalScreenController.Action.LEFT) {
									previousScreen();
								} else if (longpress) {
									if (action == ExternalScreenController.Action.DOWN && !GoalStart.this.mWorkoutPaused) {
										GoalStart.this.jerryHandler.post(new Runnable() {
											@Override
											public void run() {
												GoalStart.this.pauseWorkout();
											}
										});
										vibrate(80);
									} else if (action == ExternalScreenController.Action.UP && GoalStart.this.mWorkoutPaused) {
										GoalStart.this.jerryHandler.post(new Runnable() {
											@Override
											public void run() {
												GoalStart.this.continueWorkout();
											}
										});
										vibrate(80);
									}
								}
							} else if (!GoalStart.this.isAutoStart && GoalStart.this.signalFix && longpress
									&& action == ExternalScreenController.Action.UP) {
								GoalStart.this.jerryHandler.post(new Runnable() {
									@Override
									public void run() {
										GoalStart.this.startWorkout();
									}
								});
								vibrate(80);
							}
							// Redraws after every press. An OutOfMemoryError from drawing is
							// logged so that the button press itself is not lost.
							try {
								draw();
								sendImage();
							} catch (OutOfMemoryError e) {
								Log.e(TAG, "Not enough memory to draw to LiveView", e);
							}
						}
						
						// Copies the strings currently shown in this activity's views into the
						// helper classes' static setters, then draws and sends the image. Before
						// the start it does this only for the auto-start countdown.
						@Override
						public void updateData() {
							Speed.displayPace(GoalStart.this.paceView);
							if (GoalStart.this.mWorkoutStarted) {
								WorkoutFlow.setProgressText(GoalStart.this.progressBar.getText());
								WorkoutFlow.setProgress(GoalStart.this.progressBar.getGreenLineProgress());
								WorkoutFlow.setHrProgressText(GoalStart.this.hrZoneStr);
								WorkoutFlow.setHrProgress(GoalStart.this.zoneBar.getProgress());
								WorkoutFlow.setPause(GoalStart.this.mWorkoutPaused);
								WorkoutFlow.setHrBarMode(GoalStart.this.hrBar);
								Elapsed.setDistanceValue(GoalStart.this.bElapsedDistance.getValue().toString());
								Elapsed.setTimeValue(GoalStart.this.bElapsedTime.getValue().toString());
								Elapsed.setDistanceUnit(GoalStart.this.bElapsedDistance.getUnit().toString());
								if (GoalStart.this.isGoalSet) {
									Remaining.setRemainingDistanceValue(GoalStart.this.bRemainDistance.getValue().toString());
									Remaining.setRemainingTimeValue(GoalStart.this.bRemainTime.getValue().toString());
									Remaining.setRemainingDistanceUnit(GoalStart.this.bRemainDistance.getUnit().toString());
									if (GoalStart.this.isComplexGoal) {
										// For a complex goal the canvas shows the red line while
										// behind the expected distance, and the green line
										// otherwise.
										WorkoutFlow.setProgress(GoalStart.this.differenceAverageDistance > 0.0 ?
											(float)GoalStart.this.progressBar.getRedLineProgress() :
												GoalStart.this.progressBar.getGreenLineProgress()
										);
										WorkoutFlow.setProgressAverage(GoalStart.this.averageProgress);
										Difference.setDistanceValue(GoalStart.this.bDifferenceDistance.getValue().toString());
										Difference.setTimeValue(GoalStart.this.bDifferenceTime.getValue().toString());
										Difference.setDistanceUnit(GoalStart.this.bDifferenceDistance.getUnit().toString());
										Difference.setColor(GoalStart.this.differenceAverageDistance > 0.0 ? Color.RED : Color.GREEN);
									}
								}
								Speed.setCurrentSpeed(GoalStart.this.sSpeed.getValue().toString());
								Speed.setAverageSpeed(GoalStart.this.sAverageSpeed.getValue().toString());
								Speed.setSpeedUnit(GoalStart.this.sSpeed.getUnit().toString());
								Speed.setCurrentPace(GoalStart.this.sPace.getValue().toString());
								Speed.setAveragePace(GoalStart.this.sAveragePace.getValue().toString());
								Speed.setPaceUnit(GoalStart.this.sPace.getUnit().toString());
								Altitude.setAltitude(GoalStart.this.getStatsViewValue(R.id.altitude));
								Altitude.setClimb(GoalStart.this.getStatsViewValue(R.id.climb));
								Altitude.setUnit(GoalStart.this.getStatsViewUnit(R.id.altitude));
								Calories.setCaloriesValue(GoalStart.this.getStatsViewValue(R.id.calories));
								Calories.setCaloriesUnit(GoalStart.this.getStatsViewUnit(R.id.calories));
								HR.setHrValue(GoalStart.this.getStatsViewValue(R.id.heartRate));
								HR.setAvgHRValue(GoalStart.this.getStatsViewValue(R.id.avg_heartRate));
								HR.setUnit(GoalStart.this.getStatsViewUnit(R.id.heartRate));
								CadenceStrides.setHasCadence(GoalStart.this.cadenceView);
								CadenceStrides.setHasStrides(Settings.isSDMSensorEnabled(GoalStart.this));
								CadenceStrides.setCadence(GoalStart.this.getStatsViewValue(R.id.cadence));
								CadenceStrides.setCadenceUnit(GoalStart.this.getStatsViewUnit(R.id.cadence));
								CadenceStrides.setStrides(GoalStart.this.getStatsViewValue(R.id.strides));
								draw();
								sendImage();
							} else if (GoalStart.this.isAutoStart) {
								setCountdown(GoalStart.this.counter);
								draw();
								sendImage();
							}
						}
					};
				} catch (OutOfMemoryError e) {
					Log.w(TAG, "Could not initialize LiveView canvas", e);
				}
			}
			// Resets the flag when building the canvas failed with an OutOfMemoryError, so that
			// later code never touches a null canvas.
			hasJerry = jerryCanvas != null;
			
			if (extras != null) {
				isGoalSet = extras.getBoolean("from_goal", false);
				isTrackSet = extras.getBoolean("from_track", false);
				goalType = extras.getInt("goalType", 0);
				// Assigns and tests isIntervalTraining in one step. Each leg length is copied into
				// both the fixed value and the remaining value.
				if (isIntervalTraining = extras.getBoolean("from_interval", false)) {
					intervalType = extras.getInt("interval_type");
					warmUp = currentWarmUp = extras.getDouble("warm_up");
					coolDown = currentCoolDown = extras.getDouble("cool_down");
					high = currentHigh = extras.getDouble("high_intensity");
					low = currentLow = extras.getDouble("low_intensity");
					times = currentTimes = extras.getInt("interval_times");
					if (Settings.getInstance().getGoalNotification(this)) {
						intervalNotifications = new IntervalVoiceNotifications(
							TextToSpeechVoicePlayer.getInstance(getApplicationContext()));
					}
				}
				if (isTrackSet) {
					trackId = extras.getLong("trackId");
				}
				// -1 means that no earlier workout is being resumed. The service intent adds the
				// "resuming" extra only for other values.
				long resumeId = -1;
				
				// When the layout cannot be set, all view setup is skipped, and only the sensor
				// flags below are read.
				if (safelySetContentView(R.layout.goal_start)) {
					timeHandler = new Handler();
					gpsSignalHandler = new Handler();
					portrait = extras.getBoolean(
						"orientation",
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					);
					msd = Settings.getInstance().getMetricDistance(this);
					isAutoStart = Settings.getInstance().getAutoStart(this);
					goalDistance = extras.getDouble("distance", 0);
					// Both the countdown and its fixed total start from the "time" extra, which
					// defaults to 0, meaning no timed goal.
					goalTotalTime = goalTime = extras.getInt("time", 0);
					goalCalories = extras.getInt("calories", 0);
					goalAverageSpeed = extras.getDouble("averageSpeed", 0);
					user = UserInfoController.getInstance(getApplicationContext()).getUserInfo();
					
					if (findViewById(R.id.rotateBtn) != null) {
						findViewById(R.id.rotateBtn).setOnClickListener(this);
					}
					mainViewFlipper = (ViewFlipper)findViewById(R.id.flipViews);
					// The flipper index is shown whenever the intent carries "from_goal". The
					// checks further down hide it again when no goal or a track is set.
					if (extras.containsKey("from_goal")) {
						findViewById(R.id.viewFlipperIndex).setVisibility(View.VISIBLE);
						isViewFlipperActive = true;
					}
					// Spoken countdown messages are prepared only when system messages are read
					// and auto start is on, the only case in which they are played.
					if (Settings.readSystemMessages(this) && isAutoStart) {
						systemNotifications = new SystemVoiceNotifications(
							TextToSpeechVoicePlayer.getInstance(getApplicationContext()),
							getApplicationContext()
						);
					}
					findViewById(R.id.gpsBtn).setSelected(false);
					findViewById(R.id.startBtn).setOnClickListener(this);
					// Only layouts with a play button have the stop, music, picture and map
					// buttons and the slider arrow, so they are all wired under this one check.
					if (findViewById(R.id.playBtn) != null) {
						findViewById(R.id.playBtn).setOnClickListener(this);
						findViewById(R.id.stopBtn).setOnClickListener(this);
						findViewById(R.id.musicPlayerBtn).setOnClickListener(this);
						findViewById(R.id.pictureBtn).setOnClickListener(this);
						findViewById(R.id.mapBtn).setOnClickListener(this);
						findViewById(R.id.arrow).setOnTouchListener(this);
					}
					findViewById(R.id.flipViews).setOnTouchListener(this);
					findViewById(R.id.flipViewsSMUToPace).setOnTouchListener(this);
					
					// Collect the stats view flippers present in this layout.
					ArrayList<ViewFlipper> foundFlippers = new ArrayList<ViewFlipper>();
					int[] flipperIds = {
						R.id.leftFlipper, R.id.rightFlipper, R.id.lowerLeftFlipper, R.id.lowerRightFlipper
					};
					// Each found flipper first shows the child equal to its position, so the third
					// one found shows child 2 and the flippers start on different stats. Saved
					// states from Settings override this in the next loop.
					for (int flipperId : flipperIds) {
						View v = findViewById(flipperId);
						if (v != null) {
							ViewFlipper flipper = (ViewFlipper)v;
							flipper.setDisplayedChild(foundFlippers.size());
							foundFlippers.add(flipper);
							flipper.setOnClickListener(flipperListener);
						}
					}
					flippers = new ViewFlipper[foundFlippers.size()];
					foundFlippers.toArray(flippers);
					for (int i = 0; i < flippers.length; i++) {
						Integer savedState = Settings.getStatsViewState(this, i);
						if (savedState != null) {
							flippers[i].setDisplayedChild(savedState);
						} else {
							ViewUtils.safelySwitchView(flippers[i], i, flippers);
						}
					}
					
					mDisplayWidth = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
					bElapsedDistance = (BigInfoDataBox)findViewById(R.id.elapsedDistance);
					bElapsedTime = (BigInfoDataBox)findViewById(R.id.elapsedTime);
					bRemainTime = (BigInfoDataBox)findViewById(R.id.remainTime);
					bRemainDistance = (BigInfoDataBox)findViewById(R.id.remainDistance);
					bDifferenceDistance = (BigInfoDataBox)findViewById(R.id.differenceDistance);
					bDifferenceTime = (BigInfoDataBox)findViewById(R.id.differenceTime);
					sSpeed = (SmallInfoDataBox)findViewById(R.id.speed);
					sPace = (SmallInfoDataBox)findViewById(R.id.pace);
					sAveragePace = (SmallInfoDataBox)findViewById(R.id.averagePace);
					sAverageSpeed = (SmallInfoDataBox)findViewById(R.id.averageSpeed);
					
					// msd 0 uses the metric resource strings. Any other value uses miles, feet and
					// min/mi, partly as fixed strings.
					if (msd == 0) {
						bElapsedDistance.setUnit(getString(R.string.distance_measure_unit));
						bDifferenceDistance.setUnit(getString(R.string.distance_measure_unit_meters));
						bRemainDistance.setUnit(getString(R.string.distance_measure_unit));
						sSpeed.setUnit(getString(R.string.speed_measure_unit));
						sPace.setUnit(getString(R.string.pace_measure_unit));
						sAverageSpeed.setUnit(getString(R.string.average_speed_measure_unit));
						sAveragePace.setUnit(getString(R.string.pace_measure_unit));
						setStatsViewUnit(R.id.altitude, getString(R.string.altitude_measure_unit));
						setStatsViewUnit(R.id.climb, getString(R.string.altitude_measure_unit));
					} else {
						bElapsedDistance.setUnit("mi");
						bDifferenceDistance.setUnit("ft");
						bRemainDistance.setUnit("mi");
						sSpeed.setUnit(getString(R.string.speed_measure_unit_imperial));
						sPace.setUnit("min/mi");
						sAverageSpeed.setUnit(getString(R.string.average_speed_measure_unit_imperial));
						sAveragePace.setUnit("min/mi");
						setStatsViewUnit(R.id.altitude, "ft");
						setStatsViewUnit(R.id.climb, "ft");
					}
					
					paceView = Settings.getInstance().displayPace(this);
					Speed.displayPace(paceView);
					((ViewFlipper)findViewById(R.id.flipViewsSMUToPace)).setDisplayedChild(paceView ? 1 : 0);
					if (paceView) {
						viewPaceSpeed = 0;
					}
					
					progressBar = (TextBar)findViewById(R.id.progressBar);
					zoneBar = (ZoneBarBase)findViewById(R.id.zoneBar);
					jerryHandler = new Handler();
					goalTypeLbl = (TextView)findViewById(R.id.goalTypeLbl);
					progressBar.setAutoTextUpdate(true);
					if (Settings.isHREnabled(this)) {
						// Uses the user's maximum heart rate when a user exists, and the
						// calculator's own default otherwise. Tapping either bar toggles between
						// progress and zone display only when heart rate is enabled.
						hrZoneCalc = user != null ?
							new HRZoneCalculator(getApplicationContext(), user.getMaxHr()) :
								new HRZoneCalculator(getApplicationContext());
						progressBar.setOnClickListener(this);
						zoneBar.setOnClickListener(this);
					}
					
					// A recreated activity takes its activity type and complex-goal flag from the
					// saved State, and its goal label comes back with restoreState.
					if (workoutInProgress.inProgress && state != null) {
						// A recreated activity takes the activity type and complex flag from
						// State, and restoreState later brings back the label. A fresh one builds
						// goalLbl from the goal type, the interval type, or the distance default.
						mActivityType = state.mActivityType;
						isComplexGoal = state.isComplexGoal;
					} else {
						goalLbl = goalType == SetGoal.GOAL_DISTANCE ? getString(R.string.distance) : "";
						if (isGoalSet) {
							// Assigns and tests isComplexGoal in one step. Only GOAL_COMPLEX gets
							// the combined distance/time label.
							if (isComplexGoal = goalType == SetGoal.GOAL_COMPLEX) {
								goalLbl = getString(R.string.distance) + "/" + getString(R.string.time);
							} else {
								switch (goalType) {
								case SetGoal.GOAL_DISTANCE:
									goalLbl = getString(R.string.distance);
									break;
								case SetGoal.GOAL_TIME:
									goalLbl = getString(R.string.time);
									break;
								case SetGoal.GOAL_CAL:
									goalLbl = getString(R.string.calories);
									break;
								default:
									break;
								}
							}
						} else if (isIntervalTraining) {
							switch (intervalType) {
							case IntervalTraining.INTERVAL_TYPE_DISTANCE:
								goalLbl = getString(R.string.distance);
								break;
							case IntervalTraining.INTERVAL_TYPE_TIME:
								goalLbl = getString(R.string.time);
								break;
							default:
								break;
							}
						} else {
							goalLbl = getString(R.string.distance);
						}
					}
					
					// No activity type means an earlier workout is being resumed.
					if ((mActivityType = extras.getInt("wt", 0)) == 0) {
						WorkoutsController workoutsController = WorkoutsController.getInstance(this);
						resumeId = extras.getLong("resuming");
						Workout originalWorkout = workoutsController.getWorkoutById(resumeId);
						if (originalWorkout != null) {
							mActivityType = originalWorkout.mActivityType;
							resumedTime = originalWorkout.totalTime * 1000L;
							mPauseTime = System.currentTimeMillis() - originalWorkout.endTime;
							resumed = true;
						} else {
							finish();
						}
					}
					
					if (mActivityType != 0) {
						((IconContainerView)findViewById(R.id.acivityType)).addActivity(ActivityType.fromInt(mActivityType));
						
						// Receives workout events from the service. Sensor reconnects reattach
						// this activity's change runnables, and save results drive the dialogs and
						// finish. Pause and resume events update the clocks, timers, status text,
						// controls and menu.
						mWorkoutListener = new IWorkoutListener() {
							@Override
							public void onCadenceSensorReconnected(AntPlusCadenceProtocol protocol) {
								protocol.setOnChange(onCadenceChanged);
							}
							
							@Override
							public void onSpeedSensorReconnected(AntPlusSpeedProtocol protocol) {
								protocol.setOnChange(onSpeedChanged);
							}
							
							@Override
							public void onSpeedCadenceSensorReconnected(AntPlusCombinedProtocol protocol) {
								protocol.setOnChange(onSpeedCadenceChanged);
							}
							
							@Override
							public void onStridesSensorReconnected(AntPlusSDMProtocol protocol) {
							}
							
							@Override
							public void onStateChanged(CurrentWorkout currentWorkout) {
								// Any state change from the service counts as a fresh fix for the
								// GPS light's ten-second window.
								timeOfLastFix = System.currentTimeMillis();
							}
							
							@Override
							public void onAutoSaved(CurrentWorkout currentWorkout) {
								// An autosave attaches the track just as ending does, and records
								// the workout id as the last autosaved one.
								if (isTrackSet) {
									CurrentWorkout.attachTrackToInstance(
										TrackController.getTrackById(trackId, GoalStart.this)
									);
								}
								Settings.setLastAutosavedWorkoutID(GoalStart.this, currentWorkout.workout.id);
								Log.i("Workout", String.format("Autosaved [%s]", currentWorkout.workout.id));
							}
							
							@Override
							public void onSaved(CurrentWorkout currentWorkout) {
								Log.i("Workout", "Saved [" + currentWorkout.workout.id + "]");
								mWorkout = currentWorkout.workout;
								safelyDismissDialog(SAVE_WORKOUT);
								Settings.setWorkoutInProgress(GoalStart.this, false);
								finish();
							}
							
							@Override
							public void onSaveError(int errorCode) {
								safelyDismissDialog(SAVE_WORKOUT);
								safelyShowDialog(new AlertDialog.Builder(GoalStart.this)
									.setTitle(R.string.error)
									.setMessage(getString(R.string.cant_save_workout, errorCode))
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.dismiss();
											safelyShowDialog(SAVE_WORKOUT);
											mWorkoutService.saveWorkout();
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.dismiss();
											Settings.setWorkoutInProgress(GoalStart.this, false);
											finish();
										}
									})
									.create()
								);
							}
							
							@Override
							public void onAutoPaused(CurrentWorkout currentWorkout) {
								pauseWorkout();
							}
							
							@Override
							public void onAutoResumed(CurrentWorkout currentWorkout) {
								continueWorkout();
								// Shows the speed at which auto-pause ended, scaled by
								// Units.MS_KM_RATIO and the unit factor, and stores it in
								// lastAutospeed for updateScreen.
								sSpeed.setValue(String.format("%.1f",
									lastAutospeed = currentWorkout.getLastAutoPauseSpeed() * Units.MS_KM_RATIO * Units.KM_TO_MILES[msd]
								));
								sPace.setValue(currentWorkout.getCurrentPaceString(msd));
							}
							
							@Override
							public void onPaused() {
								Log.i("Workout", "Pausing workout");
								AntPlusProtocol.setAllProtocolsEnabled(false);
								TextView statusText = (TextView)findViewById(R.id.workoutStatus);
								statusText.setTextColor(Color.RED);
								statusText.setText(R.string.paused);
								mWorkoutPaused = true;
								mPauseTime = SystemClock.elapsedRealtime();
								if (isGoalSet && goalTime > 0) {
									timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
								} else {
									timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
								}
								sSpeed.setValue("0.0");
								sPace.setValue("00:00");
								if (hasJerry) {
									jerryCanvas.updateData();
								}
								if (pauseView != null) {
									pauseView.setVisibility(View.INVISIBLE);
									findViewById(R.id.stopBtn).setVisibility(View.VISIBLE);
									findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
								}
								if (optionsMenu != null) {
									optionsMenu.findItem(R.id.pause_in_menu).setEnabled(false);
									optionsMenu.findItem(R.id.continue_in_menu).setEnabled(true);
									optionsMenu.findItem(R.id.stop_in_menu).setEnabled(true);
								}
							}
							
							@Override
							public void onResumed() {
								Log.i("Workout", "Resuming workout");
								TextView statusText = (TextView)findViewById(R.id.workoutStatus);
								statusText.setTextColor(Color.WHITE);
								statusText.setText(R.string.in_progress);
								AntPlusProtocol.setAllProtocolsEnabled(true);
								// Adds the finished pause to the total. For example, a pause from
								// 500000 to 530000 adds 30000 ms. mPauseTime is then moved to now.
								mPauseTotal += SystemClock.elapsedRealtime() - mPauseTime;
								mPauseTime = SystemClock.elapsedRealtime();
								if (isGoalSet && goalTime > 0) {
									// The tick restarts one second from now, using the same
									// goal-time test as onPaused, so only the runnable that was
									// removed is posted again.
									timeHandler.postAtTime(mUpdateTimeTaskWithGoalSet, SystemClock.uptimeMillis()+1000);
								} else {
									timeHandler.postAtTime(mUpdateTimeTaskNoGoalSet, SystemClock.uptimeMillis()+1000);
								}
								mWorkoutPaused = false;
								if (hasJerry) {
									jerryCanvas.updateData();
								}
								if (pauseView != null) {
									pauseView.setVisibility(View.VISIBLE);
									findViewById(R.id.stopBtn).setVisibility(View.INVISIBLE);
									findViewById(R.id.playBtn).setVisibility(View.INVISIBLE);
									// Move the pause slider arrow back to its start position.
									ImageView arrow = (ImageView)findViewById(R.id.arrow);
									// Moves the slider arrow back, using left padding in portrait
									// and top padding in landscape, to match how onTouch drags it.
									if (portrait) {
										arrow.setPadding(-2, arrow.getPaddingTop(), arrow.getPaddingRight(), arrow.getPaddingBottom());
									} else {
										arrow.setPadding(arrow.getPaddingLeft(), calculateSize(80), arrow.getPaddingRight(), arrow.getPaddingBottom());
									}
								}
							}
							
							/** Converts a size in scaled pixels to pixels. */
							private int calculateSize(int original) {
								// Converts scaled pixels to pixels with the current display
								// metrics. For example, 80 sp gives 160 px at a scale of 2.
								return (int)TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_SP,
									original,
									getResources().getDisplayMetrics()
								);
							}
						};
						
						// The service intent carries the goal type and the subclass's action
						// filter.
						viewPaceSpeed = ((ViewFlipper)findViewById(R.id.flipViewsSMUToPace)).getDisplayedChild();
						Intent serviceIntent = new Intent(this, WorkoutService.class)
							.putExtra("goalType", goalType)
							.putExtra("sourcefilter", getActionFilter());
						// No service yet: it is started, carrying the resume id if any, and then
						// bound. Service plus saved State: a recreated activity rebinds with its
						// own connection and the insta-resume flag. Service without State: no
						// binding is made.
						if (mWorkoutService == null) {
							if (resumeId != -1) {
								serviceIntent.putExtra("resuming", resumeId);
							}
							startService(serviceIntent);
						} else if (state != null) {
							serviceIntent.putExtra("instaresume", true);
							mWorkoutService.setInstaresumeFlag();
						}
						if (mWorkoutService == null || state != null) {
							bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
						}
						
						// Non-complex goals lose the difference box. Without any goal the
						// remaining box and flipper index go too, and with a goal the index images
						// are switched.
						if (!isComplexGoal) {
							mainViewFlipper.removeView(findViewById(R.id.differenceBox));
							if (!isGoalSet) {
								mainViewFlipper.removeView(findViewById(R.id.remainingBox));
								isViewFlipperActive = false;
								findViewById(R.id.viewFlipperIndex).setVisibility(View.INVISIBLE);
							} else {
								((ImageView)findViewById(R.id.viewFlipperIndex)).setImageResource(R.drawable.vn1_1);
								((ImageView)findViewById(R.id.ivNumbers1)).setImageResource(R.drawable.vn1_2);
							}
						}
						if (isAutoStart) {
							findViewById(R.id.auto_counter).setOnClickListener(this);
						}
						if (hasJerry) {
							WorkoutFlow.isIndoor(false);
							WorkoutFlow.setActivityType(mActivityType);
							externalScreen.setCanvas(jerryCanvas);
							jerryCanvas.draw();
							externalScreen.send();
						}
						if (isTrackSet) {
							isViewFlipperActive = false;
							findViewById(R.id.viewFlipperIndex).setVisibility(View.INVISIBLE);
						}
						// The light is looked up only here, before restoreState below, which sets
						// its image.
						gpsStatusLight = (ImageView)findViewById(R.id.gpsBtn);
					} else {
						finish();
					}
					
					// Restores before the in-progress flag is set anew, so that only a recreated
					// activity reads the old State.
					if (workoutInProgress.inProgress) {
						restoreState();
					}
					// The subclass type decides the orientation flag, since only GoalStartPortrait
					// instances record portrait.
					workoutInProgress = new WorkoutState(true, this instanceof GoalStartPortrait);
					hrEnabled = Settings.isHREnabled(this);
					
					// Long-press mode swaps the slider for the alt_pause button and gives it a
					// countdown handler. Otherwise the slider is the pause control.
					if (Settings.getPauseButtonMode(this) == Settings.PAUSE_TYPE.LONG_PRESS.ordinal()) {
						if ((pauseView = findViewById(R.id.alt_pause)) != null) {
							findViewById(R.id.slider).setVisibility(View.GONE);
							pauseView.setVisibility(View.VISIBLE);
							pauseView.setOnTouchListener(this);
							pauseHandler = new Handler();
						}
					} else {
						pauseView = findViewById(R.id.slider);
					}
					((SelectionCircleGroup)findViewById(R.id.speed_pace_selection)).setNumberOfCircles(
						((ViewFlipper)findViewById(R.id.flipViewsSMUToPace)).getChildCount()
					);
				}
				// Sensor flags are read even when the layout failed, so that onStart's sensor
				// setup matches the settings.
				cadenceView = Settings.isCadenceSensorEnabled(this);
				speedSensor = Settings.isSpeedSensorEnabled(this);
				speedCadenceSensor = Settings.isSpeedCadenceSensorEnabled(this);
			} else {
				Log.w(TAG, "Finishing (no extras)");
				finish();
			}
		} catch (SQLiteException e) {
			// A database error anywhere in setup ends in the reinstall dialog instead of a crash.
			showReinstallDialog(true);
		}
	}
	
	/**
	 * Returns the value of the given StatsView.
	 * 
	 * @param statsViewId ID of the {@link SmallInfoDataBox} in a view flipper.
	 * @return The displayed value for the {@link SmallInfoDataBox}.
	 */
	private String getStatsViewValue(int statsViewId) {
		// Reads from the first flipper only, since all flippers hold the same values. It needs at
		// least one flipper in the layout.
		return ((SmallInfoDataBox)flippers[0].findViewById(statsViewId)).getValue().toString();
	}
	
	/**
	 * Returns the unit of the given StatsView.
	 * 
	 * @param statsViewId ID of the {@link SmallInfoDataBox} in a view flipper.
	 * @return The displayed unit for the {@link SmallInfoDataBox}.
	 */
	private String getStatsViewUnit(int statsViewId) {
		return ((SmallInfoDataBox)flippers[0].findViewById(statsViewId)).getUnit().toString();
	}
	
	/**
	 * Sets the value of the given StatsView.
	 * 
	 * @param statsViewId ID of the {@link SmallInfoDataBox} in a view flipper.
	 * @param value The value to display for the {@link SmallInfoDataBox}.
	 */
	private void setStatsViewValue(int statsViewId, CharSequence value) {
		// Does nothing until onCreate has collected the flippers, so early sensor callbacks are
		// ignored.
		if (flippers != null) {
			for (ViewFlipper v : flippers) {
				((SmallInfoDataBox)v.findViewById(statsViewId)).setValue(value);
			}
		}
	}
	
	/**
	 * Sets the values of all required StatsViews.
	 * 
	 * @param values Pairs of view IDs => value to assign.
	 */
	private void setStatsViewValue(@NotNull IterableHashMap<Integer, CharSequence> values) {
		if (flippers != null) {
			for (ViewFlipper v : flippers) {
				for (Map.Entry<Integer, CharSequence> entry : values) {
					((SmallInfoDataBox)v.findViewById(entry.getKey())).setValue(entry.getValue());
				}
			}
		}
	}

	/**
	 * Sets the unit of the given StatsView.
	 * 
	 * @param statsViewId ID of the {@link SmallInfoDataBox} in a view flipper.
	 * @param value The unit to display for the {@link SmallInfoDataBox}.
	 */
	private void setStatsViewUnit(int statsViewId, CharSequence value) {
		if (flippers != null) {
			for (ViewFlipper v : flippers) {
				((SmallInfoDataBox)v.findViewById(statsViewId)).setUnit(value);
			}
		}
	}
	
	/**
	 * Sets the color of the given StatsView.
	 * 
	 * @param statsViewId ID of the {@link SmallInfoDataBox} in a view flipper.
	 * @param red Whether to give the {@link SmallInfoDataBox} a red background instead of none.
	 */
	private void setStatsViewColor(int statsViewId, boolean red) {
		// A null color clears the background instead of painting it.
		if (flippers != null) {
			for (ViewFlipper v : flippers) {
				((SmallInfoDataBox)v.findViewById(statsViewId)).setBackgroundColor(
					red ? Color.RED : null
				);
			}
		}
	}

	private synchronized void startAutoStartCountdown() {
		// Runs only with auto start on and before the workout starts. It swaps the push-to-start
		// hint for the counter and schedules updateAutoStartText.
		if (isAutoStart && !mWorkoutStarted) {
			findViewById(R.id.pushToStart).setVisibility(View.GONE);
			findViewById(R.id.auto_counter).setVisibility(View.VISIBLE);
			timeHandler.postAtTime(
				updateAutoStartText,
				5000
			);
		}
	}
	
	/**
	 * Updates displayed statistics.
	 * <p>
	 * This is called by the timer Runnables to refresh the UI.
	 */
	private synchronized void updateScreen(CurrentWorkout currentWorkout) {
		// Values below 10000 in getDistanceM's unit get two decimals, for example 9.87. Larger
		// ones get one decimal, for example 12.3.
		if (currentWorkout.workout.getDistanceM(msd) < 10000) {
			bElapsedDistance.setValue(
				String.format("%.2f", currentWorkout.workout.getDistanceKM(msd))
			);
		} else {
			bElapsedDistance.setValue(
				String.format("%.1f", currentWorkout.workout.getDistanceKM(msd))
			);
		}
		
		// Distance expected so far at the goal average speed. For example, 12 per hour over 1800
		// seconds gives 6.0.
		double totalAverageDistance = goalAverageSpeed*(seconds/3600.0);		
		double diffDistance = 0, remaining = 0;
		int diffTime = 0;
			
		if (!goalFinished) {
			// Remaining distance is never shown below 0.00, and all of this block is skipped once
			// the goal is finished.
			double differenceWorkoutDistance = goalDistance-currentWorkout.workout.getDistanceKM(msd);					
			if (differenceWorkoutDistance >= 0) {
				bRemainDistance.setValue(
						String.format("%.2f", differenceWorkoutDistance)
				);
			} else {
				bRemainDistance.setValue("0.00");
			}

			if (isGoalSet) {					
				if (goalFinished) {
					bRemainTime.setValue(
						"00:00:00"
					);
				} else if ((goalType & SetGoal.GOAL_TIME) != 0) {
					bRemainTime.setValue(
							TimeDateUtils.intSecondsToTimeString(goalTime, true/*forDisplay*/)
					);
					// Without a distance component, the remaining distance is estimated from the
					// average speed over the elapsed time, and can go negative.
					if ((goalType & SetGoal.GOAL_DISTANCE) == 0) {
						// Rough estimate for display purposes only.
						bRemainDistance.setValue(
							String.format("%.2f", goalDistance-currentWorkout.workout.getAvgSpeed(msd)*(seconds/3600.0))
						);
					}
				} else {
					double avgSpeed = currentWorkout.workout.getAvgSpeed(msd);
					// Remaining time is the remaining distance divided by the average speed in
					// hours. For example, 3 at 12 per hour gives 0.25 h. It shows 00:00:00 while
					// the average speed is not positive.
					bRemainTime.setValue(	
						(avgSpeed > 0) ?
							TimeDateUtils.intHoursToTimeString(differenceWorkoutDistance/avgSpeed) :
								"00:00:00"
					);
				}
			}
				
			// Assigns and tests the difference in one step. For example, 6.0 expected and 5.5
			// covered gives 0.5, which is behind, so both difference labels turn red. Zero or
			// ahead turns them green.
			if ((differenceAverageDistance = totalAverageDistance-currentWorkout.workout.getDistanceKM(msd)) > 0) {
				bDifferenceDistance.setLaberColor(Color.RED);
				bDifferenceTime.setLaberColor(Color.RED);
			} else {						
				bDifferenceDistance.setLaberColor(Color.GREEN);
				bDifferenceTime.setLaberColor(Color.GREEN);
			}

			// The difference is shown only for goals with both distance and time still open, as an
			// absolute value in the small unit. diffDistance flips the sign so that a lead is
			// positive.
			if (goalDistance > 0.0 && goalTime > 0 && differenceWorkoutDistance > 0) {
				//diff distance in meters
				bDifferenceDistance.setValue(
					String.format("%.1f", Math.abs(
						WorkoutUtils.convertKMtoM(differenceAverageDistance, msd)
					))
				);
				diffDistance = -differenceAverageDistance;
				double avg = currentWorkout.workout.getAvgSpeed(msd);
				if (avg > 0) {
					bDifferenceTime.setValue(
						TimeDateUtils.intHoursToTimeString(
							Math.abs(differenceAverageDistance)/avg
						)
					);
					// Same sign rule as diffDistance: a positive diffTime means ahead of the goal
					// pace.
					diffTime = -(int)Math.round(differenceAverageDistance/avg);
				}
			}
			
			// Remaining amount handed to the workout, by goal type. Distance and complex goals
			// parse the displayed remaining distance and keep 0 if the text is not a number. Time
			// goals use goalTime, and calorie goals subtract the calories burned.
			switch (goalType) {
			case SetGoal.GOAL_DISTANCE:
			case SetGoal.GOAL_COMPLEX:
				try {
					remaining = StringUtils.parseToDouble(
							bRemainDistance.getValue().toString());
				} catch (NumberFormatException e) {
					Log.w("GoalStart", "Could not parse "+bRemainDistance.getValue()+" as a number", e);
				}
				break;
			case SetGoal.GOAL_TIME:
				remaining = goalTime;
				break;
			case SetGoal.GOAL_CAL:
				remaining = goalCalories-currentWorkout.workout.getCalories();
				break;
			default:
				break;
			}
		}
		
		// Only complex goals pass their time and distance differences. Other goals pass zeros with
		// the remaining value.
		currentWorkout.setGoalData(
			isComplexGoal ? diffTime : 0,
			isComplexGoal ? diffDistance : 0,
			remaining
		);
		
		// Feeds the distance covered since the previous refresh into the interval state machine.
		// intervalValue starts at 0, so the first call receives the whole distance so far.
		if (isIntervalTraining && intervalType == IntervalTraining.INTERVAL_TYPE_DISTANCE && 
				intervalState != IntervalState.OVER) {
			double distance = currentWorkout.workout.distance;
			updateIntervalDistance(distance - intervalValue);
			intervalValue = distance;
		}
		
		
		Double currentSpeed = (double)currentWorkout.getCurSpeed(msd);
		Double averageSpeed = currentWorkout.workout.getAvgSpeed(msd);
		
		// Infinite or NaN speeds leave the previous text. A current speed that rounds to 0 shows
		// the last auto-resume speed instead.
		if (!(currentSpeed.isInfinite() || currentSpeed.isNaN())) {
			sSpeed.setValue((Math.round(currentSpeed) > 0) ?
				currentWorkout.getCurrentSpeedString(msd) :
					String.format("%.1f", lastAutospeed)
			);
			// For complex goals, speed and pace turn green above the goal average speed, red below
			// it, and clear when equal.
			if (isComplexGoal) {
				if (currentSpeed > goalAverageSpeed) {
					sSpeed.setBackgroundColor(Color.GREEN);
					sPace.setBackgroundColor(Color.GREEN);
				} else if (currentSpeed < goalAverageSpeed) {
					sSpeed.setBackgroundColor(Color.RED);
					sPace.setBackgroundColor(Color.RED);
				} else {
					sSpeed.setBackgroundColor(null);
					sPace.setBackgroundColor(null);
				}
			}
		}
		if (!(averageSpeed.isInfinite() || averageSpeed.isNaN())) {
			sAverageSpeed.setValue(
					currentWorkout.workout.getAvgSpeedStr(msd)
			);
			if (isComplexGoal) {
				if (averageSpeed > goalAverageSpeed) {
					sAverageSpeed.setBackgroundColor(Color.GREEN);
					sAveragePace.setBackgroundColor(Color.GREEN);
				} else if (averageSpeed < goalAverageSpeed) {
					sAverageSpeed.setBackgroundColor(Color.RED);
					sAveragePace.setBackgroundColor(Color.RED);
				} else {
					sAverageSpeed.setBackgroundColor(null);
					sAveragePace.setBackgroundColor(null);
				}
			}
		}
		sPace.setValue(
			currentWorkout.getCurrentPaceString(msd)
		);
		sAveragePace.setValue(
			currentWorkout.workout.getAvgPaceStr(msd)
		);

		otherValues.clear();
		// The barometer's altitude is used only when the sensor is enabled and already has data.
		// Otherwise the GPS-based altitude string is used.
		otherValues.put(
			R.id.altitude,
			(hasAltitudeSensor && altController.hasSensorData()) ?
				StringUtils.getAltitudeString(altController.getAltitude(), msd) :
					currentWorkout.getAltitudeStr(msd)
		);
		otherValues.put(
			R.id.calories,
			currentWorkout.workout.getCalloriesStr()
		);
		otherValues.put(
			R.id.climb,
			currentWorkout.workout.getClimbStr(msd)
		);
		otherValues.put(
			R.id.strides,
			currentWorkout.workout.getStrides() != null ?
				String.valueOf(currentWorkout.workout.getStrides()) : "N/A"
		);
		
		setStatsViewValue(otherValues);

		// Update progress bars.
		if (isGoalSet) {
			double progress;
			
			//Set progress bar according to main goal mode
			if ((goalType & SetGoal.GOAL_DISTANCE) != 0) {
				// Distance goals use the distance over the goal distance. For example, 2.5 of 10
				// gives 25. Calorie goals use the calories the same way.
				progress = (int)Math.round(100*currentWorkout.workout.getDistanceKM(msd)/goalDistance);
			} else if (goalType == SetGoal.GOAL_CAL) {
				progress = (int)Math.round(100.0*currentWorkout.workout.getCalories()/goalCalories);
			} else if (goalType == SetGoal.GOAL_TIME) {
				progress = Math.min(
					(seconds*100.0)/(double)goalTotalTime,
					100
				);
			} else {
				progress = WorkoutUtils.getDistanceProgressInPercents(currentWorkout.workout.getDistanceKM(msd), 0);
			}
			
			// Plain goals under 100 update the bar, except time goals, whose bar the time task
			// draws. At 100 or above the goal finishes and progress is stored as 100.
			if (!isComplexGoal) {
				if (progress < 100) {
					if (goalFinished) {
						currentWorkout.workout.workoutProcentualProgress = 100;
					} else {
						if (goalType != SetGoal.GOAL_TIME) {
							if (!hrBar) {
								this.progressBar.setGreenLineProgress(
									(int)Math.round(progress)
								);
								this.progressBar.setText(
									String.valueOf((int)Math.round(progress)) + "%"
								);
							}
						}
						currentWorkout.workout.workoutProcentualProgress = (int)Math.round(progress);
					}
				} else {
					progress = 100;
					finishSimpleGoal();
					currentWorkout.workout.workoutProcentualProgress = 100;
				}
			} else {
				// For example, 6 expected of a 10 goal gives an averageProgress of 60. At 65
				// actual, the green line marks 65 over a base of 60. At 55, the red line marks 55
				// instead.
				averageProgress = (int)(totalAverageDistance/goalDistance*100);
				if (!goalFinished) {
					if (!hrBar) {
						if (progress > averageProgress) {
							this.progressBar.setRedLineProgress(-1);
							this.progressBar.setProgress(averageProgress);
							this.progressBar.setGreenLineProgress((int)Math.round(progress));
						} else {							
							this.progressBar.setGreenLineProgress(0);
							this.progressBar.setProgress(averageProgress);
							this.progressBar.setRedLineProgress((int)Math.round(progress));
						}
					}
					currentWorkout.workout.workoutProcentualProgress = (int)Math.round(progress);
				} else {
					if (!goalMissed) {
						currentWorkout.workout.workoutProcentualProgress = 100;
					}
				}
				// Reaching the goal distance before it was missed counts as success. When the
				// expected distance reaches 100 first, the time ran out, so the bar shows the
				// percent completed and goalMissed is set once.
				if (progress >= 100 && !goalMissed) {
					if (!hrBar) {
						this.progressBar.setRedLineProgress(0);
						progress = 100;
						this.progressBar.setGreenLineProgress((int)Math.round(progress));
						this.progressBar.setText(getString(R.string.success));
					}
					currentWorkout.workout.workoutProcentualProgress = 100;
					goalFinished = true;
				} else if (averageProgress >= 100) {
					if (!hrBar) {
						this.progressBar.setGreenLineProgress(0);
						averageProgress = 100;
						this.progressBar.setProgress(100);
					}
					if (!goalMissed) {
						if (!hrBar) {
							this.progressBar.setText(
								String.valueOf((int)progress) + "% " + getString(R.string.completed)
							);
						}
						goalMissed = true;
					}
					goalFinished = true;
				} else {
					this.progressBar.setText(String.valueOf((int)progress) + "%");
				}
			}
			
			// The workout receives whichever is larger, the actual progress or the expected
			// progress.
			currentWorkout.setGoalPct(progress >
				averageProgress ?
					(float)progress : averageProgress
			);
		} else if (isIntervalTraining) {
			// Each new phase is announced once.
			if (intervalNotifications != null && intervalState != announcedState) {
				intervalNotifications.playMessage(intervalState, times+1-currentTimes, times);
			}
			announcedState = intervalState;
			switch (intervalState) {
			case WARMUP:
				this.progressBar.setText(R.string.warm_up);
				this.progressBar.setRedLineProgress(-1);
				// Each leg's bar shows the part of that leg already covered, computed by
				// ExMath.pct from the leg length and what is left of it. High legs use the red
				// line and the others the green line.
				this.progressBar.setGreenLineProgress(
					(int)Math.round(
						ExMath.pct(warmUp-currentWarmUp, warmUp)
					)
				);
				break;
			case HIGH:
				this.progressBar.setText(String.format(
					"%s (%d/%d)", getString(R.string.high), times+1-currentTimes, times
				));
				this.progressBar.setGreenLineProgress(-1);
				this.progressBar.setRedLineProgress(
					(int)Math.round(
						ExMath.pct(high-currentHigh, high)
					)
				);
				break;
			case LOW:
				this.progressBar.setText(String.format(
					"%s (%d/%d)", getString(R.string.low), times+1-currentTimes, times
				));
				this.progressBar.setRedLineProgress(-1);
				this.progressBar.setGreenLineProgress(
					(int)Math.round(
						ExMath.pct(low-currentLow, low	)
					)
				);
				break;
			case COOLDOWN:
				this.progressBar.setText(R.string.cool_down);
				this.progressBar.setRedLineProgress(-1);
				this.progressBar.setGreenLineProgress(
					(int)Math.round(
						ExMath.pct(coolDown-currentCoolDown, coolDown)
					)
				);
				break;
			case OVER:
				this.progressBar.setText(R.string.success);
				this.progressBar.setRedLineProgress(-1);
				this.progressBar.setGreenLineProgress(100);
				break;
			default:
				break;
			}
		} else {
			// Without a goal or intervals, the bar shows distance progress and rate text, and the
			// workout's progress is stored as -1.
			double progress = WorkoutUtils.getDistanceProgressInPercents(
					currentWorkout.workout.getDistanceKM(msd), 0);
			this.progressBar.setGreenLineProgress((int) Math.round(progress));
			this.progressBar.setText(WorkoutUtils.getProgressRate(
					currentWorkout.workout.getDistanceKM(msd), msd));
			currentWorkout.workout.workoutProcentualProgress = -1;
		}
	}
	
	/**
	 * Called when a simple goal was finished
	 */
	private synchronized void finishSimpleGoal() {
		// Fills the green line and shows success each time it is called. The remaining box is
		// removed only on the first call, guarded by goalFinished.
		this.progressBar.setProgress(0);
		this.progressBar.setGreenLineProgress(100);
		this.progressBar.setText(getString(R.string.success));
		
		if (!goalFinished) {
			mainViewFlipper.removeView(findViewById(R.id.remainingBox));
			findViewById(R.id.viewFlipperIndex).setVisibility(View.INVISIBLE);
			isViewFlipperActive = false;
		}
		
		goalFinished = true;
	}
	
	/**
	 * Changes the color of the GPS status light -- Green if GPS is on, Yellow if 
	 * it's on but there's been no location data within the last 10 seconds, and Red
	 * if GPS is turned off
	 */
	private void updateGPSStatusLight() {
		// Reads the GPS setting on a background thread. onPostExecute then sets the light on the
		// UI thread: on while a fix is younger than LOCATION_TIMEOUT, low after that, and off when
		// GPS is disabled.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return Settings.isGpsEnabled(GoalStart.this);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				try {
					if (result) {
						gpsStatusLight.setImageResource(
							gpsStatusLightResource =
								System.currentTimeMillis()-timeOfLastFix < LOCATION_TIMEOUT ?
								R.drawable.gps_on : R.drawable.gps_low
						);
					} else {
						gpsStatusLight.setImageResource(
							gpsStatusLightResource = R.drawable.gps_off
						);
					}
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Unable to set image view resource for GPS status light", e);
				}
			}
			
		}.execute();
	}

	/**
	 * Updates displayed workout statistics from the workout service's current workout.
	 */
	private void updateScreen() {
		// Does nothing until the service is bound, so early timer ticks leave the views as they
		// are.
		if (mWorkoutService != null) {
			updateScreen(
				mWorkoutService.getCurrentWorkout()
			);
		}
	}
	
	/**
	 * Updates distance left to travel for current interval, assuming goal is set by distance.
	 * 
	 * @param decrement The change in distance to apply.
	 */
	private void updateIntervalDistance(double decrement) {
		// Only positive amounts do anything. When a leg runs out, the overshoot carries into the
		// next leg through recursion. For example, 0.2 of warm-up left and a decrement of 0.5
		// moves to HIGH with a full leg and subtracts 0.3 from it. A LOW leg ending uses up one
		// repetition and returns to HIGH while repetitions remain, otherwise it goes to COOLDOWN.
		if (decrement > 0) {
			switch (intervalState) {
			case WARMUP:
				if ((currentWarmUp -= decrement) <= 0) {
					intervalState = IntervalState.HIGH;
					// The new leg starts full; the call below takes the overshoot off it once.
					currentHigh = high;
					updateIntervalDistance(
						-currentWarmUp
					);
				}
				break;
			case HIGH:
				if ((currentHigh -= decrement) <= 0) {
					intervalState = IntervalState.LOW;
					currentLow = low;
					final double overshoot = -currentHigh;
					currentHigh = high;
					updateIntervalDistance(
						overshoot
					);
				}
				break;
			case LOW:
				if ((currentLow -= decrement) <= 0) {
					if (--currentTimes > 0) {
						intervalState = IntervalState.HIGH;
						currentHigh = high;
						final double overshoot = -currentLow;
						currentLow = low;
						updateIntervalDistance(
							overshoot
						);
					} else {
						intervalState = IntervalState.COOLDOWN;
						currentCoolDown = coolDown;
						updateIntervalDistance(
							-currentLow
						);
					}
				}
				break;
			case COOLDOWN:
				if ((currentCoolDown -= decrement) <= 0) {
					intervalState = IntervalState.OVER;
				}
				break;
			default:
				// Don't need to keep updating anything after workout has already concluded.
				break;
			}
		}
	}
	
	/**
	 * Update interval state and remaining time for current interval,
	 * assuming goal is set by time.
	 */
	private void updateIntervalTime() {
		//Equalize with number line, where time >= warm up but < warm up + high
		double threshold = warmUp;
		if (!(seconds < threshold)) {//seconds >= warmUp
			
			for (int timer = 0; timer < times; timer++) {
				threshold += high;
				if (seconds < threshold) {
					intervalState = IntervalState.HIGH;
					currentHigh = threshold - seconds;
					currentLow = low;
					currentTimes = times-timer;
					return;		
				} else {
					threshold += low;
					if (seconds < threshold) {
						intervalState = IntervalState.LOW;
						currentLow = threshold - seconds;
						currentHigh = high;
						currentTimes = times-timer;
						return;
					}
				}
			}
			
			threshold += coolDown;
			if (seconds < threshold) {
				intervalState = IntervalState.COOLDOWN;
				currentCoolDown = threshold - seconds;
			} else {
				intervalState = IntervalState.OVER;
			}
		} else {
			intervalState = IntervalState.WARMUP;
			currentWarmUp = threshold - seconds;
		}
	}
	
	/**
	 * Static, so it can be set without an instance. The next onStart then asks whether to end the
	 * workout.
	 */
	public static void setEndFlag() {
		endOnRestart = true;
	}

	@Override
	protected synchronized void onStart() {
		super.onStart();
		
		// (Re)initialize handler for HRM updating.
		hrHandler = new Handler();

		lightHandler = new Handler();
		
		
		if (optionsMenu != null && mWorkoutService != null) {
			if (mWorkoutService.isPaused()) {
				optionsMenu.findItem(R.id.pause_in_menu)
					.setEnabled(false);
				optionsMenu.findItem(R.id.continue_in_menu)
					.setEnabled(true);
				optionsMenu.findItem(R.id.stop_in_menu)
					.setEnabled(true);
			} else {
				optionsMenu.findItem(R.id.pause_in_menu)
					.setEnabled(true);
				optionsMenu.findItem(R.id.continue_in_menu)
					.setEnabled(false);
				optionsMenu.findItem(R.id.stop_in_menu)
					.setEnabled(false);
			}
		}

		// A missing ANT+ radio service turns the sensor's flag off, so later starts and the
		// external screen stop expecting that sensor.
		if (cadenceView) {
			try {
				cadenceProtocol = AntPlusCadenceProtocol.getInstance(getApplicationContext());
				cadenceProtocol.setOnChange(onCadenceChanged);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				cadenceView = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}

		if (speedCadenceSensor) {
			try {
				speedCadenceProtocol = AntPlusCombinedProtocol.getInstance(getApplicationContext());
				speedCadenceProtocol.setOnChange(onSpeedCadenceChanged);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				speedCadenceSensor = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}

		if (speedSensor) {
			try {
				speedProtocol = AntPlusSpeedProtocol.getInstance(getApplicationContext());
				speedProtocol.setOnChange(onSpeedChanged);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				speedSensor = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}

		// Sensors stay disabled until startWorkout or onResumed enables them, so nothing is
		// recorded before the workout runs.
		AntPlusProtocol.setAllProtocolsEnabled(false);

		final boolean altitudeAvailable = BarometricAltitudeController.hasSensor(this)
					&& AltitudeSettings.getInstance(this).useBarometer();
		
		this.hasAltitudeSensor = altitudeAvailable;
		if (altitudeAvailable) {
			//Show sensor info in stats view
			altController = BarometricAltitudeController.getInstance(getApplicationContext());
			altController.registerListener(new BarometricAltitudeController.OnAltitudeChangedListener() {
				
				@Override
				public void onAltitudeChanged(double altitude, double pressure) {
					// Barometer pressure goes only into the pressure stats view, formatted with no
					// decimals.
					setStatsViewValue(R.id.pressure, String.format("%.0f", pressure));
				}
				
			});
		}
		
		// After recreation, a started workout runs startWorkout again to restart the timers.
		// Because mWorkoutStarted is already true and State exists, the service is not restarted
		// and the start time is kept.
		if (workoutInProgress.inProgress && state != null && mWorkoutStarted) {
			startWorkout();
		}
		
		if (endOnRestart) {
			safelyShowDialog(END_WORKOUT);
		}
	}

	@Override
	protected synchronized Dialog onCreateDialog(int id) {
		Dialog result;
		
		switch (id) {
		case END_WORKOUT:
			AlertDialog endDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.workout)
				.setMessage(R.string.end_workout)
				.setPositiveButton(R.string.yes, endWorkoutYes)
				.setNegativeButton(R.string.no, endWorkoutNo)
				.create();
			result = endWorkoutDialog = endDialog;
			break;
		case SAVE_WORKOUT:	
			ProgressDialog savingDialog = new ProgressDialog(this);
			result = savingDialog;
			
			savingDialog.setTitle( R.string.saving_workout_title );
			savingDialog.setMessage( getString(R.string.saving_workout_message) );
			savingDialog.setIndeterminate( true );
			savingDialog.setCancelable( false );
			break;
		case INITIALIZE_GPS:
			ProgressDialog initializeGpsDialog = new ProgressDialog(this);
			initializeGpsDialog.setTitle(R.string.initializingGPS_title);
			initializeGpsDialog.setMessage( getString(R.string.initializingGPS_message) );
			initializeGpsDialog.setIndeterminate( true );
			initializeGpsDialog.setCancelable( true );
			initializeGpsDialog.setOnCancelListener(mGpsCanceled);
			result = initializeGpsDialog;
			break;
		case CANT_DISPLAY_MAP_DIALOG: {
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.cant_show_map_title) 
				.setMessage(R.string.cant_show_map)
				.setPositiveButton(R.string.ok, new SimpleDialogDismiss())
				.create();
			break;
		}
		case POOR_GPS_DIALOG: {
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.poorGPS_title)
				.setMessage(R.string.poorGPS_message)
				.setPositiveButton(R.string.yes, new SimpleDialogDismiss())
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mGpsCanceled.onCancel(dialog);
					}
				})
				.create();
			break;
		}
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public synchronized void finish() {

		// Store the users preference for pace/speed view.
		Settings.getInstance().setPaceDisplay(this, paceView);
		
		// Reset endWorkoutDialog when finished.
		endOnRestart = false;
		
		if (flippers != null) {
			int[] viewFlipperStates = new int[flippers.length];
			// Records the child each flipper shows, so that the next onCreate restores the same
			// stats per position.
			for (int i = flippers.length-1; i >= 0; i--) {
				viewFlipperStates[i] = flippers[i].getDisplayedChild();
			}
			Settings.setStatsViewStates(this, viewFlipperStates);
		}

		if (hasJerry) {
			jerryCanvas.killAnimation();
			if (Kramer.singletonOne != null) {
				Kramer.singletonOne.restorePowerMode();
			}
			averageProgress = 0;
			jerryCanvas.updateData();
		}
		
		if (mWorkoutService != null) {
			if (HeartBeatController.isEnabled(this)) {
				mWorkoutService.removeHeartRateListener(hrListener);
			}
			
			disconnectService();
			
			if (stopService(new Intent(this, WorkoutService.class))) {
				Log.i("Workout service", "Stopped");
			}
			
			mWorkoutService = null;
		}

		workoutInProgress = WorkoutState.NOT_IN_PROGRESS;
		state = null;

		// A goal screen left before starting reports RESULT_CANCELED. A started workout that the
		// current workout marks as saved reports RESULT_FIRST_USER and opens its details screen.
		// Any other case is canceled too, but still sets SetGoal's finished flag.
		if (isGoalSet && !mWorkoutStarted) {
			setResult(RESULT_CANCELED);
		} else {
			if (mWorkoutStarted && CurrentWorkout.getInstance().workout.isSaved) {
				setResult(RESULT_FIRST_USER);
				LanmeLin.setTableResetFlag();
				WorkoutDetails.setUploadOnCreateFlag();
				Intent detailsIntent = new Intent(GoalStart.this, WorkoutDetails.class);
				detailsIntent.putExtra("workoutId", CurrentWorkout.getInstance().workout.id);
				detailsIntent.putExtra("read_stats", Settings.readStats(this) == 0 ? false : true);
				detailsIntent.putExtra("postworkout", true);
				detailsIntent.putExtra("LiveKey", endedOnLiveKey);
				startActivity(detailsIntent);
			} else {
				setResult(RESULT_CANCELED);
			}
			SetGoal.setWorkoutFinishedFlag();
		}
		
		if (timeHandler != null) {
			timeHandler.removeCallbacks(updateAutoStartText);
			timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
			timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
		}
		
		// Closes the heart rate monitor on its own thread, away from the thread running finish.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HeartBeatController.close();
				HeartBeatController.setReinitFlag();
			}
			
		}).start();
		
		AntPlusProtocol.disconnectAll();
		
		if (altController != null) {
			altController.release();
		}
		
		super.finish();
	}
	
	@Override
	protected synchronized void onRestart() {
		// Pushes the canvas to the external screen again and locks the orientation to the one this
		// instance was created for.
		super.onRestart();
		if (hasJerry) {
			externalScreen.setCanvas(jerryCanvas);
			jerryCanvas.draw();
			externalScreen.send();
		}
		
		setRequestedOrientation(
			portrait ?
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		);
	}

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a workout only asks to end it and consumes the key. Before the start it
		// brings up the main activity and lets the default handling continue.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWorkoutStarted) {
				safelyShowDialog(END_WORKOUT);
				return true;
			} else {
				startActivityIfNeeded(new Intent(this, LanmeLin.class), 0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private synchronized void showMap() {
		// The map opens only after the start, with the track extras when a track is set. If the
		// map activity class cannot be loaded, a toast is shown. Before the start, the
		// cannot-show-map dialog appears.
		if (mWorkoutStarted) {
			try {
				Settings.getInstance().setPaceDisplay(this, paceView);
				Intent intent = new Intent(this, LiveWorkoutMap.class);
				if (isTrackSet) {
					intent
						.putExtra("trackId", trackId)
						.putExtra("from_track", true)
						.putExtra("activityType", mActivityType);
				}
				intent.putExtra("orientation", portrait);
				startActivityIfNeeded(intent, 1);
			} catch (NoClassDefFoundError e) {
				Log.e(TAG, "Could not load map Activity", e);
				Toast.makeText(GoalStart.this, R.string.cant_load_map, Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				safelyShowDialog(CANT_DISPLAY_MAP_DIALOG);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Could not show dialog telling us that the map couldn't be shown :c", e);
			}
		}
	}
	
	@Override
	protected synchronized void onLiveKey(int buttonId, boolean longPress) {
		super.onLiveKey(buttonId, longPress);
		// Ignored once ending has begun. An open end dialog is confirmed by a long press and
		// dismissed by a short one. During a workout, a long press pauses or, when already paused,
		// asks to end; a short press resumes or plays a voice update. Before the start, a long
		// press leaves and a short press starts once GPS is fixed.
		if (!lockLiveKey) {
			if (endWorkoutDialog != null && endWorkoutDialog.isShowing()) {
				if (longPress) {
					endedOnLiveKey = true;
					endWorkoutYes.onClick(endWorkoutDialog, 0);
				} else {
					endWorkoutNo.onClick(endWorkoutDialog, 0);
				}
			} else if (mWorkoutStarted && mWorkoutService != null) {
				if (longPress) {
					if (mWorkoutPaused) {
						new SystemVoiceNotifications(
								TextToSpeechVoicePlayer.getInstance(getApplicationContext()),
								getApplicationContext()
							).playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_END_WORKOUT);
						safelyShowDialog(END_WORKOUT);
					} else {
						pauseWorkout();
						new SystemVoiceNotifications(
								TextToSpeechVoicePlayer.getInstance(getApplicationContext()),
								getApplicationContext()
							).playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_PAUSE_INSTRUCTIONS);
					}
				} else {
					if (mWorkoutPaused) {
						continueWorkout();
					} else {
						mWorkoutService.playVoiceNotification();
					}
				}
			} else {
				if (longPress) {
					finish();
				} else {
					if (signalFix) {
						if (isAutoStart) {
							// With auto start, setting counter to 0 makes the countdown finish on
							// its next ticks instead of calling startWorkout twice.
							counter = 0;
						} else {
							startWorkout();
						}
					}
				}
			}
		}
	}
	
	@Override
	public synchronized void onClick(View v) {
		switch (v.getId()) {
		case R.id.progressBar:
		case R.id.zoneBar:
			if (Settings.isHREnabled(this)) {
				((SelectionCircleGroup)findViewById(R.id.bar_selector)).selectNext();
				// Toggles between the progress bar and the heart rate zone bar. Automatic bar text
				// stays on only for the progress bar while a goal is open. The goal label is
				// swapped for the zone text and restored afterwards.
				hrBar = !hrBar;
				progressBar.setAutoTextUpdate(!hrBar && isGoalSet && !goalFinished && !goalMissed);
				if (hrBar) {
					progressBar.setVisibility(View.INVISIBLE);
					zoneBar.setVisibility(View.VISIBLE);
					zoneBar.setProgress(hrZoneStatus);
					altTypeLbl = goalTypeLbl.getText();
					goalTypeLbl.setText(hrZoneStr);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					zoneBar.setVisibility(View.INVISIBLE);
					goalTypeLbl.setText(altTypeLbl);
				}
			}
			break;
		case R.id.startBtn:
			startWorkout();
			break;
		case R.id.auto_counter:
			// Tapping the auto-start counter sets it to 0, which ends the countdown early.
			counter = 0;
			break;
		case R.id.mapBtn:
			showMap();
			break;
		case R.id.musicPlayerBtn:
			startMusicPlayer();
			break;
		case R.id.playBtn:
			continueWorkout();
			break;
		case R.id.stopBtn:
			safelyShowDialog(END_WORKOUT);
			break;
		}
	}
	
	/**
	 * Launch the music player.
	 */
	private void startMusicPlayer() {
		Settings.getMusicPlayer(this).start(this);
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.alt_pause:
				
				if (mWorkoutStarted) {
					pauseHandler.removeCallbacks(pauseTick);
					pauseCounter = PAUSE_PRESS_TIME;
					pauseTick.run();
				}
				
				break;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			switch (v.getId()) {
			case R.id.arrow:
				if (mWorkoutStarted) {
					if (portrait) {
						// In portrait the arrow follows the finger rightward through its left
						// padding, offset by 25. Once the padding passes 80, the workout pauses.
						if (event.getX() >= v.getPaddingLeft()) {
							v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
							v.setPadding((int)event.getX()-25, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
						}
						if (v.getPaddingLeft() > 80 && !mWorkoutPaused) {
							pauseWorkout();
						}
					} else {
						if (event.getY() <= v.getPaddingTop()) {
							v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left_y));
							v.setPadding(v.getPaddingLeft(), (int)event.getY(), v.getPaddingRight(), v.getPaddingBottom());
						}
						
						// In landscape the arrow follows the finger upward through its top
						// padding, and a touch above y = 20 pauses the workout.
						if ((int)event.getY() < 20 && !mWorkoutPaused) {
							pauseWorkout();
						}
					}
				}
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			case R.id.alt_pause:
				pauseHandler.removeCallbacks(pauseTick);
				((Button)v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				((Button)v).setText(R.string.pause_stop);
				break;
			case R.id.flipViewsSMUToPace:

				if (mWorkoutService != null) {
					final ViewFlipper vf = (ViewFlipper)v;
					final SelectionCircleGroup selectionGroup = (SelectionCircleGroup)findViewById(R.id.speed_pace_selection);
					selectionGroup.setVisibility(View.INVISIBLE);
					vf.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							selectionGroup.setVisibility(View.VISIBLE);
						}
					}, 600);
					// The voice switch and the pace flag both toggle with the displayed child, so
					// announcements stay in the same unit as the screen.
					mWorkoutService.switchSpeedPaceVoiceNotification();
					vf.showNext();
					viewPaceSpeed = vf.getDisplayedChild();
					paceView = !paceView;
					Settings.getInstance().setPaceDisplay(this, paceView);
					if (hasJerry) {
						jerryCanvas.updateData();
					}

					selectionGroup.selectNext();
				} else {
					Log.e(TAG, "Tried to flip speed <-> pace without a workout service reference");
				}
				break;
			case R.id.flipViews:
				if (isViewFlipperActive) {
					// The split point is two fifths of the display width. For example, on a
					// 480-pixel display, a lift right of 192 shows the next view and any other
					// lift shows the previous one.
					final boolean anim = event.getX() > mDisplayWidth*2/5;
					if (anim) {// if the touch ended right of two fifths of the screen width, show the next view
						mainViewFlipper.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_left));
						mainViewFlipper.showNext();
					} else {
						mainViewFlipper.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_right));
						mainViewFlipper.showPrevious();
					}
				}
				break;
			}
			break;
		}
		return true;
	}

	
	/**
	 * Asks the workout service to pause the workout.
	 */
	private void pauseWorkout() {
		// Only a request. The view changes happen later, in the listener's onPaused callback.
		if (mWorkoutService != null) {
			mWorkoutService.pauseWorkout();
		} else {
			Log.e(TAG, "Attempted to pause a workout without an active workout service reference");
		}
	}
	
	/**
	 * Asks the workout service to resume the workout.
	 */
	private void continueWorkout() {
		if (mWorkoutService != null) {
			mWorkoutService.continueWorkout();
		} else {
			Log.e(TAG, "Attempted to resume a workout without an active workout service reference");
		}
	}
	
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(
				SystemUtils.isXperiaActive()
				? R.menu.goal_start_menu_xperia_active
				: R.menu.goal_start_menu, menu
		);
		// Kept so that pause and resume callbacks can enable and disable items directly.
		optionsMenu = menu;
		return true;
	}

	@Override
	public synchronized boolean onPrepareOptionsMenu(Menu menu) {
		
		// Map stays disabled until the start. After it, continue and stop are enabled only while
		// paused, and pause only while running.
		if (mWorkoutStarted) {
			menu.findItem(R.id.map_in_menu).setEnabled(true);
			if (mWorkoutPaused) {
				menu.findItem(R.id.continue_in_menu).setEnabled(true);
				menu.findItem(R.id.pause_in_menu).setEnabled(false);
				menu.findItem(R.id.stop_in_menu).setEnabled(true);
			} else {
				menu.findItem(R.id.continue_in_menu).setEnabled(false);
				menu.findItem(R.id.pause_in_menu).setEnabled(true);
				menu.findItem(R.id.stop_in_menu).setEnabled(false);
			}
		} else {
			menu.findItem(R.id.map_in_menu).setEnabled(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.continue_in_menu:
			continueWorkout();
			break;
		case R.id.pause_in_menu:
			pauseWorkout();
			break;
		case R.id.stop_in_menu:
			safelyShowDialog(END_WORKOUT);
			break;
		case R.id.map_in_menu:
			showMap();
			break;
		case R.id.music_player_in_menu:
			startMusicPlayer();
			break;
		case R.id.bike_mount_guide:
			startActivity(new Intent(this, BikeMountGuide.class));
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * @return True if the user has selected a 'Demo' profile.
	 */
	private boolean isDemo() {
		// False whenever no user info was loaded.
		return user != null && user.isDemo();
	}
	
	/**
	 * Updates the UI for a running workout and starts the workout as soon as the
	 * workout service is connected.
	 */
	private void startWorkout() {
		// Updates the UI at once. The service start and timers are handed to
		// SimpleBackgroundTask.doSomething, together with a Runnable that waits until
		// onServiceConnected has set mWorkoutService and notified the waiting thread.
		if (Settings.getKeepScreenOn(this)) {
			acquireWakeLock(10, "Workout");
		}
		viewPaceSpeed = ((ViewFlipper)findViewById(R.id.flipViewsSMUToPace)).getDisplayedChild();
		findViewById(R.id.pushToStart).setVisibility(View.GONE);
		
		// Hide "Auto Start" counter.
		findViewById(R.id.auto_counter).setVisibility(View.GONE);
		
		// Show controls
		findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		if (Settings.isHREnabled(this)) {
			findViewById(R.id.bar_selector).setVisibility(View.VISIBLE);
		}
		goalTypeLbl.setText(goalLbl);
		try {
			findViewById(R.id.toolbar).setBackgroundResource(R.drawable.progress_bar_background);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Not enough memory to set progress bar background");
		}
		
		// Change the text of the Workout Status indicator
		((TextView)findViewById(R.id.workoutStatus)).setTextColor(Color.WHITE);
		((TextView)findViewById(R.id.workoutStatus)).setText(getString(R.string.in_progress));
		timeOfLastFix = System.currentTimeMillis();

		SimpleBackgroundTask.doSomething(new Runnable() {
			@Override
			public void run() {
				// Wait until the service connection notifies us.
				synchronized (GoalStart.this) {
					// wait releases the monitor, so onServiceConnected can enter its own
					// synchronized block and call notify. When the service is already set, nothing
					// waits.
					if (mWorkoutService == null) {
						Log.i(TAG, "Service not connected, waiting...");
						try {
							GoalStart.this.wait();
						} catch (InterruptedException e) {
							Log.e(TAG, "wait interrupted", e);
						}
					}
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Only the first call starts the workout in the service. Later calls, such as
				// after recreation, only restart the timers.
				final boolean firstStart = !mWorkoutStarted;
				if (firstStart) {
					mWorkoutService.startWorkout();
				}
				mWorkoutStarted = true;
				
				// A fresh start takes the current clock as its start time. A recreated activity
				// keeps the restored one.
				if (state == null) {
					mStartTime = SystemClock.elapsedRealtime();
				}
				
				// The runnable is removed before posting, so a repeated call never leaves two
				// copies of the tick running. The goal-time test is the same one used by onPaused
				// and onResumed.
				if (isGoalSet && goalTime > 0) {
					timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
					timeHandler.postDelayed(mUpdateTimeTaskWithGoalSet, 100);
				} else {
					timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
					timeHandler.postDelayed(mUpdateTimeTaskNoGoalSet, 100);
				}
				
				// Time tracking
				if (resumed && firstStart) {
					mStartTime -= resumedTime;
				} else if (state == null) {
					mPauseTotal = 0;
				}
				
				// Init GoalStartCanvas and put it onscreen
				if (hasJerry) {
					Context context = getApplicationContext();
					Canvas c = jerryCanvas.getCanvas();
					
					// Rebuilds the canvas helpers for this workout. Remaining is added only for
					// goals and Difference only for complex goals, before the first image is sent.
					jerryCanvas.clearHelpers();
					jerryCanvas.addHelper(new Elapsed(context, c));
					if (isGoalSet) {
						jerryCanvas.addHelper(new Remaining(context, c));
						if (isComplexGoal) {
							jerryCanvas.addHelper(new Difference(context, c));
						}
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

				// Mark Workout as "in progress"
				Settings.setWorkoutInProgress(GoalStart.this, true);
				
				// Sensor protocols are enabled only now, matching their disabling in onStart and
				// onPaused.
				AntPlusProtocol.setAllProtocolsEnabled(true);
				
				if (isTrackSet) {
					showMap();
				}
			}
		});
	}
	
	protected static WorkoutState getWorkoutState() {
		// Lets subclasses see whether a workout is running and which orientation created it.
		return workoutInProgress;
	}

	/**
	 * Subclasses supply this value, which onCreate passes to WorkoutService as the "sourcefilter"
	 * extra.
	 */
	protected abstract String getActionFilter();
}
