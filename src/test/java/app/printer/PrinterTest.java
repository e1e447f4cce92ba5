package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renratra.rdservice.BluetoothComm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private ReaderHost host;
    private DeviceController controller;
    private Printer printer;

    @Before
    public void connect() throws Exception {
        host = ReaderHost.install(RuntimeEnvironment.getApplication());
        assertEquals(-26, new BluetoothComm(host.mac).connect(host.device));
        controller = new DeviceController(BluetoothComm.outStream, BluetoothComm.inputStream);
        controller.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
        printer = new Printer(controller, BluetoothComm.outStream, BluetoothComm.inputStream);
    }

    @Test
    public void bitmapIsPrintedAndValuesAreRead() {
        Bitmap bitmap = Bitmap.createBitmap(384, 6, Bitmap.Config.RGB_565);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 384; x++) {
                bitmap.setPixel(x, y, y < 3 && x < 8 * (y + 1) ? Color.BLACK : Color.WHITE);
            }
        }
        byte[] bmp = BitmapGenerator.toBmpBytes(bitmap);
        assertEquals(0, printer.printStream(new ByteArrayInputStream(bmp)));
        assertEquals(6, host.reader.paper.size());
        for (int y = 0; y < 6; y++) {
            byte[] row = host.reader.paper.get(y);
            for (int i = 0; i < 48; i++) {
                assertEquals("row " + y + " byte " + i, i <= y && y < 3 ? (byte) 0xFF : 0, row[i]);
            }
        }
        assertEquals(85, printer.getBatteryLevel());
        host.reader.leadingStatus = true; // a status byte left before the reply
        assertEquals(85, printer.getBatteryLevel());
        host.reader.battery = 100;
        assertEquals(100, printer.getBatteryLevel());
        host.reader.leadingStatus = false;
        assertEquals(ReaderStandIn.FIRMWARE, printer.getFirmwareVersion());
        assertEquals(ReaderStandIn.SERIAL, printer.getSerialNumber());
    }

    @Test
    public void statusByteIsReported() {
        assertEquals(0, printer.feedPaper());
        host.reader.printerStatus = 0x41;
        assertEquals(-2, printer.diagnose());
    }

    @Test
    public void packetLostOnTheLineIsReported() {
        OutputStream line = new FilterOutputStream(BluetoothComm.outStream) {
            boolean lost;

            @Override
            public void write(byte[] bytes) throws IOException {
                if (!lost) {
                    lost = true;
                    throw new IOException("the first packet is lost");
                }
                out.write(bytes);
            }
        };
        byte[] row = {(byte) 0x8A, (byte) 0xC6, (byte) 0x94, 4, 1, 0x40, 48, 0x25, 0x04}; // one black row
        assertEquals(-1, new Printer(controller, line, BluetoothComm.inputStream).printPackets(new byte[][]{row, row}, false));
    }

    @Test
    public void imageIsScaledToPaperWidth() {
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap scaled = BitmapGenerator.decodeAndScale(png.toByteArray());
        assertEquals(384, scaled.getWidth());
        assertEquals(192, scaled.getHeight());
    }

    @Test
    public void bmpRowsArePaddedToFourBytes() {
        Bitmap bitmap = Bitmap.createBitmap(6, 7, Bitmap.Config.RGB_565);
        bitmap.setPixel(0, 6, Color.BLACK);
        bitmap.setPixel(5, 0, Color.BLUE);
        byte[] bmp = BitmapGenerator.toBmpBytes(bitmap);
        assertEquals(54 + 7 * 20, bmp.length);
        assertEquals(0, bmp[54]); // bottom row first: its first pixel is black
        assertEquals((byte) 0xFF, bmp[54 + 6 * 20 + 5 * 3]); // blue of the top row's last pixel
    }
}
