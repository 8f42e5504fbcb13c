/*
 * Reads Zephyr-format frames for the listening thread. Each readPacket call skips to sync byte
 * 0x02, requires the next two bytes to equal MSG_ID and MSG_LEN, reads MSG_LEN payload bytes, and
 * reports battery, heart rate and status from two fixed fields. A mismatch sets SYNCING and
 * returns so the next call rescans. End of stream or any exception sets NO_CONNECTION so the base
 * class reconnects.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.lanmelin.util.ExMath;

import java.io.IOException;
import java.io.InputStream;

/**
 * HR Data over Bluetooth, Zephyr protocol
 */
public class BTHRProtocolZephyr extends BTHRProtocol {
    // Zephyr constants
    private static final int SYNC_BYTE = 0x02;
    private static final int MSG_ID = 0x26;
    /**
     * 0x37 is 55 payload bytes, also used as the buffer size.
     */
    private static final int MSG_LEN = 0x37;
    private static final int BAT_FIELD = 8;
    private static final int HR_FIELD = 9;

    public BTHRProtocolZephyr(BluetoothDevice device, Context c) throws IOException {
        super(device, c);
    }

    @Override
    public int getProtocolID() {
        return BTHRProtocolFactory.HR_PROTOCOL_ZEPHYR;
    }

    @Override
    public void readPacket() {
        try{
            InputStream input = getSerialInput();

            int data;

            // synchronize to the sync byte, then check message ID and length

            while((data = input.read()) != SYNC_BYTE){
                if(data < 0){
                    // End of stream: NO_CONNECTION makes the listening loop reconnect.
                    setStatus(Status.NO_CONNECTION);
                    return;
                }
                setStatus(Status.SYNCING);
            }

            if((data = input.read()) != MSG_ID){
                // wrong message ID
                setStatus(Status.SYNCING);
                return;
            }
            if((data = input.read()) != MSG_LEN){
                // wrong length
                setStatus(Status.SYNCING);
                return;
            }

            // Sync done
            byte[] packet = new byte[MSG_LEN];

            int bytesRead = 0;
            int n;
            // Loops because read may return fewer bytes than asked. A stream that ends early
            // leaves zeros in the rest, and the frame is still parsed.
            while(bytesRead < MSG_LEN && (n = input.read(packet, bytesRead, MSG_LEN - bytesRead)) > 0)
                bytesRead += n;

            if(bytesRead < MSG_LEN){
                Log.w("BTHRProtocolPolar", "Read " + bytesRead + " bytes, expected " + MSG_LEN);
            }

            // The unsigned battery byte goes to ExMath with input range 30 to 100 and output range
            // 0 to 100.
            setBatteryLevel(ExMath.linearInterpolationCutoff(packet[BAT_FIELD]&0xFF,  30, 100, 0, 100));

            // A zero heart-rate byte is ERROR and clears the rate. Any other byte is read
            // unsigned, e.g. -76 becomes 180.
            if(packet[HR_FIELD] != 0){
                setStatus(Status.OK);
                setHeartRate(packet[HR_FIELD]&0xFF);
            }else{
                // Error!
                setStatus(Status.ERROR);

                setHeartRate(null);
            }
        }catch(Exception ex){
            // A failed read, e.g. a dropped connection, makes the listening loop reconnect.
            setStatus(Status.NO_CONNECTION);

            setHeartRate(null);
            ex.printStackTrace();
        }
    }
}
