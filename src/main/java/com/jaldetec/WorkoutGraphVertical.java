/*
 * Shows one graph of the workout held in SelectedWorkout, opened from WorkoutGraphs with a "type"
 * extra. onCreate advances the ViewAnimator to the requested child. onResume starts a loader
 * thread when the selected workout's id differs from the last one loaded. That thread loads the
 * exercises, initialises the graph and messages loadingHandler, which on the UI thread dismisses
 * the progress dialog and redraws the displayed child. finish calls Settings.restoreLanguage
 * before closing.
 */
package com.jaldetec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ViewAnimator;

import com.jaldetec.model.Workout;
import com.lanmelin.R;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.view.Graph;

public class WorkoutGraphVertical extends SportyPalActivity {
    /**
     * Id of the last workout loaded; it starts at 0 and is set on the loader thread, so onResume
     * keeps reloading until a load has run for the current selection.
     */
    private long workout_id;
    private ViewAnimator va;
    private Graph[] view;
    private final static int PROGRESS_DIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (safelySetContentView(R.layout.graph_view)) {
            va = (ViewAnimator) findViewById(R.id.va);
            view = new Graph[1];
            view[0] = (Graph) findViewById(R.id.graph3);
            int graphType = getIntent().getIntExtra("type", 2);

            // showNext is called "type" times starting from the first child; the default value and
            // the 2 that WorkoutGraphs sends both land on the third child.
            for (int i = 0; i < graphType; i++) {
                va.showNext();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(WorkoutGraphVertical.this);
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
            Workout workout = (Workout) SelectedWorkout.getInstance().workout;
            workout_id = workout.id;
            workout.loadExercises(WorkoutGraphVertical.this);

            view[0].initGraph(workout);
        }
    };

    /**
     * The handler is created during construction on the UI thread, so handleMessage runs there
     * even though the message is sent from the loader thread.
     */
    private final Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            safelyDismissDialog(PROGRESS_DIALOG);
            va.getChildAt(va.getDisplayedChild()).invalidate();
        }
    };

    protected void onResume() {
        super.onResume();

        SelectedWorkout workout = SelectedWorkout.getInstance();
        if (workout != null && workout.workout != null && workout.workout.getID() != workout_id) {
            safelyShowDialog(PROGRESS_DIALOG);
            new Thread(mLoadGraph).start();
        }
    }

    @Override
    public void finish() {
        Settings.restoreLanguage(this);
        super.finish();
    }
}
