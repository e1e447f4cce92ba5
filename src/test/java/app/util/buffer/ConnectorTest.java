/*
 * Exercises Connector as a byte-stream link over Bluetooth LE under Robolectric. Each test
 * installs the ReaderHost and connects to its address. It then does one of three things: runs the
 * app.printer drivers over the connector's streams, inspects the shadow GATT to see exactly which
 * bytes were written and returned, or fires a disconnect callback and reconnects. The private gatt
 * field is read through reflection so the test can reach the shadow behind it.
 */
package app.util.buffer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

import app.printer.DeviceController;
import app.printer.FingerprintDevice;
import app.printer.IndexedByte;
import app.printer.Printer;
import app.printer.ReaderHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    @Test
    public void bleLinkCarriesTheDrivers() throws Exception {
        ReaderHost.install(RuntimeEnvironment.getApplication());
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        assertTrue(connector.connect(ReaderHost.MAC));
        assertTrue(connector.connected);
        // notifyState is static, so this checks the state the connect call left for the whole
        // class, not just this instance.
        assertEquals(Connector.ConnectionState.sTrue, Connector.notifyState);

        // All three drivers share one controller and one pair of streams, so the capture and the
        // battery query run one after the other over the same link.
        DeviceController controller = new DeviceController(connector.getOutputStream(), connector.getInputStream());
        controller.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
        FingerprintDevice fps = new FingerprintDevice(controller, connector.getOutputStream(), connector.getInputStream());
        byte[] template = fps.captureTemplate(new IndexedByte(0, (byte) 10), false, 0);
        assertEquals("FMR", new String(template, 0, 3));
        assertEquals(85, new Printer(controller, connector.getOutputStream(), connector.getInputStream()).getBatteryLevel());
    }

    @Test
    public void slicesAreSentAndReadAtTheirOffsetAndFailedWritesThrow() throws Exception {
        ReaderHost.install(RuntimeEnvironment.getApplication());
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        assertTrue(connector.connect(ReaderHost.MAC));
        ShadowBluetoothGatt gatt = Shadow.extract(ReflectionHelpers.getField(connector, "gatt"));
        byte[] request = {0, 0, (byte) 0x8A, (byte) 0xCD, (byte) 0x96, 0x04, 0}; // battery request
        // Only the four bytes at indices 2 to 5 may be sent, which is what copyOfRange(request, 2,
        // 6) rebuilds to compare with the shadow's last written value.
        connector.getOutputStream().write(request, 2, 4);
        assertArrayEquals(Arrays.copyOfRange(request, 2, 6), gatt.getLatestWrittenBytes());
        byte[] reply = new byte[12];
        // read fills from index 3 with at most 9 bytes and returns 7, so indices 3 to 9 are
        // written. Indices 0 to 2 stay zero, which shows the offset was honoured.
        assertEquals(7, connector.getInputStream().read(reply, 3, 9)); // waits for the reply
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0x8A, (byte) 0xCD, (byte) 0x96, '8', '5'}, Arrays.copyOf(reply, 8));

        // From here on, every characteristic write reports failure, and the output stream must
        // surface that as an IOException rather than return normally.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertThrows(IOException.class, () -> connector.getOutputStream().write(request));
    }

    @Test
    public void linkLostAfterTheRetriesIsOpenedAnew() throws Exception {
        ReaderHost.install(RuntimeEnvironment.getApplication());
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        assertTrue(connector.connect(ReaderHost.MAC));
        BluetoothGatt first = ReflectionHelpers.getField(connector, "gatt");
        ShadowBluetoothGatt shadow = Shadow.extract(first);
        // A disconnect reported with status 133 through the registered GATT callback must clear
        // connected.
        shadow.getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(connector.connected);
        // After reconnecting, the gatt the connector holds must not be closed, so the streams work
        // again after the drop.
        assertTrue(connector.connect(ReaderHost.MAC));
        assertTrue(connector.connected);
        ShadowBluetoothGatt second = Shadow.extract(ReflectionHelpers.getField(connector, "gatt"));
        assertFalse(second.isClosed());
    }
}
