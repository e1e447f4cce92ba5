/*
 * Mutable bean holding a replacement server address as separate ip and port strings, plus a
 * DomainOverrideOption mode.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.impl.DomainOverrideOption;

/**
 * Domain override under "domain_override_detail_key": the server host is replaced by ip:port.
 */
public class DomainOverrideDetail {
    private String ip;
    /**
     * Text, so a non-numeric or out-of-range port is not caught in this class.
     */
    private String port;
    /**
     * Null when unset; how each option is applied is left to the code that reads this object.
     */
    private DomainOverrideOption domainOverrideOption;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public DomainOverrideOption getDomainOverrideOption() {
        return domainOverrideOption;
    }

    public void setDomainOverrideOption(DomainOverrideOption domainOverrideOption) {
        this.domainOverrideOption = domainOverrideOption;
    }
}
