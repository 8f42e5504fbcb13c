/*
 * Holds the latest heart rate, battery level and status of a monitor, letting subclasses update
 * them while the app reads them. Heart-rate updates notify the onChange runnable, battery changes
 * notify OnBatteryChangedListener, and status changes notify nobody. Warning limits are read from
 * Settings once in the constructor, so later settings changes do not affect an existing instance.
 */
package com.lanmelin.model.bthr;

import android.content.Context;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.model.Settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HRProtocol {
    private final Context c;
    private final int upperLimit;
    private final int lowerLimit;
    private Status status = Status.NO_CONNECTION;
    private Integer heartRate;
    private Double batteryLevel;
    private Runnable onChange;
    private OnBatteryChangedListener onBatteryChange;
    /**
     * Package-private timestamp in milliseconds, compared by the BTHRProtocol idle timer.
     */
    long lastRead;

    protected HRProtocol(Context c){
        this.c = c;
        this.upperLimit = Settings.getUpperHRWarningLimit(c);
        this.lowerLimit = Settings.getLowerHRWarningLimit(c);
    }

    public abstract void closeLink();

    public int getProtocolID(){
        return 0;
    }

    /**
     * The bounds are strict: with limits 50 and 180, a rate of exactly 50 or 180 is not a warning.
     * A null rate is never a warning.
     */
    public final boolean isInWarningZone(){
        return this.heartRate != null && (this.heartRate > this.upperLimit || this.heartRate < this.lowerLimit);
    }

    public final Integer getHeartRate(){
        return this.heartRate;
    }

    public final Double getBatteryLevel() {
        return batteryLevel;
    }

    @NotNull
    public final Status getStatus(){
        return this.status;
    }

    /**
     * Statuses without a string resource, such as SYNCING, show their enum name; a null status
     * gives an empty string.
     */
    public final String getStatusString(){
        String retVal;
        if(this.status != null){
            switch(this.status){
                case OK:
                    retVal = this.c.getString(R.string.ok);
                    break;
                case ERROR:
                    retVal = this.c.getString(R.string.error);
                    break;
                case CONNECTING:
                    retVal = this.c.getString(R.string.Connecting_string);
                    break;
                case NO_CONNECTION:
                    retVal = this.c.getString(R.string.No_connection_string);
                    break;
                case NO_DATA:
                    retVal = this.c.getString(R.string.No_data_string);
                    break;
                default:
                    retVal = status.toString();
                    break;
            }
        }else{
            retVal = "";
        }

        return retVal;
    }

    public final void setOnChange(@Nullable Runnable runOnChange){
        this.onChange = runOnChange;
    }

    public final void setOnBatteryChangeListener(OnBatteryChangedListener listener) {
        this.onBatteryChange = listener;
    }

    protected void setStatus(Status newStatus) {
        this.status = newStatus;
    }

    /**
     * Notifies onChange on every call, even when the value is unchanged or null, on the caller's
     * thread.
     */
    protected final void setHeartRate(@Nullable Integer heartRate){
        this.heartRate = heartRate;

        // Signal HR change.
        if(this.onChange != null)
            this.onChange.run();
    }

    /**
     * Returns whether a listener was present and ran.
     */
    protected final boolean signalChange(){
        boolean r = false;
        if(this.onChange != null) {
            this.onChange.run();
            r = true;
        }
        return r;
    }

    /**
     * Stores only a changed value: two non-null values that differ, or a switch between null and
     * non-null. The listener fires only for a new non-null value, so a drop to null is stored
     * silently; repeating 50.0 does nothing.
     */
    final void setBatteryLevel(Double batteryLevel) {
        if ((batteryLevel != null && this.batteryLevel != null && !batteryLevel.equals(this.batteryLevel))
            || (batteryLevel == null) != (this.batteryLevel == null)) {	// batteryLevel is not equal
            this.batteryLevel = batteryLevel;
            if (batteryLevel != null) {	// batteryLevel has a value
                Log.d("HRProtocol", "Battery level is now " + batteryLevel + "%");
                if (this.onBatteryChange != null) {
                    this.onBatteryChange.onBatteryChanged(batteryLevel);
                }
            }
        }
    }


    public enum Status{
        OK, ERROR, CONNECTING, NO_CONNECTION, SYNCING,
        COMPUTING, WAITING_FOR_DATA, NO_DATA
    }
}
