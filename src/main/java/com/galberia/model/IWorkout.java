/*
 * Describes a workout for display: its ID, an activity type that may be null, date, total time and
 * calorie strings, and whether cadence or heart-rate data can be shown.
 */
package com.galberia.model;

import android.content.Context;

import org.jetbrains.annotations.Nullable;

public interface IWorkout {
	public long getID();

	public @Nullable
	IActivityType getActivityType();

	public CharSequence getDateStr();

	public CharSequence getTotalTimeStr();

	public String getCalloriesStr();

	public boolean hasCadence( Context context );

	public boolean hasHeartrate( Context context, boolean showConnectedMessage );
}
