/*
 * One constant marks a local clock that is out of sync. isSyncRequired returns true, and
 * getErrorMessage gives the text shown to the user.
 */
package com.soldevia.rdm.security.impl;

public enum TimeSyncErrorCode {

    _RDM_SyncDateTime("_RDM_SyncDateTime", true, "Your system date time is out of sync. Please synchronize your time.");

    private final boolean syncRequired;
    private final String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSyncRequired() {
        return syncRequired;
    }

    TimeSyncErrorCode(String errorCode, boolean syncRequired, String errorMsg) {
        this.syncRequired = syncRequired;
        this.errorMessage = errorMsg;
    }
}
