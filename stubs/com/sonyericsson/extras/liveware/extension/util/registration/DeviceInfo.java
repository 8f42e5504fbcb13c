// Stand-in for the watch SDK's DeviceInfo (no watch here): one watch and its displays.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.Arrays;
import java.util.List;

public class DeviceInfo {
	private final List<DisplayInfo> displays;

	public DeviceInfo(DisplayInfo... displays) {
		this.displays = Arrays.asList(displays);
	}

	public List<DisplayInfo> getDisplays() {
		return displays;
	}
}
