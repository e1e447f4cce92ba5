/*
 * A single-constant enum of deregistration reasons: each constant carries a terminal flag and a
 * description, and the first constructor argument is not kept in any field.
 */
package com.soldevia.rdm.security.impl;

public enum DeregisterReason {

    /**
     * Deregister Reason on re-registration
     */
    _RDM_Reregister("_RDM_Reregister", false, "Device is deregistered");

    private final boolean terminal;
    private final String message;

    private DeregisterReason(String reason, boolean terminal, String message) {
        this.terminal = terminal;
        this.message = message;
    }

    public String getDescription() {
        return message;
    }

    public boolean isTerminal() {
        return terminal;
    }
}
