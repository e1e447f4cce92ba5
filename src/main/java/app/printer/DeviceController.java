/*
 * Keeps the state that the reader drivers share on one link: the current output and input streams,
 * the recorded device mode, a set of flags and the licence mode. setStreams swaps both streams at
 * once, works out ready from whether both are non-null, and raises the three per-driver flags so
 * that each driver notices the change and clears only its own flag. changeMode, resetDeviceMode
 * and resetDevice only change modeCode, and closeDevice is the only method that uses its stream
 * arguments. Stream access and mode changes are synchronized on the controller; the flag getters
 * and setters are not.
 */
package app.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared controller of the multi-function reader (mode 1 = printer / card reader, mode 2 =
 * fingerprint). It holds the link's streams, the device mode, the enable / ready / keep-alive /
 * legacy flags and the licence mode that gates every driver call. Each driver clears its own
 * "streams replaced" flag (Printer: DemoUsed, MagCardReader: Validated, FingerprintDevice:
 * ResetRequested) once it has picked up the new streams.
 */
public class DeviceController {

    /** Log switch of the drivers, read once when each driver class loads. */
    public static boolean debug = false;

    public enum LicenseMode { NONE, DEVICE_LIST, FULL_VERSION, DEMO_MODE }

    private OutputStream outputStream;
    private InputStream inputStream;
    private int modeCode = 0;
    private boolean fpsEnabled = true;
    private boolean printerEnabled = true;
    private boolean ready;
    private boolean keepAlive = false;
    private boolean legacyMode = false;
    private boolean deviceVerified = false;
    private boolean demoUsed, validated, resetRequested;
    private LicenseMode licenseMode = LicenseMode.NONE;

    public DeviceController(OutputStream outputStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        // ready is true only when both streams are given, so a controller built with (null, null),
        // as BindService builds it, starts not ready until setStreams supplies both.
        ready = outputStream != null && inputStream != null;
    }

    /** Replaces the link's streams; every driver picks them up on its next call. */
    public synchronized void setStreams(OutputStream outputStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        ready = outputStream != null && inputStream != null;
        // The chained assignment sets all three flags to true, and each stays true until its
        // driver calls the matching setter with false.
        demoUsed = validated = resetRequested = true;
    }

    public synchronized OutputStream getOutputStream() { return outputStream; }

    public synchronized InputStream getInputStream() { return inputStream; }

    public int getModeCode() { return modeCode; }

    /** Records the mode the drivers asked for; 10 means the mode is set. */
    public synchronized int changeMode(int mode, OutputStream out, InputStream in) {
        modeCode = mode;
        // The mode is stored as given and 10 is returned for any mode; the stream arguments are
        // not used.
        return 10;
    }

    /** Clears the recorded mode, so that the next driver call sets its own again. */
    public synchronized void resetDeviceMode(OutputStream out, InputStream in) {
        modeCode = 0;
    }

    public void resetDevice(OutputStream out, InputStream in) {
        resetDeviceMode(out, in);
    }

    /** There is no device list to check against, so no device is verified. */
    public int verifyDevice(Object deviceList, OutputStream out, InputStream in) {
        deviceVerified = false;
        // Always answers -53, and getDeviceVerified stays false afterwards.
        return -53;
    }

    public boolean getDeviceVerified() { return deviceVerified; }

    public synchronized void closeDevice(OutputStream out, InputStream in) {
        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException e) {
            // The exception is printed only when debug is set, and in either case the code goes on
            // to clear ready and modeCode.
            if (debug) e.printStackTrace();
        }
        ready = false;
        // Clearing modeCode means the next driver call has to set its mode again, as after
        // resetDeviceMode.
        modeCode = 0;
    }

    public LicenseMode getLicenseMode() { return licenseMode; }

    public void setLicenseMode(LicenseMode licenseMode) { this.licenseMode = licenseMode; }

    public boolean getFpsEnabled() { return fpsEnabled; }

    public boolean getPrinterEnabled() { return printerEnabled; }

    public boolean getReady() { return ready; }

    public boolean getKeepAlive() { return keepAlive; }

    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }

    public boolean getLegacyMode() { return legacyMode; }

    public void setLegacyMode(boolean legacyMode) { this.legacyMode = legacyMode; }

    public boolean getDemoUsed() { return demoUsed; }

    public void setDemoUsed(boolean demoUsed) { this.demoUsed = demoUsed; }

    public boolean getValidated() { return validated; }

    public void setValidated(boolean validated) { this.validated = validated; }

    public boolean getResetRequested() { return resetRequested; }

    public void setResetRequested(boolean resetRequested) { this.resetRequested = resetRequested; }
}
