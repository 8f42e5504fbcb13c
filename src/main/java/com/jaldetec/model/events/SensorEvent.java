/*
 * Base of all sensor events: a timestamp, an optional local database id and typed getters that
 * read the subclass's getDataValues map.
 */
package com.jaldetec.model.events;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A sensor event with data.
 *
 */
public abstract class SensorEvent {
    public final long timestamp;
    /**
     * -1 until setLocalID assigns a stored row id.
     */
    private long localDBID = -1;

    protected SensorEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getLocalID() {
        return localDBID;
    }

    public void setLocalID(long localID) {
        this.localDBID = localID;
    }

    public Double getSpeed() {
        // Each getter looks up its key in the subclass map and converts it. A HeartRateEvent of 72
        // gives getHeartRate 72 and getSpeed null.
        Number value = (Number) getDataValues().get(SensorDataType.SPEED);
        return value != null ? value.doubleValue() : null;
    }

    public Double getAltitude() {
        Number value = (Number) getDataValues().get(SensorDataType.ALTITUDE);
        return value != null ? value.doubleValue() : null;
    }

    public Integer getHeartRate() {
        Number value = (Number) getDataValues().get(SensorDataType.HEART_RATE);
        // intValue truncates any fractional value.
        return value != null ? value.intValue() : null;
    }

    public Integer getCadence() {
        Number value = (Number) getDataValues().get(SensorDataType.CADENCE);
        return value != null ? value.intValue() : null;
    }

    public boolean hasDataType(SensorDataType dataType) {
        // True only when the subclass put the key; a key mapped to null still counts.
        return getDataValues().keySet().contains(dataType);
    }

    @NotNull
    abstract public Map<SensorDataType, ?> getDataValues();
}
