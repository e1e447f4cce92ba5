/*
 * Mutable top-level reply holder with six String fields plus a nested TRDeviceResponseData and a
 * ServerResponseErrors, each behind a pass-through getter and setter. It shares tenantPublicKeyId,
 * hostId, keyGenType and complianceLevel with KeyRotationData, but carries TRDeviceResponseData
 * where that class holds RegisterDeviceData. Unset fields stay null, and no check ties the error
 * fields to the presence of key data.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.ServerResponseErrors;

public class TokenRotationServerResponse {

    private String tenantPublicKeyId;
    private String errorCode;
    private String errorMessage;
    /**
     * Held by reference, so getDeviceKeyData returns the same object and edits to it are shared;
     * it is null until set, so callers must check before reading its fields.
     */
    private TRDeviceResponseData deviceKeyData;
    /**
     * Separate from errorCode and errorMessage here, and also from the errors object inside
     * deviceKeyData; failure can be reported at either level, so both may need checking.
     */
    private ServerResponseErrors errors;
    private String keyGenType;
    private String complianceLevel;
    private String hostId;


    public String getComplianceLevel() {
        return complianceLevel;
    }

    public TRDeviceResponseData getDeviceKeyData() {
        return deviceKeyData;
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

    public String getHostId() {
        return hostId;
    }

    public String getKeyGenType() {
        return keyGenType;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceKeyData(TRDeviceResponseData deviceKeyData) {
        this.deviceKeyData = deviceKeyData;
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

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setKeyGenType(String keyGenType) {
        this.keyGenType = keyGenType;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }
}
