/*
 * Starts pairing with a Bluetooth device by invoking its public createBond method through
 * reflection.
 */
package com.renratra.rdservice;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothPairing {

    public static boolean createBond(BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Logger.log("BluetoothPair" , "BlueTooth Control <<<<<<<<<<<<<<createBond>>>>>>>>>>>>>>");
        Method method = device.getClass().getMethod("createBond");
        // The boxed result is unboxed. Lookup and invocation failures reach the caller as the
        // declared checked exceptions.
        return (boolean) method.invoke(device);

    }
}
