/*
 * A one-field mutable holder; the nonce is kept as Base64 text and is not decoded here.
 */
package com.soldevia.rdm.security.models;

/**
 * Decrypted data of _RDM_RotateKeyWithSafetyNetCheck: the Base64 SafetyNet nonce.
 */
public class KeyRotationWithSafetyNet {
    private String safetyNetNonce;

    public String getSafetyNetNonce() {
        return safetyNetNonce;
    }

    public void setSafetyNetNonce(String safetyNetNonce) {
        this.safetyNetNonce = safetyNetNonce;
    }
}
