/*
 * Reads Polar-format frames for the listening thread. Each readPacket call skips to the 0xFE sync
 * byte, checks a length byte against its bitwise complement, reads that many bytes, and reports
 * battery, heart rate and status. Any exception sets NO_CONNECTION so the base class reconnects.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * HR Data over Bluetooth, Polar protocol
 */
public class BTHRProtocolPolar extends BTHRProtocol {
    private static final int SYNC_BYTE = 0xFE;
    /**
     * Bit 3 of the status byte, value 8.
     */
    private static final byte NO_CONNECTION_BYTE = 1 << 3;

    /** Inside BATTERY_BYTE */
    private static final int BATTERY_BYTE_OFFSET = 5;
    private static final int BATTERY_BYTE_MASK = 3;
    
    private static final int BATTERY_BYTE = 0;
    private static final int STATUS_BYTE = 1;
    private static final int HR_BYTE = 2;

    public BTHRProtocolPolar(BluetoothDevice device, Context c) throws IOException {
        super(device, c);
    }

    @Override
    public int getProtocolID() {
        return BTHRProtocolFactory.HR_PROTOCOL_POLAR;
    }

    @Override
    public void readPacket(){
        try {

            InputStream input = getSerialInput();

            //wait for the sync byte
            int data;
            while ((data = input.read()) != SYNC_BYTE) {
                if (data < 0)
                    throw new IOException("End of stream");
                setStatus(Status.SYNCING);
            }

            //gen packet is [0xFE][HEADER][DATA]
            byte packLen = (byte) input.read();
            byte packLenCmp = (byte) input.read();

            //compare two copies of the length
            //make sure its a valid packet
            if (packLen > 7 && packLen < 17 && packLen == (byte) ~packLenCmp) {

                byte[] packet = new byte[packLen];

                int bytesRead = 0;
                int n;
                // read may return fewer bytes than asked, so this loops until the frame is full or
                // the stream ends. A short frame is still parsed, with zeros in the unread bytes.
                while (bytesRead < packLen && (n = input.read(packet, bytesRead, packLen - bytesRead)) > 0)
                    bytesRead += n;

                if(bytesRead < packLen){
                    Log.w("BTHRProtocolPolar", "Read " + bytesRead + " bytes, expected " + packLen);
                }

                // Two bits at offset 5 give 0 to 3; dividing by 0.03 turns 3 into 100 and 1 into
                // about 33.3.
                int batPercent = ((packet[BATTERY_BYTE] >> BATTERY_BYTE_OFFSET) & BATTERY_BYTE_MASK);
                setBatteryLevel(batPercent / 0.03);

                if(packet[HR_BYTE] != 0){
                    setStatus(Status.OK);
                    setHeartRate(packet[HR_BYTE]&0xFF);
                }else{
                    setHeartRate(null);
                    setStatus(Status.ERROR);

                    // A zero heart rate is ERROR unless bit 3 of the status byte is set, which
                    // makes it NO_CONNECTION and triggers a reconnect.
                    if((packet[STATUS_BYTE] & NO_CONNECTION_BYTE) > 0){
                        setStatus(Status.NO_CONNECTION);
                    }
                }

            } else {
                //try to resync
                setStatus(Status.SYNCING);
            }
        }catch(Exception ex){
            setStatus(Status.NO_CONNECTION);
            Log.w("BTHRProtocolPolar", "Error while connecting to Polar heart rate monitor", ex);
        }
    }

}
