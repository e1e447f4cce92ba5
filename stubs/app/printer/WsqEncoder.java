/*
 * Unlike a real WSQ encoder, which runs a wavelet transform, each 8-bit pixel here is divided by
 * one fixed step and the bytes are deflated. For example, bitrate 0.75 gives step round(5.33)=5,
 * so pixel 203 is stored as 40.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Stand-in for the WSQ encoder WsqCodec was written against: no package served here encodes WSQ.
 * This is NOT the NIST WSQ wavelet codec and no WSQ decoder can read its output. It does a simple
 * real lossy compression: each pixel is quantised with a step taken from the bitrate (higher
 * bitrate, finer step) and the result is deflated. The stream borrows WSQ's start and end markers
 * (FF A0 ... FF A1) and its NISTCOM comment so that callers carry it the way they carry WSQ:
 * FF A0, [FF A8 NISTCOM], [FF A8 comment], FF A2 len width height step, FF A3 len data, FF A1.
 */
public class WsqEncoder {

    public static void encode(OutputStream out, GrayImage img, float bitrate, boolean addNistHeader,
                              String comment) throws IOException {
        int step = Math.max(1, Math.round(4f / bitrate));
        byte[] q = new byte[img.width * img.height];
        for (int i = 0; i < q.length; i++) {
            q[i] = (byte) ((img.pixels[i] & 0xFF) / step);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(q);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            data.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();

        out.write(new byte[]{(byte) 0xFF, (byte) 0xA0});
        if (addNistHeader) {
            segment(out, 0xA8, ("NIST_COM 7\nPIX_WIDTH " + img.width + "\nPIX_HEIGHT " + img.height
                    + "\nPIX_DEPTH 8\nPPI " + img.ppi + "\nLOSSY 1\nCOLORSPACE GRAY\n").getBytes(StandardCharsets.US_ASCII));
        }
        if (comment != null && !comment.isEmpty()) {
            segment(out, 0xA8, comment.getBytes(StandardCharsets.US_ASCII));
        }
        segment(out, 0xA2, new byte[]{(byte) (img.width >> 8), (byte) img.width,
                (byte) (img.height >> 8), (byte) img.height, (byte) step});
        out.write(new byte[]{(byte) 0xFF, (byte) 0xA3, (byte) (data.size() >> 24), (byte) (data.size() >> 16),
                (byte) (data.size() >> 8), (byte) data.size()});
        data.writeTo(out);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xA1});
    }

    private static void segment(OutputStream out, int marker, byte[] body) throws IOException {
        int len = body.length + 2;
        out.write(new byte[]{(byte) 0xFF, (byte) marker, (byte) (len >> 8), (byte) len});
        out.write(body);
    }
}
