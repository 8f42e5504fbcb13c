/*
 * Sums the current month's exercises into totals of distance, time and calories, counts that
 * month's workouts, and collects distinct activity types for a monthly summary. All loading and
 * summing happens in the constructor, from data after the start of the month; the instance getters
 * only format the stored totals. Static helpers report how far the month has progressed and the
 * current date as text.
 */
package com.jaldetec.model;

import android.content.Context;

import com.jaldetec.controllers.ExerciseController;
import com.jaldetec.controllers.WorkoutsController;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MonthViewModel {

	private double distance ;
	private double time ;
	private double calories ;
	private int numberOfExercises ;
	private int numberOfWorkouts ;
	private LinkedList<ActivityType> activities;
	private Context cntx;
	
	public MonthViewModel(Context context){
		cntx = context;
		activities = new LinkedList<ActivityType>();
		Calendar cal = Calendar.getInstance();
		// Cutoff is day 1 at 00:00:00.000 of the current month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		List<Exercise> ll;
		// Both queries use the same month-start cutoff in milliseconds.
		ll = new ArrayList<Exercise>(ExerciseController.getExerciseAfterDate(cal.getTimeInMillis(), context));
		List<Workout> lw = new ArrayList<Workout>(WorkoutsController.getWorkoutsAfterDate(cal.getTimeInMillis(), context));
		numberOfWorkouts = lw.size();
		for( Exercise e: ll){
			// Keeps activities free of duplicates, in order of first appearance.
			if(!activities.contains(ActivityType.fromInt(e.mActivityType)))
				activities.add(ActivityType.fromInt(e.mActivityType));
			numberOfExercises++;
			// Each distance is scaled by METER_TO_MILES for the user's distance setting, so the
			// total is already in the display unit.
			distance += e.getDistance()*Units.METER_TO_MILES[Settings.getInstance().getMetricDistance(cntx)];
			calories += e.getCalories();
			// Sums seconds parsed from each exercise's time string.
			time += e.getTotalTime();
			if(numberOfExercises == 0){
				activities.add(ActivityType.fromInt(2));
			}
		}
	}
	
	public  static int getTextBarProgress(){
		Calendar cal = Calendar.getInstance();
		// Day 15 of a 30-day month gives 50; the cast truncates fractions.
		double a = (double)(cal.get(Calendar.DAY_OF_MONTH)) / (double)(cal.getActualMaximum(Calendar.DAY_OF_MONTH)) * 100d;
		return (int) a;
	}
	
	public LinkedList<ActivityType> getActivityTypes(){
		return activities;
	}
	public int getNumberOfExercises(){
		return numberOfExercises;
	}
	public int getNumberOfWorkouts(){
		return numberOfWorkouts;
	}
	public static String getCurrentMonthName(){
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		Calendar cal = Calendar.getInstance();
		// Day, month name from the default locale, and year, joined by dashes.
		return cal.get(Calendar.DAY_OF_MONTH)+ "-" + months[cal.get(Calendar.MONTH)] + "-" + cal.get(Calendar.YEAR); 
	}
	public String getDistanceCrossed(){
		// Setting 0 labels the total km; any other value labels it mi.
		if(Settings.getInstance().getMetricDistance(cntx) == 0 )
			return String.format("%.1f",distance ) + " km";
		else return String.format("%.1f",distance) + " mi";
	}
	public String getTime(){
		// Seconds become minutes; up to 60 min shows minutes, more shows hours, e.g. 5400 s is 90
		// min, "1.5 h".
		double timein = time/60;
		if(timein <= 60){
			return String.format("%.1f",timein ) + " min";
		}
		else {
			timein = timein/60;
			return String.format("%.1f", timein ) + " h";
		}
	}
	public String getCalories(){
		return String.format("%.0f",calories);
	}
	
}
