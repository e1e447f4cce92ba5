/*
 * Hands the server's command data to the host unchanged through the HostNoticeExecutor hook.
 */
package com.soldevia.rdm.security.core.telemetry.host;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_DisplayToUser: passes the command data on to the host.
 */
public class DisplayToUserCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        // Nothing is parsed or checked here, so null command data comes back as null; the ids and
        // timeout are unused.
        return commandDetails.getCommandData();
    }
}
