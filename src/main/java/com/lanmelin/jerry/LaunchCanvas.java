/*
 * Shows the launch2 image, and any button press opens the LanmeLin activity when it is not already
 * running; requiresPro is false, so setCanvas never swaps it out.
 */
package com.lanmelin.jerry;

import android.content.Context;
import android.content.Intent;

import com.lanmelin.R;
import com.lanmelin.LanmeLin;
import com.lanmelin.controllers.ExternalScreenController;

public class LaunchCanvas extends ImageCanvas {

	public LaunchCanvas(Context c) throws OutOfMemoryError {
		super(R.raw.launch2, c);
	}

	@Override
	public void buttonPress(ExternalScreenController.Action action, boolean doublepress, boolean longpress) {
		super.buttonPress(action, doublepress, longpress);
		if (!LanmeLin.isRunning()) {
			Context c = this.getContext();
			Intent myIntent = new Intent(c, LanmeLin.class);
			// Needed because the canvas context need not be an Activity.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(myIntent);
		}
	}

	@Override
	public boolean requiresPro() {
		return false;
	}
	
}
