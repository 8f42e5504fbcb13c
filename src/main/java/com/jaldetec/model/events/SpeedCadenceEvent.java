/*
 * Carries optional speed, cadence and distance from start, and puts only the values that are
 * present into its data map. Two convenience constructors each fill a subset, and StridesEvent
 * adds a stride count.
 */
package com.jaldetec.model.events;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sensor event with speed/cadence data.
 */
public class SpeedCadenceEvent extends SensorEvent {
    @Nullable
    public final Double speed;
    @Nullable
    public final Integer cadence;
    @Nullable
    public final Double distanceFromStart;

    public SpeedCadenceEvent(long timestamp, @Nullable Double speed, @Nullable Integer cadence, @Nullable Double dfs) {
        super(timestamp);
        this.speed = speed;
        this.cadence = cadence;
        this.distanceFromStart = dfs;
    }

    /**
     * Cadence only, so the speed and distance keys are absent from the map.
     */
    public SpeedCadenceEvent(long timestamp, int cadence) {
        this(timestamp, null, cadence, null);
    }

    /**
     * Speed and distance, so the cadence key is absent.
     */
    public SpeedCadenceEvent(long timestamp, double speed, double dfs) {
        this(timestamp, speed, null, dfs);
    }

    @NotNull
    @Override
    public Map<SensorDataType, Object> getDataValues() {
        // Null fields are left out, so hasDataType(SPEED) is false for a cadence-only event and
        // getSpeed returns null.
        Map<SensorDataType, Object> result = new HashMap<SensorDataType, Object>();
        if (speed != null) {
            result.put(SensorDataType.SPEED, speed);
        }
        if (cadence != null) {
            result.put(SensorDataType.CADENCE, cadence);
        }
        if (distanceFromStart != null) {
            result.put(SensorDataType.DISTANCE, distanceFromStart);
        }
        return result;
    }
}
