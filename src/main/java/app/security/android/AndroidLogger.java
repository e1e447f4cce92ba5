/*
 * Sends library log output to Android logcat under one fixed tag: plain messages at info level,
 * and exceptions with their stack trace at error level.
 */
package app.security.android;

import android.util.Log;

import app.crypto.api.Logger;

public class AndroidLogger implements Logger {
    private static final String LOGTAG = "RD-Service-API-1.38";

    @Override
    public void logMessage(String message) {
        Log.i(LOGTAG, message);
    }

    @Override
    public void logException(String message, Throwable throwable) {
        Log.e(LOGTAG, message, throwable);
    }
}
