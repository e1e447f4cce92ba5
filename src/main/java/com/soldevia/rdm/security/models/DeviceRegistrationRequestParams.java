/*
 * Collects what a caller supplies to register a device: its identity (serial, id hash, model), the
 * one-time token, the host it sits on, and the RD service's id, version and compliance level. The
 * setters store values as given; no field is checked or defaulted here, so rules about missing
 * values belong to the code that builds the request.
 */
package com.soldevia.rdm.security.models;

/**
 * Caller input of a device registration (DeviceRegistrationManagerImpl.registerDevice). The otp
 * goes out as "oneTimeToken"; a null compliance level is sent as "L0".
 */
public class DeviceRegistrationRequestParams {
    private String serialNo;
    /**
     * Passed through as supplied; this class neither computes nor verifies the hash.
     */
    private String idHash;
    private String modelId;
    private String otp;
    private String hostId;
    private String complianceLevel;
    private String rdServiceId;
    /**
     * A String, so no version format is enforced.
     */
    private String rdServiceVersion;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getIdHash() {
        return idHash;
    }

    public void setIdHash(String idHash) {
        this.idHash = idHash;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public String getRdServiceId() {
        return rdServiceId;
    }

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }
}
