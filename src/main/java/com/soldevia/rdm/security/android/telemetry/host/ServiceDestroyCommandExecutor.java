/*
 * Acknowledges the service destroy command without doing anything else. It builds a completion
 * detail holding only the command id and records it, so the command always completes with no error
 * message. No try block surrounds the recording, so an exception thrown while recording reaches
 * the caller.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import app.crypto.api.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Acknowledges the service destroy command by recording its completion.
 */
public class ServiceDestroyCommandExecutor implements CommandExecutor {


    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {

        SecurityUtils.logInfo("Service Destroy Command Executor.");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }
}
