/*
 * Defines the proxy configuration modes, each of which prints as its own constant name through the
 * stored label.
 */
package com.soldevia.rdm.security.impl;

public enum ProxySettingType {
    NONE ("NONE"),
    MANUAL_SETTING ("MANUAL_SETTING"),
    USERNAME_AND_PASSWORD_SETTING ("USERNAME_AND_PASSWORD_SETTING"),
    USE_SYSTEM_SETTING ("USE_SYSTEM_SETTING");

    ProxySettingType(String type){
        this.label = type;
    }
    private final String label;

    @Override
    public String toString() {
        return this.label;
    }
}
