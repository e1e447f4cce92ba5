/*
 * Holds a status string and a device code, both null until set; only the implicit no-argument
 * constructor exists.
 */
package com.soldevia.rdm.security.models;

public class StatusResponse {
    private String status;
    private String deviceCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getStatus() {
        return status;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
