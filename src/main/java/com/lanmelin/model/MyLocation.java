package com.lanmelin.model;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.Calendar;

/**
 * An object which includes both the location along with the cadence,
 * heart rate and DFS of the odometer.<br />
 * This class is mostly here because the class
 * "android.location.Location" is final.
 *
 */
public class MyLocation {
    /**
     * The location.
     */
    private Location location;
    /**
     * Zero until setId is called; none of the constructors set it.
     */
    private long id;
    /**
     * The heartRate.
     */
    private Double heartRate;
    /**
     * The cadence.
     */
    private Integer cadence;
    /**
     * Strides sensor DFS.
     */
    private Double sensorDFS;
    /**
     * Did any part of the workout ending at this point happen while paused?<br />
     */
    private boolean isPause;
    /**
     * Did the user reach a checkpoint during the workout ending at this
     * point?
     */
    private boolean isCheckpoint;

    private Double speed;

    /**
     * Creates an empty location.
     */
    public MyLocation(){
        // An empty location with latitude, longitude and time stamp all zero.
        location = new Location("SAVED_LOCATION");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets the used location.
     *
     * @return The used location.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isCheckpoint() {
        return isCheckpoint;
    }

    public void setCheckpoint(boolean isCheckpoint) {
        this.isCheckpoint = isCheckpoint;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    /**
     * Gets the HR associated with the location (if any).
     *
     * @return The HR associated with the location (if any).
     */
    public Double getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(Double heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * Gets the cadence associated with the location (if any).
     *
     * @return The cadence associated with the location (if any).
     */
    public Integer getCadence() {
        return cadence;
    }

    public void setCadence(Integer cadence) {
        this.cadence = cadence;
    }


    /**
     * Gets the Strides DFS associated with the location.
     *
     * @return The Strides DFS associated with the location.
     */
    public Double getSensorDFS() {
        return sensorDFS;
    }

    /**
     * Sets the Strides DFS associated with the location.
     *
     */
    public void setSensorDFS(double sensorDFS) {
        // Takes a primitive, so getSensorDFS returns null only until this has been called.
        this.sensorDFS = sensorDFS;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    /**
     * The time at which this point was created.
     */
    private long timestamp;

    /**
     * Creates a location.
     * <p/>
     * Note that the heart rate will  be null.
     *
     * @param location     The location.
     * @param isCheckpoint Whether or not the user reached or passed a
     *                     checkpoint before arriving at the <code>location</code>.
     * @param isPause      Whether or not the user made or was in a pause before arriving
     *                     at the <code>location</code>.
     * @param timeStamp     The timeStamp at which the location were created.
     */
    public MyLocation(Location location, boolean isCheckpoint,
                      boolean isPause, long timeStamp) {
        // Stored by reference, so the setters below also change this Location for anyone else
        // holding it. Heart rate, cadence, DFS and speed stay null, and id stays 0.
        this.location = location;
        this.isCheckpoint = isCheckpoint;
        this.isPause = isPause;
        this.timestamp = timeStamp;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
    }

    /**
     * Gets the altitude of the <code>location</code>.
     *
     * @return The altitude of the <code>location</code>.
     */
    public double getAltitude() {
        return this.location.getAltitude();
    }

    /**
     * Get the distance crossed between <code>location</code> and
     * <code>prev</code>.
     *
     * @param prev The previous location.
     * @return The distance.
     */
    float getDistance(Location prev) {
        // Location.distanceTo returns metres.
        return location.distanceTo(prev);
    }

    /**
     * Get the distance crossed between <code>location</code> and
     * <code>prev</code>.
     *
     * @param prev The previous location.
     * @return The distance.
     */
    public double getDistance(MyLocation prev) {
        return this.getDistance(prev.location);
    }

    /**
     * Gets the latitude of the <code>location</code>.
     *
     * @return The latitude of the <code>location</code>.
     */
    public double getLatitude() {
        return this.location.getLatitude();
    }

    /**
     * Gets the longitude of the <code>location</code>.
     *
     * @return The longitude of the <code>location</code>.
     */
    public double getLongitude() {
        return this.location.getLongitude();
    }

    /**
     * Get the GeoPoint of this location.
     *
     * @return The GeoPoint version of this location
     */
    public GeoPoint getPoint() {
        final double latitude = this.getLatitude();
        final double longitude = this.getLongitude();
        // GeoPoint takes microdegrees, and the cast truncates toward zero. For example, 51.5°
        // becomes 51500000.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    public Double getSpeed() {
        return speed;
    }

    /**
     * Get the current passed speed between <code>location</code> and
     * <code>prev</code> in m/s. Calculates the speed from the location update
     * frequency.
     *
     * @param prev The previous location.
     * @return The speed.
     */
    double getSpeed(MyLocation prev) {
        // Metres divided by seconds. For example, 50 m over 10,000 ms gives 5 m/s. Equal time
        // stamps give Infinity, or NaN when the distance is also zero, rather than an exception.
        return getDistance(prev) * 1.0 / (getTime(prev) * 1.0 / 1000.0);
    }


    /**
     * Get the current passed speed between <code>location</code> and
     * <code>prev</code> in km/h or mi/h (depending on
     * <code>metricDistance</code>). Calculates the speed from the distance
     * and time between the two locations.
     *
     * @param prev           The previous myLocation.
     * @param metricDistance Whether or not to use metric (0) or imperial (1)
     *                       distance measurements. Can also be determined by switching on
     *                       {@link Settings#getMetricDistance(android.content.Context)}.
     * @return The speed.
     */
    public double getSpeed(MyLocation prev, int metricDistance) {
        // Multiplying m/s by 3.6 gives km/h (5 m/s becomes 18 km/h) before the unit factor.
        // metricDistance must be a valid index into Units.KM_TO_MILES.
        return getSpeed(prev) * Units.MS_KM_RATIO * Units.KM_TO_MILES[metricDistance];
    }

    /**
     * Get the converted speed in metric system (km/h).<br />
     * <p/>
     * NOTE: The speed (i.e. parameter) must be in m/s (meter per second) in
     * order to work properly.
     *
     * @param speed          Speed in m/s
     * @param metricDistance Whether or not to use metric (0) or imperial (1)
     *                       distance measurements. Can also be determined by switching on
     *                       {@link Settings#getMetricDistance(android.content.Context)}.
     * @return The converted speed: km/h
     */
    public static double toKMHSpeed(double speed, int metricDistance) {
        // The input must be in m/s, and metricDistance must be a valid index into
        // Units.KM_TO_MILES.
        return speed * Units.MS_KM_RATIO * Units.KM_TO_MILES[metricDistance];
    }

    /**
     * Get the current passed time between <code>location</code> and
     * <code>prev</code> in ms.
     *
     * @param prev The previous location.
     * @return The time (milli-seconds) between the two locations.
     */
    public int getTime(MyLocation prev) {
        // Positive when this point is later than prev. The int cast only holds gaps up to about
        // 24.8 days (Integer.MAX_VALUE ms).
        return (int) (this.getTimestamp() - prev.getTimestamp());
    }

    /**
     * The time-stamp at which this GPS location was taken.
     *
     * @return The time-stamp at which this GPS location was taken.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Sets the altitude.
     *
     * @param altitude The new altitude.
     */
    public void setAltitude(double altitude) {
        // Writes through to the wrapped Location.
        this.location.setAltitude(altitude);
    }

    /**
     * Sets the latitude.
     *
     * @param latitude The new latitude.
     */
    public void setLatitude(double latitude) {
        this.location.setLatitude(latitude);
    }

    /**
     * Sets the longitude.
     *
     * @param longitude The new longitude.
     */
    public void setLongitude(double longitude) {
        this.location.setLongitude(longitude);
    }

    /**
     * Sets the current time/(Time-stamp).
     *
     * @param timestampMillis The new time/(Time-stamp).
     */
    public void setTimestamp(long timestampMillis) {
        this.timestamp = timestampMillis;
    }


}
