/*
 * Turns the renewal command into a notice for the base class to log, naming the expiry when the
 * command data carries deviceExpiry and a generic notice otherwise.
 */
package com.soldevia.rdm.security.core.telemetry.device;

import com.soldevia.rdm.security.impl.SecurityUtils;

import java.util.Map;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;

/**
 * Desktop _RDM_RenewDeviceSubscription: tells the host when the subscription expires.
 */
public class RenewDeviceSubscriptionCommandExecutor extends HostNoticeExecutor {

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        Map<String, Object> commandDataJSON = commandDetails.getCommandDataJSON();
        if (commandDataJSON != null && commandDataJSON.containsKey("deviceExpiry")) {
            // The value is read as text and parsed as milliseconds, so a number sent as a string
            // works. A value that is not a number throws NumberFormatException, which the base
            // class records as the error.
            long expiryInMillis = Long.valueOf(String.valueOf(commandDataJSON.get("deviceExpiry")));
            return "Device subscription will expire : " + SecurityUtils.formatIsoTimestamp(expiryInMillis);
        }
        return "Device subscription will expire soon";
    }
}
