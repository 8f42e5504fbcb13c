package com.lanmelin.jerry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.RemoteException;
import android.util.Log;

import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.jerry.helpers.JerryHelper;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Canvas for drawing a 128x128 screen on the watch.
 * Registered helpers draw on it and the resulting bitmap is sent to the device.
 */
public abstract class JerryCanvas {

    private final static String TAG = "JerryCanvas";

    private final Bitmap screen;
    private final Canvas canvas;
    private final Paint paint;
    private ArrayList<JerryHelper> helpers;
    private int index;

    public JerryCanvas() throws OutOfMemoryError {
        // Fixed 128x128 RGB_565; the allocation can throw OutOfMemoryError, which the constructor
        // declares.
        this.screen = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
        screen.prepareToDraw();
        this.canvas = new Canvas(screen);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.helpers = new ArrayList<JerryHelper>();
    }

    /**
     * Whether this canvas requires the pro version.
     *
     * @return true
     */
    @SuppressWarnings("unused")
    public boolean requiresPro() {
        return true;
    }

    /**
     * Go to next screen if one is available. If there isn't any, nothing happens
     */
    public void nextScreen() {
        int total = helpers.size();

        if (total > 0) {
            int count = 0;
            do {
                // Takes at most total steps, so if no helper should display, the index ends back
                // where it started.
                index = (index + 1) % total;
                count++;
            } while (!helpers.get(index).shouldDisplay() && count < total);
        }
    }

    /**
     * Go to previous screen if one is available. If there isn't any, nothing happens
     */
    public void previousScreen() {
        int total = helpers.size();

        if (total > 0) {
            int count = 0;
            do {
                // Wraps from 0 to the last helper.
                index--;
                if (index < 0) index = total - 1;
                count++;
            } while (!helpers.get(index).shouldDisplay() && count < total);
        }
    }

    /**
     * Register the Jerry helper to display on the watch.
     */
    public void addHelper(JerryHelper helper) {
        helpers.add(helper);
    }

    /**
     * Clear all registered helpers
     */
    public void clearHelpers() {
        helpers.clear();
        index = 0;
    }

    /**
     * Canvas backed by the screen bitmap.
     * The updateScreen() should be called to show what was drawn.
     */
    public final Canvas getCanvas() {
        return canvas;
    }

    @NotNull
    final Paint getPaint() {
        return paint;
    }

    final int getCurrentIndex() {
        return index;
    }

    final int getNumberOfScreens() {
        return helpers.size();
    }

    public void draw() {
        final int total = helpers.size();
        // Only the helper at the current index draws.
        if (total > 0) helpers.get(index).draw();
    }

    @NotNull
    public Bitmap getScreenImage() {
        return screen;
    }

    /**
     * Make the Jerry vibrate.
     */
    public boolean vibrate(final int ms) {
        boolean success;
        try {
            // Counts as success when no plugin service is running.
            if (Kramer.singletonOne != null) {
                Kramer.singletonOne.vibrate(ms);
            }
            success = true;
        } catch (RemoteException e) {
            Log.e(TAG, "Could not vibrate LiveView for " + ms + " ms", e);
            success = false;
        }
        return success;
    }

    boolean shouldDraw() {
        // Drawing is allowed only for the canvas Kramer currently shows, and only while the plugin
        // is valid.
        return this.equals(Kramer.getCanvas()) && Kramer.isPluginValid();
    }

    JerryHelper getCurrentHelper() {
        // null when no helpers are registered.
        return (helpers.size() > 0) ? helpers.get(index) : null;
    }

    void updateScreen() {
        if (shouldDraw()) {
            Kramer.setScreenImage(screen);
        }
    }

    /**
     * Sends the screen image through the running plugin service, if any.
     *
     * @param off    interval
     * @param thenOn how long
     */
    public static void sendImage(final long off, final long thenOn) {
        if (Kramer.singletonOne != null) {
            Kramer.singletonOne.sendImage(off, thenOn);
        }
    }

    /**
     * Sends the screen image once
     */
    public static void sendImageOnce() {
        sendImage(0L, 0L);
    }

    public static ExternalScreenController.Action getAction(String action) {
        // Substrings are checked in this order and the first hit wins; input containing none of
        // them returns null.
        if (action.contains("up")) {
            return ExternalScreenController.Action.UP;
        }
        if (action.contains("down")) {
            return ExternalScreenController.Action.DOWN;
        }
        if (action.contains("left")) {
            return ExternalScreenController.Action.LEFT;
        }
        if (action.contains("right")) {
            return ExternalScreenController.Action.RIGHT;
        }
        if (action.contains("select")) {
            return ExternalScreenController.Action.SELECT;
        }
        return null;
    }

    public abstract void buttonPress(ExternalScreenController.Action action, boolean doublepress, boolean longpress);

}
