/*
 * Mutable input holder with seven String fields, a nested RegisterDeviceData and an int, each
 * reached through a plain getter and setter with no checks. The nested RegisterDeviceData is kept
 * by reference, so changes made to that object after setDeviceKeyData are seen through
 * getDeviceKeyData. The safetyNet fields come in three parts, a response text, an int code and a
 * message, which the class leaves independent of one another.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.RegisterDeviceData;

public class KeyRotationData {

    private String tenantPublicKeyId;
    private String hostId;
    private String keyGenType;
    private String rdServiceVersion;
    /**
     * May be null when never set; callers must check before reading its contents.
     */
    private RegisterDeviceData deviceKeyData;
    private String complianceLevel;
    private String safetyNetResponse;
    /**
     * Primitive int, so it reads 0 until set and an unset code cannot be told apart from an
     * explicit 0; the String fields default to null instead.
     */
    private int safetyNetErrorCode;
    private String safetyNetErrorMessage;

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public RegisterDeviceData getDeviceKeyData() {
        return deviceKeyData;
    }

    public String getHostId() {
        return hostId;
    }

    public String getKeyGenType() {
        return keyGenType;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public int getSafetyNetErrorCode() {
        return safetyNetErrorCode;
    }

    public String getSafetyNetErrorMessage() {
        return safetyNetErrorMessage;
    }

    public String getSafetyNetResponse() {
        return safetyNetResponse;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceKeyData(RegisterDeviceData deviceKeyData) {
        this.deviceKeyData = deviceKeyData;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setKeyGenType(String keyGenType) {
        this.keyGenType = keyGenType;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setSafetyNetErrorCode(int safetyNetErrorCode) {
        this.safetyNetErrorCode = safetyNetErrorCode;
    }

    public void setSafetyNetErrorMessage(String safetyNetErrorMessage) {
        this.safetyNetErrorMessage = safetyNetErrorMessage;
    }

    public void setSafetyNetResponse(String safetyNetResponse) {
        this.safetyNetResponse = safetyNetResponse;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }
}
