/*
 * Mutable bean pairing a command id with its outcome; both fields start null.
 */
package com.soldevia.rdm.security.models;

/**
 * Result of one server command, sent as the data of an _RDM_CommandCompleted event.
 * The error message stays null when the command succeeded.
 */
public class CommandCompletedEventDetail {
    /**
     * Ties the result back to the command the server issued.
     */
    private String commandId;
    private String errorMessage;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
