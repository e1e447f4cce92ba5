/*
 * Mutable result bean; status is free text.
 */
package com.soldevia.rdm.security.models;

/**
 * Result of a key rotation: status and the errors object the server sent, if any.
 */
public class KeyRotationResponse {
    private String status;
    /**
     * Null when the reply carried no errors object; ServerResponseErrors has no members, so only
     * its presence can be tested.
     */
    private ServerResponseErrors errors;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ServerResponseErrors getErrors() {
        return errors;
    }

    public void setErrors(ServerResponseErrors errors) {
        this.errors = errors;
    }
}
