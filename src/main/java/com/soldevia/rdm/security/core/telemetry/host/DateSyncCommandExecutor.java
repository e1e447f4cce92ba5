/*
 * Answers the HostNoticeExecutor hook with one constant notice text about a clock mismatch between
 * host and server.
 */
package com.soldevia.rdm.security.core.telemetry.host;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_SyncDateTime: tells the host that its clock is out of sync.
 */
public class DateSyncCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        // The text is fixed: the command data, ids, timeout and rdsId never change it.
        return "Client(Host) and server time is not sync.";
    }
}
