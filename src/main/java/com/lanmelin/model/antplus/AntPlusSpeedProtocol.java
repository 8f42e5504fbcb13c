/*
 * Turns the revolution counts and timestamps passed in by the AntPlusSCProtocol base into a speed
 * and a running distance. The wheel circumference comes from the tire diameter setting and is
 * recalculated on every getInstance call. A runnable handed to the base together with
 * WAIT_INTERVAL sets the speed back to zero.
 */
package com.lanmelin.model.antplus;

import android.content.Context;

import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;

public class AntPlusSpeedProtocol extends AntPlusSCProtocol {
	public final static long WAIT_INTERVAL = 3000;

	private static AntPlusSpeedProtocol instance = null;

	private double circumference;

	private Double speed;
	private double distance;
	private long timeOfLastValidSpeed;

	public Double getSpeed() {
		return speed;
	}

	public double getDistance() {
		return distance;
	}
	
	public long getTimeOfLastValidSpeed() {
		return timeOfLastValidSpeed;
	}

	private AntPlusSpeedProtocol(Context context) {
		// The runnable reaches the object through the static field, so it acts on whichever
		// instance is current when it runs.
		super(context, WAIT_INTERVAL, new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.speed = 0.0;
					instance.signalChange();
				}
			}
		});
	}

	public static AntPlusSpeedProtocol getInstance(Context context)
			throws RadioServiceNotInstalledException {
		if ((instance == null) || !instance.isConsumer())
			instance = new AntPlusSpeedProtocol(context);

		instance.circumference = Math.PI * Settings.getTireDiameter(context)
				/ 100.0d;

		return instance;
	}

	@Override
	protected byte getDeviceType() {
		return 123;
	}

	@Override
	protected byte getChannelNumber() {
		return 4;
	}

	@Override
	protected short getChannelPeriod() {
		return 8118;
	}

	@Override
	protected void calculateValue(long cVal, long pVal, long cTS, long pTS) {
		double cSpeed;
		double distDiff;

		// The revolution difference times the circumference, times 1024 over the timestamp
		// difference, treats timestamps as 1/1024-second ticks. For example, 2 revolutions over
		// 1024 ticks give 2 circumferences per second before MS_KM_RATIO is applied.
		cSpeed = Units.MS_KM_RATIO * circumference * (cVal - pVal) * 1024.0 / (cTS - pTS);
		distDiff = circumference * (cVal - pVal);

		// A speed that is not positive keeps the previous value, so a message with no new
		// revolutions never zeroes it. Only the runnable sets speed to 0.
		if (cSpeed > 0) {
			if (distDiff > 0)
				timeOfLastValidSpeed = System.currentTimeMillis();

			speed = cSpeed;
		}
		// Distance grows only while the object is enabled, and only forwards.
		if (isEnabled() && (distDiff > 0)) {
			distance += distDiff;
		}
	}
}
