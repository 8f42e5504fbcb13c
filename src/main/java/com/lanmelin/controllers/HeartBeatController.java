/*
 * Keeps one shared connection to a heart-rate sensor, either Bluetooth or ANT+ depending on
 * Settings. getInstance and initialize create the instance lazily, rebuild it when setReinitFlag
 * has been called, and refresh the user's maximum and resting heart rate from UserInfoController
 * on every call. The protocol's change callback drives the warning beeper and fans each reading
 * out to the registered listeners. A single static Handler holds at most one pending delayed
 * disconnect; startDelayedDisconnectIfBt schedules it, while interruptDisconnect, close and
 * initProtocol cancel it.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.antplus.AntPlusHRProtocol;
import com.lanmelin.model.bthr.BTHRProtocol;
import com.lanmelin.model.bthr.BTHRProtocolFactory;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.util.EclairWrapper;
import com.lanmelin.util.HRWarningBeeper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.jetbrains.annotations.NotNull;

public class HeartBeatController {

    /**
     * 10 000 ms, i.e. 10 seconds.
     */
    public static final long HR_RECONNECT_INTERVAL = 10 * 1000;
    /**
     * 5 * 60 * 1000 = 300 000 ms, i.e. 5 minutes.
     */
    public static final long DEFAULT_DISCONNECT_DELAY = 5 * 60 * 1000;
    private static volatile HeartBeatController instance;
    private Context context;
    private boolean valid;
    private HRProtocol protocol;

    private final ArrayList<OnHeartRateChangedListener> hrListeners = new ArrayList<OnHeartRateChangedListener>();

    /**
     * Created by startDelayedDisconnectIfBt and set back to null once no disconnect is pending;
     * hasPendingDisconnect reports whether it is non-null.
     */
    private static Handler disconnectHandler;
    /**
     * Posted by startDelayedDisconnectIfBt; when it runs it closes the link and clears
     * disconnectHandler, so hasPendingDisconnect turns false.
     */
    private static final Runnable delayedDisconnect = new Runnable() {
        @Override
        public void run() {
            // Lock object
            Object lock = new Object();
            synchronized (lock) {
                HeartBeatController.close();
                HeartBeatController.disconnectHandler = null;
            }
        }
    };

    private HRWarningBeeper beeper;
    /**
     * Starts true, but the constructor's reInit clears it, so the first initialize call does not
     * rebuild the instance a second time.
     */
    private static boolean reinitFlag = true;

    private int hrMax;
    private int hrMin;

    private HeartBeatController(Context context) {
        this.context = context;
        reInit();
    }

    /**
     * Replaces the beeper, releasing the old one first, and re-reads the enabled setting. The
     * protocol is only rebuilt while the feature is enabled, so a disabled controller keeps any
     * earlier protocol object and just reports invalid.
     */
    private void reInit() {
        if (beeper != null) {
            beeper.release();
        }
        beeper = new HRWarningBeeper(context);
        valid = isEnabled(context);
        if (valid) initProtocol();
        reinitFlag = false;
    }

    private void initProtocol() {
        try {
            if (protocol != null) {
                // Before a Bluetooth link is closed, any pending delayed disconnect is cancelled
                // so it cannot fire against the replacement protocol. ANT+ links are left open
                // because that protocol comes from a shared getInstance.
                if (protocol instanceof BTHRProtocol) {       // Only close Bluetooth links
                    interruptDisconnect();
                    protocol.closeLink();
                }
            }

            // 0: Bluetooth device, 1: ANT+ device
            switch (Settings.getHRDeviceType(context)) {
                case 0: {
                    protocol = BTHRProtocolFactory.getHRProtocol(context,
                                                          EclairWrapper.getBluetoothDeviceByAddress(Settings.getHRDevice(context)),
                                                          Settings.getHRModel(context));
                    break;
                }
                case 1: {
                    protocol = AntPlusHRProtocol.getInstance(context.getApplicationContext());
                    break;
                }
                // An unknown type leaves protocol null and returns before valid is recomputed, so
                // valid keeps the value reInit set.
                default: {
                    protocol = null;
                    Log.e("HeartBeatController", "Invalid HR device type: " + Settings.getHRDeviceType(context));
                    return;
                }
            }

            // A factory that returns null, for example when no device matches the stored address,
            // marks the controller invalid.
            valid = protocol != null;

            if (valid) {
                protocol.setOnChange(new Runnable() {
                    @Override
                    public void run() {
                        // The beeper is started or stopped inside the loop, once per listener, so
                        // with no listeners registered a reading never touches the beeper.
                        try {
                            for (OnHeartRateChangedListener listener:hrListeners) {
                                if (protocol.isInWarningZone()) {
                                    beeper.start();
                                } else {
                                    beeper.stop();
                                }
                                listener.onValueChanged(protocol.getHeartRate(), protocol.isInWarningZone(), protocol.getStatus());
                            }
                        } catch (ConcurrentModificationException ex) {
                            Log.e("HeartBeatController", "Error notifying HR listeners", ex);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // Unlike the generic catch below, an IOException leaves valid as it was.
            Log.e("HeartBeatController", "Protocol was valid but we failed to initialize it", e);
        } catch (Exception e) {
            Log.e("HeartBeatController", "Protocol was valid but we failed to initialize it", e);
            valid = false;
        }
    }

    public static HeartBeatController getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Init function for the class. Can be called to initialize or refresh the instance if Settings
     * values have changed.
     * @param context Context
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new HeartBeatController(context);
        }
        // Lets a Settings change take effect on the next getInstance or initialize call without
        // recreating the singleton.
        if (reinitFlag) {
            instance.reInit();
        }
        // hrMax and hrMin are refreshed on every call; with no current user they keep their
        // previous values (0 until first set).
        UserInfo currentUser = UserInfoController.getInstance(instance.context).getUserInfo();
        if (currentUser != null) {
            instance.hrMax = currentUser.getMaxHr();
            instance.hrMin = currentUser.getRestingHr();
        }
    }

    public static boolean isEnabled(@NotNull Context context) {
        return Settings.isHREnabled(context);
    }

    public static void setReinitFlag() {
        reinitFlag = true;
    }

    public static String heartRateToString(Integer value) {
        return value != null ? value.toString() : "N/A";
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Retrieves the ID of the current protocol used to transmit data from the HR module.
     * Refer to HRProtocol.PROTOCOL_* constants for details on returned values.
     * @return Protocol used by the HR module; 0 If none is in use.
     * @see HRProtocol
     */
    public int getCurrentProtocolID() {
        // Returns 0 both when no protocol exists and when the controller is invalid but still
        // holds a protocol object.
        return protocol != null ? protocol.getProtocolID() : 0;
    }

    public Integer getHeartRate() {
        return valid && protocol != null ? protocol.getHeartRate() : null;
    }

    public boolean isInWarningZone() {
        return valid && protocol != null && protocol.isInWarningZone();
    }

    public HRProtocol.Status getProtocolStatus() {
        return valid && protocol != null ? protocol.getStatus() : null;
    }

    /**
     * Does nothing when there is no instance or no protocol. Otherwise it releases the beeper,
     * drops a pending delayed disconnect and closes the link, whatever the device type.
     */
    public static void close() {
        if (instance != null && instance.protocol != null) {
            instance.beeper.release();
            if (disconnectHandler != null) {
                try {
                    disconnectHandler.removeCallbacks(delayedDisconnect);
                } catch (NullPointerException ex) {}
            }
            instance.protocol.closeLink();
        }
    }

    public void reconnect() {
        if (valid) initProtocol();
    }

    public void addListener(OnHeartRateChangedListener listener) {
        // Ignores null and duplicates, so a listener is notified at most once per reading.
        if (listener != null && !hrListeners.contains(listener)) {
            hrListeners.add(listener);
        }
    }

    public void removeListener(OnHeartRateChangedListener listener) {
        hrListeners.remove(listener);
    }

    /**
     * Starts off a delayed disconnect if the HR device is a Bluetooth module; otherwise
     * closes the link right away.
     * @param waitPeriod Delay before disconnecting, in milliseconds
     */
    public static synchronized void startDelayedDisconnectIfBt(long waitPeriod) {
        // A Handler created here is bound to the calling thread's Looper, so the first call must
        // come from a thread that has one. Any earlier pending disconnect is dropped so that only
        // the newest delay counts.
        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacks(delayedDisconnect);
        } else {
            disconnectHandler = new Handler();
        }

        // Try retrieving the current Bluetooth HR device type
        if (instance != null) {
            synchronized (instance) {
                // Only a Bluetooth link that is up or still coming up (OK, NO_DATA, SYNCING,
                // CONNECTING) is kept alive for waitPeriod. Any other status, an ANT+ device or no
                // protocol falls through to an immediate close.
                if (getDeviceType() == 0 && instance.protocol != null) {
                    switch (instance.protocol.getStatus()) {
                        case OK:
                        case NO_DATA:
                            // Status-es we want to delay for
                        case SYNCING:
                        case CONNECTING: {
                            disconnectHandler.postDelayed(delayedDisconnect, waitPeriod);
                            return;
                        }
                        default: {
                            // Already off: nothing to delay
                        }
                    }
                }
            }
        }

        // No delayed disconnect was scheduled, so close right away.
        disconnectHandler = null;
        // Runs close on an AsyncTask background thread.
        asyncClose();
    }

    public static void asyncClose() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                close();
                return null;
            }
        }.execute();
    }

    /**
     * Interrupts the pending delayed disconnect task.
     * @return True if there was a disconnect task to interrupt.
     */
    public static synchronized boolean interruptDisconnect() {
        // Clearing the handler reference is what makes hasPendingDisconnect return false
        // afterwards.
        if (disconnectHandler != null) {
            disconnectHandler.removeCallbacks(delayedDisconnect);
            disconnectHandler = null;
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasPendingDisconnect() {
        return disconnectHandler != null;
    }

    public static boolean checkLicence(Context context) {
        return com.lanmelin.model.Module.isValid(5, context);
    }

    /**
     * Same encoding as the Settings device type: 0 for Bluetooth, 1 for ANT+, -1 when there is no
     * protocol or it is neither.
     */
    private static int getDeviceType() {
        if (instance != null && instance.protocol != null) {
            if (instance.protocol instanceof BTHRProtocol) {
                return 0;
            } else if (instance.protocol instanceof AntPlusHRProtocol) {
                return 1;
            }
        }
        return -1;
    }
}
