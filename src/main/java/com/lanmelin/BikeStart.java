/*
 * Runs one live bike workout on screen, from waiting for a GPS fix to saving the result, while
 * WorkoutService does the recording behind a bound binder. onCreate reads the intent extras (goal,
 * track, interval plan, resume id), then starts and binds the service. onServiceConnected
 * registers the listeners and wakes startWorkout, which waits in the background until the binder
 * is set. After the start, a one-second timer task, the ride listener and the speed, cadence and
 * heart-rate callbacks push values into four stat flippers, a goal, interval or heart-rate bar and
 * two speedometer needles. The same values are copied to an optional external-screen canvas.
 * finish() unbinds and stops the service, closes the sensor links and, for a saved workout, opens
 * WorkoutDetails.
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
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sportypal.view.animation.ReturnAnimation;
import com.sportypal.view.animation.SpeedometerAnimation;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.MusicController;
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
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.SystemUtils;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.util.WorkoutUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.SelectionCircleGroup;
import com.lanmelin.view.SmallInfoDataBox;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.ZoneBarBase;

import model.heartbeat.HRZoneCalculator;

/**
 * Keeps all UI state for the ride in fields that several callbacks share. The service owns the
 * workout itself, reached through mWorkoutService and CurrentWorkout, and this class only reads it
 * for display and sends it start, pause, continue, end and save calls.
 */
public class BikeStart extends SportyPalActivity implements View.OnClickListener {

    private static final String TAG = "BikeStart";

    /**
     * Passed to WorkoutService.initializeGPS and WorkoutFlow. It comes from extra "wt", where 0
     * means resume mode and is replaced by the stored workout's type; if it is still 0 after that,
     * the activity finishes.
     */
    private int mActivityType;

    /**
     * Ids handed to safelyShowDialog and safelyDismissDialog and switched on in onCreateDialog, so
     * each value must stay distinct from the others.
     */
    private static final int INITIALIZE_GPS = 2;
    private static final int PROGRESS_DIALOG = 4;
    private static final int SAVE_WORKOUT = 1;
    private static final int END_WORKOUT = 0;
    private static final int POOR_GPS_DIALOG = 14;
    private static final int CANT_DISPLAY_MAP_DIALOG = 10;

    /**
     * A fix older than this turns the status light yellow in updateGPSStatusLight. Fix times are
     * stamped on service READY and on every workout state change.
     */
    private static final long LOCATION_TIMEOUT = 1000 * 10; // ten seconds

    /**
     * Needle geometry in degrees: getSpeedAngle maps speed 0 to OFFSET_1 and a full-scale speed to
     * OFFSET_1 + MAX_ANGLE_1, that is -13 to 193.
     */
    private static final float MAX_ANGLE_1 = 206;
    private static final float OFFSET_1 = -13;

    /**
     * Rest angle for both needles, used by startSpeedometerAnimation and as the end of the start
     * sweep built in onCreate.
     */
    private static final float OFFSET_2 = -20;

    private IWorkoutListener mWorkoutListener;

    /**
     * The blue needle shows the current speed and the red needle follows it upward. The two angle
     * fields record where each needle last stopped, so that the next animation starts from that
     * point instead of jumping.
     */
    private SpeedometerAnimation mBlueAnimation, mRedAnimation;
    private ReturnAnimation mStartAnimation;
    private float mCurrentBlueAngle, mCurrentRedAngle;


    /**
     * All in SystemClock.elapsedRealtime milliseconds: running time is now minus mStartTime minus
     * mPauseTotal, and mPauseTime marks the start of the current pause.
     */
    private long mStartTime, mPauseTime, mPauseTotal, mRunningTotal;
    /**
     * Highest raw sensor speed seen so far. It only decides whether a sensor reading counts as a
     * new maximum for the red needle.
     */
    private double maxSpeed = 0;
    /**
     * Latest speed in unconverted units. Each display path multiplies it by
     * Units.KM_TO_MILES[msd].
     */
    private double spd;

    private WorkoutService mWorkoutService;

    /**
     * True only when an external screen exists and its canvas was actually built; every
     * jerryCanvas call is guarded by it.
     */
    private boolean hasJerry;

    private boolean mWorkoutPaused;

    private boolean mWorkoutStarted;

    private ImageView ivBlueArrow, ivRedArrow, ivSpeedometer;

    /**
     * Interval plan from the extras; the current* copies below hold what is left of the phase in
     * progress.
     */
    private int times;
    private double high, low, warmUp, coolDown;
    private int currentTimes;
    /**
     * For distance intervals updateIntervalDistance counts these down; for time intervals
     * updateIntervalTime recomputes them from seconds on every tick.
     */
    private double currentHigh, currentLow, currentWarmUp, currentCoolDown;
    /**
     * Distance-unit setting, used as the index into the Units arrays; 1 switches the labels to mi
     * and ft and picks the imperial dial image.
     */
    private int msd;
    /**
     * time counts down once per goal-timer tick from the "time" extra, while totalTime keeps that
     * value as the divisor for time percentages.
     */
    private int time, totalTime;
    /**
     * Whole seconds of running time, refreshed by each timer tick and read by the goal, interval
     * and expected-distance code.
     */
    private int seconds;
    /**
     * Auto-start countdown shown by updateAutoStart. The start button, the overlay and the
     * hardware key set it to 0 to cut the wait short.
     */
    private int counter = 8;
    private boolean isAutoStart, isTrackSet;
    /**
     * Sensor settings. Each flag is cleared when its protocol can't be obtained, so the rest of
     * the code then treats that sensor as absent.
     */
    private boolean speedSensor, cadenceView, speedCadenceView;
    /**
     * Number of extra trip pages: 1 for a goal and 2 for a complex goal. A click on tripViews
     * cycles through numberOfTripViews + 1 children.
     */
    private int numberOfTripViews;

    private AntPlusCadenceProtocol cadenceProtocol;
    private AntPlusCombinedProtocol speedCadenceProtocol;
    private AntPlusSpeedProtocol speedProtocol;
    /**
     * Latch for the second dial scale (Units.CURRENT_SPEED_MAX2); once set, nothing in the class
     * clears it.
     */
    private boolean isSetSpeedMode;

    private int intervalType;
    /**
     * Workout distance at the last distance-interval update, so that updateScreen feeds only the
     * increase since then into updateIntervalDistance.
     */
    private double intervalValue;
    /**
     * goalFinished stops further goal progress updates. goalMissed marks a complex goal whose
     * expected pace reached 100% before the real progress did.
     */
    private boolean goalFinished, isComplexGoal, isGoalSet;
    private boolean goalMissed;
    /**
     * The ride listener's own scale latch, kept separate from isSetSpeedMode, which the sensor
     * callbacks use.
     */
    private boolean isSpeedMode;
    private boolean isIntervalTraining;
    private int goalType;
    private int calories;
    private int numberOfStatsViews;

    /**
     * Four flippers that all hold the same set of stat boxes. setStatsValue and updateScreen write
     * into every flipper, so whichever page is showing stays current.
     */
    private ViewFlipper[] statsViews;

    private static final long RECONNECT_INTERVAL = 1000 * 60; //60 seconds
    private Handler timeHandler;      // Handler for stopwatch ui events
    private UserInfo user;

    private TextView tvTime;
    private TextBar progressBar;

    /**
     * Set when the goal timer's countdown reaches zero; it stops further decrements of time.
     */
    private boolean isComplexCalculatingFinished;
    /**
     * Expected percentage of a complex goal at the target pace. It is -1 until first computed, and
     * it is also set to 0 in finish() before the last external-screen update.
     */
    private int averageProgress = -1;
    /**
     * Sent to WorkoutDetails as "LiveKey" when the end dialog was confirmed with a long
     * hardware-key press.
     */
    private boolean endedOnLiveKey;
    /**
     * Set once ending has begun, so that onLiveKey ignores any further presses.
     */
    private boolean lockLiveKey;
    private IntervalState intervalState = IntervalState.WARMUP;
    /**
     * Last phase handed to intervalNotifications; it stays null until updateScreen first runs with
     * interval training on.
     */
    private IntervalState announcedState;
    private IntervalVoiceNotifications intervalNotifications;
    private ExternalScreenController externalScreen;

    /**
     * Called by the cadence protocol on each new reading. It writes the cadence into every stat
     * page, or "N/A" when the protocol has no value.
     */
    private Runnable onCadenceChanged = new Runnable() {

        @Override
        public void run() {
            setStatsValue(
                    R.id.cadence,
                    cadenceProtocol.getCadence() != null ? String
                            .valueOf(cadenceProtocol.getCadence()) : "N/A");

        }
    };
    /**
     * Callback for the combined speed and cadence sensor: it drives the speedometer from the
     * speed, when there is one, and then always refreshes the cadence box.
     */
    private Runnable onSpeedCadenceChanged = new Runnable() {

        @Override
        public void run() {
            Double speed = speedCadenceProtocol.getSpeed();
            if (speed != null) {
                spd = speed;
                // Compared before maxSpeed is raised, so a reading that sets a new maximum also
                // pulls the red needle along.
                boolean isMaxSpeed = (spd > maxSpeed) ? true : false;
                if (spd > maxSpeed) {
                    maxSpeed = spd;
                }
                // checkSpeedMode sets isSetSpeedMode itself when the converted speed first goes
                // above CURRENT_SPEED_MAX1[msd]. Testing the flag first lets the dial image swap
                // happen once, at that crossing.
                if (!isSetSpeedMode && checkSpeedMode(spd * Units.KM_TO_MILES[msd], msd)) {
                    if (msd == 0) {
                        ivSpeedometer.setImageResource(R.drawable.shkm);
                    } else {
                        ivSpeedometer.setImageResource(R.drawable.hsm);
                    }
                    isSetSpeedMode = true;
                }
                // The angle is computed from the speed in display units, so it matches the dial
                // image picked for msd.
                updateArrows(getSpeedAngle((float) (spd * Units.KM_TO_MILES[msd]), msd), isMaxSpeed);
            }
            setStatsValue(
                    R.id.cadence,
                    speedCadenceProtocol.getCadence() != null ? String
                            .valueOf(speedCadenceProtocol.getCadence()) : "N/A");
        }
    };


    /**
     * Same speedometer path as onSpeedCadenceChanged, for a speed-only sensor, with no cadence
     * box.
     */
    private Runnable onSpeedChanged = new Runnable() {

        @Override
        public void run() {
            if (speedProtocol.getSpeed() != null) {
                spd = speedProtocol.getSpeed();
                boolean isMaxSpeed = (spd > maxSpeed) ? true : false;
                if (spd > maxSpeed) {
                    maxSpeed = spd;
                }
                if (!isSetSpeedMode && checkSpeedMode(spd * Units.KM_TO_MILES[msd], msd)) {
                    if (msd == 0) {
                        ivSpeedometer.setImageResource(R.drawable.shkm);
                    } else {
                        ivSpeedometer.setImageResource(R.drawable.hsm);
                    }
                    isSetSpeedMode = true;
                }
                updateArrows(getSpeedAngle((float) (spd * Units.KM_TO_MILES[msd]), msd), isMaxSpeed);
            }
        }
    };

    /**
     * Linear speed-to-angle mapping: with a scale maximum M, a speed of M/2 gives -13 + 103 = 90
     * degrees, and a speed of M gives 193. After the latch flips, the larger MAX2 scale is used.
     */
    private float getSpeedAngle(float speed, int msd) {
        return OFFSET_1 + (speed * MAX_ANGLE_1)
                / (isSetSpeedMode ? Units.CURRENT_SPEED_MAX2[msd]
                        : Units.CURRENT_SPEED_MAX1[msd]);
    }

    /**
     * One-way latch: it returns false while the speed is at or below the first scale's maximum,
     * and returns true at the crossing and on every call after that, whatever the speed.
     */
    private boolean checkSpeedMode(double speed, int msd) {
        if (!isSetSpeedMode) {
            if (speed > Units.CURRENT_SPEED_MAX1[msd]) {
                isSetSpeedMode = true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the volume keys adjust the stream the voice player speaks on.
        setVolumeControlStream(TextToSpeechVoicePlayer.getInstance(getApplicationContext())
                .getStreamId());

        // If the layout can't be set, the whole setup is skipped.
        if (safelySetContentView(R.layout.active_biking)) {

            mBlueAnimation = new SpeedometerAnimation();
            mRedAnimation = new SpeedometerAnimation();
            // Blue-needle sweep that startWorkout plays when the ride begins.
            mStartAnimation = new ReturnAnimation(MAX_ANGLE_1, OFFSET_2, 2000);

            Settings bmp = Settings.getInstance();
            isAutoStart = bmp.getAutoStart(this);

            speedSensor = bmp.isSpeedSensorEnabled(this);
            cadenceView = bmp.isCadenceSensorEnabled(this);
            speedCadenceView = bmp.isSpeedCadenceSensorEnabled(this);

            gpsStatusLight = (ImageView) findViewById(R.id.gps_status);
            gpsStatusLight.setOnClickListener(this);
            // The external screen is optional; when there is none, hasJerry stays false and no
            // canvas is built.
            externalScreen = ExternalScreenController
                    .getInstance(getApplicationContext());
            hasJerry = externalScreen.hasExternalScreen();
            if (hasJerry) {
                try {
                    // Canvas for the external screen. Its buttonPress turns hardware buttons into
                    // workout actions, and its updateData copies the phone's current display
                    // values into the static helper classes before each redraw.
                    jerryCanvas = new GoalStartCanvas(getApplicationContext()) {

                        // After the start, RIGHT and LEFT page the external screen, a long DOWN
                        // pauses a running workout and a long UP continues a paused one. Before
                        // the start, only a long UP does anything, and only without auto-start.
                        public void buttonPress(ExternalScreenController.Action action,
                                                boolean doublepress, boolean longpress) {

                            if (mWorkoutStarted) {
                                if (action == ExternalScreenController.Action.RIGHT) {
                                    nextScreen();
                                } else if (action == ExternalScreenController.Action.LEFT) {
                                    previousScreen();
                                } else if (longpress) {
                                    if (action == ExternalScreenController.Action.DOWN
                                            && !mWorkoutPaused) {
                                        // Handler.post only calls run() on this Thread object, so
                                        // pauseWorkout runs on jerryHandler's looper thread and no
                                        // separate thread is started.
                                        jerryHandler.post(new Thread() {

                                            @Override
                                            public void run() {
                                                pauseWorkout();

                                            }
                                        });
                                        vibrate(80);
                                    } else if ((action == ExternalScreenController.Action.UP)
                                            && mWorkoutPaused) {
                                        jerryHandler.post(new Thread() {

                                            @Override
                                            public void run() {
                                                continueWorkout();

                                            }
                                        });
                                        vibrate(80);
                                    }
                                }
                            } else {
                                if (!isAutoStart) {

                                    if (longpress) {
                                        if (action == ExternalScreenController.Action.UP) {
                                            jerryHandler.post(new Thread() {

                                                @Override
                                                public void run() {
                                                    startWorkout();

                                                }
                                            });
                                            vibrate(80);
                                        }
                                    }
                                }
                            }
                            // Redraws and sends after every press, including presses that matched
                            // no action.
                            draw();
                            sendImage();
                        }

                        @Override
                        public void updateData() {
                            Speed.displayPace(false);
                            if (mWorkoutStarted) {

                                WorkoutFlow.setPause(mWorkoutPaused);
                                WorkoutFlow.setProgressText(progressBar.getText());
                                WorkoutFlow.setProgress(progressBar.getGreenLineProgress());
                                WorkoutFlow.setHrProgressText(hrZoneStr);
                                WorkoutFlow.setHrProgress(zoneBar.getProgress());
                                WorkoutFlow.setPause(mWorkoutPaused);
                                WorkoutFlow.setHrBarMode(hrBar);
                                Elapsed.setDistanceValue(((TextView)findViewById(R.id.totalDistance)).getText().toString());
                                Elapsed.setTimeValue(tvTime.getText().toString());
                                Elapsed.setDistanceUnit(((TextView)findViewById(R.id.tvTotalDistanceUnit)).getText().toString());
                                if (isGoalSet && isComplexGoal) {
                                }
                                // Current speed is formatted from spd converted to display units
                                // with one decimal place.
                                Speed.setCurrentSpeed(String.format("%.1f", spd * Units.KM_TO_MILES[msd]));
                                Speed.setAverageSpeed(((SmallInfoDataBox) findViewById(R.id.averageSpeed)).getValue().toString());
                                SmallInfoDataBox box = (SmallInfoDataBox) findViewById(R.id.altitude);
                                Altitude.setAltitude(box.getValue().toString());
                                Altitude.setClimb(((SmallInfoDataBox) findViewById(R.id.climb)).getValue().toString());
                                Altitude.setUnit(box.getUnit().toString());
                                SmallInfoDataBox hr = (SmallInfoDataBox) findViewById(R.id.heartRate);
                                SmallInfoDataBox cal = (SmallInfoDataBox) findViewById(R.id.calories);
                                Calories.setCaloriesValue(cal.getValue().toString());
                                HR.setHrValue(hr.getValue().toString());
                                Calories.setCaloriesUnit(cal.getUnit().toString());
                                HR.setUnit(hr.getUnit().toString());
                                WorkoutFlow.setProgressText(progressBar.getText());
                                WorkoutFlow.setProgress(progressBar.getGreenLineProgress());
                                WorkoutFlow.setHrProgressText(hrZoneStr);
                                WorkoutFlow.setHrProgress(zoneBar.getProgress());
                                WorkoutFlow.setPause(mWorkoutPaused);
                                WorkoutFlow.setHrBarMode(hrBar);
                                // Cadence and strides come from the first stat flipper. A missing
                                // view is reported by getStatsValue as an IllegalStateException
                                // and only logged here, so the rest of the frame is still drawn.
                                try {
                                    CadenceStrides.setCadence(getStatsValue(R.id.cadence));
                                    CadenceStrides.setCadenceUnit(getStatsUnit(R.id.cadence));
                                    CadenceStrides.setStrides(getStatsValue(R.id.strides));
                                } catch(IllegalStateException e) {
                                    Log.e(TAG, "Could not update cadence/strides view on LiveView/SmartWatch", e);
                                }
                                draw();
                                sendImage();
                            } else if (isAutoStart) {
                                setCountdown(counter);
                                draw();
                                sendImage();
                            }
                        }

                        // Reading statsViews[0] is enough because setStatsValue writes the same
                        // value into every flipper. A NullPointerException is rethrown as an
                        // IllegalStateException naming the first null link in the chain.
                        private String getStatsValue(int viewID) {
                            try {
                                return ((SmallInfoDataBox) statsViews[0].findViewById(viewID)).getValue().toString();
                            } catch(NullPointerException e) {
                                if(statsViews == null) {
                                    throw new IllegalStateException("statsViews array is null", e);
                                } else if(statsViews[0] == null) {
                                    throw new IllegalStateException("Stats views not initialized", e);
                                } else if(statsViews[0].findViewById(viewID) == null) {
                                    throw new IllegalStateException(viewID + " view not found", e);
                                } else if(((SmallInfoDataBox) statsViews[0].findViewById(viewID)).getValue() == null) {
                                    throw new IllegalStateException(viewID + " view returned null value", e);
                                }
                                throw new IllegalStateException(e);
                            }
                        }

                        // Same lookup and error reporting as getStatsValue, but for the box's unit
                        // text.
                        private String getStatsUnit(int viewID) {
                            try {
                                return ((SmallInfoDataBox) statsViews[0].findViewById(viewID)).getUnit().toString();
                            } catch(NullPointerException e) {
                                if(statsViews == null) {
                                    throw new IllegalStateException("statsViews array is null", e);
                                } else if(statsViews[0] == null) {
                                    throw new IllegalStateException("Stats views not initialized", e);
                                } else if(statsViews[0].findViewById(viewID) == null) {
                                    throw new IllegalStateException(viewID + " view not found", e);
                                } else if(((SmallInfoDataBox) statsViews[0].findViewById(viewID)).getUnit() == null) {
                                    throw new IllegalStateException(viewID + " view returned null unit", e);
                                }
                                throw new IllegalStateException(e);
                            }
                        }
                    };
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Could not initialize LiveView canvas", e);
                }
            }
            ViewFlipper vf1 = (ViewFlipper) findViewById(R.id.upper_left_stats);
            ViewFlipper vf2 = (ViewFlipper) findViewById(R.id.upper_right_stats);
            ViewFlipper vf3 = (ViewFlipper) findViewById(R.id.lower_left_stats);
            ViewFlipper vf4 = (ViewFlipper) findViewById(R.id.lower_right_stats);
            // Index 0 must be the upper-left flipper, because the canvas helpers read their values
            // from statsViews[0].
            statsViews = new ViewFlipper[]{vf1, vf2, vf3, vf4};
            // Child count of the first flipper is taken as the count for all four, and
            // changeStatsView cycles with it.
            numberOfStatsViews = vf1.getChildCount();
            findViewById(R.id.leftButton).setOnClickListener(this);
            findViewById(R.id.quitButton).setOnClickListener(this);
            findViewById(R.id.tripViews).setOnClickListener(this);
            ivBlueArrow = (ImageView) findViewById(R.id.ivBlueArrow);
            ivRedArrow = (ImageView) findViewById(R.id.ivRedArrow);
            ivSpeedometer = (ImageView) findViewById(R.id.ivSpeedoMeter);
            tvTime = (TextView) findViewById(R.id.totalTime);
            progressBar = (TextBar) findViewById(R.id.progressBar);
            zoneBar = (ZoneBarBase) findViewById(R.id.zoneBar);
            // With auto-start, the countdown overlay takes the place of the trip views until
            // startWorkout swaps them back.
            if (isAutoStart) {
                findViewById(R.id.autostart_view).setOnClickListener(this);
                findViewById(R.id.autostart_view).setVisibility(View.VISIBLE);
                findViewById(R.id.tripViews).setVisibility(View.INVISIBLE);
            }
            // Recomputed because building the canvas may have failed even though an external
            // screen exists.
            hasJerry = jerryCanvas != null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                numberOfTripViews = 0;
                isGoalSet = extras.getBoolean("from_goal", false);
                if (isGoalSet) {
                    numberOfTripViews++;
                    // A goal counts as complex only when both a distance and a time target were
                    // passed, which adds a second trip page.
                    isComplexGoal = extras.containsKey("distance") && extras.containsKey("time");
                    if (isComplexGoal) {
                        numberOfTripViews++;
                    }
                }
                isTrackSet = extras.getBoolean("from_track", false);
                goalType = extras.getInt("goalType", 0);
                isIntervalTraining = extras.getBoolean("from_interval", false);
                if (isIntervalTraining) {
                    intervalType = extras.getInt("interval_type");
                    warmUp = currentWarmUp = extras.getDouble("warm_up");
                    coolDown = currentCoolDown = extras.getDouble("cool_down");
                    high = currentHigh = extras.getDouble("high_intensity");
                    low = currentLow = extras.getDouble("low_intensity");
                    times = currentTimes = extras.getInt("interval_times");
                    // Voice interval notices are only created when goal notifications are on in
                    // the settings; otherwise intervalNotifications stays null.
                    if (Settings.getInstance().getGoalNotification(this)) {
                        intervalNotifications = new IntervalVoiceNotifications(
                                TextToSpeechVoicePlayer.getInstance(getApplicationContext()));
                    }
                }
                if (isTrackSet) {
                    trackId = extras.getLong("trackId");
                }
                // -1 means a fresh workout; resume mode replaces it with the stored id, which is
                // then passed on to the service.
                long resumeID = -1L;
                timeHandler = new Handler();
                msd = Settings.getInstance().getMetricDistance(this);
                // Goal targets; each is 0 when its extra is absent, which the goal timer and
                // updateScreen treat as no target of that kind.
                distance = extras.getDouble("distance", 0);
                time = totalTime = extras.getInt("time", 0);
                calories = extras.getInt("calories", 0);
                averageSpeed = extras.getDouble("averageSpeed", 0);
                boolean imperial = msd == 1;
                // Flipper j starts on child j, so the four pages start out distinct, which is what
                // changeStatsView relies on. Imperial units also relabel the boxes in every
                // flipper.
                for (int j = statsViews.length - 1; j >= 0; j--) {
                    ViewFlipper vf = statsViews[j];
                    vf.setDisplayedChild(j);
                    vf.setOnClickListener(this);
                    if (imperial) {
                        ((SmallInfoDataBox) vf.findViewById(R.id.averageSpeed))
                                .setUnit("mi");
                        ((SmallInfoDataBox) vf.findViewById(R.id.altitude))
                                .setUnit("ft");
                        ((SmallInfoDataBox) vf.findViewById(R.id.climb))
                                .setUnit("ft");
                    }
                }
                if (imperial) {
                    ivSpeedometer.setImageResource(R.drawable.lsm);
                    ((TextView) findViewById(R.id.tvTotalDistanceUnit))
                            .setText("mi");
                }

                Speed.displayPace(false);
                timeHandler = new Handler();
                jerryHandler = new Handler();
                gpsSignalHandler = new Handler();
                mActivityType = extras.getInt("wt", 0);
                // A type of 0 means resume mode: the stored workout supplies the real type, its
                // recorded time in milliseconds, and how long ago it ended.
                if (mActivityType == 0) {
                    WorkoutsController runsController = WorkoutsController
                            .getInstance(this.getApplicationContext());
                    resumeID = extras.getLong("resuming");
                    Workout workout = runsController.getWorkoutById(resumeID);
                    if (workout != null) {
                        mActivityType = workout.mActivityType;
                        resumedTime = workout.totalTime * 1000L;
                        mPauseTime = System.currentTimeMillis()
                                - workout.endTime;
                    }
                    // Read in startWorkout, where mStartTime is moved back by resumedTime so the
                    // clock continues from the stored total; for example, 600 s stored makes the
                    // clock start at 10:00.
                    resumed = true;
                }
                if (mActivityType == 0) {
                    // Neither the extras nor a stored workout gave a type, so there is nothing to
                    // record.
                    Log.e(TAG, "Activity type is 0");
                    finish();
                    return;
                }
                // Callbacks from the service for saving, pausing and sensor reconnects. UI pause
                // and resume are done here, not in pauseWorkout and continueWorkout, so manual,
                // auto and external-screen pauses all take the same path.
                mWorkoutListener = new IWorkoutListener() {

                    @Override
                    public void onSaved(CurrentWorkout currentWorkout) {
                        Log.i("Workout", "Saved [" + currentWorkout.workout.id
                                + "]");
                        mWorkout = currentWorkout.workout;
                        safelyDismissDialog(SAVE_WORKOUT);
                        Settings.setWorkoutInProgress(BikeStart.this, false);
                        finish();
                    }

                    @Override
                    public void onSaveError(int errorCode) {
                        safelyDismissDialog(SAVE_WORKOUT);
                        AlertDialog dialog = new AlertDialog.Builder(BikeStart.this)
                                .setTitle(R.string.error)
                                .setMessage(
                                        getString(R.string.cant_save_workout,
                                                errorCode))
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                dialogInterface.dismiss();
                                                safelyShowDialog(SAVE_WORKOUT);
                                                mWorkoutService.saveWorkout();
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                dialogInterface.dismiss();
                                                Settings.setWorkoutInProgress(BikeStart.this, false);
                                                finish();
                                            }
                                        }).create();
                        safelyShowDialog(dialog);
                    }

                    @Override
                    public void onAutoPaused(CurrentWorkout currentWorkout) {
                        pauseWorkout();
                    }

                    @Override
                    public void onAutoResumed(CurrentWorkout currentWorkout) {
                        continueWorkout();
                    }

                    @Override
                    public void onPaused() {

                        if (speedSensor && speedProtocol != null) {
                            speedProtocol.setEnabled(false);
                        }
                        if (speedCadenceView && speedCadenceProtocol != null) {
                            speedCadenceProtocol.setEnabled(false);
                        }

                        mWorkoutPaused = true;
                        mPauseTime = SystemClock.elapsedRealtime();
                        // Picks the same timer task that startWorkout scheduled; at the start time
                        // equals totalTime, so both conditions agree.
                        if (isGoalSet && totalTime > 0) {
                            timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
                        } else {
                            timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
                        }
                        ((ImageView) findViewById(R.id.leftButton))
                                .setImageResource(R.drawable.continue_button);
                        gpsStatusLight.setVisibility(View.INVISIBLE);
                        findViewById(R.id.quitButton).setVisibility(View.VISIBLE);
                        if(hasJerry) {
                            jerryCanvas.updateData();
                        }
                    }

                    @Override
                    public void onResumed() {
                        if (speedSensor && speedProtocol != null) {
                            speedProtocol.setEnabled(true);
                        }
                        if (speedCadenceView && speedCadenceProtocol != null) {
                            speedCadenceProtocol.setEnabled(true);
                        }

                        // Adds the length of the pause to the total: a pause from 100000 ms to
                        // 130000 ms adds 30000, so the running time skips those 30 s. mPauseTime
                        // is then reset so it can't be counted twice.
                        mPauseTotal += SystemClock.elapsedRealtime() - mPauseTime;
                        mPauseTime = SystemClock.elapsedRealtime();
                        if (isGoalSet && totalTime > 0) {
                            // The first tick after resuming comes one second later.
                            timeHandler.postDelayed(
                                    mUpdateTimeTaskWithGoalSet, 1000);
                        } else {
                            timeHandler.postDelayed(
                                    mUpdateTimeTaskNoGoalSet, 1000);
                        }
                        mWorkoutPaused = false;
                        if(hasJerry) {
                            jerryCanvas.updateData();
                        }
                        ((ImageView) findViewById(R.id.leftButton))
                                .setImageResource(R.drawable.stop_button_in_menu);
                        gpsStatusLight.setVisibility(View.VISIBLE);
                        findViewById(R.id.quitButton).setVisibility(View.GONE);
                    }

                    @Override
                    public void onStateChanged(CurrentWorkout currentWorkout) {
                        // Each state change from the service counts as a fresh fix for the status
                        // light.
                        timeOfLastFix = System.currentTimeMillis();
                    }

                    @Override
                    public void onCadenceSensorReconnected(
                            AntPlusCadenceProtocol cadenceProtocol) {
                        // Each reconnect hands over a protocol object, and the same UI runnable is
                        // attached to that instance.
                        cadenceProtocol.setOnChange(onCadenceChanged);

                    }

                    @Override
                    public void onSpeedCadenceSensorReconnected(
                            AntPlusCombinedProtocol protocol) {
                        protocol.setOnChange(onSpeedCadenceChanged);
                    }

                    @Override
                    public void onSpeedSensorReconnected(
                            AntPlusSpeedProtocol protocol) {
                        protocol.setOnChange(onSpeedChanged);
                    }

                    @Override
                    public void onStridesSensorReconnected(
                            AntPlusSDMProtocol protocol) {
                    }

                    @Override
                    public void onAutoSaved(CurrentWorkout currentWorkout) {
                        // Attaches the chosen track to the autosaved workout and records its id as
                        // the last autosaved workout in Settings.
                        if (isTrackSet) {
                            CurrentWorkout.attachTrackToInstance(TrackController
                                    .getTrackById(trackId, BikeStart.this));
                        }
                        Settings.setLastAutosavedWorkoutID(
                                BikeStart.this, currentWorkout.workout.id);
                        Log.i("Workout", String.format("Autosaved [%s]",
                                                       currentWorkout.workout.id
                        ));
                    }

                };
                // The service receives a source filter and the goal type. The resume id is added
                // only when one was found, so a fresh workout carries no "resuming" extra.
                Intent workoutService = new Intent(this, WorkoutService.class);
                workoutService.putExtra("sourcefilter", "sportypal.intent.action.BIKE_START");
                workoutService.putExtra("goalType", goalType);
                if (mWorkoutService == null) {
                    if (resumeID != -1L) {
                        workoutService.putExtra("resuming", resumeID);
                    }
                    startService(workoutService);
                }
                if (mWorkoutService == null) {
                    // Binding completes later, in mServiceConnection.onServiceConnected, which
                    // registers the listeners and wakes startWorkout.
                    bindService(workoutService, mServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                user = UserInfoController.getInstance(this.getApplicationContext())
                        .getUserInfo();
                // In demo mode the fix counts as present from the start, so no GPS dialogs are
                // shown and READY never counts as a first fix.
                signalFix = isDemo();
                if (externalScreen.hasExternalScreen()) {
                    WorkoutFlow.setActivityType(mActivityType);
                    externalScreen.setCanvas(jerryCanvas);
                    jerryCanvas.draw();
                    externalScreen.send();
                }
                workoutInProgress = true;
                hrEnabled = Settings.isHREnabled(this);
                // The zone calculator uses the user's max heart rate when user info exists. The
                // bars only become clickable, to switch between the goal and heart-rate bars, when
                // heart rate is enabled.
                if (hrEnabled) {
                    hrZoneCalc = user != null ? new HRZoneCalculator(
                            getApplicationContext(),
                            user.getMaxHr())
                            : new HRZoneCalculator(getApplicationContext());
                    progressBar.setOnClickListener(this);
                    zoneBar.setOnClickListener(this);
                }
                startSpeedometerAnimation();
                // Demo auto-start begins the countdown right away, because in demo mode READY
                // never runs it.
                if (isDemo() && isAutoStart) {
                    updateAutoStart.run();
                }
            } else {
                Log.w(TAG, "Finishing (no extras)");
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        hrHandler = new Handler();
        // The sensors are set up on every start, and each setup enables its speed source only if
        // the workout is already running and not paused.
        setupCadence();
        setupSpeedCadence();
        setupSpeed();
        // Shows the end dialog again on restart when endOnRestart is set; the dialog buttons and
        // finish() clear the flag.
        if (endOnRestart) {
            safelyShowDialog(END_WORKOUT);
        }
    }

    /**
     * Attaches onCadenceChanged to the cadence protocol instance. If the radio service is missing,
     * cadence display is turned off for the rest of the activity.
     */
    private void setupCadence() {
        if (cadenceView) {
            try {
                cadenceProtocol = AntPlusCadenceProtocol
                        .getInstance(this);
                cadenceProtocol.setOnChange(onCadenceChanged);
            } catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
                cadenceView = false;
                Log.e(TAG, "ANT+ Radio Service not installed", e);
                // Ant plus is not present on device.
            }
        }
    }

    private void setupSpeedCadence() {
        if (speedCadenceView) {
            try {
                speedCadenceProtocol = AntPlusCombinedProtocol
                        .getInstance(getApplicationContext());
                speedCadenceProtocol.setOnChange(onSpeedCadenceChanged);
                // Speed sources stay disabled until the workout runs; startWorkout and onResumed turn them on.
                speedCadenceProtocol.setEnabled(mWorkoutStarted && !mWorkoutPaused);
            } catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
                speedCadenceView = false;
                Log.e(TAG, "ANT+ Radio Service not installed", e);
                // Ant plus is not present on device.
            }
        }
    }

    /**
     * Same pattern for a speed-only sensor; clearing speedSensor makes onPaused and onResumed skip
     * it.
     */
    private void setupSpeed() {
        if (speedSensor) {
            try {
                speedProtocol = AntPlusSpeedProtocol
                        .getInstance(getApplicationContext());
                speedProtocol.setOnChange(onSpeedChanged);
                speedProtocol.setEnabled(mWorkoutStarted && !mWorkoutPaused);
            } catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
                speedSensor = false;
                Log.e(TAG, "ANT+ Radio Service not installed", e);
                // Ant plus is not present on device.
            }
        }
    }

    /**
     * True once a usable fix arrived (or from the start in demo mode). The start button and the
     * hardware key refuse to start the workout before it.
     */
    private boolean signalFix;

    /**
     * Posted 90 s after the service connects and removed on READY, so the dialog only shows when
     * no fix came in time.
     */
    private final Runnable poorGpsSignal = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing()) {
                safelyShowDialog(POOR_GPS_DIALOG);
            }
        }
    };

    /**
     * Cancelling the GPS wait, or answering no to the poor-signal dialog, ends the activity.
     */
    private final DialogInterface.OnCancelListener mGpsCanceled = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before the lock is taken below; startWorkout's waiter rechecks it under the same
            // lock after notify.
            mWorkoutService = ((WorkoutService.WorkoutBinder) service)
                    .getService();
            mWorkoutService.registerCallback(new WorkoutService.ICallback() {

                @Override
                public void stateChanged(WorkoutService.WorkoutState state) {
                    // READY stops the poor-signal timer, closes both GPS dialogs, lights the
                    // status green and stamps the fix time; outside demo mode the dialogs are
                    // handled first.
                    if (state == WorkoutService.WorkoutState.READY) {
                        if (!isDemo()) {
                            gpsSignalHandler.removeCallbacks(poorGpsSignal);
                            Log.i("Workout service", "Ready GPS");
                            safelyDismissDialog(POOR_GPS_DIALOG);
                            safelyDismissDialog(INITIALIZE_GPS);
                        }
                        // Captured before signalFix flips, so that the external-screen start
                        // prompt and the auto-start countdown run only on the first READY.
                        final boolean firstFix = !signalFix;
                        if (!signalFix) {
                            signalFix = true;
                            if (externalScreen.hasExternalScreen()) {
                                jerryCanvas.killAnimation();
                                if (!isAutoStart) {
                                    jerryCanvas.setStartPrompt(true);
                                    externalScreen.setCanvas(jerryCanvas);
                                    jerryCanvas.draw();
                                    externalScreen.send();
                                }
                            }
                        }
                        Toast.makeText(BikeStart.this,
                                R.string.GPS_initilized, Toast.LENGTH_SHORT)
                                .show();
                        gpsStatus = R.drawable.satellite_green;
                        gpsStatusLight.setImageResource(R.drawable.satellite_green);
                        timeOfLastFix = System.currentTimeMillis();
                        if (isAutoStart && firstFix) {
                            updateAutoStart.run();
                        }
                    }
                }
            });

            try {
                // Listeners are added only after GPS setup succeeds. A DataRetrievalException,
                // raised when an existing workout's location data can't be loaded, shows an error
                // and finishes.
                mWorkoutService.initializeGPS(mActivityType, user);
                mWorkoutService.addWorkoutListener(mWorkoutListener);
                mWorkoutService.addRideListener(mRideListener);
                mWorkoutService.addHeartRateListener(hrListener);
                // Wakes a startWorkout that is waiting for the binder.
                synchronized (BikeStart.this) {
                    BikeStart.this.notify();
                }
                if (!isDemo()) {
                    safelyShowDialog(INITIALIZE_GPS);
                    // 90 s grace period before the poor-signal dialog.
                    gpsSignalHandler.postDelayed(poorGpsSignal, 90 * 1000);
                }
            } catch (DataRetrievalException e) {
                Log.e(TAG,
                        "Could not retrieve location data for existing workout",
                        e);
                Toast.makeText(
                        BikeStart.this,
                        StringUtils.errorMessageFormat(BikeStart.this, R.string.generic_error, e.getMessage()),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Shows counter, then decrements it, and reschedules while the old value was at least 0.
     * Starting from 8, it runs once per second and calls startWorkout on the tick after the one
     * that showed -1. Setting counter to 0 leaves two more ticks.
     */
    private final Runnable updateAutoStart = new Runnable() {

        @Override
        public void run() {
            final TextView tv = (TextView) findViewById(R.id.autostart_counter);
            tv.setText(String.valueOf(counter));
            if (counter-- >= 0) {
                timeHandler.postDelayed(this, 1000);
            } else {
                startWorkout();
            }
            if (hasJerry) {
                jerryCanvas.updateData();
            }
        }

    };

    /**
     * Called by the service with the updated ride. It refreshes the stats and bars, flips the dial
     * to the second scale once the speed in display units passes MAX1, then moves the needles.
     */
    private final IRideListener mRideListener = new IRideListener() {

        @Override
        public void onStateChanged(CurrentWorkout ride, boolean maxSpeedChanged) {
            updateScreen(ride);
            boolean isSpeedMode = checkSpeedMode(ride, msd);
            if (!isSetSpeedMode && isSpeedMode) {
                if (msd == 0) {
                    ivSpeedometer.setImageResource(R.drawable.shkm);
                } else {
                    ivSpeedometer.setImageResource(R.drawable.hsm);
                }
                isSetSpeedMode = true;
            }
            // Index 0 reads the unconverted speed, matching spd's use in the sensor paths and in
            // updateData.
            spd = ride.getCurSpeed(0);
            updateArrows(getSpeedAngle(ride, msd), maxSpeedChanged);
        }

        private boolean checkSpeedMode(CurrentWorkout ride, int msd) {
            if (!isSpeedMode) {
                if (ride.getCurSpeed(msd) > Units.CURRENT_SPEED_MAX1[msd]) {
                    isSpeedMode = true;
                } else {
                    return false;
                }
            }
            return true;
        }

        // Same mapping as the outer getSpeedAngle, but driven by this listener's isSpeedMode and
        // the ride's already-converted speed.
        private float getSpeedAngle(CurrentWorkout ride, int msd) {
            float angle = isSpeedMode ? OFFSET_1
                    + (ride.getCurSpeed(msd) * MAX_ANGLE_1)
                    / Units.CURRENT_SPEED_MAX2[msd] : OFFSET_1
                    + (ride.getCurSpeed(msd) * MAX_ANGLE_1)
                    / Units.CURRENT_SPEED_MAX1[msd];
            return angle;
        }
    };


    /**
     * Timer task for goals with a time target. It counts time down, refreshes the clock, the
     * external screen, the GPS light and the stats, and reschedules itself once per second.
     */
    private final Runnable mUpdateTimeTaskWithGoalSet = new Runnable() {

        @Override
        public void run() {

            // True only for a simple time goal, where the bar shows the share of totalTime already
            // ridden.
            boolean finish = isGoalSet && !isComplexGoal
                    && goalType == SetGoal.GOAL_TIME;

            // Capped at 100; for example, 90 s into a 120 s goal gives 75.
            final double timeProgress = Math.min(seconds * 100.0 / totalTime,
                    100.0);
            if (finish && !goalFinished) {
                // The bar update is posted to the handler instead of being applied at once.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar
                                .setGreenLineProgress((int) Math.round(timeProgress));
                        progressBar.setText((int) Math.round(timeProgress) + "%");
                    }
                });
            }

            // Counts down once per tick until zero. A simple time goal then succeeds if the
            // elapsed share has reached 100%; any other goal fills the bar's progress to 100.
            if (time > 0 && !isComplexCalculatingFinished) {
                time--;
                if (time == 0) {
                    if (finish) {
                        if (!goalFinished && timeProgress >= 100) {
                            finishSimpleGoal();
                        }
                    } else {
                        progressBar.setProgress(100);
                    }
                    isComplexCalculatingFinished = true;
                }
            }
            // Running time subtracts all completed pauses, so the shown clock stops advancing
            // across a pause.
            final long start = mStartTime;
            mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
            seconds = (int) (mRunningTotal / 1000);
            if (!mWorkoutPaused) {
                tvTime.setText(TimeDateUtils.intSecondsToTimeString(seconds, true));
            }
            if (hasJerry) {
                jerryCanvas.updateData();
            }
            // time never goes below zero here, so the task keeps rescheduling itself until
            // onPaused or finish() removes it.
            if (time >= 0) {
                timeHandler.postAtTime(this,
                        (SystemClock.uptimeMillis()) + 1000);
            }
            updateGPSStatusLight();
            updateScreen();
        }
    };

    /**
     * Timer task for rides without a time goal. It also advances time-based interval phases.
     */
    private final Runnable mUpdateTimeTaskNoGoalSet = new Runnable() {

        @Override
        public void run() {

            final long start = mStartTime;
            mRunningTotal = SystemClock.elapsedRealtime() - start - mPauseTotal;
            seconds = (int) (mRunningTotal / 1000);

            // Rescheduled before the UI work, so the task keeps ticking until onPaused or finish()
            // removes it.
            timeHandler.postDelayed(this, 1000);
            if (!mWorkoutPaused) {
                tvTime.setText(TimeDateUtils.intSecondsToTimeString(seconds, true));
            }
            if (hasJerry) {
                jerryCanvas.updateData();
            }
            if (isIntervalTraining && intervalType == IntervalTraining.INTERVAL_TYPE_TIME) {
                updateIntervalTime();
            }

            updateGPSStatusLight();
            updateScreen();
        }
    };

    /**
     * The value is formatted where the listener is called, while the views are written through
     * hrHandler, which onStart created on the activity's thread.
     */
    private final OnHeartRateChangedListener hrListener = new OnHeartRateChangedListener() {

        @Override
        public void onValueChanged(Integer value, boolean isInWarningZone, HRProtocol.Status status) {
            if (hrEnabled) {
                final String newValue = HeartBeatController.heartRateToString(value);

                if (hrZoneCalc != null && value != null) {
                    // Zone progress is the calculator's value scaled by 100 and rounded, and
                    // zoneBar takes it as its progress; the zone text is cached for the external
                    // screen.
                    hrZoneStatus = (int) Math.round(hrZoneCalc.getZoneProgressbar(value) * 100.0);
                    hrZoneStr = hrZoneCalc.getZoneString(value);
                }
                // Takes the workout from the service the first time it is available, so the
                // average heart rate can be shown.
                if (mWorkout == null && mWorkoutService != null
                        && mWorkoutService.getCurrentWorkout() != null) {
                    mWorkout = mWorkoutService.getCurrentWorkout().workout;
                }
                hrHandler.post(new Runnable() {
                    public void run() {
                        setStatsValue(R.id.heartRate, newValue);
                        zoneBar.setProgress(hrZoneStatus);
                        if (mWorkout != null) {
                            setStatsValue(R.id.avg_heartRate, HeartBeatController
                                    .heartRateToString((int) Math.round(mWorkout
                                            .getLiveAvgHeartrate())));
                        }
                        if (hasJerry) {
                            jerryCanvas.updateData();
                        }
                    }
                });
            }
        }
    };

    /**
     * Pauses the workout
     */
    private void pauseWorkout() {
        if(mWorkoutService != null) {
            mWorkoutService.pauseWorkout();
        } else {
            Log.e(TAG, "Attempted to pause a workout without an active workout service");
        }
    }

    /**
     * Resumes a workout
     */
    private void continueWorkout() {
        if(mWorkoutService != null) {
            mWorkoutService.continueWorkout();
        } else {
            Log.e(TAG, "Attempted to resume a workout without an active workout service");
        }
    }

    /**
     * Marks a simple goal as reached: the bar is filled green with the success text. updateScreen
     * then stops moving the bar.
     */
    private void finishSimpleGoal() {
        progressBar.setProgress(0);
        progressBar.setGreenLineProgress(100);
        progressBar.setText(getString(R.string.success));
        if (!goalFinished) {
            goalFinished = true;
        }
    }

    /**
     * Picks one of two menu layouts using a device check in SystemUtils.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                SystemUtils.isXperiaActive() ? R.menu.goal_start_menu_xperia_active :
                        R.menu.goal_start_menu, menu);
        return true;
    }

    /**
     * Running: only pause is enabled. Paused: continue and stop are enabled. Before the start, the
     * inflated defaults stay unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mWorkoutStarted && !mWorkoutPaused) {
            menu.findItem(R.id.continue_in_menu).setEnabled(false);
            menu.findItem(R.id.pause_in_menu).setEnabled(true);
            menu.findItem(R.id.stop_in_menu).setEnabled(false);
        }
        if (mWorkoutStarted && mWorkoutPaused) {
            menu.findItem(R.id.continue_in_menu).setEnabled(true);
            menu.findItem(R.id.pause_in_menu).setEnabled(false);
            menu.findItem(R.id.stop_in_menu).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rotateItem:
                rotate();
                break;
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
                MusicController.tryStartMusicPlayer(this);
                break;
            case R.id.bike_mount_guide:
                startActivity(new Intent(this, BikeMountGuide.class));
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void rotate() {
    }

    /**
     * The map is refused until the workout starts. Track extras are added only when a track was
     * chosen.
     */
    private void showMap() {
        if (!mWorkoutStarted) {
            safelyShowDialog(CANT_DISPLAY_MAP_DIALOG);
        } else {
            Intent mapIntent = new Intent(this, LiveWorkoutMap.class);
            if (isTrackSet) {
                mapIntent.putExtra("trackId", trackId);
                mapIntent.putExtra("from_track", true);
                mapIntent.putExtra("activityType", mActivityType);
            }
            mapIntent.putExtra("from_bike", true);
            mapIntent.putExtra("orientation", true);
            startActivity(mapIntent);
        }
    }

    /**
     * OnClickListener for the positive button on END_WORKOUT dialog.
     */
    private final DialogInterface.OnClickListener endWorkoutYes = new DialogInterface.OnClickListener() {
        // Locks the hardware key, releases the screen lock and asks the service to end the
        // workout. On success it shows the save dialog and saves, and mWorkoutListener.onSaved
        // finishes later; otherwise it finishes at once.
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            lockLiveKey = true;
            tryReleaseWakeLock();

            endOnRestart = false;

            boolean stopSuccess = false;
            if (mWorkoutService != null) {
                stopSuccess = mWorkoutService.endWorkout();
            }
            if (isTrackSet) {
                CurrentWorkout.attachTrackToInstance(TrackController.getTrackById(
                        trackId, BikeStart.this));
            }
            if (stopSuccess) {
                safelyShowDialog(SAVE_WORKOUT);
                if (mWorkout != null) {
                    // mWorkout is filled in by the heart-rate listener or by onSaved, so it may
                    // still be null here.
                    mWorkout.calculateCalories();
                }
                mWorkoutService.saveWorkout();
                Settings.setWorkoutInProgress(BikeStart.this, false);
            } else {
                finish();
            }
        }
    };
    /**
     * OnClickListener for the negative button on END_WORKOUT dialog.
     */
    private final DialogInterface.OnClickListener endWorkoutNo = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clears the flag so the dialog isn't shown again on the next onStart.
            endOnRestart = false;
            dialog.dismiss();
        }
    };

    private boolean endOnRestart;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case POOR_GPS_DIALOG:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.poorGPS_title)
                        .setMessage(R.string.poorGPS_message)
                        .setPositiveButton(R.string.yes,
                                new SimpleDialogDismiss())
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mGpsCanceled.onCancel(dialog);
                                    }
                                }).create();
            case END_WORKOUT: {
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.workout).setMessage(R.string.end_workout)
                        .setPositiveButton(R.string.yes, endWorkoutYes)
                        .setNegativeButton(R.string.no, endWorkoutNo).create();
                // Kept so that onLiveKey can tell whether this dialog is showing and answer it
                // with the hardware key.
                endWorkoutDialog = dialog;
                return dialog;
            }

            case SAVE_WORKOUT: {
                final ProgressDialog mSaveProgress = new ProgressDialog(this);
                mSaveProgress.setTitle(R.string.saving_workout_title);
                mSaveProgress
                        .setMessage(getString(R.string.saving_workout_message));
                mSaveProgress.setIndeterminate(true);
                // The save dialog can't be cancelled; only mWorkoutListener's callbacks close it.
                mSaveProgress.setCancelable(false);
                return mSaveProgress;
            }

            case PROGRESS_DIALOG: {
                final ProgressDialog mUploadProgress = new ProgressDialog(this);
                mUploadProgress.setTitle(R.string.upload_progress_title);
                mUploadProgress.setMessage(getText(R.string.upload_progress_message));
                mUploadProgress.setIndeterminate(true);
                mUploadProgress.setCancelable(false);
                return mUploadProgress;
            }

            case INITIALIZE_GPS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.initializingGPS_title);
                progressDialog
                        .setMessage(getString(R.string.initializingGPS_message));
                progressDialog.setIndeterminate(true);
                // Cancelling the GPS wait goes through mGpsCanceled and finishes the activity.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(mGpsCanceled);
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.leftButton:
                // Once a fix is in and the workout hasn't started, the button starts it, or under
                // auto-start ends the countdown early. Otherwise the button toggles between pause
                // and continue.
                if (signalFix && !mWorkoutStarted) {
                    if (isAutoStart) {
                        counter = 0;
                    } else {
                        startWorkout();
                    }
                } else {
                    if (mWorkoutPaused) {
                        continueWorkout();
                    } else {
                        pauseWorkout();
                    }
                }
                break;
            case R.id.quitButton:
                endWorkout();
                break;
            case R.id.autostart_view:
                counter = 0;
                break;
            case R.id.tripViews:
                if (isGoalSet) {
                    ViewFlipper vf = (ViewFlipper) findViewById(R.id.tripViews);
                    if (vf.getVisibility() == View.VISIBLE) {
                        // Cycles through the goal trip pages; for example, a complex goal cycles
                        // children 0, 1, 2.
                        vf.setDisplayedChild((vf.getDisplayedChild() + 1)
                                % (numberOfTripViews + 1));
                    }
                }
                break;
            case R.id.progressBar:
            case R.id.zoneBar:
                if (Settings.isHREnabled(this)) {
                    ((SelectionCircleGroup) findViewById(R.id.bar_selector))
                            .selectNext();
                    // Switches between the goal bar and the heart-rate bar. updateScreen leaves
                    // the goal bar untouched while hrBar is set.
                    hrBar = !hrBar;
                    progressBar.setAutoTextUpdate(!hrBar && isGoalSet && !goalFinished && !goalMissed);
                    if (hrBar) {
                        progressBar.setVisibility(View.INVISIBLE);
                        zoneBar.setVisibility(View.VISIBLE);
                        zoneBar.setProgress(hrZoneStatus);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        zoneBar.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.upper_left_stats:
            case R.id.lower_left_stats:
                changeStatsView((ViewFlipper) v, false);
                break;
            case R.id.upper_right_stats:
            case R.id.lower_right_stats:
                changeStatsView((ViewFlipper) v, true);
                break;
            case R.id.gps_status:
                // The toast matches the light last set by updateGPSStatusLight or READY.
                switch (gpsStatus) {
                    case R.drawable.satellite_green:
                        Toast.makeText(this,
                                R.string.gps_signal_ok,
                                Toast.LENGTH_SHORT).show();
                        return;
                    case R.drawable.satellite_red:
                        Toast.makeText(this,
                                R.string.gps_signal_off,
                                Toast.LENGTH_SHORT).show();
                        return;
                    case R.drawable.satellite_yellow:
                        Toast.makeText(this,
                                R.string.gps_signal_bad,
                                Toast.LENGTH_SHORT).show();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Tears down in order: external-screen state, the heart-rate listener, the binding and the
     * service, then the result, the timers, the heart-rate controller and the sensor links.
     */
    @Override
    public void finish() {
        if(hasJerry) {
            jerryCanvas.killAnimation();
            if(Kramer.singletonOne != null) {
                Kramer.singletonOne.restorePowerMode();
            }
            averageProgress = 0;
            jerryCanvas.updateData();
        }
        endOnRestart = false;
        if (mWorkoutService != null) {
            if(HeartBeatController.isEnabled(this)) {
                mWorkoutService.removeHeartRateListener(hrListener);
            }
        }
        disconnectService();
        Intent workoutService = new Intent(this, WorkoutService.class);
        if (stopService(workoutService)) {
            Log.i("Workout service", "Stopped");
        }
        mWorkoutService = null;

        workoutInProgress = false;
        // A goal run that never started reports RESULT_CANCELED. A started run whose workout was
        // saved reports RESULT_FIRST_USER and opens WorkoutDetails in post-workout mode.
        if (isGoalSet && !mWorkoutStarted) {
            setResult(RESULT_CANCELED);
        } else if (mWorkoutStarted && CurrentWorkout.getInstance().workout.isSaved) {
            setResult(RESULT_FIRST_USER);
            WorkoutDetails.setUploadOnCreateFlag();
            Intent result = new Intent(this, WorkoutDetails.class);
            result.putExtra("workoutId", CurrentWorkout.getInstance().workout.id);
            result.putExtra("read_stats", Settings.readStats(this) != 0);
            result.putExtra("postworkout", true);
            result.putExtra("LiveKey", endedOnLiveKey);
            startActivity(result);
        } else {
            setResult(RESULT_CANCELED);
        }
        if (timeHandler != null) {
            timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
            timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
        }

        // The heart-rate controller is closed on a background thread, and flagged for
        // re-initialization.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HeartBeatController.close();
                HeartBeatController.setReinitFlag();
                return null;
            }
        }.execute();
        if (cadenceProtocol != null) {
            cadenceProtocol.closeLink();
        }
        if (speedProtocol != null) {
            speedProtocol.closeLink();
        }
        if (speedCadenceProtocol != null) {
            speedCadenceProtocol.closeLink();
        }

        super.finish();
    }

    /**
     * unbindService throws IllegalArgumentException when the activity is not bound, and that is
     * ignored here, so a second call does no harm.
     */
    private void disconnectService() {
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            // This exception is thrown when this activity is already
            // unbound from the service
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After the start, back asks for confirmation and consumes the key. Before it, the
            // main screen is brought forward and the default back handling still runs.
            if (mWorkoutStarted) {
                safelyShowDialog(END_WORKOUT);
                return true;
            } else {
                Intent intent = new Intent(this, LanmeLin.class);
                startActivityIfNeeded(intent, 0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves this flipper to the next child not shown by any other flipper, scanning again after
     * each clash. For example, with six pages and the flippers on 0, 1, 2, 3, clicking the one on
     * 0 tries 1, 2, 3 and lands on 4. A free page only exists when there are more pages than
     * flippers.
     */
    private void changeStatsView(ViewFlipper vf, boolean toLeft) {
        int disChild = (vf.getDisplayedChild() + 1) % numberOfStatsViews;
        boolean changed;
        do {
            changed = false;
            for (ViewFlipper aviewFlipper : statsViews) {
                if (aviewFlipper.getId() != vf.getId()
                        && (disChild == aviewFlipper.getDisplayedChild())) {
                    disChild = (disChild + 1) % numberOfStatsViews;
                    changed = true;
                }
            }
        } while (changed);
        vf.setAnimation(AnimationUtils.loadAnimation(this,
                toLeft ? R.anim.push_left_in : R.anim.push_right_in));
        vf.setDisplayedChild(disChild);
    }

    private void endWorkout() {
        safelyShowDialog(END_WORKOUT);
    }

    /**
     * Writes into all four flippers, so the value survives paging and can be read back from
     * statsViews[0].
     */
    private void setStatsValue(int viewId, CharSequence value) {
        for (ViewFlipper viewFilpper : statsViews) {
            ((SmallInfoDataBox) viewFilpper.findViewById(viewId)).setValue(value);
        }
    }

    /**
     * Switches the UI to riding mode right away. The service call waits for the binder on a
     * background thread and runs in onPostExecute.
     */
    private void startWorkout() {
        if (Settings.getKeepScreenOn(this)) {
            acquireWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Workout");
        }
        ((ImageView) findViewById(R.id.leftButton))
                .setImageResource(R.drawable.stop_button_in_menu);
        findViewById(R.id.autostart_view).setVisibility(View.GONE);
        findViewById(R.id.tripViews).setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, WorkoutService>() {

            @Override
            protected WorkoutService doInBackground(Void... voids) {
                // The service connection notifies on the activity once it is connected
                synchronized (BikeStart.this) {
                    // Waits on the activity's monitor until onServiceConnected sets the binder and
                    // calls notify; the loop rechecks after every wake-up.
                    while (mWorkoutService == null) {
                        Log.i(TAG, "Service not connected, waiting...");
                        try {
                            BikeStart.this.wait();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "wait interrupted", e);
                        }
                    }
                }
                return mWorkoutService;
            }

            @Override
            protected void onPostExecute(WorkoutService workoutService) {
                super.onPostExecute(workoutService);
                // From here on the workout is live: the timers, the external-screen helpers and
                // the speed sources all start in this callback.
                workoutService.startWorkout();
                mWorkoutStarted = true;
                ivBlueArrow.startAnimation(mStartAnimation);
                if (isGoalSet && time > 0) {
                    mStartTime = SystemClock.elapsedRealtime();
                    timeHandler.removeCallbacks(mUpdateTimeTaskWithGoalSet);
                    // First tick after 100 ms; any pending copy of the task is removed first so
                    // that it is never scheduled twice.
                    timeHandler.postDelayed(mUpdateTimeTaskWithGoalSet, 100);
                } else {
                    mStartTime = SystemClock.elapsedRealtime();
                    timeHandler.removeCallbacks(mUpdateTimeTaskNoGoalSet);
                    timeHandler.postDelayed(mUpdateTimeTaskNoGoalSet, 100);
                }
                // A resumed workout moves the start back by its stored time; a fresh one clears
                // any pause total.
                if (resumed) {
                    mStartTime -= resumedTime;
                } else {
                    mPauseTotal = 0L;
                }

                if (hasJerry) {
                    Canvas canvas = jerryCanvas.getCanvas();
                    jerryCanvas.clearHelpers();
                    // The external-screen pages follow this order: elapsed, then the goal pages,
                    // then speed, altitude and calories.
                    jerryCanvas.addHelper(new Elapsed(BikeStart.this, canvas));
                    if (isGoalSet) {
                        jerryCanvas.addHelper(new Remaining(BikeStart.this, canvas));
                        if (isComplexGoal) {
                            jerryCanvas.addHelper(new Difference(BikeStart.this, canvas));
                        }
                    }
                    jerryCanvas.addHelper(new Speed(BikeStart.this, canvas));
                    jerryCanvas.addHelper(new Altitude(BikeStart.this, canvas));
                    jerryCanvas.addHelper(new Calories(BikeStart.this, canvas));
                    jerryCanvas.startWorkout();
                    Kramer.setCanvas(jerryCanvas, BikeStart.this);
                    jerryCanvas.draw();
                    jerryCanvas.sendImage();
                }
                Settings.setWorkoutInProgress(BikeStart.this, true);
                // Speed sources are enabled only now, matching setupSpeed, which keeps them off
                // before the start.
                if (speedProtocol != null) {
                    speedProtocol.setEnabled(true);
                }
                if (speedCadenceProtocol != null) {
                    speedCadenceProtocol.setEnabled(true);
                }

            }
        }.execute();

    }

    private ImageView gpsStatusLight;
    private long timeOfLastFix;

    private int gpsStatus;
    private Handler gpsSignalHandler;
    private Handler hrHandler;
    private Handler jerryHandler;

    private GoalStartCanvas jerryCanvas;
    private long trackId;
    private double distance;
    private double averageSpeed;
    private ZoneBarBase zoneBar;
    private long resumedTime;
    private boolean resumed;
    private int hrZoneStatus;
    private String hrZoneStr;
    private AlertDialog endWorkoutDialog;
    private Workout mWorkout;
    private boolean hrBar;
    private boolean hrEnabled;
    private HRZoneCalculator hrZoneCalc;

    private void updateGPSStatusLight() {
        if (Settings.isGpsEnabled(this)) {
            // Green if the last fix is under LOCATION_TIMEOUT old and yellow otherwise; red
            // whenever GPS is off in the settings.
            gpsStatus = System.currentTimeMillis() - timeOfLastFix >= LOCATION_TIMEOUT ? R.drawable.satellite_yellow
                    : R.drawable.satellite_green;
            gpsStatusLight.setImageResource(gpsStatus);
        } else {
            gpsStatus = R.drawable.satellite_red;
            gpsStatusLight.setImageResource(R.drawable.satellite_red);
        }
    }

    /**
     * Used by the timer tasks. It does nothing until the service is bound.
     */
    private void updateScreen() {
        if(mWorkoutService != null) {
            updateScreen(mWorkoutService.getCurrentWorkout());
        }
    }

    /**
     * Refreshes the distance and stat boxes, then draws one of three bars: goal progress, interval
     * phase, or plain distance progress.
     */
    private void updateScreen(CurrentWorkout workout) {

        ((TextView) findViewById(R.id.totalDistance))
                .setText(toTotalDisplayText(workout.workout.distance));

        // Distance expected at the target average speed after the elapsed hours; for example, 20 x
        // 1.5 h gives 30.
        double diff = averageSpeed * (seconds / 3600.0);

        if (!goalFinished) {
            if (isGoalSet && (diff - workout.workout.getDistanceKM(msd)) > 0) {
            }
            if (distance > 0 && time > 0 && diff > 0) {
            }
        }

        if (isIntervalTraining && intervalType == IntervalTraining.INTERVAL_TYPE_DISTANCE && intervalState != IntervalState.OVER) {
            // Feeds only the distance added since the last call into the phase countdown.
            final double newD = workout.workout.distance;
            final double decr = newD - intervalValue;
            updateIntervalDistance(decr);
            intervalValue = newD;
        }
        Double t = workout.workout.getAvgSpeed();

        // The average speed box keeps its old value while the average is infinite or NaN.
        boolean t2 = !t.isInfinite() && !t.isNaN();

        String aSpeed = workout.workout.getAvgSpeedStr(msd);
        String altitude = workout.getAltitudeStr(msd);
        String caloriesStr = workout.workout.getCalloriesStr();
        String climb = workout.workout.getClimbStr(msd);

        for (ViewFlipper vf : statsViews) {
            if (t2) {
                ((SmallInfoDataBox) vf.findViewById(R.id.averageSpeed)).setValue(aSpeed);
            }
            ((SmallInfoDataBox) vf.findViewById(R.id.altitude)).setValue(altitude);
            ((SmallInfoDataBox) vf.findViewById(R.id.calories)).setValue(caloriesStr);
            ((SmallInfoDataBox) vf.findViewById(R.id.climb)).setValue(climb);
        }

        if (isGoalSet) {
            double progress;
            // Distance goals are recognised by a bit test; the other goal types are matched
            // exactly.
            if ((goalType & SetGoal.GOAL_DISTANCE) != 0) {
                // Percentage of the target reached; for example, 12 of 40 gives 30.
                progress = (int) Math.round(100.0
                        * workout.workout.getDistanceKM(msd) / distance);
            } else if (goalType == SetGoal.GOAL_CAL) {
                progress = (int) Math.round(100.0
                        * workout.workout.getCalories() / calories);
            } else if (goalType == SetGoal.GOAL_TIME) {
                progress = Math.min(100.0 * seconds / totalTime, 100.0);
            } else {
                progress = WorkoutUtils.getDistanceProgressInPercents(
                        workout.workout.getDistanceKM(msd), 0.0);
            }
            if (!isComplexGoal) {
                if (progress < 100) {
                    if (goalFinished) {
                        workout.workout.workoutProcentualProgress = 100;
                    } else {
                        if (goalType != SetGoal.GOAL_TIME && !hrBar) {
                            progressBar.setGreenLineProgress((int) Math
                                    .round(progress));

                            progressBar.setText((int) Math.round(progress) + "%");
                        }
                        workout.workout.workoutProcentualProgress = (int) Math
                                .round(progress);
                    }
                } else {
                    finishSimpleGoal();
                    workout.workout.workoutProcentualProgress = 100;
                }
            } else {
                // Expected percentage at the target pace; for example, a diff of 20 on a 40 goal
                // gives 50. Green means ahead of pace and red means behind.
                averageProgress = (int) (diff / distance * 100);
                if (!goalFinished) {
                    if (!hrBar) {

                        if (progress > averageProgress) {
                            progressBar.setRedLineProgress(-1);
                            progressBar.setProgress(averageProgress);
                            progressBar.setGreenLineProgress((int) Math.round(progress));
                        } else {
                            progressBar.setGreenLineProgress(0);
                            progressBar.setProgress(averageProgress);
                            progressBar.setRedLineProgress((int) Math.round(progress));
                        }
                    }
                    workout.workout.workoutProcentualProgress = (int) Math.round(progress);
                } else if (!goalMissed) {
                    workout.workout.workoutProcentualProgress = 100;
                }

                // Reaching 100% before the pace line does is a success. If the pace line reaches
                // 100 first, the goal is missed and the bar shows the percentage achieved.
                if (progress >= 100 && !goalMissed) {
                    if (!hrBar) {
                        progressBar.setRedLineProgress(0);
                        progressBar.setGreenLineProgress(Math.round(100));
                        progressBar.setText(getString(R.string.success));
                    }
                    workout.workout.workoutProcentualProgress = 100;
                    goalFinished = true;
                } else if (averageProgress >= 100) {
                    if (!hrBar) {
                        progressBar.setGreenLineProgress(0);
                        averageProgress = 100;
                        progressBar.setProgress(100);
                    }
                    if (!goalMissed) {
                        if (!hrBar) {
                            progressBar.setText(String.valueOf((int) progress)
                                    + "% " + getString(R.string.completed));
                        }
                        goalMissed = true;
                    }
                    goalFinished = true;
                } else {
                    progressBar
                            .setText(String.valueOf((int) progress) + "%");
                }
            }
            // The goal voice notices follow the larger of actual and expected progress.
            workout.setGoalPct(progress > averageProgress ? (float) progress : averageProgress);
        } else if (isIntervalTraining) {
            // Each new phase is announced once.
            if (intervalNotifications != null && intervalState != announcedState) {
                // The interval counter shows which repetition is running: with times 3 and
                // currentTimes 3, it reads 1 of 3.
                intervalNotifications.playMessage(intervalState, times + 1 - currentTimes, times);
            }
            announcedState = intervalState;
            // High phases draw on the red line and the other phases on the green line. Each line
            // gets the amount already covered and the phase length, passed to ExMath.pct.
            switch (intervalState) {
                case WARMUP:
                    progressBar.setText(R.string.warm_up);
                    progressBar.setRedLineProgress(-1);
                    progressBar.setGreenLineProgress((int) Math.round(ExMath.pct(warmUp
                            - currentWarmUp, warmUp)));
                    break;
                case HIGH:
                    progressBar.setText(String.format("%s (%d/%d)",
                            getString(R.string.high), times + 1 - currentTimes,
                            times));
                    progressBar.setGreenLineProgress(-1);
                    progressBar.setRedLineProgress((int) Math.round(ExMath.pct(high
                            - currentHigh, high)));
                    break;
                case LOW:
                    progressBar.setText(String.format("%s (%d/%d)",
                            getString(R.string.low), times + 1 - currentTimes,
                            times));
                    progressBar.setRedLineProgress(-1);
                    progressBar.setGreenLineProgress((int) Math.round(ExMath.pct(low
                            - currentLow, low)));
                    break;
                case COOLDOWN:
                    progressBar.setText(R.string.cool_down);
                    progressBar.setRedLineProgress(-1);
                    progressBar.setGreenLineProgress((int) Math.round(ExMath.pct(coolDown
                            - currentCoolDown, coolDown)));
                    break;
                case OVER:
                    progressBar.setText(R.string.success);
                    progressBar.setRedLineProgress(-1);
                    progressBar.setGreenLineProgress(100);
                    break;
            }
        } else {
            // Without a goal or interval plan, the bar shows distance progress and the rate text,
            // and -1 is stored as the workout's progress.
            double progress = WorkoutUtils
                    .getDistanceProgressInPercents(workout.workout.getDistanceKM(msd), 0.0);
            progressBar.setGreenLineProgress((int) Math.round(progress));
            progressBar.setText(WorkoutUtils.getProgressRate(workout.workout.getDistanceKM(msd), msd));
            workout.workout.workoutProcentualProgress = -1;
        }
    }

    /**
     * Counts the added distance down through the phases and carries any overshoot into the next
     * phase. For example, 80 added with 50 warm-up left moves to HIGH and feeds the remaining 30
     * into it. Zero or negative input does nothing.
     */
    private void updateIntervalDistance(double decr) {
        if (decr > 0) {
            switch (intervalState) {
                case WARMUP:
                    currentWarmUp -= decr;
                    if (currentWarmUp <= 0) {
                        intervalState = IntervalState.HIGH;
                        currentHigh = high;
                        updateIntervalDistance(-currentWarmUp);
                    }
                    break;
                case HIGH:
                    currentHigh -= decr;
                    if (currentHigh <= 0) {
                        intervalState = IntervalState.LOW;
                        double rest = -currentHigh;
                        currentLow = low;
                        currentHigh = high;
                        updateIntervalDistance(rest);
                    }
                    break;
                case LOW:
                    currentLow -= decr;
                    if (currentLow <= 0) {
                        // Each finished low phase uses up one repetition; after the last one the
                        // plan moves to cool-down.
                        currentTimes--;
                        if (currentTimes > 0) {
                            intervalState = IntervalState.HIGH;
                            double rest = -currentLow;
                            currentHigh = high;
                            currentLow = low;
                            updateIntervalDistance(rest);
                            break;
                        } else {
                            intervalState = IntervalState.COOLDOWN;
                            currentCoolDown = coolDown;
                            updateIntervalDistance(-currentLow);
                        }
                    }
                    break;
                case COOLDOWN:
                    currentCoolDown -= decr;
                    if (currentCoolDown <= 0) {
                        intervalState = IntervalState.OVER;
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the phase from the elapsed seconds. For example, with warm-up 300, high 60, low
     * 120, 2 repetitions and second 500, it ends in HIGH with 40 left and currentTimes 1, shown as
     * 2 of 2.
     */
    private void updateIntervalTime() {
        double nextBorder = warmUp;
        if (seconds < nextBorder) {
            intervalState = IntervalState.WARMUP;
            currentWarmUp = nextBorder - seconds;
            return;
        }
        for (int i = 0; i < times; i++) {
            nextBorder += high;
            if (seconds < nextBorder) {
                intervalState = IntervalState.HIGH;
                currentHigh = nextBorder - seconds;
                currentLow = low;
                currentTimes = times - i;
                return;
            }
            nextBorder += low;
            if (seconds < nextBorder) {
                intervalState = IntervalState.LOW;
                currentLow = nextBorder - seconds;
                currentHigh = high;
                currentTimes = times - i;
                return;
            }
        }
        nextBorder += coolDown;
        if (seconds < nextBorder) {
            intervalState = IntervalState.COOLDOWN;
            currentCoolDown = nextBorder - seconds;
        } else {
            intervalState = IntervalState.OVER;
        }
    }

    /**
     * Sends both needles to the rest angle and records it, so the first updateArrows animates from
     * there.
     */
    private void startSpeedometerAnimation() {
        mBlueAnimation.setToDegrees(OFFSET_2);
        mRedAnimation.setToDegrees(OFFSET_2);
        ivBlueArrow.startAnimation(mBlueAnimation);
        ivRedArrow.startAnimation(mRedAnimation);
        mCurrentBlueAngle = OFFSET_2;
        mCurrentRedAngle = OFFSET_2;
    }

    private void updateArrows(float displayMaxSpeedTo, boolean isMaxSpeed) {
        mBlueAnimation.setFromDegrees(mCurrentBlueAngle);
        mBlueAnimation.setToDegrees(displayMaxSpeedTo);
        ivBlueArrow.startAnimation(mBlueAnimation);
        mCurrentBlueAngle = displayMaxSpeedTo;

        // The red needle moves only up to a new maximum, or when the blue needle passes it.
        if (isMaxSpeed || mCurrentBlueAngle > mCurrentRedAngle) {
            mRedAnimation.setFromDegrees(mCurrentRedAngle);
            mRedAnimation.setToDegrees(displayMaxSpeedTo);
            ivRedArrow.startAnimation(mRedAnimation);
            mCurrentRedAngle = displayMaxSpeedTo;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restart the arrow animations at their current angles.
        mBlueAnimation.setToDegrees(mCurrentBlueAngle);
        ivBlueArrow.startAnimation(mBlueAnimation);
        mRedAnimation.setToDegrees(mCurrentRedAngle);
        ivRedArrow.startAnimation(mRedAnimation);
    }

    /**
     * Converts the distance with a divisor of 1000 for metric and 1600 otherwise, caps it at
     * 999.99 and pads it to six characters. For example, 12345 with metric gives 12.35, padded to
     * 012.35.
     */
    private CharSequence toTotalDisplayText(double distance) {
        String r = String.format("%.2f", Math
                .min(999.99, distance / (msd == 0 ? 1000 : 1600)));
        StringBuilder answer = new StringBuilder();
        int nZeroes = 6 - r.length();
        for (int i = 0; i < nZeroes; i++) {
            answer.append('0');
        }
        answer.append(r);
        return answer.toString();
    }

    /**
     * Static, so other screens can ask whether a ride is running. onCreate sets it and finish()
     * clears it.
     */
    private static boolean workoutInProgress;

    public static boolean isWorkoutInProgress() {
        return workoutInProgress;
    }

    private boolean isDemo() {
        return user != null && user.isDemo();
    }

    /**
     * The hardware key first answers a showing end dialog: long press ends, short press keeps
     * riding. During a ride, a long press pauses or, when already paused, asks to end; a short
     * press continues a paused ride or plays a voice update. Before the start, a long press quits
     * and a short press starts once a fix is in.
     */
    @Override
    protected void onLiveKey(int buttonId, boolean longPress) {
        super.onLiveKey(buttonId, longPress);
        if (!lockLiveKey) {
            if (endWorkoutDialog != null && endWorkoutDialog.isShowing()) {
                if (longPress) {
                    endedOnLiveKey = true;
                    endWorkoutYes.onClick(endWorkoutDialog, 0);
                } else {
                    endWorkoutNo.onClick(endWorkoutDialog, 0);
                }
                return;
            }

            if (mWorkoutStarted && mWorkoutService != null) {
                if (longPress) {
                    if (mWorkoutPaused) {
                        new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext()),
                                getApplicationContext()).playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_END_WORKOUT);
                        safelyShowDialog(END_WORKOUT);
                    } else {
                        pauseWorkout();
                        new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext()),
                                getApplicationContext()).playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_PAUSE_INSTRUCTIONS);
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
                } else if (signalFix) {
                    if (isAutoStart) {
                        counter = 0;
                    } else {
                        startWorkout();
                    }
                }
            }
        }
    }
}
