/*
 * Does no work of its own: it only returns the re-registration notice, which the base class logs
 * before it records the completion with no error.
 */
package com.soldevia.rdm.security.core.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_Reregister: tells the host to register the device again.
 */
public class ReRegisterCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        return "Device needs re-registration.";
    }
}
