/*
 * Adds latitude and longitude to an altitude event, so one location fix fills three data types in
 * the map.
 */
package com.jaldetec.model.events;

import android.location.Location;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A sensor event with location data.
 *
 * <p>Includes altitude.
 */
public final class LocationEvent extends AltitudeEvent {
    public final double longitude;
    public final double latitude;

    /**
     * Latitude comes before longitude in the parameters, the reverse of the field order.
     */
    public LocationEvent(long timestamp, double latitude, double longtitude, double altitude) {
        super(timestamp, altitude);
        this.longitude = longtitude;
        this.latitude = latitude;
    }

    public LocationEvent(long timestamp, @NotNull Location location) {
        // Copies the fix's latitude, longitude and altitude; the caller supplies the timestamp.
        this(timestamp, location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    @NotNull
    @Override
    public Map<SensorDataType, Double> getDataValues() {
        // Extends the parent's fresh map, so the result holds ALTITUDE, LONGITUDE and LATITUDE.
        Map<SensorDataType, Double> result = super.getDataValues();
        result.put(SensorDataType.LONGITUDE, longitude);
        result.put(SensorDataType.LATITUDE, latitude);
        return result;
    }
}
