// Stand-in for the watch SDK's ControlExtension (no watch or watch host app here): one app's
// control of a watch screen. Its lifecycle hooks are called by ExtensionService, and the images
// it shows go to a host-side record that a test or run reads with getShownBitmap.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class ControlExtension {
	private static final HashMap<String, Bitmap> shown = new HashMap<String, Bitmap>();

	private final String hostAppPackageName;
	private boolean resumed;

	public ControlExtension(Context context, String hostAppPackageName) {
		this.hostAppPackageName = hostAppPackageName;
	}

	/** Puts this control on the watch screen: the host resumes it unless it is already running. */
	public void start() {
		if (!resumed) onResume();
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onStop() {
		resumed = false;
	}

	public void onTouch(ControlTouchEvent event) {
	}

	protected void showBitmap(Bitmap bitmap) {
		shown.put(hostAppPackageName, bitmap);
	}

	/** Host side, for a test or run: the last image the host was given to show, or null. */
	public static Bitmap getShownBitmap(String hostAppPackageName) {
		return shown.get(hostAppPackageName);
	}
}
