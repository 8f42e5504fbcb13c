/*
 * Fills a twelve-row list, one month's statistics per row, from a YearCollection of
 * QuarterViewModel. getView inflates a row layout once and caches its widgets in a ViewHolder
 * stored as the view's tag. When the list hands back a recycled view, getView reuses that holder.
 * Each row shows the month name on a green progress bar, the workout count, and the distance with
 * a km or mi suffix chosen from Settings.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.model.YearCollection;
import com.lanmelin.view.TextBar;

public class QuarterMonthAdapter extends BaseAdapter {

	private static final String TAG = "QuarterMonthAdapter";
	/**
	 * Kept to build fallback views and to read the distance-unit setting.
	 */
	private final Context cntx;
	private final LayoutInflater mInflater;
	private final YearCollection<QuarterViewModel> qvm;
	/**
	 * Its height picks the text size of the month label in getView.
	 */
	private final Display display;
	
	/**
	 * Cached widget lookups for one row, attached to the row view as its tag.
	 */
	static private class ViewHolder {
		private TextBar month;
		private TextView numberOfWorkouts;
		private TextView distance;
	}
	
	public QuarterMonthAdapter(Context context, YearCollection<QuarterViewModel> qvm) {
		cntx = context;
		mInflater = LayoutInflater.from(context);
		this.qvm = qvm;
		this.display = ((WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	@Override
	public int getCount() {
		// The row count is always twelve, one per month, whatever the collection holds.
		return 12;
	}

	@Override
	public Object getItem(int position) {
		return qvm.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Settings s = Settings.getInstance();
		if (convertView == null) {
			try {
				convertView = mInflater.inflate(R.layout.quarter_month_list_item, null);
				try{
					holder = new ViewHolder();
					holder.month = (TextBar) convertView.findViewById(R.id.month);
					holder.month.setProgressDrawable(convertView.getContext().getResources().getDrawable(R.drawable.progress_bar_green));
					holder.numberOfWorkouts = (TextView) convertView.findViewById(R.id.numberOfWorkouts);
					holder.distance = (TextView) convertView.findViewById(R.id.distance);
					convertView.setTag(holder);
				}
				catch (NoClassDefFoundError e) {
					 Log.e(TAG, "Can't initialize view holder for quarter list", e);
					 holder = null;
				}
			}
			catch (OutOfMemoryError e) {
				// When inflation runs out of memory, an empty plain View stands in for the row and
				// no holder is attached.
				Log.e(TAG, "Can't inflate item view", e);
				// @TODO make custom TextView that prints explaining message that OOM has occured
				convertView = new View(cntx);
				holder = null;
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null) {
			if (holder.month != null) {
				QuarterViewModel currentModel = qvm.get(position);
				if (currentModel != null) {
					holder.month.setText(currentModel.month);
					// The percentage is a double cast to int, so 57.9 shows as 57.
					holder.month.setProgress((int)currentModel.progress);
					// Screens at least 320 pixels tall get text size 20, and smaller screens get
					// 5.
					if (display.getHeight() >= 320) {
						holder.month.setTextSize(20);
					}  else {
						holder.month.setTextSize(5);
					}
					holder.numberOfWorkouts.setText(Integer.toString(currentModel.numberOfWorkouts));

					// A setting of 0 selects kilometres and any other value selects miles. The
					// figure keeps one decimal, so 12.34 becomes "12.3km".
					if (s.getMetricDistance(cntx) == 0) {
						holder.distance.setText(String.format("%.1f", currentModel.distance) + "km");
					} else {
						holder.distance.setText(String.format("%.1f", currentModel.distance) + "mi");
					}
				}
				else {
					Log.e(TAG, "QVM at " + position + " was null");
				}
			} else {
				Log.e(TAG, "ViewHolder seems to be empty?");
			}
		}
		return convertView;
	}
}
