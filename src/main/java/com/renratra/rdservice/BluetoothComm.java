/*
 * Opens and closes a Bluetooth RFCOMM link to a paired device, then exposes the link's streams
 * through public static fields so other classes can read and write it. connect() picks an address
 * from the bonded list, either the MAC given to the constructor or, failing that, the sole paired
 * device, and makes up to three socket attempts, reporting each outcome as a negative status code.
 * The connected flag, the streams and the last used MAC are static, so every instance shares them,
 * while the socket belongs to each instance. disconnect() closes the shared streams and this
 * instance's socket.
 */
package com.renratra.rdservice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothComm {
    /**
     * Target address from the constructor. connect() overwrites it with the address it settled on,
     * or with the empty string when none fit. A later connect() on the same instance can then
     * match a paired device only through the single-device fallback.
     */
    private String sDeviceMac;
    /**
     * Set before the socket attempts begin, so it keeps the chosen address even when all three
     * attempts fail; getBtMac() returns it.
     */
    public static String lastConnectedMac = "";

    private BluetoothAdapter mAdapter = null;
    /**
     * Static, so it reflects whichever instance last connected or disconnected, not just this one.
     */
    private static boolean isConnected;
    private BluetoothSocket btSocket = null;

    /**
     * Replaced on each successful attempt, and closed but not cleared by a normal disconnect().
     */
    public static OutputStream outStream;
    public static InputStream inputStream;

    public BluetoothComm(String deviceMac) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        sDeviceMac = deviceMac;
        Logger.log("BluetoothComm", "sDeviceMac = " + sDeviceMac);
    }

    /**
     * Connects to the given device over RFCOMM, trying up to three times.
     * Returns -26 once connected, another negative code otherwise.
     */
    public final int connect(BluetoothDevice device) {
        if (!mAdapter.isEnabled())
            return -25;

        if (sDeviceMac == null) {
            return -24;
        }

        boolean isDontKnow = false;
        // With the DONT_KNOW marker the matching loop below never matches, which leaves only the
        // single-paired-device fallback.
        if (sDeviceMac.equals("DONT_KNOW")) {
            isDontKnow = true;
            Logger.log("BluetoothComm", "BT_MAC_DONT_KNOW");
        }

        Logger.log("BluetoothComm", "In BluetoothComm create connection");
        String tempDeviceMac = "";
        // Closes the previous shared streams before this call overwrites them with a new socket's
        // streams.
        if (isConnected) {
            disconnect();
        }


        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Object[] pairedDevices = bluetoothAdapter.getBondedDevices().toArray();

        BluetoothDevice[] bluetoothDevices = new BluetoothDevice[pairedDevices.length];
        // An empty bonded list gives -28, checked before any address comparison.
        if (bluetoothDevices.length == 0) {
            return -28;
        }
        String[] deviceAddress = new String[pairedDevices.length];
        boolean deviceFound = false;
        for (int index = 0; index < pairedDevices.length; index++) {
            bluetoothDevices[index] = (BluetoothDevice) pairedDevices[index];
            deviceAddress[index] = bluetoothDevices[index].getAddress();

            // Address comparison ignores case. A matching device whose name is null or does not
            // start with E ends the call with -27 at once, without trying the fallback. On a
            // match, the caller's device argument is used as is for the socket.
            if (!isDontKnow && sDeviceMac.equalsIgnoreCase(deviceAddress[index])) {

                Logger.log("BluetoothComm", "device checking validation for : " + bluetoothDevices[index].getName());
                if(bluetoothDevices[index].getName() == null || !bluetoothDevices[index].getName().startsWith("E")) {
                    return -27;
                }
                deviceFound = true;
                Logger.log("BluetoothComm", "device input is known and validated " + bluetoothDevices[index]);
                tempDeviceMac = sDeviceMac;
                break;
            }
        }

        // Fall back to the only paired device when its name fits
        if (!deviceFound && pairedDevices.length == 1) {
            for (int i = 0; i < pairedDevices.length; i++) {
                String address = bluetoothDevices[i].getAddress();
                String btName = bluetoothDevices[i].getName();
                Logger.log("BluetoothComm", "paired devices name "+btName);
                if(btName != null && btName.startsWith("E")) {
                    // Replaces the caller's device argument, so the socket below opens to this
                    // address. A sole bonded device named E100 is taken; one named X100 is not,
                    // and the call returns -27.
                    device = mAdapter.getRemoteDevice(address);
                    Logger.log("BluetoothComm", "checking device input is NOT known and obtained from paired list " + address);
                    tempDeviceMac = address;
                    break;
                }
            }
        }

        // With no match and two or more bonded devices, tempDeviceMac is still empty here. The
        // stored target then becomes empty and the call ends with -27 below.
        sDeviceMac = tempDeviceMac;


        Logger.log("BluetoothComm", "Found the Device+++++++++++++++++++++++++ = " + sDeviceMac);

        String tempMac = tempDeviceMac;
        Logger.log("BluetoothComm", "Found the Device++++++++++++++++++++++++ = " + tempMac);

        if (!tempMac.isEmpty()) {
            try {
                Logger.log("BluetoothComm", "Found the Device = " + tempMac);

                lastConnectedMac = tempMac;
                // The standard Serial Port Profile UUID, used for all three attempts.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                // Attempt 1 opens a secure socket at once. Attempt 2 repeats it after a 500 ms
                // pause. Attempt 3 switches to an insecure socket after 1000 ms. Attempts 2 and 3
                // also pause 1000 ms after connecting, and every pause and connect() blocks the
                // calling thread.
                try {
                    Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 1    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    btSocket = device.createRfcommSocketToServiceRecord(uuid);
                    Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 1 Connecting  >>>>>>>>>>>>>>>>>>>>>>>>");
                    btSocket.connect();
                    Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 1 CONNECTED SUCCESSFULLY >>>>>>>>>>>>>");

                    outStream = btSocket.getOutputStream();
                    inputStream = btSocket.getInputStream();

                    isConnected = true;

                    return -26;

                } catch (Exception e) {
                    e.printStackTrace();

                    Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 1 Exception  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + e);

                    try {
                        Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 2    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                        btSocket = device.createRfcommSocketToServiceRecord(uuid);
                        Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 2 Connecting  >>>>>>>>>>>>>>>>>>>>>>>>>");
                        SystemClock.sleep(500);
                        btSocket.connect();
                        Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 2 CONNECTED SUCCESSFULLY >>>>>>>>>>>>>");
                        SystemClock.sleep(1000);
                        outStream = btSocket.getOutputStream();
                        inputStream = btSocket.getInputStream();

                        isConnected = true;
                        return -26;

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 2 Exception  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + e1);

                        try {
                            Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 3    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                            btSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                            Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 3 Connecting  >>>>>>>>>>>>>>>>>>>>>>>>>");
                            SystemClock.sleep(1000);
                            btSocket.connect();
                            Logger.log("BluetoothComm", ">>>>>>>>>>>> Try 3 CONNECTED SUCCESSFULLY >>>>>>>>>>>>>");
                            SystemClock.sleep(1000);

                            outStream = btSocket.getOutputStream();
                            inputStream = btSocket.getInputStream();

                            isConnected = true;
                            return -26;

                        } catch (Exception ee) {
                            Logger.log("BluetoothComm", ">>>>>>>>>>>>    Try 3 Exception  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + ee);

                            Logger.log("BluetoothComm", " Connection failed due to other reasons....... ");
                            ee.printStackTrace();
                            disconnect();
                            // Three failed attempts return the same -27 as a name or lookup
                            // failure, so callers cannot tell these cases apart by the code alone.
                            return -27;
                        }

                    }
                }
            } catch (Exception e2) {
                // Catches anything thrown outside the three nested attempts and returns -27.
                Logger.log("BluetoothComm", ">>>>>Exception Detected............! ");
                {
                    e2.printStackTrace();
                    return -27;
                }
            }
        } else {
            return -27;
        }
    }

    /**
     * Closes input, then output, then this instance's socket, and only while the shared flag is
     * set; a second call does nothing.
     */
    public void disconnect() {
        if (isConnected) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (btSocket != null)
                    btSocket.close();

                isConnected = false;
            } catch (IOException e) {
                inputStream = null;
                outStream = null;
                btSocket = null;
                isConnected = false;
            }
        }
    }

    /**
     * Returns the static last-connected address rather than this instance's target. It stays empty
     * until some connect() gets as far as choosing an address.
     */
    public String getBtMac() {
        String macId = null;
        try {
            Logger.log("BluetoothComm", "sDeviceMac in getbtmac = " + lastConnectedMac);
            macId = lastConnectedMac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macId;
    }

    /**
     * Reads the static flag, so it reports the shared link state whichever instance is asked.
     */
    public boolean isConnected() {
        return isConnected;
    }

}
