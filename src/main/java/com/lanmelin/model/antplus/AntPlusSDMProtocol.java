/*
 * Decodes ANT messages from a device of type 124 into speed, cadence, accumulated distance and
 * stride count. Each reading stays null until its page first arrives. decodeMessage handles three
 * kinds of message: broadcast data, a search time-out that unassigns the channel, and the reply
 * that sets the device number. Each data page updates its fields and then calls signalChange.
 */
package com.lanmelin.model.antplus;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.model.Units;
import com.lanmelin.model.bthr.HRProtocol;

import org.jetbrains.annotations.Nullable;

public class AntPlusSDMProtocol extends AntPlusProtocol {
	private static final String TAG = "AntPlusSDMProtocol";

	private static AntPlusSDMProtocol instance = null;

	private Float speed;
	private Float distance;
	private Float cadence;
	private Integer strides;

	/**
	 * Running total built from counters that wrap. mPrevDistance holds the last raw reading, so
	 * each message adds only the difference.
	 */
	private float mAccumDistance;
	private float mPrevDistance;

	private int mAccumStrides;
	private int mPrevStrides;

	/**
	 * Set on the first data page, so the first raw reading becomes the baseline instead of being
	 * counted as a jump from zero.
	 */
	private boolean mDistanceInit = false;
	private boolean mStridesInit = false;

	@Nullable
	public Float getSpeed() {
		return speed;
	}

	@Nullable
	public Float getDistance() {
		return distance;
	}

	@Nullable
	public Float getCadence() {
		return cadence;
	}

	@Nullable
	public Integer getStrides() {
		return strides;
	}

	private AntPlusSDMProtocol(Context context) {
		super(context);
	}

	/**
	 * A new instance starts its distance and stride totals at zero, because those totals live in
	 * instance fields.
	 */
	public static AntPlusSDMProtocol getInstance(Context context) {
		if ((instance == null) || !instance.isConsumer())
			instance = new AntPlusSDMProtocol(context);

		return instance;
	}

	@Override
	protected byte getDeviceType() {
		return 124;
	}

	@Override
	protected byte getChannelNumber() {
		return 1;
	}

	@Override
	protected short getChannelPeriod() {
		return 8134;
	}

	@Override
	protected void decodeMessage(byte[] rxMessage) {
		// broadcast data message
		if (rxMessage[1] == 78) {
			// Get device number (only first time)
			if ((getDeviceNumber() == 0)) {
				Log.i(TAG, "Requesting device number");
				try {
					// The reply comes back as message 81, handled at the end of this method. Until
					// it arrives with a non-zero number, every broadcast asks again.
					requestChannelId();
				} catch (AntInterfaceException e) {
					Log.e(TAG, "Could not request channel ID", e);
				}
			}

			setStatus(HRProtocol.Status.OK);

			if (rxMessage[3] == (byte) 0x01) {
				// Speed takes its whole part from the low nibble of byte 7 and its fraction from
				// byte 8 in 1/256 steps, then is scaled by Units.MS_KM_RATIO. For example, nibble
				// 3 and byte 8 = 128 give 3.5 before scaling.
				speed = (float) ((((rxMessage[7] & 0x0F)
						+ (rxMessage[8] & 0xFF) / 256.0F) * Units.MS_KM_RATIO));

				// Byte 6 is the whole part and the high nibble of byte 7 gives sixteenths. The
				// mask after >>> drops the sign bits the byte picks up when it is promoted to int.
				float tempDistance = (rxMessage[6] & 0xFF)
						+ (((rxMessage[7] >>> 4) & 0x0F) / 16.0F);
				int tempStrides = rxMessage[9] & 0xFF;
				if (!mDistanceInit) {
					mPrevDistance = tempDistance;
					mDistanceInit = true;
				}
				if (!mStridesInit) {
					mPrevStrides = tempStrides;
					mStridesInit = true;
				}

				// the sensor counters roll over at 256
				mAccumDistance += tempDistance - mPrevDistance;
				// Wrap example: previous 250.5 and new 3.25 give -247.25, and adding 256 makes
				// 8.75.
				if (mPrevDistance > tempDistance) {
					mAccumDistance += 256;
				}
				mPrevDistance = tempDistance;

				mAccumStrides += tempStrides - mPrevStrides;
				// Strides wrap the same way: previous 250 and new 4 give -246 + 256 = 10.
				if (mPrevStrides > tempStrides) {
					mAccumStrides += 256;
				}
				mPrevStrides = tempStrides;
				distance = mAccumDistance;
				strides = mAccumStrides;

				signalChange();
			} else if (rxMessage[3] == (byte) 0x02) {
				// This page puts cadence where the other page puts distance, in the same
				// sixteenths format. Distance and strides are left unchanged.
				cadence = (rxMessage[6] & 0xFF)
						+ (((rxMessage[7] >>> 4) & 0x0F) / 16.0F);
				speed = (float) ((((rxMessage[7] & 0x0F)
						+ (rxMessage[8] & 0xFF) / 256.0F) * Units.MS_KM_RATIO));
				signalChange();
			}
		} else if (rxMessage[1] == 64
				&& rxMessage[3] == 1
				&& rxMessage[4] == 1) {
			Log.i(TAG, "Search timed out");
			setStatus(HRProtocol.Status.NO_CONNECTION);

			try {
				unassignChannel();
			} catch (AntInterfaceException e) {
				Log.e(TAG, "Could not unassign channel", e);
			}
		} else if (rxMessage[1] == 81) {
			// The device number is little-endian: byte 3 is the low byte and byte 4 the high byte.
			setDeviceNumber((short) (((rxMessage[3] & 0xFF) | (rxMessage[4] & 0xFF) << 8) & 0xFFFF));
			Log.i(TAG, "Received device number" + getDeviceNumber());
		}
	}
}
