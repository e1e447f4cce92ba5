/*
 * Prepares images for a printer: scaleBitmap decodes encoded image bytes and redraws them at a
 * fixed paper width (384 px for Inch_2, 576 px for Inch_3) in an RGB_565 bitmap that keeps the
 * aspect ratio. toBmpBytes serialises a bitmap as an in-memory, uncompressed 24-bit BMP file. It
 * first sends non-RGB_565 input through toRgb565, then writes a 54-byte header and bottom-up pixel
 * rows padded to four bytes, using the little-endian helpers.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renratra.rdservice.Logger;

import java.nio.ByteBuffer;

public class BitmapGenerator {
    private static String TAG = "QFSProwessSDK2.5.4BitmapGenerator";

    static {
        boolean debug = DeviceController.debug;
    }

    /**
     * This will rescale the bitmap to meet specified paper size width as input.
     */
    public static Bitmap scaleBitmap(PaperSize size, byte[] inputFileData) {
        // Null or empty data is rejected up front. Any later failure is rethrown as
        // IllegalArgumentException: an Error such as running out of memory, or an undecodable
        // image, which makes BitmapFactory return null and getWidth throw.
        if (inputFileData == null || inputFileData.length == 0) {
            throw new java.lang.IllegalArgumentException( " Input sInputFileData is invalid ");
        }

        try {
            Bitmap bitMap = BitmapFactory.decodeByteArray(inputFileData, 0, inputFileData.length);
            int ow;

            if (size == PaperSize.Inch_2) {
                ow = 384;
            } else if (size == PaperSize.Inch_3) {
                ow = 576;
            } else {
                // Only a null size reaches this branch, since the enum has two constants.
                return null;
            }

            float iw = bitMap.getWidth();
            float ih = bitMap.getHeight();
            // Example: a 1000x501 image on Inch_2 gives rat 0.384, ohf 192.384 and, after
            // truncation, oh 192.
            float rat = ow / iw;
            float ohf = ih * rat;
            int oh = (int) ohf;
            Logger.log( TAG, "rat = " + rat + ", iw = " + iw + ", ih = " + ih );
            Logger.log( TAG, "rat = " + rat + ", ow = " + ow + ", oh = " + oh );
            Bitmap oBitmap = Bitmap.createBitmap(ow, oh, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(oBitmap);
            Matrix matrix = new Matrix();
            // The matrix scales first and then shifts by (oh - ohf)/2, which is zero or a small
            // negative fraction (-0.192 px in the example). This splits the row that truncation
            // cut between the top and bottom edges.
            matrix.postTranslate(0, (oh - ohf) / 2);
            matrix.preScale(rat, rat);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap( bitMap, matrix, paint );
            return oBitmap;
        } catch (Error e) {
            Logger.log( TAG, "Invalid Bitmap " + e );
            throw new java.lang.IllegalArgumentException( "Invalid Bitmap " + e);
        } catch (java.lang.Exception e) {
            Logger.log( TAG, "Invalid Data " + e );
            throw new java.lang.IllegalArgumentException( "Invalid Data " + e);
        }
    }

    public static Bitmap decodeAndScale( byte[] inputFileData){
        return scaleBitmap(PaperSize.Inch_2, inputFileData);
    }

    /**
     * True exactly when a 24-bit row (3 bytes per pixel) is not a multiple of 4 bytes.
     */
    private static boolean needsRowPadding(int iw){
        int remainder = iw % 4;

        if(remainder > 0)
            return true;
        else
            return false;
    }

    /**
     * idx is the flat buffer index, so this holds at the last pixel of each row.
     */
    private static boolean isRowEnd(int iw, int idx){
        if((idx + 1) % iw == 0)
            return true;
        else
            return false;
    }

    private static byte[] shortToBytes(short v) {
        byte[] byte2 = new byte[2];
        byte2[0] = (byte) (v & 0xff);
        byte2[1] = (byte) ((v & 0xff00) >> 8);

        return byte2;
    }

    public static byte[] toBmpBytes(Bitmap image) {
        if(image == null)
            return null;

        Bitmap rgbImage = null;
        // If toRgb565 returns null, getWidth throws below, and the catch makes this method return
        // null.
        if(image.getConfig()==Bitmap.Config.RGB_565){
            rgbImage = image;
        } else {
            rgbImage = toRgb565(image);
        }

        try {
            int iw = rgbImage.getWidth();
            int ih = rgbImage.getHeight();
            int imageSize = iw * ih;

            boolean needPadding = needsRowPadding(iw);
            byte[] paddingBytes = null;
            int paddingBytesCount = 0;

            if(needPadding){
                // Rows are padded to a multiple of 4 bytes. For example, width 385 (1155 bytes)
                // gives 1 byte of 0xFF per row.
                paddingBytesCount = (4 - (iw * 3) % 4) % 4;
                paddingBytes = new byte[paddingBytesCount];

                for(int l = 0; l < paddingBytes.length; l++)
                    paddingBytes[l] = (byte)0xFF;
            }

            int[] buffer = new int[imageSize];
            // For a 385x2 image: 385*2*3 + 1*2 = 2312 bytes of pixel data. fileSize adds the
            // 14-byte file header and the 40-byte info header.
            int size = imageSize * 3 + paddingBytesCount * ih;
            int fileSize = 54 + size;
            rgbImage.getPixels(buffer, 0, iw, 0, 0, iw, ih);
            ByteBuffer cb = ByteBuffer.allocate(fileSize);
            cb.put((byte) 'B'); //0
            cb.put((byte) 'M'); //1

            cb.put(intToBytes(fileSize)); //2-5
            cb.put(shortToBytes((short)0)); //6-7
            cb.put(shortToBytes((short)0)); //8-9

            int startIdx = 54;
            cb.put(intToBytes(startIdx)); //10-13

            int dibHeaderSize = 40; //14-17
            cb.put(intToBytes(dibHeaderSize));

            cb.put(intToBytes(iw)); // 18-21

            // A positive height means rows are stored bottom-up, which the loop below follows.
            cb.put(intToBytes(ih)); // 22-25

            cb.put(shortToBytes((short)0x01)); // 26-27

            int bitCount = 0x18; //28-29
            cb.put(shortToBytes((short)bitCount));

            // Compression 0 means uncompressed RGB. The four trailing fields (resolution and
            // palette counts) stay 0.
            cb.put(intToBytes(0));//30-33
            cb.put(intToBytes(size));//34-37

            cb.put(intToBytes(0));//38-41
            cb.put(intToBytes(0));//42-45
            cb.put(intToBytes(0));//46-49
            cb.put(intToBytes(0));//50-53

            // Rows go from last to first, with idx = (y-1)*iw + x, so the first pixel written is
            // buffer[(ih-1)*iw].
            for (int y = ih; y > 0; y--)
                for (int x = 0; x < iw; x++) {
                    int idx = y * iw + x - iw;
                    // Keeps the ARGB int's low three bytes in blue, green, red order and drops
                    // alpha.
                    cb.put(intToBytes3(buffer[idx]));

                    if(needPadding && isRowEnd(iw, idx))
                        cb.put(paddingBytes);
                }

            // allocate gives an array-backed buffer, and exactly fileSize bytes were put, so the
            // array is the whole file.
            return cb.array();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns the source itself if it is already RGB_565, and null on any exception, including a
     * null source. Otherwise it draws the source onto a same-size RGB_565 bitmap, which drops
     * alpha.
     */
    public static Bitmap toRgb565(Bitmap source){
        try {
            if(source.getConfig() == Bitmap.Config.RGB_565)
                return source;

            int iw = source.getWidth();
            int ih = source.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(iw, ih,  Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            Paint paint =new  Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(source, 0, 0, paint);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] intToBytes3(int v) {
        byte[] byte3 = new byte[3];
        byte3[0] = (byte) (v & 0xff);
        byte3[1] = (byte) ((v & 0xff00)>> 8);
        byte3[2] = (byte) ((v & 0xff0000)>> 16);

        return byte3;
    }

    private static byte[] intToBytes(int value)
    {
        byte[] src = new byte[4];
        src[0] = (byte) (value & 0xff);
        src[1] = (byte) ((value & 0xff00)>> 8);
        src[2] = (byte) ((value & 0xff0000)>> 16);
        src[3] = (byte) ((value & 0xff000000)>> 24);
        return src;
    }

    public enum PaperSize{
        Inch_2,
        Inch_3
    }
}
