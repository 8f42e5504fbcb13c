/*
 * Maps a model id, or a Bluetooth device name, to the matching BTHRProtocol subclass and
 * constructs it, which starts that protocol's listening thread. The name-based getHRProtocol
 * resolves the name with getProtocolByName and passes the id on to the id-based overload.
 */
package com.lanmelin.model.bthr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

/**
 * Utility class for getting HR protocols
 */
public final class BTHRProtocolFactory {
    public static final int HR_PROTOCOL_POLAR = 1;
    public static final int HR_PROTOCOL_ZEPHYR = 2;
    public static final int HR_PROTOCOL_SMART = 3;

    /**
     * The index is the model id, so index 0 holds the unknown entry and valid ids run from 1 to
     * length-1.
     */
    private static final String[] deviceModels = {
        "Unknown",
        "Polar",
        "Zephyr",
        "Smart"
    };

    private BTHRProtocolFactory(){}

    /**
     * With four names, ids 1, 2 and 3 pass, and 0 or negatives fail.
     */
    public static boolean isModelIDValid(int deviceModelId){
        return deviceModelId > 0 && deviceModelId < deviceModels.length;
    }

    public static BTHRProtocol getHRProtocol(Context c, BluetoothDevice dev, int deviceModelId) throws IOException, IllegalArgumentException {
        BTHRProtocol protocol = null;

        // A null device gives null. With a device, any id other than the three constants, 0
        // included, throws.
        if(dev != null){
            switch(deviceModelId){
                case HR_PROTOCOL_POLAR:
                    protocol = new BTHRProtocolPolar(dev, c);
                    break;
                case HR_PROTOCOL_ZEPHYR:
                    protocol = new BTHRProtocolZephyr(dev, c);
                    break;
                case HR_PROTOCOL_SMART:
                    protocol = new BTHRProtocolSmart(dev, c);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown device model");
            }
        }


        return protocol;
    }

    public static BTHRProtocol getHRProtocol(BluetoothDevice dev, Context c) throws IOException, IllegalArgumentException {
        int deviceModel = BTHRProtocolFactory.getProtocolByName(dev.getName());
        return BTHRProtocolFactory.getHRProtocol(c, dev, deviceModel);
    }

    public static int getProtocolByName(String name){
        if(name != null){
            if(name.equalsIgnoreCase("Polar iWL")){
                return HR_PROTOCOL_POLAR;
            }else if(name.startsWith("HXM") || name.toLowerCase().startsWith("zephyr hxm")){
                return HR_PROTOCOL_ZEPHYR;
            }else if(name.equalsIgnoreCase("SmartHRM") || name.equalsIgnoreCase("KYTO-2805")){
                return HR_PROTOCOL_SMART;
            }
        }
        // 0 means no match; passing it to getHRProtocol throws IllegalArgumentException.
        return 0;
    }
}
