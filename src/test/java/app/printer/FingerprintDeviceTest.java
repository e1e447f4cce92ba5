package app.printer;

import org.robolectric.RuntimeEnvironment;

import com.renratra.rdservice.BluetoothComm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceTest {

    private ReaderHost host;
    private DeviceController controller;
    private FingerprintDevice fps;

    @Before
    public void connect() throws Exception {
        host = ReaderHost.install(RuntimeEnvironment.getApplication());
        assertEquals(-26, new BluetoothComm(host.mac).connect(host.device));
        controller = new DeviceController(BluetoothComm.outStream, BluetoothComm.inputStream);
        fps = new FingerprintDevice(controller, BluetoothComm.outStream, BluetoothComm.inputStream);
    }

    @Test
    public void templateAndImagesAreCapturedWithFingerStates() throws Exception {
        controller.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
        byte[] template = fps.captureTemplate(new IndexedByte(0, (byte) 10), false, 0);
        assertEquals("FMR", new String(template, 0, 3));
        assertEquals(24 + 4 + 6 * 12 + 2, template.length);

        List<Integer> states = new ArrayList<>();
        fps.setAsyncReady(); // as FingerFeedbackThread's prepareDevice does before it polls
        Thread poller = new Thread(() -> {
            while (fps.isAsyncDataReady()) {
                int s = fps.getAsyncStatus();
                if (s >= 0 && (states.isEmpty() || states.get(states.size() - 1) != s)) states.add(s);
            }
        });
        poller.start();
        byte[] buffer = new byte[200];
        assertEquals(template.length, fps.captureImage(buffer, new IndexedByte(1, (byte) 10)));
        poller.join();
        assertTrue(states.toString(), states.containsAll(Arrays.asList(5, 8)));
        byte[] compressed = fps.getImageData();
        byte[] raw = WsqCodec.compressedToRaw(compressed);
        assertNotNull(raw);
        byte[] image = ReaderStandIn.image();
        for (int i = 0; i < image.length; i++) {
            assertTrue("pixel " + i, Math.abs((raw[12 + i] & 0xFF) - (image[i] & 0xFF)) <= 2);
        }
        assertArrayEquals(raw, WsqCodec.compressedToRaw(compressed)); // a second decode gives the same image
        byte[] white = new byte[image.length]; // one symbol per pass: a 14-bit frequency
        Arrays.fill(white, (byte) 0xFF);
        byte[] packed = ReaderStandIn.compress(white);
        byte[] whiteCompressed = Arrays.copyOf(compressed, 12 + packed.length);
        System.arraycopy(packed, 0, whiteCompressed, 12, packed.length);
        assertArrayEquals(white, Arrays.copyOfRange(WsqCodec.compressedToRaw(whiteCompressed), 12, 12 + white.length));
        byte[] bmp = WsqCodec.rawToBmp(raw);
        assertEquals("BM", new String(bmp, 0, 2));
        assertEquals(raw[12], bmp[1078]);
        byte[] nist = WsqCodec.convertRawToWsq(Arrays.copyOfRange(raw, 12, raw.length), 1.5f, true);
        assertEquals("NIST_COM", new String(nist, 6, 8));
        compressed[12] = 0x30; // no such band mode
        assertNull(WsqCodec.compressedToRaw(compressed));

        assertEquals(template.length, fps.captureWsqImage(buffer, new IndexedByte(0, (byte) 10), 0));
        byte[] wsq = fps.getImageData();
        assertEquals((byte) 0xFF, wsq[0]);
        assertEquals((byte) 0xA0, wsq[1]);
        assertEquals((byte) 0xA1, wsq[wsq.length - 1]);
    }

    @Test
    public void sensorStatusAndLineErrorsAreHandled() throws Exception {
        controller.setLicenseMode(DeviceController.LicenseMode.DEMO_MODE);
        int timers = timerThreads();
        host.reader.garbleNextReply = true; // 0xFF noise, then a bad CRC: the frame is resent after the NAK
        assertNotNull(fps.captureTemplate(new IndexedByte(0, (byte) 10), true, 2));
        for (int i = 0; i < 100 && timerThreads() > timers; i++) Thread.sleep(10);
        assertEquals(timers, timerThreads()); // the watchdog timer ends with the command
        host.reader.nakNextCommand = true; // no acknowledgement: not the previous capture's result
        assertNull(fps.captureTemplate(new IndexedByte(0, (byte) 10), false, 0));
        assertEquals(-1, fps.getLastError());
        host.reader.garbleNextReply = true;
        host.reader.captureStatus = 0x22;
        assertEquals(-1, fps.captureImage(new byte[200], new IndexedByte(0, (byte) 10)));
        assertEquals(-54, fps.getLastError());
        host.reader.captureStatus = 0xFA;
        assertNull(fps.captureTemplate(new IndexedByte(0, (byte) 10), false, 0));
        assertEquals(-2, fps.getLastError());
    }

    @Test
    public void streamEndingMidFrameEndsTheCapture() throws Exception {
        // The reader acknowledges the command, sends part of a reply frame and the link ends.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        InputStream received = new InputStream() {
            int position;

            byte[] bytes() {
                byte[] command = sent.toByteArray();
                if (command.length == 0) return new byte[0];
                return new byte[]{2, (byte) 0xE2, command[2], command[3], 2, (byte) 0xE1, 1, 0x21};
            }

            @Override
            public int read() {
                byte[] bytes = bytes();
                return position < bytes.length ? bytes[position++] & 0xFF : -1;
            }

            @Override
            public int available() {
                return bytes().length - position;
            }
        };
        DeviceController line = new DeviceController(sent, received);
        line.setLicenseMode(DeviceController.LicenseMode.DEMO_MODE);
        assertNull(new FingerprintDevice(line, sent, received).captureTemplate(new IndexedByte(0, (byte) 10), false, 0));
    }

    @Test
    public void withoutLicenceCaptureIsRefused() {
        assertEquals(-50, fps.captureImage(new byte[200], new IndexedByte(0, (byte) 10)));
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) count++;
        }
        return count;
    }
}
