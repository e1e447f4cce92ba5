package app.printer;

import com.renratra.rdservice.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderTest {

    @Test
    public void tracksAndSwipeErrorAreRead() throws Exception {
        ReaderHost host = ReaderHost.install(RuntimeEnvironment.getApplication());
        assertEquals(-26, new BluetoothComm(host.mac).connect(host.device));
        DeviceController controller = new DeviceController(BluetoothComm.outStream, BluetoothComm.inputStream);
        MagCardReader card = new MagCardReader(controller, BluetoothComm.outStream, BluetoothComm.inputStream);
        assertEquals(-50, card.readCard()); // no licence

        controller.setLicenseMode(DeviceController.LicenseMode.DEMO_MODE);
        host.reader.swipe("%B4111111111111111^CARD/TEST^2912?", ";4111111111111111=2912?", ";011234567890?");
        card.readCardWithTimeout(5000);
        assertEquals(0, card.readCard());
        assertEquals("%B4111111111111111^CARD/TEST^2912?", card.getTrack1());
        assertEquals(";4111111111111111=2912?", card.getTrack2());
        assertEquals(";011234567890?", card.getTrack3());

        host.reader.swipeError();
        card.readCardWithTimeout(5000);
        assertEquals(-5, card.readCard());
        assertNull(card.getTrack1());
    }

    @Test
    public void streamEndingMidTrackEndsTheRead() throws Exception {
        InputStream received = new ByteArrayInputStream(new byte[]{(byte) 0x8A, (byte) 0xD0, 0x41});
        DeviceController controller = new DeviceController(new ByteArrayOutputStream(), received);
        controller.setLicenseMode(DeviceController.LicenseMode.DEMO_MODE);
        MagCardReader card = new MagCardReader(controller, new ByteArrayOutputStream(), received);
        card.readCardWithTimeout(5000);
        assertEquals(-1, card.readCard());
    }
}
