/*
 * Holds one recorded exercise session: summary fields such as time, distance and calories, plus a
 * list of sensor events. Heart rate, speed, cadence and stride figures are derived from those
 * events when they are read. Events enter through addEvent or addEvents, which raise per-sensor
 * presence flags and mark the cached figures stale. A getter recomputes a figure from the matching
 * events only while that figure's stale flag is set. Calorie estimation needs
 * setActivityTypeCaloriesCoeficient to load the user's body data first, and several methods read
 * totalTime, which only getTotalTime or getTotalTimeStr refresh.
 */
package com.jaldetec.model;

import android.util.Log;

import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;
import com.lanmelin.util.collections.CollectionUtils;
import com.lanmelin.util.collections.CollectionUtils.Check;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Exercise {

	/**
	 * Kind of cadence reported by getCadenceType: STEPS when stride data applies to the activity,
	 * otherwise REVOLUTIONS.
	 */
	public enum CadenceType {
		REVOLUTIONS,
		STEPS;
	}

	/**
	 * Shared predicates, one per sensor data type, used both to test single events in addEvent and
	 * to build each instance's filtering helpers.
	 */
	private static final Check<SensorEvent> HR_CHECK = getSensorCheck(SensorDataType.HEART_RATE);
	private static final Check<SensorEvent> SPEED_CHECK = getSensorCheck(SensorDataType.SPEED);
	private static final Check<SensorEvent> CADENCE_CHECK = getSensorCheck(SensorDataType.CADENCE);
	private static final Check<SensorEvent> STRIDES_CHECK = getSensorCheck(SensorDataType.STRIDES);

	public String time;
	public double distance, callories;
	public int reps;
	public String category;
	public int weights;
	public long startTime, endTime, date;
	public int mActivityType;
	public boolean isActive, isSaved;
	public boolean isSended;
	/**
	 * Seconds of exercise cached from the time string by getTotalTime and getTotalTimeStr;
	 * getAvgSpeed's fallback and getEndTimeStr read this field directly, so it stays 0 until one
	 * of those runs or the field is set.
	 */
	public int totalTime;
	public long id;
	public long workoutId;
	public long serverId;
	public long lastModified;
	
	/**
	 * Per-user calorie inputs loaded by setActivityTypeCaloriesCoeficient and read by
	 * calculateCalories.
	 */
	private double caloriesCoefficient;
	private double weight;
	private double age;
	private double VO2max;
	private int gender;

	
	/**
	 * Manually set heart rate, returned by getHeartRate only when no heart-rate sensor events
	 * exist.
	 */
	private Double heartRate; 
	
	/**
	 * Presence flags: each becomes true once an event of that type is added and is never cleared.
	 */
	private boolean hasHeartrate;
	private boolean hasSpeed;
	private boolean hasCadence;
	private boolean hasStrides;
	private int strides;
	
	/**
	 * Cached aggregates, current only while the matching update flag is false.
	 */
	private int avgCadence;
	private double avgSpeed;
	private double maxSpeed;
	
	private int avgHeartrate;
	private int minHeartrate;
	private int maxHeartrate;
	
	/**
	 * Stale markers start true so the first getter call computes, are raised again by adds, and
	 * are cleared only when a recalculation finishes without an IllegalStateException.
	 */
	private boolean updateHRValues = true;
	private boolean updateSpeedValues = true;
	private boolean updateCadenceValues = true;
	private boolean updateStridesValues = true;
	
	/**
	 * Filtering helpers over sensorEvents, each pairing the list with one static predicate.
	 */
	private final CollectionUtils<SensorEvent> heartRateChecker;
	private final CollectionUtils<SensorEvent> speedChecker;
	private final CollectionUtils<SensorEvent> cadenceChecker;
	private final CollectionUtils<SensorEvent> stridesChecker;
	
	/**
	 * List the checkers filter; the copy constructor shares this same instance with the source
	 * exercise.
	 */
	private List<SensorEvent> sensorEvents = new ArrayList<>();
	
	public Exercise() {
		serverId = 0;
		lastModified = -1;
		// The field initializer has already created sensorEvents, so these checkers are built over
		// the new list.
		heartRateChecker = getChecker(HR_CHECK);
		speedChecker = getChecker(SPEED_CHECK);
		cadenceChecker = getChecker(CADENCE_CHECK);
		stridesChecker = getChecker(STRIDES_CHECK);
	}
	
	/**
	 * Copy constructor
	 */
	public Exercise(@NotNull Exercise exercise) {
		assert exercise != null;

		time = exercise.time;
		distance = exercise.distance;
		callories = exercise.callories;
		reps = exercise.reps;
		category = exercise.category;
		weights = exercise.weights;
		startTime = exercise.startTime;
		endTime = exercise.endTime;
		date = exercise.date;
		mActivityType = exercise.mActivityType;
		isActive = exercise.isActive;
		isSaved = exercise.isSaved;
		isSended = exercise.isSended;
		totalTime = exercise.totalTime;
		id = exercise.id;
		workoutId = exercise.workoutId;
		serverId = exercise.serverId;
		lastModified = exercise.lastModified;
		caloriesCoefficient = exercise.caloriesCoefficient;
		weight = exercise.weight;
		age = exercise.age;
		VO2max = exercise.VO2max;
		gender = exercise.gender;
		heartRate = exercise.heartRate;
		hasHeartrate = exercise.hasHeartrate;
		hasSpeed = exercise.hasSpeed;
		hasCadence = exercise.hasCadence;
		hasStrides = exercise.hasStrides;

		// Copy the sensor events list (don't create a duplicate though)
		sensorEvents = exercise.sensorEvents;
		
		// Checkers are built after sensorEvents is reassigned, so they get the shared list and not
		// the one from the field initializer. Adds through either exercise land in the same list,
		// though each keeps its own flags. Cached averages and strides are not copied, and the
		// update flags start true, so those values are recomputed on first read.
		heartRateChecker = getChecker(HR_CHECK);
		speedChecker = getChecker(SPEED_CHECK);
		cadenceChecker = getChecker(CADENCE_CHECK);
		stridesChecker = getChecker(STRIDES_CHECK);
	}
	
	@NotNull
	private static Check<SensorEvent> getSensorCheck(@NotNull final SensorDataType type) {
		// The captured type fixes each returned predicate to one data type.
		assert type != null;

		Check<SensorEvent> sensorCheck = new Check<SensorEvent>() {
			public boolean check(SensorEvent item) {
				return item.hasDataType(type);
			}
		};

		assert sensorCheck != null;

		return sensorCheck;
	}
	
	@NotNull
	private CollectionUtils<SensorEvent> getChecker(@NotNull Check<SensorEvent> check) {
		assert check != null;

		CollectionUtils<SensorEvent> utils = new CollectionUtils<>(sensorEvents, check);

		assert utils != null;

		return utils;
	}
	
	public Exercise(String time,double distance, double callories, int reps, String category, int weights, long startTime, long endTime, int activityType)
	{
		// this() runs first so the checkers and defaults exist before the summary fields are
		// filled.
		this();
		this.time = time;
		this.distance = distance;
		this.callories = callories;
		this.reps = reps;
		this.category = category;
		this.weights = weights;
		this.startTime = startTime;
		this.endTime = endTime;
		mActivityType = activityType;
	}

	public void addEvent(@NotNull SensorEvent event) {
		// One event can carry several data types, so it may raise several flags at once.
		assert event != null;
		
		sensorEvents.add(event);
		
		if (HR_CHECK.check(event)) {
			hasHeartrate = true;
			updateHRValues = true;
		}
		
		if (SPEED_CHECK.check(event)) {
			hasSpeed = true;
			updateSpeedValues = true;
		}
		
		if (CADENCE_CHECK.check(event)) {
			hasCadence = true;
			updateCadenceValues = true;
		}
		
		if (STRIDES_CHECK.check(event)) {
			hasStrides = true;
			updateStridesValues = true;
		}
	}
	
	public void addEvents(@NotNull Collection<SensorEvent> events) {
		assert events != null;
		
		// Each checker then tests the whole list, so a flag is raised if any event of that type is
		// present, including ones added earlier.
		sensorEvents.addAll(events);
		
		if (heartRateChecker.has()) {
			hasHeartrate = true;
			updateHRValues = true;
		}

		if (speedChecker.has()) {
			hasSpeed = true;
			updateSpeedValues = true;
		}

		if (cadenceChecker.has()) {
			hasCadence = true;
			updateCadenceValues = true;
		}

		if (stridesChecker.has()) {
			hasStrides = true;
			updateStridesValues = true;
		}
	}
	
	private void calculateHRValues() {
		// A single pass sums the readings and tracks min and max; readings 120, 130 and 140 give
		// average 130, min 120 and max 140. On IllegalStateException the old values stay and the
		// flag stays set, so the next read retries.
		double avg = 0;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		
		try {
			List<SensorEvent> hrEvents = heartRateChecker.getAll();

			for (SensorEvent event : hrEvents) {
				// Values are read through Number so integer and floating readings both work, and
				// intValue truncates, e.g. 72.9 becomes 72.
				int val = ((Number)event.getDataValues().get(SensorDataType.HEART_RATE)).intValue();
				avg += val;
				max = Math.max(max, val);
				min = Math.min(min, val);
			}
			
			avgHeartrate = (int)Math.round(avg / hrEvents.size());
			minHeartrate = min;
			maxHeartrate = max;
			
			updateHRValues = false;
		}
		catch (IllegalStateException e) {
			Log.e("Exercise", "Unable to filter HR events", e);
		}
	}
	
	/**
	 * The average is scaled by MS_KM_RATIO, but the maximum is stored as read, without that
	 * scaling.
	 */
	private void calculateSpeedValues() {
		double avg = 0;
		double max = Double.MIN_VALUE;
		
		try {
			List<SensorEvent> speedEvents = speedChecker.getAll();

			for (SensorEvent event : speedEvents) {
				double val = ((Number)event.getDataValues().get(SensorDataType.SPEED)).doubleValue();
				avg += val;
				max = Math.max(max, val);
			}
			
			// Speed is calculated in m/s so convert it to km/h
			avgSpeed = Units.MS_KM_RATIO * avg / speedEvents.size();
			maxSpeed = max;
			
			updateSpeedValues = false;
		}
		catch (IllegalStateException e) {
			Log.e("Exercise", "Unable to filter speed events", e);
		}
	}
	
	private void calculateCadenceValues() {
		// The average is rounded to the nearest int; 80 and 81 give 80.5, which rounds to 81.
		double avg = 0;
		
		try {
			List<SensorEvent> cadenceEvents = cadenceChecker.getAll();

			for (SensorEvent event : cadenceEvents) {
				int val = ((Number)event.getDataValues().get(SensorDataType.CADENCE)).intValue();
				avg += val;
			}
			
			avgCadence = (int)Math.round(avg / cadenceEvents.size());
		}
		catch (IllegalStateException e) {
			Log.e("Exercise", "Unable to filter cadence events", e);
		}
	}
	
	public int getAverageHeartrate() {
		if (updateHRValues) {
			calculateHRValues();
		}
		
		return avgHeartrate;
	}
	
	public void calculateCalories() {
		// Heart-rate events select a gender-specific formula whose bracket is divided by 4.184 and
		// multiplied by minutes, e.g. 1800 s gives a factor of 30. Without them the result is
		// coefficient × seconds × average km/h / 60. A gender matching neither constant leaves
		// callories unchanged.
		if (hasHeartrate) {
			if (gender == UserInfo.MALE) {
				callories = (-59.3954 + (-36.3781 + .271 * age + .394 * weight +.404 * VO2max + .634 * getAverageHeartrate())) / 4.184 * (getTotalTime() / 60.0);
			}
			else if (gender == UserInfo.FEMALE) {
				callories = (-59.3954 + (.274 * age + .103 * weight +.380 * VO2max + .450 * getAverageHeartrate())) / 4.184 * (getTotalTime() / 60.0);
			}
		}
		else {
			callories = caloriesCoefficient * getTotalTime() * getAvgSpeedKMH() / 60.0;
		}
	}
	
	public void setActivityTypeCaloriesCoeficient(UserInfo user) {
		// mActivityType is 1-based, so type 1 reads entry 0; types outside 1..length only log and
		// keep the previous coefficient. A null user zeroes the coefficient, weight, age and
		// VO2max but leaves gender as it was.
		if (user != null) {
			if (mActivityType > 0 && mActivityType <= Units.CALORIES_COEFICIENT.length) {
				caloriesCoefficient = user.weight * Units.CALORIES_COEFICIENT[mActivityType - 1];
			}
			else {
				Log.w("Exercise", "Tried to get calorie count for invalid activity type " + mActivityType);
			}

			weight = user.weight;
			age = user.getAge();
			gender = user.getGener();
			VO2max = user.getVo2max();
		}
		else {
			caloriesCoefficient = 0;
			weight = 0;
			age = 0;
			VO2max = 0;
		}
	}
	
	/**
	 * Pace comes from Units.speedToPace applied to the speed in the chosen unit index.
	 */
	public double getAvgPace(int metric) {
		return Units.speedToPace(getAvgSpeed(metric));
	}

	public double getMaxPace(int metric) {
		return Units.speedToPace(getMaxSpeed(metric));
	}
	
	private static String getPaceStr(double pace) {
		// A fractional-minute pace becomes mm:ss with seconds truncated, e.g. 5.75 gives 5 min and
		// 0.75×60 = 45 s, "05:45"; a pace of exactly 0 yields "Slow".
		String paceStr;
		
		if (pace != 0) {
			int min = (int)pace;
			int sec = (int)((pace - min) * 60);
			paceStr = String.format("%02d:%02d", min, sec);
		}
		else {
			paceStr = "Slow";
		}
		
		return paceStr;
	}
	
	public String getAvgPaceStr(int metric) {
		return getPaceStr(getAvgPace(metric));
	}
	
	public String getMaxPaceStr(int metric) {
		return getPaceStr(getMaxPace(metric));
	}
	
	/**
	 * Returns the average speed
	 */
	public double getAvgSpeed() {
		// Sensor speed events give the cached average; otherwise distance over totalTime is scaled
		// by MS_KM_RATIO, and the result is 0 when totalTime is not positive.
		double res;
		
		if (hasSpeed) {
			if (updateSpeedValues) {
				calculateSpeedValues();
			}

			res = avgSpeed;
		}
		else {
			// Without speed events, fall back to distance over total time
			res = (totalTime > 0) ? Units.MS_KM_RATIO * distance / totalTime : 0;
		}
		
		return res;
	}
	
	public double getAvgSpeed(int metric) {
		// MS_KM_RATIO is divided back out and KM_TO_MILES applied for the unit index;
		// getAvgSpeedKMH uses index 0.
		return getAvgSpeed() / Units.MS_KM_RATIO * Units.KM_TO_MILES[metric];
	}
	
	public double getMaxSpeed(int metric) {
		// Reads the cached maximum without recalculating; only getAvgSpeed refreshes it, so call
		// that first for a current value.
		return maxSpeed * Units.KM_TO_MILES[metric];
	}
	
	public double getAvgSpeedKMH() {
		return getAvgSpeed(0);
	}
	
	public String getAvgSpeedStr(int metric) {
		return String.format("%.1f", getAvgSpeed(metric));
	}
	
	public String getMaxSpeedStr(int metric) {
		return String.format("%.1f", getMaxSpeed(metric));
	}
	
	public int getAverageCadence() {
		if (updateCadenceValues) {
			calculateCadenceValues();
		}
		
		return avgCadence;
	}
	
	public int getStrides() {
		// The last strides event's value is taken as the running total, and it is recomputed only
		// after new stride events arrive.
		if (updateStridesValues) {
			try {
				List<SensorEvent> stridesEvents = stridesChecker.getAll();

				// The last event in the list is the most recent
				strides = ((Number)stridesEvents.get(stridesEvents.size() - 1).getDataValues().get(
						SensorDataType.STRIDES)).intValue();
				
				updateStridesValues = false;
			}
			catch (IllegalStateException e) {
				Log.e("Exercise", "Unable to filter strides events", e);
			}
		}
		
		return strides;
	}
	
	public CadenceType getCadenceType() {
		// No cadence events gives null; STEPS needs both stride events and an activity type that
		// lists the strides sensor.
		if (hasCadence) {
			if (hasStrides && ActivityType.fromInt(mActivityType).hasSensorType(SensorDataType.STRIDES)) {
				return CadenceType.STEPS;
			}
			else {
				return CadenceType.REVOLUTIONS;
			}
		}
		
		return null;
	}
	
	public String getTime() {
		return time;
	}

	public double getDistance() {
		return distance;
	}

	public double getCalories() {
		return callories;
	}

	public int getReps() {
		return reps;
	}

	public String getCategory() {
		return category;
	}
	
	public int getWeights() {
		return weights;
	}



	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getmActivityType() {
		return mActivityType;
	}

	public long getDate() {
		return date;
	}

	public List<SensorEvent> getSensorEvents() {
		// A new list is returned, so callers cannot change this exercise's list, though the event
		// objects are shared.
		return new ArrayList<>(sensorEvents);
	}
	
	public void setTime(String time) {
		this.time = time;
	}


	public void setCallories(double callories) {
		this.callories = callories;
	}


	public void setDistance(double distance) {
		this.distance = distance;
	}


	public void setReps(int reps) {
		this.reps = reps;
	}


	public void setCategory(String category) {
		this.category = category;
	}

	public void setWeights(int weights) {
		this.weights = weights;
	}
	
	public void setmActivityType(int mActivityType) {
		this.mActivityType = mActivityType;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getCalloriesStr() {
		return String.format("%.0f", callories);
	}

	public String getDateStr() {
		// date is formatted as milliseconds with the default locale's date format.
		return DateFormat.getDateInstance().format(date);
	}
	
	/**
	 * Return the distance in the given unit system
	 */
	public double getDistance(int metric)
	{
		double res;
		
		// Unit index 1 scales by METER_TO_MILES; other indexes keep the distance below the
		// MY_TO_KM threshold and divide by it at or above.
		if (metric == 1) {
			res = distance * Units.METER_TO_MILES[metric];
		}
		else {
			res = (distance < Units.MY_TO_KM[metric]) ? distance : (distance / Units.MY_TO_KM[metric]);
		}
		
		return res;
	}
	
	/**
	 * Returns the distance in km, converted with the unit system's km to miles factor
	 */
	public double getDistanceKM(int metric) {
		// Multiplies distance by KM_TO_MILES for the index, then divides by 1000.
		return distance * Units.KM_TO_MILES[metric] / 1000;
	}
	
	public String getDistanceStr(int metric)
	{
		return String.format("%.2f", getDistance(metric));
	}
	
	/**
	 * Only display the appropriate unit depending on the metric distance
	 */
	public String getDistanceUnit(int metric) {
		String res;
		
		// Index 1 always uses the large unit label; others use the small label when distance
		// scaled by METER_TO_YARD is below MY_TO_KM.
		if (metric == 1) {
			res = Units.DISTANCE_KM[metric];
		}
		else {
			double d = distance * Units.METER_TO_YARD[metric];
			res = (d < Units.MY_TO_KM[metric]) ? Units.DISTANCE[metric] : Units.DISTANCE_KM[metric];
		}

		return res;		
	}
	
	/**
	 * Returns total time in seconds
	 */
	public int getTotalTime()
	{
		int res;
		
		// time is parsed as whole seconds; null yields 0, and non-numeric text throws
		// NumberFormatException. The result is also stored in totalTime.
		if (time != null)
			res = Integer.parseInt(time);
		else
			res = 0;
		
		totalTime = res;
		return res;
	}
	
	public String getTotalTimeStr()
	{
		// Unlike getTotalTime, a null time throws here. 3725 s gives 1 h, 3725/60%60 = 2 min and 5
		// s, "01:02:05".
		int total = Integer.parseInt(time);
		totalTime = total;
		int h,m,s;
		h = total/3600;
		m = total/60%60;
		s = total%60;
		return String.format("%02d:%02d:%02d", h,m,s);
	}
	
	public String getEndTimeStr()
	{
		// The end is date plus totalTime seconds in milliseconds, so totalTime must be refreshed
		// beforehand.
		return DateFormat.getTimeInstance().format(date + (totalTime*1000));
	}

	public Double getHeartRate() {
		// Sensor average when heart-rate events exist, otherwise the manually set value, which may
		// be null.
		return hasHeartrate ? Double.valueOf(getAverageHeartrate()) : heartRate;
	}

	public void setHeartRate(Double heartRate) {
		this.heartRate = heartRate;
	}
	
	public boolean hasHeartrate() {
		return hasHeartrate;
	}
	
	public boolean hasSpeed() {
		return hasSpeed;
	}
	
	public boolean hasCadence() {
		return hasCadence;
	}
	
	public boolean hasStrides() {
		return hasStrides;
	}
	
	public int getMaxHeartrate() {
		// Min and max share one recalculation with getAverageHeartrate.
		if (updateHRValues) {
			calculateHRValues();
		}
		
		return maxHeartrate;
	}
	
	public int getMinHeartrate() {
		if (updateHRValues) {
			calculateHRValues();
		}
		
		return minHeartrate;
	}
}
