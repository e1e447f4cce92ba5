/*
 * Mutable bean holding a certificate with a signature; neither is decoded or verified here.
 */
package com.soldevia.rdm.security.models;

/**
 * Signed pre-production UIDAI certificate (Base64 DER) kept in "pre-prodUidaiCert".
 */
public class UidaiPreprodCertData {
    /**
     * Base64 DER, not the Base64 PEM that SSLCertificateDetail holds.
     */
    private String certificate;
    private String signature;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
