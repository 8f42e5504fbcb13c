package com.jaldetec.model.events;

import org.jetbrains.annotations.NotNull;

public enum SensorDataType {
    /**
     * Corresponds to {@link SpeedCadenceEvent}.
     */
    SPEED(0),
    /**
     * Corresponds to {@link SpeedCadenceEvent}.
     */
    CADENCE(1),
    /**
     * Corresponds to {@link SpeedCadenceEvent}.
     */
    DISTANCE(2),
    /**
     * Corresponds to {@link HeartRateEvent}.
     */
    HEART_RATE(3),
    /**
     * Corresponds to {@link LocationEvent}.
     */
    LATITUDE(4),
    /**
     * Corresponds to {@link LocationEvent}.
     */
    LONGITUDE(5),
    /**
     * Corresponds to {@link AltitudeEvent}.
     */
    ALTITUDE(6),
    /**
     * Corresponds to {@link StridesEvent}.
     */
    STRIDES(7);

    /**
     * An explicit code rather than the ordinal; fromInt matches on it, so codes must stay unique.
     */
    public final int value;

    private SensorDataType(int value) {
        this.value = value;
    }

    @NotNull
    public static SensorDataType fromInt(int value) throws IllegalArgumentException {
        for (SensorDataType sdt : values()) {
            if (sdt.value == value) {
                return sdt;
            }
        }
        throw new IllegalArgumentException(value + " is not a valid SensorDataType");
    }
}
