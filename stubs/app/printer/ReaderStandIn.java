package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the reader: the Bluetooth device that carries the fingerprint sensor, the thermal
 * printer and the magnetic-card reader. It is not the device and knows nothing of its firmware; it
 * speaks the three byte protocols as the drivers in this package read and write them, over any
 * pair of streams, and answers every request from its own data (a synthetic finger image, its
 * minutiae, its name, serial number, firmware text and battery level), with frames, CRC and LRC
 * computed per request. Mode changes have no bytes here (DeviceController records them).
 * <ul>
 * <li>Fingerprint frames: 02 HDR stuff(SEQ PAYLOAD CRC16-XMODEM lo hi) 1B 03; it ACKs a command
 * with 02 E2 SEQ (E4 on a bad CRC), sends finger states as 0x71 messages during a capture, then the
 * reply frames (last one E1, or C1 81.. A1 for an image) and waits for the host's 62/64 for each.
 * <li>Printer: 8A cmd .. 04 commands, answered with status 0x80 or the value asked for; image
 * packets 8A C6 94 len rows 04 are decoded into {@link #paper}, 48 bytes a row.
 * <li>Card reader: {@link #swipe} and {@link #swipeError} push 8A id data 04 LRC track frames.
 * </ul>
 */
public class ReaderStandIn implements Runnable {

    public static final String NAME = "E-READER STANDIN";
    public static final String SERIAL = "IMP26000123";
    public static final String FIRMWARE = "SI-1.0.0";
    public static final int WIDTH = 256, HEIGHT = 340;
    /** Finger states sent while a capture runs: keep finger, press harder, finger OK. */
    static final byte[] FINGER_STATES = {0, 5, 8};

    /** Product name of the 0xB8 details reply. */
    public volatile String productName = "CBM-E3";
    public volatile int battery = 85;
    public volatile int identity = 0x21;
    /** 0 = the finger is read; else the status the sensor reports: 0xFA timeout, 0x22, 0x23, 0x06. */
    public volatile int captureStatus = 0;
    /** Status byte the printer answers with (0x80 = OK). */
    public volatile int printerStatus = 0x80;
    /** When set, each printer value reply starts with a leftover 0x80 status byte. */
    public volatile boolean leadingStatus = false;
    /** When set, the next reply frame first goes out after a stray 0xFF and with a wrong CRC. */
    public volatile boolean garbleNextReply = false;
    /** When set, the next fingerprint command is answered with a NAK, as if it arrived garbled. */
    public volatile boolean nakNextCommand = false;
    /** Printed rows, 48 bytes each, bit 7 of byte 0 the leftmost dot. */
    public final List<byte[]> paper = Collections.synchronizedList(new ArrayList<byte[]>());

    private final InputStream in;
    private final OutputStream out;
    private int replySeq;
    private static byte[] image;

    public ReaderStandIn(InputStream fromHost, OutputStream toHost) {
        in = fromHost;
        out = toHost;
    }

    public ReaderStandIn start() {
        Thread t = new Thread(this, "reader-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** The sensor's own finger image, 8-bit grey, WIDTH x HEIGHT, row by row. */
    public static synchronized byte[] image() {
        if (image == null) {
            image = new byte[WIDTH * HEIGHT];
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    double dx = x - 128, dy = y - 170;
                    boolean finger = dx * dx / (110 * 110) + dy * dy / (150 * 150) <= 1;
                    double r = Math.sqrt(dx * dx + 0.6 * dy * dy);
                    image[y * WIDTH + x] = (byte) (finger ? 128 + 90 * Math.sin(r / 2.5 + 0.3 * Math.sin(x / 20.0)) : 255);
                }
            }
        }
        return image;
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0x02) {
                    fingerprintCommand();
                } else if (b == 0x8A) {
                    printerCommand();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is closed
        }
    }

    // ---- card reader ----------------------------------------------------------------------

    /** A card is swiped: its tracks (null for none) are pushed as track frames 0xD0, 0xD1, 0xD3. */
    public void swipe(String track1, String track2, String track3) throws IOException {
        String[] tracks = {track1, track2, track3};
        int[] ids = {0xD0, 0xD1, 0xD3};
        for (int t = 0; t < 3; t++) {
            if (tracks[t] == null) continue;
            byte[] text = tracks[t].getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[text.length];
            for (int i = 0; i < text.length; i++) {
                int k = "IMPRESSIVE".charAt(i % 10) & 7, v = ~text[i] & 0xFF;
                data[i] = (byte) ((v << k | v >> (8 - k)) & 0xFF);
            }
            trackFrame(ids[t], data);
        }
    }

    /** A swipe the card reader could not read. */
    public void swipeError() throws IOException {
        trackFrame(0xD2, new byte[0]);
    }

    private void trackFrame(int id, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int lrc = id ^ 0x04;
        f.write(0x8A);
        f.write(id);
        for (byte d : data) {
            lrc ^= d & 0xFF;
        }
        f.write(data, 0, data.length);
        f.write(0x04);
        f.write(lrc);
        send(f.toByteArray());
    }

    // ---- printer ----------------------------------------------------------------------------

    private void printerCommand() throws IOException {
        int cmd = in.read();
        if (cmd == 0xCD) {
            int what = in.read();
            in.read(); // 04
            if (what == 0x96) {
                value(new byte[]{(byte) 0x8A, (byte) 0xCD, (byte) 0x96}, String.format("%02d", battery), true);
            } else if (what == 0x95) {
                value(new byte[]{(byte) 0x8A, (byte) 0xCD, (byte) 0x95, 0x04, (byte) identity}, "", false);
            } else if (what == 0x99) {
                value(new byte[]{(byte) 0x8A, (byte) 0xCD, (byte) 0x99}, "SLNO:" + SERIAL, false);
            }
        } else if (cmd == 0xCA) {
            in.read();
            value(new byte[]{(byte) 0x8A, (byte) 0xCA}, FIRMWARE, false);
        } else if (cmd == 0xC6) {
            in.read(); // 94
            byte[] rows = readN(in.read());
            in.read(); // 04
            if (printerStatus == 0x80) {
                printRows(rows);
            }
            send(new byte[]{(byte) printerStatus});
        } else if (cmd == 0xC0 || cmd == 0xC1 || cmd == 0xC2) { // diagnose, test print, feed
            in.read();
            send(new byte[]{(byte) printerStatus});
        }
    }

    /** Sends head, the text and 04 (and a check byte, XOR of all before it, when asked). */
    private void value(byte[] head, String text, boolean check) throws IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (leadingStatus) r.write(0x80);
        r.write(head, 0, head.length);
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        r.write(t, 0, t.length);
        if (head.length < 5) r.write(0x04);
        if (check) {
            int x = 0;
            for (byte b : head) x ^= b;
            for (byte b : t) x ^= b;
            r.write(x ^ 0x04);
        }
        send(r.toByteArray());
    }

    /** Rows: [repeat] codes 25; code 24 n literal bytes, 40 n = n x FF, 5E n = n x 00. */
    private void printRows(byte[] p) {
        int i = 0;
        while (i < p.length) {
            int repeat = p[i++] & 0xFF;
            ByteArrayOutputStream row = new ByteArrayOutputStream();
            while (p[i] != 0x25) {
                int code = p[i++], n = p[i++] & 0xFF;
                if (code == 0x24) {
                    row.write(p, i, n);
                    i += n;
                } else {
                    for (int k = 0; k < n; k++) row.write(code == 0x40 ? 0xFF : 0x00);
                }
            }
            i++;
            for (int k = 0; k < repeat; k++) paper.add(row.toByteArray());
        }
    }

    // ---- fingerprint sensor -------------------------------------------------------------------

    private void fingerprintCommand() throws IOException, InterruptedException {
        if (in.read() != 0x61) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int run = 0, b;
        while ((b = in.read()) != -1) {
            if (b == 0x03 && run % 2 == 1) break;
            run = b == 0x1B ? run + 1 : 0;
            body.write(b);
        }
        byte[] f = unstuff(body.toByteArray(), body.size() - 1);
        if (f.length < 3) return;
        byte[] payload = new byte[f.length - 3];
        System.arraycopy(f, 1, payload, 0, payload.length);
        int crc = crc16(payload);
        boolean good = (f[f.length - 2] & 0xFF) == (crc & 0xFF) && (f[f.length - 1] & 0xFF) == crc >> 8 && !nakNextCommand;
        nakNextCommand = false;
        send(concat(new byte[]{0x02, (byte) (good ? 0xE2 : 0xE4)}, stuff(new byte[]{f[0]})));
        if (!good || payload.length < 4) return;
        replySeq = 1;
        if (payload[0] == 0x05) {
            int type = payload[3] & 0xFF;
            byte[] text = (type == 0xB8 ? productName : FIRMWARE).getBytes(StandardCharsets.US_ASCII);
            reply(0xE1, concat(new byte[]{0x05, (byte) (4 + text.length), 0, 0, (byte) type, (byte) text.length, 0}, text));
        } else if (payload[0] == 0x21) {
            capture(payload);
        }
    }

    private void capture(byte[] cmd) throws IOException, InterruptedException {
        for (byte state : FINGER_STATES) {
            reply(0xE1, new byte[]{0x71, 0x05, 0x00, 0x00, 0x01, 0x00, 0x00, state});
            Thread.sleep(150);
        }
        if (captureStatus == 0xFA) {
            reply(0xE1, new byte[]{0x21, 0x05, 0x00, (byte) 0xFA, 0, 0, 0, 0});
            return;
        } else if (captureStatus != 0) {
            reply(0xE1, new byte[]{0x21, 0x02, 0x00, 0x00, (byte) captureStatus});
            return;
        }
        byte[] fmr = template(cmd[7]);
        byte[] head = concat(new byte[]{0x21, 0, 0, 0, 0, -1, -1, -1, -1, 0x6E, (byte) fmr.length, (byte) (fmr.length >> 8)}, fmr);
        if (cmd[1] != 0x1C) { // template command
            head[1] = (byte) (head.length - 3);
            head[2] = (byte) ((head.length - 3) >> 8);
            reply(0xE1, head);
            return;
        }
        int format = cmd[22] & 0xFF;
        byte[] data;
        if (format == 0x3C) {
            data = compress(image());
        } else if (format == 0x9C) {
            ByteArrayOutputStream wsq = new ByteArrayOutputStream();
            int ratio = cmd[23] & 0xFF;
            WsqEncoder.encode(wsq, new GrayImage(image(), WIDTH, HEIGHT, 500, 8, 1),
                    Math.max(0.75f, Math.min(2.25f, 8f / ratio)), false, "");
            // 12 bytes the host strips with the image header: the WSQ length, then zeros
            data = concat(le32(wsq.size(), 12), wsq.toByteArray());
        } else {
            data = image();
        }
        byte[] imageHeader = {0x00, 0x0A, (byte) HEIGHT, (byte) (HEIGHT >> 8), (byte) WIDTH, (byte) (WIDTH >> 8),
                0, 0, 0, 0, (byte) format, 0x08};
        byte[] body = concat(head, concat(new byte[]{0x3D, 0x04, 0x00}, concat(le32(data.length + 12, 4),
                concat(imageHeader, data))));
        body[1] = (byte) (body.length - 3);
        body[2] = (byte) ((body.length - 3) >> 8);
        int first = head.length + 7 + 1000, chunk = 1000;
        reply(0xC1, slice(body, 0, first));
        for (int pos = first; pos < body.length; pos += chunk) {
            boolean last = body.length - pos <= chunk + 32;
            int end = last ? body.length : pos + chunk;
            reply(last ? 0xA1 : 0x81, slice(body, pos, end));
            if (last) break;
        }
    }

    /** An ISO/IEC 19794-2 finger minutiae record of the stand-in's own minutiae. */
    private static byte[] template(int fingerPosition) {
        int n = 12, len = 24 + 4 + 6 * n + 2;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(new byte[]{'F', 'M', 'R', 0, ' ', '2', '0', 0, 0, 0, (byte) (len >> 8), (byte) len, 0, 0,
                (byte) (WIDTH >> 8), (byte) WIDTH, (byte) (HEIGHT >> 8), (byte) HEIGHT, 0, (byte) 197, 0, (byte) 197, 1, 0,
                (byte) fingerPosition, 0, 80, (byte) n}, 0, 28);
        for (int i = 0; i < n; i++) {
            double t = Math.toRadians(i * 30);
            int radius = 30 + (i % 3) * 25;
            int x = (int) (128 + radius * Math.cos(t)), y = (int) (170 + radius * Math.sin(t));
            int type = 1 + i % 2;
            r.write(new byte[]{(byte) (type << 6 | x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) (i * 21), (byte) (60 + i)}, 0, 6);
        }
        r.write(0);
        r.write(0);
        return r.toByteArray();
    }

    /** Sends one reply frame and waits for the host's ACK; a NAK gets the frame again. */
    private void reply(int header, byte[] payload) throws IOException {
        byte seq = (byte) replySeq++;
        for (int tries = 0; tries < 4; tries++) {
            boolean garble = garbleNextReply;
            garbleNextReply = false;
            int crc = crc16(payload) ^ (garble ? 0x0101 : 0);
            byte[] raw = concat(concat(new byte[]{seq}, payload), new byte[]{(byte) crc, (byte) (crc >> 8)});
            byte[] frame = concat(concat(new byte[]{0x02, (byte) header}, stuff(raw)), new byte[]{0x1B, 0x03});
            send(garble ? concat(new byte[]{(byte) 0xFF}, frame) : frame);
            int b;
            while ((b = in.read()) != 0x02) {
                if (b == -1) throw new IOException("closed");
            }
            int answer = in.read();
            if (in.read() == 0x1B) in.read();
            if (answer != 0x64) return;
        }
    }

    private synchronized void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private byte[] readN(int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            int v = in.read();
            if (v == -1) throw new IOException("closed");
            b[i] = (byte) v;
        }
        return b;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte d : data) {
            crc ^= (d & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] stuff(byte[] data) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (byte b : data) {
            if (b == 0x11 || b == 0x13 || b == 0x1B) {
                r.write(0x1B);
                r.write(b == 0x1B ? 0x1B : b + 1);
            } else {
                r.write(b);
            }
        }
        return r.toByteArray();
    }

    private static byte[] unstuff(byte[] data, int len) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++) {
            if (data[i] != 0x1B) {
                r.write(data[i]);
            } else if (++i < len && (data[i] == 0x12 || data[i] == 0x14 || data[i] == 0x1B)) {
                r.write(data[i] == 0x1B ? 0x1B : data[i] - 1);
            }
        }
        return r.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] slice(byte[] a, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    private static byte[] le32(int v, int size) {
        byte[] r = new byte[size];
        for (int i = 0; i < 4; i++) r[i] = (byte) (v >> (8 * i));
        return r;
    }

    // ---- the sensor's compressed image format (0x3C) ------------------------------------------

    /**
     * Splits the image into 2 x 2 blocks: band 0 their mean (delta coded), bands 1-3 their three
     * differences, all with scale 1; then codes band 0 and bands 1-3 in two arithmetic-coded passes.
     */
    static byte[] compress(byte[] px) {
        int bs = WIDTH * HEIGHT / 4, k = 0, prev = 0;
        byte[] bands = new byte[4 * bs];
        for (int y = 0; y < HEIGHT; y += 2) {
            for (int x = 0; x < WIDTH; x += 2, k++) {
                int p0 = px[y * WIDTH + x] & 0xFF, p1 = px[y * WIDTH + x + 1] & 0xFF;
                int p2 = px[(y + 1) * WIDTH + x] & 0xFF, p3 = px[(y + 1) * WIDTH + x + 1] & 0xFF;
                int base = Math.round((p0 + p1 + p2 + p3) / 4f);
                bands[k] = (byte) (base - prev);
                prev = base;
                bands[bs + k] = (byte) Math.round((p0 - p1 + p2 - p3) / 4f);
                bands[2 * bs + k] = (byte) Math.round((p0 + p1 - p2 - p3) / 4f);
                bands[3 * bs + k] = (byte) Math.round((p0 - p1 - p2 + p3) / 4f);
            }
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0x11); // two passes, band 0 scale 1
        r.write(0x11); // bands 1-2 and band 3 scale 1
        arithCode(r, bands, 0, bs);
        arithCode(r, bands, bs, 4 * bs);
        return r.toByteArray();
    }

    /** Frequency table, then a 16-bit integer arithmetic code of symbols [from, to). */
    private static void arithCode(ByteArrayOutputStream r, byte[] s, int from, int to) {
        int[] freq = new int[256];
        for (int i = from; i < to; i++) freq[s[i] & 0xFF]++;
        int[] cum = new int[257];
        for (int i = 0; i < 256; i++) {
            if (freq[i] > 0) freq[i] = Math.min(16383, Math.max(1, (int) ((long) freq[i] * 15000 / (to - from))));
            cum[i + 1] = cum[i] + freq[i];
        }
        for (int i = 0; i < 256; ) {
            if (freq[i] == 0) {
                int run = 0;
                while (i < 256 && freq[i] == 0 && run < 63) { i++; run++; }
                r.write(0x80 | run);
            } else {
                if (freq[i] < 0x80) {
                    r.write(freq[i]);
                } else {
                    r.write(0xC0 | (freq[i] & 0x3F));
                    r.write(freq[i] >> 6);
                }
                i++;
            }
        }
        long low = 0, high = 0xFFFF, total = cum[256];
        int pending = 0, bits = 0;
        BitWriter w = new BitWriter();
        for (int i = from; i < to; i++) {
            int c = s[i] & 0xFF;
            long range = high - low + 1;
            high = low + range * cum[c + 1] / total - 1;
            low = low + range * cum[c] / total;
            while (true) {
                if (high < 0x8000) {
                    w.bitPlusPending(0, pending);
                    pending = 0;
                } else if (low >= 0x8000) {
                    w.bitPlusPending(1, pending);
                    pending = 0;
                    low -= 0x8000;
                    high -= 0x8000;
                } else if (low >= 0x4000 && high < 0xC000) {
                    pending++;
                    low -= 0x4000;
                    high -= 0x4000;
                } else {
                    break;
                }
                bits++;
                low = 2 * low;
                high = 2 * high + 1;
            }
        }
        w.bitPlusPending(low < 0x4000 ? 0 : 1, pending + 1);
        // the decoder reads 16 bits ahead: it takes ceil((16 + shifts) / 8) bytes
        while (w.count < 16 + bits) w.bit(0);
        while (w.count % 8 != 0) w.bit(0);
        byte[] code = w.out.toByteArray();
        r.write(code, 0, code.length);
    }

    private static final class BitWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        void bit(int b) {
            acc = acc << 1 | b;
            if (++count % 8 == 0) {
                out.write(acc);
                acc = 0;
            }
        }

        void bitPlusPending(int b, int pending) {
            bit(b);
            for (; pending > 0; pending--) bit(1 - b);
        }
    }
}
