/*
 * Drives a printer reached through an input and output stream pair supplied by a DeviceController
 * session. Each public operation runs in the same order: refresh the streams from the session when
 * it is in legacy mode with its demo flag set, run prepareDevice for the enable, ready and licence
 * checks, switch the session to mode 1 with changeMode (only a result of 10 counts as success),
 * then run one request and reply exchange. The exchanges share state: flushJunkData first discards
 * stray input with a JunkReader thread that a timer stops, startTimeout arms a 15-second timer
 * that sets the static timedOut flag, the code spins on input.available(), and decodeStatus maps
 * the first reply byte to a result. Image printing reads a BMP header into width, height and
 * is24Bit and turns the pixels into 48-byte rows of one bit per dot, by threshold or by ordered
 * dither. sendFinalPacket then run-length encodes those rows into packets and sends them one by
 * one through sendPacket.
 */
package app.printer;

import android.os.SystemClock;

import com.renratra.rdservice.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Printer {
/**
 * Copied once when the class is initialised, so changing DeviceController.debug later does not
 * turn logging in this class on or off.
 */
private static volatile boolean debug = DeviceController.debug;

    private InputStream input;
    private OutputStream output;
    /**
     * Static, so one flag is shared by every Printer instance and every exchange. The timeout task
     * sets it; each exchange that waits with a timeout clears it before arming the timer and then
     * polls it while spinning on available().
     */
    private static volatile boolean timedOut = false;
    /**
     * Holds where printPackets stopped: packets.length when every packet got a 0x80 reply,
     * otherwise the index of the packet whose reply ended the loop. readBatteryStatus and
     * readIdentity set it back to 0.
     */
    private int packetCount = 0;

    /**
     * Set to a fixed text by JunkReader whenever it discards bytes, and afterwards only logged;
     * being static, it keeps its value across instances.
     */
    private static volatile String junkMarker = null;
    /**
     * Filled by getBmpHeader from the BMP info header. The converters and sendFinalPacket rely on
     * width being 384, which gives 48 bytes per printed row.
     */
    private int width, height;
    private int fileType;
    private int status;

    private Timer junkTimer;
    /**
     * Milliseconds before the junk timer stops JunkReader. A flushJunkData call therefore normally
     * takes about 200 ms plus its closing 220 ms sleep, roughly 420 ms before each command is
     * written.
     */
    private long junkDelay = 200;
    private TimerTask junkTask;
    private JunkReader junkReader;
    /**
     * Volatile because the JunkReader thread, the timer thread and the calling thread all write
     * it. It is false while a flush is draining and becomes true once the timer task, a stream
     * exception in JunkReader or cancelJunkTimer ends the flush.
     */
    private volatile boolean junkDone = false;

    private TimerTask timeoutTask;
    /**
     * Every reply wait gives up this long after startTimeout; the int exchanges then return -11
     * and the String ones return null.
     */
    private long timeoutMillis = 15000;

    /**
     * Chosen by getBmpHeader from the bit count: true means 3 bytes per pixel, false means 4. In
     * both cases only the first three bytes of a pixel are read.
     */
    private boolean is24Bit = false;

    DeviceController session;

    /**
     * The streams passed here are used until reinitStreams replaces them. queue is static, so
     * building a second Printer swaps the vector that every instance sees. Clearing the demo flag
     * means the first call after construction does not pull streams from the session.
     */
    public Printer(DeviceController session, OutputStream printerOut, InputStream printerIn)
    {
        input = printerIn;
        output = printerOut;
        queue = new java.util.Vector<>();
        this.session = session;
        session.setDemoUsed(false);
    }

    /**
     * Unlike the other operations, reset first requires the session's keep-alive setting and
     * returns -51 without it. After the usual checks it empties the static queue and returns 0.
     */
    public int reset()
    {
        if(!session.getKeepAlive()) {
            return -51;
        }
        // When the session is in legacy mode and its demo flag is set, the streams held here are
        // replaced by the session's current ones before any check runs.
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }

        int value = prepareDevice();
        if(value != 0){
            return value;
        }
        // changeMode reports success with 10, and any other result becomes -52. prepareDevice
        // gives the same code for a disabled printer, so a caller cannot tell the two cases apart.
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        queue.removeAllElements();
        if (debug) Logger.debug(TAG, "REMOVE ALL ELEMENTS CLEAR ");
        return 0;
    }

    /**
     * Runs the shared checks, refuses data that looks too short, and prints the BMP through
     * printImage on the threshold path. Returns 0 on success, -1 for missing streams, -9 for an
     * unusable image, or the error codes from prepareDevice, changeMode and the packet exchange.
     */
    public int printStream(InputStream is)
    {
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }

        int printVal = prepareDevice();
        if(printVal != 0){
            return printVal;
        }

        // A null stream returns -1 before any mode change is attempted.
        if(input == null || output == null){
            return -1;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }

        try {
            if (debug) Logger.debug(TAG, "Extracting the resourse");

            // available() only estimates the unread bytes, so a stream that holds a valid image
            // but reports fewer than 60 here is still refused with -9. Sixty is just above the 54
            // bytes of BMP file and info headers that getBmpHeader reads.
            if (is.available() < 60) {
                return -9;
            }
            if (debug) Logger.debug(TAG, "Resourse extracted");
        } catch (Exception e3) {
            if (debug) Logger.debug(TAG, "Resource not found");
            return -9;
        }

        File imgSrcFile = new File("");

        if(debug) Logger.info(TAG, "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
        // false selects thresholdAndPrint, the threshold path, instead of dithering.
        return printImage(output, imgSrcFile, is, false);

    }



    /**
     * Here the streams are refreshed only when keep-alive is also off, a narrower condition than
     * the other operations use. Returns the level parsed by readBatteryStatus or a negative code.
     * Null streams are not checked here; readBatteryStatus answers them with -10.
     */
    public int getBatteryLevel() {
        if (!session.getKeepAlive() && session.getLegacyMode() && session.getDemoUsed()) {
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return value;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        return readBatteryStatus(output, input);
    }


    /**
     * Sends the diagnose request and returns decodeStatus of the reply's first byte: 0 for 0x80, a
     * negative code for anything else, and -11 on timeout.
     */
    public int diagnose() {
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return value;
        }
        if(input == null || output == null){
            return -1;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        return runDiagnose(output, input);
    }


    /**
     * No stream check happens here; sendFeedCommand returns -1 for null streams. The call takes at
     * least 2.3 s beyond the flush, because sendFeedCommand sleeps 500 ms before its read and 1800
     * ms after it.
     */
    public int feedPaper()
    {
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return value;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        return sendFeedCommand(output,input);
    }


    /**
     * Returns the fifth reply byte as a value from 0 to 255, so a successful result can also be 0.
     * Negative results are the shared error codes, or -11 on timeout.
     */
    public int getIdentity()
    {
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return value;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        return readIdentity(output,input);
    }

    /**
     * Here the stream check follows the mode switch. The call may block for a long time, because
     * sendTestPrint waits up to 15 s for a reply and may then wait 4.5 s more.
     */
    public int testPrint()
    {
        if (debug) Logger.info(TAG, "In the API");
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return value;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return -52;
            }
        }
        if(input == null || output == null){
            return -1;
        }
        return sendTestPrint(output,input);
    }

    /**
     * Every failure, including licence and mode errors, is reported as null, so the caller gets no
     * error code.
     */
    public String getFirmwareVersion()
    {
        if (debug) Logger.info(TAG, "sGetFirmwareVersion");
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return null;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return null;
            }
        }
        if(input == null || output == null){
            return null;
        }
        return readFirmwareVersion(output,input);
    }

    /**
     * Built like getFirmwareVersion. Null covers every failure and also a reply whose serial text
     * is not 11 or 12 characters long.
     */
    public String getSerialNumber()
    {
        if (debug) Logger.info(TAG, "sGetSerialNumber");
        if(session.getLegacyMode() && session.getDemoUsed()){
            reinitStreams();
        }
        int value = prepareDevice();
        if (value != 0) {
            return null;
        }
        if(!(session.getModeCode() == 1)){
            if(session.changeMode(1, output, input) != 10){
                return null;
            }
        }
        if(input == null || output == null){
            return null;
        }
        return readSerialNumber(output,input);
    }

    /**
     * Sends the packets in order and waits for a reply to each, stopping at the first reply whose
     * first byte is not 0x80. drainFirst only decides whether pending input is drained first.
     * Returns 0, a decodeStatus code, or -11 on timeout.
     */
    public int printPackets(byte[][] packets, boolean drainFirst){

        // One reply buffer serves all packets, and only its first byte decides whether the loop
        // goes on.
        byte[] response = new byte[10];
        if(drainFirst){
            flushJunkData();
            if (debug) Logger.info(TAG, ">>>>>> Flused");
        }else{
            if (debug) Logger.debug(TAG, ">>>>>> Flush Ignored");
        }
        // An empty packets array skips the loop and leaves response[0] at 0, so the method returns
        // -1 through decodeStatus.
        int packetIndex = 0;
        for (packetIndex = 0; packetIndex < packets.length; packetIndex++){
            if (debug) Logger.debug(TAG, "Packet=" + HexUtil.toHex(packets[packetIndex]));
            timedOut = false;
            try{
                output.flush();
                SystemClock.sleep(10L);
                // The timer is armed just before the write, so the 15 s cover the write, the 20 ms
                // of sleeps and the wait.
                startTimeout();
                output.write(packets[packetIndex]);

                SystemClock.sleep(15L);
                SystemClock.sleep(5L);
                // Spins without sleeping until a byte is available or the timeout task sets
                // timedOut. Holding the monitor of input keeps other code that synchronises on the
                // same stream from reading in between.
                synchronized (input) {
                    while(!timedOut &&
                            input.available() <= 0) {
                    }
                    if (timedOut) {
                        cancelTimeout();
                        return -11;
                    }
                    cancelTimeout();
                    // Reads whatever has arrived, up to 10 bytes; anything beyond the tenth byte
                    // stays in the stream.
                    input.read(response);
                }
                if (debug) Logger.debug(TAG, " sendPrinterPackets success" + HexUtil.toHex(response));


            }catch (IOException localIOException){
                if (debug) Logger.debug(TAG, "exception in send data");
                localIOException.printStackTrace();
                // A write or read failure stops at this packet, and the zero reply gives -1.
                cancelTimeout();
                response[0] = 0;
                break;
            }
            // -128 is 0x80 as a signed byte. Any other first byte ends the loop, and decodeStatus
            // turns it into the return code.
            if(response[0] != -128){
                break;
            }
        }
        // Example: with three packets all answered by 0x80, packetIndex ends at 3; if the second
        // reply differs, it stays at 1.
        packetCount = packetIndex;
        if(response[0] == -128){
            if (debug) Logger.debug(TAG, "Printer Success");
            if (debug) Logger.debug(TAG, "Packetcount is " + packetCount);
            return 0;
        }else{
            return decodeStatus(response[0]);
        }
    }


    /**
     * Static, replaced by every constructor and emptied by reset.
     */
    private static Vector<Object> queue;
    /**
     * Static like timedOut, so a timeout armed by one instance can be cancelled by another.
     * startTimeout creates the timer and cancelTimeout sets it back to null.
     */
    private static Timer timeoutTimer;

    /**
     * This is an ordered dither over a 3×3 block. Each pixel level (0..9 from ditherLevel) is
     * compared with a fixed threshold for its position, and a dot is set where the level is at or
     * below the threshold, so darker levels set more dots. Level 0 sets all nine dots because
     * every threshold is at least 1. Example: a=0, b=9, c=3 against thresholds 1, 8, 4 gives bits
     * 1, 0, 1, i.e. 0b101 << 21 in resultnew[0].
     */
    private int[] ditherpixels(int a, int b, int c, int d, int e, int f, int g, int h, int i) {


        int thresholds[] = {1, 8, 4, 7, 6, 3, 5, 2, 9};
        int resultnew[] = new int[3];

        // The third row (g, h, i) goes to resultnew[2] and the middle row to resultnew[1]. Each
        // row's three dots sit at bits 23, 22 and 21, so ditherAndPrint can shift them right into
        // a 24-bit group.
        int checker = (g <= thresholds[6]) ? 1 : 0;
        int checker1 = (h <= thresholds[7]) ? 1 : 0;
        int checker2 = (i <= thresholds[8]) ? 1 : 0;
        int resultantpixel = ((checker == 1) ? 1 << 23 : 0) | ((checker1 == 1) ? 1 << 22 : 0) | ((checker2 == 1) ? 1 << 21 : 0);
        resultnew[2] = resultantpixel;


        checker = (d <= thresholds[3]) ? 1 : 0;
        checker1 = (e <= thresholds[4]) ? 1 : 0;
        checker2 = (f <= thresholds[5]) ? 1 : 0;
        resultantpixel = ((checker == 1) ? 1 << 23 : 0) | ((checker1 == 1) ? 1 << 22 : 0) | ((checker2 == 1) ? 1 << 21 : 0);
        resultnew[1] = resultantpixel;

        checker = (a <= thresholds[0]) ? 1 : 0;
        checker1 = (b <= thresholds[1]) ? 1 : 0;
        checker2 = (c <= thresholds[2]) ? 1 : 0;
        resultantpixel = ((checker == 1) ? 1 << 23 : 0) | ((checker1 == 1) ? 1 << 22 : 0) | ((checker2 == 1) ? 1 << 21 : 0);
        resultnew[0] = resultantpixel;

        return resultnew;
    }

    /**
     * Converts the remaining pixel bytes of binFileStream into grey values, dithers them in 3×3
     * blocks into 48-byte rows, and passes the rows to sendFinalPacket. Returns -9 for an
     * unsupported width, -1 for short data or any exception, and otherwise sendFinalPacket's
     * result.
     */
    private int ditherAndPrint(final File imgFile, OutputStream out, final InputStream binFileStream) {

        // bytesPerPixel is 4 for 32-bit, changed to 3 below for 24-bit. Only the
        // first three bytes of each pixel are used.
        int bytesPerPixel = 4;
        int pixel[] = new int[4];
        int yHolder[];
        int expecetedBufferSizeNew;
        int newbmppixel[];

        try {
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Width: " + width + ", Height: " + height);
            // getBmpHeader already refuses other widths. The block offsets below (384 and 768)
            // also depend on this width.
            if (width != 384) {
                Logger.info("QFSProwessSDK2.5.4Printer", "Size not Supported " + " Width: " + width + ", Height: " + height);
                return -9;
            }

            if (is24Bit) bytesPerPixel = 3;
            if (debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");

            byte[] buffer = new byte[8192];
            if (debug)
                Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");


            ByteArrayBuilder build = new ByteArrayBuilder();
            int bytesRead = -1;
            // The stream is read to its end, so the whole pixel array sits in memory. Bytes beyond
            // width × height × bytesPerPixel are ignored.
            while ((bytesRead = binFileStream.read(buffer)) >= 0) {
                build.writeBytes(buffer, bytesRead);
            }
            byte[] builtArray = build.getData();

            // The product is taken as long so a large height cannot overflow before the
            // comparison. Having too few bytes for every pixel returns -1 instead of indexing past
            // the array.
            if (height <= 0 || (long) width * height * bytesPerPixel > builtArray.length) {
                return -1;
            }
            int newbufferSpace[] = new int[((width * height) / 8)];

            if (debug)
                Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");


            int hCounter = 0;
            // At width 384 a 24-bit row is 1152 bytes and a 32-bit row is 1536, both multiples of
            // four, so the BMP rule of padding rows to four bytes adds nothing and pixels can be
            // read back to back.
            yHolder = new int[width * height];
            for (int indexer = 0; indexer < (width * height); indexer++) {
                pixel[0] = builtArray[hCounter];
                pixel[1] = builtArray[hCounter + 1];
                pixel[2] = builtArray[hCounter + 2];
                hCounter += bytesPerPixel;

                // midpoint averages the smallest and largest of the three channels, so channel
                // order does not matter. Example: bytes 10, 200 and 90 give (10 + 200) / 2 = 105.
                int midpoint = midpoint((pixel[0] & 255), (pixel[1] & 255), (pixel[2] & 255));
                if (midpoint < 0) {
                    midpoint = 0;
                }
                if (midpoint > 255) {
                    midpoint = 255;
                }
                yHolder[indexer] = midpoint;

            }

            if (debug)
                Logger.info(TAG, "Dither Relative Pixel Idea....! " + yHolder.length);
        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }

        try {
            // pad the height to a multiple of three rows
            int moduloVarible = (3 - ((height) % 3)) % 3;
            int finalmodulo = ((height) + moduloVarible);
            int newyHolder[] = new int[(finalmodulo) * 384];
            // One printed row is 384 / 8 = 48 bytes, so 3 × rows × 16 equals rows × 48; for 102
            // rows that is 4896 entries.
            expecetedBufferSizeNew = (3 * (finalmodulo)) * 16;
            newbmppixel = new int[expecetedBufferSizeNew];
            System.arraycopy(yHolder, 0, newyHolder, 0, yHolder.length);

            ByteArrayBuilder dedicatedBuilder = new ByteArrayBuilder();

            int halpha = 0;
            // Each pass consumes three image rows, and halpha indexes the top-left pixel of the
            // current 3×3 block in newyHolder.
            for (int hh = 0; hh < height / 3; hh++) {
                ByteArrayBuilder bLine1 = new ByteArrayBuilder();
                ByteArrayBuilder bLine2 = new ByteArrayBuilder();
                ByteArrayBuilder bLine3 = new ByteArrayBuilder();

                int unitCounter = 0;
                int pixel1 = 0;
                int pixel2 = 0;
                int pixel3 = 0;
                // Steps three columns at a time, giving 128 blocks across the 384 columns. The
                // offsets 384 and 768 reach the same columns in the next two rows.
                for (int ww = 0; ww < width; ww = ww + 3) {

                    // ditherLevel maps each grey value to a level from 0 to 9; for example, grey
                    // 105 gives level 4.
                    int a = ditherLevel(newyHolder[halpha]);
                    int b = ditherLevel(newyHolder[halpha + 1]);
                    int c = ditherLevel(newyHolder[halpha + 2]);

                    int d = ditherLevel(newyHolder[halpha + 384]);
                    int e = ditherLevel(newyHolder[halpha + 385]);
                    int f = ditherLevel(newyHolder[halpha + 386]);

                    int g = ditherLevel(newyHolder[halpha + 768]);
                    int h = ditherLevel(newyHolder[halpha + 769]);
                    int i = ditherLevel(newyHolder[halpha + 770]);

                    halpha = halpha + 3;

                    int result[] = ditherpixels(a, b, c, d, e, f, g, h, i);
                    int resultant01 = result[0];
                    int resultant02 = result[1];
                    int resultant03 = result[2];

                    // unitCounter grows by 3 per block, so block n of each group of eight is
                    // shifted right by 3n. The first block's dots stay at bits 23 to 21, the
                    // second block's land at bits 20 to 18, and eight blocks fill 24 bits, one per
                    // column.
                    int ref = unitCounter % 24;
                    if (ref == 0 || ref == 3 || ref == 6 || ref == 9 || ref == 12 || ref == 15 || ref == 18 || ref == 21) {
                        pixel1 = pixel1 | (resultant01 >> ref);
                        pixel2 = pixel2 | (resultant02 >> ref);
                        pixel3 = pixel3 | (resultant03 >> ref);
                    }
                    unitCounter = unitCounter + 3;

                    // After 24 columns each of the three lines gets three bytes, most significant
                    // first. 384 columns give 16 groups, so each line holds 48 bytes.
                    if (unitCounter == 24) {
                        bLine1.writeByte((byte) ((pixel1 >> 16) & 0xFF));
                        bLine2.writeByte((byte) ((pixel2 >> 16) & 0xFF));
                        bLine3.writeByte((byte) ((pixel3 >> 16) & 0xFF));

                        bLine1.writeByte((byte) ((pixel1 >> 8) & 0xFF));
                        bLine2.writeByte((byte) ((pixel2 >> 8) & 0xFF));
                        bLine3.writeByte((byte) ((pixel3 >> 8) & 0xFF));

                        bLine1.writeByte((byte) ((pixel1 >> 0) & 0xFF));
                        bLine2.writeByte((byte) ((pixel2 >> 0) & 0xFF));
                        bLine3.writeByte((byte) ((pixel3 >> 0) & 0xFF));

                        unitCounter = 0;
                        pixel1 = 0;
                        pixel2 = 0;
                        pixel3 = 0;
                    }

                }

                // The block loop advanced halpha by one row width, so skipping two more rows moves
                // it to the first pixel of the next three-row group. Example: after the first
                // group halpha goes from 384 to 1152.
                halpha = halpha + (width * 2);


                byte writeLine1[] = bLine1.getData();
                byte writeLine2[] = bLine2.getData();
                byte writeLine3[] = bLine3.getData();
                if (debug) {
                    Logger.debug(TAG, "DITHER bLine1 = :" + writeLine1.length);
                    Logger.debug(TAG, "DITHER bLine2 = :" + writeLine2.length);
                    Logger.debug(TAG, "DITHER bLine3 = :" + writeLine3.length);
                }

                // The three lines are appended top line of the group first, so the output keeps
                // the row order of the stored pixels.
                dedicatedBuilder.writeBytes(writeLine1);
                dedicatedBuilder.writeBytes(writeLine2);
                dedicatedBuilder.writeBytes(writeLine3);

            }

            int byteByByte = 0;
            byte[] furtherBuilt = dedicatedBuilder.getData();
            if (debug)
                Logger.debug(TAG, "DITHER Ends.... : " + furtherBuilt.length + ", LenExp: " + newbmppixel.length);
            // Entries of newbmppixel past the dithered data stay 0; sendFinalPacket reads only
            // height rows of it.
            for (byteByByte = 0; byteByByte < furtherBuilt.length; byteByByte++) {
                newbmppixel[byteByByte] = (furtherBuilt[byteByByte] & 0xFF);
            }

        } catch (Exception exp) {
            try {
                if (debug) {
                    Logger.info(TAG, "DIETHER RELATIVE IDEA FAILED....!");
                    exp.printStackTrace();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
            return -1;
        }

        // The stream is closed once all pixels are in memory, and a failure to close is ignored.
        if (binFileStream != null) {
            try {
                binFileStream.close();
            } catch (Exception err) {

            }
        }


        try {
            int buffLen = expecetedBufferSizeNew;

            if (debug)
                Logger.debug("QFSProwessSDK2.5.4Printer", "~~~~~~~~~~~~~~~~~~~~");
            if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "infoWidth : " + width
                    + ", infoHeight : " + height);
            if (debug)
                Logger.info("QFSProwessSDK2.5.4Printer", "The bmpbuffer after decoding - Length: " + buffLen + ", is multiple of 48....> " + (buffLen % 48));
            if (debug)
                Logger.debug("QFSProwessSDK2.5.4Printer", "~~~~~~~~~~~~~~~~~~~~");
            if ((buffLen % 48) != 0) {
                return -9;
            }
            byte[] temp = new byte[buffLen];
            byte[] tempbuff = new byte[buffLen];
            int j;
            for (j = 0; j < buffLen; j++) {
                temp[j] = (byte) (newbmppixel[j] & 0xFF);
            }

            if (debug)
                Logger.debug("QFSProwessSDK2.5.4Printer", "~~~~~~~~~~~~~~~~~~~~");
            // Only the first height rows are encoded, starting from the last stored row.
            return sendFinalPacket(newbmppixel, out);

        } catch (Exception ee) {
            ee.printStackTrace();
            return -1;
        }
    }



    /**
     * Discards bytes that reach input while a flush runs: it polls available() every 10 ms, reads
     * and drops whatever is there, and repeats until junkDone is set. Interrupting the thread does
     * not cut SystemClock.sleep short, because that call ignores interruption, so the loop ends
     * when it sees junkDone or when the stream throws.
     */
    private class JunkReader extends Thread{
        @Override
        public void run()
        {
            try{
                if(debug) Logger.info(TAG, "Checking the JUNK availability.......!");
                while (true){
                    int junkAvailable = 0;
                    // Waits until bytes are available or the flush is over.
                    do {
                        if(debug) Logger.verbose(TAG, "Check availability : " + junkAvailable);
                        junkAvailable = input.available();
                        if(debug) Logger.verbose(TAG, "Current JUNK availabile : " + junkAvailable);
                        SystemClock.sleep(10L);
                    } while ((junkAvailable == 0)
                            && (!junkDone));
                    SystemClock.sleep(10);

                    if(debug) Logger.verbose(TAG, "toWaitForJunkAvailability: " + junkDone + ". s " + junkMarker);
                    // junkDone is checked before reading, so bytes that arrive after the flush
                    // ends are left in the stream for the reply read.
                    if(junkDone) break;

                    if ((junkAvailable > 0) && (!junkDone)) {
                        // Reads exactly the count that was reported; bytes arriving in the
                        // meantime are taken on the next pass.
                        byte[] availData = new byte[junkAvailable];
                        int dataRead = input.read(availData);
                        junkMarker = "DummySerialNumber";
                        if(debug) Logger.verbose(TAG, "Something Junk is Available.......: " + junkAvailable + ", and read: " + dataRead + ", s:" + junkMarker);
                    }
                    SystemClock.sleep(20);
                }
            }catch (Exception localException) {
                if (debug)
                    Logger.info(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                // Any exception from the stream also ends the flush by setting junkDone, so
                // flushJunkData stops waiting.
                junkDone = true;
                localException.printStackTrace();
            }
            super.run();
        }
    }


// Returns the minimum number
    int minOf(int a, int b, int c) {
        if(a < b) {
            if(a < c) return(a);
            return(c);
        } else {
            if(b < c) return(b);
            return(c);
        }
    }

    // Returns the maximum number
    int maxOf(int a, int b, int c) {
        if(a > b) {
            if(a > c) return(a);
            return c;
        } else {
            if(b > c) return(b);
            return c;
        }
    }

    /**
     * Integer division rounds down: (0 + 255) / 2 gives 127, and three equal channels return that
     * channel's value.
     */
    int midpoint(int r, int g, int b)
    {
        return (minOf(r, g, b) + maxOf(r, g, b)) / 2;
    }

    // Maps a grey value to one of ten dither levels
    private int ditherLevel(int r)
    {
        // Bands are 24 wide except level 7, which spans 169 to 216; grey 200 gives 7, and 241 and
        // above give 9. Dark pixels get low levels, which ditherpixels turns into more dots.
        if (r <= 24) return 0;
        else if (r <= 48) return 1;
        else if (r <= 72) return 2;
        else if (r <= 96) return 3;
        else if (r <= 120) return 4;
        else if (r <= 144) return 5;
        else if (r <= 168) return 6;
        else if (r <= 216) return 7;
        else if (r <= 240) return 8;
        return 9;
    }

    /**
     * Maps the first reply byte to a result. 0x80 gives 0; 65, 66, 72, 68 and 80 give -2, -3, -4,
     * -5 and -7 after a 3-second pause. Any other byte, including the 0 left in a buffer that was
     * never filled, gives -1 at once.
     */
    private int decodeStatus(byte status){
        int ret = 0;
        if (debug) Logger.debug("RETURNCODE", "INSIDE VERIFY" + (int)status);
        if(status == -128) {
            ret = 0;
        } else if(status == 65) {
            pauseAfterError();
            ret = -2;
        } else if(status == 66) {
            pauseAfterError();
            ret = -3;
        } else if(status == 72) {
            pauseAfterError();
            ret = -4;
        } else if(status == 68) {
            pauseAfterError();
            ret = -5;
        } else if(status == 80) {
            pauseAfterError();
            ret = -7;
        }else {
            ret = -1;
        }
        return ret;
    }


    /**
     * The header has to be read before converting, because the converters treat everything left in
     * the stream as pixel data starting right after the 54 header bytes. A header that
     * getBmpHeader rejects gives -9.
     */
    private int printImage(OutputStream out, File file, InputStream is, boolean blnIsImage) {
        if (!getBmpHeader(file, is))
            return -9;

        flushJunkData();
        int value = 0;
        if (blnIsImage) {
            if(debug) Logger.info(TAG, "<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
            value = ditherAndPrint(null, out, is);
        }else {
            if(debug) Logger.info(TAG, "<<<<<<<<<< OLD IMAGE PRINT WAY 2>>>>>>>>>>>>");
            value = thresholdAndPrint(out, is);
        }

        if (debug) Logger.debug(TAG, "Conv And Print Value reg" + value);

        return value;
    }



    /**
     * Writes the request before arming the timeout, so the 15 s start after the write and include
     * the 500 ms sleep. Once a reply arrives, 1 s more passes before decoding. An IOException
     * leaves response[0] at 0, which gives -1.
     */
    private int runDiagnose(OutputStream out, InputStream in)
    {
        byte[] response = new byte[10];
        byte[] diagRequest = { -118, -64, 4 };



        if ((in == null) || (out == null))
        {
            return -1;
        }



        // Stray input is discarded first so that the first byte read afterwards belongs to this
        // request.
        flushJunkData();
        timedOut = false;
        try
        {
            out.flush();
            out.write(diagRequest);
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Printer Diagnose Command : " + HexUtil.toHex(diagRequest));

            startTimeout();


            SystemClock.sleep(500);
            synchronized (in) {
                while ((!timedOut) &&
                        (in.available() <= 0)) {
                }
                if (timedOut) {
                    cancelTimeout();
                    return -11;
                }
                cancelTimeout();

                in.read(response);
            }


            SystemClock.sleep(1000);

            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Printer diagnose Resp " + HexUtil.toHex(response));

        }
        catch (IOException localIOException)
        {
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "printer diagnose exception");
            localIOException.printStackTrace();
        }

        return decodeStatus(response[0]);
    }

    /**
     * Returns a level built from nibbles of the reply, -10 for null streams, -11 on timeout, and
     * -1 for any unexpected reply length, leading byte or exception.
     */
    private int readBatteryStatus(OutputStream out, InputStream in)
    {
        packetCount = 0;
        if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "inside iGetBatteryStatus1 command");
        byte[] response = new byte[10];
        byte[] batteryRequest = { -118, -51, -106, 4 };
        int rlen = 0;
        byte[] resultarray = null;
        if ((in == null) || (out == null)) {
            return -10;
        }


        flushJunkData();
        timedOut = false;
        try
        {
            out.flush();

            startTimeout();

            SystemClock.sleep(50);

            out.write(batteryRequest);
            if (debug)
                Logger.info("QFSProwessSDK2.5.4Printer", "Batery status Cmd: " + HexUtil.toHex(batteryRequest));


            SystemClock.sleep(500);
            synchronized (in) {
                while ((!timedOut) &&
                        (in.available() <= 0)) {
                }
                if (timedOut) {
                    cancelTimeout();
                    return -11;
                }
                cancelTimeout();

                rlen = in.read(response);
            }


            if (debug)
                Logger.info("QFSProwessSDK2.5.4Printer", "response of Batery status: " + HexUtil.toHex(response, 0, rlen));


            if (rlen > 0) {
                try {
                    // A reply starting with 0x80 followed by 0x8A is shifted left one byte and its
                    // length cut by one. An 8-byte reply with that leading 0x80 is then handled as
                    // a 7-byte reply.
                    if ((response[0] == -128) && (response[1] == -118)) {
                        if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Flushing the 80 received as first byte");
                        byte[] dummy = new byte[rlen - 1];
                        System.arraycopy(response, 1, dummy, 0, dummy.length);
                        System.arraycopy(dummy, 0, response, 0, dummy.length);
                        rlen--;
                    }
                    // After any shift the reply must begin with 0x8A (-118); otherwise the result
                    // is -1.
                    if (response[0] != -118) {
                        if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "8a Not Received....");
                        return -1;
                    }
                } catch (Exception e) {
                    return -1;
                }
            }

            try {
                int firstPacked = 0;
                // With seven bytes, the low nibbles of bytes 3 and 4 are joined into one byte,
                // whose hex text is parsed as a decimal number. Example: bytes 0x38 and 0x35 give
                // nibbles 8 and 5, the byte 0x85, the text "85" and the level 85.
                if (rlen == 7) {
                    if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Response of Batry stat for 2 bytes");
                    firstPacked = response[3] & 0xF;
                    firstPacked = firstPacked << 4;
                    firstPacked = firstPacked | (response[4] & 0xF);
                    byte[] newresponse = {(byte)firstPacked};
                    resultarray = newresponse;
                } else if (rlen == 8) {
                    if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Response of Batry stat for 3 bytes");
                    firstPacked = response[3] & 0xF;
                    int secondPacked = response[4] & 0xF;
                    secondPacked = (secondPacked << 4) | (response[5] & 0xF);
                    byte[] newresponse = {(byte)firstPacked, (byte)secondPacked};
                    resultarray = newresponse;
                } else {
                    return -1;
                }
                String batteryStat = HexUtil.toHex(resultarray);
                if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Response of Batry stat command <1>: " + batteryStat);
                // A nibble from A to F makes the text non-decimal, so parseInt throws; the catch
                // swallows it and the method ends with -1. Read lengths of 0 or -1 also end in -1
                // through the length check above.
                int level = Integer.parseInt(batteryStat);
                if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Response of Batry stat command <2>: " + level);

                return level;
            } catch (Exception err) {}

        }
        catch (Exception localIOException)
        {
        }
        if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
        return -1;
    }

    /**
     * No timeout is armed: in.read blocks until the device sends at least one byte or the stream
     * ends, and only one byte is read. Any exception leaves response[0] at 0, which gives -1.
     */
    private int sendFeedCommand(OutputStream out, InputStream in)
    {
        byte[] response = new byte[1];
        byte[] feedRequest = { -118, -62, 4 };

        if ((in == null) || (out == null))
        {
            return -1;
        }

        try
        {
            flushJunkData();
            out.flush();
            out.write(feedRequest);

            int timeMilliSecond = 500;
            SystemClock.sleep(timeMilliSecond);

            synchronized (in) {
                in.read(response);

            }

            // The sleep after the reply delays the return by 1.8 s.
            timeMilliSecond = 1800;
            SystemClock.sleep(timeMilliSecond);

            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "PaperFeed" + HexUtil.toHex(response));
        }
        catch (Exception localIOException)
        {
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
            localIOException.printStackTrace();
        }
        return decodeStatus(response[0]);
    }

    private int readIdentity(OutputStream out, InputStream in)
    {
        packetCount = 0;
        if (debug) Logger.debug("inside", "identity command");
        byte[] response = new byte[10];
        byte[] identityRequest = { -118, -51, -107, 4 };
        if ((in == null) || (out == null)) {
            return -10;
        }

        flushJunkData();
        timedOut = false;
        try
        {
            out.flush();
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "inside1 identity command1");


            startTimeout();

            int timeMilliSecond = 50;
            SystemClock.sleep(timeMilliSecond);

            out.write(identityRequest);

            timeMilliSecond = 500;

            SystemClock.sleep(timeMilliSecond);
            synchronized (in) {
                while ((!timedOut) &&
                        (in.available() <= 0)) {
                }
                if (timedOut) {
                    cancelTimeout();
                    return -11;
                }
                cancelTimeout();

                in.read(response);
            }
            if (debug) Logger.debug("response of", "identity command" + HexUtil.toHex(response));
        }
        catch (IOException localIOException)
        {
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
            return -1;
        }

        int identity = 0;
        // The result is the fifth reply byte as a value from 0 to 255; for example, 0x95 gives
        // 149. A reply shorter than five bytes leaves that slot 0, so 0 is returned.
        identity = response[4] & 0xFF;
        if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Response of identity command : " + Integer.toHexString(identity));

        return identity;
    }

    private String readFirmwareVersion(OutputStream out, InputStream in)
    {
        byte[] buffer = new byte[25];
        byte[] firmwareRequest = { -118, -54, 4 };
        try
        {


            flushJunkData();

            timedOut = false;
            out.flush();

            int timeMilliSecond = 100;
            SystemClock.sleep(timeMilliSecond);

            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Get Firmware Number Command : " + HexUtil.toHex(firmwareRequest));
            out.write(firmwareRequest);

            // The timer is armed after the write here, whereas printPackets arms it before
            // writing.
            startTimeout();

            int recPkl = 0;
            timeMilliSecond = 500;
            SystemClock.sleep(timeMilliSecond);
            synchronized (in) {
                while ((!timedOut) &&
                        (in.available() <= 0)) {
                }
                if (timedOut) {
                    cancelTimeout();
                    return null;
                }
                cancelTimeout();

                recPkl = in.read(buffer);
            }


            if ((debug) && (recPkl > 0)) Logger.info("QFSProwessSDK2.5.4Printer", "Get Firmware Number Status: " + HexUtil.toHex(buffer));


            if (recPkl > 0) {
                // Drops the first two bytes and the last byte of what was read, trims spaces, and
                // decodes with the platform default charset. Example: a 12-byte read keeps bytes 2
                // to 10. Fewer than 3 bytes make the length negative; the resulting exception is
                // caught and null is returned.
                String firmwareVersion = new String(buffer, 2, recPkl - 3).trim();
                Logger.info("QFSProwessSDK2.5.4Printer", "Get Firmware Number Status: " + firmwareVersion);
                return firmwareVersion;
            }

        }
        catch (Exception localException1)
        {
            if (debug) {
                Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
                localException1.printStackTrace();
            }
        }
        return null;
    }


    private String readSerialNumber(OutputStream out, InputStream in)
    {
        byte[] snBuffer = new byte[50];
        byte[] serialRequest = { -118, -51, -103, 4 };

        try
        {
            flushJunkData();
            int index = 0;

            timedOut = false;

            out.flush();
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Get Serial Number Command : " + HexUtil.toHex(serialRequest));

            out.write(serialRequest);

            startTimeout();

            int num = 0;
            synchronized (in) {
                // timedOut is checked before each 200 ms sleep, so a timeout is noticed up to 200
                // ms late, and even a quick reply is read only after the first sleep.
                do {
                    if (timedOut) {
                        cancelTimeout();
                        return null;
                    }
                    SystemClock.sleep(200);
                } while (in.available() <= 0);
                cancelTimeout();

                num = in.read(snBuffer);
            }

            if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Get Serial status: " + HexUtil.toHex(snBuffer));

            if (num > 0) {
                if (snBuffer[0] == -128) {
                    index = 1;
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "80 found ");
                }
                // Skips index + 3 bytes at the front and one byte at the end. Example: a 20-byte
                // read without a leading 0x80 keeps bytes 3 to 18; with one it keeps bytes 4 to
                // 18.
                String serialNumResp = new String(snBuffer, index + 3, num - (index + 4)).trim();

                // A leading "SLNO:" label is cut off before the length check.
                if (serialNumResp.startsWith("SLNO:")) {
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Triming " + serialNumResp);
                    int tempArgs = serialNumResp.indexOf("SLNO:");
                    serialNumResp = serialNumResp.substring(tempArgs + "SLNO:".length());
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Trimed " + serialNumResp);
                }

                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Get Serial status: " + serialNumResp);
                // Only 11 or 12 characters are accepted; any other length falls through to null.
                if ((serialNumResp.length() == 11) || (serialNumResp.length() == 12)) {
                    return serialNumResp;
                }
                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Serial number is invalid");
            }

        }
        catch (Exception localException1)
        {
            if (debug) {
                Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
                localException1.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Sends the test-print request. Returns 0 when the device answers only with 0x80 bytes, a
     * decodeStatus code for the first other byte, -11 on timeout, and -1 for null streams or an
     * IOException.
     */
    private int sendTestPrint(OutputStream out, InputStream in)
    {
        byte[] response = new byte[5];
        byte[] cmdStartTest = { -118, -63, 4 };

        if ((in == null) || (out == null))
        {
            return -1;
        }

        try
        {
            flushJunkData();
            timedOut = false;
            out.flush();


            int timeMilliSecond = 200;
            SystemClock.sleep(timeMilliSecond);

            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Printer TestPrint Command : " + HexUtil.toHex(cmdStartTest));
            out.write(cmdStartTest);

            timeMilliSecond = 50;
            SystemClock.sleep(timeMilliSecond);

            startTimeout();

            // Taken after the timer is armed, so diff measures from there until the first reply
            // has been read.
            Date dateTest1 = new Date();


            synchronized (in) {
                do {
                    if (timedOut) {
                        cancelTimeout();
                        return -11;
                    }
                    try {SystemClock.sleep(200);} catch (Exception localException) {}
                } while (in.available() <= 0);
                cancelTimeout();


                // The extra 100 ms let more of the reply arrive before the single read of up to
                // five bytes.
                try {SystemClock.sleep(100);} catch (Exception localException) {}


                int rlen = in.read(response);

                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Test prn Resp = " + HexUtil.toHex(response, 0, rlen));


            }

            Date dateTest2 = new Date();
            long diff = dateTest2.getTime() - dateTest1.getTime();
            if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Should i wait : " + diff);
            // A first byte other than 0x80 is decoded at once, skipping the wait and the drain
            // below.
            if (response[0] != -128) {
                return decodeStatus(response[0]);
            }
            // A reply that came within 1.2 s is followed by a 4.5-second wait; a slower reply
            // skips it. Example: diff 800 waits, diff 1500 does not.
            if (diff < 1200L) {
                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Just Waiting 4500 ........");
                try {SystemClock.sleep(4500);} catch (Exception localException) {}
                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Waiting OVER");
            }
            else {
                if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "I am not waiting");
            }

            if (response[0] == -128) {
                boolean foundNot80 = false;
                byte byteNot80 = response[0];
                // Remaining input is read up to 25 bytes at a time, with a 250 ms pause before
                // each read, until none is available. The first byte that is not 0x80 across these
                // reads decides the result. Example: extra bytes 80 80 41 give decodeStatus(65),
                // that is -2 after the 3-second pause.
                while (in.available() > 0) {
                    byte[] dummy80 = new byte[25];
                    try {SystemClock.sleep(250);} catch (Exception localException) {}

                    int rlen = in.read(dummy80);
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "<" + rlen + ">Flushing Additional on 80 " + HexUtil.toHex(dummy80, 0, rlen));
                    if (!foundNot80) {
                        for (int eachbyte = 0; eachbyte < rlen; eachbyte++) {
                            if (dummy80[eachbyte] != -128) {
                                byteNot80 = dummy80[eachbyte];
                                foundNot80 = true;
                                break;
                            }
                        }
                    }
                }

                if (foundNot80) {
                    return decodeStatus(byteNot80);
                }else{
                    if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Test print success" + response[0] + "\n" + HexUtil.toHex(response));
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Out of API");
                    return decodeStatus(response[0]);
                }

            }else{
                while (in.available() > 0) {
                    if (debug) Logger.info("QFSProwessSDK2.5.4Printer", "Flushing");
                    in.read(new byte[200]);
                    try {SystemClock.sleep(500);} catch (Exception localException) {}
                }
            }

            return decodeStatus(response[0]);
        }
        catch (IOException localIOException)
        {
            if (debug) Logger.debug("QFSProwessSDK2.5.4Printer", "Exception Generated...!");
            localIOException.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads the remaining pixel bytes, sets one dot per dark pixel into 48-byte rows, and passes
     * them to sendFinalPacket. Returns -1 for short data or an exception, -9 when the packed size
     * is not a multiple of 48, and otherwise the send result.
     */
    private int thresholdAndPrint(OutputStream out, InputStream inStream)
    {
        int[] bmpPixel = null;
        if(debug) Logger.debug(TAG, ">>>>>>>>> convertNew...");
        int bytesPerPixel = 4;
        int pixel[] = new int[4];
        try
        {
            if(debug) Logger.debug(TAG, ">>>>>>>> Before new size.........!");

            if(debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 1 >....!");

            if (is24Bit) bytesPerPixel = 3;
            if(debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");

            byte[] buffer = new byte[8192];
            if(debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");

            ByteArrayBuilder readBuilder = new ByteArrayBuilder();
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) >= 0) {
                readBuilder.writeBytes(buffer, bytesRead);
            }
            byte[] babuff = readBuilder.getData();

            if (height <= 0 || (long) width * height * bytesPerPixel > babuff.length) {
                return -1;
            }
            // At width 384 this is 48 bytes per row; height 100 gives 4800.
            int totalbyte = width * height / 8;
            bmpPixel = new int[totalbyte]; // length of the decoded buf

            if(debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");



            int hCounter = 0;
            int packedByte = 0;
            int bitMask = 128;
            int packedIndex = 0;
            // pack eight pixels into one byte, most significant bit first
            for (int indexer = 0; indexer < (width * height); indexer++) {
                pixel[0] = babuff[hCounter];
                pixel[1] = babuff[hCounter + 1];
                pixel[2] = babuff[hCounter + 2];
                hCounter += bytesPerPixel;

                // Each channel byte is sign-extended before the XOR, so values 128 to 255 give a
                // negative result and 0 to 127 give 255 minus the value, which is at least 128. A
                // dot is therefore set exactly when all three channel bytes are below 128.
                // Example: 30, 60, 120 sets a dot; 30, 60, 200 does not.
                if ((pixel[0] ^ 0xff) > 100 &&
                        (pixel[1] ^ 0xff) > 100 &&
                        (pixel[2] ^ 0xff) > 100) {
                    packedByte |= bitMask;
                }

                // The mask walks 128, 64 and so on down to 1, so the first pixel of each group of
                // eight lands in the top bit. Width 384 makes the pixel count a multiple of eight,
                // so every byte gets stored.
                bitMask >>= 1;
                if (bitMask == 0) {
                    bmpPixel[packedIndex] = packedByte;
                    packedIndex++;
                    packedByte = 0;
                    bitMask = 128;
                }
            }

            if(debug) Logger.debug(TAG, ">>>>>>>> AFTER new size.....< 3 >....!");

            // The stream is closed only after all pixels are read, and a close failure is only
            // logged.
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            }catch (Exception ignore) {
                if(debug) Logger.debug(TAG, "Image Pack Exception in packet formation\n");
            }
            int bufferLen = totalbyte;
            if(debug) Logger.debug(TAG, "~~~~~~~~~~~~~~~~~~~~");
            if(debug)Logger.debug(TAG, "infoWidth : " + width + ", infoHeight : " + height);

            if(debug)Logger.debug(TAG, "The bmpbuffer after decoding - Length: " + totalbyte
                    + ", is multiple of 48....> " + (bufferLen % 48));
            if(debug) Logger.debug(TAG, "~~~~~~~~~~~~~~~~~~~~");
            if((bufferLen % 48)!=0)
                return -9;
            byte[] temp = new byte[totalbyte];
            byte[] tempbuff = new byte[totalbyte];
            int j;
            for(j = 0;j<totalbyte;j++)
            {
                temp[j] = (byte)(bmpPixel[j] & 0xFF);
            }
            if(debug) Logger.debug(TAG, "~~~~~~~~~~~~~~~~~~~~");

            return sendFinalPacket(bmpPixel, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Folds the first length entries together with XOR. sendFinalPacket combines this with 0xD,
     * the data length and 4 to form the trailer's second byte. Example: one data byte 0x25 gives
     * 0x25 ^ 0xD ^ 1 ^ 4 = 0x2D.
     */
    private int xorPacket(int[] packet, int length) {
        int reEncoded = 0;
        for (int index = 0; index < length; index++) {
            reEncoded = reEncoded ^ packet[index];
        }
        return reEncoded;
    }

    // Run-length encodes the image line by line (bottom row first) and sends it in packets
    private int sendFinalPacket(int[] bmpbuffer, OutputStream out) {
        if(debug)Logger.debug(TAG, "~~~~~~~~~~finalPacketFn~~~~~~~~~~");

        // The packet header is three fixed bytes followed, in buffer[3], by the length of the data
        // section.
        int[] buffer = new int[4];
        buffer[0] = 138;
        buffer[1] = 198;
        buffer[2] = 148;
        int[] buffer2 = new int[2];
        // rowBytes holds one 48-byte row. Index 0 of lineData and heldLine is kept for the repeat
        // count, so encoded bytes start at index 1.
        int[] rowBytes = new int[48];
        int[] literal = new int[48];
        int[] heldLine = new int[290];
        int[] lineData = new int[290];
        int[] resultBuffer = new int[290];
        int temp;
        // iteration counts down from the last stored row. A BMP with positive height stores its
        // bottom row first, so the top of the picture is encoded first.
        int iteration = height - 1;
        int prevLength = 0;
        int start = 0;
        int packetNumber = 1;
        while (iteration >= 0)
        {
            for (int j = 0; j < (width / 8); j++)
            {
                rowBytes[j] = bmpbuffer[((width / 8) * iteration) + j];
            }
            // 0: nothing yet, 1: run of 0x00, 2: run of 0xFF, 3: literal bytes
            int runType = 0;
            // ffCount and zeroCount hold the length of the current 0xFF or 0x00 run, literal
            // collects bytes to be sent as they are, and k is the next free slot in lineData.
            int ffCount = 0;
            int literalCount = 0;
            int zeroCount = 0;
            int k = 1;
            // Tokens written: 0x24 followed by a count and that many literal bytes, 0x40 followed
            // by the length of a 0xFF run, 0x5E followed by the length of a 0x00 run, and 0x25 at
            // the end of the line. Runs that reach three bytes get their own token; shorter runs
            // join the literal.
            for (int i = 0; i < (width / 8); i++)
            {
                int exp = rowBytes[i];
                if (exp == 0)
                {
                    if (runType != 0)
                    {
                        if (runType == 1)
                        {
                            // On the third zero after a literal, the literal is written out and
                            // the zeros go on as a run of their own.
                            if (literalCount != 0 && zeroCount == 2)
                            {
                                zeroCount++;
                                lineData[k++] = 0x24;
                                lineData[k++] = literalCount;
                                for (temp = 0; temp < literalCount; temp++)
                                    lineData[k++] = literal[temp];
                                ffCount = 0;
                                literalCount = 0;
                            }
                            else
                                zeroCount++;
                        }
                        else if (runType == 2)
                        {
                            if (literalCount == 0)
                            {
                                // A 0xFF run shorter than three becomes the start of a new
                                // literal; a longer one is written as a 0x40 token.
                                if (ffCount < 3)
                                {
                                    literal[0] = 0xff;
                                    literal[1] = 0xff;
                                    literalCount = ffCount;
                                }
                                else
                                {
                                    lineData[k++] = 0x40;
                                    lineData[k++] = ffCount;
                                }
                                zeroCount = 1;
                                ffCount = 0;
                            }
                            else if (ffCount > 3)
                            {
                                lineData[k++] = 0x24;
                                lineData[k++] = literalCount;
                                for (temp = 0; temp < literalCount; temp++)
                                    lineData[k++] = literal[temp];
                                lineData[k++] = 0x40;
                                lineData[k++] = ffCount;
                                zeroCount = 1;
                                ffCount = 0;
                                literalCount = 0;
                            }
                            else
                            {
                                for (temp = 0; temp < ffCount; temp++)
                                    literal[literalCount + temp] = 0xff;
                                literalCount += ffCount;
                                zeroCount = 1;
                                ffCount = 0;
                            }
                        }
                        else
                        {
                            zeroCount = 1;
                        }
                    }
                    else
                    {
                        zeroCount = 1;
                        ffCount = 0;
                        literalCount = 0;
                    }
                    runType = 1;
                }
                else if (exp == 255)
                {
                    if (runType != 0)
                    {
                        if (runType == 2)
                        {
                            if (literalCount != 0 && ffCount == 2)
                            {
                                ffCount++;
                                lineData[k++] = 0x24;
                                lineData[k++] = literalCount;
                                for (temp = 0; temp < literalCount; temp++)
                                    lineData[k++] = literal[temp];
                                literalCount = 0;
                                zeroCount = 0;
                            }
                            else
                                ffCount++;
                        }
                        else if (runType != 1)
                        {
                            ffCount = 1;
                        }
                        else if (literalCount == 0)
                        {
                            if (zeroCount < 3)
                            {
                                literal[0] = 0;
                                literal[1] = 0;
                                literalCount = zeroCount;
                            }
                            else
                            {
                                lineData[k++] = 0x5E;
                                lineData[k++] = zeroCount;
                            }
                            ffCount = 1;
                            zeroCount = 0;
                        }
                        else if (zeroCount <= 3)
                        {
                            for (temp = 0; temp < zeroCount; temp++)
                                literal[literalCount + temp] = 0;
                            literalCount += zeroCount;
                            ffCount = 1;
                            zeroCount = 0;
                        }
                        else
                        {
                            lineData[k++] = 0x24;
                            lineData[k++] = literalCount;
                            for (temp = 0; temp < literalCount; temp++)
                                lineData[k++] = literal[temp];
                            lineData[k++] = 0x5E;
                            lineData[k++] = zeroCount;
                            ffCount = 1;
                            literalCount = 0;
                            zeroCount = 0;
                        }
                    }
                    else
                    {
                        ffCount = 1;
                        literalCount = 0;
                        zeroCount = 0;
                    }
                    runType = 2;
                }
                else
                {
                    int newCount;
                    if (runType != 0)
                    {
                        if (runType == 1)
                        {
                            if (literalCount != 0)
                            {
                                if (zeroCount > 3)
                                {
                                    lineData[k++] = 0x24;
                                    lineData[k++] = literalCount;
                                    for (temp = 0; temp < literalCount; temp++)
                                        lineData[k++] = literal[temp];
                                    lineData[k++] = 0x5E;
                                    lineData[k++] = zeroCount;
                                    literal[0] = exp;
                                    newCount = 1;
                                }
                                else
                                {
                                    // Fewer than four zeros after a literal are copied into it
                                    // together with the new byte, so no run token is written.
                                    int index = literalCount;
                                    literal[index++] = 0;
                                    if (zeroCount == 2)
                                        literal[index++] = 0;
                                    literal[index++] = exp;
                                    newCount = index;
                                }
                            }
                            else if (zeroCount >= 3)
                            {
                                lineData[k++] = 0x5E;
                                lineData[k++] = zeroCount;
                                literal[0] = exp;
                                newCount = 1;
                            }
                            else
                            {
                                literal[0] = 0;
                                if (zeroCount != 2)
                                {
                                    literal[1] = exp;
                                    newCount = 2;
                                }
                                else
                                {
                                    literal[1] = 0;
                                    literal[2] = exp;
                                    newCount = 3;
                                }
                            }
                            ffCount = 0;
                            zeroCount = 0;
                        }
                        else if (runType != 2)
                        {
                            if (runType == 3)
                            {
                                newCount = literalCount + 1;
                                literal[literalCount] = exp;
                                ffCount = 0;
                                zeroCount = 0;
                            }
                            else
                            {
                                newCount = literalCount;
                            }
                        }
                        else
                        {
                            if (literalCount != 0)
                            {
                                if (ffCount > 3)
                                {
                                    lineData[k++] = 0x24;
                                    lineData[k++] = literalCount;
                                    for (temp = 0; temp < literalCount; temp++)
                                        lineData[k++] = literal[temp];
                                    lineData[k++] = 0x40;
                                    lineData[k++] = ffCount;
                                    literal[0] = exp;
                                    newCount = 1;
                                }
                                else
                                {
                                    int index = literalCount;
                                    literal[index++] = 0xff;
                                    if (ffCount == 2)
                                        literal[index++] = 0xff;
                                    literal[index++] = exp;
                                    newCount = index;
                                }
                            }
                            else if (ffCount >= 3)
                            {
                                lineData[k++] = 0x40;
                                lineData[k++] = ffCount;
                                literal[0] = exp;
                                newCount = 1;
                            }
                            else
                            {
                                literal[0] = 0xff;
                                if (ffCount != 2)
                                {
                                    literal[1] = exp;
                                    newCount = 2;
                                }
                                else
                                {
                                    literal[1] = 0xff;
                                    literal[2] = exp;
                                    newCount = 3;
                                }
                            }
                            ffCount = 0;
                            zeroCount = 0;
                        }
                    }
                    else
                    {
                        literal[0] = exp;
                        newCount = 1;
                        ffCount = 0;
                        zeroCount = 0;
                    }
                    literalCount = newCount;
                    runType = 3;
                }
            }
            // At the end of the row a pending run or literal is written out, and a short trailing
            // run joins the literal under a single 0x24 count. Example: a blank row gives 5E 30
            // 25, since 0x30 is 48.
            if (runType == 1)
            {
                if (literalCount != 0)
                {
                    if (zeroCount > 2)
                    {
                        lineData[k++] = 0x24;
                        lineData[k++] = literalCount;
                        for (temp = 0; temp < literalCount; temp++)
                            lineData[k++] = literal[temp];
                        lineData[k++] = 0x5E;
                        lineData[k++] = zeroCount;
                    }
                    else
                    {
                        lineData[k++] = 0x24;
                        lineData[k++] = literalCount + zeroCount;
                        for (temp = 0; temp < literalCount; temp++)
                            lineData[k++] = literal[temp];
                        lineData[k++] = 0x0;
                        if (zeroCount == 2)
                            lineData[k++] = 0x0;
                    }
                }
                else if (zeroCount > 2)
                {
                    lineData[k++] = 0x5E;
                    lineData[k++] = zeroCount;
                }
                else
                {
                    lineData[k++] = 0x24;
                    lineData[k++] = zeroCount;
                    lineData[k++] = 0x0;
                    if (zeroCount == 2)
                        lineData[k++] = 0x0;
                }
            }
            else if (runType != 2)
            {
                lineData[k++] = 0x24;
                lineData[k++] = literalCount;
                for (temp = 0; temp < literalCount; temp++)
                    lineData[k++] = literal[temp];
            }
            else if (literalCount != 0)
            {
                if (ffCount > 2)
                {
                    lineData[k++] = 0x24;
                    lineData[k++] = literalCount;
                    for (temp = 0; temp < literalCount; temp++)
                        lineData[k++] = literal[temp];
                    lineData[k++] = 0x40;
                    lineData[k++] = ffCount;
                }
                else
                {
                    lineData[k++] = 0x24;
                    lineData[k++] = literalCount + ffCount;
                    for (temp = 0; temp < literalCount; temp++)
                        lineData[k++] = literal[temp];
                    lineData[k++] = 0xFF;
                    if (ffCount == 2)
                        lineData[k++] = 0xFF;
                }
            }
            else if (ffCount > 2)
            {
                lineData[k++] = 0x40;
                lineData[k++] = ffCount;
            }
            else
            {
                lineData[k++] = 0x24;
                lineData[k++] = ffCount;
                lineData[k++] = 0xFF;
                if (ffCount == 2)
                    lineData[k++] = 0xFF;
            }
            // Worked row: 40 zeros, then 0x12, then 7 zeros encodes as 5E 28 24 01 12 5E 07 25, so
            // lineLength is 9.
            lineData[k++] = 0x25;
            int lineLength = k;

            boolean sameLine = false;
            // Lines are compared from index 1, which leaves out the repeat count; only lines of
            // equal length can match.
            if (prevLength == lineLength)
            {
                sameLine = true;
                for (int j = 1; j < lineLength; j++)
                {
                    if (heldLine[j] != lineData[j])
                    {
                        sameLine = false;
                        break;
                    }
                }
            }

            byte[] headerBytes = null;
            byte[] dataBytes = null;
            byte[] trailerBytes = null;
            // A repeat of the held line raises its count. Once the count has reached 60, the held
            // copy moves to resultBuffer and counting restarts at 1. Example: 130 identical rows
            // become entries counted 60, 60 and 10.
            if (sameLine)
            {
                // heldLine[0] counts how often the previous line repeats
                if (heldLine[0] >= 60)
                {
                    // Before appending, a data section that would pass 240 bytes is packed into
                    // header, data and trailer for sending below, and start restarts at 0.
                    if (start + lineLength > 240)
                    {
                        buffer[3] = start;
                        try
                        {
                            headerBytes = new byte[4];
                            for (int j = 0; j < 4; j++)
                                headerBytes[j] = (byte) buffer[j];
                            temp = xorPacket(resultBuffer, start) ^ 0xD ^ start ^ 4;
                            dataBytes = new byte[start];
                            for (int j = 0; j < start; j++)
                                dataBytes[j] = (byte) resultBuffer[j];
                            buffer2[0] = 4;
                            buffer2[1] = temp;
                            trailerBytes = new byte[2];
                            for (int j = 0; j < 2; j++)
                                trailerBytes[j] = (byte) buffer2[j];
                        }
                        catch (Exception e)
                        {
                            return -1;
                        }
                        start = 0;
                    }
                    System.arraycopy(heldLine, 0, resultBuffer, start, lineLength);
                    start += lineLength;
                    heldLine[0] = 0;
                }
                heldLine[0]++;
            }
            else
            {
                // A different line first moves the previous held line, with its count, to
                // resultBuffer, except on the first row when prevLength is 0. The new line then
                // becomes the held line with a count of 1.
                if (prevLength != 0)
                {
                    if (start + prevLength > 240)
                    {
                        buffer[3] = start;
                        try
                        {
                            headerBytes = new byte[4];
                            for (int j = 0; j < 4; j++)
                                headerBytes[j] = (byte) buffer[j];
                            temp = xorPacket(resultBuffer, start) ^ 0xD ^ start ^ 4;
                            dataBytes = new byte[start];
                            for (int j = 0; j < start; j++)
                                dataBytes[j] = (byte) resultBuffer[j];
                            buffer2[0] = 4;
                            buffer2[1] = temp;
                            trailerBytes = new byte[2];
                            for (int j = 0; j < 2; j++)
                                trailerBytes[j] = (byte) buffer2[j];
                        }
                        catch (Exception e)
                        {
                            return -1;
                        }
                        start = 0;
                    }
                    System.arraycopy(heldLine, 0, resultBuffer, start, prevLength);
                    start += prevLength;
                }
                for (int j = 0; j < lineLength; j++)
                    heldLine[j] = lineData[j];
                heldLine[0] = 1;
            }

            // Most rows leave headerBytes null, so packetLength stays 0 and nothing is sent; a
            // packet goes out only when resultBuffer was packed above.
            int packetLength = 0;
            if (headerBytes != null && headerBytes.length > 0)
                packetLength += headerBytes.length;
            if (dataBytes != null && dataBytes.length > 0)
                packetLength += dataBytes.length;
            if (trailerBytes != null && trailerBytes.length > 0)
                packetLength += trailerBytes.length;
            byte[] packet = new byte[packetLength];
            int offset = 0;
            if (headerBytes != null && headerBytes.length > 0)
            {
                System.arraycopy(headerBytes, 0, packet, offset, headerBytes.length);
                offset += headerBytes.length;
            }
            if (dataBytes != null && dataBytes.length > 0)
            {
                System.arraycopy(dataBytes, 0, packet, offset, dataBytes.length);
                offset += dataBytes.length;
            }
            if (trailerBytes != null && trailerBytes.length > 0)
            {
                System.arraycopy(trailerBytes, 0, packet, offset, trailerBytes.length);
            }
            if (packetLength > 0)
            {
                packetLength--;
                byte[] dataToPrint = new byte[packetLength];
                System.arraycopy(packet, 0, dataToPrint, 0, packetLength);
                if (debug) Logger.debug(TAG, "Current Packet <" + packetNumber++ + "> :\n" + HexUtil.toHex(dataToPrint));
                // A non-zero reply code stops the encoding at once and is returned.
                int printingresponse = sendPacket(out, dataToPrint);
                if (printingresponse != 0)
                    return printingresponse;
            }
            iteration--;
            prevLength = lineLength;
        }

        // The last held line is always appended, so a final packet carries whatever is left in
        // resultBuffer, whether or not earlier packets were sent.
        System.arraycopy(heldLine, 0, resultBuffer, start, prevLength);
        int finalLength = start + prevLength;
        buffer[3] = finalLength;
        byte[] headerBytes;
        byte[] dataBytes;
        byte[] trailerBytes;
        try
        {
            headerBytes = new byte[4];
            for (int j = 0; j < 4; j++)
                headerBytes[j] = (byte) buffer[j];
            temp = xorPacket(resultBuffer, finalLength) ^ 0xD ^ finalLength ^ 4;
            dataBytes = new byte[finalLength];
            for (int j = 0; j < finalLength; j++)
                dataBytes[j] = (byte) resultBuffer[j];
            buffer2[0] = 4;
            buffer2[1] = temp;
            trailerBytes = new byte[2];
            for (int j = 0; j < 2; j++)
                trailerBytes[j] = (byte) buffer2[j];
        }
        catch (Exception e)
        {
            return -1;
        }
        int offset = 4;
        int packetLength = (finalLength > 0 ? 4 + finalLength : 4) + 2;
        byte[] packet = new byte[packetLength];
        System.arraycopy(headerBytes, 0, packet, 0, 4);
        if (finalLength > 0)
        {
            System.arraycopy(dataBytes, 0, packet, 4, finalLength);
            offset = 4 + finalLength;
        }
        System.arraycopy(trailerBytes, 0, packet, offset, 2);
        int printingresponse;
        if (packetLength > 0)
        {
            byte[] dataToPrint = new byte[packetLength - 1];
            System.arraycopy(packet, 0, dataToPrint, 0, packetLength - 1);
            if (debug) Logger.debug(TAG, "Current Packet <" + packetNumber + "> :\n" + HexUtil.toHex(dataToPrint));
            printingresponse = sendPacket(out, dataToPrint);
            if (debug) Logger.debug("value2", "value1" + printingresponse);
        }
        else
        {
            printingresponse = 0;
        }
        return printingresponse;
    }

    /**
     * Writes one packet and waits up to 15 s for a reply. Returns -11 on timeout and otherwise
     * decodeStatus of the first reply byte; an IOException leaves that byte 0, which gives -1. It
     * waits on the input field, the stream this Printer currently holds.
     */
    private int sendPacket(OutputStream out, byte[] packet){
        byte[] response = new byte[10];
        timedOut = false;
        try {
            out.flush();
            startTimeout();
            out.write(packet);
            SystemClock.sleep(5L);
            synchronized (input) {
                while ((!this.timedOut) &&
                        (this.input.available() <= 0)) {
                }
                if (this.timedOut) {
                    cancelTimeout();
                    return -11;
                }
                cancelTimeout();
                input.read(response);
            }

            if (debug) Logger.debug(TAG, "SendPrinterPackets Success" + HexUtil.toHex(response));

        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }

        return decodeStatus(response[0]);
    }

    /**
     * When bigEndian is false the bytes are swapped, which reads a little-endian field. Example: 42
     * 4D gives 0x4D42.
     */
    private int readShort(byte[] data, int index, boolean bigEndian)
    {
        int result;
        byte[] buffer = new byte[2];
        if (bigEndian)
        {
            buffer[0] = data[index];
            buffer[1] = data[(index + 1)];
        }
        else
        {
            buffer[0] = data[(index + 1)];
            buffer[1] = data[index];
        }
        // The bytes are turned into hex text and parsed back in base 16.
        result = Integer.parseInt(HexUtil.toHex(buffer), 16);

        return result;
    }

    /**
     * When bigEndian is false the bytes are reversed, which reads a little-endian field. Example:
     * 80 01 00 00 gives 0x180 = 384. A value with the top bit set does not fit in int; the
     * resulting NumberFormatException is caught by getBmpHeader.
     */
    private int readInt(byte[] data, int index, boolean bigEndian)
    {
        int result;
        byte[] buffer = new byte[4];
        if (bigEndian)
        {
            buffer[0] = data[index];
            buffer[1] = data[(index + 1)];
            buffer[2] = data[(index + 2)];
            buffer[3] = data[(index + 3)];
        }
        else
        {
            buffer[0] = data[(index + 3)];
            buffer[1] = data[(index + 2)];
            buffer[2] = data[(index + 1)];
            buffer[3] = data[index];
        }
        result = Integer.parseInt(HexUtil.toHex(buffer), 16);

        return result;
    }

    /**
     * Reads the 14-byte file header and the 40-byte info header from the front of is and sets
     * fileType, width, height and is24Bit. Returns true only for a BM file that is 384 pixels
     * wide, has a positive height and 24 or 32 bits per pixel, and leaves the stream at the first
     * byte after the 54 header bytes.
     */
    private boolean getBmpHeader(File file, InputStream is)
    {
        boolean fileRecover = false;

        byte[] bmpheader = new byte[14];
        byte[] bmpinfoheader = new byte[40];
        try
        {
            InputStream inStream = is;
            int bytesRead = 0;
            if (((bytesRead = inStream.read(bmpheader, 0, 14)) > 0) || (bytesRead == 14))
            {
                byte[] filetype = new byte[2];
                System.arraycopy(bmpheader, 0, filetype, 0, 2);
                fileType = readShort(filetype, 0, false); // BM image file

                byte[] sizeArray = new byte[4];
                System.arraycopy(bmpheader, 2, sizeArray, 0, 4);
                readInt(sizeArray, 0, false); // file size

                byte[] reservedArray = new byte[4];
                System.arraycopy(bmpheader, 10, reservedArray, 0, 4);
                readInt(reservedArray, 0, false);
                // 0x4D42 is the BMP signature "BM" read little-endian. The stream is closed only
                // on this rejection.
                if (0x4D42 != fileType)
                {
                    inStream.close();
                    return false;
                }
                if (((bytesRead = inStream.read(bmpinfoheader, 0, 40)) <= 0) && (bytesRead != 40)) {
                    return false;
                }
                byte[] arraySize = new byte[4];
                System.arraycopy(bmpinfoheader, 0, arraySize, 0, 4);
                readInt(arraySize, 0, false);
                byte[] availWidth = new byte[4];
                System.arraycopy(bmpinfoheader, 4, availWidth, 0, 4);
                width = readInt(availWidth, 0, false);
                byte[] availHeight = new byte[4];
                System.arraycopy(bmpinfoheader, 8, availHeight, 0, 4);
                // A negative height has its top bit set, so readInt throws NumberFormatException
                // and the catch returns false. A top-down BMP is therefore refused, just like a
                // zero height.
                height = readInt(availHeight, 0, false);
                if (height <= 0) {
                    return false;
                }
                byte[] bitCountArray = new byte[2];
                System.arraycopy(bmpinfoheader, 14, bitCountArray, 0, 2);
                is24Bit = false;

                // The bit count is two little-endian bytes at offset 14 of the info header; only
                // 24 (18 00) and 32 (20 00) pass.
                if ((bitCountArray[0] == 24) && (bitCountArray[1] == 0)) {
                    is24Bit = true;
                    if(debug) Logger.debug(TAG, "By Data Image is of 24 bit\n");
                } else if ((bitCountArray[0] == 32) && (bitCountArray[1] == 0)) {
                    is24Bit = false;
                    if(debug) Logger.debug(TAG, "By Data Image is of 32 bit\n");
                }
                else
                {
                    if(debug) Logger.debug(TAG, "By Data Image is of UNKNOWN bit\n");
                    return false;
                }
                if (width != 384) {
                    return false;
                }
                readShort(bitCountArray, 0, false);

                byte[] compressionArray = new byte[4];
                System.arraycopy(bmpinfoheader, 20, compressionArray, 0, 4);
                readInt(compressionArray, 0, false);

                return true;
            }


        }
        catch (IOException | NumberFormatException e)
        {
            e.printStackTrace();
            return false;
        }

        // Reached only when the first read returns nothing.
        return fileRecover;
    }

    /**
     * Sleeps 3 s on the calling thread. decodeStatus calls this for each recognised error byte, so
     * every such error delays the caller.
     */
    private void pauseAfterError(){
        if (debug) Logger.debug(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
        try {
            SystemClock.sleep(3000L);
        }catch (Exception e){
            return;
        }
        if (debug) Logger.debug(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
    }

    /**
     * junkDone is cleared before the reader starts, so a true value left by an earlier flush
     * cannot end this wait at once. The loop then polls every 10 ms until the timer task or the
     * reader sets it; after that the reader and timer are released and a final 220 ms sleep
     * follows.
     */
    private void flushJunkData()
    {
        try
        {
            if(debug) Logger.verbose(TAG, "FlushJunkData");

            junkDone = false;
            startJunkTimer();
            do {
                if(debug) Logger.info(TAG, "Waiting for Junk......!");
                SystemClock.sleep(10L);
            } while (!junkDone);
            cancelJunkTimer();
            cancelJunkTimer();
            if(debug) Logger.verbose(TAG, "Just a sleep......!");
            SystemClock.sleep(220);
            return;
        }
        catch (Exception localException2)
        {
            localException2.printStackTrace();
        }
    }



    /**
     * When the timer is already null, for example after the timeout task has run and cleared it,
     * the resulting NullPointerException is swallowed, so calling this after a timeout has no
     * effect.
     */
    private void cancelTimeout()
    {
        try
        {
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            if(debug)Logger.debug(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
            return;
        }
        catch (Exception ignore) {}
    }

    /**
     * Checks in a fixed order: printer enabled (-52) and session ready (-50), then it resets the
     * device mode and applies the licence mode. DEVICE_LIST needs an earlier verification or
     * verifyDevice returning 10, otherwise -53; FULL_VERSION and DEMO_MODE pass, and any other
     * mode gives -50. The checks synchronise on this Printer, so two calls on one instance cannot
     * run them at the same time.
     */
    private int prepareDevice(){
        synchronized (this) {
            if(!session.getPrinterEnabled()){
                return -52;
            }
            if(!session.getReady()){
                return -50;
            }
            session.resetDeviceMode(output, input);
            if(session.getLicenseMode() == DeviceController.LicenseMode.DEVICE_LIST){
                boolean deviceVerified = session.getDeviceVerified();
                if(deviceVerified){
                    return 0;
                }
                int value = session.verifyDevice(null, output, input);
                if( value == 10){
                    return 0;
                }
                else{
                    return -53;
                }
            }else{
                if(session.getLicenseMode() == DeviceController.LicenseMode.FULL_VERSION) {
                    return 0;
                }else if(session.getLicenseMode() == DeviceController.LicenseMode.DEMO_MODE){
                    return 0;
                }else {
                    return -50;
                }
            }
        }
    }

    /**
     * Takes fresh streams from the session after they were replaced and clears the flag, so the
     * next call uses the current connection.
     */
    private void reinitStreams(){
        input = session.getInputStream();
        output = session.getOutputStream();
        session.setDemoUsed(false);
        if(debug) Logger.debug(TAG, "IO streams Printer re initialized");
    }

    /**
     * The reader thread starts before the timer is scheduled. The timer task fires once, after
     * junkDelay milliseconds, and ends the flush.
     */
    private void startJunkTimer()
    {
        try
        {
            if(debug) Logger.verbose(TAG, "Start Junk Timer.........");
            junkReader = new JunkReader();
            junkReader.start();
            junkTimer = new Timer();
            junkTask = createJunkTask();
            junkTimer.schedule(junkTask, junkDelay);
            return;
        }
        catch (Exception ignore) {}
    }

    private void cancelJunkTimer()
    {
        try
        {
            if(debug) Logger.verbose(TAG, "Cancel Junk Timer.........");
            // The timer task may already have cleared junkReader; the timer is still cancelled.
            if (junkReader != null)
                junkReader.interrupt();
            junkReader = null;
            junkTimer.cancel();
            junkTask = null;
            junkTimer = null;
            junkReader = null;
            // Setting junkDone here also stops a reader loop that the timer task did not reach.
            junkDone = true;
            return;
        }
        catch (Exception ignore) {}
    }

    /**
     * Each call creates a new Timer with its own thread, which fires once after timeoutMillis.
     * Because the field is static, cancelTimeout cancels the timer from the most recent call.
     */
    private void startTimeout()
    {
        try
        {
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            if(debug) Logger.debug(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
            timeoutTimer.schedule(timeoutTask, timeoutMillis);
        }
        catch (Exception ignore) {}
    }

    /**
     * Runs on the timer thread: it interrupts the reader, drops the reference and sets junkDone,
     * which ends the wait in flushJunkData.
     */
    private TimerTask createJunkTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                if(debug) Logger.debug(TAG, "Timer Task to interrupt thread.........");
                junkReader.setUncaughtExceptionHandler(null);
                junkReader.interrupt();
                junkReader = null;
                junkDone = true;
            }
        };
    }

    /**
     * Runs on the timer thread once timeoutMillis have passed. Setting the volatile timedOut is
     * what lets the spinning wait loops notice and return -11 or null; it also sets status to -1.
     */
    private TimerTask createTimeoutTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                if(debug) Logger.debug(TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
                timedOut = true;
                cancelTimeout();
                status = -1;
            }
        };
    }

    /**
     * Log tag used for messages written through TAG in this class.
     */
    private final String TAG = "QFSProwessSDK2.5.4Printer";

}
