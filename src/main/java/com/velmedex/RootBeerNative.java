package com.velmedex;

public class RootBeerNative {

    static boolean a = false;

    static {
        try {
            System.loadLibrary("tool-checker");
            a = true;
        } catch (UnsatisfiedLinkError e) {
            com.scottyab.rootbeer.util.QLog.e(e);
        }
    }

    // Whether the native library was loaded.
    public boolean a() {
        return a;
    }

    public native int setLogDebugMessages(boolean logDebugMessages);

    public native int checkForRoot(Object[] pathArray);

}
