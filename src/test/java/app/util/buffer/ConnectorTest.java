package app.util.buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.printer.DeviceController;
import app.printer.FingerprintDevice;
import app.printer.IndexedByte;
import app.printer.Printer;
import app.printer.ReaderHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    @Test
    public void bleLinkCarriesTheDrivers() throws Exception {
        ReaderHost.install(RuntimeEnvironment.getApplication());
        Connector connector = new Connector(RuntimeEnvironment.getApplication());
        assertTrue(connector.connect(ReaderHost.MAC));
        assertTrue(connector.connected);
        assertEquals(Connector.ConnectionState.sTrue, Connector.notifyState);

        DeviceController controller = new DeviceController(connector.getOutputStream(), connector.getInputStream());
        controller.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
        FingerprintDevice fps = new FingerprintDevice(controller, connector.getOutputStream(), connector.getInputStream());
        byte[] template = fps.captureTemplate(new IndexedByte(0, (byte) 10), false, 0);
        assertEquals("FMR", new String(template, 0, 3));
        assertEquals(85, new Printer(controller, connector.getOutputStream(), connector.getInputStream()).getBatteryLevel());
    }
}
