package com.lanmelin.model;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

/**
 * Sliding window of the latest points. Speed is measured from the oldest point to the newest.
 */
public class SpeedQueue {
    private LinkedList<SpeedPoint> queue;
    private int size = 0;
    private final int pointsCount;

    /**
     * Gets optimal points count for @workoutType for best instant speed/pace
     * likeness
     * 
     * @param workoutType
     * @throws IllegalArgumentException
     */
    public static int getPointCount(int workoutType)
	    throws IllegalArgumentException {
	// Fewer points make cycling speed follow changes faster. An unknown type throws
	// IllegalArgumentException.
	switch (ActivityType.fromInt(workoutType)) {
	case CYCLING:
	    return 2;
	case BLADING:
	    return 3;
	default:
	    return 4;
	}
    }

    public SpeedQueue(int workoutType) throws IllegalArgumentException {
	pointsCount = getPointCount(workoutType);
	queue = new LinkedList<SpeedPoint>();
    }

    /**
     * Add next point to latency queue, removes oldest from queue if queue has
     * size == pointsCount
     * 
     * @param point
     */
    public void addSpeedPoint(SpeedPoint point) {
	// size must stay equal to queue.size(). reset clears both.
	if (size == pointsCount) {
	    queue.poll();
	    size--;
	}
	queue.addLast(point);
	size++;
    }

    /**
     * Get current instant speed based on queue points
     * 
     * @return speed m/s
     */
    public double getCurrentSpeed() {
	// Needs at least two points; with one or none the speed is 0.
	return size > 1 ? getSpeedBetween(queue.getFirst(), queue.getLast())
		: 0;
    }

    /**
     * Gets speed between given two points
     */
    private static double getSpeedBetween(SpeedPoint first, SpeedPoint last) {
	// Points with the same totalTime give Infinity or NaN, not an exception.
	return (last.distance - first.distance)
		/ (last.totalTime - first.totalTime);
    }

    /**
     * Calculates speed between given queue head and hypothetic point. Hypothetic
     * point is not suppose to be a part of the queue and this function is used
     * to determine speed if next point would be @hypo
     * 
     * @param hypo
     * @return speed in km/h
     */
    public double getHypotheticSpeed(SpeedPoint hypo) {
	// Multiplying by 3.6 converts m/s to km/h, so 5 m/s gives 18 km/h.
	return (size > 0) ? getSpeedBetween(queue.getFirst(), hypo) * Units.MS_KM_RATIO : 0;
    }

    // returns instantaneous speed in km/h, or in mph depending on metric
    public double getCurrentSpeed(int metric) {
	// multiply with 3600/1000 so it's km/h, then convert by metric
	return getCurrentSpeed() * Units.MS_KM_RATIO * Units.KM_TO_MILES[metric];
    }

    /**
     * Gets instantaneous pace
     * 
     * @param metric
     * @return pace expressed in minutes per distance unit
     */
    double getCurrentPace(int metric) {
	double speed = getCurrentSpeed(metric);
	// Speeds of 2 or less count as too slow and return 0, which shows as "Slow". At 12 per hour
	// the pace is 60 / 12 = 5 minutes per unit.
	return speed > 2 ? 60 / speed : 0;
    }

    /**
     * Gets current pace in minutes:seconds format
     * 
     * @param metric
     */
    public @NotNull
    String getCurrPaceStr(int metric) {
	double pace = getCurrentPace(metric);
	if (pace != 0)
	    return String.format("%02d:%02d", (int) pace,
		    (int) ((pace - (int) pace) * 60));
	else
	    return "Slow";
    }

    public @NotNull
    String getCurrSpeedStr(int metric) {
	return String.format("%.1f", getCurrentSpeed(metric));
    }

    public void reset() {
	queue = new LinkedList<SpeedPoint>();
	size = 0;
    }

    public boolean hasValidSpeed() {
	return size > 1;
    }

    /**
     * Does latency queue have pointsCount datapoints
     */
    public boolean isFull() {
	return size == pointsCount;
    }

}
