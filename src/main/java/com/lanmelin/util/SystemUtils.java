package com.lanmelin.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.jetbrains.annotations.NotNull;

/**
 * Questions about the device and the installed packages.
 */
public final class SystemUtils {

    private SystemUtils() {}

    public static boolean isPackageInstalled(String packageName, @NotNull Context c) {
        try {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true on the Xperia active (models ST17i and ST17a), which has the LiveKey button
     */
    public static boolean isXperiaActive() {
        return Build.MODEL != null && Build.MODEL.startsWith("ST17");
    }
}
