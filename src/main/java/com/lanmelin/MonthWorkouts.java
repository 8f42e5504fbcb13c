/*
 * Shows the workouts of one month, or of all time, in a list with summary totals, and lets the
 * user sort, delete, export to GPX and upload them. Taps on the tabs and the month arrows update
 * the static CURRENT_MONTH and MODE and then call onMonthChanged. That method fills the totals
 * from QuarterViewController on the UI thread, loads the workout list from WorkoutsController on a
 * worker thread, and installs a new adapter back on the UI thread. A long press stores
 * mSelectedWorkout and opens a menu whose choices lead to the managed dialogs built in
 * onCreateDialog or to uploads. Each upload runs off the UI thread through uploadWorkout, which
 * records uploadOK and lastErrorMessage and then signals uploadHandler to report the outcome and
 * reload the list.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.MonthWorkoutsListAdapter;
import com.lanmelin.controllers.QuarterViewController;
import com.lanmelin.controllers.Version;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.controllers.XMLController;
import com.lanmelin.model.MonthYear;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.model.web.UploadResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.GPXExporter;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.view.MonthViewDataOverall;
import com.lanmelin.view.NewVersionDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the click, item-click and long-click listener for its own views, so the routing
 * happens in onClick, onItemClick and onItemLongClick by view id or list position.
 */
public class MonthWorkouts extends SyncActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    
    private static final String TAG = "MonthWorkouts";
    
    /**
     * These option indices must match the order in which createMenuDialog fills its options array
     * (delete, export, upload, upload all), because the menu listener switches on the clicked
     * position.
     */
    private static final int EXPORT_GPX_OPTION = 1;
    private static final int UPLOAD_OPTION = 2;
    private static final int UPLOAD_ALL_OPTION = 3;
    private static final int DELETE_OPTION = 0;
    
    /**
     * Static, so the month being viewed is shared by every instance and outlives the activity;
     * onCreate overwrites it from the intent extras each time.
     */
    private static MonthYear CURRENT_MONTH;
    
    private static final int MONTH = 0;
    private static final int ALL = 1;
    /**
     * Static like CURRENT_MONTH; onCreate resets it to MONTH, and the list-loading thread in
     * onMonthChanged reads it when it runs, not when it is started.
     */
    private static int MODE = MONTH;
    
    /**
     * Ids passed to safelyShowDialog and switched on in onCreateDialog; each must be distinct so
     * the right managed dialog is built.
     */
    private static final int SORT_DIALOG = 0;
    private static final int DELETE_DIALOG = 1;
    private static final int UPLOAD_PROGRESS_DIALOG = 2;
    private static final int REUPLOAD_DIALOG = 4;
    private static final int NEW_VERSION_DIALOG = 11;
    
    /**
     * Request code for the details screen; onActivityResult uses it to reload the list when that
     * screen returns result code 1.
     */
    private static final int WORKOUT_DETAILS_CODE = 3;
    
    private MonthWorkoutsListAdapter listAdapter;
    private ListView mListView;
    private View prevButton;
    private View nextButton;
    
    private MonthViewDataOverall numberOfWorkouts, distance, totalWorkoutTime, calories;
    /**
     * Holds the list last loaded by onMonthChanged; it stays null until the first load finishes,
     * which is why sorting checks it first.
     */
    private List<Workout> workouts;
    /**
     * Localized month names, indexed from 0, so a 1-based MonthYear month needs one subtracted
     * before lookup.
     */
    private String[] months;
    
    /**
     * Set on every long press and read later by the menu, delete, upload and reupload handlers, so
     * all of them act on the last workout pressed.
     */
    private Workout mSelectedWorkout;
    
    private ProgressDialog mUploadProgress;
    /**
     * Written by uploadWorkout on a background thread and read by uploadHandler on the UI thread
     * after the message arrives.
     */
    private boolean uploadOK;
    private static String lastErrorMessage;
    /**
     * Set by the cancel listener of the upload-all progress dialog and polled by the background
     * loop after each workout, so cancelling stops only before the next workout and never aborts
     * one in progress.
     */
    private boolean uploadBreaker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before content is set, so this call must stay
        // ahead of safelySetContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Everything below runs only when safelySetContentView returns true; otherwise the
        // activity is left without listeners or data.
        if (safelySetContentView(R.layout.month_workouts)) {

            Bundle bundle = getIntent().getExtras();
            months = getResources().getStringArray(R.array.months);
            // The extra month is 0-based like Calendar.MONTH, while MonthYear is 1-based, hence
            // the +1; for example, an extra of 0 with year 2023 gives January 2023. A missing year
            // falls back to the current year.
            CURRENT_MONTH = new MonthYear(bundle.getInt("current_month") + 1, bundle.getInt("current_year", Calendar.getInstance().get(Calendar.YEAR)));
            
            numberOfWorkouts = (MonthViewDataOverall) findViewById(R.id.noOfWorkouts);
            distance = (MonthViewDataOverall) findViewById(R.id.distance);
            totalWorkoutTime = (MonthViewDataOverall) findViewById(R.id.totalWorkoutTime);
            calories = (MonthViewDataOverall) findViewById(R.id.calories);
            
            // findViewById returns null when a view is missing from the layout, so any missing
            // view here ends in the NullPointerException handler, which reports the error and
            // closes the screen.
            try {
                findViewById(R.id.monthTab).setOnClickListener(this);
                findViewById(R.id.allTab).setOnClickListener(this);
                findViewById(R.id.backBtn).setOnClickListener(this);
                findViewById(R.id.sortBtn).setOnClickListener(this);
                nextButton = findViewById(R.id.next_month);
                nextButton.setOnClickListener(this);
                prevButton = findViewById(R.id.prev_month);
                prevButton.setOnClickListener(this);
                ((TextView) findViewById(R.id.allTab)).setTextColor(Color.GRAY);
                
                mListView = (ListView) findViewById(R.id.workouts_list);
                mListView.setOnItemClickListener(this);
                mListView.setOnItemLongClickListener(this);
                
                // Resets the static mode so a new screen always opens on the month tab, even if a
                // previous instance left it on ALL.
                MODE = 0;
                onMonthChanged(CURRENT_MONTH);
                
            } catch (NullPointerException e) {
                Toast.makeText(this, R.string.error_displaying_screen, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Mysterious NullPointerException. View not loaded?", e);
                finish();
            }
        }
        
    }
    
    /**
     * Builds the long-press menu for mSelectedWorkout. Delete and export are always offered;
     * upload is added for registered users, and "upload all" is added only when the registered
     * user has at least one workout in the current list whose isSended is false. For example, a
     * registered user with three unsent workouts gets four options, the last reading "upload all
     * (3)", while an unregistered user gets only two.
     */
    private AlertDialog createMenuDialog() {
        final Settings settings = Settings.getInstance();
        
        int numberOfOptions = 2;
        
        final int fCounter;
        int counter = 0;
        
        if (settings.getRegistered(MonthWorkouts.this)) {
            numberOfOptions++;
            // Counts the unsent workouts in the whole loaded list, not just the selected one; this
            // count labels the menu item and sizes the upload-all progress bar.
            for (Workout w : workouts) {
                if (!w.isSended) {
                    counter++;
                }
            }
            if (counter > 0) {
                numberOfOptions++;
            }
        }
        
        // Copied into a final local so the anonymous listeners below can capture it.
        fCounter = counter;
        final String[] options = new String[numberOfOptions];
        
        for (int i = 0; i < numberOfOptions; i++) {
            switch (i) {
                case 0:
                    options[i] = getString(R.string.delete);
                    break;
                case 1:
                    options[i] = getString(R.string.export_gpx);
                    break;
                case 2:
                    options[i] = getString(R.string.upload);
                    break;
                case 3:
                    options[i] = getString(R.string.upload_all_unuploaded, counter);
                    break;
                default:
                    // NOOP
                    break;
            }
        }
        
        final AlertDialog dialog = new AlertDialog.Builder(MonthWorkouts.this).setItems(options, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                
                    case DELETE_OPTION:
                        safelyShowDialog(DELETE_DIALOG);
                        break;
                    case EXPORT_GPX_OPTION:
                        try {
                            // Heart-rate data is loaded onto the workout before export so the GPX
                            // output can include it.
                            mSelectedWorkout.loadHeartrate(MonthWorkouts.this);
                            GPXExporter.export(MonthWorkouts.this, mSelectedWorkout);
                        } catch (DataRetrievalException e) {
                            Log.e(TAG, "Could not export workout " + mSelectedWorkout.id + " to GPX", e);
                            Toast.makeText(MonthWorkouts.this,
                                    StringUtils.errorMessageFormat(MonthWorkouts.this, R.string.could_not_export, e.getCause().getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case UPLOAD_OPTION:
                        
                        // Registration is checked again at click time, because the menu offers the
                        // upload option only when it was registered at build time.
                        if (Settings.getInstance().getRegistered(MonthWorkouts.this)) {
                            // Already-sent workouts go through a confirmation dialog before being
                            // sent again; unsent ones start uploading straight away.
                            if (mSelectedWorkout.isSended) {
                                safelyShowDialog(REUPLOAD_DIALOG);
                            } else {
                                startUpload();
                            }
                        } else {
                            Toast.makeText(MonthWorkouts.this,
                                    R.string.not_registered,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    
                    case UPLOAD_ALL_OPTION:
                        // Asks for confirmation, choosing the singular text when exactly one
                        // workout is pending and the counted text otherwise.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MonthWorkouts.this)
                                .setTitle(R.string.upload)
                                .setMessage(fCounter > 1 ? getString(R.string.upload_x_unuploaded, fCounter) :
                                        getString(R.string.upload_1_unuploaded))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A horizontal progress dialog is created for each run;
                                        // cancelling it only raises uploadBreaker.
                                        final ProgressDialog progressDialog = new ProgressDialog(MonthWorkouts.this);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setTitle(R.string.upload_progress_title);
                                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                uploadBreaker = true;
                                            }
                                        });
                                        new AsyncTask<Void, Integer, Void>() {
                                            
                                            @Override
                                            protected void onPreExecute() {
                                                // Clears any earlier cancel before the loop starts,
                                                // on the UI thread before doInBackground runs.
                                                uploadBreaker = false;
                                                progressDialog.setMax(fCounter);
                                                progressDialog.show();
                                            }
                                            
                                            @Override
                                            protected void onProgressUpdate(Integer... values) {
                                                progressDialog.setProgress(values[0]);
                                            }
                                            
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                // Walks the whole loaded list and uploads only the
                                                // unsent workouts. Progress advances once for every
                                                // listed workout, and the cancel flag is checked
                                                // after each one.
                                                int progress = 0;
                                                publishProgress(progress);
                                                for (Workout w : workouts) {
                                                    if (!w.isSended) {
                                                        // uploadWorkout is synchronous here and ends by
                                                        // messaging uploadHandler, so each upload in the
                                                        // batch produces its own toast and list reload.
                                                        uploadWorkout(w);
                                                    }
                                                    publishProgress(++progress);
                                                    if (uploadBreaker) {
                                                        break;
                                                    }
                                                }
                                                return (null);
                                            }
                                            
                                            @Override
                                            protected void onPostExecute(Void result) {
                                                progressDialog.dismiss();
                                            }
                                        }.execute();
                                        
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.show();
                        break;
                    default:
                        // NOOP
                        break;
                }
                // Dismisses the menu whichever option was chosen; the follow-up dialogs are
                // separate windows.
                dialog.dismiss();
            }
        }).create();
        return (dialog);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.backBtn:
                finish();
                break;
            
            case R.id.monthTab:
                try {
                    // Swapping the tab background loads a drawable, which can run out of memory;
                    // that error is only logged, and the mode then stays as it was.
                    findViewById(R.id.workoutList).setBackgroundResource(R.drawable.month_months);
                    ((TextView) findViewById(R.id.monthTab)).setTextColor(Color.WHITE);
                    ((TextView) findViewById(R.id.allTab)).setTextColor(Color.GRAY);
                    // The mode must be set before onMonthChanged, which chooses between month and
                    // overall data based on it.
                    MODE = MONTH;
                    onMonthChanged(CURRENT_MONTH);
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Ran out of memory while clicking the month tab", e);
                    break;
                }
            
            case R.id.allTab:
                try {
                    findViewById(R.id.workoutList).setBackgroundResource(R.drawable.month_all);
                    ((TextView) findViewById(R.id.allTab)).setTextColor(Color.WHITE);
                    ((TextView) findViewById(R.id.monthTab)).setTextColor(Color.GRAY);
                    MODE = ALL;
                    onMonthChanged(CURRENT_MONTH);
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Ran out of memory while clicking the all tab", e);
                    break;
                }
            
            case R.id.prev_month:
                // Steps back only while the viewed month is later than the earliest month
                // QuarterViewController reports; at that limit a toast is shown instead.
                if (CURRENT_MONTH.compareTo(QuarterViewController.getMinimumMonth()) > 0) {
                    CURRENT_MONTH = CURRENT_MONTH.previous();
                    onMonthChanged(CURRENT_MONTH);
                } else {
                    safeToast(R.string.no_workouts_in_previous_month, Toast.LENGTH_SHORT);
                }
                break;
            
            case R.id.next_month:
                // Steps forward only while the viewed month is before the current calendar month.
                // For example, viewing March while today is in March compares as 0, so the toast
                // is shown.
                if (CURRENT_MONTH.compareTo(new MonthYear(Calendar.getInstance())) < 0) {
                    CURRENT_MONTH = CURRENT_MONTH.next();
                    onMonthChanged(CURRENT_MONTH);
                } else {
                    safeToast(R.string.no_workouts_in_next_month, Toast.LENGTH_SHORT);
                }
                break;
            
            case R.id.sortBtn:
                // The sort dialog works on the loaded list, so it is not opened before the first
                // load has filled it.
                if (workouts != null) {
                    safelyShowDialog(SORT_DIALOG);
                } else {
                    Log.w(TAG, "Ignored attempt to sort null workouts");
                }
                break;
            default:
                // NOOP
                break;
        }
    }
    
        /**
         * Refreshes the header, totals and list for the given month. In MONTH mode it reads that
         * month's summary and queries workouts between the first and last second of the month; in
         * ALL mode it shows overall totals and loads every workout. The list query runs on a new
         * thread and the adapter is replaced on the UI thread. Callers always pass CURRENT_MONTH,
         * which the tab title also reads.
         */
        private void onMonthChanged(MonthYear current_month) {
        TextView current = (TextView) findViewById(R.id.monthTab);
        current.setText(months[CURRENT_MONTH.getMonth() - 1]);
        
        Settings s = Settings.getInstance();
        // A metric distance setting of 0 selects kilometres; any other value selects miles. Only
        // the unit label changes here.
        if (s.getMetricDistance(MonthWorkouts.this) == 0) {
            ((MonthViewDataOverall) findViewById(R.id.distance)).setUnit("km");
        } else {
            ((MonthViewDataOverall) findViewById(R.id.distance)).setUnit("mi");
        }
        
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        if (MODE == MONTH) {
            if (numberOfWorkouts != null) {
                // The quarter data is refreshed first so the summary reflects workouts that were
                // just added, deleted or synced.
                QuarterViewController.initializeOrRefresh(this);
                // A month with no entry yields null, and each total then falls back to zero, so an
                // empty month shows 0 workouts and 0.0 distance.
                QuarterViewModel currentQvm = QuarterViewController.getQuarterViewModelList().get(current_month);
                numberOfWorkouts.setValue(Integer.toString(currentQvm != null ? currentQvm.numberOfWorkouts : 0));
                distance.setValue(String.format("%.1f", (currentQvm != null ? (float) currentQvm.distance : 0f)));
                // The total workout time is held in seconds and converted to a display string.
                totalWorkoutTime.setValue(TimeDateUtils.intSecondsToTimeString(currentQvm != null ? (int) currentQvm.totalWorkoutTime
                        : 0, false));
                calories.setValue(String.format("%.0f", (currentQvm != null ? (float) currentQvm.calories : 0f)));
                
            }
            
            // Calendar months are 0-based, so the 1-based MonthYear month is reduced by one.
            cal1.set(Calendar.MONTH, current_month.getMonth() - 1);
            cal1.set(Calendar.YEAR, current_month.getYear());
            cal1.set(Calendar.DAY_OF_MONTH, 1);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            
            // Day 0 of the next month is the last day of this month
            MonthYear nextMonth = current_month.next();
            // The next month's year is used, so December 2023 gives January 2024, and day 0 then
            // rolls back to 31 December 2023 at 23:59:59.
            cal2.set(Calendar.MONTH, nextMonth.getMonth() - 1);
            cal2.set(Calendar.YEAR, nextMonth.getYear());
            cal2.set(Calendar.DAY_OF_MONTH, 0);
            cal2.set(Calendar.HOUR_OF_DAY, 23);
            cal2.set(Calendar.MINUTE, 59);
            cal2.set(Calendar.SECOND, 59);
            
            // The arrows are shown only in month mode; they are hidden in ALL mode, where
            // CURRENT_MONTH has no effect on the list.
            if (prevButton != null) {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            
        } else {
            if (numberOfWorkouts != null) {
                // The overall totals are used as returned, without the null check that the monthly
                // summary gets.
                QuarterViewModel overall = QuarterViewController.getOverall();
                numberOfWorkouts.setValue(Integer.toString(overall.numberOfWorkouts));
                distance.setValue(String.format("%.1f", (float) overall.distance));
                totalWorkoutTime.setValue(TimeDateUtils.intSecondsToTimeString((int) overall.totalWorkoutTime, false));
                calories.setValue(String.format("%.0f", (float) overall.calories));
            }
            
            if (prevButton != null) {
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }
        }
        // The database query runs off the UI thread, and only the adapter swap is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // cal1 and cal2 are used only in month mode; in ALL mode every workout is
                    // fetched.
                    final List<Workout> result = MODE == MONTH
                            ? WorkoutsController.getInstance(MonthWorkouts.this).getWorkoutsInMonth(cal1.getTimeInMillis(),
                                    cal2.getTimeInMillis()) : WorkoutsController.getInstance(MonthWorkouts.this).getWorkouts();
                    
                    MonthWorkouts.this.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (result != null) {
                                // Assigns workouts in the same statement, so the adapter and the
                                // list used by the menu and the sort dialog always refer to the
                                // same list.
                                listAdapter = new MonthWorkoutsListAdapter(MonthWorkouts.this, workouts = result);
                                if (mListView != null) {
                                    mListView.setAdapter(listAdapter);
                                }
                            } else {
                                // A null result leaves the previous list on screen and only shows
                                // an error toast.
                                Toast.makeText(MonthWorkouts.this, R.string.generic_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (SQLException e) {
                    // Database failures are only logged, so the screen keeps whatever list it had
                    // before.
                    Log.e(TAG, "Could not get workouts from database", e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not get workouts from database", e);
                }
            }
        }).start();
    }

        /**
         * Uploads whichever workout is selected when the thread starts; startUpload runs it on a
         * new thread.
         */
        private final Runnable mUploadTask = new Runnable() {
            
            @Override
            public void run() {
                uploadWorkout(mSelectedWorkout);
            }
        };
        
        /**
         * Runs on a background thread. It sends one workout, sets uploadOK, and on failure stores
         * a message in lastErrorMessage: from a failed response it combines the server message
         * with the error code, and from a caught exception it uses that exception's message. After
         * each caught outcome it posts message 0 so uploadHandler reports the result on the UI
         * thread.
         */
        private void uploadWorkout(Workout workout) {
            
            try {
                UploadResponse response = WebProvider.upload(MonthWorkouts.this, workout);
                uploadOK = response.isOk();
                if (!uploadOK) {
                    lastErrorMessage = StringUtils.errorMessageFormat(response.getErrorMessage(),
                            String.valueOf(response.getErrorCode()));
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Can't upload null workout", e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            } catch (IllegalStateException e) {
                // An ObjectModifiedException means the workout changed during the upload; other
                // IllegalStateExceptions are logged as an upload attempted while not logged in.
                Log.e(TAG, e instanceof XMLController.ObjectModifiedException ? "Workout was modified mid-upload" :
                        "Can't upload while not logged in", e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Not enough memory to upload workout " + workout.id, e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            } catch (IOException e) {
                Log.e(TAG, "Failed to upload workout " + workout.id, e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read response for workout " + workout.id, e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            } catch (WebException e) {
                Log.e(TAG, "Failed to upload workout " + workout.id, e);
                lastErrorMessage = e.getMessage();
                uploadOK = false;
            }
            
            uploadHandler.sendEmptyMessage(0);
        }
        
        /**
         * Created when the activity is constructed, so it is bound to the UI thread's looper and
         * handleMessage can touch views and dialogs.
         */
        private final Handler uploadHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                // Closes the single-upload progress dialog. In the upload-all flow it is called
                // once per workout, alongside the horizontal progress dialog.
                safelyDismissDialog(UPLOAD_PROGRESS_DIALOG);
                if (uploadOK) {
                    Toast.makeText(MonthWorkouts.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
                    // Reloads the list after a successful upload so the workout's new sent state
                    // is shown.
                    onMonthChanged(CURRENT_MONTH);
                } else {
                    try {
                        Toast.makeText(MonthWorkouts.this, StringUtils.errorMessageFormat(MonthWorkouts.this, R.string.upload_failed,
                                lastErrorMessage), Toast.LENGTH_SHORT)
                                .show();
                        
                    } catch (InflateException e) {
                        Log.e(TAG, "Could not report failed upload", e);
                    }
                }
                // After each upload result, a newer-version notice is shown when Version reports
                // that one is available.
                if (Version.isNewerVersionAvailable(MonthWorkouts.this)) {
                    safelyShowDialog(NEW_VERSION_DIALOG);
                }
                
            }
        };
        
        /**
         * The indeterminate dialog is shown before the thread starts, and only uploadHandler
         * dismisses it, because the dialog cannot be cancelled.
         */
        private void startUpload() {
            // Start lengthy operation in a background thread
            safelyShowDialog(UPLOAD_PROGRESS_DIALOG);
            new Thread(mUploadTask).start();
        }
        
        /**
         * Managed dialogs are built once per id and then reused by the Activity, so listeners must
         * read fields such as mSelectedWorkout and workouts when they are clicked, not capture
         * them here.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            final Dialog result;
            switch (id) {
            
                case SORT_DIALOG:
                    // The initially checked item is the id itself, 0, so the first sort type
                    // starts selected. The position picked indexes Criterion.values(), so the
                    // sort_type array must list criteria in the enum's order.
                    result = new AlertDialog.Builder(MonthWorkouts.this).setSingleChoiceItems(R.array.sort_type,
                            id, new DialogInterface.OnClickListener() {
                            
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (workouts != null) {
                                        final WorkoutsController.WorkoutsComparator.Criterion criterion = WorkoutsController.WorkoutsComparator.Criterion.values()[which];
                                        // Sorts the shared list in place, then hands the same list
                                        // to the adapter so that the display and later position
                                        // lookups agree.
                                        Collections.sort(workouts, new WorkoutsController.WorkoutsComparator(criterion));
                                        listAdapter.sortBy(criterion, workouts);
                                    } else {
                                        Log.e(TAG, "Tried to sort null workouts");
                                    }
                                    dialog.dismiss();
                                }
                            }).setTitle(R.string.sortBy).create();
                    break;
                case DELETE_DIALOG:
                    result = new AlertDialog.Builder(MonthWorkouts.this).setTitle(R.string.delete_workout_string)
                            .setMessage(R.string.deleteWorkout)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Deletes whichever workout is selected at click time. When
                                    // the task finishes, the quarter data and the list are
                                    // refreshed so the totals drop the deleted workout.
                                    new SportyPalActivity.DeleteTask(mSelectedWorkout.id, false) {
                                        
                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);
                                            QuarterViewController.initializeOrRefresh(MonthWorkouts.this);
                                            onMonthChanged(CURRENT_MONTH);
                                        }
                                        
                                    }.execute();
                                }
                            }).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
                    break;
                case UPLOAD_PROGRESS_DIALOG:
                    // The ProgressDialog is kept in a field and reused; its title, message and
                    // flags are set again on every build.
                    if (mUploadProgress == null) {
                        // Only create this once
                        mUploadProgress = new ProgressDialog(this);
                    }
                    mUploadProgress.setTitle(R.string.upload_progress_title);
                    mUploadProgress.setMessage(getText(R.string.upload_progress_message));
                    mUploadProgress.setIndeterminate(true);
                    // Not cancelable, so the user waits until uploadHandler dismisses it.
                    mUploadProgress.setCancelable(false);
                    result = mUploadProgress;
                    break;
                case REUPLOAD_DIALOG:
                    result = new AlertDialog.Builder(MonthWorkouts.this).setTitle(R.string.upload)
                            .setMessage(R.string.reuploadWorkout)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming a reupload starts the same single-workout upload
                                    // as for an unsent workout.
                                    startUpload();
                                }
                            }).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
                    break;
                case NEW_VERSION_DIALOG:
                    result = new NewVersionDialog(this);
                    break;
                default:
                    result = super.onCreateDialog(id);
                    break;
            }
            return (result);
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            Intent i = new Intent(MonthWorkouts.this, WorkoutDetails.class);
            
            // Passes the workout's ID so the details screen can load the workout itself.
            i.putExtra("workoutId", listAdapter.getItem(position).getID());
            
            startActivityForResult(i, WORKOUT_DETAILS_CODE);
        }
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;
            mSelectedWorkout = listAdapter.getWorkout(position);
            
            try {
                createMenuDialog().show();
                result = true;
            } catch (InflateException e) {
                Log.w(TAG, "Unable to show workout list long click menu", e);
            }
            
            return (result);
        }
        
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case WORKOUT_DETAILS_CODE:
                    // Result code 1 from the details screen triggers a reload of the list and
                    // totals; any other result leaves the screen as it is.
                    if (resultCode == 1) {
                        onMonthChanged(CURRENT_MONTH);
                    }
                    break;
                default:
                    // NOOP
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean result;
            switch (keyCode) {
                // Back closes this screen directly and reports the key as handled.
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onKeyDown(keyCode, event);
            }
            return result;
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.synchronize_menu, menu);
            return true;
        }
        
        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) throws ThreadDeath {
            switch (item.getItemId()) {
            
                case R.id.synhronizeItem:
                    // Syncs only when requiresModuleFlow(4) returns true; the runnable passed to
                    // startWorkoutSync refreshes the screen afterwards.
                    if (requiresModuleFlow(4)) {
                        startWorkoutSync(new Runnable() {
                        
                            @Override
                            public void run() {
                            
                                // The quarter refresh runs off the UI thread. A SQLiteException or
                                // IllegalStateException is returned instead of thrown, so
                                // onPostExecute can report it on the UI thread; a null result
                                // means the list can be reloaded.
                                new AsyncTask<Void, Void, Throwable>() {
                                
                                    @Override
                                    protected Throwable doInBackground(Void... voids) {
                                        RuntimeException e = null;
                                        try {
                                            QuarterViewController.initializeOrRefresh(MonthWorkouts.this);
                                        } catch (SQLiteException e2) {
                                            e = e2;
                                        } catch (IllegalStateException e3) {
                                            e = e3;
                                        }
                                        return e;
                                    }
                                
                                    @Override
                                    protected void onPostExecute(Throwable throwable) {
                                        super.onPostExecute(throwable);
                                        if (throwable != null) {
                                            Log.e(TAG, "Could not refresh workout list after sync", throwable);
                                            Toast.makeText(MonthWorkouts.this, R.string.could_not_refresh, Toast.LENGTH_LONG).show();
                                        } else {
                                            onMonthChanged(CURRENT_MONTH);
                                        }
                                    }
                                }.execute();
                            }
                        });
                    }
                    break;
                default:
                    // NOOP
                    break;
            }
            // The superclass also receives every selection, including the sync item.
            return super.onMenuItemSelected(featureId, item);
        }
    }
