package com.jaldetec.controllers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.jaldetec.JaldeTecActivity;
import com.jaldetec.model.Workout;
import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.jaldetec.providers.SPdbAdapter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Static database helpers. Each one opens its own SPdbAdapter and closes it in finally.
 */
public class WorkoutsController {
	
	/**
	 * Sort mode values shared with MonthWorkoutsListAdapter. Only BY_DISTANCE, BY_CALLORIES,
	 * BY_TIME and BY_DATE have a case in WorkoutsComparator.compare.
	 */
	public static final int BY_DISTANCE	= 0;
	public static final int BY_CALLORIES = 1;
	public static final int BY_TIME = 2;
	public static final int BY_DATE = 3;
	public static final int BY_AVG_SPEED = 4;
	public static final int BY_AVG_PACE = 5;
	public static final int BY_TYPE = 6;
	
	private final static String	API_Workout	 	= "http://www.fitnessapp.example/api/GetWorkout/[id]?format=json";
	private final static String	API_Sync		= "http://www.fitnessapp.example/api/SyncWorkouts?format=json";
	private static SPdbAdapter dbAdapter;
	
	/**
     * Saves the workout to the database for the first time or updates the existing one.
     * 
     * @return Is the workout saved or not.
     */
    public static boolean saveWorkout(Workout mWorkout, Context c) {
    	// This local variable shadows the static field, so this method never touches it.
    	SPdbAdapter dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		try {
			if (mWorkout.isSaved) {
				return dbAdapter.saveWorkout(mWorkout);
			}
			else {
				// isSaved is set only when the insert returns a valid row id. The returned row id is
				// stored on the workout and passed on as an int, and an id of -1 makes this return false.
				mWorkout.id = dbAdapter.addWorkout(mWorkout);
				mWorkout.isSaved = mWorkout.id != -1;
				JaldeTecActivity.setWorkoutId((int) mWorkout.id);
				
				return mWorkout.id != -1;
			}
			
		}
		finally {
			dbAdapter.close();
		}
	}
	
	/**
     * Delete the workout by its id.
     * @param workoutId Id of the workout to be deleted
     * @param c Current context
     * @return true
     */
    public static boolean deleteWorkout(long workoutId, Context c) {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		try {
			dbAdapter.deleteWorkout(workoutId);
			// Returns true whenever deleteWorkout does not throw.
			return true;
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
    /**
     * 
     * @param workout Workout to be deleted from the database
     * @param c Current context
     */
    public static void deleteWorkout(Workout workout, Context c) {
    	dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		try {
			dbAdapter.deleteWorkout(workout);
			
		}
		finally {
			dbAdapter.close();
		}
		
	}
    
	public static boolean workoutExists(long workoutId, Context c) {
		// Any exception during open or lookup is logged and reported as "does not exist".
		try {
			dbAdapter = new SPdbAdapter(c);
			dbAdapter.open();
			return dbAdapter.workoutExists(workoutId);
		}
		catch (Exception e) {
			Log.e("WorkoutController","Can't determine if workout exists - gonna say that it doesn't",e);
			return false;
		}
		finally {
			dbAdapter.close();
		}
	}
	
	/**
	 * Get the workout by its id.
	 * @param workoutId Workout id
	 * @param c Current context
	 * @return workout
	 */
	public static Workout getWorkoutById(long workoutId, Context c) throws SQLException {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchWorkoutById(workoutId);
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
	/**
	 * Get all workouts.
	 * @param c Current context
	 * @return List of workouts
	 * @throws SQLiteException
	 */
	public static List<Workout> getWorkouts(Context c) throws SQLiteException {
		
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchWorkouts();
		}
		finally {
			dbAdapter.close();
		}
		
		
	}
	
	/**
	 * Get all workouts that take place after the given date.
	 * @param date Date to start from
	 * @param c Current context
	 * @return List of workouts
	 */
	public static List<Workout> getWorkoutsAfterDate(long date, Context c) {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchWorkoutsAfterCurrentDate(date);
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
	/**
	 * Get all workouts that take place within the given time frame, namely between firstDate and secondDate. 
	 * @param firstDate Start of the date frame
	 * @param secondDate End of the date frame
	 * @param c Current context
	 * @return List of workouts
	 */
	public static List<Workout> getWorkoutsInMonth(long firstDate, long secondDate, Context c) {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchWorkoutsInMonth(firstDate, secondDate);
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
	public static void updateWorkout(Workout workout, Context c) throws SQLiteException {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		try {
			dbAdapter.updateWorkout(workout);
		}
		finally {
			dbAdapter.close();
		}
	}
	
	public static void updateWorkoutActivityType(Workout workout, Context c) {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		try {
			dbAdapter.updateWorkoutActiviyType(workout);
		}
		finally {
			dbAdapter.close();
		}
	}
	
	public static class WorkoutsComparator implements Comparator<Workout>, Serializable {
		
		/**
		 * A fixed value, so serialized comparators stay readable while the fields are unchanged.
		 */
		private static final long	serialVersionUID	= 1546965909978473185L;
		private int					sortType;
		
		public WorkoutsComparator(int type) {
			sortType = type;
		}
		
		public int compare(Workout w1, Workout w2) {
			// Sort types without a case treat every pair as equal.
			int res = 0;
			
			switch (sortType) {
			
			// Every case sorts descending: a workout whose value is 5 against one of 3 gives -1,
			// so the 5 comes first. Distance is summed over all exercises. No exercises counts as 0.
			case BY_DISTANCE:
				double dist1 = 0;
				double dist2 = 0;
				for (int i = 0; i < w1.exercises.size(); i++) {
					dist1 += w1.exercises.get(i).getDistance();
				}
				for (int i = 0; i < w2.exercises.size(); i++) {
					dist2 += w2.exercises.get(i).getDistance();
				}
				if (dist1 < dist2) {
					res = 1;
				}
				else if (dist1 > dist2) {
					res = -1;
				}
				else {
					res = 0;
				}
				break;
				
			// Calories are summed over all exercises, and the highest total sorts first.
			case BY_CALLORIES:
				double calo1 = 0;
				double calo2 = 0;
				for (int i = 0; i < w1.exercises.size(); i++) {
					calo1 += w1.exercises.get(i).getCalories();
				}
				for (int i = 0; i < w2.exercises.size(); i++) {
					calo2 += w2.exercises.get(i).getCalories();
				}
				if (calo1 < calo2) {
					res = 1;
				}
				else if (calo1 > calo2) {
					res = -1;
				}
				else {
					res = 0;
				}
				break;
			// The newest date sorts first.
			case BY_DATE:
				long d1 = w1.date;
				long d2 = w2.date;
				if (d1 < d2) {
					res = 1;
				}
				else if (d1 > d2) {
					res = -1;
				}
				else {
					res = 0;
				}
				break;
				
			// Each exercise's getTime() is parsed as an int and summed. A non-numeric
			// string throws NumberFormatException out of compare.
			case BY_TIME:
				int time1 = 0;
				int time2 = 0;
				
				for (int i = 0; i < w1.exercises.size(); i++) {
					time1 += Integer.parseInt(w1.exercises.get(i).getTime());
				}
				for (int i = 0; i < w2.exercises.size(); i++) {
					time2 += Integer.parseInt(w2.exercises.get(i).getTime());
				}
				if (time1 < time2) {
					res = 1;
				}
				else if (time1 > time2) {
					res = -1;
				}
				else {
					res = 0;
				}
				break;
			
			}
			return res;
			
		}
		
		/**
		 * sortType is the only serialized state, and the default read restores it.
		 */
		private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
			// always perform the default de-serialization first
			aInputStream.defaultReadObject();
		}
		
		/**
		 * This is the default implementation of writeObject. Customise if necessary.
		 */
		private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			// perform the default serialization for all non-transient, non-static fields
			aOutputStream.defaultWriteObject();
		}
		
	}
	
	/**
	 * Retrieves all sensor events in which the sensor had a certain datatype connected to a
	 * certain workout.
	 */
	public static @NotNull List<SensorEvent> getEvents(@NotNull SensorDataType type, @NotNull Workout workout,
		@NotNull Context c) {
		
		// Returns the workout's sensor events that carry the given data type.
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchEventsForWorkout(type, workout);
		}
		finally {
			dbAdapter.close();
		}
	}
	
}
