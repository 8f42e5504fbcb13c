/*
 * Writes a workout to a GPX file on external storage in the background and tells the user the
 * outcome with a toast. export() checks that storage is mounted, then an AsyncTask shows a
 * progress dialog, builds a unique file name from the workout date and hands a stream for that
 * file to XMLController. It then turns the outcome into a message, which onPostExecute shows after
 * dismissing the dialog.
 */
package com.lanmelin.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.XMLController;
import com.lanmelin.model.Workout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class GPXExporter {

    private static final String TAG = "GPXExporter";

    private GPXExporter() {}

    /**
     * Returns false only when storage is not mounted. True means the export task was started, not
     * that it succeeded, since the outcome arrives later as a toast.
     */
    public static boolean export(final Activity context, final Workout workout) {
        boolean result = true;
        String state = Environment.getExternalStorageState();
        final ProgressDialog pd = DialogController.makeProgressDialog(context, R.string.exporting, false);
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {
                    pd.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Stays null on success, so the saved-path message is chosen below; any
                    // failure fills in an error text instead.
                    String result = null;
                    File dir = new File(Environment.getExternalStorageDirectory() + "/SportyPal");
                    if (dir.exists() || dir.mkdir()) {
                        String basePath = dir.getAbsolutePath();

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(workout.date);

                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        ++month; // Calendar months are zero-based
                        int date = cal.get(Calendar.DAY_OF_MONTH);

                        // The name has no zero padding, so a workout with calendar month index 2
                        // on day 5 of year Y is named SportyPal-Y-3-5.gpx.
                        File file = new File(basePath + String.format("/SportyPal-%d-%d-%d.gpx",
                                year,
                                month,
                                date));
                        int count = 0;
                        // If that name is taken, counter suffixes are tried, -1, -2 and so on,
                        // until a free name is found.
                        while (file.exists()) {
                            file = new File(basePath + String.format("/SportyPal-%d-%d-%d-%d.gpx",
                                    year,
                                    month,
                                    date,
                                    ++count));
                        }

                        try {
                            XMLController.makeGPXFile(workout, new FileOutputStream(file));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            result = StringUtils.errorMessageFormat(context, R.string.error, e.getMessage());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not export file to GPX", e);
                            result = StringUtils.errorMessageFormat(context, R.string.error, e.getMessage());
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, "Not enough memory to export file to GPX", e);
                            result = context.getString(R.string.no_memory);
                        }
                        if (result == null) {
                            result = context.getString(R.string.saved_as_x, file.getAbsolutePath());
                        }
                    } else {
                        result = "Could not create directory " + dir.getAbsolutePath();
                        Log.e("TAG", result);

                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Checked first so that a dialog which is already closed is not dismissed
                    // again.
                    if (pd.isShowing()) {
                        try {
                            pd.dismiss();
                        } catch (IllegalArgumentException e) {} // thrown if Activity is destroyed
                    }
                    if (result != null) {
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    }
                }
            };
            task.execute();
        } else {
            // No task runs in this branch, so the toast is shown directly on the calling thread
            // along with the storage state.
            Toast.makeText(context,
                    StringUtils.errorMessageFormat(context, R.string.storage_card_not_available, state),
                    Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }
}
