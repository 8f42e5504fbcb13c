/*
 * Decides when to show subscription-expiry reminders and shows them as dialogs. check walks a
 * per-threshold state machine stored in a private SharedPreferences file and reports whether any
 * reminder is pending. showNotification then shows one dialog and marks every passed threshold as
 * shown, so the same reminder does not repeat. checkAndNotify calls the two in that order.
 */
package com.lanmelin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.model.Module;
import com.lanmelin.model.Settings;

import org.jetbrains.annotations.NotNull;

public class SubscriptionNotificationManager {

    private static final String TAG = "SubscriptionNotificationManager";

    private static final String FILENAME = "notification_intervals";

    /**
     * Keys are this prefix plus an index: index n for INTERVALS_DAYS[n] and one index past the
     * array for expiry, giving interval0, interval1 and interval2 here.
     */
    private static final String BASE_KEY = "interval";

    /**
     * Reminder thresholds in days; a reminder becomes due when the remaining days drop below its
     * threshold.
     */
    private static final int[] INTERVALS_DAYS = { 14, 7 };

    /**
     * Each key moves from NOT_REQUIRED to PENDING when its threshold is crossed and from PENDING
     * to SHOWN after a dialog. It goes back to NOT_REQUIRED when the remaining days rise above the
     * threshold again, as after a renewal.
     */
    private static final int STATE_NOT_REQUIRED = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_SHOWN = 2;

    private SubscriptionNotificationManager() {}

    private static boolean check(@NotNull Context context) {

        boolean result = false;

        Settings settings = Settings.getInstance();

        Module proModule = settings.getModule1(context, 3);

        if (proModule != null) {

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

            Double daysRemaining = proModule.daysRemaining();

            // Null or infinite remaining days skip all checks and write nothing, so check returns
            // false.
            if (daysRemaining != null && daysRemaining < Double.POSITIVE_INFINITY) {


                SharedPreferences.Editor editor = sharedPreferences.edit();

                int n = 0;

                // Go through the intervals

                for (; n < INTERVALS_DAYS.length; ++n) {

                    switch (sharedPreferences.getInt(BASE_KEY + n, STATE_NOT_REQUIRED)) {
                        case STATE_NOT_REQUIRED:
                        {
                            // Example: at 10 days, interval0 (14) turns PENDING and the result is
                            // true, while interval1 (7) stays untouched. At exactly 14 days
                            // neither the below test nor the above test holds, so the state is
                            // kept.
                            if (daysRemaining < INTERVALS_DAYS[n]) {

                                editor.putInt(BASE_KEY + n, STATE_PENDING);

                                result = true;
                            }

                            break;
                        }
                        case STATE_PENDING:
                        {
                            if (daysRemaining > INTERVALS_DAYS[n]) {

                                editor.putInt(BASE_KEY + n, STATE_NOT_REQUIRED);

                                break;
                            }

                            result = true;

                            break;
                        }
                        case STATE_SHOWN:
                        {
                            if (daysRemaining > INTERVALS_DAYS[n])
                                editor.putInt(BASE_KEY + n, STATE_NOT_REQUIRED);

                            break;
                        }
                    }
                }

                // Handle expiry

                switch (sharedPreferences.getInt(BASE_KEY + n, STATE_NOT_REQUIRED)) {
                    // After the loop n equals INTERVALS_DAYS.length, so this switch uses the
                    // expiry key, which triggers below zero days rather than below a threshold.
                    case STATE_NOT_REQUIRED:
                    {
                        if (daysRemaining < 0) {

                            editor.putInt(BASE_KEY + n, STATE_PENDING);

                            result = true;
                        }

                        break;
                    }
                    case STATE_PENDING:
                    {
                        if (daysRemaining >= 0) {

                            editor.putInt(BASE_KEY + n, STATE_NOT_REQUIRED);

                            break;
                        }

                        result = true;

                        break;
                    }
                    case STATE_SHOWN:
                    {
                        if (daysRemaining >= 0)
                            editor.putInt(BASE_KEY + n, STATE_NOT_REQUIRED);

                        break;
                    }
                }

                // commit writes synchronously and returns a success flag, which is ignored here.
                editor.commit();
            }
        }

        return result;
    }

    private static boolean showNotification(@NotNull Activity activity) {

        Settings settings = Settings.getInstance();

        Module proModule = settings.getModule1(activity, 3);

        if (proModule != null) {

            Double daysRemaining = proModule.daysRemaining();

            if (daysRemaining != null) {

                if (daysRemaining < Double.POSITIVE_INFINITY) {

                    // Rounding decides the message: 1.6 days shows the count 2, 1.4 shows the
                    // one-day text and 0.4 takes the expired text.
                    int daysRemainingInt = (int) Math.round(daysRemaining);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.subscription)
                            .setCancelable(true);

                    if (daysRemainingInt > 0) {

                        if (daysRemainingInt > 1)
                            builder.setMessage(activity.getString(R.string.x_days_remaining_notification,
                                    daysRemainingInt));
                        else
                            builder.setMessage(R.string.one_day_remaining_notification);

                    } else
                        builder.setMessage(R.string.expired_notification);

                    builder.show();

                    SharedPreferences sharedPreferences =
                            activity.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    int n = 0;

                    // Every threshold above the remaining days is marked shown, whether it was
                    // pending or not, so a first dialog at 5 days also settles the 14-day
                    // reminder.
                    for (; n < INTERVALS_DAYS.length; ++n) {
                        if (daysRemaining < INTERVALS_DAYS[n])
                            editor.putInt(BASE_KEY + n, STATE_SHOWN);
                    }

                    if (daysRemaining < 0)
                        editor.putInt(BASE_KEY + n, STATE_SHOWN);

                    editor.commit();

                    return true;

                } else
                    Log.e(TAG, "Licence does not expire");

            } else
                Log.e(TAG, "No Pro licence for this user");

        } else
            Log.e(TAG, "Pro module is missing");

        return false;
    }

    public static boolean checkAndNotify(@NotNull final Activity activity) {

        // The dialog is only attempted when check found a pending reminder; true means a dialog
        // was shown.
        if (check(activity) && showNotification(activity))
            return true;

        return false;
    }
}
