/*
 * Static workout arithmetic for durations, distances, speeds and calories, plus a scale ceiling
 * for distance progress and unit choices. Conversion tables and average speeds come from Units,
 * and calculateAverageSpeedsBasedOnUserWorkouts writes to its average speeds.
 */
package com.lanmelin.util;

import com.lanmelin.model.Units;

import org.jetbrains.annotations.NotNull;

public class WorkoutUtils {

    public static double calculateAverageTimeInSeconds (double distance, double avgSpeed) {
        // Distance over speed gives the time in hours, which is scaled to seconds: 5 at 10 per
        // hour gives 1800, and a zero speed gives infinity rather than an exception.
        return distance / avgSpeed * 3600;
    }

    public static String getProgressRate (double distance, int msd) {
        String base = "";

        if (distance < 1) {
            base = (msd == 0) ? "1 km" : "1 mi";
        } else if (distance >= 1 && distance < 2.5) {
                base = (msd == 0) ? "2.5 km" : "2.5 mi";

        } else {
            // At or above 2.5 the ceiling is 10 times a power of 4: 12 / 2.5 = 4.8, whose log base
            // 4 floors to 1, so 2.5 * 4 * 4 = 40 and the label is "40km" without the space the
            // smaller labels have.
            double maxDistance = 2.5;
            maxDistance = distance / maxDistance;
            int power = (int) (Math.log(maxDistance) / Math.log(4));
            maxDistance = 2.5 * Math.pow(4, power);
            base = (msd == 0) ? Integer.toString((int)(maxDistance * 4)) + "km" : Integer.toString((int)(maxDistance * 4)) + "mi";
        }

        return base;
    }

    public static double getDistanceProgressInPercents(double ownDistance, double ownGoal) {

        double result = 0;

        // With no goal, the percentage is taken against the same ceiling that getProgressRate
        // labels: 0.5 gives 50, 2 gives 80 of 2.5 and 12 gives 30 of 40.
        if (ownGoal == 0) {

            if (ownDistance < 1) {
                result = ownDistance * 100 ;
            } else if (ownDistance >= 1 && ownDistance < 2.5) {
                result = ownDistance / 25 * 1000;

            } else {
                double maxDistance = 2.5;
                maxDistance = ownDistance / maxDistance;
                int power = (int) (Math.log(maxDistance) / Math.log(4));
                maxDistance = 2.5 * Math.pow(4, power);
                maxDistance = maxDistance * 4;
                result = (ownDistance / maxDistance) * 100;
            }

        } else {
            result = (ownDistance / ownGoal) * 100 ;
        }

        return result;
    }

    public static double calculateDistanceFromSpeedTime (float avgSpeed, float time) {
        return (avgSpeed * time) / 60.0;
    }

    public static int calculateCalories(double speed, double coficient, int time, double weight, int mp) {
        double result = 0;

        // Miles per hour to kilometres per hour
        if (mp == 1) {
            speed = speed * 1.609344;
        }
        result = (weight * speed * coficient * time) / 60;
        // The cast truncates: weight 70, speed 10, coefficient 1 and time 60 give 700.
        return (int) result;
    }

    public static double calculateDistanceFromCalories (double users_calories, double coeficient, double weight, int msd) {
        double distance = (users_calories  * Units.KM_TO_MILES[msd]) / (60 * weight * coeficient );

        return distance;
    }

    public static double calculateTimeFromCaloriesWithSeconds (float avgSpeed, double coeficient, double caloriesCount, double weight) {
        double timeOfRun = (caloriesCount / (avgSpeed * weight * coeficient));

        return timeOfRun;
    }

    public static double calculateAverageSpeed (float distance, double time) {
        double averageSpeed = 0;
        if (time != 0) {
            averageSpeed = distance / time;
        }
        return averageSpeed;
    }

    public static double convertKMtoM (double distance, int msd) {
        distance = distance * Units.KM_TO_M[msd];
        return distance;
    }

    public static double calculateAverageSpeed(int type) {
        double result = 10;
        // type is 1-based, so type 1 reads index 0, and a zero entry falls back to 10.
        if (Units.AVERAGE_SPEED[type-1] != 0) {
            result = Units.AVERAGE_SPEED[type-1];
        }

        return result;
    }

    public static void calculateAverageSpeedsBasedOnUserWorkouts (@NotNull int[] numberOfRuns, @NotNull double[] averageSpeeds) {

        double ab = 0;

        // Both arrays need at least 20 entries, and only indexes with five or more runs are
        // updated.
        for (int k = 0; k < 20; k++) {

            if (numberOfRuns[k] >= 5) {
                for (int j = averageSpeeds.length - 5; j < averageSpeeds.length; j++) {
                    // The loop always leaves ab equal to averageSpeeds[k], so the stored value is
                    // averageSpeeds[k] / numberOfRuns[k]. It goes into the shared Units table that
                    // calculateAverageSpeed reads for type k + 1.
                    ab = averageSpeeds[k];
                }
                Units.AVERAGE_SPEED[k] = ab / numberOfRuns[k];
            }

        }
    }

    @NotNull
    public static String getDistanceUnit(double distance, int msd) {

        String result;


        // msd 1 always gets the large unit. Otherwise the distance is scaled by METER_TO_YARD[msd]
        // and compared with MY_TO_KM[msd] to pick the small or the large unit.
        if (msd == 1) {

            result = Units.DISTANCE_KM[msd];
        } else {
            double meter = distance *  Units.METER_TO_YARD[msd];

            if (meter < Units.MY_TO_KM[msd]) {
                result = Units.DISTANCE[msd];
            } else {
                result = Units.DISTANCE_KM[msd];
            }
        }

        return result;

    }

}
