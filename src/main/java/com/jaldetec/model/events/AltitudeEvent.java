/*
 * Carries one timestamped altitude reading and exposes it through getDataValues under ALTITUDE;
 * LocationEvent extends it.
 */
package com.jaldetec.model.events;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A sensor event with altitude data.
 */
public class AltitudeEvent extends SensorEvent {
    public final double altitude;

    public AltitudeEvent(long timestamp, double altitude) {
        super(timestamp);
        this.altitude = altitude;
    }

    @NotNull
    @Override
    public Map<SensorDataType, Double> getDataValues() {
        // A fresh map is built on each call, so subclasses can add their own keys to it.
        Map<SensorDataType, Double> result = new HashMap<SensorDataType, Double>();
        result.put(SensorDataType.ALTITUDE, altitude);
        return result;
    }
}
