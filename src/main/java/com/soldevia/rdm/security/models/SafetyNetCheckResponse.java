/*
 * Mutable bean for one attestation outcome; strings start null and the code starts at 0.
 */
package com.soldevia.rdm.security.models;

/**
 * Outcome of a SafetyNet attestation: the JWS on success, else an error code
 * (SafetyNetErrorCode, or 2000 plus the Play services code) and its message.
 */
public class SafetyNetCheckResponse {
    private String jwsResult;
    /**
     * Worked value: Play services code 7 gives 2000 + 7 = 2007.
     */
    private int errorCode;
    private String errorMessage;

    public String getJwsResult() {
        return jwsResult;
    }

    public void setJwsResult(String jwsResult) {
        this.jwsResult = jwsResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
