package com.lanmelin.controllers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanmelin.providers.WebProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The installed version and the latest one the server offers.
 */
public final class Version {

    private static final String TAG = "Version";

    private Version() {}

    /**
     * @return the installed version name, "" when it cannot be read
     */
    @NotNull
    public static String getCurrent(@NotNull Context c) {
        try {
            final String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found", e);
            return "";
        }
    }

    /**
     * Asks the server for the latest version. A failed request counts as no newer version.
     */
    public static boolean isNewerVersionAvailable(@NotNull Context c) {
        try {
            return compare(WebProvider.getLatestVersion().getVersion(), getCurrent(c)) > 0;
        } catch (Exception e) {
            Log.w(TAG, "Could not get the latest version", e);
            return false;
        }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers, so
     * "1.10" is newer than "1.9" and "1.2.1" newer than "1.2".
     */
    static int compare(String a, String b) {
        final String[] pa = a.split("\\.");
        final String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final String x = i < pa.length ? pa[i] : "0";
            final String y = i < pb.length ? pb[i] : "0";
            int r;
            try {
                r = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                r = x.compareTo(y);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }
}
