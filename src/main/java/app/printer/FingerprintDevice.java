/*
 * Drives a fingerprint reader over a pair of byte streams using a framed serial protocol: each
 * command body gets a sequence byte and a two-byte table-driven CRC, is byte-stuffed, and is
 * wrapped as STX, header, payload, 1B, ETX. The public entry points refresh the streams when the
 * DeviceController requests a reset and switch the device to mode 2 when needed, and the image
 * capture calls also run checkDeviceStatus. A capture patches one of the shared static command
 * arrays, discards stale input for about 200 ms, writes the frame, waits for an acknowledgement
 * carrying the same sequence, then reads response frames, answering each with ACK or, on a bad
 * CRC, NAK. Results are left in fields (responseBuffer, template, templateData, mode, lastError)
 * that getImageData, getMinutiaeData and getLastError read later, so those getters depend on the
 * capture call made before them. The code -5 marks success and other negative values mark errors.
 */
package app.printer;

import android.os.SystemClock;

import com.renratra.rdservice.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instances hold per-connection state, but commandSeq, currentRetry, template and the command
 * arrays are static, so every instance shares them and a call on one instance changes what another
 * sends or reads next.
 */
public class FingerprintDevice {

    /**
     * Copied from DeviceController.debug once, when the class is initialised; later changes to
     * that field are not picked up here.
     */
    private static volatile boolean logEnabled = DeviceController.debug;

    /**
     * Frame synchronization byte
     */
    private static final int STX = 0x02;

    /**
     * Frame termination byte
     */
    private static final int ETX = 0x03;

    /**
     * Data/Command packet marker
     */
    private static final byte CMD_HEADER = (byte) 0x61;

    /**
     * Acknowledgement marker
     */
    private static final byte ACK_HEADER = (byte) 0x62;

    /**
     * Retransmission request marker
     */
    private static final byte NAK_HEADER = (byte) 0x64;

    /**
     * Sequence for Command Frames
     */
    private static byte commandSeq = (byte) 0x01;

    /**
     * Result code of the last operation, read by getLastError: -5 on success, -1 for a general
     * failure, -2 for the 05 00 FA status, -3 for bad parameters, -50 from the status check, -52
     * when switching to mode 2 fails, and -54 to -57 for the device status bodies recognised in
     * processPacket and receiveData.
     */
    private int lastError = 0;

    /**
     * Set by processPacket from body bytes 1 and 2 read little-endian; it starts at 2.
     */
    private int packetSize = 2;

    /**
     * Counts consecutive CRC failures for the NAK/ACK rule in the receive loops; each loop resets
     * it to 0 on entry and after every good frame, and being static it is shared by all instances.
     */
    private static int currentRetry = 0;

    /**
     * Body of the device-details command; fetchDeviceDetails writes the message type into byte 3
     * before each send, and the value stays in this shared array until the next call.
     */
    private static byte[] detailsCommand = new byte[]{
            0x05,
            0x01, 0x00,
            0x00
    };

    /**
     * Body of the slow template capture command. captureTemplateData writes the request value into
     * byte 4, buildTemplateCommand writes the finger byte into byte 7 and the security level into
     * byte 25, and these patches stay in the static array until overwritten.
     */
    private static byte[] slowTemplateCommand = new byte[]{
            0x21, 0x1a, 0x00, 0x00,
            0x00, 0x00, 0x32,
            0x01, 0x01, 0x00,
            0x01,
            0x34, 0x04, 0x00, (byte) 0xc1, 0x00, 0x00, 0x00,
            0x38, 0x01, 0x00, 0x6e,
            0x42, 0x04, 0x00,
            0x01, 0x00, 0x00, 0x00
    };

    /**
     * Body of the last accepted non-0xC1 frame in receiveDataPackets; getMinutiaeData in
     * Template_Mode returns it without its first 12 bytes.
     */
    private byte[] templateData = null;


    /**
     * Template block extracted by processPacket. sendPacketsAndReceive sets it to an empty array
     * before each send, so a capture that never reaches processPacket leaves length 0, which
     * getMinutiaeData reports as -1. Static, so the last capture on any instance defines it.
     */
    private static byte[] template = null;

    /**
     * This is the body for normal template capture. Bytes 4 and 7 are patched like
     * slowTemplateCommand's. It is only 22 bytes long and has no security-level byte.
     */
    private static byte[] normalTemplateCommand = new byte[]{
            0x21, 0x13, 0x00, 0x00,
            0x00, 0x00, 0x32,
            0x01, 0x01, 0x00,
            0x01,
            0x34, 0x04, 0x00, (byte) 0xc1, 0x00, 0x00, 0x00,
            0x38, 0x01, 0x00, 0x6e
    };
    /**
     * Body of the image capture command. Byte 4 gets the request value, byte 7 the finger byte
     * (0x01 for index 0, 0x03 for index 1), and bytes 22 and 23 the selector from
     * buildImageCommand, with byte 23 carrying the WSQ ratio.
     */
    private static byte[] imageCommand = new byte[]{
            0x21, 0x1c, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x01, 0x01, 0x00,
            (byte) 0xff,
            0x38, 0x01, 0x00,
            0x6e, 0x3D, 0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3c, 0x00, 0x34,
            0x04, 0x00, (byte) 0xc1, 0x00, 0x00, 0x00
    };
    /**
     * Supplies the streams, mode switching, licence state and reset flag; the constructor requires
     * it to be non-null.
     */
    DeviceController deviceManager;
    private int callCount = 0;
    /**
     * setAsyncReady sets it; receiveData and receiveDataPackets clear it when they finish or fail,
     * and getAsyncStatus answers -1 while it is false.
     */
    boolean asyncReady = false;
    /**
     * Selects how getMinutiaeData reads the result and how receiveData treats a 0xC1 frame; each
     * capture sets it before sending and puts it back to INVALID_MODE on failure.
     */
    private CaptureMode mode = CaptureMode.INVALID_MODE;
    /**
     * Frame kept by receiveData for the status checks after its loop: only the first frame over 25
     * bytes is kept, while a frame of 25 bytes or less replaces it every time, so a short later
     * frame wins over a long earlier one.
     */
    private byte[] responseData = null;
    private InputStream inputStream;
    /**
     * Image bytes assembled by receiveData and read by getImageData; error paths replace it with a
     * fresh empty builder, and it is null until the first capture creates one.
     */
    private ByteArrayBuilder responseBuffer = null;
    private OutputStream outputStream;
    /**
     * Result of the last send-and-receive; the send methods set it to null before waiting for the
     * acknowledgement, so an unacknowledged command yields null.
     */
    private byte[] lastResponse;
    /**
     * Milliseconds the watchdog timer lets StreamDrainer discard input before flushJunkData
     * continues.
     */
    private long watchdogDelay = 200;
    /**
     * Byte 10 of the last received frame whose byte 7 is 0x01, both indexes taken in the raw
     * stuffed frame; getAsyncStatus exposes it.
     */
    private byte asyncStatus = 0;
    /**
     * Byte 10 of the last received frame whose byte 7 is 0x80 or 0x40, taken from the raw stuffed
     * frame.
     */
    private byte imageQuality = 0;
    /**
     * Ends StreamDrainer and the wait loop in flushJunkData; volatile because the timer thread
     * writes it, the drainer reads and writes it, and the calling thread reads it.
     */
    private volatile boolean stopFlag = false;
    /**
     * Background thread, timer and task created by startWatchdog for one flushJunkData call and
     * released by stopWatchdog.
     */
    private StreamDrainer drainer;
    private Timer watchdogTimer;
    private TimerTask watchdogTask;

    /**
     * FingerprintDevice Constructor
     *
     * @param deviceManager  the {@link DeviceController} object
     * @param outputStream   the Output stream of the connection
     * @param inputStream    the Input stream of the connection
     * @throws Exception If the Parameters passed are invalid
     */

    public FingerprintDevice(DeviceController deviceManager, OutputStream outputStream, InputStream inputStream)
            throws Exception {
        // A missing controller or stream is rejected with a plain Exception before any field is
        // set.
        if (deviceManager == null || outputStream == null || inputStream == null) {
            throw new Exception("Null Parameters");
        }

        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.deviceManager = deviceManager;
    }

    /**
     * FingerPrint Compression Mode to start the Capture
     * <p>
     * This method Gets the Compressed image with the Requested Timeout
     *
     * @param inputStream  Input Stream of the connection
     * @param outputStream Output Stream of the connection
     * @param image        buffer receiving the response data
     * @param requestData  IndexedByte class containing the Timeout and Scanner Position
     * @return int Length of the data obtained, or an error code
     */
    private int captureCompressed(OutputStream outputStream, InputStream inputStream, byte[] image, IndexedByte requestData) {

        // Validates the request, patches imageCommand for a compressed capture, sends it through
        // sendImageCommand and copies the returned bytes into image. On success the return value
        // is the length of the template that processPacket stored, fetched through
        // getMinutiaeData, while the picture itself stays in responseBuffer for getImageData.
        // Errors are -1 for no response or an exception, -2 for the 05 00 FA status, -3 for bad
        // parameters or an image buffer that is too small, and lastError when no template was
        // found.
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "FP1 ");
        }
        boolean paramChk = false;
        // Index 0 selects finger byte 0x01 and index 1 selects 0x03; any other index leaves
        // paramChk false and the command untouched.
        if ((requestData.getIndex() == 0 || requestData.getIndex() == 1)) {
            paramChk = true;
            if (requestData.getIndex() == 0) {
                imageCommand[7] = 0x01; // finger to read
            } else {
                imageCommand[7] = 0x03; // finger to read
            }
        }
        // The value must also lie in 0..120; for example index 1 with value 30 passes, writing
        // 0x03 to byte 7 and 30 to byte 4.
        if ((paramChk == true) && (requestData.getValue() >= 0 && requestData.getValue() <= 120)) {
            paramChk = true;
        } else {
            paramChk = false;
        }

        if (paramChk == true) {
            byte[] compressedImg;
            try {
                if (requestData.getValue() > 0) {
                    imageCommand[4] = requestData.value;
                } else {
                    imageCommand[4] = 0x00;
                }

                // Set before sending because receiveData reads mode when it meets a 0xC1 frame,
                // and getMinutiaeData reads it afterwards to pick the result.
                mode = CaptureMode.Compresed_Mode;

                compressedImg = sendImageCommand(outputStream,
                        inputStream, mode, (byte) 0x00);

                // Null comes from sendImageCommand for a mode without a selector, from a missing
                // acknowledgement, or from receiveData after an I/O, parse or status failure.
                if (compressedImg == null) {
                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", "Exception occoured in l_getFpImage_new ");
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return -1;
                }
                if (logEnabled) {
                    if (compressedImg != null && compressedImg.length > 7) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Resp l_getFpImage_new Data is :\n" +
                                HexUtil.toHex(compressedImg, 0, 7));
                    }
                }
                String resp6byte = HexUtil.toHex(compressedImg, 6, 1);
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Check 1 resp6 : " + resp6byte);
                }
                // Bytes 4 to 6 of the returned data; when receiveData hands back its kept status
                // frame (STX, header, sequence, body) these are body bytes 1 to 3, and 05 00 FA is
                // the frame for which receiveData set lastError to -2.
                String compimgrespcheck = HexUtil.toHex(compressedImg, 4, 3);
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Check 2 resp6 : " + compimgrespcheck);
                }
                if (compimgrespcheck.equalsIgnoreCase("0500FA")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed Timeout");
                    }

                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return -2;
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed Success");
                }
                mode = CaptureMode.Compresed_Mode;
            } catch (Exception e) {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Exception occoured in iGetCmpImg ");
                }
                e.printStackTrace();

                mode = CaptureMode.INVALID_MODE;
                return -1;
            }
            try {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "continuing frm here am in try 2 " + compressedImg.length);
                }
                // receiveData returns the extracted template when getMinutiaeData finds one, so
                // image receives those bytes; an image array shorter than the data makes arraycopy
                // throw, which gives -3.
                System.arraycopy(compressedImg, 0, image, 0, compressedImg.length);
            } catch (Exception e) {

                e.printStackTrace();
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Parameter Error  ARRAY OUT BOUND");
                }
                return -3;
            }

            if (logEnabled) {
                if (compressedImg != null && compressedImg.length > 10) {
                    Logger
                            .info("QFSProwessSDK2.5.4FPS", " recv fps capture final data " + HexUtil.toHex(image, 0, 10));
                }
            }
            // Reads the static template set by processPacket during reception; since
            // sendPacketsAndReceive emptied it before the send, an empty or null result means
            // nothing was parsed and lastError, as getMinutiaeData left it, becomes the return
            // value.
            byte[] mindutiae = getMinutiaeData();

            if (mindutiae != null) {
                if (mindutiae.length > 0) {
                    return mindutiae.length;
                }
                return lastError;
            }
            return lastError;
        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Parameter error");
            }
            mode = CaptureMode.INVALID_MODE;
            return -3;
        }
    }

    /**
     * FingerPrint Compression Mode to start the Capture
     * <p>
     * This method Gets the WSQ Compressed image with the Requested Timeout
     *
     * @param inputStream  Input Stream of the connection
     * @param outputStream Output Stream of the connection
     * @param image        buffer receiving the response data
     * @param requestData  IndexedByte class containing the Timeout and Scanner Position
     * @param ratio        Compression Ratio Range 2 to 255, 0 for the default
     * @return int Length of the data obtained, or an error code
     */
    private int captureWsq(OutputStream outputStream, InputStream inputStream, byte[] image, IndexedByte requestData, int ratio) {
        // Same flow as captureCompressed, using the WSQ selector plus a ratio byte; after the 05
        // 00 FA timeout check it also returns lastError for data whose bytes 4 and 5 are 05 00 or
        // 02 00.
        byte[] compressedImg;

        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "FP1 ");
        }


        // Ratio 0 becomes 15 (0x0F) and 2..255 pass unchanged; 1, negatives and values over 255
        // return -3 before any command byte is patched.
        if (ratio == 0) {
            ratio = 0x0F;
        } else if (ratio < 2 || ratio > 255) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "WSQ Invalid iCompressionRatio : " + ratio);
            }
            responseBuffer = new ByteArrayBuilder();
            mode = CaptureMode.INVALID_MODE;
            return -3;
        }

        boolean paramChk = false;
        if ((requestData.getIndex() == 0 || requestData.getIndex() == 1)) {
            paramChk = true;
            if (requestData.getIndex() == 0) {
                imageCommand[7] = 0x01; // finger to read
            } else {
                imageCommand[7] = 0x03; // finger to read
            }
        }
        if ((paramChk == true) && (requestData.getValue() >= 0 && requestData.getValue() <= 120)) {
            paramChk = true;
        } else {
            paramChk = false;
        }

        if (paramChk == true) {

            try {
                if (requestData.getValue() > 0) {
                    imageCommand[4] = requestData.value;
                } else {
                    imageCommand[4] = 0x00;
                }
                // The mask keeps the low eight bits, so 200 becomes byte 0xC8 and 255 becomes
                // 0xFF; the range check above keeps larger values from wrapping.
                byte btCompressionRatio = (byte) (ratio & 0xFF);

                mode = CaptureMode.Wsq_Mode;
                compressedImg = sendImageCommand(outputStream,
                        inputStream, mode, btCompressionRatio);


                if (compressedImg == null) {
                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", "Exception occoured in l_getFpImage_new WSQ ");
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return -1;
                }

                if (logEnabled) {
                    if (compressedImg != null && compressedImg.length > 7) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Resp l_getFpImage_new WSQ Data is :\n" +
                                HexUtil.toHex(compressedImg, 0, 7));
                    }
                }

                String resp6byte = HexUtil.toHex(compressedImg, 6, 1);
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Check 1 resp6 : " + resp6byte);
                }

                String compimgrespcheck = HexUtil.toHex(compressedImg, 4, 3);
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Check 2 resp6 : " + compimgrespcheck);
                }

                // Checked before the broader 0500 test below, which would also match it; this
                // order keeps -2 distinct for the FA status.
                if (compimgrespcheck.equalsIgnoreCase("0500FA")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ Timeout");
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return -2;
                }

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ Success");
                }
                mode = CaptureMode.Wsq_Mode;

                // Any other 05 00 status lands here and returns lastError, which receiveData set
                // to -57 when it returned the raw frame.
                if (compimgrespcheck.toLowerCase().startsWith("0500")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ Compatibility Error " + lastError);
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return lastError;
                }

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ Success");
                }
                mode = CaptureMode.Wsq_Mode;

                // Data whose bytes 4 and 5 are 02 00 returns lastError unchanged; receiveData
                // already returned null for the 02 00 00 cases it recognises.
                if (compimgrespcheck.toLowerCase().startsWith("0200")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ FFD Error " + lastError);
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    return lastError;
                }

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Capture FPS with image compressed WSQ Success");
                }
                mode = CaptureMode.Wsq_Mode;
            } catch (Exception e) {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Exception occoured in iGetCmpImg WSQ ");
                }
                e.printStackTrace();

                mode = CaptureMode.INVALID_MODE;
                return -1;
            }

            try {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "continuing frm here am in try 2 " + compressedImg.length);
                }
                System.arraycopy(compressedImg, 0, image, 0, compressedImg.length);
            } catch (Exception e) {

                e.printStackTrace();
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Parameter Error  ARRAY OUT BOUND");
                }
                return -3;
            }

            if (logEnabled) {
                if (compressedImg != null && compressedImg.length > 10) {
                    Logger.info("QFSProwessSDK2.5.4FPS", " recv fps capture final data " + HexUtil.toHex(image, 0, 10));
                }
            }
            byte[] mindutiae = getMinutiaeData();
            if (mindutiae != null) {
                if (mindutiae.length > 0) {
                    return mindutiae.length;
                }

                return lastError;
            }
            return lastError;
        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Parameter error");
            }
            mode = CaptureMode.INVALID_MODE;
            return -3;
        }
    }

    /**
     * Parses the length of the data received
     *
     * @param data   The data received from the reader
     * @param ofset  Starting offset
     * @param bigEndian big endian if true, little endian otherwise
     * @return The Length of the Data returned
     */
    private static int readLength(byte[] data, int ofset, boolean bigEndian) {
        // This reads an unsigned 16-bit length in the range 0..65535. With bigEndian true,
        // data[ofset] is the high byte; with false, data[ofset + 1] is. For example, bytes 34 12
        // at ofset with bigEndian false give 0x1234 = 4660. ofset + 1 must lie inside data.
        byte[] lengthArray = new byte[2];
        if (bigEndian) {
            lengthArray[0] = data[ofset];
            lengthArray[1] = data[ofset + 1];
        } else {
            lengthArray[0] = data[ofset + 1];
            lengthArray[1] = data[ofset];
        }
        // Going through hex text avoids sign extension: a byte such as 0xFF reads as -1 in Java,
        // but FF FF here parses to 65535.
        return Integer.parseInt(HexUtil.toHex(lengthArray), 16);
    }

    /**
     * This method sends Acknowledgement to the device upon the successful reception of the Response Data
     *
     * @param msgSeq       Sequence of the message to be returned
     * @param inputStream  Input Stream of the connection
     * @param outputStream Output Stream of the connection
     * @throws IOException
     */

    private void sendAck(byte msgSeq, final OutputStream outputStream,
                         final InputStream inputStream) throws IOException {
        // An ACK is STX, 0x62 and the stuffed sequence byte, with no CRC and no closing 1B 03;
        // sequence 0x11 goes out as 02 62 1B 12.
        final byte[] respData = buildAckFrame(msgSeq);
        outputStream.flush();
        outputStream.write(respData);
    }

    /**
     * This method checks for Acknowledgement from the device upon the successful sending of the Command Packet
     *
     * @param msgSeq      Sequence of the message that is sent
     * @param inputStream Input Stream of the connection
     * @return Success/Failure of Acknowledgement reception
     */
    private boolean expectAck(byte msgSeq, InputStream inputStream) {
        // readAckResponse yields STX, header and the sequence byte, plus one more byte when the
        // sequence arrives escaped; fewer than three bytes counts as no acknowledgement.
        byte[] buffer = readAckResponse(inputStream);
        if (buffer.length < 3) {
            return false;
        }
        // The bytes from index 2 are unstuffed so an escaped sequence such as 1B 12 compares as
        // 0x11.
        byte[] tempData = new byte[buffer.length - 2];
        System.arraycopy(buffer, 2, tempData, 0, tempData.length);
        // the device answers with 0xE2 as acknowledgement marker
        if (buffer[1] == (byte) 0xE2 && unstuffBytes(tempData)[0] == msgSeq) {
            // The shared sequence advances only after a matching acknowledgement, so after a
            // failed one the next command reuses the same number; byte arithmetic wraps 0x7F to
            // 0x80 and 0xFF to 0x00.
            commandSeq = (byte) (commandSeq + 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method builds the frame for the Response Packet
     *
     * @param STXbyte     Define the start of the Response Packet
     * @param ETXbyte     Define the end of the Response Packet
     * @param inputStream Input Stream of the connection
     * @return The Data packet received
     * @throws IOException
     */
    private byte[] readFrame(byte STXbyte, byte ETXbyte,
                             InputStream inputStream) throws IOException {

        // Holds the byte before PrevbyteBuffer, so an ETX can be told apart from a stuffed literal
        // 0x1B followed by a plain 0x03.
        byte PrevPrevbyteBuffer = 0;


        byte PrevbyteBuffer; // last byte read
        ByteArrayBuilder buffer = new ByteArrayBuilder();
        // Locks the stream so StreamDrainer, which takes the same lock, cannot remove bytes
        // between reads of one frame.
        synchronized (inputStream) {
            int next;
            // Bytes before STX are discarded; end of stream at any point returns null, dropping a
            // partly read frame.
            do {
                // Read STX byte
                next = inputStream.read();
                if (next == -1) {
                    return null;
                }
                PrevbyteBuffer = (byte) next;
            } while (PrevbyteBuffer != STXbyte); // not STX, keep on reading until
            // we find it
            buffer.writeByte(PrevbyteBuffer);

            // Receive bytes until an unescaped ETX is found
            do {
                next = inputStream.read();
                if (next == -1) {
                    return null;
                }
                byte byteBuffer = (byte) next;

                buffer.writeByte(byteBuffer);
                // An ETX ends the frame only when the 1B before it is an unescaped escape: 1B 03
                // after any byte other than 1B ends it at once.
                if ((byteBuffer == ETXbyte) && (PrevbyteBuffer == 0x1B)) {
                    if (PrevPrevbyteBuffer != 0x1B) {
                        break;
                    }

                    // For a run ending 1B 1B 03, index length-4 is the byte before that pair and
                    // the loop counts further 1Bs backward. An odd count makes the whole run odd,
                    // so its last 1B is a real escape and the frame ends: 41 1B 1B 1B 03 gives
                    // count 1 and ends, while 41 1B 1B 03 gives 0 and reading goes on, since 1B 1B
                    // is a stuffed literal. The STX at index 0 stops the count.
                    byte[] data = buffer.getData();
                    int cntr = 0;
                    int pos = data.length - 4;
                    while (data[pos] == 0x1B) {
                        pos--;
                        cntr++;
                    }
                    if (cntr % 2 != 0) {
                        break;
                    }
                }

                PrevPrevbyteBuffer = PrevbyteBuffer;
                PrevbyteBuffer = byteBuffer;
            } while (true);
        }
        // The returned frame still contains STX, header, the stuffed payload and the closing 1B
        // 03; callers strip and unstuff it themselves.
        byte[] data = buffer.getData();

        if (data.length == 0) {
            return null;
        }
        return data;
    }

    /**
     * Builds the Finger Print Template command
     *
     * @param msgSeq  Sequence of the Constructed Data Frame
     * @param fpIndex the position of the Finger to be read
     * @param slowCap is Slow Capture needed ?
     * @param secLev  the security level
     * @return the command packet
     */

    private byte[] buildTemplateCommand(byte msgSeq, int fpIndex, boolean slowCap, int secLev) {

        // Index 0 writes finger byte 0x01; any other value, including the 3 that
        // captureTemplateData passes for index 1, writes 0x03. Both bodies are patched so the
        // choice holds whichever one is sent.
        if (fpIndex == 0) {
            slowTemplateCommand[7] = 0x01;
            normalTemplateCommand[7] = 0x01;
        } else {
            slowTemplateCommand[7] = 0x03;
            normalTemplateCommand[7] = 0x03;
        }


        // security level
        if (slowCap) {
            // Only slowTemplateCommand has the security-level byte at index 25. captureTemplateData
            // limits the value to 0..3.
            slowTemplateCommand[25] = (byte) (secLev & 0xFF);
        }

        byte[] buffer;
        // Normal capture sends the shorter body, which has no byte 25, so secLev has no effect
        // there.
        if (slowCap == false) {
            buffer = buildPacket(normalTemplateCommand, msgSeq);
        } else {
            buffer = buildPacket(slowTemplateCommand, msgSeq);
        }

        return buffer;
    }

    /**
     * this Method Constructs the Data Frame required to be sent to the reader
     *
     * @param msgSeq      Sequence of the Constructed Data Frame
     * @param captureMode Compression Mode to be used on the image
     * @param btRatio     Ratio of the Compression LEVEL
     * @return the command packet, or null for an invalid mode
     */
    private byte[] buildImageCommand(byte msgSeq, CaptureMode captureMode,
                                     byte btRatio) {

        // Bytes 22 and 23 select the image form: 2C 00 for uncompressed, 3C 00 for compressed, and
        // 9C followed by the ratio byte for WSQ. Template_Mode and INVALID_MODE build nothing and
        // return null, which sendImageCommand passes back.
        if (captureMode == CaptureMode.Uncompressed_Mode) {
            imageCommand[22] = 0x2C;
            imageCommand[23] = 0x00;
        } else if (captureMode == CaptureMode.Compresed_Mode) {
            imageCommand[22] = 0x3C;
            imageCommand[23] = 0x00;
        } else if (captureMode == CaptureMode.Wsq_Mode) {
            imageCommand[22] = (byte) 0x9C;
            imageCommand[23] = btRatio;
        } else {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Invalid Command request....! " + captureMode.toString());
            }
            return null;
        }

        return buildPacket(imageCommand, msgSeq);

    }

    private byte[] readAckResponse(InputStream inputStream) {
        // Reads one byte at a time under the stream lock until three bytes are taken, reading one
        // more when the third is 0x1B because the sequence was stuffed. An exception before the
        // bytes are collected leaves buff null, and that is returned.
        byte[] buff = null;


        try {
            ByteArrayBuilder baos = new ByteArrayBuilder();
            int msgLength = 0;
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "inside in ACKrNAK: ");
            }
            do {
                synchronized (inputStream) {
                    // read() returns -1 at end of stream, which the cast stores as byte 0xFF like
                    // any other data.
                    byte data = (byte) inputStream.read();
                    baos.writeByte(data);
                    msgLength++;
                    if (msgLength == 3) {
                        if (data == 0x1b) {
                            data = (byte) inputStream.read();
                            baos.writeByte(data);
                        }
                        break;
                    }
                }
            } while (true);
            buff = baos.getData();
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "ACKrNAK: " + HexUtil.toHex(buff));
            }
            if (buff.length == 0) {
                return null;
            }
        } catch (Exception e) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Exc in ACKrNAK: " + e);
            }
        }
        return buff;
    }

    /**
     * Sends a command to the device and Receives its Response
     *
     * @param outputStream Output Stream of the connection
     * @param inputStream  Input Stream of the connection
     * @return The Response Data
     * @throws IOException
     */
    private byte[] sendDetailsCommand(OutputStream outputStream,
                                         InputStream inputStream) throws IOException {
        // The message type was already patched into detailsCommand by fetchDeviceDetails.
        byte[] data = buildDetailsCommand(commandSeq);
        // Discards about 200 ms of pending input so a stale frame is not taken as this command's
        // response.
        flushJunkData();
        if (logEnabled) {
            Logger.error("QFSProwessSDK2.5.4FPS", "Command is : " + HexUtil.toHex(data));
        }
        // commandSeq is read again here before expectAck increments it, so the acknowledgement is
        // matched against the same number that went into the frame.
        return sendPacketsAndReceiveSingle(new byte[][]{data},
                commandSeq, outputStream, inputStream, false);
    }

    /**
     * Builds the Command with the required Commands and Protocol stuffing
     *
     * @param outputStream Output Stream of the connection
     * @param inputStream  Input Stream of the connection
     * @param msgType      Message Type
     * @return the Device Details
     */
    private byte[] fetchDeviceDetails(OutputStream outputStream,
                                      InputStream inputStream, byte msgType) {
        // Accepts message types 0xB8 and 0x74 only, sends detailsCommand and returns the body of
        // the single response frame, leaving lastError at -5, -1, -2 or -3. On success mode stays
        // Template_Mode, so a later getMinutiaeData reads templateData.
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "bGetDevDetails ");
        }

        boolean paramChk = false;
        if ((msgType == (byte) 0xB8 || msgType == 0X74)) {
            paramChk = true;
        } else {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "PARAM ERROR getDevDet ");
            }
            paramChk = false;
        }


        // The type is written before the check result is used; when the check fails the command is
        // not sent, but the shared byte keeps the new value until the next call.
        detailsCommand[3] = msgType;

        if (paramChk == true) {
            byte[] data = null;

            try {
                mode = CaptureMode.Template_Mode;
                data = sendDetailsCommand(outputStream, inputStream);

                if (data == null) {
                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", "Exception occoured in getDevDet ");
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    lastError = -1;
                    return null;
                }

                if (logEnabled) {

                    if (data != null && data.length > 2) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Resp bGetDevDetails Data is :\n" +
                                HexUtil.toHex(data, 0, 2));
                    }
                }
                // Body byte 3 equal to 0xFA is handled as a timeout, giving -2 and null.
                String resptype = HexUtil.toHex(data, 3, 1);
                if (resptype.equalsIgnoreCase("FA")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Enroll FPS Time out occured");
                    }
                    mode = CaptureMode.INVALID_MODE;
                    lastError = -2;
                    return null;
                }

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Enroll FPS Success");
                }
                mode = CaptureMode.Template_Mode;
                lastError = -5;
            } catch (Exception e) {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Exception in Capture " + e);
                }
                mode = CaptureMode.INVALID_MODE;
                lastError = -1;
                return null;
            }

            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Recv fpscapture" + HexUtil.toHex(data));
            }
            lastError = -5;
            return data;
        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Parameter Error ");
            }
            mode = CaptureMode.INVALID_MODE;
            lastError = -3;
            return null;
        }
    }

    /**
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param fpIndex      The Finger Index value of the Finger to be scanned
     * @param slowCap      is Slow Capture needed ?
     * @param secLev       Security level required for Slow Capture Mode
     * @throws IOException
     */

    private byte[] sendTemplateCommand(OutputStream outputStream, InputStream inputStream,
                                       int fpIndex, boolean slowCap, int secLev) throws IOException {
        // Built before the drain with the sequence value current at this point; the same value is
        // passed on for the acknowledgement check.
        byte[] data = buildTemplateCommand(commandSeq, fpIndex, slowCap,
                secLev);

        flushJunkData();

        if (logEnabled) {
            Logger.error("QFSProwessSDK2.5.4FPS", "Command is : " + HexUtil.toHex(data));
        }

        return sendPacketsAndReceiveData(new byte[][]{data}, commandSeq,
                outputStream, inputStream, false);
    }

    /**
     * Receives Data from the device
     * <p>
     * This method returns the Minutiae Template
     *
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param mode         {@link CaptureMode}
     * @return
     */
    private byte[] receiveData(OutputStream outputStream, InputStream inputStream, CaptureMode mode) {
        // Reads response frames until one says no more follow, checking each CRC and answering
        // with ACK or NAK. Bodies of frames whose header is not 0xC1 are appended to
        // responseBuffer; a 0xC1 frame restarts it with the output of processPacket, which also
        // sets the static template. After the loop the kept responseData frame is checked for
        // status codes, and the result is the template from getMinutiaeData when one exists,
        // otherwise a prefix of the frame up to the end of its length-prefixed block.
        responseBuffer = new ByteArrayBuilder();
        // Each call starts with a fresh image buffer and retry count, so nothing from a previous
        // capture is appended.
        currentRetry = 0;
        callCount++;
        boolean nextPktCmd = false;
        byte[] data = null;
        int packetCounter = 0;
        int i = 0;

        try {

            do {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>>>>>>>>>>>> Receiving DATA START ");
                }
                data = readFrame((byte) STX, (byte) (ETX),
                        inputStream);
                // A frame that cannot be read ends in the generic catch below, which clears the
                // buffers and returns null.
                if (data.length == 0 || data == null) {
                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
                    }
                    throw new RuntimeException("Not able to receive Response");
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", ">>>>>>>>>>>>> Received Data START\n" + HexUtil.toHex(data));
                }
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>>>>>>>>>>>> Received Data DONE");
                }

                if (data.length > 25) {
                    if (i < 1) {
                        responseData = data;
                        i++;
                    }
                } else {
                    responseData = data;
                }

                // Indexes 7 and 10 are taken from the raw, still stuffed frame, so an escape
                // earlier in the frame shifts which bytes they hit.
                if (data[7] == 0x01) {
                    asyncStatus = data[10];
                } else if (data[7] == (byte) 0x80 || data[7] == (byte) 0x40) {
                    imageQuality = data[10];
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "print value of bytequality" + imageQuality);
                    }
                }
                // The header byte decides in hasMoreFrames whether another frame follows, and 0xC1
                // marks the frame that goes through processPacket.
                byte cmd = data[1];
                // Drops STX, header and the closing 1B 03 before unstuffing, leaving sequence,
                // body and two CRC bytes; a 10-byte frame gives a 6-byte copy.
                byte[] tempData = new byte[data.length - 4];
                System.arraycopy(data, 2, tempData, 0, tempData.length);

                tempData = unstuffBytes(tempData);

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Unstuffed Response New : " + HexUtil.toHex(tempData, 0, 5));
                }

                // The CRC covers only the body, not the sequence byte, matching buildPacket, which
                // computes it over the body before prepending the sequence.
                byte[] tmpData = new byte[tempData.length - 3];
                System.arraycopy(tempData, 1, tmpData, 0, tmpData.length);
                byte[] checkCRC = crc16(tmpData);

                boolean isValidPacket = false;
                if (checkCRC[0] != tempData[tempData.length - 2] ||
                        checkCRC[1] != tempData[tempData.length - 1]) {
                    // Three consecutive failures are NAKed, and a fourth is ACKed so the device
                    // moves on. In both cases isValidPacket stays false, so the bad frame is
                    // discarded; after a NAK the loop reads the resent frame. currentRetry is
                    // static, so all instances share it.
                    if (currentRetry >= 3) {
                        sendAck(tempData[0], outputStream, inputStream);
                        currentRetry = 0;
                    } else {
                        sendNak(tempData[0], outputStream, inputStream);
                        currentRetry++;
                        nextPktCmd = true;
                    }
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "CRC Failed : " + packetCounter);
                    }
                } else {
                    isValidPacket = true;
                    sendAck(tempData[0], outputStream, inputStream);
                    currentRetry = 0;
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "CRC OK : <" + packetCounter + "> Packet Over");
                    }
                }
                if (isValidPacket) {
                    byte Msgtype = tempData[1];
                    // Any header except 0xA1 or 0xE1 keeps the loop going, and so does a body
                    // starting with 0x71 whatever its header.
                    if (hasMoreFrames(cmd) || Msgtype == 0x71) {
                        nextPktCmd = true;
                    } else {
                        nextPktCmd = false;
                    }

                    if (logEnabled) {
                        Logger.debug("QFSProwessSDK2.5.4FPS", "hasNextPacket: " + nextPktCmd);
                    }

                    byte[] pktData = new byte[tempData.length - 3];
                    System.arraycopy(tempData, 1, pktData, 0, pktData.length);
                    // packetCounter only numbers frames for the log; a 0xC1 frame sets it back to
                    // 1.
                    if (cmd != (byte) 0xc1) {
                        packetCounter++;
                        if (logEnabled) {
                            Logger.info("QFSProwessSDK2.5.4FPS", "Packet : " + packetCounter);
                        }
                        responseBuffer.writeBytes(pktData);
                    } else {
                        responseBuffer = new ByteArrayBuilder();
                        byte[] lpData;
                        // In WSQ mode the first 24 bytes of processPacket's output are dropped
                        // before storing; output shorter than 24 bytes makes the array size
                        // negative and throws into the generic catch, which returns null.
                        if (mode == CaptureMode.Wsq_Mode) {
                            if (logEnabled) {
                                Logger.error("QFSProwessSDK2.5.4FPS", ">>>>> Modified for Wsq_Mode ");
                            }
                            // With both flags false processPacket checks the status, stores the
                            // template and returns the bytes from the finger data onward.
                            lpData = processPacket(pktData, false, false);

                            byte[] temparr = new byte[lpData.length - 24];
                            System.arraycopy(lpData, 24, temparr, 0, temparr.length);
                            responseBuffer.writeBytes(temparr);
                        } else {
                            if (logEnabled) {
                                Logger.error("QFSProwessSDK2.5.4FPS", ">>>>> Original Code");
                            }
                            lpData = processPacket(pktData, false, false);
                            responseBuffer.writeBytes(lpData);
                        }
                        packetCounter = 1;
                    }
                }
            } while (nextPktCmd);

            asyncReady = false;

        } catch (IOException e) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > IOException in recvResponseData_new " + e);
                e.printStackTrace();
            }
            // Both catches reset the image buffer, kept frame and template so the getters do not
            // see partial data from this call.
            responseBuffer = new ByteArrayBuilder();
            responseData = null;
            template = null;

            asyncReady = false;
            return null;
        } catch (Exception e) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Exception in recvResponseData_new " + e);
                e.printStackTrace();
            }
            responseBuffer = new ByteArrayBuilder();
            responseData = null;
            template = null;

            asyncReady = false;
            return null;
        }

        asyncReady = false;
        try {
            // Unstuffing the whole kept frame removes escapes and also drops the closing 1B 03,
            // because an escape followed by 0x03 matches no case; respData is STX, header,
            // sequence, body, CRC. Bytes 4 to 6 are therefore body bytes 1 to 3, the same
            // positions processPacket checks.
            byte[] rawData = new byte[responseData.length];
            System.arraycopy(responseData, 0, rawData, 0, responseData.length);
            byte[] respData = unstuffBytes(rawData);

            String dataCh = HexUtil.toHex(respData, 0, 5);
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "<><><> <><> <> Data in resp: " + dataCh);
            }
            if (respData != null && respData[4] == 5 && respData[5] == 0
                    && respData[6] == -6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Timeout has Occourred");
                }
                lastError = -2;
                return respData;
            }

            // These three checks read rawData, the stuffed copy, so they line up with body bytes
            // only when no escape comes before byte 8; 02 00 00 followed by 34, 35 or 6 give -54,
            // -55 and -56.
            if (rawData[4] == 2 && rawData[5] == 0 && rawData[6] == 0
                    && rawData[7] == 34) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > ffd has Occourred");
                }

                lastError = -54;
                return null;

            }

            if (rawData[4] == 2 && rawData[5] == 0 && rawData[6] == 0
                    && rawData[7] == 35) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > moist finger has Occourred");
                }
                lastError = -55;
                return null;

            }

            if (rawData[4] == 2 && rawData[5] == 0 && rawData[6] == 0
                    && rawData[7] == 6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > bad quality has Occourred");
                }
                lastError = -56;
                return null;

            }

            // Any other 05 00 status returns the frame itself with lastError -57, whereas
            // processPacket returns null for the same body.
            if (respData != null && respData[4] == 5 && respData[5] == 0
                    && respData[6] != -6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Other than Timeout has Occourred");
                }
                lastError = -57;
                return respData;
            }

            // getMinutiaeData reads mode and the static template, so in Compresed_Mode and
            // Wsq_Mode the template stored by processPacket is what this method returns.
            byte[] miniData = getMinutiaeData();

            if ((respData != null) && (miniData != null)) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Just returning back");
                }
                return miniData;
            }
            dataCh = HexUtil.toHex(respData, 0, 25);
            // The marker is searched in hex text: a match at byte k sits at text index 2k, so (2k
            // + 10) / 2 = k + 5 points just past the five marker bytes. With no match indexOf
            // gives -1 and the offset becomes (-1 + 10) / 2 = 4.
            int ofset = dataCh.indexOf("FFFFFFFF6E") + 10;
            ofset = ofset / 2;
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Current offset 1 : " + ofset);
            }

            // Reading the length

            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Current resp Length: " + respData.length);

            }

            // Example: a marker at byte 8 makes ofset 13; length bytes 10 00 there give 16, so
            // ofset becomes 13 + 2 + 16 = 31 and the first 31 bytes are returned.
            int tplSize = readLength(respData, ofset, false);

            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Current data at offset: "
                        + HexUtil.toHex(respData, 0, ofset));
            }
            // Current offset on the starting of minutiae data
            ofset = ofset + 2 + tplSize;

            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Current offset 2 : " + ofset);
            }

            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS",
                        "========\nFinal Packet Data upto offset : \n" + HexUtil.toHex(respData, 0, 7));
            }

            // The hex round trip copies respData[0..ofset) into a new array.
            byte[] minBuffer = HexUtil.fromHex(HexUtil.toHex(respData, 0, ofset));

            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", ">>>>>>>>> Returning Template.......!");
            }
            return minBuffer;
        } catch (Exception e) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Exception in parsing data recvResponseData_new : " + e);
            }

            if (logEnabled) {
                e.printStackTrace();
            }
            // Parse failures clear the image buffer and kept frame but leave the static template
            // as it was.
            responseBuffer = new ByteArrayBuilder();

            responseData = null;
            return null;
        }

    }

    /**
     * This method sends Image command
     *
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param captureMode  Compression Image
     * @param btRatio      Ratio of compression Level
     * @return
     * @throws IOException
     */

    private byte[] sendImageCommand(OutputStream outputStream, InputStream inputStream,
                                    CaptureMode captureMode, byte btRatio) throws IOException {
        // Null from buildImageCommand means the mode has no selector; nothing is drained or sent
        // then.
        byte[] data = buildImageCommand(commandSeq, captureMode,
                btRatio);
        if (data == null) {
            return null;
        }
        flushJunkData();
        if (logEnabled) {
            Logger.error("QFSProwessSDK2.5.4FPS", ">>> The Command is :\n" + HexUtil.toHex(data));
        }
        return sendPacketsAndReceive(new byte[][]{data},
                commandSeq, outputStream, inputStream, captureMode);
    }

    /**
     * Captures the Template
     * <p>
     * This method queries the device for the Template Image
     *
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param requestData  IndexedByte Class containing the Timeout and Position details of the Finger Print to be read
     * @param slowCap      is Slow Capture needed ?
     * @param level        Security level required for Slow Capture Mode
     * @return
     */

    private byte[] captureTemplateData(OutputStream outputStream,
                                       InputStream inputStream, IndexedByte requestData, boolean slowCap,
                                       int level) {
        // Validates index (0 or 1), value (0..120) and, for slow capture, level (0..3), writes the
        // value into byte 4 of both template bodies, and returns the body of the last accepted
        // response frame from receiveDataPackets, or null with lastError set.
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "bFPsCaptureTemplate ");
        }

        boolean paramChk = false;
        if ((requestData.getIndex() == 0 || requestData.getIndex() == 1)) {
            paramChk = true;
        } else {
            paramChk = false;
        }

        if ((paramChk == true) && (requestData.getValue() >= 0 && requestData.getValue() <= 120)) {
            paramChk = true;
        } else {
            paramChk = false;
        }

        if (paramChk == true) {
            byte[] data = null;
            try {
                // Index 0 maps to 0 and index 1 to 3; buildTemplateCommand turns these into finger
                // bytes 0x01 and 0x03.
                int fpIndex = 0;
                if (requestData.getIndex() == 0) {
                    fpIndex = 0x00;
                } else {
                    fpIndex = 0x03;
                }

                // The level is checked only for slow capture; normal capture accepts any level
                // since the short body has no byte for it.
                if (slowCap == true) {
                    if (!(level >= 0 && level <= 3)) {
                        if (logEnabled) {
                            Logger.error("QFSProwessSDK2.5.4FPS", ">> PARAMETER_ERROR iSecLevel : " + level);
                        }
                        mode = CaptureMode.INVALID_MODE;
                        lastError = -3;
                        return null;
                    }
                }

                if (requestData.getValue() > 0) {
                    slowTemplateCommand[4] = requestData.value;
                    normalTemplateCommand[4] = requestData.value;
                } else {
                    slowTemplateCommand[4] = 0x00;
                    normalTemplateCommand[4] = 0x00;
                }

                mode = CaptureMode.Template_Mode;
                data = sendTemplateCommand(outputStream, inputStream, fpIndex,
                        slowCap, level);

                if (data == null) {
                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", "data == null " + lastError);
                    }
                    responseBuffer = new ByteArrayBuilder();
                    mode = CaptureMode.INVALID_MODE;
                    // Keeps the specific codes -2, -54, -55 and -56 left by processPacket;
                    // anything else, -57 included, is reported as -1.
                    if (!(lastError == -2 || lastError == -54
                            || lastError == -55 || lastError == -56)) {
                        lastError = -1;
                    }

                    if (logEnabled) {
                        Logger.error("QFSProwessSDK2.5.4FPS", ">> chk data == null " + lastError);
                    }
                    mode = CaptureMode.INVALID_MODE;
                    return null;
                }

                if (logEnabled) {
                    if (data != null && data.length > 2) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Resp l_getFPTemplate Data is :\n" +
                                HexUtil.toHex(data, 0, 2));
                    }
                }
                // Body byte 3 equal to 0xFA returns null while lastError keeps its earlier value.
                String resptype = HexUtil.toHex(data, 3, 1);
                if (resptype.equalsIgnoreCase("FA")) {
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "Enroll FPS Error occured");
                    }
                    mode = CaptureMode.INVALID_MODE;
                    return null;
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Enroll FPS Success");
                }
                mode = CaptureMode.Template_Mode;
                lastError = -5;
            } catch (Exception e) {
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Exception in Capture " + e);
                }
                mode = CaptureMode.INVALID_MODE;
                lastError = -1;
                return null;
            }
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Recv fpscapture" + HexUtil.toHex(data));
            }
            lastError = -5;
            return data;
        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Parameter Error ");
            }
            mode = CaptureMode.INVALID_MODE;
            lastError = -3;
            return null;
        }

    }

    /**
     * Receives a single response packet from the device, retrying on CRC errors
     *
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param slowCap      is Slow Capture needed ?
     * @return the packet payload, or null on error
     */

    private byte[] receiveSinglePacket(OutputStream outputStream,
                                   InputStream inputStream, boolean slowCap) {
        byte[] tempData;
        byte[] result;
        // Reads frames until one passes its CRC and returns that body. Bad frames are NAKed up to
        // three times in a row, then the fourth is ACKed and dropped, and reading continues until
        // a good frame arrives or an exception ends the call with null.
        currentRetry = 0;

        try {
            while (true) {

                byte[] data = readFrame((byte) STX, (byte) (ETX),
                        inputStream);
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "xrecvResponseData1 ====== > " + HexUtil.toHex(data));
                }
                if (data.length == 0 || data == null) {
                    throw new RuntimeException("Not able to receive Sagem Response");
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "xrecvResponseData1 Got STX & ETX ");
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "xrecvResponseData1 Respnse " + HexUtil.toHex(data));
                }
                // Same layout as in receiveData: strip STX, header and 1B 03, unstuff, leaving
                // sequence, body and two CRC bytes.
                tempData = new byte[data.length - 4];
                System.arraycopy(data, 2, tempData, 0, tempData.length);
                tempData = unstuffBytes(tempData);
                byte[] tmpData = new byte[tempData.length - 3];
                System.arraycopy(tempData, 1, tmpData, 0, tmpData.length);
                byte[] checkCRC = crc16(tmpData);

                boolean isValidPacket = false;
                if (checkCRC[0] != tempData[tempData.length - 2] ||
                        checkCRC[1] != tempData[tempData.length - 1]) {
                    if (currentRetry >= 3) {
                        sendAck(tempData[0], outputStream, inputStream);
                        currentRetry = 0;
                    } else {
                        sendNak(tempData[0], outputStream, inputStream);
                        currentRetry++;
                    }
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "xrecvResponseData1 CRC Failed : " + 0);
                    }
                } else {
                    isValidPacket = true;
                    sendAck(tempData[0], outputStream, inputStream);
                    currentRetry = 0;
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "xrecvResponseData1 CRC OK : " + 0);
                    }
                }
                if (isValidPacket) {
                    tmpData = new byte[tempData.length - 3];
                    System.arraycopy(tempData, 1, tmpData, 0, tmpData.length);
                    result = tmpData;
                    break;
                }
            }
        } catch (Exception e) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "xrecvResponseData1>>> >> > IOException in l_recvResponseData1 " + e);
                e.printStackTrace();
            }
            return null;
        }

        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "xrecvResponseData1recvResponse1 asyndata liblog2" + asyncReady);
        }

        return result;
    }

    /**
     * calculate CRC for the Packet
     * <p>
     * This method calculates the CRC for each Packets and returns back the CRC
     * array
     *
     * @param data raw packet
     * @return CRC Array
     */
    private static byte[] crc16(byte[] data) {

        // Table-driven: each step indexes both tables with crcResult[1] XOR the data byte, masked
        // to 0..255; the new crcResult[1] is the low-table entry XOR the old crcResult[0], and
        // crcResult[0] becomes the high-table entry. An empty input gives 00 00. buildPacket
        // appends crcResult[0] then crcResult[1], and the receive loops compare them in that
        // order.
        short highOrderVal;
        byte[] crcResult = new byte[2];
        for (int i = 0; i < data.length; i++) {
            highOrderVal = (short) ((crcResult[1] ^ data[i]) & 0xFF);
            crcResult[1] = (byte) (crcLowTable[highOrderVal] ^ crcResult[0]);
            crcResult[0] = crcHighTable[highOrderVal];
        }
        return crcResult;
    }

    /**
     * Build a command packet
     *
     * @param data    raw packet
     * @param msgSeq  sequence byte of the packet
     * @return Final packet after crc and stuffing to be sent to the reader
     */
    private byte[] buildPacket(byte[] data, byte msgSeq) {
        // Layout before stuffing is sequence, body, two CRC bytes, so a body of n bytes gives n +
        // 3; the four-byte detailsCommand gives 7 bytes and, with nothing to escape, an 11-byte
        // frame.
        byte[] rawPacket = new byte[data.length + 3];
        rawPacket[0] = msgSeq;
        System.arraycopy(data, 0, rawPacket, 1, data.length);
        // The CRC covers only the body; the sequence byte lies outside it.
        byte[] checkSum = crc16(data);
        rawPacket[rawPacket.length - 2] = checkSum[0];
        rawPacket[rawPacket.length - 1] = checkSum[1];
        // Stuffing covers the sequence and CRC as well as the body, so each of them equal to 0x11,
        // 0x13 or 0x1B adds one byte to the frame.
        byte[] stuffedData = stuffBytes(rawPacket);

        // STX and header before, escape and ETX after the stuffed data
        data = new byte[stuffedData.length + 4];

        data[0] = STX;
        data[1] = CMD_HEADER;
        System.arraycopy(stuffedData, 0, data, 2, stuffedData.length);

        // The closing pair is appended after stuffing, so payload bytes can never produce it:
        // every literal 0x1B is doubled, which the run count in readFrame relies on.
        data[data.length - 2] = 0x1B;// now last 2nd byte will be 27
        data[data.length - 1] = ETX;

        return data;
    }

    /**
     * Processes the raw packets retrieved from the Reader
     * <p>
     * This method checks the error codes, extracts the template and removes
     * the headers to return the stripped packet
     *
     * @param data                the raw packet
     * @param extractTemplateOnly return the packet right after extracting the template
     * @param returnRaw           return the packet right after the error checks
     * @return Payload
     */
    private byte[] processPacket(byte[] data, boolean extractTemplateOnly, boolean returnRaw) {

        // Takes a body without sequence and CRC. The status bodies 05 00 FA, 02 00 00 followed by
        // 34, 35 or 6, and 05 00 with another third byte return null with lastError -2, -54, -55,
        // -56 or -57. Otherwise it finds the block after the FF FF FF FF 6E marker in the first 20
        // bytes and stores it in the static template, then returns the body unchanged (returnRaw,
        // before the template step), the whole body (extractTemplateOnly), or the tail starting at
        // the finger data. Any exception gives -1 and null.
        try {
            if (logEnabled)
                Logger.error("QFSProwessSDK2.5.4FPS", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ProcessPacket ");
            // Bytes 1 and 2 are read little-endian, so 05 00 gives packetSize 5.
            byte[] size = {data[2], data[1]};
            packetSize = Integer.parseInt(HexUtil.toHex(size), 16);

            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket totalSize : " + packetSize);
            }

            if (data != null) {
                if (logEnabled) {
                    String p = "> data : " + HexUtil.toHex(data);
                    Logger.error("QFSProwessSDK2.5.4FPS", p);
                }
            } else {
                if (logEnabled) {
                    String p = "> data is null ";
                    Logger.error("QFSProwessSDK2.5.4FPS", p);
                }
            }
            if (data != null && data[1] == 5 && data[2] == 0
                    && data[3] == -6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > Timeout has Occourred");
                }
                lastError = -2;
                return null;
            }

            if (data != null && data[1] == 2 && data[2] == 0
                    && data[3] == 0 && data[4] == 34) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > ffd has Occourred");
                }

                lastError = -54;
                return null;

            }

            if (data != null && data[1] == 2 && data[2] == 0
                    && data[3] == 0 && data[4] == 35) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > moist finger has Occourred");
                }
                lastError = -55;
                return null;

            }

            if (data != null && data[1] == 2 && data[2] == 0
                    && data[3] == 0 && data[4] == 6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> processPacket > bad quality has Occourred");
                }
                lastError = -56;
                return null;

            }


            if (data != null && data[1] == 5 && data[2] == 0
                    && data[3] != -6) {
                if (logEnabled) {
                    Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Proc-Packet Other than Timeout has Occourred");
                }
                lastError = -57;
                return null;
            }

            if (returnRaw) {
                return data;
            }

            String dataCh = HexUtil.toHex(data, 0, 20);
            // Same hex-offset rule as in receiveData: a marker at byte 5 makes ofset 10, where the
            // two length bytes sit.
            int ofset = dataCh.indexOf("FFFFFFFF6E") + 10;
            ofset = ofset / 2;

            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket offset : " + ofset);
            }


            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket Data Length: " + data.length);
            }
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket Data Received at ZERO   : " + HexUtil.toHex(data));
            }
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "ProcessPacket Data at offset : "
                        + HexUtil.toHex(data, ofset, 20));
            }
            // Example: ofset 10 holding 30 00 gives a 48-byte template, copied from data[12..60)
            // after the offset moves past the length bytes.
            template = new byte[readLength(data, ofset, false)];

            // increasing offset so it will point to Actual Template Data
            ofset = ofset + 2;
            System.arraycopy(data, ofset, template, 0, template.length);

            if (logEnabled)
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket Current offset : "
                        + ofset);
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket Current fpTemplate Length : "
                        + template.length);
            }
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "ProcessPacket Current fpTemplate : " + HexUtil.toHex(template));
            }
            // Reading index 26 needs a template of at least 27 bytes; a shorter one throws into
            // the catch, giving null and -1 even when only the template was wanted.
            String quality = String.format("%X", template[26]);
            if (extractTemplateOnly) {

                return data;
            }
            if (logEnabled) {
                {
                    Logger.error("QFSProwessSDK2.5.4FPS", "ProcessPacket Current Quality : " + quality + ", Val: " + template[26]);
                }
            }
            // offset right after the template
            ofset += template.length;

            // start of the finger data
            ofset = ofset + 7;

            // Continuing the example, ofset becomes 60 after the template and 67 after adding 7;
            // if bytes 67 and 68 are 00 0A the output starts there, otherwise four bytes earlier
            // at 63.
            if (!((data[ofset] == 0x00) && (data[ofset + 1] == 0x0A))) {

                ofset = ofset - 4;

            }

            byte[] tempBuffer = new byte[12];

            System.arraycopy(data, ofset, tempBuffer, 0, tempBuffer.length);

            // transferring the remaing byte to out buffer

            byte[] outBuffer = new byte[data.length - ofset];

            // outBuffer holds everything from ofset to the end of the body.
            System.arraycopy(data, ofset, outBuffer, 0, outBuffer.length);

            return outBuffer;

        } catch (Exception e) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Ignore Exception during verify template ");
                Logger.error("QFSProwessSDK2.5.4FPS", "Exception in ProcessPacket " + e);
                e.printStackTrace();
            }
        }

        lastError = -1;

        return null;
    }

    /**
     * Sends Packet and Returns The Image Data
     * <p>
     * This method sends the command packet to the device in required Capturing
     * mode(Uncompressed, Compressed, WSQ) an interpreted bytes
     *
     * @param packet       Command packet to be sent
     * @param msgSeq       Sequence of the command to be sent
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param captureMode  {@link CaptureMode}
     * @return
     * @throws IOException
     */

    private byte[] sendPacketsAndReceive(byte[][] packet, byte msgSeq,
                                         OutputStream outputStream, InputStream inputStream, CaptureMode captureMode)
            throws IOException {

        // template and lastResponse are cleared before each send so that no previous capture's
        // data is handed back. Without a matching acknowledgement nothing is received, and null is
        // returned.
        for (int i = 0; i < packet.length; i++) {
            byte[] packetToSend = packet[i];
            outputStream.flush();
            outputStream.write(packetToSend);
            template = new byte[0];
            lastResponse = null;

            // msgSeq was taken from commandSeq when the frame was built; expectAck advances
            // commandSeq on a match, ready for the next command.
            if (expectAck(msgSeq, inputStream)) {
                lastResponse = receiveData(outputStream, inputStream, captureMode);
            }
        }
        return lastResponse;
    }

    /**
     * Sends Packet and Returns a single Response Packet
     * <p>
     * This method sends the command packet to the device and returns the payload of
     * the first response frame that passes the CRC check
     *
     * @param packet       Command packet to be sent
     * @param msgSeq       Sequence of the command to be sent
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param secure       is Slow Capture needed ?
     * @return
     * @throws IOException
     */

    private byte[] sendPacketsAndReceiveSingle(byte[][] packet, byte msgSeq,
                                                 OutputStream outputStream, InputStream inputStream,
                                                 boolean secure) throws IOException {

        for (int i = 0; i < packet.length; i++) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Packet i: " + i + "\n" + HexUtil.toHex(packet[i]));
            }
            byte[] packetToSend = packet[i];
            outputStream.flush();
            // The 50 ms pause before writing follows the drain; the image path in
            // sendPacketsAndReceive writes without it.
            SystemClock.sleep(50);
            outputStream.write(packetToSend);
            // Without a matching acknowledgement null is returned, not the previous response.
            lastResponse = null;

            if (expectAck(msgSeq, inputStream)) {

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "ack rcvd");
                }
                lastResponse = receiveSinglePacket(outputStream, inputStream, secure);
            }
        }
        return lastResponse;
    }

    // Counts the length of the data after byte stuffing

    private static int countStuffedLength(byte[] data) {

        // Each 0x11, 0x13 or 0x1B needs two output bytes, so {01, 1B, 13} gives 3 + 2 = 5;
        // stuffBytes sizes its array with this count.
        int result = data.length;
        for (int pos = 0; pos < data.length; pos++) {
            if ((data[pos] == 0x11)
                    || (data[pos] == 0x13)
                    || (data[pos] == 0x1B)) {
                ++result;
            }
        }
        return result;
    }


    private void sendNak(byte msgSeq, final OutputStream outputStream,
                         final InputStream inputStream) throws IOException {
        // Layout is 02 64 plus the stuffed sequence; after sending it the receive loop reads the
        // following frame.
        final byte[] respData = buildNakFrame(msgSeq);
        outputStream.flush();
        outputStream.write(respData);

    }

    private byte[] buildNakFrame(byte msgSeq) {
        // stuffSingleByte yields one byte, or two when the sequence needs escaping, so the frame
        // is 3 or 4 bytes long.
        byte[] packet = stuffSingleByte(msgSeq);
        byte[] result = new byte[packet.length + 2];
        result[0] = STX;
        result[1] = NAK_HEADER;
        System.arraycopy(packet, 0, result, 2, packet.length);
        return result;
    }

    /**
     * Receives Data from the device
     * <p>
     * This method returns the Template Image
     *
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param secure       Secure or Not
     * @return
     */

    private byte[] receiveDataPackets(OutputStream outputStream,
                                      InputStream inputStream, boolean secure) {

        // Template counterpart of receiveData: same frame loop and ACK/NAK rule, but bodies
        // starting with 0x71 are skipped, each stored body goes through processPacket with
        // extractTemplateOnly true and returnRaw set to secure, and a null from processPacket ends
        // the call with null. The result is templateData, the body of the last accepted non-0xC1
        // frame.
        if (logEnabled)
            Logger.info("QFSProwessSDK2.5.4FPS", ">>>>>>> recvResponseData1 ");

        boolean hasNextPacket = false;
        int packetNo = 0;
        byte[] pktData;
        ByteArrayBuilder baos = new ByteArrayBuilder();
        currentRetry = 0;
        try {
            do {
                if (logEnabled)
                    Logger.info("QFSProwessSDK2.5.4FPS", ">>>>>>> receive(STX, ETX, inSt) ");

                byte[] data = readFrame((byte) STX, (byte) (ETX),
                        inputStream);
                if (data.length == 0 || data == null) {
                    throw new RuntimeException("Not able to receive Sagem Response");
                }

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Got STX & ETX ");
                }
                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Respnse " + HexUtil.toHex(data));
                }

                if (data[7] == 0x01) {
                    asyncStatus = data[10];
                } else if (data[7] == (byte) 0x80 || data[7] == (byte) 0x40) {
                    imageQuality = data[10];
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS", "print value of bytequality" + imageQuality);
                    }
                }


                byte cmd = data[1];
                byte[] tempData = new byte[data.length - 4];
                System.arraycopy(data, 2, tempData, 0, tempData.length);
                tempData = unstuffBytes(tempData);
                byte[] tempPacket = new byte[tempData.length - 3];
                System.arraycopy(tempData, 1, tempPacket, 0, tempPacket.length);
                byte[] actualCRC = crc16(tempPacket);
                boolean isValidPacket = false;
                if (actualCRC[0] != tempData[tempData.length - 2] ||
                        actualCRC[1] != tempData[tempData.length - 1]) {
                    if (currentRetry >= 3) {
                        sendAck(tempData[0], outputStream, inputStream);
                        currentRetry = 0;
                    } else {
                        sendNak(tempData[0], outputStream, inputStream);
                        currentRetry++;
                        hasNextPacket = true;
                    }
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "CRC Failed : " + packetNo);
                    }
                } else {
                    isValidPacket = true;
                    sendAck(tempData[0], outputStream, inputStream);
                    currentRetry = 0;
                    if (logEnabled) {
                        Logger.info("QFSProwessSDK2.5.4FPS",
                                "CRC OK : " + packetNo);
                    }
                }
                if (isValidPacket) {

                    byte Msgtype = tempData[1];

                    if (hasMoreFrames(cmd) || Msgtype == 0x71) {
                        hasNextPacket = true;
                    } else {
                        hasNextPacket = false;
                    }
                    // A body starting with 0x71 keeps the loop going but is neither stored nor
                    // checked.
                    if (Msgtype != 0x71) {
                        pktData = new byte[tempData.length - 3];
                        System.arraycopy(tempData, 1, pktData, 0, pktData.length);
                        if (cmd != (byte) 0xc1) {
                            packetNo++;
                            baos.writeBytes(pktData);
                            templateData = pktData;
                            com.renratra.rdservice.Logger.error("QFSProwessSDK2.5.4FPS", "..... processpacket 1 if way");
                            // With secure true processPacket returns right after the status checks
                            // without setting template; with false it also extracts the template,
                            // and a template under 27 bytes makes this call return null.
                            if ((processPacket(pktData, true, secure)) == null) {
                                com.renratra.rdservice.Logger.error("QFSProwessSDK2.5.4FPS", "Process packet set error code 1 " +
                                        lastError);
                                asyncReady = false;
                                return null;
                            }

                        } else {
                            com.renratra.rdservice.Logger.error("QFSProwessSDK2.5.4FPS", "..... processpacket 1 else way");
                            byte[] _data = processPacket(pktData, true, secure);
                            if (_data != null) {
                                baos.writeBytes(_data);
                            } else {
                                com.renratra.rdservice.Logger.error("QFSProwessSDK2.5.4FPS", "Process packet set error code 1 " +
                                        lastError);
                                asyncReady = false;
                                return null;
                            }
                            packetNo = 1;
                        }
                    }
                }
            } while (hasNextPacket);

            asyncReady = false;

            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "recvResponse1 asyndata liblog1"
                        + asyncReady);
            }

        } catch (Exception e) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", ">>> >> > Exception in l_recvResponseData1 " + e);
                e.printStackTrace();
            }
            responseData = null;
            template = null;

            asyncReady = false;
            return null;
        }
        asyncReady = false;
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "recvResponse1 asyndata liblog2" + asyncReady);
        }

        // templateData may still hold a body from an earlier call when this call stored none, for
        // example when every frame was 0xC1 or started with 0x71.
        return templateData;
    }

    /**
     * This method send templateData packets to Device and receives back the
     * response
     *
     * @param packet       raw packet
     * @param msgSeq       Sequence of the command to be sent
     * @param outputStream OUtput Stream of the Connection
     * @param inputStream  Input Stream of the Connection
     * @param secure       Secure or not
     * @return
     * @throws IOException
     */

    private byte[] sendPacketsAndReceiveData(byte[][] packet, byte msgSeq,
                                             OutputStream outputStream, InputStream inputStream,
                                             boolean secure) throws IOException {

        for (int i = 0; i < packet.length; i++) {
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Packet i: " + i + "\n" + HexUtil.toHex(packet[i]));
            }
            byte[] packetToSend = packet[i];
            outputStream.flush();
            SystemClock.sleep(50);
            outputStream.write(packetToSend);
            // Without a matching acknowledgement null is returned, not the previous response.
            lastResponse = null;

            if (expectAck(msgSeq, inputStream)) {

                if (logEnabled) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "ack rcvd");
                }
                // secure is passed through to receiveDataPackets, where it decides whether
                // processPacket returns right after the status checks.
                lastResponse = receiveDataPackets(outputStream, inputStream, secure);
            }
        }
        return lastResponse;
    }

    /**
     * Builds the device details command packet
     *
     * @param msgSeq Sequence of the command
     * @return packet data
     */


    private byte[] buildDetailsCommand(byte msgSeq) {
        // The packet is built from the shared detailsCommand array, so byte 3 must already hold the
        // message type.
        return buildPacket(detailsCommand, msgSeq);
    }

    private static byte[] stuffBytes(byte[] data) {

        // The output is sized exactly by countStuffedLength, so the index never runs past the end;
        // {11, 05} becomes {1B, 12, 05} and {1B} becomes {1B, 1B}.
        byte[] stuffedPkt = new byte[countStuffedLength(data)];
        int stuffOffset = 0;

        try {
            for (byte b : data) {
                switch (b) {
                    case 0x11:
                        stuffedPkt[stuffOffset] = 0x1B;
                        ++stuffOffset;
                        stuffedPkt[stuffOffset] = 0x12;
                        ++stuffOffset;
                        break;
                    case 0x13:
                        stuffedPkt[stuffOffset] = 0x1B;
                        ++stuffOffset;
                        stuffedPkt[stuffOffset] = 0x14;
                        ++stuffOffset;
                        break;
                    case 0x1B:
                        stuffedPkt[stuffOffset] = 0x1B;
                        ++stuffOffset;
                        stuffedPkt[stuffOffset] = 0x1B;
                        ++stuffOffset;
                        break;
                    default:
                        stuffedPkt[stuffOffset] = b;
                        ++stuffOffset;
                        break;
                }
            }
        } catch (Exception e) {
        }
        return stuffedPkt;
    }

    /**
     * Builds the acknowledgement frame
     *
     * @param msgSeq Takes the packet Sequence number
     * @return the acknowledgement frame
     */

    private byte[] buildAckFrame(byte msgSeq) {
        byte[] packet = stuffSingleByte(msgSeq);
        byte[] result = new byte[packet.length + 2];
        result[0] = STX;
        result[1] = ACK_HEADER;

        System.arraycopy(packet, 0, result, 2, packet.length);

        return result;
    }

    /**
     * Reverses stuffBytes: 1B 12 gives 0x11, 1B 14 gives 0x13 and 1B 1B gives 0x1B, while 1B
     * followed by any other byte drops both, which is how the closing 1B 03 disappears when a
     * whole frame is unstuffed. A 1B as the last byte makes data[++i] throw; the catch logs it and
     * the bytes decoded so far are returned.
     */
    private static byte[] unstuffBytes(byte[] data) {

        byte byteRead;
        ByteArrayBuilder bout = new ByteArrayBuilder();
        try {
            for (int i = 0; i < data.length; i++) {
                byteRead = data[i];

                if (byteRead != 0x1b) {
                    bout.writeByte(byteRead);
                } else {
                    byteRead = data[++i];

                    switch (byteRead) {
                        case 0x12:
                            bout.writeByte((byte) 0x11);
                            break;
                        case 0x14:
                            bout.writeByte((byte) 0x13);
                            break;
                        case 0x1b:
                            bout.writeByte((byte) 0x1b);
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (Exception e) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Exception while unstuffing: " + e);
            }
        }
        return bout.getData();
    }

    /**
     * Only headers 0xA1 and 0xE1 mark a last frame; any other header, 0xC1 included, means another
     * frame follows.
     */
    private static boolean hasMoreFrames(byte cmd) {
        if (cmd == (byte) 0xa1 || cmd == (byte) 0xe1) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Used for the one-byte sequence in ACK and NAK frames; 0x1B becomes 1B 1B.
     */
    private static byte[] stuffSingleByte(byte bytes) {
        return stuffBytes(new byte[]{bytes});
    }

    /**
     * crc high Table used for CRC Calculation
     */
    private static final byte crcHighTable[] = {
            (byte) 0x00, (byte) 0x21, (byte) 0x42, (byte) 0x63, (byte) 0x84, (byte) 0xA5,
            (byte) 0xC6, (byte) 0xE7, (byte) 0x08, (byte) 0x29, (byte) 0x4A, (byte) 0x6B,
            (byte) 0x8C, (byte) 0xAD, (byte) 0xCE, (byte) 0xEF, (byte) 0x31, (byte) 0x10, (byte) 0x73,
            (byte) 0x52, (byte) 0xB5, (byte) 0x94, (byte) 0xF7, (byte) 0xD6, (byte) 0x39, (byte) 0x18,
            (byte) 0x7B, (byte) 0x5A, (byte) 0xBD, (byte) 0x9C, (byte) 0xFF, (byte) 0xDE, (byte) 0x62, (byte) 0x43,
            (byte) 0x20, (byte) 0x01, (byte) 0xE6, (byte) 0xC7, (byte) 0xA4, (byte) 0x85, (byte) 0x6A, (byte) 0x4B,
            (byte) 0x28, (byte) 0x09, (byte) 0xEE, (byte) 0xCF, (byte) 0xAC, (byte) 0x8D, (byte) 0x53, (byte) 0x72,
            (byte) 0x11, (byte) 0x30, (byte) 0xD7, (byte) 0xF6, (byte) 0x95, (byte) 0xB4, (byte) 0x5B, (byte) 0x7A,
            (byte) 0x19, (byte) 0x38, (byte) 0xDF, (byte) 0xFE, (byte) 0x9D, (byte) 0xBC, (byte) 0xC4, (byte) 0xE5,
            (byte) 0x86, (byte) 0xA7, (byte) 0x40, (byte) 0x61, (byte) 0x02, (byte) 0x23, (byte) 0xCC, (byte) 0xED,
            (byte) 0x8E, (byte) 0xAF, (byte) 0x48, (byte) 0x69, (byte) 0x0A, (byte) 0x2B, (byte) 0xF5, (byte) 0xD4,
            (byte) 0xB7, (byte) 0x96, (byte) 0x71, (byte) 0x50, (byte) 0x33, (byte) 0x12, (byte) 0xFD, (byte) 0xDC,
            (byte) 0xBF, (byte) 0x9E, (byte) 0x79, (byte) 0x58, (byte) 0x3B, (byte) 0x1A, (byte) 0xA6, (byte) 0x87,
            (byte) 0xE4, (byte) 0xC5, (byte) 0x22, (byte) 0x03, (byte) 0x60, (byte) 0x41, (byte) 0xAE, (byte) 0x8F,
            (byte) 0xEC, (byte) 0xCD, (byte) 0x2A, (byte) 0x0B, (byte) 0x68, (byte) 0x49, (byte) 0x97, (byte) 0xB6,
            (byte) 0xD5, (byte) 0xF4, (byte) 0x13, (byte) 0x32, (byte) 0x51, (byte) 0x70, (byte) 0x9F, (byte) 0xBE,
            (byte) 0xDD, (byte) 0xFC, (byte) 0x1B, (byte) 0x3A, (byte) 0x59, (byte) 0x78, (byte) 0x88, (byte) 0xA9,
            (byte) 0xCA, (byte) 0xEB, (byte) 0x0C, (byte) 0x2D, (byte) 0x4E, (byte) 0x6F, (byte) 0x80, (byte) 0xA1,
            (byte) 0xC2, (byte) 0xE3, (byte) 0x04, (byte) 0x25, (byte) 0x46, (byte) 0x67, (byte) 0xB9, (byte) 0x98,
            (byte) 0xFB, (byte) 0xDA, (byte) 0x3D, (byte) 0x1C, (byte) 0x7F, (byte) 0x5E, (byte) 0xB1, (byte) 0x90,
            (byte) 0xF3, (byte) 0xD2, (byte) 0x35, (byte) 0x14, (byte) 0x77, (byte) 0x56, (byte) 0xEA, (byte) 0xCB,
            (byte) 0xA8, (byte) 0x89, (byte) 0x6E, (byte) 0x4F, (byte) 0x2C, (byte) 0x0D, (byte) 0xE2, (byte) 0xC3,
            (byte) 0xA0, (byte) 0x81, (byte) 0x66, (byte) 0x47, (byte) 0x24, (byte) 0x05, (byte) 0xDB, (byte) 0xFA,
            (byte) 0x99, (byte) 0xB8, (byte) 0x5F, (byte) 0x7E, (byte) 0x1D, (byte) 0x3C, (byte) 0xD3, (byte) 0xF2,
            (byte) 0x91, (byte) 0xB0, (byte) 0x57, (byte) 0x76, (byte) 0x15, (byte) 0x34, (byte) 0x4C, (byte) 0x6D,
            (byte) 0x0E, (byte) 0x2F, (byte) 0xC8, (byte) 0xE9, (byte) 0x8A, (byte) 0xAB, (byte) 0x44, (byte) 0x65,
            (byte) 0x06, (byte) 0x27, (byte) 0xC0, (byte) 0xE1, (byte) 0x82, (byte) 0xA3, (byte) 0x7D, (byte) 0x5C,
            (byte) 0x3F, (byte) 0x1E, (byte) 0xF9, (byte) 0xD8, (byte) 0xBB, (byte) 0x9A, (byte) 0x75, (byte) 0x54,
            (byte) 0x37, (byte) 0x16, (byte) 0xF1, (byte) 0xD0, (byte) 0xB3, (byte) 0x92, (byte) 0x2E, (byte) 0x0F,
            (byte) 0x6C, (byte) 0x4D, (byte) 0xAA, (byte) 0x8B, (byte) 0xE8, (byte) 0xC9, (byte) 0x26, (byte) 0x07,
            (byte) 0x64, (byte) 0x45, (byte) 0xA2, (byte) 0x83, (byte) 0xE0, (byte) 0xC1, (byte) 0x1F, (byte) 0x3E,
            (byte) 0x5D, (byte) 0x7C, (byte) 0x9B, (byte) 0xBA, (byte) 0xD9, (byte) 0xF8, (byte) 0x17, (byte) 0x36,
            (byte) 0x55, (byte) 0x74, (byte) 0x93, (byte) 0xB2, (byte) 0xD1, (byte) 0xF0
    };

    /**
     * crc low Table used for CRC Calculation
     */
    private static final byte crcLowTable[] = {
            (byte) 0x00, (byte) 0x10, (byte) 0x20, (byte) 0x30, (byte) 0x40, (byte) 0x50, (byte) 0x60,
            (byte) 0x70, (byte) 0x81, (byte) 0x91, (byte) 0xA1, (byte) 0xB1, (byte) 0xC1, (byte) 0xD1,
            (byte) 0xE1, (byte) 0xF1, (byte) 0x12, (byte) 0x02, (byte) 0x32, (byte) 0x22, (byte) 0x52,
            (byte) 0x42, (byte) 0x72, (byte) 0x62, (byte) 0x93, (byte) 0x83, (byte) 0xB3, (byte) 0xA3,
            (byte) 0xD3, (byte) 0xC3, (byte) 0xF3, (byte) 0xE3, (byte) 0x24, (byte) 0x34, (byte) 0x04,
            (byte) 0x14, (byte) 0x64, (byte) 0x74, (byte) 0x44, (byte) 0x54, (byte) 0xA5, (byte) 0xB5,
            (byte) 0x85, (byte) 0x95, (byte) 0xE5, (byte) 0xF5, (byte) 0xC5, (byte) 0xD5, (byte) 0x36,
            (byte) 0x26, (byte) 0x16, (byte) 0x06, (byte) 0x76, (byte) 0x66, (byte) 0x56, (byte) 0x46,
            (byte) 0xB7, (byte) 0xA7, (byte) 0x97, (byte) 0x87, (byte) 0xF7, (byte) 0xE7, (byte) 0xD7,
            (byte) 0xC7, (byte) 0x48, (byte) 0x58, (byte) 0x68, (byte) 0x78, (byte) 0x08, (byte) 0x18,
            (byte) 0x28, (byte) 0x38, (byte) 0xC9, (byte) 0xD9, (byte) 0xE9, (byte) 0xF9, (byte) 0x89,
            (byte) 0x99, (byte) 0xA9, (byte) 0xB9, (byte) 0x5A, (byte) 0x4A, (byte) 0x7A, (byte) 0x6A,
            (byte) 0x1A, (byte) 0x0A, (byte) 0x3A, (byte) 0x2A, (byte) 0xDB, (byte) 0xCB, (byte) 0xFB,
            (byte) 0xEB, (byte) 0x9B, (byte) 0x8B, (byte) 0xBB, (byte) 0xAB, (byte) 0x6C, (byte) 0x7C,
            (byte) 0x4C, (byte) 0x5C, (byte) 0x2C, (byte) 0x3C, (byte) 0x0C, (byte) 0x1C, (byte) 0xED,
            (byte) 0xFD, (byte) 0xCD, (byte) 0xDD, (byte) 0xAD, (byte) 0xBD, (byte) 0x8D, (byte) 0x9D,
            (byte) 0x7E, (byte) 0x6E, (byte) 0x5E, (byte) 0x4E, (byte) 0x3E, (byte) 0x2E, (byte) 0x1E,
            (byte) 0x0E, (byte) 0xFF, (byte) 0xEF, (byte) 0xDF, (byte) 0xCF, (byte) 0xBF, (byte) 0xAF,
            (byte) 0x9F, (byte) 0x8F, (byte) 0x91, (byte) 0x81, (byte) 0xB1, (byte) 0xA1, (byte) 0xD1,
            (byte) 0xC1, (byte) 0xF1, (byte) 0xE1, (byte) 0x10, (byte) 0x00, (byte) 0x30, (byte) 0x20,
            (byte) 0x50, (byte) 0x40, (byte) 0x70, (byte) 0x60, (byte) 0x83, (byte) 0x93, (byte) 0xA3,
            (byte) 0xB3, (byte) 0xC3, (byte) 0xD3, (byte) 0xE3, (byte) 0xF3, (byte) 0x02, (byte) 0x12,
            (byte) 0x22, (byte) 0x32, (byte) 0x42, (byte) 0x52, (byte) 0x62, (byte) 0x72, (byte) 0xB5,
            (byte) 0xA5, (byte) 0x95, (byte) 0x85, (byte) 0xF5, (byte) 0xE5, (byte) 0xD5, (byte) 0xC5,
            (byte) 0x34, (byte) 0x24, (byte) 0x14, (byte) 0x04, (byte) 0x74, (byte) 0x64, (byte) 0x54,
            (byte) 0x44, (byte) 0xA7, (byte) 0xB7, (byte) 0x87, (byte) 0x97, (byte) 0xE7, (byte) 0xF7,
            (byte) 0xC7, (byte) 0xD7, (byte) 0x26, (byte) 0x36, (byte) 0x06, (byte) 0x16, (byte) 0x66,
            (byte) 0x76, (byte) 0x46, (byte) 0x56, (byte) 0xD9, (byte) 0xC9, (byte) 0xF9, (byte) 0xE9,
            (byte) 0x99, (byte) 0x89, (byte) 0xB9, (byte) 0xA9, (byte) 0x58, (byte) 0x48, (byte) 0x78,
            (byte) 0x68, (byte) 0x18, (byte) 0x08, (byte) 0x38, (byte) 0x28, (byte) 0xCB, (byte) 0xDB,
            (byte) 0xEB, (byte) 0xFB, (byte) 0x8B, (byte) 0x9B, (byte) 0xAB, (byte) 0xBB, (byte) 0x4A,
            (byte) 0x5A, (byte) 0x6A, (byte) 0x7A, (byte) 0x0A, (byte) 0x1A, (byte) 0x2A, (byte) 0x3A,
            (byte) 0xFD, (byte) 0xED, (byte) 0xDD, (byte) 0xCD, (byte) 0xBD, (byte) 0xAD, (byte) 0x9D,
            (byte) 0x8D, (byte) 0x7C, (byte) 0x6C, (byte) 0x5C, (byte) 0x4C, (byte) 0x3C, (byte) 0x2C,
            (byte) 0x1C, (byte) 0x0C, (byte) 0xEF, (byte) 0xFF, (byte) 0xCF, (byte) 0xDF, (byte) 0xAF,
            (byte) 0xBF, (byte) 0x8F, (byte) 0x9F, (byte) 0x6E, (byte) 0x7E, (byte) 0x4E, (byte) 0x5E,
            (byte) 0x2E, (byte) 0x3E, (byte) 0x0E, (byte) 0x1E,
    };

    /**
     * Takes fresh streams from the controller and clears its reset flag, so the next public call
     * does not reinitialise again; public methods call this first when legacy mode is on and a
     * reset was requested.
     */
    private void reinitStreams() {
        inputStream = deviceManager.getInputStream();
        outputStream = deviceManager.getOutputStream();
        deviceManager.setResetRequested(false);
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "IO streams FPS re initialized");
        }
    }

    /**
     * Cancels the timer and stops the drainer. SystemClock.sleep does not end early on interrupt,
     * so setting stopFlag is what makes StreamDrainer leave its loop.
     */
    private void stopWatchdog() {
        try {
            // The timer task may already have cleared drainer; the timer is still cancelled.
            if (drainer != null)
                drainer.interrupt();
            drainer = null;
            watchdogTimer.cancel();
            watchdogTask = null;
            watchdogTimer = null;
            drainer = null;
            stopFlag = true;
        } catch (Exception e) {
            lastError = -1;
        }
    }

    /**
     * Starts the drainer, then schedules one run of the watchdog task after watchdogDelay, 200 ms
     * by default; that task sets stopFlag, which ends both the drainer and the wait in
     * flushJunkData.
     */
    private void startWatchdog() {
        try {
            drainer = new StreamDrainer();
            drainer.start();
            watchdogTimer = new Timer();
            watchdogTask = createWatchdogTask();
            watchdogTimer.schedule(watchdogTask, watchdogDelay);
        } catch (Exception e) {
            lastError = -1;
        }
    }

    private TimerTask createWatchdogTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Clearing the handler and interrupting do not stop
                // StreamDrainer by themselves; the stopFlag write is what ends it.
                drainer.setUncaughtExceptionHandler(null);
                drainer.interrupt();
                drainer = null;
                stopFlag = true;
            }
        };
    }

    /**
     * Polls available() every few milliseconds and reads and discards whatever is there until
     * stopFlag is set. Both the poll and the read hold the stream lock, so they never interleave
     * with readFrame or readAckResponse.
     */
    private class StreamDrainer extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    int available;
                    synchronized (inputStream) {
                        available = inputStream.available();
                    }
                    SystemClock.sleep(5);
                    // Idle polls, with nothing available and no stop, only sleep; otherwise it
                    // pauses, checks stopFlag, then reads exactly the count it saw.
                    if (!(available == 0 && !stopFlag)) {
                        SystemClock.sleep(5);
                        if (stopFlag) {
                            break;
                        }
                        if (available > 0 && !stopFlag) {
                            byte[] drain = new byte[available];
                            synchronized (inputStream) {
                                inputStream.read(drain);
                            }
                        }
                        SystemClock.sleep(5);
                    }
                }
            } catch (Exception e) {
                // A stream exception ends draining and also ends the wait in flushJunkData early.
                stopFlag = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void flushJunkData() {
        try {
            if (logEnabled)
                Logger.debug("QFSProwessSDK2.5.4FPS", "FlushJunkData");
            // stopFlag must be false before startWatchdog, or the drainer and the wait below would
            // end at once.
            stopFlag = false;
            startWatchdog();
            // Waits in 5 ms steps until the timer or a drainer failure sets stopFlag, about 200 ms
            // with the default delay.
            do {
                SystemClock.sleep(5);
            }
            while (!stopFlag);
            stopWatchdog();
            stopWatchdog();
            // A short pause after stopping, before the caller writes its command.
            SystemClock.sleep(20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int captureImage(byte[] image, IndexedByte requestData) {
        int result;

        // Streams are refreshed before the status check because checkDeviceStatus passes them to
        // resetDevice and verifyDevice. Any status other than -5 becomes the result, and switching
        // to mode 2 must return 10, otherwise the result is -52.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if ((result = checkDeviceStatus()) != -5) {
            return result;
        }
        if (inputStream == null || outputStream == null) {
            return -1;
        }
        if (deviceManager.getModeCode() != 2) {
            if (deviceManager.changeMode(2, outputStream, inputStream) != 10) {
                return -52;
            }
        }
        // Reset before every capture; captureCompressed sets its own mode only once the parameters
        // pass.
        mode = CaptureMode.INVALID_MODE;
        return captureCompressed(outputStream, inputStream, image, requestData);
    }

    public int captureWsqImage(byte[] image, IndexedByte requestData, int ratio) {
        int result;

        // Same sequence of checks as captureImage, ending in captureWsq with the ratio.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if ((result = checkDeviceStatus()) != -5) {
            return result;
        }
        if (inputStream == null || outputStream == null) {
            return -1;
        }
        if (deviceManager.getModeCode() != 2) {
            if (deviceManager.changeMode(2, outputStream, inputStream) != 10) {
                return -52;
            }
        }
        mode = CaptureMode.INVALID_MODE;
        return captureWsq(outputStream, inputStream, image, requestData, ratio);
    }

    public byte[] getImageData() {
        int result;
        byte[] imagedata = null;

        // Reads responseBuffer from the last capture without asking the device for data; a status
        // other than -5 is stored in lastError and null returned.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if ((result = checkDeviceStatus()) != -5) {
            lastError = result;
            return null;
        }

        if (deviceManager.getModeCode() != 2) {
            if (deviceManager.changeMode(2, outputStream, inputStream) != 10) {
                lastError = -52;
                return null;
            }
        }

        try {
            // Before the first capture responseBuffer is null and this throws, so the catch
            // returns null with -1; after a failed capture the buffer is a fresh empty builder.
            imagedata = responseBuffer.getData();
            if (logEnabled) {
                if (imagedata != null && imagedata.length > 10) {
                    Logger.info("QFSProwessSDK2.5.4FPS", "Image Data Length = " + imagedata.length);
                    Logger.info("QFSProwessSDK2.5.4FPS", "Obtained Image Data is <" + HexUtil.toHex(imagedata, 0, 7) + ">");
                }
            }
            lastError = -5;
            return imagedata;
        } catch (Exception e) {
            lastError = -1;
            if (logEnabled) {
                Logger.error("QFSProwessSDK2.5.4FPS", "Get Image Data Exception");
            }
            return null;
        }
    }

    public byte[] getDeviceDetails(byte msgType) {
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "bGetDevDetails ");
        }
        // Unlike captureImage this skips checkDeviceStatus; it needs non-null streams and mode 2,
        // then fetchDeviceDetails sets lastError.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if (inputStream == null || outputStream == null) {
            lastError = -1;
            return null;
        }
        if (deviceManager.getModeCode() != 2) {
            if (deviceManager.changeMode(2, outputStream, inputStream) != 10) {
                lastError = -52;
                return null;
            }
        }
        return fetchDeviceDetails(outputStream, inputStream, msgType);
    }

    public byte[] captureTemplate(IndexedByte requestData, boolean slowCapture, int securityLevel) {
        // Drops the first 12 bytes of the captured body; a body of exactly 12 bytes yields an
        // empty array.
        byte[] tpdata = captureMinutiae(requestData, slowCapture, securityLevel);
        if (tpdata != null && tpdata.length > 0) {
            byte[] tmpArray = new byte[tpdata.length - 12];
            System.arraycopy(tpdata, 12, tmpArray, 0, tmpArray.length);
            return tmpArray;
        }
        return null;
    }

    /**
     * Returns the result of the last capture according to mode: the static template for the three
     * image modes, or templateData minus its first 12 bytes in Template_Mode. It may switch the
     * device to mode 2 first and sets lastError to -5, -1 or -52. receiveData and the capture
     * methods call it as well, so its answer shapes their results.
     */
    public byte[] getMinutiaeData() {
        if (logEnabled) {
            Logger.info("QFSProwessSDK2.5.4FPS", "bGetMinutiaeData");
        }
        byte[] tpldata = null;

        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if (deviceManager.getModeCode() != 2) {
            if (deviceManager.changeMode(2, outputStream, inputStream) != 10) {
                lastError = -52;
                return null;
            }
        }
        if (logEnabled) {
            Logger.error("QFSProwessSDK2.5.4FPS", "> Lcl Mode of API : " + mode.toString());
        }
        if (mode == CaptureMode.Uncompressed_Mode) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "UN COMPRESSED");
            }
            if (template != null && template.length != 0) {
                tpldata = template;
                lastError = -5;
                return tpldata;
            }
            lastError = -1;
            return null;
        } else if (mode == CaptureMode.Compresed_Mode) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "COMPRESSED");
            }
            if (template != null && template.length != 0) {
                tpldata = template;
                lastError = -5;
                return tpldata;
            }
            lastError = -1;
            return null;
        } else if (mode == CaptureMode.Wsq_Mode) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "WSQ MODE");
            }
            if (template != null && template.length != 0) {
                tpldata = template;
                lastError = -5;
                return tpldata;
            }
            lastError = -1;
            return null;
        } else if (mode == CaptureMode.Template_Mode) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "TEMPLATE");
            }
            // A templateData of exactly 12 bytes passes this check and gives an empty array.
            if (templateData == null || templateData.length < 12) {
                lastError = -1;
                return null;
            }
            tpldata = new byte[templateData.length - 12];
            System.arraycopy(templateData, 12, tpldata, 0, tpldata.length);
            lastError = -5;
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "Inside Get minutiae data() value = " + HexUtil.toHex(tpldata));
            }
            return tpldata;

        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "INVALID");
            }
            lastError = -1;
            return null;
        }
    }


    /**
     * This method captures minutiae data of the fingerPrint
     *
     * @param requestData   the Indexed Byte
     * @param secure        slow capture needed ?
     * @param securityLevel security level for secure capture
     * @return the captured data, or null on error
     */

    public byte[] captureMinutiae(IndexedByte requestData,
                                  boolean secure, int securityLevel) {
        // There is no checkDeviceStatus here; after the stream check it switches to mode 2 when
        // needed, requiring 10 or returning null with -52, and runs captureTemplateData, with both
        // branches resetting mode first.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        if (inputStream == null || outputStream == null) {
            lastError = -1;
            return null;
        }
        if (deviceManager.getModeCode() == 2) {
            mode = CaptureMode.INVALID_MODE;
            return captureTemplateData(outputStream, inputStream, requestData,
                    secure, securityLevel);
        } else {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "iModeChange calling from bFpsCaptureMinutiae");
            }
            if (deviceManager.changeMode(2, outputStream, inputStream) == 10) {
                mode = CaptureMode.INVALID_MODE;
                return captureTemplateData(outputStream, inputStream, requestData,
                        secure, securityLevel);
            } else {
                lastError = -52;
                return null;
            }
        }
    }

    /**
     * this methods gets data ready status
     */

    public synchronized boolean isAsyncDataReady() {
        // Synchronized like getAsyncStatus and setAsyncReady, so these three see each other's
        // writes of asyncReady.
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        return asyncReady;
    }

    /**
     * checks the reader status or readyness
     *
     * @return status value
     */
    public int checkDeviceStatus() {
        // Returns -5 when the device may be used: FPS enabled and either a full or demo licence,
        // or the device-list licence with the device verified, verifying now if needed, which must
        // return 10 or the result is -53. FPS disabled gives -52 and an unknown licence mode -50.
        // A device that is not ready only records -50 in lastError while the checks go on, and
        // resetDevice runs on every call with FPS enabled.
        synchronized (this) {
            if (deviceManager.getFpsEnabled()) {
                if (!deviceManager.getReady()) {
                    lastError = -50;
                }
                deviceManager.resetDevice(outputStream, inputStream);
                if (deviceManager.getLicenseMode() == DeviceController.LicenseMode.DEVICE_LIST) {
                    if (deviceManager.getDeviceVerified() == false) {
                        if (deviceManager.verifyDevice(null, outputStream, inputStream) != 10) {
                            return -53;
                        }
                    }
                } else if (deviceManager.getLicenseMode() == DeviceController.LicenseMode.FULL_VERSION) {
                    return -5;
                } else {
                    if (deviceManager.getLicenseMode() == DeviceController.LicenseMode.DEMO_MODE) {
                        return -5;
                    } else {
                        return -50;
                    }
                }
            } else {
                return -52;
            }
            return -5;
        }
    }

    /**
     * checks for the data to be ready
     *
     * @return status value
     */
    public synchronized int getAsyncStatus() {
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        // Returns byte 10 from the last frame whose byte 7 is 0x01, widened to int with its sign,
        // so 0xFF comes back as -1, the same as the not-ready answer.
        if (asyncReady) {
            if (logEnabled) {
                Logger.info("QFSProwessSDK2.5.4FPS", "asyncdata libpos" + asyncReady);
            }
            return asyncStatus;
        } else
            return -1;
    }

    /**
     * this returns last Error
     *
     * @return Error value
     */

    public int getLastError() {
        return lastError;
    }

    /**
     * closes the reader
     */

    public void closeDevice() {
        // Hands the current streams to the controller to close.
        deviceManager.closeDevice(outputStream, inputStream);
    }

    /**
     * sets the async ready status
     */
    public synchronized void setAsyncReady() {
        if (deviceManager.getLegacyMode() && deviceManager.getResetRequested()) {
            reinitStreams();
        }
        // The next receiveData or receiveDataPackets call clears the flag again when it finishes.
        asyncReady = true;
    }

    /**
     * INVALID_MODE makes buildImageCommand return null and getMinutiaeData report -1;
     * Template_Mode reads templateData, and the other three read the static template.
     */
    private enum CaptureMode {

        INVALID_MODE, // INVALID Capturing Mode
        Template_Mode, // Template Capturing Mode
        Compresed_Mode, // Compressed Capturing Mode
        Uncompressed_Mode, // Uncompressed Capturing Mode
        Wsq_Mode // WSQ Capturing Mode
    }


}
