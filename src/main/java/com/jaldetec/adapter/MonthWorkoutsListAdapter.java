/*
 * Supplies rows for a list of workouts, each showing the workout name, its date string and one
 * right-hand value picked by the current sort mode. Every call to getView loads that workout's
 * exercises and sums their calories, time and distance before binding the row. sortBy swaps in a
 * new list and mode together and refreshes the list, so the adapter always shows whatever list it
 * was last given. Until sortBy is called the mode is 0, which is BY_DISTANCE.
 */
package com.jaldetec.adapter;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.ActivityType;
import com.jaldetec.model.Exercise;
import com.jaldetec.model.Workout;
import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.util.WorkoutUtils;

import java.util.List;

public class MonthWorkoutsListAdapter extends BaseAdapter {

	private static final String TAG = "MonthWorkoutsListAdapter";

	private Context cntx;
	private LayoutInflater mInflater;

	private List<Workout> workouts;
	/**
	 * Chooses which value the right field shows, using the sort constants from WorkoutsController.
	 */
	private int sortMode;

	static class ViewHolder {
		private TextView leftField;
		private TextView mainField;
		private TextView rightField;
		private ImageView uploaded;
		private ImageView workoutType;
	}

	public MonthWorkoutsListAdapter(Context context, List<Workout> workouts) {
		this.cntx = context;
		this.mInflater = LayoutInflater.from(context);
		this.workouts = workouts;
	}

	public int getCount() {
		return workouts.size();
	}

	public Workout getItem(int position) {
		return workouts.get(position);
	}

	public long getItemId(int position) {
		// The row id is the workout's database id, not its position in the list.
		return workouts.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			try {
				convertView = mInflater.inflate(R.layout.month_workout_list_details_indoor, null);
				holder = new ViewHolder();
				holder.uploaded = ((ImageView) convertView.findViewById(R.id.uploaded));
				holder.workoutType = ((ImageView) convertView.findViewById(R.id.workoutType));
				holder.mainField = ((TextView) convertView.findViewById(R.id.mainField));
				holder.leftField = ((TextView) convertView.findViewById(R.id.leftField));
				holder.rightField = ((TextView) convertView.findViewById(R.id.rightField));
				convertView.setTag(holder);
			}
			catch (InflateException e) {
				Log.e(TAG, "Unable to inflate month view at " + position, e);
				return convertView;
			}
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Workout workout = workouts.get(position);
		double cal = 0;
		int totalTime = 0;
		String totalTimeDone = "";
		double distance = 0;

		// A recycled row may still carry the upload icon from another workout, so the image is
		// cleared when this one is not sent.
		if (workout.isSended)
			holder.uploaded.setImageResource(R.drawable.upload_white);
		else
			holder.uploaded.setImageBitmap(null);

		// Exercises are loaded again on every bind, before the list below is read.
		workout.loadExercises(cntx);

		List<Exercise> exercise = workout.exercises;
		for (Exercise ex : exercise) {

			cal += ex.getCalories();
			totalTime += ex.getTotalTime();
			// Reformatted on each pass so it ends as the formatted total; with no exercises it
			// stays empty and the time column shows nothing.
			totalTimeDone = totalTimeStr(totalTime);
			distance += ex.getDistance();
		}

		int msd = Settings.getInstance().getMetricDistance(cntx);
		String distanceUnit = WorkoutUtils.getDistanceUnit(distance, msd);
		String distanceString;
		// When msd is 1 the distance is always scaled and shown with one decimal; otherwise it is
		// scaled only from MILES_TO_METER[msd] upward, and below that it is shown unscaled,
		// rounded to a whole number.
		if (msd == 1) {
			distanceString = String.format("%.1f", distance * Units.METER_TO_MILES[msd]);
		}
		else {
			if (distance >= Units.MILES_TO_METER[msd]) {
				distanceString = String.format("%.1f", distance * Units.METER_TO_MILES[msd]);
			}
			else {
				distanceString = String.format("%d", Math.round(distance));
			}
		}

		// Set workout icon
		try {
			// More than one exercise shows the olympic icon, and exactly one shows that type's
			// small image. An empty list clears the icon.
			if (exercise.size() > 1) {
				holder.workoutType.setImageResource(R.drawable.olympic);
			}
			else if (exercise.isEmpty()) {
				holder.workoutType.setImageBitmap(null);
			}
			else {
				holder.workoutType.setImageResource(ActivityType.fromInt(exercise.get(0).mActivityType)
																			  .getSmallImage());
			}
		}
		catch (Exception e) {
			Log.w(TAG, "Error setting workout type image", e);
		}

		// Sort modes without a case here set none of the three text fields.
		switch (sortMode) {
		case WorkoutsController.BY_DISTANCE:
			holder.mainField.setText(workout.name);
			holder.leftField.setText(workout.getDateStr());
			holder.rightField.setText(distanceString + distanceUnit);
			break;

		case WorkoutsController.BY_CALLORIES:
			holder.mainField.setText(workout.name);
			holder.leftField.setText(workout.getDateStr());
			// The cast drops the fraction, so 152.9 is shown as 152 kcal.
			holder.rightField.setText((int) cal + " kcal");

			break;

		case WorkoutsController.BY_TIME:
			holder.mainField.setText(workout.name);
			holder.leftField.setText(workout.getDateStr());
			holder.rightField.setText(totalTimeDone + "");
			break;

		case WorkoutsController.BY_DATE:
			holder.mainField.setText(workout.name);
			holder.leftField.setText(workout.getDateStr());
			holder.rightField.setText(totalTimeDone + "");
			break;
		}

		return convertView;
	}

	public Workout getWorkout(int pos) {
		return workouts.get(pos);
	}

	/**
	 * Splits seconds into hours, minutes and seconds: 3725 gives 01:02:05, and hours are not
	 * capped, so 90000 gives 25:00:00.
	 */
	public String totalTimeStr(int totalTime) {
		int hours, minutes, seconds;
		hours = totalTime / 3600;
		minutes = (totalTime / 60) % 60;
		seconds = totalTime % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public void sortBy(int sortMode, List<Workout> workouts) {
		this.sortMode = sortMode;
		this.workouts = workouts;
		notifyDataSetChanged();
	}
}
