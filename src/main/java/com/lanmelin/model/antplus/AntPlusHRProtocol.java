/*
 * Reads heart rate from an ANT+ heart rate monitor through a single shared instance. decodeMessage
 * passes every received message to antDecodeHRM. A broadcast sets the heart rate from byte 10,
 * marks the status OK and steps a page-toggle state machine. A search-timeout event unassigns the
 * channel and sets NO_CONNECTION, and a channel ID response stores the device number, which is
 * requested on each broadcast while it is still 0. getInstance rebuilds the object whenever there
 * is no link or the current one is not connected, and disconnect closes the current instance's
 * link.
 */
package com.lanmelin.model.antplus;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.model.bthr.HRProtocol;

public class AntPlusHRProtocol extends AntPlusProtocol {

    //Constants
    private static final String TAG = "AntPlusHrProtocol";

    private static AntPlusHRProtocol instance = null;

    /**
     * Starts at INIT and advances on broadcasts as antDecodeHRM reads the page toggle bit.
     */
    private HRMStatePage mStateHRM = HRMStatePage.INIT;

    /**
     * Instantiates an ANT+ HR protocol.
     */
    private AntPlusHRProtocol(Context context)
    {
        super(context);
    }

    @Override
    protected byte getDeviceType() {
        return 120;
    }

    @Override
    protected byte getChannelNumber() {
        return 0;
    }

    @Override
    protected short getChannelPeriod() {
        return (short) 8070;
    }

    /**
     * The Heart Rate Monitor ANT state page type.
     */
    protected enum HRMStatePage    {
        /**
         * TOGGLE0 and TOGGLE1 record the toggle bit value seen on the first broadcast. EXT is
         * reached once a later broadcast shows the other value, and it then stays unchanged
         * because EXT falls to the default case.
         */
        TOGGLE0, TOGGLE1, INIT, EXT
    }

    private void antDecodeHRM(byte[] ANTRxMessage) {
        /* See if message is broadcast data */
        if (ANTRxMessage[1] == 78) {

            if(getDeviceNumber() == 0)    {
                Log.i(TAG, "Requesting device number");
                try {
                    requestChannelId();
                } catch (AntInterfaceException e) {
                    Log.e(TAG, "Unable to request device number", e);
                }
            }

            if (mStateHRM != null)  {
                switch (mStateHRM)
                {
                    case INIT:
                        // The first broadcast only records the starting toggle bit. A bit that
                        // differs from it in a later broadcast moves the state to EXT.
                        if((ANTRxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) == 0)
                            mStateHRM = HRMStatePage.TOGGLE0;
                        else
                            mStateHRM = HRMStatePage.TOGGLE1;
                        break;
                    case TOGGLE0:
                        if((ANTRxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) != 0)
                            mStateHRM = HRMStatePage.EXT;
                        break;
                    case TOGGLE1:
                        if((ANTRxMessage[BUFFER_INDEX_MESG_DATA] & PAGE_TOGGLE_BIT) == 0)
                            mStateHRM = HRMStatePage.EXT;
                        break;
                    default:
                        break;
                }
            } else {
                Log.w(TAG, "HRM state is null");
            }

            // Masking with 0xff keeps rates above 127 positive: the signed byte -76 becomes 180.
            setHeartRate(ANTRxMessage[10] & 0xff);
            setStatus(HRProtocol.Status.OK);
        }
        // Channel event response: search timeout
        else if ((ANTRxMessage[1] == 64)
                && (ANTRxMessage[3] == 1)
                && (ANTRxMessage[4] == 1)) {
            Log.i(TAG, "Received search timeout");
            try {
                // The channel is unassigned before the status is set, and NO_CONNECTION is set
                // even if unassigning throws.
                unassignChannel();
            } catch (AntInterfaceException e) {
                Log.e(TAG, "Could not unassign channel", e);
            }
            setStatus(HRProtocol.Status.NO_CONNECTION);
        } else if (ANTRxMessage[1] == 81) {
            // Channel ID response
            int deviceNumber = (ANTRxMessage[3] & 0xff) | ((ANTRxMessage[4] & 0xff) << 8);
            // The device number is read little-endian from bytes 3–4 and stored as a short.
            setDeviceNumber((short) (deviceNumber & 0xFFFF));
            Log.i(TAG, "Received device number " + getDeviceNumber());
        }
    }

    @Override
    protected void decodeMessage(byte[] rxMessage) {
        antDecodeHRM(rxMessage);
    }

    /**
     * Disconnects the radio.
     */
    public static void disconnect()
    {
        // Does nothing when no instance has been created.
        if (instance != null) {
            instance.closeLink();
        }
    }

    /**
     * Retrieves an ANT+ heart rate protocol instance.
     * @return The HR protocol instance.
     */
    public static AntPlusHRProtocol getInstance(Context context) throws RadioServiceNotInstalledException {
        // A new object is created when none exists, when hasLink() is false, or when the cached
        // one is not connected. The earlier state machine and device number are not carried over.
        if (instance == null || !hasLink() || !instance.isConnected()) {
            instance = new AntPlusHRProtocol(context);
        }

        return instance;
    }
}
