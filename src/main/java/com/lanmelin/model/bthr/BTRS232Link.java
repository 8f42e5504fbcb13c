/*
 * Holds at most one connected RFCOMM socket to a single device, replacing it on each reConnect and
 * handing out streams of whichever socket is current. The socket field is guarded by this object's
 * monitor, but the blocking connect runs outside the lock, so close, isConnectionOpen and the
 * stream getters do not wait for it. The new socket is stored before the connected listener runs,
 * so the listener can already fetch the streams.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serial (RS-232 style) link to a Bluetooth device over an RFCOMM socket with the Serial Port
 * Profile. It is created closed; reConnect opens it.
 */
class BTRS232Link {
    private static final String TAG = "BTRS232Link";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private Runnable onConnectedListener;

    BTRS232Link(@NotNull BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Closes any open socket, then connects a new one; blocks until connected. The connected
     * listener runs after a successful connect.
     */
    void reConnect() throws IOException {
        // Drops the previous socket first, so a failed connect below leaves the link closed
        // (socket null) rather than still holding the old one.
        close();
        final BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            newSocket.connect();
        } catch (IOException e) {
            // A socket that failed to connect is closed here because it is never stored, and
            // close() would not reach it.
            newSocket.close();
            throw e;
        }
        synchronized (this) {
            socket = newSocket;
        }
        // Read once into a local, so a concurrent setOnConnectedListener(null) between the check
        // and the call cannot make it throw NullPointerException.
        final Runnable listener = onConnectedListener;
        if (listener != null) {
            listener.run();
        }
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close Bluetooth socket", e);
            }
            socket = null;
        }
    }

    synchronized boolean isConnectionOpen() {
        return socket != null && socket.isConnected();
    }

    synchronized InputStream getInputStream() throws IOException {
        return openSocket().getInputStream();
    }

    synchronized OutputStream getOutputStream() throws IOException {
        return openSocket().getOutputStream();
    }

    void setOnConnectedListener(@Nullable Runnable listener) {
        onConnectedListener = listener;
    }

    @NotNull
    private BluetoothSocket openSocket() throws IOException {
        // Asking for a stream while closed gives an IOException, which callers of the stream
        // getters already handle.
        if (socket == null) {
            throw new IOException("Bluetooth link is not connected");
        }
        return socket;
    }
}
