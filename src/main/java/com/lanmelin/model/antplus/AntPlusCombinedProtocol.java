/*
 * Decodes messages from an ANT+ combined speed and cadence sensor into speed, cadence and
 * accumulated distance, kept on a single shared instance. Each broadcast carries two 16-bit event
 * times and two 16-bit revolution counts. decodeMessage unwraps their 65536 roll-over, computes
 * rates from the differences against the previous message, and calls signalChange. Two Handler
 * timers reset speed or cadence to zero when no new event arrives in time. Search-timeout events
 * drop the channel, and channel ID responses record the sensor's device number, which is requested
 * until it is known.
 */
package com.lanmelin.model.antplus;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.bthr.HRProtocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ANT+ protocol for combined bicycle cadence and speed sensors.
 */
public class AntPlusCombinedProtocol extends AntPlusProtocol {

    //Constants
    private static final String TAG = "AntPlusCombinedProtocol";
    /**
     * Each 16-bit counter wraps at this value, so it is added to a new reading that is smaller
     * than the previous one.
     */
    private static final int MAX_VALUE = 65536;

    private static AntPlusCombinedProtocol instance = null;

    private Integer cadence;
    private Double speed;
    /**
     * While true, the next broadcast only seeds the previous speed value and time, so no speed is
     * computed from a single message.
     */
    private boolean speedReset = true;
    /**
     * Grows only while isEnabled() is true. It is the sum of tire circumference times revolutions
     * for each new speed event.
     */
    private double distance;
    private long currentCadenceTS;
    private long previousCadenceValue;
    private long previousCadenceTS;
    private long currentSpeedTS;
    private long previousSpeedValue;
    private long previousSpeedTS;
    /**
     * Stays 0 until a speed event with positive speed and positive added distance occurs.
     */
    private long timeOfLastValidSpeed;

    /**
     * Same role as speedReset, for the cadence counters.
     */
    private boolean cadenceReset = true;

    private final Handler speedHandler = new Handler();
    private final Handler cadenceHandler = new Handler();

    /**
     * Instantiates an ANT+ combined speed and cadence protocol.
     *
     * @param context The application context
     */
    private AntPlusCombinedProtocol(Context context) {
        super(context);
    }

    @Override
    protected byte getDeviceType() {
        return 121;
    }

    @Override
    protected byte getChannelNumber() {
        return 6;
    }

    @Override
    protected short getChannelPeriod() {
        return 8086;
    }

    @Override
    protected void decodeMessage(byte[] rxMessage) {
        /* See if message is broadcast data */
        if (rxMessage[1] == 78) {
            // While the device number is still 0, every broadcast sends another channel ID request
            // until a response with message ID 81 sets it.
            if(getDeviceNumber() == 0)    {
                Log.i(TAG, "Requesting device number");
                try {
                    requestChannelId();
                } catch (AntInterfaceException e) {
                    Log.e(TAG, "Could not request channel ID", e);
                }
            }
            setStatus(HRProtocol.Status.OK);

            // Bytes 9–10 hold the speed revolution count and bytes 7–8 its event time, both
            // little-endian and masked to 0–65535.
            int sValue = (rxMessage[9] & 0xff) | ((rxMessage[10] & 0xff) << 8);
            int sTS = (rxMessage[7] & 0xff) | ((rxMessage[8] & 0xff) << 8);

            if(speedReset)  {
                previousSpeedValue = sValue;
                previousSpeedTS = sTS;
                speedReset = false;
            } else {
                // Unwraps a roll-over: a previous time of 65000 followed by 500 becomes 66036, a
                // difference of 1036 ticks.
                currentSpeedTS = (sTS < previousSpeedTS) ? ((long) sTS + MAX_VALUE) : sTS;

                if ((currentSpeedTS >= MAX_VALUE && previousSpeedTS >= MAX_VALUE)) {
                    currentSpeedTS -= MAX_VALUE;
                    previousSpeedTS -= MAX_VALUE;
                }
                // An unchanged event time means no new wheel event, so the message is ignored and
                // the stop timer keeps running.
                if (currentSpeedTS != previousSpeedTS) {

                    int currentSpeedValue = (sValue < previousSpeedValue) ? sValue + MAX_VALUE : sValue;

                    if (currentSpeedValue >= MAX_VALUE && previousSpeedValue >= MAX_VALUE) {
                        // Roll-over
                        currentSpeedValue -= MAX_VALUE;
                        previousSpeedValue -= MAX_VALUE;
                    }

                    // Time to value conversion constants
                    double tireDiameter = Settings.getTireDiameter(getContext());
                    // Circumference per wheel revolution, used for both speed and distance.
                    double tireCircumference = (Math.PI * tireDiameter) / 100.0;

                    // Time-to-Value conversion
                    speedHandler.removeCallbacks(onSpeedStopped);
                    // Revolutions × circumference ÷ (ticks ÷ 1024) is distance per second, scaled
                    // by Units.MS_KM_RATIO.
                    speed = Units.MS_KM_RATIO * tireCircumference * (currentSpeedValue - previousSpeedValue) * 1024.0 / (currentSpeedTS - previousSpeedTS);
                    double additionalDistance = tireCircumference * (currentSpeedValue - previousSpeedValue);
                    if (isEnabled()) distance += additionalDistance;

                    // A zero or negative speed is stored but does not signal a change, and it does
                    // not update timeOfLastValidSpeed.
                    if (speed > 0.0) {
                        if (additionalDistance > 0.0) {
                            timeOfLastValidSpeed = System.currentTimeMillis();
                        }
                        signalChange();
                    }
                    speedHandler.postDelayed(onSpeedStopped, 3000L);

                    // The raw, unwrapped readings are stored, so the next roll-over check compares
                    // against values below 65536.
                    previousSpeedTS = sTS;
                    previousSpeedValue = sValue;
                }
            }

            // Bytes 5–6 hold the cadence revolution count and bytes 3–4 its event time, decoded
            // like the speed fields.
            int csValue = (rxMessage[5] & 0xff) | ((rxMessage[6] & 0xff) << 8);
            int csTS = (rxMessage[3] & 0xff) | ((rxMessage[4] & 0xff) << 8);

            if(cadenceReset)  {
                previousCadenceValue = csValue;
                previousCadenceTS = csTS;
                cadenceReset = false;
            } else {
                currentCadenceTS = (csTS < previousCadenceTS) ? ((long) csTS + MAX_VALUE) : csTS;

                if ((currentCadenceTS >= MAX_VALUE && previousCadenceTS >= MAX_VALUE)) {
                    currentCadenceTS -= MAX_VALUE;
                    previousCadenceTS -= MAX_VALUE;
                }
                if (currentCadenceTS != previousCadenceTS) {

                    int currentCadenceValue = (csValue < previousCadenceValue) ? csValue + MAX_VALUE : csValue;

                    if (currentCadenceValue >= MAX_VALUE && previousCadenceValue >= MAX_VALUE) {
                        // Roll-over
                        currentCadenceValue -= MAX_VALUE;
                        previousCadenceValue -= MAX_VALUE;
                    }

                    // Time-to-Value conversion
                    cadenceHandler.removeCallbacks(onCadenceStopped);
                    // Same conversion as AntPlusCadenceProtocol: 61440 = 60 × 1024 turns
                    // revolutions per 1/1024-second tick into revolutions per minute.
                    cadence = (int) Math.round(61440.0 * (currentCadenceValue - previousCadenceValue) / (currentCadenceTS - previousCadenceTS));

                    // Unlike speed, every new cadence event signals a change, even when the
                    // cadence is zero.
                    signalChange();
                    // The cadence stop delay uses the standalone cadence sensor's 5000 ms interval
                    // instead of the 3000 ms used for speed.
                    cadenceHandler.postDelayed(onCadenceStopped, AntPlusCadenceProtocol.WAIT_INTERVAL);

                    previousCadenceTS = csTS;
                    previousCadenceValue = csValue;
                }
            }
        }
        // Channel event response: search timeout
        else if ((rxMessage[1] == 64)
                && (rxMessage[3] == 1)
                && (rxMessage[4] == 1)) {
            Log.i(TAG, "Search timed out");
            // The status is set to NO_CONNECTION before unassigning, so it is updated even if
            // unassignChannel throws.
            setStatus(HRProtocol.Status.NO_CONNECTION);
            try {
                unassignChannel();
            } catch (AntInterfaceException e) {
                Log.e(TAG, "Could not unassign channel", e);
            }
        }
        // Channel ID response
        else if ((rxMessage[1] == 81))
        {
            // The device number is read little-endian from bytes 3–4 of the channel ID response.
            int deviceNumber = (rxMessage[3] & 0xff) | ((rxMessage[4] & 0xff) << 8);
            setDeviceNumber((short) (deviceNumber & 0xFFFF));
            Log.i(TAG, "Received device number " + getDeviceNumber());
        }
    }

    /**
     * Runs 3 seconds after the last new speed event and zeroes speed on the current singleton,
     * which is not necessarily the object that posted it.
     */
    private final Runnable onSpeedStopped = new Runnable() {
        @Override
        public void run() {
            if (instance != null) {
                instance.speed = 0.0;
                instance.signalChange();
            }
        }
    };

    /**
     * Runs WAIT_INTERVAL after the last new cadence event and zeroes cadence on the current
     * singleton.
     */
    private final Runnable onCadenceStopped = new Runnable() {
        @Override
        public void run() {
            if (instance != null) {
                instance.cadence = 0;
                instance.signalChange();
            }
        }
    };

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Integer getCadence()
    {
        // Null until the first cadence is computed.
        return (cadence);
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Double getSpeed()
    {
        // Null until the first speed is computed.
        return (speed);
    }
    
    public double getDistance()
    {
        return (distance);
    }

    /**
     * Gets the time of the last valid speed value.
     * @return The time of the last valid speed value, in milliseconds since January 1 1970, or 0
     * if a valid speed has yet to be obtained.
     */
    public long getTimeOfLastValidSpeed() {
        return timeOfLastValidSpeed;
    }

    /**
     * Retrieves an instance of the protocol.
     * @param applicationContext The application context
     * @return A protocol instance
     * @throws RadioServiceNotInstalledException If the ANT radio service is not installed
     */
    @NotNull
    public static AntPlusCombinedProtocol getInstance(@NotNull Context applicationContext)
            throws RadioServiceNotInstalledException {
        // A new object replaces the cached one when there is none yet or when it reports
        // isConsumer() as false. A replaced object keeps its own handlers and totals.
        if (instance == null || !instance.isConsumer()) {
            instance = new AntPlusCombinedProtocol(applicationContext);
        }

        return instance;
    }
}
