/*
 * Static helpers that build a bitmap drawable from a stream and check or look up Bluetooth devices
 * by hardware address.
 */
package com.lanmelin.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;
import java.util.Set;

/**
 * Wrapper class for methods that will not run on early api level
 */
public final class EclairWrapper {

    private EclairWrapper() {}

    public static BitmapDrawable getDrawable(Resources res, InputStream is) {
        return new BitmapDrawable(res, is);
    }

    /**
     * Checks only the format of the address, not whether such a device exists.
     */
    public static boolean checkBluetoothAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * Searches only bonded devices and matches the address case-insensitively. Returns the first
     * match, or null when none matches, and throws when the device has no Bluetooth adapter.
     */
    public static BluetoothDevice getBluetoothDeviceByAddress(String address) throws UnsupportedOperationException {
        BluetoothDevice result = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported on this device");
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                result = device;
                break;
            }
        }
        return result;
    }

}
