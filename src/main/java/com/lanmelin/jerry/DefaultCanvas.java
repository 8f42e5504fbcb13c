/*
 * Shows a fixed splash image resource by passing it to the single-image canvas.
 */
package com.lanmelin.jerry;

import android.content.Context;

import com.lanmelin.R;

public class DefaultCanvas extends ImageCanvas {

    public DefaultCanvas(final Context context) throws OutOfMemoryError {
        super(R.raw.jerry_splash_screen, context);
    }

}
