/*
 * Holds a proxy setting in typed form: the type as a ProxySettingType value and the other four
 * parts as text, matching ProxyDAO field for field except for the type.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.impl.ProxySettingType;

/**
 * Proxy setting read from the store (the persisted form is ProxyDAO). Port is kept as text.
 */
public class CustomProxy {
    /**
     * Null when not set. ProxyDAO stores this as a String, so converting between the two goes by
     * enum name.
     */
    private ProxySettingType proxyType;
    private String hostip;
    /**
     * Text, so no numeric or range check happens in this class.
     */
    private String port;
    private String proxyUser;
    private String proxyPassword;

    public ProxySettingType getProxyType() {
        return proxyType;
    }

    public void setProxyType(ProxySettingType proxyType) {
        this.proxyType = proxyType;
    }

    public String getHostip() {
        return hostip;
    }

    public void setHostip(String hostip) {
        this.hostip = hostip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
