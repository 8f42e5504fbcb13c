package com.lanmelin.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for views and for screens whose layout cannot be shown.
 */
public final class ViewUtils {

    private static final String TAG = "ViewUtils";

    private ViewUtils() {}

    /**
     * @return the size in pixels of dip density-independent pixels on this screen
     */
    public static float calculateDIPSize(float dip, @NotNull Context c) {
        return dip * c.getResources().getDisplayMetrics().density;
    }

    /**
     * @return View.VISIBLE for true, View.GONE for false
     */
    public static int boolVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Logs why the layout could not be shown and tells the user. Showing the message needs the
     * resources, so it may itself throw Resources.NotFoundException.
     */
    public static void handleContentViewException(@NotNull Activity a, RuntimeException e) {
        Log.e(TAG, "Could not show the screen of " + a.getClass().getName(), e);
        Toast.makeText(a, R.string.error_displaying_screen, Toast.LENGTH_LONG).show();
    }

    /**
     * Out of memory while inflating: only logged, since showing a message needs memory too.
     */
    public static void handleContentViewException(OutOfMemoryError e) {
        Log.e(TAG, "Not enough memory to show the screen", e);
    }

    /**
     * Moves target on to its next child that none of the other flippers shows.
     */
    public static void safelySwitchView(@NotNull ViewFlipper target, ViewFlipper... others) {
        safelySwitchView(target, target.getDisplayedChild() + 1, others);
    }

    /**
     * Shows startChild in target, or the first child after it that none of the other flippers
     * shows (target itself may be among them). When every child is taken, startChild is shown.
     */
    public static void safelySwitchView(@NotNull ViewFlipper target, int startChild, ViewFlipper... others) {
        final int count = target.getChildCount();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            final int child = (startChild + i) % count;
            if (!isShownByOther(target, child, others)) {
                target.setDisplayedChild(child);
                return;
            }
        }
        target.setDisplayedChild(startChild % count);
    }

    private static boolean isShownByOther(ViewFlipper target, int child, ViewFlipper[] others) {
        for (ViewFlipper other : others) {
            if (other != null && other != target && other.getDisplayedChild() == child) {
                return true;
            }
        }
        return false;
    }
}
