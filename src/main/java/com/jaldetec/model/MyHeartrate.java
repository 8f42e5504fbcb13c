package com.jaldetec.model;

/**
 * One heart rate sample of a workout.
 */
public class MyHeartrate {
    /**
     * The timestamp in milliseconds when the sample was taken
     */
    public long timestamp;
    /**
     * beats per minute
     */
    public int heartRate;
}
