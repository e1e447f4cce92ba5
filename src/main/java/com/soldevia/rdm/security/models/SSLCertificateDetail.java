/*
 * Mutable bean for a signed trust document; nothing is decoded or verified in this class.
 */
package com.soldevia.rdm.security.models;

/**
 * Signed SSL trust document: Base64 of the PEM text, the server signature over it and its version.
 */
public class SSLCertificateDetail {
    /**
     * The PEM is Base64-encoded once more, so decoding this gives PEM text, not DER.
     */
    private String encodedSSLCertPEM;
    private String signature;
    /**
     * Primitive int, so it reads 0 when not set.
     */
    private int version;

    public String getEncodedSSLCertPEM() {
        return encodedSSLCertPEM;
    }

    public void setEncodedSSLCertPEM(String encodedSSLCertPEM) {
        this.encodedSSLCertPEM = encodedSSLCertPEM;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
