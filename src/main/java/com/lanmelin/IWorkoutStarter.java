/*
 * Single-method contract for starting a workout, which IntervalTraining implements.
 */
package com.lanmelin;

public interface IWorkoutStarter {

	public void startWorkout();
}
