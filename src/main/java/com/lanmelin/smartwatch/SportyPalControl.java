/*
 * Draws the shared canvas on the watch and turns touches into directional button presses.
 * setCanvas installs a static canvas used by every control. sendImage pushes the screen image at
 * once, then reposts itself on a Handler every interval milliseconds until onPause or onStop
 * removes the callback. onTouch splits the screen into a centre, four side bands and corners, then
 * fires a short press on release or a long press once the hold reaches the long-press timeout.
 */
package com.lanmelin.smartwatch;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewConfiguration;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.lanmelin.R;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.jerry.JerryCanvas;
import com.lanmelin.jerry.NoLicenceCanvas;
import com.lanmelin.model.Module;

import org.jetbrains.annotations.NotNull;

public class SportyPalControl extends ControlExtension {
	private static final String TAG = "SportyPalControl";
	public final int WIDTH;
	private final int X_SIDES_THRESHOLD;
	public final int HEIGHT;
	private final int Y_SIDES_THRESHOLD;

	private enum ClickRegion {
		UP, DOWN, LEFT, RIGHT, CORNER, CENTER
	}

	private Handler handler = new Handler();
	private static JerryCanvas canvas;
	private SendImageRunnable currentRunnable;
	private long lastActionTime;
	private ClickRegion lastRegion;
	private boolean triggeredLongClick;

	public SportyPalControl(String hostAppPackageName, @NotNull Context context) {
		super(context, hostAppPackageName);
		WIDTH = getSupportedControlWidth(context);
		// A quarter of each side marks the edge bands; a 128 pixel width gives 32, so x below 32
		// is left and x above 96 is right.
		X_SIDES_THRESHOLD = WIDTH/4;
		HEIGHT = getSupportedControlHeight(context);
		Y_SIDES_THRESHOLD = HEIGHT/4;
	}

	public static void setCanvas(JerryCanvas canvas, Context c) {
		try {
			// A canvas needing the pro module is swapped for NoLicenceCanvas when Module.isValid
			// fails; on OutOfMemoryError the previous canvas stays in place.
			SportyPalControl.canvas = (canvas != null && canvas.requiresPro() && !Module.isValid(3, c)) ?
					new NoLicenceCanvas(c) :
					canvas;
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "Could not change SmartWatch canvas", e);
		}
	}

	public void sendImageOnce() {
		if (canvas != null) {
			showBitmap(canvas.getScreenImage());
		}
	}

	public void sendImage(long interval) {
		// A new runnable is made only when the interval changes, and the old one's pending posts
		// are removed first so the old rate stops.
		if (currentRunnable == null || currentRunnable.interval != interval) {
			if (currentRunnable != null) {
				handler.removeCallbacks(currentRunnable);
			}
			currentRunnable = new SendImageRunnable(interval);
		}

		sendImageOnce();
		handler.postDelayed(currentRunnable, interval);
	}

	@Override
	public void onTouch(ControlTouchEvent e) {
		switch (e.getAction()) {
			case 0:
				lastRegion = determineRegion(e.getX(), e.getY());
				lastActionTime = e.getTimeStamp();
				triggeredLongClick = false;
				break;

			case 1:
				// Fires at most once per touch, because the flag blocks further long presses until
				// action 0 resets it.
				if (!triggeredLongClick && (e.getTimeStamp() - lastActionTime) >= ViewConfiguration.getLongPressTimeout()) {
					triggeredLongClick = true;
					if (canvas != null) {
						canvas.buttonPress(regionToAction(lastRegion), false, true);
					} else { Log.e(TAG, "Canvas for SmartWatch is null on repeat"); }
					lastActionTime = e.getTimeStamp();
				}
				break;

			case 2:
				// A release counts as a short press only if no long press fired, it came before
				// the timeout, and it ends in the region where the touch began.
				if (!triggeredLongClick && (e.getTimeStamp() - lastActionTime) < ViewConfiguration.getLongPressTimeout() &&
						lastRegion == determineRegion(e.getX(), e.getY())) {
					if (canvas != null) {
						canvas.buttonPress(regionToAction(lastRegion), false, false);
					} else { Log.e(TAG, "Canvas for SmartWatch is null on release"); }
				}
				break;
		}

		super.onTouch(e);
	}

	@NotNull
	private ClickRegion determineRegion(int x, int y) {
		ClickRegion result;
		if ((y < HEIGHT - Y_SIDES_THRESHOLD) && (y > Y_SIDES_THRESHOLD)) {
			if (x < X_SIDES_THRESHOLD) {
				result = ClickRegion.LEFT;
				return result;
			} else if (x > WIDTH - X_SIDES_THRESHOLD) {
				result = ClickRegion.RIGHT;
				return result;
			} else {
				result = ClickRegion.CENTER;
				return result;
			}
		} else if ((x > X_SIDES_THRESHOLD) && (x < WIDTH - X_SIDES_THRESHOLD)) {
			// Outside the middle band, e.g. with 128 by 128 and threshold 32: (64,10) is UP,
			// (64,120) is DOWN, and (10,10) is CORNER.
			result = (y <= Y_SIDES_THRESHOLD) ?
					ClickRegion.UP :
					ClickRegion.DOWN;
			return result;
		} else {
			result = ClickRegion.CORNER;
			return result;
		}
	}

	private static ExternalScreenController.Action regionToAction(ClickRegion region) {
		switch (region) {
			case CENTER:
				return ExternalScreenController.Action.SELECT;

			case DOWN:
				return ExternalScreenController.Action.DOWN;

			case LEFT:
				return ExternalScreenController.Action.LEFT;

			case RIGHT:
				return ExternalScreenController.Action.RIGHT;

			case UP:
				return ExternalScreenController.Action.UP;
		}

		// CORNER maps to no action and so returns null.
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The runnable is kept so onResume can restart the loop with the same interval.
		if (currentRunnable != null) {
			handler.removeCallbacks(currentRunnable);
		}
	}

	@Override
	public void onResume() {
		if (currentRunnable != null) {
			sendImage(currentRunnable.interval);
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		if (currentRunnable != null) {
			handler.removeCallbacks(currentRunnable);
			// Cleared so a later onResume does not restart the image loop.
			currentRunnable = null;
		}

		super.onStop();
	}

	public static int getSupportedControlWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_width);
	}

	public static int getSupportedControlHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_control_height);
	}

	private class SendImageRunnable implements Runnable {
		public final long interval;

		SendImageRunnable(long i) {
			interval = i;
		}

		@Override
		public void run() {
			sendImage(interval);
		}
	}
}
