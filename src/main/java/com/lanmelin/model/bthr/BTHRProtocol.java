/*
 * Base for Bluetooth serial heart-rate protocols. The constructor opens a link, then starts a
 * listening thread: it reconnects while the status is NO_CONNECTION and otherwise calls the
 * subclass's readPacket. Subclasses parse bytes from getSerialInput, report through the inherited
 * setters, and set NO_CONNECTION to ask for a reconnect. A timer thread also sets NO_CONNECTION
 * when lastRead is over a minute old. closeLink clears the volatile openLink flag shared by these
 * threads, which ends the loop and, through isLinkOpen, subclass loops too.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BTHRProtocol extends HRProtocol {
    /**
     * Idle limit in milliseconds, one minute.
     */
    private static final int MAX_HR_IDLE_TIME = 60000;

    private BTRS232Link link;
    private volatile boolean openLink;
    private Thread listeningThread;
    private Timer idleTimer;

    BTHRProtocol(@NotNull BluetoothDevice device, @NotNull Context c) throws IOException {
        super(c);
        this.setStatus(Status.NO_CONNECTION);
        this.link = new BTRS232Link(device);

        this.openLink = true;
        this.lastRead = System.currentTimeMillis();

        this.listeningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(openLink){
                    if(getStatus() == Status.NO_CONNECTION){
                        setHeartRate(null);
                        setStatus(Status.CONNECTING);

                        link.close();
                        //if the connection had been closed, wait a little
                        try{
                            Thread.sleep(3000);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        try {
                            link.reConnect();
                            setStatus(Status.SYNCING);
                        }catch(RuntimeException ex){
                            Log.w("BTHRProtocol", "Failed to create Bluetooth port", ex);
                            closeLink();
                            setStatus(Status.NO_CONNECTION);
                        }catch(Exception ex){
                            Log.w("BTHRProtocol", "Failed to create Bluetooth port", ex);
                            setStatus(Status.NO_CONNECTION); //so it retries again in 3s
                        }
                    }else if(getStatus() == Status.CONNECTING){
                        //wait for connection to be stablished
                        try{
                            Thread.sleep(100);
                        } catch(InterruptedException ie){
                            // Ignore
                        }
                    }else{
                        readPacket();
                    }
                }
            }
        });
        this.listeningThread.start();

        // The first check comes after 6 s, then one every 6 s, so a link idle past 60 s is flagged
        // between 60 and 66 s after lastRead.
        Timer t = new Timer();
        this.idleTimer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if(System.currentTimeMillis() - lastRead > MAX_HR_IDLE_TIME){
                    setStatus(Status.NO_CONNECTION);
                }
            }
        }, 6000, 6000);
    }

    @Override
    public void closeLink(){
        // Clearing the flag ends the loop. The link is closed first so a blocked read returns, the
        // join waits for the current pass, and the link is closed again in case that pass reopened it.
        this.openLink = false;
        if(this.idleTimer != null)
            this.idleTimer.cancel();
        this.link.close();
        try {
            // Joining from the listening thread itself would wait forever for its own end.
            if(Thread.currentThread() != this.listeningThread)
                this.listeningThread.join();
        }catch(InterruptedException ex){
            Log.e("BTHRProtocol", "Could not interrupt listening thread", ex);
        }
        this.link.close();
    }

    @Override
    public abstract int getProtocolID();

    /**
     * The loop checks status and openLink only between calls, so a call that never returns blocks
     * both reconnecting and stopping.
     */
    protected abstract void readPacket();

    final boolean isLinkOpen(){
        return this.openLink;
    }

    InputStream getSerialInput() throws IOException{
        return this.link.getInputStream();
    }

    OutputStream getSerialOutput() throws IOException{
        return this.link.getOutputStream();
    }

    /**
     * If the link is already open, the listener runs at once on the caller's thread before it is
     * handed to the link, so registering late still gives one call.
     */
    void setOnConnectedListener(@Nullable Runnable listener){
        if(this.link.isConnectionOpen() && listener != null)
            listener.run();
        this.link.setOnConnectedListener(listener);
    }

}
