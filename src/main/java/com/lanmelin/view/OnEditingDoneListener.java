/*
 * Callback that reports a view's new float value once editing finishes.
 */
package com.lanmelin.view;

import android.view.View;

public interface OnEditingDoneListener {

    public void onValueChanged(View view, float newValue);

}
