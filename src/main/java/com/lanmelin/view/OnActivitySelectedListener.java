/*
 * Callback that receives the activity type a user has selected.
 */
package com.lanmelin.view;

import com.galberia.model.IActivityType;

public interface OnActivitySelectedListener {

    void onActivitySelected(IActivityType activityType);

}
