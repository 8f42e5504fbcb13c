/*
 * Carries one timestamped heart rate and reports it through getDataValues under HEART_RATE.
 */
package com.jaldetec.model.events;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class HeartRateEvent extends SensorEvent {
    public final Integer heartRate;

    public HeartRateEvent(long timestamp, Integer heartRate) {
        super(timestamp);
        this.heartRate = heartRate;
    }

    @NotNull
    @Override
    public Map<SensorDataType, Integer> getDataValues() {
        Map<SensorDataType, Integer> map = new HashMap<SensorDataType, Integer>(1);
        // Put even when null, so hasDataType(HEART_RATE) is true for every instance.
        map.put(SensorDataType.HEART_RATE, heartRate);
        return map;
    }
}
