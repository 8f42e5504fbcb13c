package com.lanmelin.view;

import android.view.View;

/**
 * Passes the view and one boolean; the caller defines its meaning.
 */
public interface OnViewStateChangedListener {

    /** A callback method for anything that a component can be triggered for */
    public void onStateChanged(View v, boolean state);

}
