/*
 * Mutable holder for the device key data nested inside TokenRotationServerResponse: eighteen
 * String fields and one ServerResponseErrors object, each with a getter and setter that pass the
 * value through unchanged. Each key appears as a pair of fields, a ...KeyModulas and a
 * ...KeyPublicExponent, and nothing here ties the two halves together, so updating one without the
 * other leaves a mismatched pair. The outcome is carried by status, errorMessage and errors, which
 * the class does not reconcile.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.ServerResponseErrors;

public class TRDeviceResponseData {

    private String deviceCode;
    /**
     * Starts the uidaiPreProd group (exponent, Modulas, CI), which sits beside the uidai group
     * below; both sets are stored side by side and the choice between them is left to callers.
     */
    private String uidaiPreProdKeyPublicExponent;
    private String uidaiPreProdKeyModulas;
    private String uidaiPreProdCI;
    /**
     * Paired with newDeviceKeyPublicExponent on the next line; set both when replacing this key.
     */
    private String newDeviceKeyModulas;
    private String newDeviceKeyPublicExponent;
    /**
     * Plain text with no check here; whether it matches an earlier request is decided outside this
     * class.
     */
    private String nonce;
    private String txnId;
    private String signedDeviceCert;
    private String uidaiKeyPublicExponent;
    private String uidaiCert;
    private String uidaiKeyModulas;
    private String uidaiCI;
    private String timestamp;
    /**
     * Stored as received; not verified here.
     */
    private String signature;
    private String modelId;
    /**
     * Free-form String with no allowed values enforced, so callers compare it as text.
     */
    private String status;
    private String errorMessage;
    /**
     * Nested error object kept apart from errorMessage and status; any mix of the three may be
     * set.
     */
    private ServerResponseErrors errors;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ServerResponseErrors getErrors() {
        return errors;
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

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignedDeviceCert() {
        return signedDeviceCert;
    }

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTxnId() {
        return txnId;
    }

    public String getUidaiCI() {
        return uidaiCI;
    }

    public String getUidaiCert() {
        return uidaiCert;
    }

    public String getUidaiKeyModulas() {
        return uidaiKeyModulas;
    }

    public String getUidaiKeyPublicExponent() {
        return uidaiKeyPublicExponent;
    }

    public String getUidaiPreProdCI() {
        return uidaiPreProdCI;
    }

    public String getUidaiPreProdKeyModulas() {
        return uidaiPreProdKeyModulas;
    }

    public String getUidaiPreProdKeyPublicExponent() {
        return uidaiPreProdKeyPublicExponent;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrors(ServerResponseErrors errors) {
        this.errors = errors;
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

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignedDeviceCert(String signedDeviceCert) {
        this.signedDeviceCert = signedDeviceCert;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setUidaiCI(String uidaiCI) {
        this.uidaiCI = uidaiCI;
    }

    public void setUidaiCert(String uidaiCert) {
        this.uidaiCert = uidaiCert;
    }

    public void setUidaiKeyModulas(String uidaiKeyModulas) {
        this.uidaiKeyModulas = uidaiKeyModulas;
    }

    public void setUidaiKeyPublicExponent(String uidaiKeyPublicExponent) {
        this.uidaiKeyPublicExponent = uidaiKeyPublicExponent;
    }

    public void setUidaiPreProdCI(String uidaiPreProdCI) {
        this.uidaiPreProdCI = uidaiPreProdCI;
    }

    public void setUidaiPreProdKeyModulas(String uidaiPreProdKeyModulas) {
        this.uidaiPreProdKeyModulas = uidaiPreProdKeyModulas;
    }

    public void setUidaiPreProdKeyPublicExponent(String uidaiPreProdKeyPublicExponent) {
        this.uidaiPreProdKeyPublicExponent = uidaiPreProdKeyPublicExponent;
    }
}
