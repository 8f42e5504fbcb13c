/*
 * Feeds a month's workouts into a list view, one row per workout, reusing recycled rows through a
 * ViewHolder kept in each row's tag. The current sort criterion decides which value fills the
 * large main field; the other two values go into the left and right fields. sortBy replaces both
 * the list and the criterion together and asks the view to redraw. Distances are formatted with
 * the metric-or-imperial choice from Settings.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.model.IActivityType;
import com.galberia.model.IWorkout;
import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for the list displayed when showing workouts for a selected month.
 */
public class MonthWorkoutsListAdapter extends BaseAdapter {

	private static final String TAG = "MonthWorkoutsListAdapter";
	private final LayoutInflater mInflater;
	/**
	 * Rows are laid out for distance sorting until sortBy is called.
	 */
	private WorkoutsController.WorkoutsComparator.Criterion sortMode = WorkoutsController.WorkoutsComparator.Criterion.DISTANCE;
	private List<Workout> workouts;
    private final Context cntx;
	
	public MonthWorkoutsListAdapter(@NotNull Context context, @NotNull  List<Workout> workouts) {
		super();
        cntx = context;
		mInflater = LayoutInflater.from(context);
		this.workouts = workouts;
	}

	@Override
	public int getCount() {
		return workouts.size();
	}

	@Override
	public IWorkout getItem(int position) {
		return workouts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the workout's own ID as the row ID, so IDs follow the workout when the list is
		// reordered.
		return workouts.get(position).getID();
	}

	@Override
	public View getView(int position, View myConvertView, ViewGroup parent) {
		ViewHolder holder;
		View convertView = null;
		try {
			// A null convertView means no recycled row exists, so a new row is inflated and its
			// child views are looked up once and stored in the tag. A recycled row reuses that
			// stored holder.
			if (myConvertView == null) {
				convertView = mInflater.inflate(R.layout.month_workout_list_details,
						null);
				holder = new ViewHolder();
				holder.uploaded = (ImageView) convertView.findViewById(R.id.uploaded);
				holder.workoutType = (ImageView) convertView.findViewById(R.id.workoutType);
				holder.mainField = (TextView) convertView.findViewById(R.id.mainField);
				holder.leftField = (TextView) convertView.findViewById(R.id.leftField);
				holder.rightField = (TextView) convertView.findViewById(R.id.rightField);
				convertView.setTag(holder);
			} else {
				convertView = myConvertView;
				holder = (ViewHolder) convertView.getTag();
			}
		} catch (InflateException e) {
            Log.e(TAG, "Unable to inflate month view at " + position, e);
			return convertView;
		}

		Workout workout = workouts.get(position);
		IActivityType activityType = workout.getActivityType();

		// Workout type icon
		if (activityType != null) {
			try {
				// The holder or its icon view can still be missing here, for example when a
				// recycled row has no ViewHolder tag, so the icon view is looked up on demand.
				if (holder == null) holder = new ViewHolder();
				if (holder.workoutType == null && convertView != null) {
					holder.workoutType = (ImageView) convertView.findViewById(R.id.workoutType);
				}

				if (holder.workoutType != null) {
					holder.workoutType.setImageResource(activityType.getLargeIconResource(cntx));
				} else {
					Log.e(TAG, "Could not set workout type image, probably because the month view wasn't inflated");
				}
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Not enough memory to set activity icon for workout " + workout.getID() + " in list", e);
			}
		}

		// When the workout has no activity type, the holder is not rebuilt above and may still be
		// null; in that case the row is returned without any content being set.
		if (holder != null) {
			// Upload indicator
			if (workout.isSended) {
				try {
					holder.uploaded.setImageResource(R.drawable.upload_white);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Not enough memory to show uploaded icon for workout " + workout.getID() + " in list", e);
				}
			} else {
                // Clears the icon explicitly, because a recycled row may still show the upload
                // icon of the workout it held before.
                holder.uploaded.setImageBitmap(null);
			}

			/*
			Main, left and right fields depending on the current sort mode.
			Distances are shown in the unit chosen in the Settings.
			*/
			switch (sortMode) {
				// Whichever criterion is active fills mainField. For DATE, for example, the row
				// shows the date large, "distance unit" on the left and total time on the right. A
				// criterion with no case here leaves the texts from the recycled row unchanged.
				case DATE: {
					holder.mainField.setText(workout.getDateStr());
					holder.leftField.setText(workout.getDistanceStr(Settings.getInstance().getMetricDistance(cntx)) + " " + workout.getDistanceUnit(Settings.getInstance().getMetricDistance(cntx)));
					holder.rightField.setText(workout.getTotalTimeStr());
					break;
				}
				case DISTANCE: {
					holder.mainField.setText(workout.getDistanceStr(Settings.getInstance().getMetricDistance(cntx)) + " " + workout.getDistanceUnit(Settings.getInstance().getMetricDistance(cntx)));
					holder.leftField.setText(workout.getDateStr());
					holder.rightField.setText(workout.getTotalTimeStr());
					break;
				}
				case TIME: {
					holder.mainField.setText(workout.getTotalTimeStr());
					holder.leftField.setText(workout.getDistanceStr(Settings.getInstance().getMetricDistance(cntx)) + " " + workout.getDistanceUnit(Settings.getInstance().getMetricDistance(cntx)));
					holder.rightField.setText(workout.getDateStr());
					break;
				}
				case CALORIES: {
					holder.mainField.setText(workout.getCalloriesStr() + "  kcal");
					holder.leftField.setText(workout.getDistanceStr(Settings.getInstance().getMetricDistance(cntx)) + " " + workout.getDistanceUnit(Settings.getInstance().getMetricDistance(cntx)));
					holder.rightField.setText(workout.getDateStr());
					break;
				}
			}
		} else {
			Log.e(TAG, "No holder reference, can't set up view");
		}
		return convertView;
	}
	
	public Workout getWorkout(int pos) {
		return workouts.get(pos);
	}

	/**
	 * sortedWorkouts becomes the adapter's list directly, so the caller must pass a list already
	 * ordered for sortMode; this method does not sort.
	 */
	public void sortBy(@NotNull WorkoutsController.WorkoutsComparator.Criterion sortMode, List<Workout> sortedWorkouts) {
		this.sortMode = sortMode;
		this.workouts = sortedWorkouts;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		private ImageView uploaded;
		private ImageView workoutType;
		private TextView mainField; // The biggest field. The sort criterion will always be here
		private TextView leftField; // The field to the left
		private TextView rightField; // The field to the right
    }
}
