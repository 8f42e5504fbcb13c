/*
 * Shows the graphs for the workout held in SelectedWorkout, which WorkoutDetails fills before
 * starting this screen. onResume starts a loader thread when that workout's id differs from the
 * last one loaded. The thread loads the exercises and initialises each graph, and then
 * loadingHandler, on the UI thread, removes the progress dialog, reveals graph3 when the workout
 * has heart-rate data and redraws the graphs. Tapping graph3 opens WorkoutGraphVertical, and
 * finish returns to WorkoutDetails for the same workout id.
 */
package com.jaldetec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jaldetec.model.Workout;
import com.lanmelin.R;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.view.Graph;

public class WorkoutGraphs extends SportyPalActivity implements View.OnClickListener {
    private Graph[] view;
    /**
     * Id of the last loaded workout, starting at 0; onResume compares it with the current
     * selection, and finish sends it back to WorkoutDetails.
     */
    private long workout_id;
    private Workout workout;

    private static final int PROGRESS_DIALOG = 0;
    private static final int CODE_GRAPH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (safelySetContentView(R.layout.workout_graphs)) {
            // Hide unused graphs
            findViewById(R.id.graphHolder1).setVisibility(View.GONE);
            findViewById(R.id.graphHolder2).setVisibility(View.GONE);

            // All three graphs are kept and initialised even though the first two holders are
            // hidden; only graph3 opens the vertical view.
            view = new Graph[3];
            view[0] = (Graph) findViewById(R.id.graph1);
            view[1] = (Graph) findViewById(R.id.graph2);
            view[2] = (Graph) findViewById(R.id.graph3);
            view[2].setOnClickListener(this);
            // The layout may lack backBtn, so its listener is set only when the view exists.
            if (findViewById(R.id.backBtn) != null) {
                findViewById(R.id.backBtn).setOnClickListener(this);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(WorkoutGraphs.this);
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

    private final Runnable mLoadGraph = new Runnable() {
        @Override
        public void run() {
            loadGraph();
            loadingHandler.sendEmptyMessage(0);
        }

        private void loadGraph() {
            workout_id = SelectedWorkout.getInstance().workout.getID();
            workout = (Workout) SelectedWorkout.getInstance().workout;
            workout.loadExercises(WorkoutGraphs.this);
            for (Graph v : view) {
                if (v != null) {
                    v.initGraph(workout);
                }
            }
        }
    };

    private final Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // removeDialog drops the managed dialog, so the next load builds a fresh one.
            WorkoutGraphs.this.removeDialog(PROGRESS_DIALOG);
            if (view[2] != null) {

                // graph3 becomes visible only when the loaded workout has heart-rate data.
                if (workout.hasHeartrate(WorkoutGraphs.this, true)) {
                    view[2].setVisibility(View.VISIBLE);
                }

                for (View v : view) {
                    v.invalidate();
                }

            }
        }
    };

    protected void onResume() {
        super.onResume();
        Workout w = (Workout) SelectedWorkout.getInstance().workout;
        if (w != null) {
            // The graphs reload only when the selection has changed, so returning from the
            // vertical view does not load the same workout again.
            if (w.id != workout_id) {
                safelyShowDialog(PROGRESS_DIALOG);
                new Thread(mLoadGraph).start();
            }
        } else {
            //if we get here then something went wrong
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.graph3: {
                Intent i = new Intent(this, WorkoutGraphVertical.class);
                i.putExtra("type", 2);
                startActivityForResult(i, CODE_GRAPH);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_GRAPH) {
            // Settings.restoreLanguage runs again when the vertical graph screen returns.
            Settings.restoreLanguage(this);
        }
    }

    @Override
    public void finish() {
        // Return to the workout detail activity, starting it
        // only if it is not already running.
        Intent i = new Intent(this, WorkoutDetails.class);
        // The long id is cast to int because WorkoutDetails reads it with getInt;
        // startActivityIfNeeded is given request code 2.
        i.putExtra("workoutId", (int) workout_id);
        this.startActivityIfNeeded(i, 2);
        super.finish();
    }
}
