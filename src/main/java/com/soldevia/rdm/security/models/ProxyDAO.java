/*
 * String-only mirror of CustomProxy for serialization: the same five fields, with the type held as
 * text so it can be written to and read from JSON without enum handling.
 */
package com.soldevia.rdm.security.models;

/**
 * Persisted (JSON) form of the proxy setting under "proxy_setting_key"; the type is the
 * ProxySettingType name.
 */
public class ProxyDAO {
    /**
     * Plain String, so storage accepts any name; matching it to a ProxySettingType is left to the
     * reader.
     */
    private String proxyType;
    private String hostip;
    /**
     * Text, so the port is not range-checked here.
     */
    private String port;
    private String proxyUser;
    private String proxyPassword;

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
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
