/*
 * Mutable holder for a server reply with seven String fields and one ServerResponseErrors object,
 * each exposed through a getter and setter that pass values through unchanged. Success data and
 * failure details share the one object, and nothing here marks which of them applies, so readers
 * must inspect the error fields themselves.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.ServerResponseErrors;

public class RDServerResponse {

    /**
     * Kept as a String, unlike the RegisterDeviceData object held by KeyRotationData; turning it
     * into that type is left to callers.
     */
    private String registerDeviceData;
    private String timestamp;
    private String encSessionKey;
    private String tenantPublicKeyId;
    private String errorCode;
    private String errorMessage;
    /**
     * Independent of errorCode and errorMessage; any of the three may be set without the others,
     * so a reader checking for failure should look at all of them.
     */
    private ServerResponseErrors errors;
    private String keyGenType;

    public String getEncSessionKey() {
        return encSessionKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ServerResponseErrors getErrors() {
        return errors;
    }

    public String getKeyGenType() {
        return keyGenType;
    }

    public String getRegisterDeviceData() {
        return registerDeviceData;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setEncSessionKey(String encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrors(ServerResponseErrors errors) {
        this.errors = errors;
    }

    public void setKeyGenType(String keyGenType) {
        this.keyGenType = keyGenType;
    }

    public void setRegisterDeviceData(String registerDeviceData) {
        this.registerDeviceData = registerDeviceData;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
