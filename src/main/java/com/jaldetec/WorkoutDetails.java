/*
 * Shows one stored indoor workout and lets the user go back, open its graphs, upload it or delete
 * it. onCreate reads the workoutId extra, checks that the workout exists and hands off to
 * initMain. initMain loads the workout and its exercises and fills the header. It then runs an
 * AsyncTask that loads each exercise's events off the UI thread and adds one summary row per
 * exercise as progress is published. onClick routes the four buttons: upload goes through
 * uploadWorkout, either directly or after REUPLOAD_DIALOG confirms it, and delete always goes
 * through DELETE_DIALOG. mWorkout is set in initMain and is read by the graph, upload and delete
 * actions.
 */
package com.jaldetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jaldetec.controllers.ExerciseController;
import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.ActivityType;
import com.jaldetec.model.Exercise;
import com.jaldetec.model.Workout;
import com.jaldetec.utils.BackgroundWorker;
import com.jaldetec.view.BigInfoDataBox;
import com.lanmelin.R;
import com.lanmelin.SimpleDialogDismiss;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.CheckConnection;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.Graph;

import java.util.List;

import org.json.JSONException;

public class WorkoutDetails extends SportyPalActivity implements View.OnClickListener {
    private static final String TAG = "WorkoutDetails";
    /**
     * Ids for the managed dialogs that onClick requests through safelyShowDialog and
     * onCreateDialog builds; they only need to differ from each other within this activity.
     */
    private final static int DELETE_DIALOG = 1;
    private final static int REUPLOAD_DIALOG = 2;

    /**
     * Database id of the shown workout, read as an int from the "workoutId" extra;
     * WorkoutGraphs.finish casts its long id to int when it sends this extra, matching this getInt
     * read.
     */
    private int workoutId;
    /**
     * Loaded in initMain and shared by the graph, upload and delete actions; a successful upload
     * sets its isSended flag and saves it, so the next upload tap asks for confirmation.
     */
    private Workout mWorkout;
    /**
     * Built once in onCreate and used by the progress callback to inflate one table row per
     * exercise.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only when safelySetContentView reports true; otherwise onCreate
        // does nothing more.
        if (safelySetContentView(R.layout.workout_details_indoor)) {
            inflater = LayoutInflater.from(this);

            Bundle extras = getIntent().getExtras();
            // Bundle.getInt yields 0 when the key is absent, and the existence check below then
            // decides what happens.
            workoutId = extras.getInt("workoutId");

            // A missing workout closes the screen at once, so initMain never runs with a workout
            // that cannot be loaded.
            if (WorkoutsController.workoutExists(workoutId, getBaseContext())) {
                initMain();
            } else {
                Log.e(TAG, "Workout " + workoutId + " does not exist!");
                finish();
            }
        }
    }

    private void initMain() {
        // All four buttons share this activity's onClick, which switches on the view id.
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.uploadBtn).setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);
        findViewById(R.id.graphBtn).setOnClickListener(this);

        final Settings settings = Settings.getInstance();

        LinearLayout exerciseLayout = (LinearLayout) findViewById(R.id.detailsTable);

        mWorkout = WorkoutsController.getWorkoutById(workoutId, getBaseContext());
        // Each exercise in this list becomes one row, in list order; the row index is published as
        // progress and is used to look the exercise up again on the UI thread.
        final List<Exercise> mExercise = ExerciseController.getLocationsByWorkoutId(workoutId, getBaseContext());
        // The first exercise's type supplies the icon for single-exercise workouts, so this line
        // expects the list to hold at least one exercise.
        final ActivityType aType = ActivityType.fromInt(mExercise.get(0).getmActivityType());

        TextView dateTime = (TextView)findViewById(R.id.dateTime);
        dateTime.setText(mWorkout.getDateStr()+"\n"+mWorkout.getTimeStr());

        // A workout with more than one exercise gets the olympic icon; a single exercise shows its
        // own type's small image.
        if (mExercise.size() > 1) {
            ((ImageView) findViewById(R.id.workoutIcon)).setImageResource(R.drawable.olympic);
        } else {
            ((ImageView) findViewById(R.id.workoutIcon)).setImageResource(aType.getSmallImage());
        }

        //prepare display units
        final int msd = settings.getMetricDistance(this);
        // msd selects the unit system: 0 picks the metric distance label and any other value the
        // imperial one, and the same msd indexes the Units arrays for distance conversion, speed
        // and pace below.
        final int distanceUnit = msd == 0 ? R.string.distance_measure_unit : R.string.distance_measure_unit_imperial;
        // The weight label is picked from Units.WEIGHT by the metric-weight setting.
        final String weightUnit = Units.WEIGHT[settings.getMetricWeight(this)];

        // Events load on a worker thread and rows are built on the UI thread. doInBackground
        // publishes each finished index, and onProgressUpdate, which AsyncTask runs on the UI
        // thread, inflates that exercise's row, so rows appear one at a time in list order.
        AsyncTask<Void, Integer, Void> af = new AsyncTask<Void, Integer, Void>() {
            private ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = new ProgressDialog(WorkoutDetails.this);
                pd.setIndeterminate(false);
                // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it
                // after the loop.
                pd.setCancelable(false);
                // The maximum equals the exercise count, so the one-based progress set below
                // reaches full after the last row.
                pd.setMax(mExercise.size());
                pd.setTitle(R.string.Please_wait_string);
                pd.setMessage(getString(R.string.loading_exercises) + "...");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (int j = 0; j < mExercise.size(); j++) {
                    // An exercise's index is published only after its events call returns, so a
                    // row is never built for an exercise that is still loading.
                    ExerciseController.getExerciseEvents(mExercise.get(j), WorkoutDetails.this);
                    publishProgress(j);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                int j = values[0];
                // Progress is one-based: after index 0 the bar shows 1 of mExercise.size(), and
                // after the last index it is full.
                pd.setProgress(j + 1);
                Exercise exercise = mExercise.get(j);
                ActivityType type = ActivityType.fromInt(exercise.getmActivityType());
                final String time = exercise.getTotalTimeStr();
                final String calories = exercise.getCalloriesStr();
                // Distance is multiplied by the msd-indexed factor and formatted to one decimal in
                // the default locale; for example, a product of 5.26 shows as "5.3".
                final String distance = String.format("%.1f", exercise.getDistance() * Units.METER_TO_MILES[msd]);
                final String reps = exercise.getReps() + "";
                final String category = getString(type.getName());
                final String Weights = exercise.getWeights()+"";
                try {
                    // With attachToRoot set to false, the row takes its layout params from
                    // exerciseLayout but joins the table only through the addView at the end,
                    // after every field is set.
                    final View v = inflater.inflate(R.layout.workout_details_table, exerciseLayout, false);
                    // Tags the row with the index of its exercise.
                    v.setTag(j);
                    //Add data to the headline
                    ((TextView) v.findViewById(R.id.dName)).setText(category);
                    ((BigInfoDataBox) v.findViewById(R.id.dTime)).setValue(time);

                    BigInfoDataBox dCalories =  ((BigInfoDataBox) v.findViewById(R.id.dCalories));
                    BigInfoDataBox dDistance = ((BigInfoDataBox) v.findViewById(R.id.dDistance));
                    BigInfoDataBox dReps = ((BigInfoDataBox) v.findViewById(R.id.dReps));
                    BigInfoDataBox dWeights = ((BigInfoDataBox) v.findViewById(R.id.dWeights));

                    // Every box receives a value, and then each box is shown only if the activity
                    // type lists the matching info type; ViewUtils.boolVisibility maps that flag
                    // to a visibility value.
                    dCalories.setValue(calories);
                    dDistance.setValue(distance);
                    dReps.setValue(reps);
                    dWeights.setValue(Weights);

                    //GONE specified exercise data
                    dCalories.setVisibility(ViewUtils.boolVisibility(type.hasInfoType(ActivityType.WorkoutInfoType.CALORIES)));
                    dDistance.setVisibility(ViewUtils.boolVisibility(type.hasInfoType(ActivityType.WorkoutInfoType.DISTANCE)));
                    dReps.setVisibility(ViewUtils.boolVisibility(type.hasInfoType(ActivityType.WorkoutInfoType.REPS)));
                    dWeights.setVisibility(ViewUtils.boolVisibility(type.hasInfoType(ActivityType.WorkoutInfoType.WEIGHTS)));


                    //flip display values
                    final View.OnClickListener flipListener = new View.OnClickListener() {
                        // Casts the tapped view's parent to ViewFlipper, so this listener belongs
                        // only on boxes whose direct parent is a flipper; showNext wraps from the
                        // last child back to the first.
                        @Override
                        public void onClick(View view) {
                            ((ViewFlipper) view.getParent()).showNext();
                        }
                    };

                    // The heart-rate, speed, cadence and strides sections keep their layout
                    // visibility unless the exercise has that data, in which case each one is made
                    // visible and filled.
                    if (exercise.hasHeartrate()) {
                        v.findViewById(R.id.heartRateFlipper).setVisibility(View.VISIBLE);
                        BigInfoDataBox hrAvg = (BigInfoDataBox) v.findViewById(R.id.heartRateAvg);
                        BigInfoDataBox hrMax = (BigInfoDataBox) v.findViewById(R.id.heartRateMax);
                        BigInfoDataBox hrMin = (BigInfoDataBox) v.findViewById(R.id.heartRateMin);

                        hrAvg.setOnClickListener(flipListener);
                        hrMax.setOnClickListener(flipListener);
                        hrMin.setOnClickListener(flipListener);

                        hrAvg.setValue(String.valueOf(exercise.getAverageHeartrate()));
                        hrMax.setValue(String.valueOf(exercise.getMaxHeartrate()));
                        hrMin.setValue(String.valueOf(exercise.getMinHeartrate()));
                    }
                    if (exercise.hasSpeed()) {
                        v.findViewById(R.id.speedFlipper).setVisibility(View.VISIBLE);
                        // Speed data reveals two flippers: one for average speed and pace, and one
                        // for maximum speed and pace.
                        v.findViewById(R.id.maxSpeedFlipper).setVisibility(View.VISIBLE);

                        BigInfoDataBox avgSpeed = (BigInfoDataBox) v.findViewById(R.id.avg_speed);
                        BigInfoDataBox maxSpeed = (BigInfoDataBox) v.findViewById(R.id.max_speed);
                        BigInfoDataBox avgPace = (BigInfoDataBox) v.findViewById(R.id.avg_pace);
                        BigInfoDataBox maxPace = (BigInfoDataBox) v.findViewById(R.id.max_pace);

                        avgSpeed.setOnClickListener(flipListener);
                        avgPace.setOnClickListener(flipListener);
                        maxSpeed.setOnClickListener(flipListener);
                        maxPace.setOnClickListener(flipListener);

                        // The exercise formats its own speed and pace strings for the unit system
                        // given by msd.
                        avgSpeed.setValue(exercise.getAvgSpeedStr(msd));
                        maxSpeed.setValue(exercise.getMaxSpeedStr(msd));
                        avgPace.setValue(exercise.getAvgPaceStr(msd));
                        maxPace.setValue(exercise.getMaxPaceStr(msd));
                        avgSpeed.setUnit(Units.SPEED[msd]);
                        // The max boxes copy the unit just set on the matching average box, so
                        // each pair shows the same unit.
                        maxSpeed.setUnit(avgSpeed.getUnit());
                        avgPace.setUnit(Units.PACE[msd]);
                        maxPace.setUnit(avgPace.getUnit());

                    }
                    if (exercise.hasCadence()) {
                        BigInfoDataBox cadence = (BigInfoDataBox) v.findViewById(R.id.cadence);
                        cadence.setValue(String.valueOf(exercise.getAverageCadence()));
                        cadence.setVisibility(View.VISIBLE);
                        // Revolution cadence is labelled rpm; any other cadence type gets spm.
                        cadence.setUnit(exercise.getCadenceType() == Exercise.CadenceType.REVOLUTIONS ? "rpm" : "spm");
                    }
                    if (exercise.hasStrides()) {
                        BigInfoDataBox strides = (BigInfoDataBox) v.findViewById(R.id.strides);
                        strides.setValue(String.valueOf(exercise.getStrides()));
                        strides.setVisibility(View.VISIBLE);
                    }
                    dDistance.setUnit(distanceUnit);
                    dWeights.setUnit(weightUnit);

                    // The row joins the table only when it is complete; an OutOfMemoryError
                    // anywhere while building it skips this addView, logs the error and closes the
                    // activity.
                    exerciseLayout.addView(v);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Not enough memory to display workout", e);
                    finish();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Closes the progress dialog once the background loop has finished.
                pd.dismiss();
            }
        };

        // The task starts after the header, distanceUnit and weightUnit are ready, because the row
        // builder reads them.
        af.execute();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.graphBtn:
                try {
                    // Graph.checkWorkout decides whether there is anything to plot. If there is,
                    // the workout is handed over through the SelectedWorkout singleton, which
                    // WorkoutGraphs reads in onResume, and only then is the graph activity
                    // started.
                    if (Graph.checkWorkout(mWorkout)) {
                        Intent i = new Intent(this, WorkoutGraphs.class);
                        SelectedWorkout.getInstance().setSelectedWorkout(mWorkout);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, R.string.no_graph, Toast.LENGTH_LONG).show();
                    }
                } catch (OutOfMemoryError e) {
                    // Running out of memory here is only logged, and the screen stays as it is.
                    Log.w(TAG, "Not enough memory to get coordinates for " + mWorkout.id, e);
                }
                break;
            case R.id.uploadBtn:
                try{
                    // Uploading needs connectivity and a registered account. An already-sent
                    // workout (isSended) asks for confirmation through REUPLOAD_DIALOG, while an
                    // unsent one uploads at once.
                    if (CheckConnection.checkInternetConnectivityDialog(this)) {
                        if (Settings.getInstance().getRegistered(this)) {
                            if (mWorkout.isSended) {
                                safelyShowDialog(REUPLOAD_DIALOG);
                            } else {
                                uploadWorkout();
                            }
                        } else {
                            Toast.makeText(getBaseContext(), R.string.not_registered, Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (SQLException e){
                    // A database error from these checks is printed, and the click has no further
                    // effect.
                    e.printStackTrace();
                }
                break;
            case R.id.deleteBtn:
                // Deletion always asks first; the deleting happens in the dialog's yes handler.
                safelyShowDialog(DELETE_DIALOG);
                break;
        }
    }

    /**
     * Hands BackgroundWorker the upload task, WebProvider.uploadIndoor for mWorkout, along with
     * the two outcome callbacks; onComplete casts its result to the ApiResponse that
     * backgroundTask returns.
     */
    private void uploadWorkout() {
        try {

            BackgroundWorker.run(this, R.string.upload_progress_title, new BackgroundWorker.TaskHandler() {
                @Override
                public void onError(Exception e) {
                    Toast.makeText(WorkoutDetails.this, StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.upload_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Object result) {
                    // On success the workout is marked as sent and saved, and result code 1 is set
                    // for the activity that started this one.
                    if (((ApiResponse) result).isOk()) {
                        Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
                        mWorkout.isSended = true;
                        WorkoutsController.updateWorkout(mWorkout, getBaseContext());
                        setResult(1, null);
                    } else {
                        String errorMessage;
                        // Reading the error from the response can throw JSONException; that
                        // exception's message is shown instead, so a failed response still
                        // produces a toast.
                        try {
                            errorMessage = ((ApiResponse) result).getErrorMessage();
                        } catch (JSONException e) {
                            errorMessage = e.getMessage();
                        }
                        Toast.makeText(WorkoutDetails.this, StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.upload_failed, errorMessage), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public ApiResponse backgroundTask() throws Exception {
                    return WebProvider.uploadIndoor(WorkoutDetails.this, mWorkout);
                }
            });
        } catch (OutOfMemoryError e) {
            // If the background task cannot start for lack of memory, the error is logged and a
            // toast is shown.
            Log.e(TAG, "Not enough memory to start background task", e);
            Toast.makeText(this, R.string.no_memory, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the managed dialogs requested through safelyShowDialog; any other id falls through to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog resultDialog;

        switch (id) {
            case DELETE_DIALOG:
                resultDialog = new AlertDialog.Builder(WorkoutDetails.this)
                        .setTitle(R.string.delete_workout_string)
                        .setMessage(R.string.deleteWorkout)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes off the UI thread behind a cancelable spinner.
                                // Cancelling the spinner sets result 1 and finishes the activity
                                // at once, while the delete keeps running.
                                AsyncTask<Workout, Void, Void> deleteTask = new AsyncTask<Workout, Void, Void>() {
                                    private ProgressDialog dialog;

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        this.dialog = new ProgressDialog(WorkoutDetails.this);
                                        this.dialog.setTitle(R.string.Please_wait_string);
                                        this.dialog.setMessage(getText(R.string.deleting_workout));
                                        this.dialog.setIndeterminate(true);
                                        this.dialog.setCancelable(true);
                                        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                setResult(1, null);
                                                finish();
                                            }
                                        });
                                        this.dialog.show();
                                    }

                                    @Override
                                    protected final Void doInBackground(Workout... params) {
                                        WorkoutsController.deleteWorkout(params[0], WorkoutDetails.this);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        // Result 1 is set in every case. The spinner is dismissed
                                        // and the activity finished only if it is not already
                                        // finishing, as it is after a cancel, and a failed dismiss
                                        // is only logged.
                                        setResult(1, null);
                                        if (!isFinishing()) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                Log.w(TAG, "Unable to dismiss delete workout dialog", e);
                                            }
                                            finish();
                                        }
                                    }
                                };

                                // The workout is passed as the task parameter and arrives in
                                // doInBackground as params[0].
                                deleteTask.execute(mWorkout);
                            }
                        }).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
                break;
            case REUPLOAD_DIALOG:
                resultDialog = new AlertDialog.Builder(WorkoutDetails.this)
                        .setTitle(R.string.reuploadWorkout)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming the re-upload takes the same path as a first upload.
                                uploadWorkout();
                            }
                        }).setNegativeButton(R.string.no, new SimpleDialogDismiss())
                        .create();
                break;
            default:
                resultDialog = super.onCreateDialog(id);
        }
        return resultDialog;
    }
}
