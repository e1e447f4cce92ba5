/*
 * Handles the removal command by deleting the key entry for the client and for the command's own
 * serial number through the registry's certificate helper, then returns the notice for the base
 * class to log. If the deletion throws, the notice is skipped and the error goes into the
 * completion record.
 */
package com.soldevia.rdm.security.core.telemetry.device;

import app.rdm.dispatch.ExecutorRegistry;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_InformDeviceRemoval: deletes the device key, then tells the host.
 */
public class InformDeviceRemovalCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        // The serial comes from commandDetails, not from the serialNumber argument.
        ExecutorRegistry.getCertificateHelper().deleteKeyEntry(clientId, commandDetails.getSerialNo());
        return "Device is removed.";
    }
}
