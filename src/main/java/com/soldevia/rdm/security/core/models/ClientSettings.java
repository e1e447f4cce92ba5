/*
 * Holds one KeyValuePair array, stored and returned as the same reference without copying.
 */
package com.soldevia.rdm.security.core.models;

public class ClientSettings {
    private KeyValuePair[] settings;

    public KeyValuePair[] getSettings() {
        return settings;
    }

    public void setSettings(KeyValuePair[] settings) {
        this.settings = settings;
    }
}
