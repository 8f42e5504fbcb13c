/*
 * Abstract base activity for a live workout screen. onCreate reads the goal, track and resume
 * extras, collects the stats flippers, and then starts and binds WorkoutService. Service callbacks
 * drive the screen: GPS ready, pause and resume, autosave, save and save error. Elapsed time comes
 * from mStartTime minus mPauseTotal; one of two Runnables recomputes it about once a second, then
 * calls the subclass hooks updateTime and updateScreen and refreshes the external-screen canvas.
 * startWorkout waits on the activity's monitor until onServiceConnected has set mWorkoutService
 * and called notify. finish stops the timers, saves the flipper positions, stops the service and
 * picks the activity result.
 */
package com.lanmelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanmelin.WorkoutService.WorkoutState;
import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.OnHeartRateChangedListener;
import com.lanmelin.controllers.TrackController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.jerry.GoalStartCanvas;
import com.lanmelin.jerry.JerryCanvas;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.jerry.helpers.Altitude;
import com.lanmelin.jerry.helpers.Calories;
import com.lanmelin.jerry.helpers.Difference;
import com.lanmelin.jerry.helpers.Elapsed;
import com.lanmelin.jerry.helpers.HR;
import com.lanmelin.jerry.helpers.Remaining;
import com.lanmelin.jerry.helpers.Speed;
import com.lanmelin.jerry.helpers.WorkoutFlow;
import com.lanmelin.model.AltitudeSettings;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol.Status;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.model.voice.SystemVoiceNotifications.MessageType;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.collections.IterableHashMap;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.SelectionCircleGroup;
import com.lanmelin.view.SmallInfoDataBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import model.heartbeat.HRZoneCalculator;

/**
 * Subclasses supply the layout through initAndCheck, the flipper behaviour through flipperSetup,
 * and the per-tick screen updates through the abstract hooks at the end.
 */
public abstract class WorkoutDisplayActivity extends SportyPalActivity {
	/**
	 * Base for dialog IDs: this class's IDs are 0, 1, 2 and two values just below this one.
	 * onCreateDialog passes any ID it does not handle to super.onCreateDialog.
	 */
	protected static final int CHILD_DIALOG_START = 15;
	
	/**
	 * 15 - 5 = 10 and 15 - 1 = 14, so these never collide with the small IDs 0 to 2 in the
	 * onCreateDialog switch.
	 */
	private static final int CANT_DISPLAY_MAP_DIALOG = CHILD_DIALOG_START - 5;
	private static final int POOR_GPS_DIALOG = CHILD_DIALOG_START - 1;
	private static final int END_WORKOUT = 0;
	private static final int SAVE_WORKOUT = 1;
	private static final int INITIALIZE_GPS = 2;
	private static final String TAG = "WorkoutDisplayActivity";
	/**
	 * A fix older than 10,000 ms switches the status light from the "on" image to the "low" image
	 * in updateGPSStatusLight.
	 */
	private static final long LOCATION_TIMEOUT = 10000L;
	
	/**
	 * Passed to WorkoutService as the "sourcefilter" extra when the service is started and bound.
	 */
	private final String intentFilter;
	private boolean hasAltitudeSensor, hasJerry, hrEnabled, 
					isAutoStart, paceView, resumed, hrBar;
	
	/**
	 * Static, so the values outlive this instance. workoutInProgress is set at the end of onCreate
	 * and cleared in finish. endOnRestart is set by setEndFlag and makes the next onStart show the
	 * end-workout dialog.
	 */
	private static boolean workoutInProgress, endOnRestart;
	
	private BarometricAltitudeController altController;

    private boolean cadenceView, speedCadenceSensor,  speedSensor;
	
	private GoalStartCanvas jerryCanvas;
	
	// final fields
	private final View.OnClickListener flipperListener;
	private final DialogInterface.OnClickListener endWorkoutYes, endWorkoutNo;
	private final ServiceConnection mServiceConnection;
	private final WorkoutService.ICallback mWorkoutCallback;
	private final Runnable poorGpsSignal, mUpdateTimeTaskWithGoalSet, mUpdateTimeTaskNoGoalSet;
	private final OnHeartRateChangedListener hrListener;
	private final OnCancelListener mGpsCanceled;
	
	private Handler jerryHandler, gpsSignalHandler;
	private Handler hrHandler, timeHandler;
	private String hrZoneStr;
	
	private double differenceAverageDistance;

	private ProgressDialog initializeGpsDialog, mSaveProgress;
	private AlertDialog endWorkoutDialog;
	
	private Menu optionsMenu;
	private int gpsOffResource, gpsOnResource, gpsLowResource;
	private ImageView gpsStatusLight;
	

	/**
	 * Starts at -1, finish sets it to 0, and getGhostProgress exposes it to subclasses.
	 */
	private int goalType, averageProgress = -1;
	private int goalTime, goalTotalTime, goalCalories;
	
	private double goalDistance, goalAverageSpeed;
	private long trackId;
	
	/**
	 * Wall-clock time of the most recent fix or service state change, in ms. updateGPSStatusLight
	 * compares it with LOCATION_TIMEOUT.
	 */
	private long timeOfLastFix;
	/**
	 * Holds the flippers found in the layout, in the order left, right, lower left, lower right;
	 * missing ones are skipped. The index of each flipper is the key used to save and restore its
	 * displayed child in Settings.
	 */
	private ViewFlipper[] flippers;
	/**
	 * Built by the subclass's flipperSetup. Until it is set, taps on a flipper are ignored.
	 */
	private List<FlipperSwitchModel> flipperGroups;
	
	private boolean endedOnLiveKey;
	
	private boolean portrait;

	/**
	 * Links a flipper view ID (slotID) to an optional animation and an optional
	 * SelectionCircleGroup view. A value of 0 for animationID or groupID means none, as checked in
	 * flipperListener.
	 */
	static final class FlipperSwitchModel {
		private final int slotID;
		private final int animationID;
		private final int groupID;
		
		public FlipperSwitchModel(int slotID, int animationID, int groupID) {
			super();
			this.slotID = slotID;
			this.animationID = animationID;
			this.groupID = groupID;
		}

		public int getSlotID() {
			return slotID;
		}

		public int getAnimationID() {
			return animationID;
		}

		public int getGroupID() {
			return groupID;
		}
	}
	
	/**
	 * mWorkoutStarted is set only by startWorkout. mWorkoutPaused follows the service's onPaused
	 * and onResumed callbacks, not the menu or key presses directly.
	 */
	private boolean mWorkoutStarted, mWorkoutPaused;

	private WorkoutService mWorkoutService;
	private IWorkoutListener mWorkoutListener;

	private Workout mWorkout;
	
	/**
	 * seconds is the running time in whole seconds as of the last timer tick. mActivityType 0
	 * means no type was given and a stored workout is being resumed.
	 */
	private int seconds, mActivityType;
	/**
	 * All in ms. mStartTime and mPauseTime are on the elapsedRealtime clock once the workout runs.
	 * mPauseTotal sums the finished pauses. resumedTime is the running time of the workout being
	 * resumed.
	 */
	private long mStartTime, mPauseTime, mPauseTotal, mRunningTotal, resumedTime;
	
	private boolean signalFix, isGoalSet, isComplexGoal, isTrackSet, lockLiveKey;
    private UserInfo user;

    private AntPlusCadenceProtocol cadenceProtocol;
    private AntPlusSpeedProtocol speedProtocol;
    private AntPlusCombinedProtocol speedCadenceProtocol;
	
	/**
	 * A two-entry map that is reused: heart rate plus average heart rate, cleared and refilled on
	 * each update.
	 */
	private final IterableHashMap<Integer, CharSequence> hrValues;

	private HRZoneCalculator hrZoneCalc;
	private int hrZoneStatus;
	

	/**
	 * Searches the flippers from last to first and returns the first match. This is enough for
	 * reading, because setStatsViewValue writes the same value into every flipper.
	 */
	private View getStatsView(final int statsViewId) throws NotFoundException, IllegalStateException {
		View sv = null;
		
		if (flippers == null) {
			throw new IllegalStateException("Flippers not initialized");
		}
		
		for(int i = flippers.length - 1; i >= 0 && sv == null; i--) {
			sv  = flippers[i].findViewById(statsViewId);
		}
		
		if (sv == null) {
			throw new NotFoundException("Resource not found: " + statsViewId);
		}
		return sv;
	}
	
	/**
	 * @return the value of a stats view
	 * @throws IllegalStateException if flippers are not yet initialized
	 * @throws NotFoundException if the given stats view ID does not belong to any of the views
	 */
	protected CharSequence getStatsViewValue(final int statsViewId) throws NotFoundException, IllegalStateException {
		// The view must be a SmallInfoDataBox; any other view type fails the cast.
		return ((SmallInfoDataBox) getStatsView(statsViewId)).getValue();
	}
	
	/**
	 * @return the unit of a stats view
	 * @throws IllegalStateException if flippers are not yet initialized
	 * @throws NotFoundException if the given stats view ID does not belong to any of the views
	 */
	protected CharSequence getStatsViewUnit(final int statsViewId) throws NotFoundException, IllegalStateException {
		return ((SmallInfoDataBox) getStatsView(statsViewId)).getUnit();
	}
	
	/**
	 * Sets a view's text value. 
	 * @param statsViewId the ID of the view
	 * @param value the value to set
	 * @throws NotFoundException when the given view ID could not be matched with a SmallInfoDataBox
	 * @throws IllegalStateException when flippers are not yet initialized
	 */
	void setStatsViewValue(final int statsViewId, final CharSequence value) throws NotFoundException, IllegalStateException {
		// The value is written into the box of that ID in every flipper. Each flipper is expected
		// to hold a copy, so a flipper without one makes setValue hit null, and the
		// NullPointerException is rethrown as NotFoundException.
		if (flippers == null) {
			throw new IllegalStateException("Flippers not initialized");
		} else {
			
			for(ViewFlipper v : flippers) {
				try {
					((SmallInfoDataBox) v.findViewById(statsViewId)).setValue(value);
				} catch (NullPointerException e) {
					throw new NotFoundException("Resource not found: " + statsViewId);
				}
			}
		}
	}
	
	/**
	 * Multiple version of the {@link #setStatsViewValue(int, CharSequence)} method. 
	 * @param values the values to set, keyed by view ID
	 * @throws NotFoundException when a view ID could not be matched with a SmallInfoDataBox
	 * @throws IllegalStateException when flippers are not yet initialized
	 * @throws IllegalArgumentException when the map contains a null key
	 */
	void setStatsViewValue(final IterableHashMap<Integer, CharSequence> values) throws NotFoundException, 
				IllegalStateException, IllegalArgumentException {
		// Same contract as the single-value version, applied to each entry for each flipper. A
		// throw can leave earlier flippers already updated.
		if (flippers == null) {
			throw new IllegalStateException("Flippers not initialized");
		} else {
			for(ViewFlipper v : flippers) {
				for(Entry<Integer, CharSequence> entry : values) {
					try {
						((SmallInfoDataBox) v.findViewById(entry.getKey())).setValue(entry.getValue());
					} catch (NullPointerException e) {
						if (entry.getKey() != null) {
							throw new NotFoundException("Resource not found: " + entry.getKey());
						} else {
							throw new IllegalArgumentException("Null key in values map... "
									+ "Why would you do such a thing?", e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the unit text in every flipper's copy of the box. A missing copy is reported as
	 * NotFoundException, as for values.
	 */
	void setStatsViewUnit(final int statsViewId, final CharSequence value) {
		if (flippers == null) {
			throw new IllegalStateException("Flippers not initialized");
		} else {
			for(ViewFlipper v : flippers) {
				try {
					((SmallInfoDataBox) v.findViewById(statsViewId)).setUnit(value);
				} catch (NullPointerException e) {
					throw new NotFoundException("Resource not found: " + statsViewId);
				}
			}
		}
	}
	
	/**
	 * Used by the heart-rate listener to mark the heart-rate box when the value is in the warning
	 * zone. Unlike the setters above, it does not check whether flippers exist.
	 */
	private void setStatsViewColor(final int statsViewId, final boolean red) {
		for(ViewFlipper v : flippers) {
			((SmallInfoDataBox) v.findViewById(statsViewId)).setBackgroundColor(red ? Color.RED : null);
		}
	}
	
	/**
	 * A null user counts as not demo. Demo mode skips the GPS progress dialog and the poor-signal
	 * dialog.
	 */
	private boolean isDemo() {
		return user != null && user.isDemo();
	}

	/**
	 * Static, so it can be called without an instance. The flag takes effect in the next onStart
	 * and is cleared by either end-dialog button and by finish.
	 */
	public static void setEndFlag() {
		endOnRestart = true;
	}

	/**
	 * Every listener and Runnable is created once here and kept in a final field. removeCallbacks,
	 * removeHeartRateListener and unbindService only match the same object that was first posted
	 * or registered.
	 */
	protected WorkoutDisplayActivity(final String intentFilter) {
		// On a tap, finds the FlipperSwitchModel whose slotID matches the tapped view. It advances
		// the linked selection circle, sets the animation if there is one, and switches the view
		// through ViewUtils. Only the first match is used.
		flipperListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (flipperGroups != null) {
					ViewFlipper viewFlipper = (ViewFlipper) v;
					final int id = v.getId();
					for(FlipperSwitchModel fsm : flipperGroups) {
						if (fsm.slotID == id) {
							if(fsm.groupID != 0) {
								((SelectionCircleGroup) findViewById(fsm.groupID)).selectNext();
							}
							if(fsm.animationID != 0) {
								viewFlipper.setAnimation(AnimationUtils.loadAnimation(WorkoutDisplayActivity.this, fsm.animationID));
							}
							ViewUtils.safelySwitchView(viewFlipper, flippers);
							break;
						}
					}
				}
			}
		};
		
		this.intentFilter = intentFilter;
		this.hrValues = new IterableHashMap<Integer, CharSequence>(2);
		
		// Confirms ending the workout. If the service reports that the workout ended, it shows the
		// save progress, computes calories and asks the service to save; the onSaved callback
		// later closes the activity. Otherwise it calls finish straight away.
		endWorkoutYes = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Locks the live key so key presses during ending and saving do nothing in
				// onLiveKey.
				lockLiveKey = true;
				
				tryReleaseWakeLock(); 
				
				endOnRestart = false;
				boolean ending = false;
				// With no bound service, or when endWorkout returns false, ending stays false and
				// the activity just finishes below.
				if(mWorkoutService != null && mWorkoutService.endWorkout() == true) {
					ending = true;
				}
				
				// The selected track is attached to the current workout before the save starts, so
				// the saved record includes it.
				if (isTrackSet) {
					CurrentWorkout.attachTrackToInstance(
							TrackController.getTrackById(trackId, WorkoutDisplayActivity.this));
				}
				
				if (ending) {
                    safelyShowDialog(WorkoutDisplayActivity.SAVE_WORKOUT);
	        		if (mWorkout != null) {
	        			mWorkout.calculateCalories();
	         		}
	        		mWorkoutService.saveWorkout();

                    Settings.setWorkoutInProgress(WorkoutDisplayActivity.this, false);
				} else {
					finish();
				}
			}
		};
		// Declining clears endOnRestart so the next onStart does not ask again.
		endWorkoutNo = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endOnRestart = false;
				dialog.dismiss();
			}
		};
		
		// Only the READY state is handled; any other state is ignored here and is not forwarded to
		// onWorkoutStateChanged.
		mWorkoutCallback = new WorkoutService.ICallback() {
			@Override
			public void stateChanged(final WorkoutState ws) {
				if (ws == WorkoutState.READY) {
					Log.i("Workout service", "Ready GPS");
					// In demo mode neither the GPS progress dialog nor the poor-signal timer was
					// set up in onServiceConnected, so there is nothing to remove.
					if (!isDemo()) {
						// Removing the pending check here means the poor-signal dialog appears
						// only if no READY arrives within the delay.
						gpsSignalHandler.removeCallbacks(poorGpsSignal);
						safelyDismissDialog(POOR_GPS_DIALOG);
						safelyDismissDialog(INITIALIZE_GPS);
					}
					// signalFix makes the start-prompt setup run only on the first READY; later
					// READY states still refresh the status text and the fix time.
					if (!signalFix) {
						signalFix = true;
						if (hasJerry) {
							jerryCanvas.killAnimation();
							// With auto start the prompt is not drawn. A live-key press then calls
							// killAutostart instead of startWorkout.
							if (!isAutoStart) {
								jerryCanvas.setStartPrompt(true);
								Kramer.setCanvas(jerryCanvas, WorkoutDisplayActivity.this);
								jerryCanvas.draw();
								JerryCanvas.sendImageOnce();
							}
						}
					}
					Toast.makeText(WorkoutDisplayActivity.this, R.string.GPS_initilized, Toast.LENGTH_SHORT).show();
					// Counts as a fresh fix, so the next status-light update shows the "on" image.
					timeOfLastFix = System.currentTimeMillis();
					((TextView) findViewById(R.id.workoutStatus)).setTextColor(Color.GREEN);
					((TextView) findViewById(R.id.workoutStatus)).setText(getString(R.string.ready));
					onWorkoutStateChanged(ws);
				}
			}
		};
		
		// When connected, it registers the state callback, initializes GPS for the activity type
		// and user, and adds the workout listener and the HR listeners. It then wakes any thread
		// waiting in startWorkout and finally calls the subclass hook.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mWorkoutService = ((WorkoutService.WorkoutBinder) service).getService();
				mWorkoutService.registerCallback(mWorkoutCallback);
				
				try {
					// If the existing workout data cannot be read, the error is logged and the HR
					// listeners below are not registered. The notify and the GPS dialog still run.
					mWorkoutService.initializeGPS(mActivityType, user);
					mWorkoutService.addWorkoutListener(mWorkoutListener);
					if (Settings.isHREnabled(WorkoutDisplayActivity.this)) {
						mWorkoutService.addHrmConnectedListener(new Runnable() {
							@Override
							public void run() {
								// Toast needs a Looper on the calling thread. Looper.prepare
								// throws a RuntimeException when the thread already has one, and
								// that case is only logged.
								try {
									Looper.prepare();
								} catch (RuntimeException e) {
									Log.w(TAG, "Looper for HRM connection status already exists on this thread");
								}
								Toast.makeText(WorkoutDisplayActivity.this, R.string.hrm_connected, Toast.LENGTH_LONG).show();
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
								Toast.makeText(WorkoutDisplayActivity.this, R.string.hrm_disconnected, Toast.LENGTH_LONG).show();
							}
						});
						mWorkoutService.addHeartRateListener(hrListener);
					}
				} catch (DataRetrievalException e) {
					Log.e(TAG, "Could not retrieve existing workout data", e);
				}
				
				// Pairs with the wait in startWorkout, which waits on this same activity object
				// while mWorkoutService is still null.
				synchronized(WorkoutDisplayActivity.this) { //Unblock main thread on startWorkout
					WorkoutDisplayActivity.this.notify();
				}
				
				if (!isDemo()) {
					safelyShowDialog(INITIALIZE_GPS);
					// 3 * 30 * 1000 = 90,000 ms.
					gpsSignalHandler.postDelayed(poorGpsSignal, 3 * 30 * 1000); // 1:30
				}
				
				onWorkoutServiceConnected();
			}
			
	    	@Override
			public void onServiceDisconnected(final ComponentName name) {}
		};
		
		// Does nothing while the activity is finishing, so the dialog is not shown on a closing
		// screen.
		poorGpsSignal = new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					safelyShowDialog(POOR_GPS_DIALOG);
				}
			}
		};

		// Ignored while hrEnabled is false. Zone progress is scaled to a percentage, for example
		// 0.42 from getZoneProgressbar becomes 42. The view updates are posted to hrHandler, and
		// the subclass hook then runs on the caller's thread.
		hrListener = new OnHeartRateChangedListener() {
			@Override
			public void onValueChanged(final Integer heartRate, final boolean isInWarningZone, final Status status) {
				if (hrEnabled) {
					final String newValue = HeartBeatController.heartRateToString(heartRate);
					// A null heart rate leaves the previous zone status and zone text unchanged.
					if (hrZoneCalc != null && heartRate != null) {
						hrZoneStatus = (int) Math.round(hrZoneCalc.getZoneProgressbar(heartRate) * 100.0);
						hrZoneStr = hrZoneCalc.getZoneString(heartRate);
					}
					// hrHandler is created in onCreate, so this Runnable runs on the thread that
					// ran onCreate. The listener is registered only after that point.
					hrHandler.post(new Runnable() {
						@Override
						public void run() {
							hrValues.clear();
							hrValues.put(R.id.heartRate, newValue);
							setStatsViewColor(R.id.heartRate, isInWarningZone);
							// Picks up the current workout from the service the first time it is
							// available.
							if (mWorkout == null && mWorkoutService != null &&
									mWorkoutService.getCurrentWorkout() != null) {
								mWorkout = mWorkoutService.getCurrentWorkout().workout;
							}
							if (mWorkout != null) {
								// The average is rounded to an int, for example 141.6 becomes 142.
								hrValues.put(R.id.avg_heartRate, HeartBeatController.heartRateToString((int) Math.round(mWorkout.getLiveAvgHeartrate())));
							}
							setStatsViewValue(hrValues);
							if (hasJerry) {
								jerryCanvas.updateData();
							}
						}
					});
					onHeartRateValueChanged(heartRate, isInWarningZone, status);
				}
			}
		};	
		
		// Cancelling the GPS progress dialog, or answering no in the poor-signal dialog, closes
		// the activity.
		mGpsCanceled = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		};
		
		// Used when a goal time is set. The elapsed time is recomputed from the clock instead of
		// adding ticks, so late ticks do not drift. For example, start 1,000,000, now 1,065,500
		// and pauses 5,000 give 60,500 ms, so seconds is 60.
		mUpdateTimeTaskWithGoalSet = new Runnable() {

			@Override
			public void run() {
				long start = mStartTime;
				mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
				seconds = (int) (mRunningTotal / 1000);
				
		        if (!mWorkoutPaused)
		        	updateTime(true);
		        
		        // Reschedules only while goalTime is not negative; otherwise this tick is the last
		        // one.
		        if (goalTime >= 0) 
		        	timeHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
		        
		        updateGPSStatusLight();
		        updateScreen();
		        if (hasJerry) {
		        	jerryCanvas.updateData();
		        }
			}
		};
		
		// Used without a goal time. It reposts itself before doing any work, so ticks go on about
		// once a second until removeCallbacks in onPaused, finish, onDestroy or startWorkout
		// removes them.
		mUpdateTimeTaskNoGoalSet = new Runnable() {

			@Override
			public void run() {
				
				long start = mStartTime;
				mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
				seconds = (int) (mRunningTotal / 1000);
				
		        timeHandler.postDelayed(this, 1000);

		        // While paused, the time display is not updated, but the status light, the screen
		        // and the canvas still refresh.
		        if (!mWorkoutPaused)
		        	updateTime(false);
		        
		        updateGPSStatusLight();
		        updateScreen();
		        if (hasJerry) {
		        	jerryCanvas.updateData();
		        }
			}
		};
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// All setup depends on initAndCheck returning true. The flipper lookup below finds views
		// only if the layout is already set by then.
		super.onCreate(savedInstanceState);
		if (initAndCheck()) {
			hasJerry = Kramer.hasJerry(this);
			if (hasJerry) {
				try {
					// A GoalStartCanvas subclass that maps external-screen buttons to workout
					// actions. Once started: RIGHT and LEFT change screens, a long DOWN pauses a
					// running workout and a long UP resumes a paused one. Before the start, a long
					// UP starts the workout, but only without auto start and with a connected
					// service.
					jerryCanvas = new GoalStartCanvas(getApplicationContext()) {
						@Override
						public void buttonPress(ExternalScreenController.Action action, boolean doublepress,
								boolean longpress) {
							if (WorkoutDisplayActivity.this.mWorkoutStarted) {
								if (action == ExternalScreenController.Action.RIGHT) {
									nextScreen();
								} else if (action == ExternalScreenController.Action.LEFT) {
									previousScreen();
								} else if (longpress) {
									if (action == ExternalScreenController.Action.DOWN
											&& !WorkoutDisplayActivity.this.mWorkoutPaused) {
										// Actions are posted to jerryHandler, created in onCreate,
										// so pause, resume and start run on that thread rather
										// than in the button callback.
										WorkoutDisplayActivity.this.jerryHandler.post(new Thread() {
											@Override
											public void run() {
												WorkoutDisplayActivity.this.pauseWorkout();
											}
										});
										vibrate(80);
									} else if (action == ExternalScreenController.Action.UP
											&& WorkoutDisplayActivity.this.mWorkoutPaused) {
										WorkoutDisplayActivity.this.jerryHandler.post(new Thread() {
											@Override
											public void run() {
												WorkoutDisplayActivity.this.continueWorkout();
											}
										});
										vibrate(80);
									}
								}
							} else if (!WorkoutDisplayActivity.this.isAutoStart && longpress
									&& WorkoutDisplayActivity.this.mWorkoutService != null
									&& action == ExternalScreenController.Action.UP) {
								WorkoutDisplayActivity.this.jerryHandler.post(new Thread() {
									@Override
									public void run() {
										WorkoutDisplayActivity.this.startWorkout();
									}
								});
								vibrate(80);
							}
							draw();
							sendImage();
						}

						@Override
						public void updateData() {
							// Copies the values shown in the stats boxes into the static helper
							// classes used for drawing. The boxes must hold non-null value and
							// unit text. The subclass hook runs even before the start.
							if (WorkoutDisplayActivity.this.mWorkoutStarted) {
								WorkoutFlow.setPause(WorkoutDisplayActivity.this.mWorkoutPaused);
								Speed.setAverageSpeed(((SmallInfoDataBox) WorkoutDisplayActivity.this.findViewById(R.id.averageSpeed))
										.getValue().toString());
								SmallInfoDataBox altitude = (SmallInfoDataBox) WorkoutDisplayActivity.this.findViewById(R.id.altitude);
								Altitude.setAltitude(altitude.getValue().toString());
								Altitude.setClimb(((SmallInfoDataBox) WorkoutDisplayActivity.this.findViewById(R.id.climb))
										.getValue().toString());
								Altitude.setUnit(altitude.getUnit().toString());
								SmallInfoDataBox hr = (SmallInfoDataBox) WorkoutDisplayActivity.this.findViewById(R.id.heartRate);
								SmallInfoDataBox calories = (SmallInfoDataBox) WorkoutDisplayActivity.this.findViewById(R.id.calories);
								Calories.setCaloriesValue(calories.getValue().toString());
								HR.setHrValue(hr.getValue().toString());
								Calories.setCaloriesUnit(calories.getUnit().toString());
								HR.setUnit(hr.getUnit().toString());
								WorkoutFlow.setHrProgressText(WorkoutDisplayActivity.this.hrZoneStr);
								WorkoutFlow.setPause(WorkoutDisplayActivity.this.mWorkoutPaused);
								WorkoutFlow.setHrBarMode(WorkoutDisplayActivity.this.hrBar);
								draw();
							}
							WorkoutDisplayActivity.this.updateJerryData();
						}
					};
				} catch (OutOfMemoryError e) {
					Log.w(TAG, "Could not initialize LiveView canvas", e);
				}
			}
			hasJerry = jerryCanvas != null;
			
			Bundle extras = getIntent().getExtras();
			// Missing extras take the defaults given here: no goal, no track, goal type 0.
			isGoalSet = extras.getBoolean("from_goal", false);
			isTrackSet = extras.getBoolean("from_track", false);
			goalType = extras.getInt("goalType", 0);
			if (isTrackSet) {
				trackId = extras.getLong("trackId");
			}
			long resumeID = -1L;
			timeHandler = new Handler();
			gpsSignalHandler = new Handler();
			// The "orientation" extra wins. Without it, the current orientation is kept and
			// reapplied in onRestart.
			portrait = extras.getBoolean("orientation",
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			int msd = Settings.getInstance().getMetricDistance(this);
			isAutoStart = Settings.getInstance().getAutoStart(this);
			goalDistance = extras.getDouble("distance", 0.0);
			// goalTime and goalTotalTime start from the same "time" extra. goalTotalTime is the
			// value exposed to subclasses, and goalTime decides which timer Runnable is used.
			goalTime = goalTotalTime = extras.getInt("time", 0);
			goalCalories = extras.getInt("calories", 0);
			goalAverageSpeed = extras.getDouble("averageSpeed", 0.0);
			user = UserInfoController.getInstance(getApplicationContext()).getUserInfo();
			
			ArrayList<ViewFlipper> tempFlippers = new ArrayList<ViewFlipper>();
			int[] flipperIds = {R.id.leftFlipper, R.id.rightFlipper, R.id.lowerLeftFlipper, R.id.lowerRightFlipper};
			for (int flipperId : flipperIds) {
				View v = findViewById(flipperId);
				if (v != null) {
					ViewFlipper toAdd = (ViewFlipper) v;
					// Each flipper first shows the child whose index is its own position (0, 1, 2,
					// 3), so the slots start on different stats.
					toAdd.setDisplayedChild(tempFlippers.size());
					tempFlippers.add(toAdd);
					toAdd.setOnClickListener(flipperListener);
				}
			}
			flippers = new ViewFlipper[tempFlippers.size()];
			tempFlippers.toArray(flippers);
			// restore the last displayed child of each flipper
			for (int i = 0; i < flippers.length; i++) {
				Integer state = Settings.getStatsViewState(this, i);
				if (state != null) {
					flippers[i].setDisplayedChild(state);
				} else {
					ViewUtils.safelySwitchView(flippers[i], i, flippers);
				}
			}
			flipperGroups = flipperSetup();
			
			// A metric setting of 0 uses the altitude unit from the resources; any other value
			// shows feet.
			if (msd == 0) {
				setStatsViewUnit(R.id.altitude, getString(R.string.altitude_measure_unit));
				setStatsViewUnit(R.id.climb, getString(R.string.altitude_measure_unit));
			} else {
				setStatsViewUnit(R.id.altitude, "ft");
				setStatsViewUnit(R.id.climb, "ft");
			}
			jerryHandler = new Handler();
			if (Settings.isHREnabled(this)) {
				// Uses the user's maximum heart rate when user info exists; otherwise the
				// calculator is built from the context alone.
				hrZoneCalc = user != null ? new HRZoneCalculator(getApplicationContext(), user.getMaxHr())
						: new HRZoneCalculator(getApplicationContext());
			}
			
			mActivityType = extras.getInt("wt", 0);
			if (mActivityType == 0) {
				// no activity type given, so an existing workout is being resumed
				WorkoutsController controller = WorkoutsController.getInstance(getApplicationContext());
				// The resumed workout's totalTime is in seconds, for example 600 becomes 600,000
				// ms. mPauseTime starts as the wall-clock gap since that workout ended.
				resumeID = extras.getLong("resuming");
				Workout originalWorkout = controller.getWorkoutById(resumeID);
				if (originalWorkout != null) {
					mActivityType = originalWorkout.mActivityType;
					resumedTime = originalWorkout.totalTime * 1000L;
					mPauseTime = System.currentTimeMillis() - originalWorkout.endTime;
					resumed = true;
				} else {
					// When the workout is not found, mActivityType stays 0, so the block below is
					// skipped as well.
					finish();
				}
			}
			
			if (mActivityType != 0) {
				// Reacts to WorkoutService events. Pause and resume keep the timer Runnables, the
				// status text, the ANT+ protocols and the menu in step with the service.
				mWorkoutListener = new IWorkoutListener() {
					@Override
					public void onStateChanged(CurrentWorkout workout) {
						// Any state change counts as recent location activity for the status
						// light.
						timeOfLastFix = System.currentTimeMillis();
					}

					@Override
					public void onAutoSaved(CurrentWorkout workout) {
						// Attaches the track again on each autosave and remembers the autosaved
						// workout ID in Settings.
						if (isTrackSet) {
							CurrentWorkout.attachTrackToInstance(
									TrackController.getTrackById(trackId, WorkoutDisplayActivity.this));
						}
						Settings.setLastAutosavedWorkoutID(WorkoutDisplayActivity.this, workout.workout.id);
						Log.i("Workout", String.format("Autosaved [%s]", workout.workout.id));
					}

					@Override
					public void onSaved(CurrentWorkout workout) {
						Log.i("Workout", "Saved [" + workout.workout.id + "]");
						mWorkout = workout.workout;
						safelyDismissDialog(SAVE_WORKOUT);
						Settings.setWorkoutInProgress(WorkoutDisplayActivity.this, false);
						finish();
					}

					// Offers a retry. Yes shows the save progress again and resaves; no clears the
					// in-progress flag and closes without a saved workout.
					@Override
					public void onSaveError(int errorId) {
						safelyDismissDialog(SAVE_WORKOUT);

						safelyShowDialog(new Builder(WorkoutDisplayActivity.this)
								.setTitle(R.string.error)
								.setMessage(getString(R.string.cant_save_workout, errorId))
								.setPositiveButton(R.string.yes, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										safelyShowDialog(SAVE_WORKOUT);
										mWorkoutService.saveWorkout();
									}
								}).setNegativeButton(R.string.no, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										Settings.setWorkoutInProgress(WorkoutDisplayActivity.this, false);
										finish();
									}
								}).create()
						);
					}

					@Override
					public void onAutoPaused(CurrentWorkout workout) {
						pauseWorkout();
					}

					@Override
					public void onAutoResumed(CurrentWorkout workout) {
						continueWorkout();
						onWorkoutAutoResumed();
					}

					@Override
					public void onPaused() {
						Log.i("Workout", "Pausing workout");
						AntPlusProtocol.setAllProtocolsEnabled(false);
						
						TextView t = (TextView) findViewById(R.id.workoutStatus);
						t.setTextColor(Color.RED);
						t.setText(R.string.paused);
						mWorkoutPaused = true;
						// Records the start of the pause on the elapsedRealtime clock; onResumed
						// measures the pause from this value.
						mPauseTime = SystemClock.elapsedRealtime();
						// Removes whichever Runnable startWorkout chose, using the same goal-time
						// condition.
						if (isGoalSet && goalTime > 0)
							timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
						else
							timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
						
						onWorkoutPaused();
						if (hasJerry) {
							jerryCanvas.updateData();
						}	
						
						// The menu exists only after onCreateOptionsMenu. While paused, stop is
						// enabled and pause is disabled.
						if (optionsMenu != null) {
							optionsMenu.findItem(R.id.pause_in_menu).setEnabled(false);
							optionsMenu.findItem(R.id.continue_in_menu).setEnabled(true);
							optionsMenu.findItem(R.id.stop_in_menu).setEnabled(true);
						}
					}
					
					@Override
					public void onResumed() {
						Log.i("Workout", "Resuming workout");
						TextView t = (TextView) findViewById(R.id.workoutStatus);
						t.setTextColor(Color.WHITE);
						t.setText(R.string.in_progress);
						
						AntPlusProtocol.setAllProtocolsEnabled(true);
						// Adds the length of this pause: paused at 100,000 and resumed at 130,000
						// adds 30,000 ms, which keeps the pause out of the running time.
						mPauseTotal += SystemClock.elapsedRealtime() - mPauseTime;
						mPauseTime = SystemClock.elapsedRealtime();
						// Restarts the same Runnable that startWorkout chose, one second from now.
						if (isGoalSet && goalTime > 0)
							timeHandler.postAtTime(mUpdateTimeTaskWithGoalSet, 
							        SystemClock.uptimeMillis() + 1000);
						else 
							timeHandler.postAtTime(mUpdateTimeTaskNoGoalSet, 
							        SystemClock.uptimeMillis() + 1000);
						
						mWorkoutPaused = false;
						
						if (hasJerry) {
							jerryCanvas.updateData();
						}
						
						onWorkoutResumed();
					}

					@Override
					public void onCadenceSensorReconnected(AntPlusCadenceProtocol sensor) {

					}

					@Override
					public void onSpeedSensorReconnected(AntPlusSpeedProtocol sensor) {

					}

					@Override
					public void onSpeedCadenceSensorReconnected(AntPlusCombinedProtocol sensor) {

					}

					@Override
					public void onStridesSensorReconnected(AntPlusSDMProtocol sensor) {

					}
				};

				// Must exist before the service connects, because hrListener posts to it.
				hrHandler = new Handler();
				
				// Sets the pause, continue and stop items from the service's pause state when both
				// the menu and the service exist.
				if (optionsMenu != null && mWorkoutService != null) {
					if (mWorkoutService.isPaused()) {
						optionsMenu.findItem(R.id.pause_in_menu).setEnabled(false);
						optionsMenu.findItem(R.id.continue_in_menu).setEnabled(true);
						optionsMenu.findItem(R.id.stop_in_menu).setEnabled(true);
					} else {
						optionsMenu.findItem(R.id.pause_in_menu).setEnabled(true);
						optionsMenu.findItem(R.id.continue_in_menu).setEnabled(false);
						optionsMenu.findItem(R.id.stop_in_menu).setEnabled(false);
					}
				}
				
				// Each sensor block runs only when its flag is set. If the ANT+ radio service is
				// missing, the flag is cleared and the sensor is not used. The change callbacks
				// write the value, or "N/A", into the cadence box, or pass the speed to
				// onSensorSpeedChanged.
				if (cadenceView) {
					try {
						cadenceProtocol = AntPlusCadenceProtocol.getInstance(getApplicationContext());
						cadenceProtocol.setOnChange(new Runnable() {
							@Override
							public void run() {
								setStatsViewValue(R.id.cadence, cadenceProtocol.getCadence() != null
										? String.valueOf(cadenceProtocol.getCadence()) : "N/A");
							}
						});
					} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
						cadenceView = false;
						Log.e(TAG, "ANT+ Radio Service not installed", e);
					}
				}
				if (speedCadenceSensor) {
					try {
						speedCadenceProtocol = AntPlusCombinedProtocol.getInstance(getApplicationContext());
						speedCadenceProtocol.setOnChange(new Runnable() {
							@Override
							public void run() {
								setStatsViewValue(R.id.cadence, speedCadenceProtocol.getCadence() != null
										? String.valueOf(speedCadenceProtocol.getCadence()) : "N/A");
								onSensorSpeedChanged(speedCadenceProtocol.getSpeed());
							}
						});
					} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
						speedCadenceSensor = false;
						Log.e(TAG, "ANT+ Radio Service not installed", e);
					}
				}
				if (speedSensor) {
					try {
						speedProtocol = AntPlusSpeedProtocol.getInstance(getApplicationContext());
						speedProtocol.setOnChange(new Runnable() {
							@Override
							public void run() {
								onSensorSpeedChanged(speedProtocol.getSpeed());
							}
						});
					} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
						speedSensor = false;
						Log.e(TAG, "ANT+ Radio Service not installed", e);
					}
				}
				// Sensor protocols stay disabled until startWorkout enables them.
				AntPlusProtocol.setAllProtocolsEnabled(false);
				
				// The barometer is used only when the device has the sensor and the altitude
				// settings ask for it. Each reading shows the pressure with no decimals, for
				// example 1013.25 becomes "1013".
				hasAltitudeSensor = BarometricAltitudeController.hasSensor(this)
						&& AltitudeSettings.getInstance(this).useBarometer();
				if (hasAltitudeSensor) {
					altController = BarometricAltitudeController.getInstance(getApplicationContext());
					altController.registerListener(new BarometricAltitudeController.OnAltitudeChangedListener() {
						@Override
						public void onAltitudeChanged(double altitude, double pressure) {
							setStatsViewValue(R.id.pressure, String.format("%.0f", pressure));
						}
					});
				}
				
				// The same intent is used to start and to bind, so the service gets the goal type
				// and the source filter either way.
				Intent serviceIntent = new Intent(this, WorkoutService.class)
						.putExtra("goalType", goalType)
						.putExtra("sourcefilter", intentFilter);
				if (mWorkoutService == null) {
					// The resume ID is added only for a resumed workout; -1 means a new one.
					if (resumeID != -1L) {
						serviceIntent.putExtra("resuming", resumeID);
					}
					startService(serviceIntent);
				}
				if (mWorkoutService == null) {
					// BIND_AUTO_CREATE creates the service if it is not running; the connection
					// callback then fills mWorkoutService.
					bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
				}
				
				if (hasJerry) {
					WorkoutFlow.setActivityType(mActivityType);
					Kramer.setCanvas(jerryCanvas, this);
					jerryCanvas.draw();
					jerryCanvas.sendImage();
				}
			} else {
				finish();
			}
			// Set even when the activity is finishing, so onDestroy still unbinds and stops the
			// timers.
			workoutInProgress = true;
			hrEnabled = Settings.isHREnabled(this);
		}
	}

	/**
	 * Sets the view and the image resources used to show the GPS status.
	 * @param imageView the view showing the GPS status
	 * @param on image shown when the GPS signal is good
	 * @param low image shown when no recent fix was received
	 * @param off image shown when the GPS is disabled
	 */
	protected void setGPSStatusLight(final ImageView imageView, final int on, final int low, final int off) {		
		// Until a subclass calls this, gpsStatusLight is null and updateGPSStatusLight does
		// nothing.
		this.gpsStatusLight = imageView;
		gpsOnResource = on;
		gpsLowResource = low;
		gpsOffResource = off;
	}

	/**
	 * Only asks the service to pause; the UI changes happen when the service calls onPaused.
	 */
	private void pauseWorkout() {

        if(mWorkoutService != null) {
            mWorkoutService.pauseWorkout();
        } else {
            Log.e(TAG, "Attempted to pause a workout without an active workout service");
        }
	}

	/**
	 * Only asks the service to continue; the UI changes and timer restart happen in onResumed.
	 */
	private void continueWorkout() {
        if(mWorkoutService != null) {
            mWorkoutService.continueWorkout();
        } else {
            Log.e(TAG, "Attempted to resume a workout without an active workout service");
        }
	}

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = true;
		
		switch (keyCode) {
		// After the start, Back asks whether to end the workout instead of leaving the screen.
		case KeyEvent.KEYCODE_BACK:
			if (mWorkoutStarted) {
				safelyShowDialog(END_WORKOUT);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	@Override
	public synchronized boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.goal_start_menu, menu);
		this.optionsMenu = menu;
		return true;
	}
	
	@Override
	protected void onDestroy() {
        // Keyed to the static flag, which finish clears after it has already unbound and removed
        // the timers.
        if (workoutInProgress) {
            disconnectService();
            if (timeHandler != null){
                timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
                timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
            }
        }
		super.onDestroy();
	}
	
	@Override
	public synchronized boolean onPrepareOptionsMenu(final Menu menu) {
		// The map is enabled only after the start. Continue and stop are enabled only while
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
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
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
		case R.id.music_player_in_menu:
			startMusicPlayer();
			break;
		case R.id.map_in_menu:
			showMap();
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);

	}
	
	@Override
	public synchronized void finish() {
        // Order matters here. The timers are stopped before the service is unbound and stopped,
        // and the flipper positions are saved before the views go away.
        endOnRestart = false;

        if (timeHandler != null) {
            timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
            timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
        }
        if (flippers != null) {
            int[] viewFlipperStates = new int[flippers.length];
            // Saves each flipper's displayed child at its index, for onCreate to restore next
            // time.
            for(int i = flippers.length - 1; i >= 0; i--) {
                viewFlipperStates[i] = flippers[i].getDisplayedChild();
            }
            Settings.setStatsViewStates(this, viewFlipperStates);
        }
        // Restores the external screen's power mode and does a last data update with
        // averageProgress reset to 0.
        if(hasJerry) {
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

        workoutInProgress = false;

        // CANCELED when a goal was set but the workout never started, or when the workout was not
        // saved. After a saved workout it sets RESULT_FIRST_USER and opens WorkoutDetails with the
        // workout ID, the read-stats setting and whether it ended by live key.
        if (isGoalSet && !mWorkoutStarted) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            if (mWorkoutStarted && CurrentWorkout.getInstance().workout.isSaved) {
                setResult(Activity.RESULT_FIRST_USER);
                LanmeLin.setTableResetFlag();
                WorkoutDetails.setUploadOnCreateFlag();
                Intent i = new Intent(this, WorkoutDetails.class);
                i.putExtra("workoutId", CurrentWorkout.getInstance().workout.id);
                i.putExtra("read_stats", Settings.readStats(this) != 0);
                i.putExtra("postworkout", true);
                i.putExtra("LiveKey", endedOnLiveKey);
                startActivity(i);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            SetGoal.setWorkoutFinishedFlag();
        }

        // Closing the heart-rate connection runs on a separate thread, so finish does not wait for
        // it.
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
		
		super.onRestart();
		
		// Redraws the canvas on return if the external screen is still there. The orientation is
		// then locked to the one chosen in onCreate.
		if (Kramer.hasJerry(this) && hasJerry) {
            Kramer.setCanvas(jerryCanvas, this);
        	jerryCanvas.draw();
        	jerryCanvas.sendImage();
        }
		
		this.setRequestedOrientation(
				portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound. Catching it lets both
	 * finish and onDestroy call this without a throw.
	 */
	private void disconnectService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			// Service is not bound, so unbinding is not needed
		}
	}

	private void startMusicPlayer() {
		Settings.getMusicPlayer(this).start(this);
	}

	private void startWorkout() {
        // Keeps the screen bright during the workout when that setting is on; endWorkoutYes
        // releases the lock.
        if (Settings.getKeepScreenOn(this)) {
            acquireWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Workout");
        }
		// Waits on the activity monitor until onServiceConnected calls notify. If interrupted, it
		// logs and goes on.
		synchronized (this) {
			if (mWorkoutService == null) {
				Log.i(TAG, "Service not connected, waiting...");
				try {
					this.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "wait interrupted", e);
				}
			}
		}

		// Only the first call starts the workout in the service. Later calls, for example from
		// onStart, only reschedule the timer.
		final boolean firstStart = !mWorkoutStarted;
		if (firstStart) {
			mWorkoutService.startWorkout();
		}
		mWorkoutStarted = true;
		// The old callback is removed before posting, so repeated calls never leave two copies of
		// the Runnable ticking. The first tick runs after 100 ms.
		if (isGoalSet && goalTime > 0) {
			timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
			timeHandler.postDelayed(mUpdateTimeTaskWithGoalSet, 100);
		} else {
			timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
			timeHandler.postDelayed(mUpdateTimeTaskNoGoalSet, 100);
		}
		// On the first start, mStartTime is set to now. For a resumed workout, mStartTime is moved
		// back by the earlier running time so it counts
		// in the total. For example, 600,000 ms is subtracted for a workout that had 600 s. A
		// fresh workout starts with no paused time.
		if (firstStart) {
			mStartTime = SystemClock.elapsedRealtime();
			if (resumed) {
				mStartTime = mStartTime - (resumedTime);
			} else {
				mPauseTotal = 0;
			}
		}

		// Rebuilds the canvas helpers: Elapsed; Remaining with a goal; Difference only for a
		// complex goal; then Speed, Altitude, Calories and HR.
		if (hasJerry) {
			Canvas c = jerryCanvas.getCanvas();
			jerryCanvas.clearHelpers();
            jerryCanvas.addHelper(new Elapsed(this, c));
            if (isGoalSet) {
				jerryCanvas.addHelper(new Remaining(this, c));
                if (isComplexGoal) {
                    jerryCanvas.addHelper(new Difference(this, c));
                }
            }
            jerryCanvas.addHelper(new Speed(this, c));
            jerryCanvas.addHelper(new Altitude(this, c));
            jerryCanvas.addHelper(new Calories(this, c));
            jerryCanvas.addHelper(new HR(this, c));
            jerryCanvas.startWorkout();
            Kramer.setCanvas(jerryCanvas, this);
            jerryCanvas.draw();
            jerryCanvas.sendImage();
            jerryCanvas.killAnimation();
        }

        // Marks the workout as running in Settings and turns on the sensor protocols disabled in
        // onCreate. With a track, it opens the map at once.
        Settings.setWorkoutInProgress(this, true);
        AntPlusProtocol.setAllProtocolsEnabled(true);
        if (isTrackSet) {
            showMap();
        }
		onWorkoutStarted();
	}
	
	@SuppressWarnings("deprecation")
	private synchronized void showMap() {
		if (mWorkoutStarted == true) {

			try {
				Settings.getInstance().setPaceDisplay(this, paceView);
				Intent i = new Intent(this, LiveWorkoutMap.class);
				if (isTrackSet) {
					i.putExtra("trackId", trackId);
					i.putExtra("from_track", true);
				}
				i.putExtra("orientation", portrait);
                startActivity(i);
			} catch (NoClassDefFoundError e) {
				// the map classes may be missing on the device
				Log.e("WorkoutDisplayActivity", "Could not load map Activity", e);
				Toast.makeText(this, R.string.cant_load_map, Toast.LENGTH_SHORT).show();
			}
		} else {
			safelyShowDialog(CANT_DISPLAY_MAP_DIALOG);
		}
	}
	
	/**
	 * Reads the GPS setting off the UI thread and sets the image on it. With GPS on, a fix 7 s ago
	 * shows "on" and one 12 s ago shows "low". With GPS off, it shows "off".
	 */
	private void updateGPSStatusLight() {
		if (gpsStatusLight != null) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return Settings.isGpsEnabled(WorkoutDisplayActivity.this);
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if (result)
						gpsStatusLight.setImageResource((System.currentTimeMillis() - timeOfLastFix) < LOCATION_TIMEOUT ? gpsOnResource : gpsLowResource);
					else
						gpsStatusLight.setImageResource(gpsOffResource);
				}
			}.execute();
		}
	}
	
	@Override
	protected synchronized Dialog onCreateDialog(final int id) {
		Dialog d;
		switch (id) {
		case SAVE_WORKOUT:
			mSaveProgress = new ProgressDialog(this);
			mSaveProgress.setTitle(R.string.saving_workout_title);
			mSaveProgress.setMessage(getString(R.string.saving_workout_message));
			mSaveProgress.setIndeterminate(true);
			mSaveProgress.setCancelable(false);
			d = mSaveProgress;
			break;
		case END_WORKOUT:
			d = new AlertDialog.Builder(this)
			.setTitle(R.string.workout)
			.setMessage(R.string.end_workout)
			.setPositiveButton(R.string.yes, endWorkoutYes)
			.setNegativeButton(R.string.no, endWorkoutNo)
			.create();
			// Kept so onLiveKey can tell whether the end dialog is showing and answer it.
			endWorkoutDialog = (AlertDialog) d;
			break;
		case CANT_DISPLAY_MAP_DIALOG:
			d = new AlertDialog.Builder(this).
				setTitle(R.string.cant_show_map_title).
				setMessage(R.string.cant_show_map).
				setPositiveButton(R.string.ok, new SimpleDialogDismiss()).
				create();
			break;
		case INITIALIZE_GPS:
			initializeGpsDialog = new ProgressDialog(this);
			initializeGpsDialog.setTitle(R.string.initializingGPS_title);
			initializeGpsDialog.setMessage(getString(R.string.initializingGPS_message));
			initializeGpsDialog.setIndeterminate(true);
			initializeGpsDialog.setCancelable(true);
			initializeGpsDialog.setOnCancelListener(mGpsCanceled);
			d = initializeGpsDialog;
			break;
		case POOR_GPS_DIALOG:
			d = new AlertDialog.Builder(this)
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
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}
	
	protected boolean hasAltitudeSensor() {
		return hasAltitudeSensor;
	}
	
	/**
	 * Whole seconds of running time as of the last timer tick.
	 */
	protected int getElapsedGoalTime() {
		return seconds;
	}
	
	protected double getGoalDistance() {
		return goalDistance;
	}
	
	protected double getGoalCalories() {
		return goalCalories;
	}
	
	protected int getGoalTotalTime() {
		return goalTotalTime;
	}
	
	protected double getGoalAverageSpeed() {
		return goalAverageSpeed;
	}

	/**
	 * -1 until finish sets it to 0.
	 */
	protected int getGhostProgress() {
		return averageProgress;
	}
	
	/**
	 * Heart-rate zone progress as a percentage, from the last non-null heart rate.
	 */
	protected int getHeartRateZoneStatus() {
		return hrZoneStatus;
	}

	protected double getDifferenceInDistances() {
		return differenceAverageDistance;
	}
	
	protected void setDifferenceInDistances(final double difference) {
		this.differenceAverageDistance = difference;
	}

	/**
	 * Skipped until the service is connected. Otherwise it passes the service's current workout to
	 * the subclass on each timer tick.
	 */
	private void updateScreen() {
		if (mWorkoutService != null) {
			updateScreen(mWorkoutService.getCurrentWorkout());
		}
	}

	@Override
	protected synchronized void onLiveKey(final int key, boolean longPress) {
		super.onLiveKey(key, longPress);
		
		if (!lockLiveKey) {
			if (endWorkoutDialog != null && endWorkoutDialog.isShowing()) {
				if (longPress) {
					// Recorded so finish passes it to WorkoutDetails as the "LiveKey" extra.
					endedOnLiveKey = true;
					endWorkoutYes.onClick(endWorkoutDialog, 0); 
				}
				else endWorkoutNo.onClick(endWorkoutDialog, 0);
			} else if (mWorkoutStarted && mWorkoutService != null) {
				if (longPress) {
					if (mWorkoutPaused) {
						new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext()), getApplicationContext()).
						    playMessage(MessageType.LIVEKEY_END_WORKOUT);
						safelyShowDialog(END_WORKOUT);
					} else {
						pauseWorkout();
						new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext()), getApplicationContext()).
						    playMessage(MessageType.LIVEKEY_PAUSE_INSTRUCTIONS);
					}	
				} else {
					if (mWorkoutPaused) continueWorkout();
					else mWorkoutService.playVoiceNotification();
				}
			} else {
				if (longPress) {
					finish();
				} else if (signalFix) {
					if (isAutoStart) {
						killAutostart();
					} else {
						startWorkout();
					}
				}
			}
		} //end lockLiveKey check
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
		// Returning to a started workout restarts the timer through startWorkout; its first-start
		// guard keeps the service from being started twice.
		if (workoutInProgress && mWorkoutStarted) {
			startWorkout();
		}
		// setEndFlag was called while the screen was away, so the end dialog is shown now.
		if(endOnRestart) {
			safelyShowDialog(END_WORKOUT);
		}
	}
	
	
	/**
	 * Called at the end of each canvas data update, after the shared values are copied.
	 */
	protected abstract void updateJerryData();
	/**
	 * Called instead of startWorkout when the live key is pressed with auto start on.
	 */
	protected abstract void killAutostart();
	/**
	 * Called on each timer tick while not paused. The flag is true for the goal-time Runnable and
	 * false for the plain one.
	 */
	protected abstract void updateTime(boolean goalInTime);
	/**
	 * Receives the speed from the ANT+ speed sensor or the combined speed-cadence sensor; the
	 * value can be null.
	 */
	protected abstract void onSensorSpeedChanged(Double speed);

	/**
	 * Called at the end of onServiceConnected, after the GPS dialog and the poor-signal timer have
	 * been set up.
	 */
	protected abstract void onWorkoutServiceConnected();
	// State listener
	protected abstract void onWorkoutStateChanged(final WorkoutState ws);
	
	/**
	 * Called internally on startWorkout(), in case the related action (like starting a timer) is needed.
	 */
	protected abstract void onWorkoutStarted();
	/**
	 * Called internally when the workout is paused, in case the related action (like pausing the currently running timer) is needed.
	 */
	protected abstract void onWorkoutPaused();
	/**
	 * Called internally when the workout is resumed, in case the related action (like resuming a currently paused timer) is needed.
	 */
	protected abstract void onWorkoutResumed();
	/**
	 * Called internally when the workout is automatically resumed, in case the related action is needed.
	 */
	protected abstract void onWorkoutAutoResumed();
	// Heart listener
	protected abstract void onHeartRateValueChanged(final Integer heartRate, final boolean isInWarningZone, final Status status);
	// Screen management
	protected abstract boolean initAndCheck();
	/**
	 * Called on each timer tick with the service's current workout; the timer keeps ticking while
	 * paused.
	 */
	protected abstract void updateScreen(final CurrentWorkout workout);
	/**
	 * Called in onCreate after the flippers are collected and restored. A null list turns off
	 * flipper tap handling.
	 */
	protected abstract List<FlipperSwitchModel> flipperSetup();
}
