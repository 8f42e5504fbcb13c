/*
 * Immutable sample of cumulative distance in metres at an elapsed time in seconds.
 */
package com.lanmelin.model;

public class SpeedPoint {
    public final double distance; // [m]
    public final int totalTime; // [s]

    public SpeedPoint(double distance, int totalTime) {
        this.distance = distance;
        this.totalTime = totalTime;
    }
}
