/*
 * Answers the HostNoticeExecutor hook with one constant host-removal message.
 */
package com.soldevia.rdm.security.core.telemetry.host;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_InformHostRemoval: tells the host it was removed.
 */
public class InformHostRemovalCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        // The message is fixed text; the command's data, ids and timeout play no part in it.
        return "Host is removed.";
    }
}
