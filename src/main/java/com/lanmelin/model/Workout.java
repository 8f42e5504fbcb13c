/*
 * Holds one workout's totals and its list of track points, and derives display strings, calories
 * and heart-rate statistics from them. When locations is null, the point list is loaded from the
 * database through MyLocationsController. loadHeartrate computes the heart-rate average, minimum
 * and maximum in one pass and caches them behind the hrRetrieved flag, which the heart-rate
 * getters check. Unit-dependent getters index Units arrays by their units argument. Calorie
 * estimates need setActivityTypeCaloriesCoeficient to have filled weight, age, gender, VO2max and
 * M first.
 */
package com.lanmelin.model;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galberia.model.IActivityType;
import com.galberia.model.IWorkout;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.MyLocationsController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.util.UnknownCauseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Workout implements IWorkout
{
	/**
	 * Minimum change in averaged altitude before setClimbDescend counts a climb or descent;
	 * smaller swings leave the totals and the reference level untouched.
	 */
	public static final int ALT_THRESHOLD = 5;
	private static final String TAG = "Workout";

	public long id;
	public Double climb = 0.0D;
	public Double descend = 0.0D;
	public double callories;
	public int mActivityType;
	public long startTime;
	public long endTime;
	public double distance;
	public int totalTime;
	public boolean isSended;
	public long date;
	public String email;

	private Integer strides;

	private String tags;

	public List<MyLocation> locations;

	public boolean isActive;
	public boolean isSaved;
	public double maximumSpeed;
	public double minimumAltitude;
	public double maximumAltitude;
	private int averageClimbDescend;
	public long lastModified;
	private double age;
	private double VO2max;
	private double weight;/* weight of the user */
	private double M;/* calorie coefficient of the activity type multiplied by
	 the user weight */
	private double avgHeartrate;
	private double minHeartrate;
	private double maxHeartrate;

	/**
	 * Timestamp in milliseconds that hasValidDFS compares against the newest point's timestamp.
	 */
	private long timeOfLastValidDFS;
	/**
	 * Set once loadHeartrate has scanned a non-null point list; getters skip reloading while it is
	 * true unless asked to refresh.
	 */
	private boolean hrRetrieved;
	/**
	 * Set true by loadHeartrate when any point has a positive reading; nothing in this class sets
	 * it back to false.
	 */
	private boolean hasHeartrate;
	private int gender;
	public String errorMesage;

	public int workoutProcentualProgress;
	public int saveProgress;

	public long serverId;
	public long trackId;
	private Goal goal;
	private int cadence;

	/**
	 * Leaves locations null, so later heart-rate and speed queries load the points from the
	 * database first.
	 */
	public Workout()
	{
		serverId = 0;
		lastModified = -1;
		trackId = -1;
	}

	public Workout(long trackID)
	{
		this();
		this.trackId = trackID;
	}

	/**
	 * Starts a live workout with an empty in-memory point list, so no database load is triggered,
	 * and takes the calorie inputs from the given user info.
	 */
	public Workout(int activity, UserInfo key)
	{
		id = -1;
		this.serverId = 0;
		this.lastModified = -1;
		trackId = -1;

		distance = 0;
		totalTime = 0;
		callories = 0;
		mActivityType = activity;
		this.setActivityTypeCaloriesCoeficient(key);

		locations = new ArrayList<MyLocation>();

		isActive = true;
		isSaved = false;
		saveProgress = 0;

		// Seeded at opposite extremes so the first setAltitudes call replaces both values.
		minimumAltitude = Integer.MAX_VALUE;
		maximumAltitude = Integer.MIN_VALUE;

		workoutProcentualProgress = -1;

		climb = 0.0D;
		descend = 0.0D;

		isSended = false;
	}

	@Nullable
	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	/**
	 * Each goal setter replaces any existing goal with a new one and then seeds its progress from
	 * the current totals.
	 */
	public void setDistanceGoal(double distance)
	{
		this.goal = new Goal();
		this.goal.setSetDistance(distance);
		this.updateGoal();
	}

	public void setTimeGoal(int seconds)
	{
		this.goal = new Goal();
		this.goal.setSetTotalTime(seconds);
		this.updateGoal();
	}

	public void setCaloriesGoal(double calories)
	{
		this.goal = new Goal();
		this.goal.setSetCalories(calories);
		this.updateGoal();
	}

	public void setComplexGoal(double distance, int seconds)
	{
		this.goal = new Goal();
		this.goal.setSetDistance(distance);
		this.goal.setSetTotalTime(seconds);
		this.updateGoal();
	}

	/**
	 * Copies the current distance, time and calories into the goal; does nothing when no goal was
	 * set.
	 */
	void updateGoal()
	{
		if(this.getGoal() != null)
		{
			this.getGoal().setDistance(distance);
			this.getGoal().setTotalTime(totalTime);
			this.getGoal().setCalories(callories);
		}
	}

	public Goal getGoal()
	{
		return this.goal;
	}

	/**
	 * Leaves maximumAltitude unchanged when locations is empty.
	 */
	public void computeMaxAltitude()
	{
		Double max = null;
		for(MyLocation point : this.locations)
		{
			if(max == null)
				max = point.getLocation().getAltitude();
			else
				max = Math.max(point.getLocation().getAltitude(), max);
		}
		if(max != null)
			maximumAltitude = max;
	}

	/**
	 * Needs a non-empty list because the first point seeds both extremes; offsetAltitude checks
	 * for emptiness before calling.
	 */
	public void computeMinMaxAltitude()
	{
		double max = locations.get(0).getAltitude();
		double min = max;
		for(MyLocation point : this.locations)
		{
			min = Math.min(point.getLocation().getAltitude(), min);
			max = Math.max(point.getLocation().getAltitude(), max);
		}
		minimumAltitude = min;
		maximumAltitude = max;
	}

	/**
	 * Rescans the in-memory points for heart rate, then uses a gender-specific heart-rate formula
	 * when the average is positive and at least half the points carry a reading; otherwise it
	 * falls back to M times average km/h times seconds over 60, e.g. M 10, 12 km/h and 1200 s give
	 * 2400.
	 */
	public void calculateCalories()
	{

		loadHeartrate();
		// hasMoreHeartrate is called without refresh, so it only counts the points already in
		// memory; a gender that is neither MALE nor FEMALE leaves callories unchanged.
		if(locations != null && avgHeartrate > 0 && this.hasMoreHeartrate(null, false))
		{
			// heart rate based estimate (kJ per minute converted to kcal)
			if(gender == UserInfo.MALE)
			{
				// The result is divided by 4.184 to turn kJ into kcal per minute, then multiplied
				// by the workout length in minutes.
				callories = (-59.3954 + (-36.3781 + 0.271 * age + 0.394 * weight + 0.404 * VO2max + 0.634 * getAverageHeartrate(null, true)))
						/ 4.184 * (totalTime / 60D);
			}
			else if(gender == UserInfo.FEMALE)
			{
				callories = (-59.3954 + (0.274 * age + 0.103 * weight + 0.38 * VO2max + 0.45 * getAverageHeartrate(null, true)))
						/ 4.184 * (totalTime / 60D);
			}
		}
		else
			callories = (M * getAvgSpeedKMH() * totalTime) / 60D;
	}

	/**
	 * M is set only for activity types 1 through the array length, because the array is indexed
	 * from 0 (type 3 reads entry 2); weight, age, gender and VO2max are copied even for an invalid
	 * type. A null key zeroes the inputs except gender.
	 */
	public void setActivityTypeCaloriesCoeficient(UserInfo key)
	{
		if(key != null)
		{
			if(mActivityType > 0 && mActivityType <= Units.CALORIES_COEFICIENT.length)
				M = Units.CALORIES_COEFICIENT[mActivityType - 1] * key.weight;
			else
				Log.w(TAG, "Tried to get calorie count for invalid activity type " + mActivityType);
			weight = key.weight;
			age = key.getAge();
			gender = key.getGener();
			VO2max = key.getVo2max();
		}
		else
		{
			VO2max = 0D;
			age = 0D;
			weight = 0D;
			M = 0;
		}
	}

	public void setAltitudes(double alt)
	{
		if(alt < this.minimumAltitude) this.minimumAltitude = alt;
		if(alt > this.maximumAltitude) this.maximumAltitude = alt;
	}

	/**
	 * Averages the given samples and compares the average with the stored reference level, where 0
	 * means no reference yet. With reference 100, an average of 106 adds 6 to climb and moves the
	 * reference to 106; a later 103 is within the threshold and changes nothing.
	 */
	public void setClimbDescend(@NotNull Collection<Double> last5Points)
	{
		double curAlt = 0;
		for(double alt : last5Points) curAlt += alt;
		curAlt /= last5Points.size();
		// The reference is truncated to an int each time it is stored.
		if(averageClimbDescend == 0)
			averageClimbDescend = (int) curAlt;
		else
		{
			if(curAlt >= averageClimbDescend + ALT_THRESHOLD)
			{
				climb += curAlt - averageClimbDescend;
				averageClimbDescend = (int) curAlt;
			}
			else if(curAlt <= averageClimbDescend - ALT_THRESHOLD)
			{
				descend += averageClimbDescend - curAlt;
				averageClimbDescend = (int) curAlt;
			}
		}
	}

	double getAvgPace(int units)
	{
		return Units.speedToPace(getAvgSpeed(units));
	}

	/**
	 * Splits a pace in fractional minutes into mm:ss, e.g. 5.5 gives "05:30"; a pace of exactly 0
	 * shows "Slow".
	 */
	public String getAvgPaceStr(int units)
	{
		String result;
		double pace = getAvgPace(units);
		if(pace != 0)
		{
			int minutes = (int) pace;
			int seconds = (int) (60 * (pace - minutes));
			result = String.format("%02d:%02d", minutes, seconds);
		}
		else
		{
			result = "Slow";
		}
		return result;
	}

	/**
	 * Distance in meters over time in seconds; returns 0 for zero time instead of dividing by
	 * zero.
	 */
	public double getAvgSpeed()
	{
		return totalTime != 0 ? distance / totalTime : 0;
	}

	public double getAvgSpeed(int units)
	{
		return totalTime != 0 ? ((distance / totalTime) * Units.MS_KM_RATIO * Units.KM_TO_MILES[units]) : 0;
	}

	public double getAvgSpeedKMH()
	{
		return totalTime != 0 ? ((distance / totalTime) * Units.MS_KM_RATIO) : 0;
	}

	public String getAvgSpeedStr(int units)
	{
		return String.format("%.1f", getAvgSpeed(units));
	}

	/**
	 * Midpoint of the extremes, not the mean of all samples.
	 */
	public double getAvgAltitude()
	{
		return (maximumAltitude + minimumAltitude) / 2;
	}

	public double getCalories()
	{
		return callories;
	}

	@Override
	public String getCalloriesStr()
	{
		return String.format("%.0f", callories);
	}

	@Override
	public long getID()
	{
		return id;
	}

	/**
	 * Returns null for an unknown type ID, whereas getWorkoutTypeStr lets the
	 * IllegalArgumentException from fromInt propagate.
	 */
	@Override
	@Nullable
	public IActivityType getActivityType()
	{
		ActivityType type = null;
		try
		{
			type = ActivityType.fromInt(mActivityType);
		}
		catch(IllegalArgumentException ex)
		{
			Log.e(TAG, "Unknown activity type ID " + mActivityType);
		}
		return type;
	}

	@Override
	public String getDateStr()
	{
		return java.text.DateFormat.getDateInstance().format(date);
	}

	/**
	 * Unit system 1 converts meters with METER_TO_MILES; other systems keep the raw distance below
	 * the MY_TO_KM threshold and divide by that factor at or above it.
	 */
	double getDistance(int units)
	{
		double dist;
		if(units == 1)
		{
			dist = (distance * Units.METER_TO_MILES[units]);
		}
		else
		{
			if(distance < Units.MY_TO_KM[units])
			{
				dist = distance;
			}
			else
			{
				dist = distance / Units.MY_TO_KM[units];
			}
		}
		return dist;
	}

	public double getDistanceKM(int units)
	{
		return (distance * Units.KM_TO_MILES[units]) / 1000;
	}

	/**
	 * the distance in meters divided by the meter-to-feet factor of the given
	 * unit system
	 */
	public double getDistanceM(int units)
	{
		return (distance / Units.METER_TO_FEET[units]);
	}

	public String getDistanceStr(int units)
	{
		return String.format("%.2f", getDistance(units));
	}

	/**
	 * Unit system 1 always gets the DISTANCE_KM label; other systems choose between the small and
	 * large label by comparing the yard-converted distance with MY_TO_KM.
	 */
	public String getDistanceUnit(int units)
	{
		String element;
		if(units == 1)
			element = Units.DISTANCE_KM[units];
		else
		{
			double dist = (distance * Units.METER_TO_YARD[units]);
			if(dist < Units.MY_TO_KM[units])
			{
				element = Units.DISTANCE[units];
			}
			else
			{
				element = Units.DISTANCE_KM[units];
			}
		}
		return element;
	}

	public int getTotalTime()
	{
		return totalTime;
	}

	public String getTimeStr()
	{
		return java.text.DateFormat.getTimeInstance().format(date);
	}

	@Override
	public String getTotalTimeStr()
	{
		// For example, 3725 seconds gives 01:02:05.
		int h = totalTime / 3600;
		int m = (totalTime / 60) % 60;
		int s = totalTime % 60;
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	public String getEndTimeStr()
	{
		// End time is the start date plus the duration converted to milliseconds.
		return java.text.DateFormat.getTimeInstance().format(date + totalTime * 1000);
	}

	double getMinimumAltitude(int units)
	{
		return minimumAltitude * Units.METER_TO_FEET[units];
	}

	double getMaximumAltitude(int units)
	{
		return maximumAltitude * Units.METER_TO_FEET[units];
	}

	public String getMinimumAltitudeStr(int units)
	{
		return String.format("%.0f", getMinimumAltitude(units));
	}

	public String getMaximumAltitudeStr(int units)
	{
		return String.format("%.0f", getMaximumAltitude(units));
	}

	double getClimb(int units)
	{
		return this.climb * Units.METER_TO_FEET[units];
	}

	double getDescend(int units)
	{
		return this.descend * Units.METER_TO_FEET[units];
	}

	@NotNull
	public String getClimbStr(int units)
	{
		return String.format("%.0f", getClimb(units));
	}

	@NotNull
	public String getDescendStr(int units)
	{
		return String.format("%.0f", getDescend(units));
	}

	public String getWorkoutTypeStr(Context ctx)
	{
		return ActivityType.fromInt(mActivityType).toString(ctx);
	}

	/**
	 * Replaces the in-memory point list with the stored points for this id.
	 */
	public void loadLocations(Context ctx) throws OutOfMemoryError, DataRetrievalException
	{
		locations = MyLocationsController.getInstance(ctx).getLocationsByWorkoutId(this.id);
	}

	/**
	 * Loads the points if needed and shifts each altitude by the offset; the extremes are
	 * recomputed only when points exist.
	 */
	public void offsetAltitude(Context ctx, double offset) throws OutOfMemoryError, DataRetrievalException
	{
		if(locations == null) loadLocations(ctx);

		for(MyLocation loc : locations)
		{
			loc.setAltitude(loc.getAltitude() + offset);
		}
		if(!locations.isEmpty())
			computeMinMaxAltitude();
	}

	/**
	 * An OutOfMemoryError during loading is logged and not rethrown; if the points are still null,
	 * the cache stays unretrieved.
	 */
	public void loadHeartrate(@Nullable Context ctx) throws DataRetrievalException
	{
		try
		{
			if(locations == null)
				loadLocations(ctx);

			loadHeartrate();
		}
		catch(OutOfMemoryError e)
		{
			Log.e(TAG, "Ran out of memory while loading the workout locations", e);
		}
	}

	/**
	 * One pass over positive readings: readings 120, 0 and 140 give an average of 130, a minimum
	 * of 120 and a maximum of 140. With no positive readings the average stays 0; with null
	 * locations nothing is marked retrieved.
	 */
	private void loadHeartrate()
	{
		if(locations != null)
		{
			int counter = 0;
			avgHeartrate = 0;
			// Double.MIN_VALUE is the smallest positive double, so any positive reading replaces
			// it.
			maxHeartrate = Double.MIN_VALUE;
			minHeartrate = Double.MAX_VALUE;
			for(MyLocation loc : locations)
			{
				Double heartrate = loc.getHeartRate();
				if(heartrate != null && heartrate > 0)
				{
					avgHeartrate += heartrate;
					counter++;
					if(heartrate > maxHeartrate)
						maxHeartrate = heartrate;
					if(heartrate < minHeartrate)
						minHeartrate = heartrate;
					hasHeartrate = true;
				}
			}
			if(counter > 0)
				avgHeartrate /= counter;
			hrRetrieved = true;
		}
	}

	@Override
	public boolean hasHeartrate(@Nullable Context ctx, boolean refresh)
	{
		// Loads only when a refresh is requested and nothing has been retrieved yet.
		if(refresh && !hrRetrieved)
		{
			try
			{
				loadHeartrate(ctx);
			}
			catch(DataRetrievalException e)
			{
				Log.e(TAG, "Could not get location data for workout " + this.id + " from the database, returning default", e);
			}
		}
		return hasHeartrate;
	}

	/**
	 * True when at least half the points, rounded down, carry a positive reading: 5 points need 2,
	 * and an empty list gives true. locations must be non-null by the time the count runs.
	 */
	boolean hasMoreHeartrate(@Nullable Context ctx, boolean refresh)
	{
		if(refresh && !hrRetrieved)
		{
			try
			{
				loadHeartrate(ctx);
			}
			catch(DataRetrievalException e)
			{
				Log.e(TAG, "Could not retrieve location data from database", e);
			}
		}
		int counter = 0;
		for(MyLocation loc : locations)
		{
			if(loc.getHeartRate() != null && loc.getHeartRate() > 0)
				counter++;
		}
		return counter >= locations.size() >> 1;
	}

	/**
	 * Averages the readings of unpaused points that have one, including zero readings; the divisor
	 * is at least 1, so no usable points gives 0. Two readings of 100 and 120 plus one paused
	 * point give 110.
	 */
	public double getLiveAvgHeartrate()
	{
		double avg = 0;
		int skipped = 0;
		for(MyLocation l : this.locations)
		{
			if(!l.isPause() && l.getHeartRate() != null)
				avg += l.getHeartRate();
			else
				skipped++;
		}
		avg /= (locations.size() - skipped > 0 ? locations.size() - skipped : 1);
		return avg;
	}

	public double getAverageHeartrate(@Nullable Context ctx)
	{
		return getAverageHeartrate(ctx, false);
	}

	/**
	 * Unlike hasHeartrate, this reloads whenever refresh is set or nothing has been retrieved yet.
	 */
	public double getAverageHeartrate(@Nullable Context ctx, boolean refresh)
	{
		if(refresh || !hrRetrieved)
		{
			try
			{
				loadHeartrate(ctx);
			}
			catch(DataRetrievalException e)
			{
				Log.e(TAG, "Could not retrieve location data from database", e);
			}
		}
		return avgHeartrate;
	}

	public int getMaximumHeartrate(Context ctx, boolean refresh)
	{
		if(refresh || !hrRetrieved)
		{
			try
			{
				loadHeartrate(ctx);
			}
			catch(DataRetrievalException e)
			{
				Log.e(TAG, "Could not retrieve location data from database", e);
			}
		}
		// Rounded to the nearest integer; 0 when no reading has been seen.
		return hasHeartrate ? (int) Math.round(maxHeartrate) : 0;
	}

	public int getMinimumHeartrate(Context ctx, boolean refresh)
	{
		if(refresh || !hrRetrieved)
		{
			try
			{
				loadHeartrate(ctx);
			}
			catch(DataRetrievalException e)
			{
				Log.e(TAG, "Could not retrieve location data from database", e);
			}
		}
		return hasHeartrate ? (int) Math.round(minHeartrate) : 0;
	}

	public Integer getStrides()
	{
		return strides;
	}

	public void setStrides(Integer strides)
	{
		this.strides = strides;
	}

	/**
	 * A load failure is logged and reported as no point speed.
	 */
	public boolean hasPointSpeed(Context ctx)
	{
		try
		{
			loadEventsIfNeeded(ctx);
		}
		catch(DataRetrievalException e)
		{
			Log.e(TAG, "Could not retrieve location data from database", e);
		}
		if(locations != null)
		{
			for(MyLocation l : this.locations)
			{
				if(l.getSpeed() != null && l.getSpeed() > 0)
					return true;
			}
		}
		return false;
	}

	private void loadEventsIfNeeded(Context ctx) throws OutOfMemoryError, DataRetrievalException
	{
		if(locations == null)
			loadLocations(ctx);
	}

	/**
	 * Queries the controller on every call and stores the result for getCadence; on either error
	 * it returns false and leaves the stored value unchanged.
	 */
	@Override
	public boolean hasCadence(Context ctx)
	{
		try
		{
			cadence = WorkoutsController.getInstance(ctx).getCadence(id);
			return cadence > 0;
		}
		catch(UnknownCauseException e)
		{
			Log.e(TAG, "Could not check cadence data", e);
			return false;
		}
		catch(SQLiteException e)
		{
			Log.e(TAG, "Could not check cadence data", e);
			return false;
		}
	}

	public int getCadence()
	{
		return cadence;
	}

	public void setLastDFSTimestamp(long timestamp)
	{
		timeOfLastValidDFS = timestamp;
	}

	/**
	 * Takes the timestamp of the last in-memory point, or else the last unpaused stored point, and
	 * is valid within 60000 ms of the recorded DFS time: last 1000000 and DFS 950000 give 50000,
	 * which is valid.
	 */
	public boolean hasValidDFS(Context ctx)
	{
		long timestamp;
		if(locations != null && locations.size() > 0)
			timestamp = locations.get(locations.size() - 1).getTimestamp();
		else
		{
			MyLocation loc = MyLocationsController.getInstance(ctx).getLastUnpausedLocationByWorkoutID(id);
			if(loc != null)
				timestamp = loc.getTimestamp();
			else
				return false;
		}
		return timestamp - timeOfLastValidDFS < 60 * 1000;
	}
}
