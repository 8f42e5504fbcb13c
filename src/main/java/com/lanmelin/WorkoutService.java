/*
 * Runs a workout as an Android service. A client binds through WorkoutBinder, registers an
 * ICallback, calls initializeGPS, then startWorkout, pause and continue, endWorkout and
 * saveWorkout. GPS fixes, or in demo mode coordinates from a resource array replayed every 3 s,
 * pass through time-based binning and pause handling into CurrentWorkout. Workout and ride
 * listeners are then notified, and every 100th written point starts a background autosave. A
 * heart-rate monitor is attached through HeartBeatController; its status drives connect and
 * disconnect listeners, spoken HR-zone changes and a back-off reconnect loop. Saves run on worker
 * threads and report to listeners through a Handler.
 */
package com.lanmelin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.OnHeartRateChangedListener;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusHRProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.voice.DistanceVoiceNotifications;
import com.lanmelin.model.voice.GoalVoiceNotifications;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.model.voice.TimeVoiceNotification;
import com.lanmelin.model.voice.WorkoutVoiceNotification;
import com.lanmelin.util.HoneycombWrapper;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import model.heartbeat.HRZoneCalculator;

public class WorkoutService extends Service {

    /**
     * Message codes posted to mSaveHandler. AUTO_SAVE and END_SAVE are also passed into save() to
     * choose which listener callback fires once the save succeeds.
     */
    private static final int ERROR = 2;
    private static final int AUTO_SAVE = 1;
    private static final int END_SAVE = 0;
    /**
     * An autosave starts when the running count of written points is a multiple of this value,
     * e.g. after the 100th and the 200th point.
     */
    private static final int AUTO_SAVE_POINTS = 100;

    private static final String TAG = "WorkoutService";

    /**
     * Intent extra keys read in onStart. EXTRA_KEY_RESUME holds a stored workout id as a long,
     * with -1 meaning none. EXTRA_KEY_INSTARESUME is a boolean that makes initializeGPS reuse the
     * statically saved listener and workout. EXTRAS_KEY_INTENT_FILTER is the action of the
     * activity that the ongoing notification opens.
     */
    public static final String EXTRA_KEY_RESUME = "resuming";
    public static final String EXTRA_KEY_INSTARESUME = "instaresume";
    public static final String EXTRAS_KEY_INTENT_FILTER = "sourcefilter";

    /**
     * Sent as arg1 of the ERROR message, and from there to onSaveError, when the database cannot
     * be opened during save.
     */
    public static final int ERROR_CODE_CANT_OPEN_DB = 14;

    /**
     * Period in ms at which the "initializing GPS" voice prompt repeats until the first fix
     * arrives.
     */
    private static final long INIT_GPS_INTERVAL = 30000;

    /**
     * A minimum distance of 0 passed to requestLocationUpdates means updates are not filtered by
     * distance.
     */
    private static final float MIN_DISTANCE = 0;

    private static final long MIN_TIME = 3000;

    /**
     * Static, so it lives for the process rather than for this object. It is set after the first
     * handled onStart and cleared in onDestroy, and it keeps later onStart calls from reading
     * their extras again.
     */
    private static boolean running;

    /**
     * Each written, unpaused point is passed to these listeners together with a max-speed flag;
     * addRideListener skips duplicates.
     */
    private final ArrayList<IRideListener> mRideListeners = new ArrayList<IRideListener>();

    /**
     * Reconnect delay
     */
    private long reconnectInterval = 10000;

    /**
     * Edge flag that makes the connected and disconnected runnables fire once per transition
     * instead of on every status update.
     */
    private boolean hrConnected;

    /**
     * These three lists are created only when HR is enabled at onCreate and stay null otherwise,
     * which the add methods report by returning false. hrListeners also holds statusListener and
     * is reattached as a whole to every new controller.
     */
    private ArrayList<Runnable> hrConnectedListeners;
    private ArrayList<OnHeartRateChangedListener> hrListeners;
    private ArrayList<Runnable> hrDisconnectedListeners;

    /**
     * HR Controller that holds heart rate
     */
    private HeartBeatController hrController;

    //reconnect trials counter
    private int reconnectCounter;

    /**
     * Main-thread handler used by reconnect to rebuild the controller; it is created together with
     * reconnectHandler, so whenever one is non-null the other is too.
     */
    private Handler uiThreadHandler;

    /**
     * HR zone processing
     */
    private Integer prevHrZone;
    /**
     * Wall-clock time in ms set by startWorkout; HR-zone announcements are suppressed until 15 s
     * after it and entirely while it is null.
     */
    private Long startedAt;
    private Handler hrZoneHandler;
    /**
     * Built in initializeGPS from the user's max HR, or with defaults when there is no user info;
     * while it is null, zone announcements are skipped with an error log.
     */
    private HRZoneCalculator zoneCalc;
    /**
     * Null when workout voice notifications are disabled
     */
    private WorkoutVoiceNotification mVoiceNotification;

    /**
     * Non-null only when system messages are enabled; voiceInitHandler is created at the same
     * time, so a non-null check on either one covers both.
     */
    private SystemVoiceNotifications systemNotifications;

    private Handler voiceInitHandler;

    private static abstract class IntRunnable implements Runnable {

        private final int value;

        IntRunnable(int value){
            this.value = value;
        }
    }
    /**
     * Reconnects to HR device
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Listeners are detached from the old controller first, so they are not registered
            // twice when onPostExecute adds them to the new one.
            for (OnHeartRateChangedListener hrListener : hrListeners) {
                hrController.removeListener(hrListener);
            }
            // The rebuild is posted to the main-thread handler, and the AsyncTask that fetches the
            // new controller is started from there.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    HeartBeatController.setReinitFlag();
                    //if is ANT
                    if (Settings.getHRDeviceType(WorkoutService.this) == 1) {
                        HeartBeatController.close();
                        AntPlusHRProtocol.disconnect();
                        try {
                            AntInterface antInterface = new AntInterface();
                            boolean antInterfaceAvailable = antInterface
                                    .initService(getApplicationContext(), null);
                            if (antInterfaceAvailable) {
                                try {
                                    antInterface.ANTResetSystem();
                                } catch (AntInterfaceException e) {
                                    Log.e(TAG, "Could not reset ANT+ system", e);
                                }
                            } else {
                                Log.w(TAG, "Did not find ANT+ service");
                            }
                        } catch (SecurityException e) {
                            Log.w(TAG, "Not allowed to connect to ANT+ service", e);
                        }
                    }
                    new AsyncTask<Void, Void, HeartBeatController>() {

                        @Override
                        protected HeartBeatController doInBackground(Void... params) {
                            // getInstance runs on the AsyncTask worker thread rather than the main
                            // thread.
                            return HeartBeatController.getInstance(getApplicationContext());
                        }

                        @Override
                        protected void onPostExecute(HeartBeatController result) {
                            super.onPostExecute(result);

                            // Back-off: every completed attempt is counted, and after 5 attempts
                            // the delay is multiplied by 5 and the count restarts, giving delays
                            // of 10 s, 50 s, 250 s and so on. statusListener restores both values
                            // when a healthy or waiting status arrives.
                            hrController = result;
                                //increase reconnect interval after 5 trials
                                if(++reconnectCounter >= 5){
                                    reconnectInterval *= 5;
                                    reconnectCounter = 0;
                                }
                                // statusListener is reattached too, so if the new controller still
                                // reports a failure status the next attempt is scheduled from
                                // there.
                                for (OnHeartRateChangedListener hrListener : hrListeners) {
                                    hrController.addListener(hrListener);
                                }
                        }

                    }.execute();
                }
            });
        }
    };

    /**
     * HRM status change listener.
     */
    private final OnHeartRateChangedListener statusListener
            = new OnHeartRateChangedListener() {
        @Override
        public void onValueChanged(Integer heartRate, boolean alertShown,
                                   HRProtocol.Status status) {
            // The last status is stored for later reads. OK and the waiting statuses leave the
            // switch and reset the reconnect back-off below; any other status schedules a
            // reconnect and returns before that reset.
            lastHrStatus = status;
            switch (status) {
                case OK:
                    // Connected runnables fire only when passing from disconnected to connected,
                    // not on every OK reading.
                    if (!hrConnected) {
                        hrConnected = true;
                        if (hrConnectedListeners != null) {
                            for (Runnable listener : hrConnectedListeners) {
                                listener.run();
                            }
                        }
                    }

                    // Zone announcements require the voice setting and an actual heart-rate value;
                    // an OK status without a rate only resets the back-off.
                    if (Settings.getInstance().getVoiceNotifyHRZone(WorkoutService.this)
                            && heartRate != null) {
                        if (hrZoneHandler == null) {
                            hrZoneHandler = new Handler();
                        }
                        if (zoneCalc != null) {
                            // Only zone changes are spoken. The first reading, or a zone different
                            // from the stored one, is stored and announced, while a repeat of the
                            // same zone breaks out of the switch and still reaches the back-off
                            // reset. For example, zones 2, 3, 3, 2 announce 2, 3 and 2.
                            int newHrZone = zoneCalc.getZone(heartRate);

                            //don't notify user in this case
                            if (prevHrZone == null || prevHrZone != newHrZone) {
                                prevHrZone = newHrZone;
                            } else {
                                break;
                            }

                            if (startedAt != null) {
                                long time = System.currentTimeMillis();
                                // Changes in the first 15 s after startWorkout, or before it, are
                                // still stored in prevHrZone but not spoken, so the same zone is
                                // not announced later either.
                                if (time - startedAt > 15000) { //ignore first 15s
                                    // When workout voice notifications are configured, their
                                    // object speaks the zone; otherwise the static variant speaks
                                    // it through the shared TTS player.
                                    if (mVoiceNotification != null) {
                                        mVoiceNotification.playHrZoneNotification(newHrZone);
                                    } else {
                                        WorkoutVoiceNotification.playHrZoneNotification(
                                                mTtsVoicePlayer, WorkoutService.this, newHrZone);
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "No zone calculator - GPS not initialized yet?");
                        }
                    }
                    break;
                case CONNECTING:
                case SYNCING:
                case NO_DATA:
                    break;
                default:
                    // removeCallbacks comes first so at most one reconnect is pending, and each
                    // failure status restarts its delay. An interval of 0 or less turns
                    // reconnecting off.
                    if (reconnectInterval > 0) {
                        reconnectHandler.removeCallbacks(reconnect);
                        reconnectHandler.postDelayed(reconnect, reconnectInterval);
                    }
                    // Disconnected runnables fire only on the connected-to-disconnected
                    // transition.
                    if (hrConnected) {
                        hrConnected = false;
                        if (hrDisconnectedListeners != null) {
                            for (Runnable listener : hrDisconnectedListeners) {
                                listener.run();
                            }
                        }
                    }
                    return;
            }
            //reset reconnect handler/runnable
            reconnectHandler.removeCallbacks(reconnect);
            // Together with the removeCallbacks above, a healthy or waiting status cancels any
            // pending reconnect and resets the back-off to its first step: zero attempts and a 10
            // s delay.
            reconnectCounter = 0;
            reconnectInterval = 10000;
        }
    };

    /**
     * Notifies while cannot get GPS lock
     */
    private final Runnable initGPSVoice = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every INIT_GPS_INTERVAL until onLocationChanged or onDestroy removes
            // it; initializeGPS starts it only while the service waits for a first fix outside
            // demo mode.
            systemNotifications.playMessage(SystemVoiceNotifications.MessageType.INIT_GPS);
            voiceInitHandler.postDelayed(this, INIT_GPS_INTERVAL);
        }
    };

    /**
     * Built in onStart as a no-clear, ongoing notification.
     */
    private Notification notification;

    /**
     * Set only when the start intent carried extras; while it is null, showNotification displays
     * nothing.
     */
    private PendingIntent contentIntent;

    /**
     * Updated by statusListener and read from the controller once after each connection attempt in
     * reconnectHeartRate.
     */
    private HRProtocol.Status lastHrStatus;

    /**
     * TTS for notifications after workout started
     */
    private TextToSpeechVoicePlayer mTtsVoicePlayer;

    /**
     * From the "goalType" extra, where 0 means no goal. It gates goal voice notifications, is
     * passed to shouldPlayWorkoutNotifications and is copied into each workout by
     * setCurrentWorkout.
     */
    private int goalType;

    /**
     * instaresume comes from onStart or setInstaresumeFlag. resumeId is read only when the start
     * is not an insta-resume, and save() sets it to -1 once the stored copy is deleted.
     */
    private boolean instaresume;
    private boolean resuming;
    private long resumeId;

    /**
     * Current binning location as working variable
     */
    private Location binLocation;

    /**
     * Current binning counter - number of locations to bin
     */
    private int binCounter;

    /**
     * Read from settings in startWorkout; the auto-pause check runs on every written, unpaused GPS
     * point.
     */
    private boolean autoPauseSetting;

    /**
     * Set only when the service pauses itself. It lets auto pauses keep writing points so that
     * auto-resume can measure speed, which manual pauses do not.
     */
    private boolean isAutoPaused;

    /**
     * AutoPause speed threshold in m/s
     */
    private double autoPauseThreshold;

    /**
     * AutoResume speed threshold in m/s
     */
    private double autoResumeThreshold;

    /**
     * Callback for LocationManager events
     */
    private LocationListener mGPSLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The first fix after initializeGPS is accepted at any accuracy. It stops the
            // repeating GPS prompt, announces the lock unless auto-start is on, and moves the
            // state to READY. Any later fix with an accuracy worse than 50 m is dropped.
            if (mWorkoutState == WorkoutState.INITIALIZING_GPS) {
                if (systemNotifications != null) {
                    voiceInitHandler.removeCallbacks(initGPSVoice);
                    if (!Settings.getInstance().getAutoStart(WorkoutService.this)) {
                        systemNotifications.playMessage(SystemVoiceNotifications.
                                MessageType.GPS_LOCKED, ActivityType.fromInt(mActivity));
                    }
                }
                mWorkoutState = WorkoutState.READY;
                mWorkoutServiceCallback.stateChanged(mWorkoutState);
            } else if (location.getAccuracy() > 50) {
                return;
            }

            boolean checkpoint = false;
            // Points are written only while ACTIVE; in READY, fixes do no more than pass the
            // accuracy check.
            if (mWorkoutState == WorkoutState.ACTIVE) {
                long time = System.currentTimeMillis();
                // Fixes closer together than gpsInterval are summed into binLocation and counted.
                // The first fix after the interval is added to the sum, which is then divided by
                // the new count to give the written point. For example, latitudes 10 and 12 inside
                // the interval, then 14: the sum is 22 with a count of 2, then the count becomes 3
                // and (22+14)/3 = 12.
                if (timeOfLastCoordinate == null || (time - timeOfLastCoordinate) > gpsInterval) {

                    timeOfLastCoordinate = time;

                    // reached desired binning number
                    if (binCounter != 0) {
                        binCounter++;
                        binLocation.setLatitude((binLocation.getLatitude() + location.getLatitude()) / binCounter);
                        binLocation.setLongitude((binLocation.getLongitude() + location.getLongitude()) / binCounter);
                        binLocation.setAltitude((binLocation.getAltitude() + location.getAltitude()) / binCounter);
                        location = new Location(binLocation);
                    }

                } else {
                    if (binCounter == 0) {
                        binLocation = new Location(location);
                    } else {
                        binLocation.setLatitude(binLocation.getLatitude() + location.getLatitude());
                        binLocation.setLongitude(binLocation.getLongitude() + location.getLongitude());
                        binLocation.setAltitude(binLocation.getAltitude() + location.getAltitude());

                    }
                    binCounter++;
                    return;
                }
                // Each written point starts a new bin. A fix that arrives with no bin pending is
                // written unchanged, and timeOfLastCoordinate being null after startWorkout lets
                // the first active fix through at once.
                binCounter = 0;

                // During a pause, the first fix is written once as a pause point, the speed is
                // reset, and mPauseFlag marks the boundary as written. After that, a manual pause
                // writes nothing, while an auto pause keeps writing pause points so CurrentWorkout
                // can measure speed and resume once it exceeds autoResumeThreshold.
                if (mIsPause) {
                    if (!mPauseFlag) {
                        //  after being paused, the first point is used to add the checkpoint
                        mCurrentWorkout.updateLocation(location, mIsPause, checkpoint, isAutoPaused);
                        mAutosavePoints++;
                        mCurrentWorkout.resetSpeed();
                        mPauseFlag = !mPauseFlag;
                    } else if (isAutoPaused) {
                        mCurrentWorkout.updateLocation(location, mIsPause, checkpoint, isAutoPaused);
                        if (mCurrentWorkout.getAutoResumeSpeed() > autoResumeThreshold) {
                            Log.i("Workout service", "Current speed is " + mCurrentWorkout.getAutoResumeSpeed() * Units.MS_KM_RATIO +
                                    " km/h - resuming from autopause");
                            for (IWorkoutListener workoutListener : mWorkoutListeners) {
                                workoutListener.onAutoResumed(mCurrentWorkout);
                            }
                            continueWorkout();
                        }
                    }
                } else {
                    // On the first fix after a resume, the same location is written first as a
                    // pause point and then as a normal point, which gives the track a boundary at
                    // the resume position.
                    if (mPauseFlag) {
                        //start with worked out values
                        mCurrentWorkout.updateLocation(location, true, checkpoint, isAutoPaused);
                        mAutosavePoints++;
                        mPauseFlag = !mPauseFlag;
                    }
                    mCurrentWorkout.updateLocation(location, mIsPause, checkpoint, isAutoPaused);
                    mAutosavePoints++;

                    // Workout and ride listeners hear only about written, unpaused points; pause
                    // points are not reported to them.
                    for (IWorkoutListener workoutListener : mWorkoutListeners) {
                        workoutListener.onStateChanged(mCurrentWorkout);
                    }
                    {
                        boolean isMaxSpeed = mCurrentWorkout.isMaxSpeed();
                        for (IRideListener rideListener : mRideListeners) {
                            rideListener.onStateChanged(mCurrentWorkout, isMaxSpeed);
                        }
                    }

                    // Auto-pause waits for CurrentWorkout's speed queue to be full, so a few slow
                    // fixes right after a start or resume do not trigger it. Listeners receive
                    // onAutoPaused before pauseWorkout plays its message and sends onPaused.
                    if (autoPauseSetting && mCurrentWorkout.isSpeedQueueFull() &&
                            mCurrentWorkout.getCurSpeed() < autoPauseThreshold) {
                        Log.i("Workout service", "Current speed is " + mCurrentWorkout.getCurSpeed() * Units.MS_KM_RATIO +
                                " km/h - autopausing");
                        isAutoPaused = true;
                        for (IWorkoutListener workoutListener : mWorkoutListeners) {
                            workoutListener.onAutoPaused(mCurrentWorkout);
                        }
                        pauseWorkout();
                    }
                }

                // The count includes pause points. The save runs on a new thread so the database
                // write stays off the thread that delivers location callbacks.
                if (mAutosavePoints % AUTO_SAVE_POINTS == 0) {
                    new Thread(mAutoSaveTask).start();
                }
            }
        }

        // Provider enable, disable and status events are ignored; only fixes affect the workout.
        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Plays back the demo workout locations
     */
    private final Runnable locationChange = new Runnable() {
        // Replays one demo point per call. When the queue is empty, remove() throws, the state
        // becomes ENDED and nothing more is scheduled. Other points go through the same pause
        // logic as live GPS but skip binning, the accuracy filter and auto-pause, and the next
        // call is queued 3 s of uptime later.
        public void run() {
            Location each = null;
            try {
                each = coordinates.remove().getLocation();
            } catch (Exception e) {
                // end of points
                mWorkoutState = WorkoutState.ENDED;
                mWorkoutServiceCallback.stateChanged(mWorkoutState);
                return;
            }

            boolean checkpoint = false;
            if (mWorkoutState == WorkoutState.ACTIVE) {
                if (each != null) {
                    if (!mIsPause) {
                        if (mPauseFlag) {
                            //start with worked out values
                            mCurrentWorkout.updateLocation(each, true, checkpoint, isAutoPaused);
                            mAutosavePoints++;
                            mPauseFlag = !mPauseFlag;
                        }
                        mCurrentWorkout.updateLocation(each, mIsPause, checkpoint, isAutoPaused);
                        mAutosavePoints++;

                        for (IWorkoutListener workoutListener : mWorkoutListeners) {
                            workoutListener.onStateChanged(mCurrentWorkout);
                        }

                        {
                            boolean isMaxSpeed = mCurrentWorkout.isMaxSpeed();
                            for (IRideListener rideListener : mRideListeners) {
                                rideListener.onStateChanged(mCurrentWorkout, isMaxSpeed);
                            }
                        }
                    } else {
                        if (!mPauseFlag) {
                            //  after being paused, the first point is used to add the checkpoint
                            mCurrentWorkout.updateLocation(each, true, checkpoint, isAutoPaused);
                            mAutosavePoints++;
                            mCurrentWorkout.resetSpeed();
                            mPauseFlag = !mPauseFlag;
                        }
                    }
                    if (mAutosavePoints % AUTO_SAVE_POINTS == 0) {
                        new Thread(mAutoSaveTask).start();
                    }
                }

            }
            //schedule the next demo point
            locationDemoHandler.postAtTime(locationChange, SystemClock.uptimeMillis() + 3000);
        }
    };

    /**
     * Wall-clock time of the last fix that closed a bin; reset to null by startWorkout.
     */
    private Long timeOfLastCoordinate;

    /**
     * Minimum spacing in ms between written fixes applied by the listener itself; set in
     * initializeGPS.
     */
    private long gpsInterval;

    /**
     * Returns the action taken from the last onStart that carried extras; because it is static,
     * callers can read it without binding.
     */
    public static String getLastSourceFilter() {
        return lastSourceFilter;
    }

    private static String lastSourceFilter;

    /**
     * INITIALIZING_GPS lasts until the first fix and READY until startWorkout. ACTIVE is entered
     * through startWorkout, or directly on insta-resume. ENDED is set by endWorkout or when demo
     * data runs out.
     */
    public enum WorkoutState {
        INITIALIZING_GPS, READY, ACTIVE, ENDED;
    }

    private WorkoutState mWorkoutState;

    private CurrentWorkout mCurrentWorkout;

    /**
     * Activity type code. It is 1-based: Units tables are indexed with mActivity - 1, and the code
     * is converted with ActivityType.fromInt for the GPS-lock message.
     */
    private int mActivity;

    private boolean altGpsMode;
    /**
     * Interval requested from LocationManager. It complements the gpsInterval field set in
     * initializeGPS: with a sample rate of 5, the normal mode requests 5000 ms and filters
     * nothing, while the alternative mode requests 0 ms and filters at 5000 ms.
     */
    private long gpsInterval() {

        return altGpsMode ? 0 : 1000L * Units.SAMPLE_RATE[mActivity - 1];
    }
    private LocationManager mLocationManager;

    /**
     * Taken from userInfo in initializeGPS; when it is true, no location updates are requested and
     * locationChange supplies the points.
     */
    private boolean demo;
    private LinkedList<MyLocation> coordinates;
    private final Handler locationDemoHandler = new Handler();

    private final IBinder mWorkoutBinder = new WorkoutBinder();

    /**
     * mIsPause is the current pause state. mPauseFlag becomes true once the boundary point after a
     * pause starts has been written, and false again once the resume boundary has been written.
     */
    private boolean mIsPause;

    private boolean mPauseFlag;

    /**
     * Running count of written points, including pause points, that drives autosave.
     */
    private int mAutosavePoints;

    private final ArrayList<IWorkoutListener> mWorkoutListeners = new ArrayList<IWorkoutListener>();

    /**
     * Only one callback is held. registerCallback must run before the first GPS fix, startWorkout
     * or the end of demo data, because those paths call it without a null check.
     */
    public static interface ICallback {
        void stateChanged(WorkoutState workoutState);
    }

    private ICallback mWorkoutServiceCallback;

    /**
     * Set by saveState and read by initializeGPS on insta-resume, so the listener and workout
     * outlive this service object within the process.
     */
    private static LocationListener savedListener;

    private static CurrentWorkout savedWorkout;

    /**
     * run is synchronized on the Runnable itself, so autosave threads started close together save
     * one at a time.
     */
    private final Runnable mAutoSaveTask = new Runnable() {
        @Override
        public synchronized void run() {
            save(AUTO_SAVE);
        }
    };

    /**
     * Final save, started on a new thread by saveWorkout.
     */
    private final Runnable mSaveTask = new Runnable() {

        @Override
        public synchronized void run() {
            save(END_SAVE);

        }
    };

    /**
     * Created with the service's thread looper, so save results reach listeners on that thread and
     * not on the worker thread. For ERROR, arg1 carries the error code.
     */
    private final Handler mSaveHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == END_SAVE) {

                for (IWorkoutListener workoutListener : mWorkoutListeners) {
                    workoutListener.onSaved(mCurrentWorkout);
                }

            } else if (msg.what == AUTO_SAVE) {

                for (IWorkoutListener workoutListener : mWorkoutListeners) {
                    workoutListener.onAutoSaved(mCurrentWorkout);
                }

            } else if (msg.what == ERROR) {

                for (IWorkoutListener listener : mWorkoutListeners) {
                    listener.onSaveError(msg.arg1);
                }

            }
        }
    };

    public boolean isPaused() {
        return mIsPause;
    }

    /**
     * Marks the next initializeGPS call as an insta-resume; call it before initializeGPS.
     */
    public void setInstaresumeFlag() {
        instaresume = true;
    }

    /**
     * Stores the live GPS listener and workout in statics. An initializeGPS with instaresume later
     * registers savedListener and adopts savedWorkout as they are.
     */
    public void saveState() {
        savedListener = mGPSLocationListener;
        savedWorkout = mCurrentWorkout;
    }

    /**
     * Expects onCreate to have set mLocationManager and onStart to have set goalType, the resume
     * flags and altGpsMode. It builds the zone calculator, chooses where the workout comes from,
     * starts location updates except in demo mode, and only then sets up voice notifications,
     * because these attach to mCurrentWorkout.
     */
    public void initializeGPS(int activity, UserInfo userInfo)
            throws IllegalArgumentException, DataRetrievalException {
        Log.i("Workout service", "Initialize GPS");
        mWorkoutState = WorkoutState.INITIALIZING_GPS;
        mActivity = activity;

        if (userInfo != null) {
            zoneCalc = new HRZoneCalculator(getApplicationContext(), userInfo.getMaxHr());
            demo = userInfo.isDemo();
        } else {
            zoneCalc = new HRZoneCalculator(getApplicationContext());
            demo = false;
        }
        if (demo) {
            // Each resource string is split on commas into latitude, longitude and altitude, in
            // that order; a string with fewer than three fields throws
            // ArrayIndexOutOfBoundsException.
            String[] s = getResources().getStringArray(R.array.demo_workout1);
            coordinates = new LinkedList<MyLocation>();
            MyLocation l;
            for (String string : s) {
                l = new MyLocation();
                String[] spliter = string.split(",");
                l.setLongitude(Double.parseDouble(spliter[1]));
                l.setLatitude(Double.parseDouble(spliter[0]));
                l.setAltitude(Double.parseDouble(spliter[2]));
                coordinates.offer(l);
            }

            // When resuming with a valid id, the stored workout is loaded through
            // WorkoutsController; otherwise a new workout is created for the activity and user.
            setCurrentWorkout(
                    resuming && resumeId != -1 ?
                            CurrentWorkout.getNewInstance(
                                    WorkoutsController.getInstance(this).getWorkoutById(resumeId), this) :
                            CurrentWorkout.getNewInstance(activity, userInfo, this));
        } else {
            // The saved listener replaces mGPSLocationListener, so later removeUpdates calls
            // target that same object. The state jumps straight to ACTIVE with the saved workout,
            // skipping READY and the GPS voice prompt.
            if (instaresume) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        gpsInterval(), MIN_DISTANCE, mGPSLocationListener = savedListener);
                mWorkoutState = WorkoutState.ACTIVE;
                setCurrentWorkout(savedWorkout);
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        gpsInterval(), MIN_DISTANCE, mGPSLocationListener);
                setCurrentWorkout(
                        resuming && resumeId != -1 ?
                                CurrentWorkout.getNewInstance(
                                        WorkoutsController.getInstance(this).getWorkoutById(resumeId),
                                        this) :
                                CurrentWorkout.getNewInstance(activity, userInfo, this));
            }

        }

        // In the alternative mode the service filters by the sample rate in ms, otherwise by 0;
        // see gpsInterval() for how this complements the requested interval.
        gpsInterval = altGpsMode ? Units.SAMPLE_RATE[mActivity - 1] * 1000L : 0;
        initVoiceNotifications();
        // The repeating GPS prompt starts only when system messages exist, outside demo mode and
        // while still waiting for a fix, which excludes insta-resume.
        if (systemNotifications != null && !demo
                && mWorkoutState == WorkoutState.INITIALIZING_GPS) {
            voiceInitHandler.post(initGPSVoice);
        }
    }

    /**
     * Initializes voice notifications.
     */
    private void initVoiceNotifications() {
        // GoalStart.viewPaceSpeed chooses the spoken speed/pace type: 0 keeps type 0 and any other
        // value gives 1. Distance or time notifiers observe the workout when workout notifications
        // are enabled, and goal notifications also need a goal.
        Settings s = Settings.getInstance();
        int msd = s.getMetricDistance(this);

        mTtsVoicePlayer = TextToSpeechVoicePlayer.getInstance(this);

        WorkoutVoiceNotification.mSpeedPaceType =
                GoalStart.viewPaceSpeed == 0 ? 0 : 1;
        if (Settings.shouldPlayWorkoutNotifications(this, goalType != 0)) {
            if (s.getVoiceNotificationType(this) ==
                    Settings.NOTIFICATION_TYPE.DISTANCE.ordinal()) {
                mVoiceNotification = new DistanceVoiceNotifications(mTtsVoicePlayer, mCurrentWorkout,
                        s.getNotificationDistance(this), msd, getApplicationContext());
            } else {
                mVoiceNotification = new TimeVoiceNotification(mTtsVoicePlayer, mCurrentWorkout,
                        s.getNotificationTime(this),
                        msd,
                        getApplicationContext());
            }
            mCurrentWorkout.addObserver(mVoiceNotification);
        }

        if (s.getGoalNotification(this) && goalType != 0) {
            GoalVoiceNotifications.create(
                    mTtsVoicePlayer, mCurrentWorkout, s.getNotificationPercentage(this),
                    msd, getApplicationContext());
        }

        // systemNotifications and voiceInitHandler are created together here, so the GPS prompt
        // code can rely on both existing.
        if (Settings.readSystemMessages(getApplicationContext())) {
            systemNotifications = new SystemVoiceNotifications(mTtsVoicePlayer,
                    getApplicationContext());
            voiceInitHandler = new Handler();
        }
    }

    @Override
    public void onCreate() {
        // Foreground methods are looked up by reflection: startForeground and stopForeground on
        // SDK 5 and above, setForeground below it. A failed lookup leaves the field null, and
        // startWorkout and stopForeground then fall back or log. HR lists and handlers are created
        // only when HR is enabled, after which reconnectHeartRate starts the first connection.
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mAutosavePoints = 0;

        if (Build.VERSION.SDK_INT >= 5) {
            try {
                startForeground = getClass().getMethod("startForeground",
                        new Class[]{int.class, Notification.class});
                stopForeground = getClass().getMethod("stopForeground",
                        new Class[]{boolean.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            try {
                setForeground = getClass().getMethod("setForeground",
                        new Class[]{Boolean.TYPE});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }

        if (Settings.isHREnabled(this)) {
            reconnectHandler = new Handler();
            uiThreadHandler = new Handler();
            hrListeners = new ArrayList<OnHeartRateChangedListener>();
            hrDisconnectedListeners = new ArrayList<Runnable>();
            hrConnectedListeners = new ArrayList<Runnable>();
            reconnectHeartRate();
        }
    }

    private Handler reconnectHandler;

    /**
     * Returns false and does nothing when HR is disabled. Otherwise it starts an asynchronous
     * connection and returns true before that connection completes. It uses hrListeners and
     * reconnectHandler, which onCreate creates only when HR was enabled at that time.
     */
    boolean reconnectHeartRate() {

        if (Settings.isHREnabled(this)) {
            
            // Cancels a pending delayed disconnect, such as the one endWorkout schedules, before
            // connecting again.
            if (HeartBeatController.hasPendingDisconnect()) {
                HeartBeatController.interruptDisconnect();
            }
            // statusListener is added only once, however often this method runs.
            if (!hrListeners.contains(statusListener)) {
                hrListeners.add(statusListener);
            }
            // Device type 1 selects ANT+. The AntInterface is created here, and a
            // SecurityException leaves it null, which the background step treats as a missing
            // service.
            final boolean useAnt = Settings.getHRDeviceType(this) == 1;
            AntInterface antInterface = null;
            if (useAnt) {
                HeartBeatController.setReinitFlag();
                try {
                    antInterface = new AntInterface();
                } catch(SecurityException e){
                    Log.w(TAG, "Not allowed to connect to ANT+ service", e);
                }
            }
            final AntInterface antInterfaceToPass = antInterface;
            new AsyncTask<Void, Void, HeartBeatController>() {

                @Override
                protected HeartBeatController doInBackground(Void... params) {
                    // The ANT+ service is bound on the worker thread; a failure is logged, and the
                    // controller is requested anyway.
                    if(useAnt) {
                        HeartBeatController.setReinitFlag();
                        if(antInterfaceToPass == null || !antInterfaceToPass.initService(getApplicationContext(), null)){
                            Log.w(TAG, "Did not find ANT+ service");
                        }
                    }
                    return HeartBeatController.getInstance(getApplicationContext());
                }

                @Override
                protected void onPostExecute(HeartBeatController result) {

                    // All listeners are attached to the new controller and its initial status is
                    // read. A status outside OK and the waiting statuses schedules the first
                    // reconnect; a null status schedules nothing.
                    hrController = result;
                    for (OnHeartRateChangedListener hrListener : hrListeners) {
                        hrController.addListener(hrListener);
                    }
                    lastHrStatus = hrController.getProtocolStatus();
                    if (lastHrStatus != null) {
                        switch (lastHrStatus) {
                            case OK:
                            case CONNECTING:
                            case SYNCING:
                            case NO_DATA:
                                break;
                            default:
                                reconnectHandler.postDelayed(reconnect, reconnectInterval);
                                break;
                        }
                    }
                }
            }.execute();
            return true;

        } else {
            return false;
        }
    }

    /**
     * These four methods pass ANT+ sensor reconnections from callers on to every workout listener.
     */
    public void cadenceSensorReconnected(AntPlusCadenceProtocol protocol) {
        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onCadenceSensorReconnected(protocol);
        }
    }

    public void speedCadenceSensorReconnected(AntPlusCombinedProtocol combinedProtocol) {
        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onSpeedCadenceSensorReconnected(combinedProtocol);
        }
    }

    public void stridesSensorReconnected(AntPlusSDMProtocol protocol) {
        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onStridesSensorReconnected(protocol);
        }
    }

    public void speedSensorReconnected(AntPlusSpeedProtocol protocol) {
        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onSpeedSensorReconnected(protocol);
        }
    }

    private Method startForeground;
    private Method stopForeground;
    private Method setForeground;

    /**
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // Only the first start while the service is not running reads extras, builds the ongoing
        // notification with its tap intent and sets running; later starts are ignored until
        // onDestroy clears the flag.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (!running) {
                if (extras != null) {
                    try {
                        // A NullPointerException while reading extras resets the resume state to
                        // "not resuming".
                        goalType = extras.getInt("goalType", 0);
                        instaresume = extras.getBoolean(EXTRA_KEY_INSTARESUME, false);
                        if (!instaresume) {
                            resumeId = extras.getLong(EXTRA_KEY_RESUME, -1);
                            resuming = resumeId != -1;
                        }
                    } catch (NullPointerException e) {
                        resuming = false;
                        resumeId = -1;
                    }

                }
                altGpsMode = Settings.isAltGpsModeEnabled(this);
                super.onStart(intent, startId);
                notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                if (extras != null) {
                    // The notification opens the activity named by this action, passing the
                    // current mActivity as "wt".
                    lastSourceFilter = extras.getString(EXTRAS_KEY_INTENT_FILTER);
                    Intent sourceIntent = new Intent(lastSourceFilter);
                    sourceIntent.putExtra("wt", mActivity);
                    contentIntent = PendingIntent.getActivity(this, 0, sourceIntent, 0);
                    notification.setLatestEventInfo(this, getText(R.string.app_name),
                            getText(R.string.notification_message), contentIntent);
                }
                Log.i("Workout service", "Service start");
                running = true;
            }

        } else {
            Log.e(TAG, "Received no intent for workout service");
        }
    }

    @Override
    public void onDestroy() {
        // Stops demo replay and location updates, cancels pending reconnects and every post on the
        // main-thread HR handler, and cancels all notifications. It then leaves the foreground,
        // stops the GPS prompt, detaches HR listeners and closes the controller on a background
        // thread.
        super.onDestroy();
        running = false;
        locationDemoHandler.removeCallbacks(locationChange);
        // Updates are removed whether or not the GPS provider is enabled.
        mLocationManager.removeUpdates(mGPSLocationListener);
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnect);
            uiThreadHandler.removeCallbacksAndMessages(null);
        }
        NotificationManager notMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notMng.cancelAll();
        stopForeground();

        if (voiceInitHandler != null) {
            voiceInitHandler.removeCallbacks(initGPSVoice);
        }

        if (hrController != null && hrListeners != null) {
            for (OnHeartRateChangedListener listener : hrListeners) {
                hrController.removeListener(listener);
            }
            hrListeners.clear();
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HeartBeatController.close();
                HeartBeatController.setReinitFlag();
                return null;
            }
        }.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mWorkoutBinder;
    }

    /**
     * Requires registerCallback to have run. It records the start time, plays the start message,
     * enters the foreground through whichever reflected method exists and shows the notification.
     * It clears timeOfLastCoordinate so the next fix is written at once, moves to ACTIVE,
     * initializes HR in the background, starts demo replay and loads the auto-pause thresholds.
     */
    public void startWorkout() {
        startedAt = System.currentTimeMillis();
        if (systemNotifications != null) {
            systemNotifications.playMessage(SystemVoiceNotifications.MessageType.START_WORKOUT);
        }
        if (startForeground != null) {
            try {
                startForeground.invoke(this, R.string.app_name, notification);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e("Workout service", "Error starting foreground (SDK 5+)", e);
            }
        } else if (setForeground != null) {
            try {
                setForeground.invoke(this, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Could not find any foreground starter method");
        }
        showNotification();
        timeOfLastCoordinate = null;

        mWorkoutState = WorkoutState.ACTIVE;
        mWorkoutServiceCallback.stateChanged(mWorkoutState);
        mIsPause = false;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HeartBeatController.initialize(WorkoutService.this);
                return null;
            }
        }.execute();

        if (demo) {
            // An uptime of 30 ms is already in the past, so the first demo point is handled as
            // soon as the looper is free.
            locationDemoHandler.postAtTime(locationChange, 30);
        }
        autoPauseSetting = Settings.getInstance().getAutoPause(this);
        if (autoPauseSetting) {
            // Per-activity values from the Units tables are divided by MS_KM_RATIO, giving m/s to
            // compare with CurrentWorkout speeds; the log lines multiply by the same ratio to
            // print km/h.
            autoPauseThreshold = Units.AUTOPAUSE_SPEED[mActivity - 1] / Units.MS_KM_RATIO;
            autoResumeThreshold = Units.AUTORESUME_SPEED[mActivity - 1] / Units.MS_KM_RATIO;
        }
    }

    /**
     * Counterpart of startWorkout's foreground entry, tried in the same order; passing true to
     * stopForeground also removes its notification.
     */
    private void stopForeground() {
        if (stopForeground != null) {
            try {
                stopForeground.invoke(this, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Error stopping foreground (SDK 5+)", e);
            }
        } else if (setForeground != null) {
            try {
                setForeground.invoke(this, false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Workout service", "Could not find any foreground stop method");
        }
    }

    /**
     * The resume message plays only if the workout was paused. Both pause flags are cleared, and
     * onResumed is sent on every call, even when nothing was paused. onLocationChanged calls this
     * for auto-resume.
     */
    public void continueWorkout() {
        if (mIsPause) {
            if (systemNotifications != null) {
                systemNotifications.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_RESUMED);
            }
        }
        isAutoPaused = false;
        mIsPause = false;
        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onResumed();
        }
    }

    /**
     * The pause message plays only on an actual transition. isAutoPaused is left untouched, so a
     * manual pause keeps whatever value it had.
     */
    public void pauseWorkout() {
        if (!mIsPause) {
            if (systemNotifications != null) {
                systemNotifications.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_PAUSED);
            }
        }
        mIsPause = true;

        for (IWorkoutListener workoutListener : mWorkoutListeners) {
            workoutListener.onPaused();
        }
    }

    /**
     * Stops recording by setting ENDED and stopping demo replay and GPS updates, and schedules the
     * HR disconnect after 300000 ms (five minutes), which reconnectHeartRate can still cancel. It
     * then leaves the foreground and releases the barometer. Saving is left to saveWorkout.
     */
    public boolean endWorkout() {
        if (systemNotifications != null) {
            systemNotifications.playMessage(SystemVoiceNotifications.MessageType.END_WORKOUT);
        }
        mWorkoutState = WorkoutState.ENDED;
        locationDemoHandler.removeCallbacks(locationChange);
        mLocationManager.removeUpdates(mGPSLocationListener);
        HeartBeatController.startDelayedDisconnectIfBt(300000L);
        stopForeground();

        BarometricAltitudeController.getInstance(getApplicationContext()).release();

        // Trailing pause points are removed, and if more than one point remains, the last one is
        // marked as a checkpoint; the return value says whether that happened. For example, [a, b,
        // p, p] becomes [a, b] with b marked and returns true, [p, p] becomes empty and returns
        // false, and [a] returns false.
        List<MyLocation> points = mCurrentWorkout.workout.locations;
        int i;
        boolean addOnePause = false;
        for (i = points.size() - 1; i >= 0; i--) {
            if (points.get(i).isPause()) {
                points.remove(i);
            } else {
                break;
            }
        }
        if (points.size() > 1) {
            addOnePause = true;
            points.get(i).setCheckpoint(true);
        }
        return addOnePause;
    }

    public void saveWorkout() {
        // Returns at once; the result arrives later as onSaved or onSaveError through
        // mSaveHandler.
        new Thread(mSaveTask).start();
    }

    public class WorkoutBinder extends Binder {

        /**
         * Lets a client bound through onBind reach this service object directly.
         */
        WorkoutService getService() {
            return WorkoutService.this;
        }
    }

    /**
     * Replaces any earlier callback.
     */
    public void registerCallback(ICallback callback) {
        mWorkoutServiceCallback = callback;
    }

    /**
     * Duplicates, as decided by equals, are ignored.
     */
    public void addWorkoutListener(IWorkoutListener workoutListener) {
        if (!mWorkoutListeners.contains(workoutListener)) {
            mWorkoutListeners.add(workoutListener);
        }
    }

    /**
     * Runs on a worker thread. When resuming, the stored copy of the resumed workout is deleted
     * first and resumeId cleared, so the deletion happens once; a failed delete only logs and
     * keeps the id, so the next save tries again. Success posts msg, while a RuntimeException goes
     * to HoneycombWrapper, whose handler posts ERROR with code 14.
     */
    private void save(final int msg) {
        if (resuming && resumeId != -1) {
            try {
                WorkoutsController.getInstance(this).deleteWorkout(resumeId);
                resumeId = -1;
            } catch (SQLException e) {
                Log.w(TAG, "Could not delete previous copy of workout", e);
            }
        }

        try {
            mCurrentWorkout.saveWorkout();
            mSaveHandler.sendEmptyMessage(msg);
        } catch (RuntimeException e) {
            HoneycombWrapper.handleSQLiteCantOpenDatabaseException(e,
                    new HoneycombWrapper.ExceptionHandler() {

                        @Override
                        public void handle(Exception e) {
                            Log.e(TAG, "Could not open database to save workout", e);
                            Message message = new Message();
                            message.what = WorkoutService.ERROR;
                            message.arg1 = ERROR_CODE_CANT_OPEN_DB;
                            mSaveHandler.sendMessage(message);
                        }
                    });
        }
    }

    private void showNotification() {
        // Without a tap intent from onStart, no notification is posted.
        if (contentIntent != null) {
            NotificationManager notificationMng = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationMng.notify(R.string.app_name, notification);
        }
    }

    public CurrentWorkout getCurrentWorkout() {
        return mCurrentWorkout;
    }

    private void setCurrentWorkout(CurrentWorkout currentWorkout) {
        // Both initializeGPS paths go through here, so every workout gets the goal type and a
        // binding to this service.
        mCurrentWorkout = currentWorkout;
        currentWorkout.setGoalType(goalType);
        currentWorkout.bindToService(this);
    }

    /**
     * Invoked when we should play notification.
     */
    public void playVoiceNotification() {
        // Does nothing when workout voice notifications are off.
        if(mVoiceNotification != null) {
            mVoiceNotification.playNotification();
        }
    }

    /**
     * Switches voice notifications type from Speed to Pace and Pace to speed
     */
    public void switchSpeedPaceVoiceNotification() {
        // Sets the spoken type to the opposite of GoalStart.viewPaceSpeed (0 gives 1, any other
        // value gives 0), the reverse of the mapping used in initVoiceNotifications. It acts only
        // when workout notifications exist.
        if (mVoiceNotification != null) {
            if (GoalStart.viewPaceSpeed == 0) {
                WorkoutVoiceNotification.mSpeedPaceType = 1;
            } else {
                WorkoutVoiceNotification.mSpeedPaceType = 0;
            }
        }
    }

    /**
     * Adds listener to trigger for each GPS location change
     */
    public void addRideListener(IRideListener rideListener) {
        if (!mRideListeners.contains(rideListener)) {
            mRideListeners.add(rideListener);
        }
    }

    /**
     * Registers the listener on the current controller and in hrListeners, so reconnects reattach
     * it. It returns false if either is missing but still does whatever part is possible, and
     * duplicates are not filtered.
     */
    public boolean addHeartRateListener(OnHeartRateChangedListener listener) {
        boolean added = true;
        if(hrController != null){
            hrController.addListener(listener);
        } else {
            added = false;
            Log.w(TAG, "Could not add HR listener to HR controller because there was no HR controller");
        }
        if(hrListeners != null) {
            hrListeners.add(listener);
        } else {
            added = false;
            Log.w(TAG, "Could not add HR listener to this service (HR is most likely disabled)");
        }
        return added;
    }

    /**
     * Both methods work only if HR was enabled at onCreate; the runnables fire on status
     * transitions seen by statusListener.
     */
    public boolean addHrmConnectedListener(Runnable listener) {
        if (hrConnectedListeners != null) {
            return hrConnectedListeners.add(listener);
        } else {
            Log.w(TAG, "Could not add HR connection listener (HR is most likely disabled)");
            return false;
        }
    }

    public boolean addHrmDisconnectedListener(Runnable listener) {
        if (hrDisconnectedListeners != null) {
            return hrDisconnectedListeners.add(listener);
        } else {
            Log.w(TAG, "Could not add HR disconnection listener (HR is most likely disabled)");
            return false;
        }
    }

    /**
     * Returns true only if a controller existed and hrListeners held the listener; whichever
     * removal is possible is still performed.
     */
    public boolean removeHeartRateListener(OnHeartRateChangedListener listener){
        boolean removed = true;
        if(hrController != null){
            hrController.removeListener(listener);
        } else {
            removed = false;
            Log.w(TAG, "Could not remove HR listener from HR controller because there was no HR " +
                    "controller");
        }
        if(hrListeners != null) {
            removed = hrListeners.remove(listener) && removed;
        } else {
            removed = false;
            Log.w(TAG, "Could not remove HR listener from this service (HR is most likely " +
                    "disabled)");
        }
        return removed;
    }
}
