/*
 * Holds a looper so quit runs at most once; isNotMain is false for a null or main looper.
 */
package com.lanmelin.util;

import android.os.Looper;

class LooperWrapper {

	private final Looper looper;
	private boolean quit;

	public LooperWrapper(Looper looper) {
		this.looper = looper;
		this.quit = false;
	}

	public void quit() {
		if (!quit) {
			looper.quit();
			quit = true;
		}
	}

	public boolean isNotMain() {
		return looper != null && looper != Looper.getMainLooper();
	}
}
