package com.lanmelin.controllers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Track;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for the list of saved tracks: each row shows the track's picture, its name and its
 * distance in the unit chosen in the Settings.
 */
public class TrackWorkoutsListAdapter extends BaseAdapter {

	private static final String TAG = "TrackWorkoutsListAdapter";
	private final LayoutInflater mInflater;
	private List<Track> tracks;
	private final Context cntx;

	public TrackWorkoutsListAdapter(@NotNull Context context, @NotNull List<Track> tracks) {
		super();
		cntx = context;
		mInflater = LayoutInflater.from(context);
		// The list is kept as given, and getView reads it on every call.
		this.tracks = tracks;
	}

	@Override
	public int getCount() {
		return tracks.size();
	}

	@Override
	public Track getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return tracks.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.track_details_list, null);
			holder = new ViewHolder();
			holder.trackImage = (ImageView) convertView.findViewById(R.id.trackImage);
			holder.upField = (TextView) convertView.findViewById(R.id.upField);
			holder.downField = (TextView) convertView.findViewById(R.id.downField);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Track track = tracks.get(position);
		try {
			holder.trackImage.setImageDrawable(track.getImage(cntx));
		} catch (IOException e) {
			// No picture was stored for this track; clears one a recycled row may still show.
			Log.w(TAG, "No image for track " + track.id, e);
			holder.trackImage.setImageDrawable(null);
		}

		int metric = Settings.getInstance().getMetricDistance(cntx);
		holder.upField.setText(track.getName());
		holder.downField.setText(new DecimalFormat("#.##").format(track.getDistance(metric)) + " " + track.getDistanceUnit(metric));
		return convertView;
	}

	/**
	 * Shows the given list, for example the same tracks sorted anew.
	 */
	public void setTracks(@NotNull List<Track> tracks) {
		this.tracks = tracks;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		private ImageView trackImage;
		private TextView upField; // The track's name
		private TextView downField; // The track's distance
	}
}
