// Stand-in for the watch SDK's host application record (no watch host app here): the watches a
// host app drives.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.Arrays;
import java.util.List;

public class HostApplicationInfo {
	private final List<DeviceInfo> devices;

	public HostApplicationInfo(DeviceInfo... devices) {
		this.devices = Arrays.asList(devices);
	}

	public List<DeviceInfo> getDevices() {
		return devices;
	}
}
