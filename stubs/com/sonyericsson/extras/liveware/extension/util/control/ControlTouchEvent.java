// Stand-in for the watch SDK's ControlTouchEvent (no watch here): one touch on the watch screen.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {
	private final int action;
	private final long timeStamp;
	private final int x;
	private final int y;

	public ControlTouchEvent(int action, long timeStamp, int x, int y) {
		this.action = action;
		this.timeStamp = timeStamp;
		this.x = x;
		this.y = y;
	}

	public int getAction() {
		return action;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
