/*
 * Builds month-by-month workout statistics from the workouts supplied by WorkoutsController and
 * keeps them in static fields shared by all callers. initializeOrRefresh fills these fields: the
 * monthly models, the overall totals and the earliest month. getLastYear calls it when nothing has
 * been built yet. The workout list is expected newest first, because its first and last dates
 * bound the months that are walked. Each month's progress is its calorie total as a percentage of
 * the largest monthly total.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lanmelin.model.MonthYear;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.model.YearCollection;
import com.lanmelin.util.WorkoutUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

// TODO This class seems to represent some application level data. Move away
// from controllers subpackage.
public class QuarterViewController {
	/**
	 * Map from month to model. It is null until the first initializeOrRefresh and holds only
	 * months that had counted workouts.
	 */
	private static YearCollection<QuarterViewModel> qvm;
	/**
	 * Calories, distance, workout count and time summed over all months with a model.
	 */
	private static QuarterViewModel overall;
	/**
	 * Month of the last workout in the list, or the current month when there are no workouts.
	 */
	private static MonthYear minimumMonth;
	
	private QuarterViewController() { }

	/**
	 * Initializes the qvm list.
	 */
	public static void initializeOrRefresh(Context cntx) throws SQLiteException, IllegalStateException {
		// Largest monthly calorie total met so far; it becomes the 100 percent mark for progress.
		double caloriesMax = 0;
		ArrayList<Workout> workouts = new ArrayList<Workout>(WorkoutsController.getInstance(cntx).getWorkouts());
		YearCollection<Double> distance = new YearCollection<Double>();
		YearCollection<Double> calories = new YearCollection<Double>();
		YearCollection<Double> totalWorkoutTime = new YearCollection<Double>();
        // Per-activity-type sums of average speed and workout counts, indexed by type minus one,
        // so types 1 to 22 fit.
        double[] averageSpeeds = new double[22];
        YearCollection<Integer> numberOfWorkouts = new YearCollection<Integer>();
        final Calendar cal = Calendar.getInstance();
        int workoutsOfGivenType[] = new int[22];
 	   
		Iterator<Workout> i = null;
		Workout w = null;
		// Replaced rather than cleared, so each refresh starts from an empty map.
		QuarterViewController.qvm = new YearCollection<QuarterViewModel>();

		MonthYear currentTime = null, my = null;
		if (workouts.size() > 0) {
			// The first workout gives the newest month and the last workout gives the oldest,
			// which relies on the list order.
			cal.setTimeInMillis(workouts.get(0).date);
			currentTime = new MonthYear(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
			
			cal.setTimeInMillis(workouts.get(workouts.size() - 1).date);
			QuarterViewController.minimumMonth = new MonthYear(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
		} else {
			//- if there are no workouts currentTime = mm/yyyy.
			Calendar ca = Calendar.getInstance();
			MonthYear l = new MonthYear(ca);
			currentTime = l;
			QuarterViewController.minimumMonth = l;
		}

		for (i = workouts.iterator(); i.hasNext();) {
			w = i.next();
            // Workouts with activity type 0 or below are left out of every total.
            if (w.mActivityType > 0) {
                cal.setTimeInMillis(w.date);
			    my = new MonthYear(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));

                // getOrDefault starts each month at zero, so a month's first workout sets its
                // count to 1 and its distance to that workout's distance.
                numberOfWorkouts.put(my, (numberOfWorkouts.getOrDefault(my, 0) + 1));
                distance.put(my, (distance.getOrDefault(my, 0D) + w.getDistanceKM(Settings.getInstance().getMetricDistance(cntx))));
                calories.put(my, (calories.getOrDefault(my, 0D) + w.callories));

                if(caloriesMax < calories.get(my))
                    caloriesMax = calories.get(my);

                // TODO get sport specific total time
                totalWorkoutTime.put(my, totalWorkoutTime.getOrDefault(my, 0D) + w.getTotalTime());

                try {
                    // A type above 22 throws here. The error is logged and only the speed tally is
                    // skipped, because the monthly totals above were already added.
                    averageSpeeds[w.mActivityType - 1] += w.getAvgSpeed();
                    workoutsOfGivenType[w.mActivityType - 1] ++;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // activity type outside the known range
                    Log.e("QuarterViewController", "Couldn't get average speeds and number of workouts for activity " + w.mActivityType, e);
                }
            }
		}

        // Hands the per-type speed sums and workout counts to WorkoutUtils.
        WorkoutUtils.calculateAverageSpeedsBasedOnUserWorkouts(workoutsOfGivenType, averageSpeeds);
        QuarterViewController.overall = new QuarterViewModel("", 0, 0, 0, 0, 0);

		if (workouts.size() > 0) {
			// Walks backward one month at a time, from the newest month down to the oldest, both
			// included.
			for (my = currentTime; QuarterViewController.minimumMonth.compareTo(my) <= 0; my = my.previous()) {
				// A month with no counted workouts has no calorie entry and gets no model.
				if (calories.containsKey(my)) {
					// Progress example: a month with 300 kcal, when the largest monthly total is
					// 600, gives 50.
					final QuarterViewModel current = new QuarterViewModel(my.toString(cntx), (calories.get(my) / caloriesMax) * 100, numberOfWorkouts.get(my), distance.get(my), calories.get(my), totalWorkoutTime.get(my));
					qvm.put(my, current);
					
					overall.calories += current.calories;
					overall.distance += current.distance;
					overall.numberOfWorkouts += current.numberOfWorkouts;
					overall.totalWorkoutTime  += current.totalWorkoutTime;
				}
			}
		}
	}
	
	/**
	 * @return - qvm list
	 */
	public static YearCollection<QuarterViewModel> getQuarterViewModelList() {
		return qvm;
	}
	
	/**
	 * @return - qvm entries for the last twelve months
	 */
	public static YearCollection<QuarterViewModel> getLastYear(Context cntx) throws IllegalArgumentException {
		
		YearCollection<QuarterViewModel> toReturn = new YearCollection<QuarterViewModel>();
		// get current month mm/yyyy
		Calendar ca = Calendar.getInstance(); 
		MonthYear l = new MonthYear(ca);

		/*
		 * If qvm is null, it hasn't been initialized through
		 * initializeOrRefresh yet, so it is initialized first.
		 */
		if (qvm == null){
			// The map is built lazily. An existing map is reused as it is, so it reflects workouts
			// only as of the last refresh.
			initializeOrRefresh(cntx);
		}

		// get the last twelve months
		int i = 0;
		// Twelve entries, from the current month backward. A month with no model gets an all-zero
		// one labelled with that month's name.
		while (i < 12) {
			if (qvm.containsKey(l))
				toReturn.put(l, qvm.get(l));
			else
				toReturn.put(l, new QuarterViewModel(l.toString(cntx), 0, 0, 0, 0, 0));
			
			i++;
			l = l.previous();
		}
		
		return toReturn;
	}

	/**
	 * Null until initializeOrRefresh has run.
	 */
	public static QuarterViewModel getOverall() {
		return QuarterViewController.overall;
	}
	
	public static MonthYear getMinimumMonth() {
		return minimumMonth;
	}
}
