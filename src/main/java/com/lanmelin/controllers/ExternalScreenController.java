package com.lanmelin.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanmelin.jerry.JerryCanvas;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.smartwatch.SmartWatchService;
import com.lanmelin.smartwatch.SportyPalControl;
import com.lanmelin.util.SystemUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This controller offers a single interface to the external display devices. It allows the user
 * to send canvas content to an external display once, or at given intervals, if there's an available
 * device.
 *
 * It first checks whether these modules are present, and their current running status (according to
 * the user options), and permit drawing operations accordingly.
 *
 * If at least one device is currently active, this controller offers the possibility
 * send content to both devices at the same time.
 */
public class ExternalScreenController {

    /**
     * Enum for describing the different actions used in menu selection.
     */
    public enum Action {
        LEFT, RIGHT, UP, DOWN, SELECT
    }

    /**
     * Used as the log tag for every message from this controller.
     */
    private static final String TAG = "ExternalScreenController";

    /** Singleton instance */
    private static ExternalScreenController instance;

    /** Current application context */
    private Context context;

    /** Whether the phone has a Jerry external display device attached */
    private boolean hasJerry;
    /** Whether the phone has a SmartWatch external display device attached */
    private boolean hasSmartWatch;

    /** Whether the user has enabled the Jerry external display device */
    private boolean jerryEnabled;
    /** Whether the user has enabled the SmartWatch external display device */
    private boolean smartWatchEnabled;

    /** Strong reference to the options listener, as the preferences only hold it weakly */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;


    /**
     * Constructs a new ExternalScreenController for the given context
     * @param c Current application context
     */
    private ExternalScreenController(@NotNull Context c) {
        // The context passed to the first getInstance call is kept for the singleton's whole
        // lifetime.
        context = c;

        // Device presence is checked only here, so a device attached or installed later is not
        // seen until a new instance is built.
        hasJerry = Kramer.hasJerry(context);
        // An IllegalStateException from the package check is treated the same as the package not
        // being installed.
        try {
            hasSmartWatch = SystemUtils.isPackageInstalled("com.sonyericsson.extras.smartwatch", context);
        } catch (IllegalStateException e) {
            hasSmartWatch = false;
        }

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Both options default to true when never set, so a device that is present is used until
        // the user unchecks its option.
        jerryEnabled = p.getBoolean("checkboxPlugin", true);
        smartWatchEnabled = p.getBoolean("checkboxPlugin_SmartWatch", true);

        // Listen for changes to the user's options
        p.registerOnSharedPreferenceChangeListener(prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only these two keys are tracked; other preference changes are ignored.
                if (key.equals("checkboxPlugin")) {
                    jerryEnabled = sharedPreferences.getBoolean(key, true);
                } else if (key.equals("checkboxPlugin_SmartWatch")) {
                    smartWatchEnabled = sharedPreferences.getBoolean(key, true);
                }
            }
        });

        // The control is started only here. If the service has no control yet, this class never
        // retries the start; send() logs an error for each call instead.
        if (hasSmartWatch && smartWatchEnabled) {
            // If we have a SmartWatch device and it's enabled, then start the control.
            final SportyPalControl control = SmartWatchService.getCurrentControl();
            if (control != null) {
                control.start();
            } else {
                Log.w(TAG, "No control reference yet, unable to start SmartWatch control");
            }
        }
    }

    /**
     * Returns the ExternalScreenController singleton for the given context.
     * @param c Current application context
     * @return ExternalScreenController for the current context
     */
    @NotNull
    public static ExternalScreenController getInstance(@NotNull Context c) {
        // No locking here; a concurrent first call could build two instances, and the context of a
        // later call is ignored.
        if (instance == null) {
            instance = new ExternalScreenController(c);
        }
        return instance;
    }

    /**
     * @return Whether the phone has an available external screen device, which may enabled or disabled
     * depending on what the user desires.
     */
    public boolean hasExternalScreen() {
        // Presence only. It is independent of the user's options, so a device may be present but
        // disabled.
        return hasJerry || hasSmartWatch;
    }

    /**
     * @return True if the user has explicitly enabled the external display option, False otherwise.
     */
    public boolean isExternalScreenEnabled() {
        // Options only. Because both default to true, this can be true on a phone with no device
        // at all.
        return jerryEnabled || smartWatchEnabled;
    }

    /**
     * Sets the reference canvas for the current external device(s).
     * @param canvas Canvas reference
     */
    public void setCanvas(@Nullable JerryCanvas canvas) {
        // Each device is used only when it is both present and enabled by the user. A null canvas
        // is passed on as given.
        if (hasJerry && jerryEnabled) Kramer.setCanvas(canvas, context);
        if (hasSmartWatch && smartWatchEnabled) SportyPalControl.setCanvas(canvas, context);
    }

    /**
     * Sends a single image to the current external device(s).
     */
    public void send() {
        if (hasJerry && jerryEnabled) JerryCanvas.sendImageOnce();
        if (hasSmartWatch && smartWatchEnabled) {
            final SportyPalControl control = SmartWatchService.getCurrentControl();
            if (control != null) {
                control.sendImageOnce();
            } else {
                Log.e(TAG, "No control reference yet, unable to send image");
            }
        }
    }

    /**
     * Sends image to the current external device(s) at the given interval. This will overwrite any
     * current interval set.
     * @param delay Time between paints of the canvas to the external device(s)
     */
    public void send(final long delay) {
        // Replaces any interval set before, on each device that is present and enabled.
        if (hasJerry && jerryEnabled) JerryCanvas.sendImage(delay, -1L);
        if (hasSmartWatch && smartWatchEnabled) {
            final SportyPalControl control = SmartWatchService.getCurrentControl();
            if (control != null) {
                control.sendImage(delay);
            } else {
                Log.e(TAG, "No control reference yet, unable to send image");
            }
        }
    }
}
