/*
 * Holds the workout in progress as a process-wide singleton and turns each location fix into
 * workout data. updateLocation drops fixes with a zero coordinate or an implausible speed,
 * corrects altitude, samples heart rate and any enabled ANT+ sensors, and appends the point to the
 * workout. Distance, time, calories, speed and climb grow only when both the new and the previous
 * point are unpaused; observers are then notified. Each ANT+ protocol has a SensorReconnector, and
 * every update pokes it to cancel or schedule a delayed link reset based on the protocol status.
 * getInstance returns null until one of the getNewInstance factories has run.
 */
package com.lanmelin.model;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.google.android.maps.GeoPoint;
import com.lanmelin.WorkoutService;
import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.util.collections.IterableWeakHashMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * Extends Observable so that each accepted location produces exactly one
 * setChanged/notifyObservers pair for listeners.
 */
public class CurrentWorkout extends Observable {

	private static final String TAG = "CurrentWorkout";

	/**
	 * Size of the altitude window in last5Points; once it is full, each moving point passes the
	 * whole window to setClimbDescend and then drops the oldest altitude.
	 */
	public static final int NUMBER_OF_POINTS = 5;
	
	/**
	 * Replaced by each getNewInstance call, so earlier references keep pointing at the previous
	 * workout.
	 */
	private static CurrentWorkout instance;
	public final Workout workout;
	/**
	 * Rolling (distance, seconds) points used both for GPS-derived speed and for the plausibility
	 * check on new fixes.
	 */
	private SpeedQueue curSpeed;
	
	/**
	 * The goal fields are only stored here by the setters and read back by the getters; nothing in
	 * this class computes them.
	 */
	private int goalType;
	private float goalPct;
	private int diffTime;
	private double diffDistance;
	private double remaining;
	
	/**
	 * Last accepted point. It is set to null when a paused fix adds no distance, so getAltitude
	 * then reports 0.
	 */
	private MyLocation curLoc;
	/**
	 * Taken from a speed sensor reading when one is connected, otherwise from curSpeed after each
	 * moving point.
	 */
	private double currentSpeed;
	private boolean isMaxSpeed;
	/**
	 * Null until the first speed value arrives; that first value always counts as a new maximum.
	 */
	private Double maxSpeed;

	private Queue<Double> last5Points;
	
	private WorkoutService service;
	
	/**
	 * Last point appended to workout.locations and the only one carrying heart rate and sensor
	 * data; it is never cleared once set.
	 */
	private MyLocation myLoc;
	private HeartBeatController hrController;
	private Track track;
	/**
	 * Moving time in milliseconds, seeded from workout.totalTime so a resumed workout keeps
	 * counting; workout.totalTime is this value truncated to whole seconds.
	 */
	private long totalTimeMS;
	
	/**
	 * Length of the auto-pause window, taken from SpeedQueue for the activity type.
	 */
	private int autoPausePointsCount;
	/**
	 * Null except while auto-paused, when it holds the most recent fixes used by
	 * getAutoResumeSpeed.
	 */
	private LinkedList<MyLocation> autoPausePoints;
	/**
	 * Auto-resume speed captured at the moment auto-pause ended, returned once the window has been
	 * discarded.
	 */
	private double lastAutoPauseSpeed;
	
	private Context appContext;
	
	/**
	 * First distance reading from a speed or combined sensor. Later readings are stored relative
	 * to it, so the sensor distance starts at 0. The speed and combined sensors share this one
	 * baseline.
	 */
	private Double initialDFS;
	
	/**
	 * True until the first accepted fix, which is then treated as paused so no distance or time is
	 * added against a previous point.
	 */
	private boolean firstResumed;
	
	/**
	 * The value of curLoc before the current update; it is null after a paused reset or before any
	 * fix.
	 */
	private MyLocation prevLoc;
	
	private boolean barometerEnabled;
	private BarometricAltitudeController altController;
	/**
	 * Added to every altitude, whether it comes from the barometer or from GPS.
	 */
	private double altOffset;
	
	//Cadence sensor stuff
	private boolean cadenceEnabled;
	private AntPlusCadenceProtocol cadenceProtocol;
	
	/**
	 * Run after a link reset to fetch the cadence protocol again and, if a service is bound, hand
	 * the new instance to it.
	 */
	private final Runnable cadenceProtocolAssigner = new Runnable() {
		
		@Override
		public void run() {
			
			try {
				cadenceProtocol = AntPlusCadenceProtocol.getInstance(appContext);
				if (service != null) {
					service.cadenceSensorReconnected(cadenceProtocol);
				}
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				// TODO notify the user that the service is not installed
				e.printStackTrace();
			}
		}
	};
	
	//Speed sensor stuff
	private boolean speedSensorEnabled;
	private AntPlusSpeedProtocol speedProtocol;

	/**
	 * Same role as the cadence assigner, for the speed-only sensor.
	 */
	private final Runnable speedProtocolAssigner = new Runnable() {
		
		@Override
		public void run() {
			try {
				speedProtocol = AntPlusSpeedProtocol.getInstance(appContext);

				if (service != null) {
					service.speedSensorReconnected(speedProtocol);
				}

			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				// TODO notify the user that the service is not installed
				e.printStackTrace();
			}
		}
	};

	//Combined Speed/Cadence
	private boolean speedCadenceSensorEnabled;
	private AntPlusCombinedProtocol speedCadenceProtocol;
	
	/**
	 * Same role as the cadence assigner, for the combined speed/cadence sensor.
	 */
	private final Runnable speedCadenceProtocolAssigner = new Runnable() {
		
		@Override
		public void run() {
			try {
				speedCadenceProtocol = AntPlusCombinedProtocol.getInstance(appContext);

				if (service != null) {
					service.speedCadenceSensorReconnected(speedCadenceProtocol);
				}

			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				// TODO notify the user that the service is not installed
				e.printStackTrace();
			}
		}
	};
	
	//SDM Strides
	private AntPlusSDMProtocol sdmProtocol;
	/**
	 * Same role as the cadence assigner, for the stride sensor. This one has no catch block.
	 */
	private final Runnable sdmProtocolAssigner = new Runnable() {
		
		@Override
		public void run() {
			sdmProtocol = AntPlusSDMProtocol.getInstance(appContext);
			if (service != null) {
				service.stridesSensorReconnected(sdmProtocol);
			}
		}
	};
	
	/**
	 * Keyed by protocol instance; pokeReconnector returns false and logs a warning when a protocol
	 * has no entry here.
	 */
	private IterableWeakHashMap<AntPlusProtocol, SensorReconnector> reconnectors;
	
	/**
	 * Backoff for reconnect attempts. The delay starts at 10 s, and every fifth attempt multiplies
	 * it by 5: 10 s for attempts 1–5, then 50 s, then 250 s. reset restores 10 s.
	 */
	private static abstract class SensorReconnector {
		
		private long interval;
		private int counter;
		private boolean scheduled;
		private final Runnable reconnector;
		private final Handler handler;
		
		{
			// Instance initializer run for each anonymous subclass; the no-argument Handler binds
			// to the constructing thread's Looper, so reconnectors must be built on a thread that
			// has one.
			interval = 10000; //10 seconds
			reconnector =  new Runnable() {
				
				@Override
				public void run() {
					// Cleared before reconnect runs so that a later poke can queue the next
					// attempt.
					scheduled = false;
					reconnect();
				}
			};
			handler = new Handler();
		}
		
		void postToHandler(Runnable r) {
			handler.post(r);
		}
		
		/**
		 * Example: calls 1 to 4 return 1 to 4; the fifth call raises interval from 10000 to 50000
		 * and returns 0.
		 */
		int incrementCounter() {
			counter++;
			if (counter >= 5) {
				interval *= 5;
				counter = 0;
			}
			return counter;
		}
		
		public abstract void reconnect();
		
		/**
		 * Called on a healthy status: it drops any queued attempt and restores the initial delay
		 * and counter.
		 */
		public void reset() {
			handler.removeCallbacks(reconnector);
			scheduled = false;
			counter = 0;
			interval = 10000;
		}

		public void scheduleReconnect() {
			if (interval > 0 && !scheduled) {
				// At most one reconnect is queued per protocol. Further calls leave the pending
				// one where it is.
				scheduled = true;
				handler.postDelayed(reconnector, interval);
			}
		}
	}
	
	/**
	 * Installed as the stride protocol's change callback. It copies the stride count only when the
	 * status is OK, and it pokes the reconnector on every change so that a bad status triggers a
	 * reset.
	 */
	private final Runnable onStridesChanged = new Runnable() {
		
		@Override
		public void run() {
			if (sdmProtocol.getStatus() == HRProtocol.Status.OK) {
				workout.setStrides(sdmProtocol.getStrides());
			}
			if (!pokeReconnector(sdmProtocol)) {
				Log.w(TAG, "Reconnector for ANT+ strides protocol has expired");
			}
		}
	};
	
	private CurrentWorkout(int mActivityType, UserInfo userInfo, Context context)
			throws IllegalArgumentException {
		this(new Workout(mActivityType, userInfo), context);
	}
	
	/**
	 * For each enabled sensor, obtains its protocol and registers a reconnector. If the radio
	 * service is missing, the sensor flag is turned off so updateLocation skips that sensor.
	 */
	private CurrentWorkout(Workout workout, Context context) {
		reconnectors = new IterableWeakHashMap<AntPlusProtocol, SensorReconnector>();
		this.workout = workout;
		curSpeed = new SpeedQueue(workout.mActivityType);
		goalType = 0;
		autoPausePointsCount = SpeedQueue.getPointCount(this.workout.mActivityType);
		appContext = context;
		this.last5Points = new LinkedList<Double>();
		// workout.totalTime is in seconds, and totalTimeMS keeps milliseconds.
		this.totalTimeMS = workout.totalTime * 1000;
		firstResumed = true;
		// Sensor protocols get the application context here, while later lazy creation in
		// updateLocation uses appContext as passed in.
		Context appCtx = context.getApplicationContext();
		
		cadenceEnabled = Settings.isCadenceSensorEnabled(context);
		if (cadenceEnabled) {
			try {
				cadenceProtocol = AntPlusCadenceProtocol.getInstance(appCtx);
				setupReconnector(cadenceProtocol, appCtx, cadenceProtocolAssigner);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				cadenceEnabled = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}
		speedSensorEnabled = Settings.isSpeedSensorEnabled(context);
		if (speedSensorEnabled) {
			try {
				speedProtocol = AntPlusSpeedProtocol.getInstance(appCtx);
				setupReconnector(speedProtocol, appCtx, speedProtocolAssigner);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				speedSensorEnabled = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}

		speedCadenceSensorEnabled = Settings.isSpeedCadenceSensorEnabled(context);
		if (speedCadenceSensorEnabled) {
			try {
				speedCadenceProtocol = AntPlusCombinedProtocol.getInstance(appCtx);
				setupReconnector(speedCadenceProtocol, appCtx, speedCadenceProtocolAssigner);
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				speedCadenceSensorEnabled = false;
				Log.e(TAG, "ANT+ Radio Service not installed", e);
			}
		}
		
		if (Settings.isSDMSensorEnabled(context)) {
			sdmProtocol = AntPlusSDMProtocol.getInstance(appCtx);
			setupReconnector(sdmProtocol, appCtx, sdmProtocolAssigner);
			sdmProtocol.setOnChange(onStridesChanged);
		}
		
		barometerEnabled = AltitudeSettings.getInstance(context).useBarometer();
		
		if (barometerEnabled) {
			altController = BarometricAltitudeController.getInstance(context);
		}
		
		AltitudeSettings altSettings = AltitudeSettings.getInstance(context);
		
		// Without an enabled offset, altitudes pass through unchanged.
		altOffset = altSettings.isOffsetEnabled() ? altSettings.getOffset() : 0;
	}
	
	public static CurrentWorkout getInstance() {
		return instance;
	}
	
	public static CurrentWorkout getNewInstance(int mActivityType,
			UserInfo userInfo, Context context) throws IllegalArgumentException {
		instance = new CurrentWorkout(mActivityType, userInfo, context);
		return instance;
	}
	
	/**
	 * Resumes a stored workout. After loadLocations it needs at least one stored location, because
	 * it reads the last one. The copy appended below makes the first new fix see a paused previous
	 * point.
	 */
	public static CurrentWorkout getNewInstance(@NotNull Workout workout, Context context) throws DataRetrievalException {
		if (workout == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"existing", "com/lanmelin/model/CurrentWorkout", "getNewInstance"));
		}
		workout.loadLocations(context);
		
		MyLocation lastLoc = workout.locations.get(workout.locations.size() - 1);
		
		workout.locations.add(new MyLocation(lastLoc.getLocation(), lastLoc.isCheckpoint(), true, lastLoc.getTimestamp()));//set CurrentWorkout paused to true in order to not adding distance and time for the last point
		
		workout.setActivityTypeCaloriesCoeficient(
				UserInfoController.getInstance(context).getUserInfo());
		
		instance = new CurrentWorkout(workout, context);
		return instance;
	}

	/**
	 * Does nothing when no instance exists; otherwise it also copies the track's serverId into the
	 * workout.
	 */
	public static void attachTrackToInstance(Track track) {
		if (instance != null) {
			Workout w = instance.workout;
			instance.track = track;
			w.trackId = track.serverId;
		}
	}
	
	/**
	 * Scales the stored altitude by METER_TO_FEET indexed by unit system; it returns 0 before any
	 * fix and after a paused fix has cleared curLoc.
	 */
	public double getAltitude(int mUnitSystem) {
		if (curLoc != null) {		
			return curLoc.getAltitude() * Units.METER_TO_FEET[mUnitSystem];
		}
		return 0;
	}
	
	/**
	 * Returns 0 until the window holds exactly autoPausePointsCount points. It sums the distances
	 * between neighbouring points and divides by the time span in ms, times 1000 for per-second
	 * units. Example: 40 over 8000 ms gives 5. Equal first and last timestamps give a non-finite
	 * result.
	 */
	public double getAutoResumeSpeed() {
		double sumDistances = 0;
		double speed=0;
		if(autoPausePoints != null && autoPausePoints.size() == autoPausePointsCount){

			for (int i = 0; i < autoPausePoints.size() - 1; i++) {
				sumDistances += autoPausePoints.get(i + 1).getDistance(
						autoPausePoints.get(i));
			}
			speed = 1000 * sumDistances / (autoPausePoints.get(autoPausePoints.size() - 1)
					.getTimestamp() - autoPausePoints.get(0).getTimestamp());
		}

		return speed;
	}
	
	/**
	 * Returns the live value while the auto-pause window is full, otherwise the value saved when
	 * auto-pause last ended.
	 */
	public double getLastAutoPauseSpeed() {
		if (autoPausePoints != null && autoPausePoints.size() == autoPausePointsCount) {
			return getAutoResumeSpeed();
		}
		return lastAutoPauseSpeed;
	}
	
	/**
	 * Rounded to a whole number with no decimals.
	 */
	public String getAltitudeStr(int mUnitSystem){
		return String.format("%.0f", getAltitude(mUnitSystem));
    }
	
	public String getHRStr() {
		return HeartBeatController.heartRateToString(getHR());
	}
	
	/**
	 * Null until the first accepted fix has created hrController.
	 */
	public Integer getHR() {
		return hrController != null ? hrController.getHeartRate() : null;
	}
	
	public boolean isInHrWarningZone(){
		return hrController != null && hrController.isInWarningZone();
	}

	public List<TrackLocation> getTrackLocations() {
		return track != null ? track.position : null;
	}
	
	public boolean hasTrack() {
		return track != null;
	}
	
	public long getTrackId() {
		return track != null ? track.id : -1;
	}
	
	/**
	 * Saving is skipped while no location has been recorded.
	 */
	public void saveWorkout() {
		if (workout.locations.size() > 0) {
			WorkoutsController.getInstance(appContext).saveWorkout(workout);
		}
	}
	
	/**
	 * The reconnect detaches the stride callback, then on the handler closes the link, resets the
	 * ANT system, runs the assigner to refetch the protocol, and advances the backoff counter. The
	 * closure keeps the original protocol object while the assigner updates the field.
	 */
	private void setupReconnector(@NotNull final AntPlusProtocol protocol,
			@NotNull final Context context,
			final Runnable assigner) {
		if (protocol == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"protocol", "com/lanmelin/model/CurrentWorkout", "setupReconnector"));
		}
		if (context == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"c", "com/lanmelin/model/CurrentWorkout", "setupReconnector"));
		}
		SensorReconnector reconnector = new SensorReconnector() {
			
			@Override
			public void reconnect() {
				// The stride callback is detached for the duration of the reset so
				// onStridesChanged cannot poke this reconnector mid-reset; it is reattached after.
				final boolean isStridesProtocol = protocol instanceof AntPlusSDMProtocol;
				if (isStridesProtocol) {
					protocol.setOnChange(null);
				}
				postToHandler(new Runnable() {
					
					@Override
					public void run() {

						protocol.closeLink();
						try {
							// A failed or refused ANT reset is only logged; the assigner and
							// counter update still run.
							AntInterface ant = new AntInterface();
							if (ant.initService(context.getApplicationContext(), null)) {
								try {
									ant.ANTResetSystem();
								} catch (AntInterfaceException e) {
									Log.e(TAG, "Could not reset ANT+ system", e);
								}
							} else {
								Log.w(TAG, "Did not find ANT+ service");
							}
						} catch (SecurityException e) {
							Log.w(TAG, "Not allowed to connect to ANT+ service", e);
						}
						if (assigner != null) {
							assigner.run();
						}
						incrementCounter();
						if (isStridesProtocol) {
							protocol.setOnChange(onStridesChanged);
						}
						
					}
				});
			}
		};
		reconnectors.put(protocol, reconnector);
	}
	
	/**
	 * Returns false only when no reconnector is registered for this protocol.
	 */
	private boolean pokeReconnector(@NotNull AntPlusProtocol protocol) {
		if (protocol == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"protocol", "com/lanmelin/model/CurrentWorkout", "pokeReconnector"));
		}
		boolean result = true;
		SensorReconnector reconnector = reconnectors.get(protocol);
		if (reconnector != null) {
			// OK, CONNECTING, SYNCING and NO_DATA cancel any pending reconnect. Any other status
			// schedules one, unless one is already pending.
			switch (protocol.getStatus()) {
			case OK:
			case CONNECTING:
			case SYNCING:
			case NO_DATA:
				reconnector.reset();
				break;
			default:
				reconnector.scheduleReconnect();
				break;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Callers supply the pause, checkpoint and auto-pause flags per fix. The order is altitude
	 * correction, validation, sensor sampling, appending the point, accumulation, the auto-pause
	 * window and finally notification.
	 */
	public void updateLocation(@NotNull Location location, boolean isPause, boolean isCheckpoint, boolean isAutoPaused) {
		
		if (location == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"location", "com/lanmelin/model/CurrentWorkout", "updateLocation"));
		}
		
		// Barometer altitude is used only when the barometer is enabled and reporting; the offset
		// is added in both cases.
		double altitude = barometerEnabled && altController.hasSensorData() ? altController.getAltitude() : location.getAltitude();
		altitude += altOffset;
		location.setAltitude(altitude);
		// An altitude of exactly 0 after the offset is replaced by the previous point's altitude,
		// which already includes its offset.
		if (prevLoc != null && location.getAltitude() == 0) {
			location.setAltitude(prevLoc.getAltitude());
		}
		
		// This shift happens even for rejected fixes, but curLoc is unchanged then, so the next
		// call sees the same previous point.
		prevLoc = curLoc;
		
		// The first fix after construction counts as paused.
		boolean paused = isPause || firstResumed;
		
		// Any fix with latitude or longitude exactly 0 is rejected.
		boolean valid = location.getLatitude() != 0 && location.getLongitude() != 0;
		
		if (valid) {
			// reject points implying an unrealistic speed for this activity
			if (prevLoc != null && !paused && !prevLoc.isPause()) {
				MyLocation tmpLoc = new MyLocation(location, isCheckpoint, paused, System.currentTimeMillis());
				// Adds the candidate's distance and elapsed time to the running totals and
				// compares the resulting speed with MAX_SPEED at index mActivityType - 1.
				valid = curSpeed.getHypotheticSpeed(
						new SpeedPoint(workout.distance + tmpLoc.getLocation().distanceTo(prevLoc.getLocation()), 
								(int)((totalTimeMS + (tmpLoc.getTimestamp() - prevLoc.getTimestamp())) / 1000) )) < Units.MAX_SPEED[workout.mActivityType - 1];
			}
		} else {
			Log.i(TAG, "Location rejected (0, 0)");
		}
		
		if (valid) {
			
			// curLoc and myLoc are separate objects for the same fix; only myLoc receives heart
			// rate and sensor values.
			MyLocation lastAutoPauseLoc = new MyLocation(location, isCheckpoint, paused, System.currentTimeMillis());
			curLoc = lastAutoPauseLoc;

			myLoc = new MyLocation(location, isCheckpoint, paused, System.currentTimeMillis());
			
			if (hrController == null) {
				hrController = HeartBeatController.getInstance(appContext);
			}
			
			Integer hr = hrController.getHeartRate();
			

			myLoc.setHeartRate(hr != null ? hr.doubleValue() : null);
			
			// A missing protocol is created lazily here and registered with a reconnector; if the
			// radio service is absent, cadence is disabled for the rest of the workout.
			if (cadenceEnabled) {
				try {
					if (cadenceProtocol == null) {
						cadenceProtocol = AntPlusCadenceProtocol.getInstance(appContext);
						setupReconnector(cadenceProtocol, appContext, cadenceProtocolAssigner);
					}
					if (!pokeReconnector(cadenceProtocol)) {
						Log.w(TAG, "Reconnector for ANT+ cadence protocol has expired");
					}
					// If the combined sensor is also enabled, its block below overwrites this
					// cadence and the speed on myLoc.
					myLoc.setCadence(cadenceProtocol.getCadence());
				} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
					cadenceEnabled = false;
					Log.e(TAG, "ANT+ Radio Service not installed", e);
				}
			}
			if (speedSensorEnabled) {
				try {
					if (speedProtocol == null) {
						//Speed sensor is enabled but not connected
						speedProtocol = AntPlusSpeedProtocol.getInstance(appContext);
						setupReconnector(speedProtocol, appContext, speedProtocolAssigner);
					}
					if (!pokeReconnector(speedProtocol)) {
						Log.w(TAG, "Reconnector for ANT+ speed protocol has expired");
					}
					myLoc.setSpeed(speedProtocol.getSpeed());
					workout.setLastDFSTimestamp(speedProtocol.getTimeOfLastValidSpeed());
					if (myLoc.getSpeed() != null) {
						currentSpeed = myLoc.getSpeed();
						isMaxSpeed = maxSpeed != null ? myLoc.getSpeed() > maxSpeed : true;
						if (isMaxSpeed) {
							maxSpeed = myLoc.getSpeed();
						}
					}
					// Sensor distance is made relative to initialDFS. Example: readings 1200 then
					// 1350 give 0 then 150.
					Double dfs = speedProtocol.getDistance();
					if (dfs != null) {
						if (initialDFS == null) {
							initialDFS = dfs;
						}
						myLoc.setSensorDFS(dfs - initialDFS);
					}
				} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
					speedSensorEnabled = false;
					Log.e(TAG, "ANT+ Radio Service not installed", e);
				}
			}
			if (speedCadenceSensorEnabled) {
				if (speedCadenceProtocol == null) {
					//Speed - Cadence sensor is enabled but not connected
					try {
						speedCadenceProtocol = AntPlusCombinedProtocol.getInstance(appContext);
						setupReconnector(speedCadenceProtocol, appContext, speedCadenceProtocolAssigner);
					} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
						speedCadenceSensorEnabled = false;
						Log.e(TAG, "ANT+ Radio Service not installed", e);
					}
				}
				if (!pokeReconnector(speedCadenceProtocol)) {
					Log.w(TAG, "Reconnector for ANT+ speed/cadence protocol has expired");
				}
				myLoc.setCadence(speedCadenceProtocol.getCadence());
				myLoc.setSpeed(speedCadenceProtocol.getSpeed());
				workout.setLastDFSTimestamp(speedCadenceProtocol.getTimeOfLastValidSpeed());
				if (myLoc.getSpeed() != null) {
					currentSpeed = myLoc.getSpeed();
					isMaxSpeed = maxSpeed != null ? myLoc.getSpeed() > maxSpeed : true;
					if (isMaxSpeed) {
						maxSpeed = myLoc.getSpeed();
					}
				}
				Double dfs = speedCadenceProtocol.getDistance();
				if (dfs != null) {
					if (initialDFS == null) {
						initialDFS = dfs;
					}
					myLoc.setSensorDFS(dfs - initialDFS);
				}
			}
			// Every valid fix is stored, paused ones included; only the block below depends on the
			// pause state.
			workout.locations.add(myLoc);
			
			// Accumulation needs both this point and the previous one to be unpaused, so no
			// distance or time is counted across a pause.
			if (prevLoc != null && !paused && !prevLoc.isPause()) {
				workout.distance += curLoc.getLocation().distanceTo(
						prevLoc.getLocation());
				
				long timeIncr = curLoc.getTimestamp() - prevLoc.getTimestamp();
				
				totalTimeMS += timeIncr;
				
				workout.totalTime = (int)(totalTimeMS / 1000);
				workout.calculateCalories();
				curSpeed.addSpeedPoint(new SpeedPoint(workout.distance, workout.totalTime));
				// GPS speed and its maximum are used only when neither speed source is connected.
				if ((!speedSensorEnabled || speedProtocol == null)
						&& (!speedCadenceSensorEnabled || speedCadenceProtocol == null)) {
					if (paused) {
						currentSpeed = 0;
					} else {
						currentSpeed = curSpeed.getCurrentSpeed();
						isMaxSpeed = maxSpeed != null ? currentSpeed > maxSpeed : true;
						if (isMaxSpeed) {
							maxSpeed = currentSpeed;
						}
					}
				}
				workout.setAltitudes(curLoc.getAltitude());
				// Example: with 4 altitudes stored, the 5th is added, all 5 go to setClimbDescend,
				// and the oldest is dropped back to 4.
				if(last5Points.size() + 1 < NUMBER_OF_POINTS){
					last5Points.add(curLoc.getAltitude());
				}else{
					last5Points.add(curLoc.getAltitude());
					workout.setClimbDescend(last5Points);
					last5Points.poll();
				}
			}else if(paused){
				curLoc = null;
			}
			if(paused && isAutoPaused){
				// The first auto-paused fix starts the window with one point; later ones trim it
				// to count - 1 before adding, so it never exceeds autoPausePointsCount.
				if(autoPausePoints == null){
					autoPausePoints = new LinkedList<MyLocation>();
					autoPausePoints.add(lastAutoPauseLoc);
				}else{
					while(autoPausePoints.size() >= autoPausePointsCount){
						autoPausePoints.poll();
					}
					autoPausePoints.add(lastAutoPauseLoc);
				}
			}else{
				// Leaving auto-pause saves the window's speed before discarding it; the value is 0
				// if the window never filled.
				lastAutoPauseSpeed = getAutoResumeSpeed();
				autoPausePoints = null;
			}
			// Observable notifies only after setChanged.
			setChanged();
			notifyObservers();
			firstResumed = false;
		} else if (location.getLatitude() != 0 && location.getLongitude() != 0) {
			MyLocation tmpLoc = new MyLocation(location, isCheckpoint, paused, System.currentTimeMillis());
			Log.i(TAG, "Location rejected - " + curSpeed.getHypotheticSpeed(
					new SpeedPoint(workout.distance + tmpLoc.getLocation().distanceTo(prevLoc.getLocation()), 
							(int)((totalTimeMS + (tmpLoc.getTimestamp() - prevLoc.getTimestamp())) / 1000) ))
					+ " is too fast for workout type " + workout.mActivityType);
		}
	}

	/**
	 * The sensor assigners report new protocol instances only while a service is bound here.
	 */
	public void bindToService(WorkoutService ws) {
		this.service = ws;
	}
	
	public WorkoutService getWorkoutService() {
		return service;
	}

	public void setGoalPct(float goalPct) {
		this.goalPct = goalPct;

	}
	
	public void setGoalType(int goalType) {
		this.goalType = goalType;
	}

	public float getGoalPct() {
		return goalPct;
	}
	
	public int getGoalType() {
		return goalType;
	}

	public int getDifferenceTime() {
		return diffTime;
	}
	
	public double getDifferenceDistance() {
		return diffDistance;
	}
	
	public double getRemaining() {
		return remaining;
	}

	public void setGoalData(int diffTime, double diffDistance, double remaining) {
		this.diffTime = diffTime;
		this.diffDistance = diffDistance;
		this.remaining = remaining;
	}

	public boolean isMaxSpeed() {
		return isMaxSpeed;
	}
	
	/**
	 * With a connected speed source, the stored sensor speed is scaled by KM_TO_MILES for the unit
	 * system; otherwise the GPS queue converts it.
	 */
	public float getCurSpeed(int unitSystem) {
		if (speedSensorEnabled && speedProtocol != null || 
				speedCadenceSensorEnabled && speedCadenceProtocol != null) {
			return (float)(currentSpeed * Units.KM_TO_MILES[unitSystem]);
		} else {
			return (float) curSpeed.getCurrentSpeed(unitSystem);
		}
	}

	/**
	 * Always the GPS-derived speed, even when a sensor is connected.
	 */
	public double getCurSpeed() {
		return curSpeed.getCurrentSpeed();
	}
	
	public void resetSpeed() {
		curSpeed.reset();
	}
	
	public boolean isSpeedQueueFull() {
		return curSpeed.isFull();
	}

	public String getCurrentPaceString(int mUnitSystem) {
		return curSpeed.getCurrPaceStr(mUnitSystem);
	}

	public String getCurrentSpeedString(int mUnitSystem) {
		return curSpeed.getCurrSpeedStr(mUnitSystem);
	}
	
	/**
	 * Stays true once any fix has been accepted.
	 */
	public boolean hasLocation() {
		return myLoc != null;
	}

	/**
	 * Null until the first accepted fix.
	 */
	public GeoPoint getCurrentPoint() {
		return myLoc != null ? myLoc.getPoint() : null;
	}
}
