// Stand-in for the watch SDK's ExtensionService (no watch or watch host app here). The host's
// requests come as intents to this service (the extension's receiver forwards the host's
// broadcasts to it): ACTION_REGISTER hands getRegistrationInformation() to the host's registry
// (RegistrationAdapter); ACTION_CONTROL_START asks createControlExtension for a control on the
// host named by EXTRA_HOST_PACKAGE and starts it; ACTION_CONTROL_PAUSE, _RESUME, _STOP and _TOUCH
// (with EXTRA_TOUCH_ACTION, EXTRA_X, EXTRA_Y, EXTRA_TIMESTAMP) go to that host's control.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.HashMap;

/**
 * Keeps at most one control per host package: a start request for a host that already has a
 * control does nothing, a stop request removes the control, and a failed create
 * (IllegalArgumentException) is only logged. After each request, the service stops itself once no
 * controls remain, unless keepRunningWhenConnected() says otherwise. It returns START_NOT_STICKY
 * and gives null on bind.
 */
public abstract class ExtensionService extends Service {
	private static final String PREFIX = "com.sonyericsson.extras.liveware.extension.";
	public static final String ACTION_REGISTER = PREFIX + "REGISTER";
	public static final String ACTION_CONTROL_START = PREFIX + "CONTROL_START";
	public static final String ACTION_CONTROL_PAUSE = PREFIX + "CONTROL_PAUSE";
	public static final String ACTION_CONTROL_RESUME = PREFIX + "CONTROL_RESUME";
	public static final String ACTION_CONTROL_STOP = PREFIX + "CONTROL_STOP";
	public static final String ACTION_CONTROL_TOUCH = PREFIX + "CONTROL_TOUCH";
	public static final String EXTRA_HOST_PACKAGE = PREFIX + "HOST_PACKAGE";
	public static final String EXTRA_TOUCH_ACTION = PREFIX + "TOUCH_ACTION";
	public static final String EXTRA_X = PREFIX + "X";
	public static final String EXTRA_Y = PREFIX + "Y";
	public static final String EXTRA_TIMESTAMP = PREFIX + "TIMESTAMP";

	private final String extensionKey;
	private final HashMap<String, ControlExtension> controls = new HashMap<String, ControlExtension>();

	public ExtensionService(String extensionKey) {
		this.extensionKey = extensionKey;
	}

	protected abstract RegistrationInformation getRegistrationInformation();

	protected abstract boolean keepRunningWhenConnected();

	public abstract ControlExtension createControlExtension(String hostAppPackageName);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		String host = intent != null ? intent.getStringExtra(EXTRA_HOST_PACKAGE) : null;
		ControlExtension control = controls.get(host);
		if (ACTION_REGISTER.equals(action)) {
			RegistrationAdapter.register(extensionKey, getRegistrationInformation());
		} else if (ACTION_CONTROL_START.equals(action) && control == null) {
			try {
				control = createControlExtension(host);
				controls.put(host, control);
				control.start();
			} catch (IllegalArgumentException e) {
				Log.w("ExtensionService", "No control for " + host, e);
			}
		} else if (control != null && ACTION_CONTROL_PAUSE.equals(action)) {
			control.onPause();
		} else if (control != null && ACTION_CONTROL_RESUME.equals(action)) {
			control.onResume();
		} else if (control != null && ACTION_CONTROL_STOP.equals(action)) {
			controls.remove(host).onStop();
		} else if (control != null && ACTION_CONTROL_TOUCH.equals(action)) {
			control.onTouch(new ControlTouchEvent(intent.getIntExtra(EXTRA_TOUCH_ACTION, 0),
					intent.getLongExtra(EXTRA_TIMESTAMP, 0), intent.getIntExtra(EXTRA_X, 0), intent.getIntExtra(EXTRA_Y, 0)));
		}
		if (controls.isEmpty() && !keepRunningWhenConnected()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (ControlExtension control : controls.values()) {
			control.onStop();
		}
		controls.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
