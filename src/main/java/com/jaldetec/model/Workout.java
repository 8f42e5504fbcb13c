/*
 * Holds one workout's stored fields, the user's biometric values and the exercises loaded for it,
 * and derives heart rate figures from those exercises. loadExercises fills the exercise list from
 * ExerciseController by this workout's id and then loads each exercise's events, which
 * getSensorEvents flattens. The heart rate getters call loadHeartrate(Context) when the cached
 * figures are missing or a recalculation is asked for; it computes average, maximum and minimum
 * and sets hrRetrieved. The activity-type constructor sets mActivityType before it derives the
 * calorie base from that type.
 */
package com.jaldetec.model;

import android.content.Context;
import android.util.Log;

import com.jaldetec.controllers.ExerciseController;
import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.galberia.model.IActivityType;
import com.galberia.model.IWorkout;
import com.lanmelin.model.Units;
import com.lanmelin.model.UserInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A workout with its exercises and heart rate data.
 * 
 */
public class Workout implements IWorkout {
    /**
     * the id we have in the upstream database
     */
    public long serverId;
    /**
     * Local row id; the activity-type constructor sets it to -1, and loadExercises looks up
     * exercises by it.
     */
    public long id;

    /**
     * Starts empty and is replaced by the list that loadExercises fetches.
     */
    public List<Exercise> exercises = new ArrayList<>();
    public List<MyHeartrate> heart = new ArrayList<>();
    /**
     * One-based index into Units.CALORIES_COEFICIENT, and the code passed to ActivityType.fromInt.
     */
    public int mActivityType;
    public String name;
    public boolean isActive;
    public boolean isSaved;
    public int saveProgress;
    public boolean isSended;
    
    /**
     * The timestamp in milliseconds when the workout started
     */
    public long date;
    /**
     * The timestamp when the workout ended
     */
    public long endTime;
    /**
     * The total workout length in seconds
     */
    public long totalTime;
    /**
     * the total distance of the workout
     */
    public double distance;
    /**
     * the total callories associated with the workout
     */
    public double callories;
    
	/**
	 * The private fields below are copied from UserInfo by setActivityTypeCaloriesCoeficient;
	 * callories_base is the type coefficient multiplied by weight.
	 */
	public long startTime;
    private double age;
	private int gender;
	private double weight;
	private double VO2max;
	private double callories_base;

    /**
     * Cached results of loadHeartrate; hrRetrieved marks the cache as filled, and hasHeartrate
     * turns true once any positive reading is seen.
     */
    private double avgHeartrate;
    private double maxHeartrate;
    private double minHeartrate;
    private boolean hasHeartrate;
    private boolean hrRetrieved;
	public String errorCode;

    
    public Workout() {
        super();
        // Indicates that we don't have an ID on the upstream server
        this.serverId = -0;
    }
    /**
     * Construct  workout given the workout's activity type and user information
     * @param activityType the workout activity type.
     * @param user The {@link UserInfo} object with the user's biometrics
     */
    public Workout(int activityType, UserInfo user) {
    	super();
    	this.id = -1;
    	this.mActivityType = activityType;
        this.name = "demo";
        // Must follow the mActivityType assignment, because the coefficient is indexed by that
        // type.
        setActivityTypeCaloriesCoeficient(user);
        this.isActive = true;
        this.isSaved = false;
        this.saveProgress = 0;
        this.serverId = -0;
        this.isSended = false;
    }

    /**
     * For type 3 the base is CALORIES_COEFICIENT[2] × weight. A type of 0 or above the array
     * length only logs a warning and leaves the base unchanged, though the biometrics are still
     * copied. A null user zeroes VO2max, age, weight and the base, and leaves gender as it was.
     */
    public void setActivityTypeCaloriesCoeficient(UserInfo user) {
    	if(user!=null) {
	    	if (mActivityType>0 && mActivityType <= Units.CALORIES_COEFICIENT.length)
	    	this.callories_base = Units.CALORIES_COEFICIENT[this.mActivityType - 1] * user.weight;
	    	else {Log.w("Workout", "Tried to get calorie count for invalid activity type "+mActivityType);}
	    	this.weight = user.weight;
	    	this.age = user.getAge();
	    	this.gender = user.getGener();
	    	this.VO2max = user.getVo2max();
    	} else {this.VO2max=this.age=this.weight=this.callories_base=0d;}
    }

    /**
     * Replaces the list, then loads events into each exercise; loadHeartrate(Context) catches the
     * declared OutOfMemoryError.
     */
    public void loadExercises(Context c) throws OutOfMemoryError {
        exercises = ExerciseController.getLocationsByWorkoutId(id, c);
        for (Exercise e : exercises) ExerciseController.getExerciseEvents(e, c);
    }

    @NotNull
    public List<SensorEvent> getSensorEvents() {
        // Concatenates every exercise's events in list order, so the result is empty when there
        // are no exercises.
        List<SensorEvent> result = new ArrayList<>();
        for (Exercise e : exercises) {
            result.addAll(e.getSensorEvents());
        }
        return result;
    }

    @NotNull
    public List<SensorEvent> getSensorEvents(@NotNull Context c, @NotNull SensorDataType type) {
        return WorkoutsController.getEvents(type, this, c);
    }

	@Override
	public long getID() {
		return id;
	}
    

    @Override
    @Nullable
    public IActivityType getActivityType() {
        ActivityType t = null;
        try {
            // An unknown code throws here; it is logged and null is returned.
            t = ActivityType.fromInt(mActivityType);
        } catch (IllegalArgumentException e) {
            Log.e("Workout", "Requesting unknown activity type " + mActivityType);
        }
        return t;
    }

    @Override
    public String getDateStr() {
        // Formats the start timestamp in milliseconds with the default locale's date style.
        return DateFormat.getDateInstance().format(date);
    }

    public String getTimeStr() {
		return DateFormat.getTimeInstance().format(date);
	}

	public long getTotalTime() {
        return totalTime;
    }
    
    @Override
    public String getTotalTimeStr() {
        long h, m, s;
        // For totalTime 3725 this gives 1 h, 2 m and 5 s, so "01:02:05"; hours are not wrapped at
        // 24.
        h = totalTime / 3600;
        m = (totalTime / 60) % 60;
        s = totalTime % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    @Override
    public String getCalloriesStr() {
        return null;
    }

    public String getEndTimeStr() {
    	// Derived from the start time plus totalTime seconds converted to milliseconds, not from
    	// endTime.
    	return DateFormat.getTimeInstance().format(date + 1000 * totalTime);
    }

    public String getWorkoutTypeStr(Context c) {
    	// Unlike getActivityType, an unknown code's IllegalArgumentException is not caught here.
    	return ActivityType.fromInt(mActivityType).toString();
    }

    public void loadHeartrate(Context c) {
        try {
            // Loads exercises only when the list is null; a memory error is logged and the cached
            // figures stay as they were.
            if(exercises == null) {
            	loadExercises(c);
        	}
            loadHeartrate();
        } catch (OutOfMemoryError e) {
            Log.e("Workout", "Ran out of memory while loading the workout exercises", e);
        }
    }

	/**
	 * Only non-null positive readings count. Readings 120, 0, null and 140 give count 2, average
	 * 130, maximum 140 and minimum 120.
	 */
	private void loadHeartrate() {
		if (exercises != null) {
            avgHeartrate = 0;
            int hrCnt = 0;
            maxHeartrate = Double.MIN_VALUE;
            minHeartrate = Double.MAX_VALUE;
            Double temp = 0D;
            for (Exercise loc : exercises) {
            	temp = loc.getHeartRate();
            	if ((temp!=null) && (temp>0)) {
            		avgHeartrate += temp;
        			hrCnt++;
        			if (temp>maxHeartrate) {maxHeartrate = temp;};
        			if (temp<minHeartrate) {minHeartrate = temp;};
            		// hasHeartrate is only ever set to true here, so it keeps any earlier true
            		// value.
            		hasHeartrate = true;
            	} 
            }
            // Skips the division when no reading qualified, which leaves the average at 0.
            if (hrCnt > 0) avgHeartrate /= hrCnt;
            // Set even when nothing qualified, so later calls without recalculate reuse the
            // result.
            hrRetrieved = true;
        }
	}

	@Override
	public boolean hasHeartrate(Context c, boolean recheck) {
        // Reloads only when a recheck is requested and nothing has been computed yet; otherwise
        // returns the cached flag.
        if (recheck && !hrRetrieved) {
            loadHeartrate(c);
        }
		return hasHeartrate;
	}
	
	@Override
	public boolean hasCadence(Context c) {
		return false;
	}

	public boolean hasMoreHeartrate(Context c, boolean recheck) {
        if (recheck && !hrRetrieved) {
            loadHeartrate(c);
        }
		int hrCnt = 0;
		for (Exercise loc : exercises) {
			if((loc.getHeartRate()!=null) && (loc.getHeartRate()>0)) hrCnt++;
		}
		// The threshold is half the exercise count rounded down, so with 5 exercises 2 positive
		// readings suffice.
		return hrCnt>=(exercises.size()>>1);
	}

    /**
     * Unlike loadHeartrate, it counts zero readings too, uses the current list directly and caches
     * nothing; it returns 0 when there is no reading.
     */
    public double getLiveAvgHeartrate() {
        double avg = 0;
		int hrCnt = 0;
		for (Exercise loc : exercises) {
			if(loc.getHeartRate()!=null) {
				avg += loc.getHeartRate();
				hrCnt++;
			}
		}
        return hrCnt>0 ? (avg/hrCnt) : 0;
    }

	public double getAverageHeartrate(@Nullable Context c) {
		return getAverageHeartrate(c, false);
	}
	
	public double getAverageHeartrate(Context c, boolean recalculate) {
		// Uses the cached average unless a recalculation is requested or nothing has been computed
		// yet.
		if (recalculate || !this.hrRetrieved) {
			loadHeartrate(c);
		}
		return avgHeartrate;
	}
	
	public int getMaximumHeartrate(Context c, boolean recalculate) {
		if (recalculate || !this.hrRetrieved) {
			loadHeartrate(c);
		}
		// Rounded to the nearest integer; returns 0 when no positive reading exists, so the
		// initial extremes never leak out.
		return hasHeartrate ? ((int)Math.round(maxHeartrate)) : 0;
	}
	
	public  int getMinimumHeartrate(Context c, boolean recalculate) {
		if (recalculate || !this.hrRetrieved) {
			loadHeartrate(c);
		}
		// Same rule as the maximum: rounded, or 0 without heart rate data.
		return hasHeartrate ? ((int)Math.round(minHeartrate)) : 0;
	}
}
