/*
 * Callbacks for a workout's life cycle: manual and automatic saving, pausing and resuming, state
 * changes, and save errors reported as a code.
 */
package com.lanmelin;

import com.lanmelin.model.CurrentWorkout;

public interface IWorkoutListener extends IWorkoutListenerBase {
	void onSaved(CurrentWorkout current);
	void onAutoSaved(CurrentWorkout current);
	void onAutoPaused(CurrentWorkout current);
	void onAutoResumed(CurrentWorkout current);
	void onSaveError(int errorCode);
	void onPaused();
	void onResumed();
	void onStateChanged(CurrentWorkout current);
}
