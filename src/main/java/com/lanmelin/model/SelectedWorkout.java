/*
 * Lazily created process-wide holder for the currently selected workout, which can be read or set
 * through the accessors or the public field.
 */
package com.lanmelin.model;

import com.galberia.model.IWorkout;

public class SelectedWorkout // singleton
{
	private static SelectedWorkout instance;
	public IWorkout workout;

	public static SelectedWorkout getInstance() {

		if (instance == null)
			instance = new SelectedWorkout();
		return instance;
	}

	private SelectedWorkout() {

	}

	public IWorkout getSelectedWorkout() {
		return workout;

	}

	public void setSelectedWorkout(IWorkout w) {
		workout = w;

	}
}
