/*
 * Extends a speed and cadence event with a cumulative stride count, reported under STRIDES.
 */
package com.jaldetec.model.events;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An event with an absolute strides count.
 *
 *
 */
public class StridesEvent extends SpeedCadenceEvent {
    public final int stridesFromStart;

    public StridesEvent(long timestamp, double speed, int cadence, double dfs, int strideCount) {
        // Primitive arguments box to non-null values, so the parent map always holds speed,
        // cadence and distance.
        super(timestamp, speed, cadence, dfs);
        this.stridesFromStart = strideCount;
    }

    @NotNull
    @Override
    public Map<SensorDataType, Object> getDataValues() {
        Map<SensorDataType, Object> result = super.getDataValues();
        // Adds STRIDES to the parent's fresh map, giving four keys.
        result.put(SensorDataType.STRIDES, stridesFromStart);
        return result;
    }
}
