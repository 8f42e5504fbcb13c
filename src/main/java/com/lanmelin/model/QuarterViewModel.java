/*
 * Holds display values for one month: the label and progress are fixed at construction, while
 * workout count, distance, calories and total workout time stay public and mutable.
 */
package com.lanmelin.model;

public class QuarterViewModel {
	public final String month;
	public final double progress;
	public int numberOfWorkouts;
	public double distance;
	public double calories;
	public double totalWorkoutTime;

	public QuarterViewModel(String month, double progress,
			int numberOfWorkouts, double distance, double calories,
			double totalWorkoutTime) {
		super();
		this.month = month;
		this.progress = progress;
		this.numberOfWorkouts = numberOfWorkouts;
		this.distance = distance;
		this.calories = calories;
		this.totalWorkoutTime = totalWorkoutTime;
	}
}
