/*
 * Plays the shared beep at 1.75x rate for high and 0.75x for low.
 */
package com.lanmelin.util;

import android.content.Context;

public class IntervalTrainingBeeper extends Beeper {

	public IntervalTrainingBeeper(Context context) {
		super(context);
	}

	public void highBeep() {
		beepOnce(1.75f);
	}

	public void lowBeep() {
		beepOnce(0.75f);
	}

}
