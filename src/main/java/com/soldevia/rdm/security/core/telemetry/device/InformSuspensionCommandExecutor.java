/*
 * Handles the suspension command by storing a suspension for the client and the command's serial
 * number, then returns the notice for the base class to log. If storing throws, the notice is
 * skipped and the error goes into the completion record.
 */
package com.soldevia.rdm.security.core.telemetry.device;

import com.soldevia.rdm.security.impl.SuspendedDeviceStore;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_InformSuspension: stores the suspension, then tells the host.
 */
public class InformSuspensionCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        // The serial comes from commandDetails, not from the serialNumber argument.
        new SuspendedDeviceStore().suspendDevice(clientId, commandDetails.getSerialNo());
        return "Device is suspended.";
    }
}
