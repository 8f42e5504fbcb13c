// Stand-in for the watch SDK's DisplayInfo (no watch here): the size of one watch display.
package com.sonyericsson.extras.liveware.extension.util.registration;

public class DisplayInfo {
	private final int width;
	private final int height;

	public DisplayInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean sizeEquals(int width, int height) {
		return this.width == width && this.height == height;
	}
}
