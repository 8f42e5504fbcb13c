package com.lanmelin.jerry;

import android.content.Context;

import com.lanmelin.R;

/**
 * Shown instead of a workout canvas when the pro licence is missing; the superclass allocates the
 * screen bitmap.
 */
public class NoLicenceCanvas extends ImageCanvas {

    public NoLicenceCanvas(final Context context) throws OutOfMemoryError {
        super(R.raw.jerry_no_licence, context);
    }

    @Override
    public boolean requiresPro() {
        return false;
    }

}
