/*
 * Provides the host operating system's platform name as reported by OS.getOs().
 */
package app.keystore;

import org.jsoftbiz.utils.OS;

import app.crypto.api.ValueProvider;

public class OsPlatformInfo implements ValueProvider {

    @Override
    public String getValue() {
        return OS.getOs().getPlatformName();
    }
}
