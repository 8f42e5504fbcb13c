/*
 * Static helpers that each open a new SPdbAdapter on the given context, run one query and close it
 * in a finally block, so the connection is closed even when the query throws. The adapter sits in
 * a static field that each call overwrites.
 */
package com.jaldetec.controllers;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.google.android.maps.GeoPoint;
import com.jaldetec.model.Exercise;
import com.jaldetec.providers.SPdbAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExerciseController {
	
	private static SPdbAdapter dbAdapter;
	
	/**
	 * Holds a map center and span as integers; getCenter passes the center values straight to
	 * GeoPoint, which takes microdegrees.
	 */
	public static class LocSpan {
		public int centerLat;
		public int centerLng;
		public int spanLat;
		public int spanLng;
		
		public GeoPoint getCenter() {
			return new GeoPoint(centerLat, centerLng);
		}
	}
	
	
	public static List<Exercise> getLocationsByWorkoutId(long workoutId, Context c) throws OutOfMemoryError {
		
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchExercisesByWorkoutId(workoutId);
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
	public static @NotNull Exercise getExerciseEvents(@NotNull Exercise exercise, @NotNull Context c) throws OutOfMemoryError {
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			// Events are looked up by the exercise's id and added onto the same object that was
			// passed in, which is then returned.
			exercise.addEvents(dbAdapter.fetchEventsByExerciseId(exercise.id));
			return exercise;
		}
		
		finally {
			dbAdapter.close();
		}
		
	}
	
	
	public static List<Exercise> getExerciseAfterDate(long date, Context c) {
		
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchExerciseAfterCurrentDate(date);
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
	public static List<Exercise> getExercises(Context c) throws SQLiteException {
		
		dbAdapter = new SPdbAdapter(c);
		dbAdapter.open();
		
		try {
			return dbAdapter.fetchExercises();
		}
		finally {
			dbAdapter.close();
		}
		
	}
	
}
