/*
 * Callback for ride state changes, given the current workout and whether riding is on.
 */
package com.lanmelin;

import com.lanmelin.model.CurrentWorkout;

public interface IRideListener {
	void onStateChanged(CurrentWorkout currentWorkout, boolean riding);
}
