/*
 * Fixed SafetyNet failure codes from 1001 to 1005. Each constant pairs a numeric code with a
 * display message, which the two getters return.
 */
package com.soldevia.rdm.security.impl;

public enum SafetyNetErrorCode {
    SAFETY_NET_UNKNOWN_ERROR(1001, "Unknown Error"),
    SAFETY_NET_UNSUPPORTED(1002, "SafetyNet is not supported"),
    SAFETY_NET_API_KEY_NOT_FOUND(1003, "SafetyNet API Key not found"),
    SAFETY_NET_NONCE_NOT_FOUND(1004, "SafetyNet nonce not found"),
    SAFETY_NET_CLIENT_FAILURE(1005, "SafetyNet client failure");


    SafetyNetErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
    }

    private final int errorCode;
    private final String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
