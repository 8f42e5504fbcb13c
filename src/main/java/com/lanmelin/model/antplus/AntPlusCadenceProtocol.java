/*
 * Tracks bicycle cadence from an ANT+ cadence sensor as a single shared instance. It supplies the
 * device type, channel number and channel period to the shared speed/cadence base class and turns
 * revolution-count and event-time differences into revolutions per minute. A runnable is handed to
 * the base class together with WAIT_INTERVAL, and when run it sets the cadence to zero and signals
 * a change.
 */
package com.lanmelin.model.antplus;

import android.content.Context;

/**
 * ANT+ protocol for bicycle cadence sensor.
 */
public class AntPlusCadenceProtocol extends AntPlusSCProtocol {
    //Constants
    public static final long WAIT_INTERVAL = 5000L;

    private static AntPlusCadenceProtocol instance = null;

    private Integer cadence;

    /**
     * Instantiates an ANT+ cadence protocol.
     */
    private AntPlusCadenceProtocol(Context context)
    {
        // The runnable goes through the static instance because an argument to an explicit super
        // call cannot refer to this, so it resets whichever object is the current singleton.
        super(context, WAIT_INTERVAL, new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.cadence = 0;
                    instance.signalChange();
                }
            }
        });
    }

    @Override
    protected byte getDeviceType() {
        return 122;
    }

    @Override
    protected byte getChannelNumber() {
        return 5;
    }

    @Override
    protected short getChannelPeriod() {
        return 8102;
    }

    @Override
    protected void calculateValue(long currentValue, long previousValue, long currentEventTime, long previousEventTime) {
        // 61440 is 60 × 1024, turning revolutions per 1/1024-second event tick into revolutions
        // per minute; for example 2 revolutions over 2048 ticks gives 61440 × 2 / 2048 = 60.
        int cadence = (int) Math.round(61440.0 * (currentValue - previousValue) / (currentEventTime - previousEventTime));
        // A negative result is dropped and the previous cadence is kept.
        if (cadence >= 0) {
            this.cadence = cadence;
        }
    }

    /**
     * Retrieves an ANT+ cadence protocol instance.
     * @return The cadence protocol instance.
     */
    public static AntPlusCadenceProtocol getInstance(Context context) throws RadioServiceNotInstalledException {
        // A new object replaces the cached one when there is none yet or when it reports
        // isConsumer() as false.
        if (instance == null || !instance.isConsumer()) {
            instance = new AntPlusCadenceProtocol(context);
        }

        return instance;
    }
    
    public Integer getCadence() {
        return (cadence);
    }
}
