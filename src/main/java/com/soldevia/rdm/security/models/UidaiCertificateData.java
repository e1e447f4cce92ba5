/*
 * Plain mutable holder of certificate-related values, all stored as strings with one setter and
 * one getter each and no logic. Nothing is validated, decoded or derived. Getters return exactly
 * what was last set, or null if the field was never set.
 */
package com.soldevia.rdm.security.models;

public class UidaiCertificateData {

    private String certIdentifier;
    private String deviceCode;
    private String environment;
    private String exponent;
    /**
     * Modulus and exponent are kept as text, and no encoding or numeric range is checked here.
     */
    private String modulus;
    /**
     * Nonce, txnId and timestamp are stored independently, and nothing here ties them together or
     * checks freshness.
     */
    private String nonce;
    private String preProdCI;
    /**
     * The preProd values form a second, separate set of key fields alongside modulus and exponent.
     * Setting one set leaves the other unchanged.
     */
    private String preProdKeyModulas;
    private String preProdKeyPublicExponent;
    /**
     * Signature and signedDeviceCert are opaque strings here, and no verification happens in this
     * class.
     */
    private String signature;
    private String signedDeviceCert;
    /**
     * Status and environment are free text with no fixed set of allowed values enforced.
     */
    private String status;
    private String timestamp;
    private String txnId;

    public void setCertIdentifier(String certIdentifier) {
        this.certIdentifier = certIdentifier;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPreProdCI(String preProdCI) {
        this.preProdCI = preProdCI;
    }

    public void setPreProdKeyModulas(String preProdKeyModulas) {
        this.preProdKeyModulas = preProdKeyModulas;
    }

    public void setPreProdKeyPublicExponent(String preProdKeyPublicExponent) {
        this.preProdKeyPublicExponent = preProdKeyPublicExponent;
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

    public String getCertIdentifier() {
        return this.certIdentifier;
    }

    public String getDeviceCode() {
        return this.deviceCode;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public String getExponent() {
        return this.exponent;
    }

    public String getModulus() {
        return this.modulus;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getPreProdCI() {
        return this.preProdCI;
    }

    public String getPreProdKeyModulas() {
        return this.preProdKeyModulas;
    }

    public String getPreProdKeyPublicExponent() {
        return this.preProdKeyPublicExponent;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSignedDeviceCert() {
        return this.signedDeviceCert;
    }

    public String getStatus() {
        return this.status;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getTxnId() {
        return this.txnId;
    }
}
