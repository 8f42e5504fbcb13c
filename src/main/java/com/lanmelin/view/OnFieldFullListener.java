/*
 * Callback invoked when a view's field fills, passing its new text.
 */
package com.lanmelin.view;

import android.view.View;

public interface OnFieldFullListener {
    public void onFieldFull(View v, CharSequence newText);
}
