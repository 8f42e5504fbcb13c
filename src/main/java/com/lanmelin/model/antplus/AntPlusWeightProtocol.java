/*
 * Decodes pages from a device of type 119. Page 1 carries weight and drives the status. Pages 2 to
 * 4 carry hydration, body fat, active and basal metabolic rate, muscle mass and bone mass. Raw
 * values are stored unscaled, with INVALID_VALUE meaning unknown, and the getters scale them and
 * return null for unknown. Changes are announced through setStatus or signalChange.
 * sendProfileInfo sends the user's age, gender, height and an activity level as one 8-byte
 * message.
 */
package com.lanmelin.model.antplus;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.util.ByteField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AntPlusWeightProtocol extends AntPlusProtocol {
	private final static String TAG = "AntPlusWeightProtocol";

	/**
	 * Every raw field holds this marker until a real reading arrives, and each getter turns it
	 * into null.
	 */
	private final static int INVALID_VALUE = -1;

	private static AntPlusWeightProtocol instance = null;

	/**
	 * Follows bit 0x80 of message byte 3. INIT records its first value, and the first flip moves
	 * to EXT, where the state then stays.
	 */
	private StatePage state = StatePage.INIT;
	private int lastWeightValue = INVALID_VALUE;
	/**
	 * True after a code from 65533 to 65535, so the next real weight is handled even if it equals
	 * lastWeightValue.
	 */
	private boolean weightPending = false;
	private int hydrationPct = INVALID_VALUE;
	private int bodyFatPct = INVALID_VALUE;
	private int activeMetabolicRate = INVALID_VALUE;
	private int basalMetabolicRate = INVALID_VALUE;
	private int muscleMass = INVALID_VALUE;
	private int boneMass = INVALID_VALUE;

	private AntPlusWeightProtocol(@NotNull Context context) {
		super(context);
		boneMass = INVALID_VALUE;
		muscleMass = INVALID_VALUE;
		basalMetabolicRate = INVALID_VALUE;
		activeMetabolicRate = INVALID_VALUE;
		bodyFatPct = INVALID_VALUE;
		hydrationPct = INVALID_VALUE;
		lastWeightValue = INVALID_VALUE;
	}

	@NotNull
	public static AntPlusWeightProtocol getInstance(Context context) {
		// A new instance starts with every reading unknown and the state back at INIT.
		if ((instance == null) || !instance.isConsumer())
			instance = new AntPlusWeightProtocol(context);

		return instance;
	}

	@Override
	protected byte getDeviceType() {
		return 119;
	}

	@Override
	protected byte getChannelNumber() {
		return 2;
	}

	@Override
	protected short getChannelPeriod() {
		return 8192;
	}

	@Override
	protected void decodeMessage(byte[] rxMessage) {
		// broadcast data message
		if (rxMessage[1] == 78) {
			if (getDeviceNumber() == 0) {
				Log.i(TAG, "Requesting device number for "
						+ getClass().getSimpleName());
				try {
					requestChannelId();
				} catch (AntInterfaceException e) {
					Log.e(TAG, "Could not request channel ID", e);
				}
			}

			// Once the state reaches EXT, this block is skipped for the rest of the object's life.
			if (state != StatePage.EXT) {
				if (state == StatePage.INIT) {
					if ((rxMessage[3] & 0x80) == 0)
						state = StatePage.TOGGLE0;
					else
						state = StatePage.TOGGLE1;
				} else if (state == StatePage.TOGGLE0) {
					if ((rxMessage[3] & 0x80) != 0)
						state = StatePage.EXT;
				} else if (state == StatePage.TOGGLE1) {
					if ((rxMessage[3] & 0x80) == 0)
						state = StatePage.EXT;
				}
			}
			// The ByteField is built over the message from index 3, and its field 0 picks the
			// page. The switch compares the whole value, so only pages 1 to 4 do anything.
			ByteField byteField = new ByteField(rxMessage,
					3);
			switch (byteField.unsignedValue(0)) {
			case 1: // main data page
				int value = byteField.combinedValue(6, 7);
				// A repeated weight is ignored unless a status code came just before it.
				if (value != lastWeightValue || weightPending) {
					weightPending = value >= 65533;
					switch (value) {
					case 65533: // computing the value of the weight
						setStatus(HRProtocol.Status.COMPUTING);
						break;
					case 65534: // waiting for data
						setStatus(HRProtocol.Status.WAITING_FOR_DATA);
						break;
					case 65535: // invalid data
						setStatus(HRProtocol.Status.NO_CONNECTION);
						break;
					default:
						// Status codes never reach this branch, so lastWeightValue keeps the last
						// real weight. For example, 7500 is stored and getWeight returns 75.0.
						lastWeightValue = value;
						// A weight of zero leaves the status as it is but still notifies
						// listeners.
						if (value > 0)
							setStatus(HRProtocol.Status.OK);
						else
							signalChange();
					}
				}
				break;
			case 2: // basic data page
				boolean update = false;
				value = byteField.combinedValue(4, 5);
				// A status code clears the field without setting update. Only a new real value
				// leads to signalChange.
				if (value != hydrationPct) {
					switch (value) {
					case 65533:
					case 65534:
					case 65535:
						hydrationPct = INVALID_VALUE;
						break;
					default:
						update = true;
						hydrationPct = value;
					}
				}
				value = byteField.combinedValue(6, 7);
				if (value != bodyFatPct) {
					switch (value) {
					case 65533:
					case 65534:
					case 65535:
						bodyFatPct = INVALID_VALUE;
						break;
					default:
						update = true;
						bodyFatPct = value;
					}
				}
				// Sends one notification for both fields on the page.
				if (update)
					signalChange();
				break;
			case 3: // extended data page
				update = false;
				value = byteField.combinedValue(4, 5);
				if (value != activeMetabolicRate) {
					switch (value) {
					case 65533:
					case 65534:
					case 65535:
						activeMetabolicRate = INVALID_VALUE;
						break;
					default:
						update = true;
						activeMetabolicRate = value;
					}
				}
				value = byteField.combinedValue(6, 7);
				if (value != basalMetabolicRate) {
					switch (value) {
					case 65533:
					case 65534:
					case 65535:
						basalMetabolicRate = INVALID_VALUE;
						break;
					default:
						update = true;
						basalMetabolicRate = value;
					}
				}
				if (update)
					signalChange();
				break;
			case 4: // extended data page
				update = false;
				value = byteField.combinedValue(5, 6);
				if (value != muscleMass) {
					switch (value) {
					case 65533:
					case 65534:
					case 65535:
						muscleMass = INVALID_VALUE;
						break;
					default:
						update = true;
						muscleMass = value;
					}
				}
				// Bone mass is a single byte, so its codes are 253 to 255 instead of 65533 to
				// 65535.
				value = byteField.unsignedValue(7);
				if (value != boneMass) {
					switch (value) {
					case 253:
					case 254:
					case 255:
						boneMass = INVALID_VALUE;
						break;
					default:
						update = true;
						boneMass = value;
					}
				}
				if (update)
					signalChange();
				break;
			default:
				break;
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
			// A reply of 0 leaves the device number at 0, so the next broadcast asks for it again.
			setDeviceNumber((short) (((rxMessage[3] & 0xFF) | (rxMessage[4] & 0xFF) << 8) & 0xFFFF));
			if (getDeviceNumber() != 0)
				Log.i(TAG, "Received device number " + getDeviceNumber());
		}
	}

	@Nullable
	public Double getWeight() {
		return lastWeightValue != INVALID_VALUE ? Double
				.valueOf(lastWeightValue / 100.0) : null;
	}

	@Nullable
	public Double getHydrationPercentage() {
		return hydrationPct != INVALID_VALUE ? Double
				.valueOf(hydrationPct / 100.0) : null;
	}

	@Nullable
	public Double getBodyFatPercentage() {
		return bodyFatPct != INVALID_VALUE ? Double
				.valueOf(bodyFatPct / 100.0) : null;
	}

	@Nullable
	public Integer getActiveMetabolicRate() {
		// Integer division drops the remainder: a raw 6002 gives 1500.
		return activeMetabolicRate != INVALID_VALUE ? Integer
				.valueOf(activeMetabolicRate / 4) : null;
	}

	@Nullable
	public Integer getBasalMetabolicRate() {
		return basalMetabolicRate != INVALID_VALUE ? Integer
				.valueOf(basalMetabolicRate / 4) : null;
	}

	@Nullable
	public Double getMuscleMass() {
		return muscleMass != INVALID_VALUE ? Double.valueOf(muscleMass / 100.0)
				: null;
	}

	@Nullable
	public Double getBoneMass() {
		// Bone mass is kept in tenths, while the other masses and the percentages are kept in
		// hundredths.
		return boneMass != INVALID_VALUE ? Double.valueOf(boneMass / 10.0)
				: null;
	}

	/**
	 * Weight is not counted here. Returns true when any of the six body-composition fields holds a
	 * real reading.
	 */
	public boolean hasExtraData() {
		return (hydrationPct != INVALID_VALUE)
				|| (bodyFatPct != INVALID_VALUE)
				|| (activeMetabolicRate != INVALID_VALUE)
				|| (basalMetabolicRate != INVALID_VALUE)
				|| (muscleMass != INVALID_VALUE)
				|| (boneMass != INVALID_VALUE);
	}

	public void sendProfileInfo(@NotNull UserInfo user, byte activityLevel) {
		try {
			byte[] data = new byte[8];
			data[0] = 58;
			data[1] = 16;
			data[2] = 0;
			data[3] = 2;
			data[4] = -1;
			// Age is shifted left one bit, and the low bit is set for male. For example, age 30
			// and male give 61.
			data[5] = (byte) ((user.getAge() << 1) + (user.getGener() == UserInfo.MALE ? 1
					: 0));
			// Height is rounded and cast to a byte. A height of 180 becomes -76 in Java but keeps
			// the bit pattern 0xB4.
			data[6] = (byte) (int) Math.round(user.height);
			data[7] = activityLevel;
			sendData(data);
		} catch (AntInterfaceException e) {
			Log.e(TAG, "Could not send profile data to scale");
		}
	}
}
