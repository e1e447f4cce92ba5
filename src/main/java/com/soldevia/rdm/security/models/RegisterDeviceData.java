/*
 * Mutable bean for one device registration record: a timestamp, two public keys each given as
 * modulus and exponent strings, a signature, identifiers, status and error text, and a one-time
 * token. Every accessor stores or returns its field with no checks, so nulls and empty strings
 * pass through unchanged. Instances are created empty and filled field by field.
 */
package com.soldevia.rdm.security.models;

public class RegisterDeviceData {
    /**
     * Primitive, so it reads 0 until set, and an unset timestamp cannot be told apart from one set
     * to 0.
     */
    private long timestamp;
    /**
     * The current key is carried as two strings, modulus and public exponent, rather than as a key
     * object; both are needed to rebuild an RSA public key.
     */
    private String deviceKeyModulas;
    private String deviceKeyPublicExponent;
    /**
     * A second modulus and exponent pair held beside the current one; each field is set on its
     * own, so nothing here keeps either pair complete or the two pairs consistent.
     */
    private String newDeviceKeyModulas;
    private String newDeviceKeyPublicExponent;
    private String signature;
    private String txnId;
    private String idHash;
    private String deviceCode;
    /**
     * status and errorMessage are independent, and nothing here ties a given status to a non-null
     * error message.
     */
    private String status;
    private String errorMessage;
    private String modelId;
    private String hostId;
    private String serialNo;
    private String complianceLevel;
    private String oneTimeToken;

    /**
     * The only constructor; all String fields start null and timestamp starts at 0.
     */
    public RegisterDeviceData() {

    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceKeyModulas() {
        return deviceKeyModulas;
    }

    public String getDeviceKeyPublicExponent() {
        return deviceKeyPublicExponent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getHostId() {
        return hostId;
    }

    public String getIdHash() {
        return idHash;
    }

    public String getModelId() {
        return modelId;
    }

    public String getNewDeviceKeyModulas() {
        return newDeviceKeyModulas;
    }

    public String getNewDeviceKeyPublicExponent() {
        return newDeviceKeyPublicExponent;
    }

    public String getOneTimeToken() {
        return oneTimeToken;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSignature() {
        return signature;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceKeyModulas(String deviceKeyModulas) {
        this.deviceKeyModulas = deviceKeyModulas;
    }

    public void setDeviceKeyPublicExponent(String deviceKeyPublicExponent) {
        this.deviceKeyPublicExponent = deviceKeyPublicExponent;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setIdHash(String idHash) {
        this.idHash = idHash;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setNewDeviceKeyModulas(String newDeviceKeyModulas) {
        this.newDeviceKeyModulas = newDeviceKeyModulas;
    }

    public void setNewDeviceKeyPublicExponent(String newDeviceKeyPublicExponent) {
        this.newDeviceKeyPublicExponent = newDeviceKeyPublicExponent;
    }

    public void setOneTimeToken(String oneTimeToken) {
        this.oneTimeToken = oneTimeToken;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }
}
