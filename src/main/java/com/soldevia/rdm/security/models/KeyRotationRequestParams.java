/*
 * Mutable input bean for a key rotation: the device identity (model, serial, host), the RD service
 * version, and the outcome of a SafetyNet attestation. The three SafetyNet fields have the same
 * shapes as SafetyNetCheckResponse's jwsResult, errorCode and errorMessage. No value is checked
 * here.
 */
package com.soldevia.rdm.security.models;

/**
 * Input of a key rotation. The compliance level is never set, so it is sent as "L0".
 */
public class KeyRotationRequestParams {
    private String modelId;
    private String serialNo;
    private String hostId;
    private String rdServiceVersion;
    /**
     * Null unless a caller sets it.
     */
    private String safetyNetResponse;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int safetyNetErrorCode;
    private String safetyNetErrorMessage;
    /**
     * Only a getter exists, so getComplianceLevel returns null on every instance.
     */
    private String complianceLevel;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getSafetyNetResponse() {
        return safetyNetResponse;
    }

    public void setSafetyNetResponse(String safetyNetResponse) {
        this.safetyNetResponse = safetyNetResponse;
    }

    public int getSafetyNetErrorCode() {
        return safetyNetErrorCode;
    }

    public void setSafetyNetErrorCode(int safetyNetErrorCode) {
        this.safetyNetErrorCode = safetyNetErrorCode;
    }

    public String getSafetyNetErrorMessage() {
        return safetyNetErrorMessage;
    }

    public void setSafetyNetErrorMessage(String safetyNetErrorMessage) {
        this.safetyNetErrorMessage = safetyNetErrorMessage;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }
}
