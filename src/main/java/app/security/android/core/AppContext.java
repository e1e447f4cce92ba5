/*
 * Keeps one process-wide Application reference that init sets. getApplication throws
 * CryptoException while that reference is null, so callers must run after the application has
 * handed itself over.
 */
package app.security.android.core;

import android.app.Application;

import app.crypto.error.CryptoException;

/**
 * Holds the application for the SDK's Android layer (stores, broadcasts, Play services). The
 * application hands itself over in onCreate; until then every caller gets a CryptoException.
 */
public class AppContext {
    private static Application application;

    public static void init(Application app) {
        // A later call replaces the stored application, and passing null makes getApplication
        // throw again.
        application = app;
    }

    public static Application getApplication() throws CryptoException {
        if (application == null) {
            throw new CryptoException("Application context is not initialised");
        }
        return application;
    }
}
