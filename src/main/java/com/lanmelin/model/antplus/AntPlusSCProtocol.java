/*
 * Turns ANT+ broadcast data pages into differences between successive two-byte event values and
 * timestamps, which a subclass's calculateValue converts into a reading. A channel-ID response
 * fills in the device number when the channel was opened as a wildcard search, and a
 * search-timeout event unassigns the channel. Each reading that carries a new timestamp re-arms a
 * delayed onStopped callback on the handler, so onStopped runs only after waitInterval
 * milliseconds pass with no new timestamp.
 */
package com.lanmelin.model.antplus;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dsi.ant.exception.AntInterfaceException;

public abstract class AntPlusSCProtocol extends AntPlusProtocol
{
	private static final String TAG = "AntPlusSCProtocol";
	/**
	 * 2^16, the span of the two-byte counters; adding it to a smaller new value undoes a rollover.
	 */
	private static final int MAX_VALUE = 65536;
	private final long waitInterval; // How many milliseconds to wait before assuming that user has stopped.
	private final Runnable onStopped; // Actions to perform when detected stop.
	private final Handler handler = new Handler();

	/**
	 * Follows the page toggle bit: INIT records its first value, and the first flip after that
	 * moves to EXT, which is never left.
	 */
	private StatePage state = StatePage.INIT;
	private long previousTS, previousValue, currentTS;
	/**
	 * While true, the next data page only seeds the previous value and timestamp, and nothing is
	 * calculated.
	 */
	private boolean reset = true;

	protected AntPlusSCProtocol(Context context, long waitInterval, Runnable onStopped)
	{
		super(context); // Will enable ANT+ if possible
		this.waitInterval = waitInterval;
		this.onStopped = onStopped;
	}

	@Override
	protected final void decodeMessage(byte[] rxMessage)
	{
		if (rxMessage == null || rxMessage.length < 2) {return;}
		// 78 (0x4E) is a broadcast data message
		if (rxMessage[1] == 78)
		{
			if (rxMessage.length < 11)
			{
				Log.w(TAG, "Ignoring truncated broadcast data message");
				return;
			}
			// Every data page asks for the channel ID again until a channel-ID response sets a
			// non-wildcard device number.
			if (getDeviceNumber() == WILDCARD)
			{
				Log.i(TAG, "Requesting device number for " + getClass().getSimpleName());
				try
				{
					requestChannelId();
				}
				catch (AntInterfaceException e)
				{
					Log.e(TAG, "Could not request channel ID", e);
				}
			}
			setStatus(Status.OK);

			if (state != StatePage.EXT)
			{ // StateMachine
				if (state == StatePage.INIT)
				{
					if ((rxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) == 0) {state = StatePage.TOGGLE0;}
					else {state = StatePage.TOGGLE1;}
				}
				else if (state == StatePage.TOGGLE0)
				{
					if ((rxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) != 0) {state = StatePage.EXT;}
				}
				else if (state == StatePage.TOGGLE1)
				{
					if ((rxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) == 0) {state = StatePage.EXT;}
				}
			}

			// Both fields are little-endian: the value is in bytes 9 and 10, the timestamp in
			// bytes 7 and 8.
			int value = (rxMessage[9] & 0xFF) | (rxMessage[10] & 0xFF) << 8;
			int ts = (rxMessage[7] & 0xFF) | (rxMessage[8] & 0xFF) << 8;

			if (value >= 0)
			{
				if (reset)
				{ // First readout
					previousValue = value;
					previousTS = ts;
					reset = false;
				}
				else
				{
					currentTS = ts;

					// Example: previousTS 65500 and ts 36 give currentTS 65572, a difference of
					// 72.
					if (currentTS < previousTS) {currentTS = MAX_VALUE + ts;}

					if ((currentTS >= MAX_VALUE) && (previousTS >= MAX_VALUE))
					{
						currentTS -= MAX_VALUE;
						previousTS -= MAX_VALUE;
					}
					// An unchanged timestamp means no new event, so the previous values are kept.
					if (currentTS != previousTS)
					{
						int currentValue = value;

						if (currentValue < previousValue) {currentValue += MAX_VALUE;}

						if ((currentValue >= MAX_VALUE) && (previousValue >= MAX_VALUE))
						{
							currentValue -= MAX_VALUE;
							previousValue -= MAX_VALUE;
						}

						// Removing before posting keeps at most one pending stop callback, pushing
						// it back on each new reading.
						handler.removeCallbacks(onStopped); // Only one instance can be enqueued
						calculateValue(currentValue, previousValue, currentTS, previousTS);
						handler.postDelayed(onStopped, waitInterval);
						signalChange();
						previousTS = ts;
						previousValue = value;
					}
				}
			}
			else
			{
				setStatus(Status.ERROR);
			}
		}
		else if (rxMessage[1] == 64 && rxMessage.length > 4 && rxMessage[3] == 1 && rxMessage[4] == 1)
		{ // Timeout
			Log.i(TAG, "Search timed out");
			setStatus(Status.NO_CONNECTION);
			try
			{
				unassignChannel();
			}
			catch (AntInterfaceException e)
			{
				Log.e(TAG, "Could not unassign channel", e);
			}
		}
		else if (rxMessage[1] == 81 && rxMessage.length > BUFFER_INDEX_MESG_DATA + 1)
		{ // Channel ID response
			setDeviceNumber((short) (((rxMessage[BUFFER_INDEX_MESG_DATA] & 0xFF) |
									  ((rxMessage[BUFFER_INDEX_MESG_DATA + 1] & 0xFF) << 8)) &
									 0xFFFF)); // Combining two bytes
			if (getDeviceNumber() != WILDCARD)
			{
				Log.i(TAG, "Received device number " + getDeviceNumber());
			}
		}
	}

	protected abstract void calculateValue(long currentValue, long previousValue, long currentTS, long previousTS);
}
