package com.lanmelin.model;

import android.bluetooth.BluetoothDevice;

/**
 * A heart rate monitor the user can choose. Type 0 is a Bluetooth device, 1 ANT+, -1 none.
 */
public class HRDevice {
    private final String name;
    private final int type;
    private final BluetoothDevice bluetoothDevice;

    public HRDevice(String name, int type) {
        this.name = name;
        this.type = type;
        this.bluetoothDevice = null;
    }

    public HRDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.type = 0;
        this.bluetoothDevice = device;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the Bluetooth device, null unless the type is 0
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
