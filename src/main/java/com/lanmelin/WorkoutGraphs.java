package com.lanmelin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.Graph;

/**
 * Speed, altitude, heart rate and cadence graphs of the workout held in SelectedWorkout. The heart
 * rate and cadence graphs are hidden when the workout has no such data. Tapping a graph opens it
 * full screen in WorkoutGraphVertical.
 */
public class WorkoutGraphs extends SportyPalActivity implements View.OnClickListener {
	private Graph[] view;
	/** The ID of the loaded workout; 0 until one has loaded. */
	private long workout_id;
	private Workout workout;

	private static final int PROGRESS_DIALOG = 0;
	private static final int CODE_GRAPH = 1;

	private static final int MSG_OK = 0;
	private static final int MSG_FAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!safelySetContentView(R.layout.graphs_holder)) return;

		// In the order of WorkoutGraphVertical, whose "type" extra is the index here.
		view = new Graph[]{(Graph) findViewById(R.id.graph1)
				, (Graph) findViewById(R.id.graph2)
				, (Graph) findViewById(R.id.graph3)
				, (Graph) findViewById(R.id.graph4)};
		for (Graph graph : view) {
			graph.setOnClickListener(this);
		}
		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == PROGRESS_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setTitle(R.string.loading_progress_title);
			progressDialog.setMessage(getString(R.string.loading_graph_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SelectedWorkout selectedWorkout = SelectedWorkout.getInstance();
		if (selectedWorkout.workout == null) {
			// nothing selected: no graphs to show
			finish();
		} else if (selectedWorkout.workout.getID() != workout_id && !isFinishing()) {
			safelyShowDialog(PROGRESS_DIALOG);
			new Thread(mLoadGraph).start();
		}
	}

	/** Loads the location data for the graphs in a background thread. */
	private final Runnable mLoadGraph = new Runnable() {
		@Override
		public void run() {
			try {
				loadGraph();
				loadingHandler.sendEmptyMessage(MSG_OK);
			} catch (DataRetrievalException e) {
				Log.e("WorkoutGraphs", "Could not retrieve location data for workout " + workout_id, e);
				loadingHandler.sendEmptyMessage(MSG_FAIL);
			}
		}

		private void loadGraph() throws DataRetrievalException {
			workout = (Workout) SelectedWorkout.getInstance().workout;
			workout_id = workout.id;
			workout.loadLocations(WorkoutGraphs.this);
			for (Graph graph : view) {
				graph.initGraph(workout);
			}
		}
	};

	private final Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			safelyDismissDialog(PROGRESS_DIALOG);
			if (msg.what == MSG_OK) {
				findViewById(R.id.graphHolder3).setVisibility(
						workout.hasHeartrate(WorkoutGraphs.this, true) ? View.VISIBLE : View.GONE);
				findViewById(R.id.graphHolder4).setVisibility(
						workout.hasCadence(WorkoutGraphs.this) ? View.VISIBLE : View.GONE);
				for (View v : view) {
					v.invalidate();
				}
			} else {
				// no location data to draw
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
			return;
		}
		for (int i = 0; i < view.length; i++) {
			if (v == view[i]) {
				Intent intent = new Intent(this, WorkoutGraphVertical.class);
				intent.putExtra(WorkoutGraphVertical.EXTRAS_KEY_TYPE_INT, i);
				startActivityForResult(intent, CODE_GRAPH);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_GRAPH) {
			// Back from the full screen graph, whose finish restores the language too.
			Settings.restoreLanguage(this);
		}
	}
}
