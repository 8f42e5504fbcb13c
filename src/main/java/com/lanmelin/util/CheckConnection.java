package com.lanmelin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;

/**
 * Checks for a connection to the internet before a screen goes online.
 */
public final class CheckConnection {

    private CheckConnection() {}

    /**
     * @return true when a network is connected; tells the user nothing
     */
    public static boolean checkInternetConnectivity(@NotNull Context c) {
        final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Same as checkInternetConnectivityDialog(a, false).
     */
    public static boolean checkInternetConnectivityDialog(@NotNull Activity a) {
        return checkInternetConnectivityDialog(a, false);
    }

    /**
     * @param finishOnDismiss close the activity when the user dismisses the dialog
     * @return true when a network is connected; otherwise shows a dialog asking the user to
     *         check the connection and returns false
     */
    public static boolean checkInternetConnectivityDialog(@NotNull final Activity a, final boolean finishOnDismiss) {
        if (checkInternetConnectivity(a)) {
            return true;
        }
        final AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(R.string.No_connection_string)
                .setMessage(R.string.dialog_check_internet)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (finishOnDismiss) {
                    a.finish();
                }
            }
        });
        dialog.show();
        return false;
    }
}
