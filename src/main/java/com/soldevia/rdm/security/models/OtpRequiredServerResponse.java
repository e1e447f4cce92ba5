/*
 * Mutable bean for the token-requisite reply; both fields stay null when they are absent.
 */
package com.soldevia.rdm.security.models;

/**
 * Reply of the token-requisite request: "true"/"false" as text and an optional SafetyNet nonce.
 */
public class OtpRequiredServerResponse {
    /**
     * A String, not a boolean, so callers must compare text; any value the server sends is kept
     * unchanged.
     */
    private String isTokenRequired;
    private String safetyNetNonce;

    public String getIsTokenRequired() {
        return isTokenRequired;
    }

    public void setIsTokenRequired(String isTokenRequired) {
        this.isTokenRequired = isTokenRequired;
    }

    public String getSafetyNetNonce() {
        return safetyNetNonce;
    }

    public void setSafetyNetNonce(String safetyNetNonce) {
        this.safetyNetNonce = safetyNetNonce;
    }
}
