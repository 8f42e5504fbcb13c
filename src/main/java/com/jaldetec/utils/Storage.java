/*
 * Stores workouts and their exercises as flat keys in one SharedPreferences file. Each key is
 * built from the current workout id held by JaldeTecActivity, an exercise number and a Tag name.
 * saveExercise raises the activity's exercise counter and writes one exercise's fields under
 * "<workoutId>.<n>.<tag>", and saveWorkout writes summary fields under "<workoutId>.<tag>". The
 * getters rebuild the same keys through getId and getWorkoutId and return 0 or null when a key is
 * absent.
 */
package com.jaldetec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldetec.JaldeTecActivity;
import com.jaldetec.model.ActivityType;

import org.jetbrains.annotations.NotNull;

/**
 * API to save all the workouts and the exercises
 * 
 * use saveExercise or saveWorkout to save an exercise or a whole task,
 * use the getString-Functionalities to load the values
 */
public final class Storage {

	/**
	 * Each tag name becomes the last segment of a key through toString, so renaming a constant
	 * leaves values already stored under the old name unreachable.
	 */
	public enum Tag { time, timeStamp, calories, distance, reps, category, startTimestamp, endTimestamp, icon, weights, type, workoutDate, workoutTimestamp, workoutName, number, workoutTotalExercises }

    private final static String WORKOUT = "workout";

    private static Storage instance = null;

    private final SharedPreferences pref;


    private Storage(Context c) throws IllegalArgumentException {
        if (c == null)
            throw new IllegalArgumentException("c cannot be null");

        // Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
        this.pref = c.getSharedPreferences(WORKOUT, 0);

    }

    /**
     * The instance is created only on the first call, so every later call returns that first
     * instance and does not use the Context it is given.
     */
    public static Storage getInstance(@NotNull Context c) throws IllegalArgumentException {
        if (instance == null)
            instance = new Storage(c);

        return instance;
    }

    /**
     * The counter is raised before the key is built. For example, with workout id 3 and counter 4
     * the counter becomes 5 and time is written to "3.5.time", so each call takes a new number
     * whether or not commit succeeds. commit writes synchronously and returns its success.
     */
    public boolean saveExercise(String time, String timeStamp, String calories, String distance, String reps, String category, long starttimestamp, long endtimestamp, String weights, ActivityType type) {
        JaldeTecActivity.setnExercise(JaldeTecActivity.getnExercise()+1);
        String id=JaldeTecActivity.getWorkoutId() + "." + String.valueOf(JaldeTecActivity.getnExercise() + ".");
        return pref.edit()
                .putString(id+Tag.time.toString(), time)
                .putString(id+Tag.timeStamp.toString(), timeStamp)
                .putString(id+Tag.calories.toString(),  calories)
                .putString(id+Tag.distance.toString(), distance)
                .putString(id+Tag.reps.toString(),  reps)
                .putString(id+Tag.category.toString(),  category)
                .putLong(id+Tag.startTimestamp.toString(),  starttimestamp)
                .putLong(id+Tag.endTimestamp.toString(),  endtimestamp)
                .putInt(id + Tag.icon.toString(), type.getSmallImage())
                .putString(id + Tag.weights.toString(), weights)
                .putString(id + Tag.type.toString(), type.toString())
                .commit();

    }
    /**
     * Example: with workout id 3, the exercise count is written to "3.number" and the name to
     * "3.workoutName".
     */
    public boolean saveWorkout(int nExercise,int workoutTotalExercise ,String workoutName, String workoutDate, long workoutTimestamp) {
        String id=JaldeTecActivity.getWorkoutId() + ".";
        return pref.edit()
                .putInt(id+Tag.number.toString(), nExercise)
                .putInt(id+Tag.workoutTotalExercises.toString(), workoutTotalExercise)
                .putString(id+Tag.workoutName.toString(),  workoutName)
                .putString(id+Tag.workoutDate.toString(), workoutDate)
                .putLong(id+Tag.workoutTimestamp.toString(),  workoutTimestamp)
                .commit();

    }

    public int getInt(int workoutId,int exerciseId,Tag tag)
    {
        // Returns 0 when the key is missing, which cannot be told apart from a stored 0.
        return pref.getInt(getId(workoutId, exerciseId, tag), 0);
    }

    public long getLong(int workoutId,int exerciseId,Tag tag)
    {
        return pref.getLong(getId(workoutId,exerciseId,tag),0);
    }


    public String getString(int workoutId,int exerciseId,Tag tag)
    {
        return pref.getString(getId(workoutId,exerciseId,tag),null);
    }
    public ActivityType getType(int workoutId,int exerciseId)
    {
    	// Passes the stored type name, or null if none was saved, to ActivityType.fromString.
    	return ActivityType.fromString(pref.getString(getId(workoutId,exerciseId,Tag.type),null));
    }
    /**
     * Example: workout 3, exercise 5 and Tag.calories give "3.5.calories", the same key
     * saveExercise writes.
     */
    private static String getId(int workoutId, int exerciseId, Tag tag)
    {
        String id = String.valueOf(workoutId) + "." + String.valueOf(exerciseId) + "." + tag.toString();
        return id;
    }
    public String getWorkoutString(int workoutId,Tag tag)
    {
        return pref.getString(getWorkoutId(workoutId,tag),null);
    }
    public long getWorkoutLong(int workoutId,Tag tag)
    {
        return pref.getLong(getWorkoutId(workoutId,tag),0);
    }
    /**
     * Reads an int and widens it to long.
     */
    public long getWorkoutInt(int workoutId,Tag tag)
    {
        return pref.getInt(getWorkoutId(workoutId, tag), 0);
    }

    /**
     * Example: workout 3 and Tag.workoutName give "3.workoutName", the key saveWorkout writes.
     */
    private static String getWorkoutId(int workoutId, Tag tag)
    {
        String id = String.valueOf(workoutId) + "." + tag.toString();
        return id;
    }
}
