/*
 * Mutable bean for the parameters of a request to the server: a timestamp, service identifiers, a
 * tenant key id, platform, key generation type, an encrypted session key, and the outcome of a
 * SafetyNet check, given either as response text or as an error code and message. Accessors store
 * and return values as given, with no validation.
 */
package com.soldevia.rdm.security.models;

public class ServerRequestParams {
    /**
     * Primitive long, so an unset timestamp reads 0.
     */
    private long timestamp;
    private String safetyNetResponse;
    private String rdServiceId;
    private String rdServiceVersion;
    private String tenantPublicKeyId;
    /**
     * Held as a String, not as a RegisterDeviceData object, so a registration record must be
     * turned into text before it is set here.
     */
    private String registerDeviceData;
    private String platform;
    private String keyGenType;
    private String encSessionKey;
    /**
     * An int that defaults to 0 when no error code is set; the response and error fields are set
     * separately, and nothing here requires that only one of them be filled.
     */
    private int safetyNetErrorCode;
    private String safetyNetErrorMessage;

    /**
     * Leaves every String field null and both numeric fields at 0.
     */
    public ServerRequestParams() {
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }

    public String getKeyGenType() {
        return keyGenType;
    }

    public String getPlatform() {
        return platform;
    }

    public String getRdServiceId() {
        return rdServiceId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getRegisterDeviceData() {
        return registerDeviceData;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setEncSessionKey(String encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public void setKeyGenType(String keyGenType) {
        this.keyGenType = keyGenType;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setRegisterDeviceData(String registerDeviceData) {
        this.registerDeviceData = registerDeviceData;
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

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
