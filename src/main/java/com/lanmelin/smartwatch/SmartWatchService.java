/*
 * Registers this app as a smart watch extension and creates the control that draws on the watch.
 * getRegistrationInformation supplies the extension's name, icons, settings activity and required
 * API versions. createControlExtension builds a SportyPalControl once a host device has a display
 * of the supported size. The newest control sits in a static weak reference that other code reads
 * through getCurrentControl.
 */
package com.lanmelin.smartwatch;

import android.content.ContentValues;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.lanmelin.R;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartWatchService extends ExtensionService {
	private static final String KEY = "com.lanmelin.smartwatch.key";
	/**
	 * Weak so this static field does not keep a stopped control in memory; each successful
	 * createControlExtension replaces it.
	 */
	@SuppressWarnings("StaticVariableMayNotBeInitialized")
	private static WeakReference<SportyPalControl> currentControl;

	public SmartWatchService() {
		super(KEY);
	}

	@Nullable
	public static SportyPalControl getCurrentControl() {
		// Null before any control was created and after the last one was garbage collected.
		return currentControl != null ? currentControl.get() : null;
	}

	@Override
	@NotNull
	protected RegistrationInformation getRegistrationInformation() {
		RegistrationInformation information = new RegistrationInformation() {
			@Override
			public ContentValues getExtensionRegistrationConfiguration() {
				ContentValues values = new ContentValues();
				values.put("configurationActivity", SmartWatchPreferences.class.getName());
				values.put("configurationText",
						SmartWatchService.this.getString(R.string.app_name));
				values.put("name",
						SmartWatchService.this.getString(R.string.app_name));
				values.put("extension_key", KEY);
				values.put("iconLargeUri",
						ExtensionUtils.getUriString(SmartWatchService.this, R.drawable.icon));
				values.put("extensionIconUri",
						ExtensionUtils.getUriString(SmartWatchService.this, R.drawable.icon));
				values.put("extensionIconUriBlackWhite",
						ExtensionUtils.getUriString(SmartWatchService.this, R.drawable.icon));
				// Reuses the override below, so the stored notification version and the value the
				// method reports stay equal.
				values.put("notificationApiVersion",
						getRequiredNotificationApiVersion());
				values.put("packageName", SmartWatchService.this.getPackageName());
				return values;
			}

			@Override
			public int getRequiredNotificationApiVersion() {
				return 0;
			}

			@Override
			public int getRequiredControlApiVersion() {
				return 1;
			}

			@Override
			public int getRequiredSensorApiVersion() {
				return 0;
			}

			@Override
			public int getRequiredWidgetApiVersion() {
				return 0;
			}
		};
		return information;
	}

	@Override
	protected boolean keepRunningWhenConnected() {
		return false;
	}

	@Override
	public ControlExtension createControlExtension(String hostAppPackageName) {
		// Scans every display of every device registered for this host; the first one whose size
		// matches the width and height dimension resources gets a new control.
		for (DeviceInfo deviceInfo : RegistrationAdapter.getHostApplication(this, hostAppPackageName).getDevices()) {
			for (DisplayInfo displayInfo : deviceInfo.getDisplays()) {
				if (displayInfo.sizeEquals(SportyPalControl.getSupportedControlWidth(this), SportyPalControl.getSupportedControlHeight(this))) {
					SportyPalControl result = new SportyPalControl(hostAppPackageName, this);
					currentControl = new WeakReference<SportyPalControl>(result);
					return result;
				}
			}
		}

		// Reached only when no display matched, so a host without a display of the supported size
		// gets no control.
		throw new IllegalArgumentException("No control for: " + hostAppPackageName);
	}
}
