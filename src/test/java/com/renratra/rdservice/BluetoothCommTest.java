/*
 * Tests BluetoothComm.connect and the parsers fed by the link it opens. The first test checks the
 * return codes for three constructor arguments against the installed reader. It then runs the
 * drivers over BluetoothComm's static streams to read product details and the serial number. The
 * second test changes the device name, the bonded set and the adapter state to reach each refusal
 * code.
 */
package com.renratra.rdservice;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.printer.DeviceController;
import app.printer.FingerprintDevice;
import app.printer.Printer;
import app.printer.ReaderHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommTest {

    @Test
    public void linkReachesTheReaderAndFindsItsProductAndModel() throws Exception {
        ReaderHost host = ReaderHost.install(RuntimeEnvironment.getApplication());
        assertEquals(-24, new BluetoothComm(null).connect(host.device));
        assertEquals(-26, new BluetoothComm("DONT_KNOW").connect(host.device));
        assertEquals(-26, new BluetoothComm(host.mac).connect(host.device));
        // The streams are static, so the drivers below can use them after the last connect even
        // though it returned -26.
        DeviceController controller = new DeviceController(BluetoothComm.outStream, BluetoothComm.inputStream);
        controller.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);

        FingerprintDevice fps = new FingerprintDevice(controller, BluetoothComm.outStream, BluetoothComm.inputStream);
        String details = app.printer.HexUtil.toHex(fps.getDeviceDetails((byte) 0xB8));
        // The reader's reply is turned into hex before parsing. Setting the reader's productName
        // to "CBM-E2" changes the parser's result from -15 to -14.
        assertEquals(-15, ProductParser.parseProductName(details));
        host.reader.productName = "CBM-E2";
        assertEquals(-14, ProductParser.parseProductName(app.printer.HexUtil.toHex(fps.getDeviceDetails((byte) 0xB8))));

        String serial = new Printer(controller, BluetoothComm.outStream, BluetoothComm.inputStream).getSerialNumber();
        // The serial number read over the same link is expected to resolve to the Impress model.
        assertEquals(DeviceModelResolver.DeviceModel.Impress, DeviceModelResolver.getModel(serial));
    }

    @Test
    public void onlyABondedReaderNamedEIsLinked() throws Exception {
        ReaderHost host = ReaderHost.install(RuntimeEnvironment.getApplication());
        shadowOf(host.device).setName("Headset");
        // A device named "Headset" is refused with -27 even when the constructor is given its own
        // address.
        assertEquals(-27, new BluetoothComm(host.mac).connect(host.device));
        // Two bonded devices and no known address: nothing is chosen.
        shadowOf(host.device).setName("E-READER");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(host.device,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:35:E0:00:02"))));
        assertEquals(-27, new BluetoothComm("DONT_KNOW").connect(host.device));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        // With no bonded devices the result is -28. With the adapter disabled it is -25, checked
        // last because that state holds for the rest of the test.
        assertEquals(-28, new BluetoothComm(host.mac).connect(host.device));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-25, new BluetoothComm(host.mac).connect(host.device));
    }
}
