/*
 * Speaks the SmartHRM serial protocol. On each connection the listener sends CONNECT_REQUEST and
 * starts a battery thread. The listening thread calls readPacket, which scans for a 0xF2 marker
 * followed by one heart-rate byte. The battery thread writes BATT_REQUEST every 30 s and scans the
 * same input stream for a 0xF7 marker, so both threads read from one stream. closeLink sends
 * DISCONNECT_REQUEST before the base shutdown, then stops the battery thread.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.lanmelin.util.ExMath;

import java.io.IOException;
import java.io.InputStream;

public class BTHRProtocolSmart extends BTHRProtocol {

    private static final String TAG = "BTHRProtocolSmart";
    private static final byte[] CONNECT_REQUEST = {-75, -74};
    private static final byte[] DISCONNECT_REQUEST = {-72, -69};
    private static final byte[] BATT_REQUEST = {-68, 2, -69};
    
    /**
     * Written by the connect listener and read by closeLink; null until the first connection.
     */
    private Thread batteryThread;

    BTHRProtocolSmart(BluetoothDevice device, Context c) throws IOException {
        super(device, c);
        // Runs on every connection. The battery thread polls until the link closes, so one that
        // is still running is kept across reconnects.
        this.setOnConnectedListener(new Runnable(){
            @Override
            public void run(){
                try {
                    getSerialOutput().write(CONNECT_REQUEST);

                    if(batteryThread == null || !batteryThread.isAlive()) {
                        batteryThread = new Thread(batteryRunnable);
                        batteryThread.start();
                    }
                } catch (IOException e) {
                    Log.w("BTHRProtocolSmart", "Could not send connect command", e);
                }
            }
        });
    }

    @Override
    public int getProtocolID() {
        return BTHRProtocolFactory.HR_PROTOCOL_SMART;
    }

    @Override
    public void closeLink() {
        try {
            // Sent before super.closeLink closes the link; a failed write is logged and shutdown
            // goes on.
            getSerialOutput().write(DISCONNECT_REQUEST);
        }catch(IOException ex){
            Log.w("BTHRProtocolSmart", "Could not tell the HRM to disconnect", ex);
        }

        super.closeLink();

        if(batteryThread != null) {
            try {
                // The interrupt cuts a sleep short. With openLink already cleared by
                // super.closeLink, the poll loop then exits and join returns.
                batteryThread.interrupt();
                batteryThread.join();
            } catch (InterruptedException e) {
                Log.e("BTHRProtocolSmart", "Could not interrupt battery thread", e);
            }
        }
    }

    @Override
    protected void readPacket() {
        try {
            InputStream in = getSerialInput();

            int byteRead;
            // The read comes before the isLinkOpen check, so after a close the scan ends once the
            // blocked read returns. End of stream or a closed link falls through to NO_CONNECTION
            // below.
            while((byteRead = in.read()) != -1 && isLinkOpen()){
                // synchronize
                if ((byteRead & 0xFF) == 0xF2) {
                    int hr = in.read() & 0xFF;
                    // 255 counts as no reading: the status becomes NO_DATA and the stored heart
                    // rate is left as is.
                    if(hr != 255){
                        setHeartRate(hr);
                        setStatus(Status.OK);
                        return;
                    }else{
                        Log.w("BTHRProtocolSmart", "Not getting HR data (255)");
                        setStatus(Status.NO_DATA);
                        return;
                    }
                }else{
                    setStatus(Status.SYNCING);
                }
            }

            setStatus(Status.NO_CONNECTION);
            Log.w("BTHRProtocolSmart", "Could not find HR data");
        }catch(Exception ex){
            // A failed read, e.g. a dropped connection, makes the listening loop reconnect.
            setStatus(Status.NO_CONNECTION);

            Log.w("BTHRProtocolSmart", "Error while reading from SmartHRM via Bluetooth", ex);
        }
    }
    
    /**
     * Polls once per 30 s while the link is open, and each poll blocks about 1 s plus the read. A
     * null result is passed on too, which clears a stored level without notifying.
     */
    private final Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            while(isLinkOpen()){
                setBatteryLevel(getBatteryLevelInternal());
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Returns a percentage, or null on a 255 value, an unmatched stream, a short frame or an
     * IOException.
     */
    private Double getBatteryLevelInternal(){
        try {
            getSerialOutput().write(BATT_REQUEST);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Kept for the poll loop's sleep, so a closing link ends the thread at once.
                Thread.currentThread().interrupt();
            }
            InputStream in = getSerialInput();
            int byteRead;
            while((byteRead = in.read()) != -1 && isLinkOpen()){
                if ((byteRead & 0xFF) == 247) {
                    byte[] packet = new byte[20];

                    // A single read that may return fewer bytes. More than 10 is enough because
                    // only index 10 is used; 10 or fewer keeps scanning for the next marker.
                    int bytesRead = in.read(packet);
                    if(bytesRead > 10) {
                        if (bytesRead < 20) {
                            Log.w("BTHRProtocolSmart", "Read " + bytesRead + " bytes, expected 20");
                        }
                        int data = packet[10] & 0xFF;
                        if (data != 255) {
                            // 8.0 minus the raw value is passed to ExMath with ranges 0 to 7 and 0
                            // to 100; raw 1 gives input 7.0, and raw 8 gives 0.0.
                            return ExMath.linearInterpolationCutoff(8.0 - data, 0, 7.0, 0, 100);
                        }else{
                            Log.w(TAG, "Not getting battery data (255)");
                            return null;
                        }
                    }else{
                        Log.w("BTHRProtocolSmart", "Read " + bytesRead + " bytes, expected 20");
                    }
                }
            }
            Log.w(TAG, "Could not find battery level");
        } catch (IOException e) {
            Log.w(TAG, "Could not read battery level", e);
        }
        return null;
    }
}
