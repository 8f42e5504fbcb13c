package com.lanmelin.model;

import android.content.Context;

import com.galberia.model.IActivityType;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.providers.SPdbAdapter;
import com.lanmelin.util.UnknownCauseException;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

/**
 * Class as RowViewModel but for a month.
 */
public class MonthViewModel {
    /**
     * Totals are computed once, in the constructor, for workouts since the start of the current
     * month; they are not refreshed afterwards.
     */
    private final Context cntx;
    /**
     * The activityTypes in the month.
     */
    private final LinkedList<IActivityType> activities;
    /**
     * The distance traveled (in km or miles, depending on the settings).
     */
    private double distance;
    /**
     * The time elapsed (in seconds).
     */
    private double time;
    /**
     * The calories lost.
     */
    private double calories;
    /**
     * The number of workouts in the month.
     */
    private int numberOfWorkouts;

    /**
     * Creates a new monthViewModel for the current month.
     *
     * @param c The current context.
     * @throws UnknownCauseException If there was an unknown exception thrown
     *                               when fetching the workouts.
     */
    public MonthViewModel(@NotNull Context c) throws UnknownCauseException {
        this.cntx = c;
        activities = new LinkedList<>();
        Settings s = Settings.getInstance();
        Calendar sc = Calendar.getInstance();
        // Rewinds to the first day of the month at midnight, local time.
        sc.set(Calendar.DAY_OF_MONTH, 1);
        sc.set(Calendar.HOUR_OF_DAY, 0);
        sc.set(Calendar.MINUTE, 0);
        sc.set(Calendar.SECOND, 0);
        sc.set(Calendar.MILLISECOND, 0);
        try {
            final ArrayList<Workout> thisMonth = new ArrayList<>(
                    WorkoutsController.getInstance(c)
                            .getWorkoutsAfterDate(sc.getTimeInMillis()));
            for (final Workout w : thisMonth) {
                // Each activity type appears only once, in order of first occurrence.
                if (!activities.contains(ActivityType.fromInt(w.mActivityType)))
                    activities.add(ActivityType.fromInt(w.mActivityType));
                numberOfWorkouts++;
                // Accumulated in the unit the settings select, matching the suffix in
                // getDistanceCrossed.
                distance += w.getDistanceKM(s.getMetricDistance(cntx));
                time += w.getTotalTime();
                calories += w.callories;
            }
            // With no workouts, the type from fromInt(5) is added, so the list is never empty.
            if (numberOfWorkouts == 0) {
                activities.add(ActivityType.fromInt(5));
            }
        } catch (final SPdbAdapter.NotAnErrorException e) {
            throw new UnknownCauseException(e);
        }
    }

    /**
     * Gets the current day of this month in <i>percentage</i>.
     *
     * @return The current day of this month in <i>percentage</i>.
     */
    public static int getTextBarProgress() {
        Calendar cal = Calendar.getInstance();
        // Truncated, not rounded. For example, day 15 of a 30-day month gives 50, and day 10 of a
        // 31-day month gives 32.
        return (int) ((double) cal.get(Calendar.DAY_OF_MONTH)
                / (double) cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 100);
    }

    /**
     * Gets the activityTypes in this month.
     *
     * @return The list of activityTypes in this month.
     */
    public LinkedList<IActivityType> getActivityTypes() {
        return activities;
    }

    /**
     * Gets the number of workouts this month.
     *
     * @return The number of workouts this month.
     */
    public int getNumberOfWorkouts() {
        return numberOfWorkouts;
    }

    /**
     * Get the current month's name written as e.g. "1-January-2011". (Without
     * the quotation marks).
     *
     * @return Get the current month's name.
     */
    public static @NotNull String getCurrentMonthName() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        final Calendar cal = Calendar.getInstance();
        // Calendar.MONTH and getMonths() are both zero-based, so no offset is needed.
        final String thisMonth =
                cal.get(Calendar.DAY_OF_MONTH) + "-" + months[cal.get(Calendar.MONTH)] + "-" + cal.get(Calendar.YEAR);
        return thisMonth;
    }

    /**
     * Get the distance traveled this month.
     *
     * @return The distance traveled this month formatted as "x.x km"
     *         or "x.x mi". (Without the quotation marks).
     */
    public @NotNull String getDistanceCrossed() {
        // A value of 0 selects kilometres; any other value shows miles.
        if (Settings.getInstance().getMetricDistance(cntx) == 0) {
            return String.format("%.1f", distance) + " km";
        } else {
            return String.format("%.1f", distance) + " mi";
        }
    }

    /**
     * Get the time spent doing workouts the workouts this month.
     *
     * @return The time spent doing workouts the workouts this month
     *         formatted as either "x.x min" (if the time was lower than or
     *         equal to 1 hour) or "x.x h" (if the time was longer than
     *         1 hour). (Without the quotation marks).
     */
    public @NotNull String getTime() {
        // Exactly 3600 s shows "60.0 min"; 5400 s is 90 min and shows "1.5 h".
        double timeInMinutes = time / 60.0;
        if (timeInMinutes <= 60) {
            return String.format("%.1f", timeInMinutes) + " min";
        } else {
            return String.format("%.1f", timeInMinutes / 60.0) + " h";
        }
    }

    /**
     * Get the number of calories losed by doing workouts this month.
     *
     * @return The number of losed calories formatted as "x". (Without the
     *         quotation marks).
     */
    public @NotNull String getCalories() {
        // Rounded to a whole number with no unit.
        return String.format("%.0f", calories);
    }
}
