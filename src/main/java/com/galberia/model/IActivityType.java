/*
 * Lets an activity type supply resource IDs for its small and large icons, given a Context.
 */
package com.galberia.model;

import android.content.Context;

public interface IActivityType {
	public int getSmallIconResource( Context context );

	public int getLargeIconResource( Context context );
}
