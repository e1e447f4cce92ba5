/*
 * Supplies the device's Android release version string, read from Build.VERSION.RELEASE.
 */
package app.security.android;

import android.os.Build;

import app.crypto.api.ValueProvider;

public class ReleaseVersionProvider implements ValueProvider {
    @Override
    public String getValue() {
        return Build.VERSION.RELEASE;
    }
}
