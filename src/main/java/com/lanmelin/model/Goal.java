/*
 * Plain holder for six Double values: total time, distance and calories, each paired with a
 * same-named value prefixed "set", each with its own getter and setter and no logic linking them.
 */
package com.lanmelin.model;

public class Goal {
    /**
     * Fields are boxed Double while setters take primitive double, so each field stays null until
     * its setter runs and its getter can return null; unboxing that result first throws
     * NullPointerException.
     */
    private Double totalTime;
    private Double distance;
    private Double calories;
    private Double setTotalTime;
    private Double setDistance;
    private Double setCalories;

    public Double getSetTotalTime() {
        return setTotalTime;
    }

    public void setSetTotalTime(double setTotalTime) {
        this.setTotalTime = setTotalTime;
    }

    public Double getSetDistance() {
        return setDistance;
    }

    public void setSetDistance(double setDistance) {
        this.setDistance = setDistance;
    }

    public Double getSetCalories() {
        return setCalories;
    }

    public void setSetCalories(double setCalories) {
        this.setCalories = setCalories;
    }

    public Double getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(double totalTime) {
        this.totalTime = totalTime;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }
}
