/*
 * Handles a command that passes its data to the app for a safety net check. It forwards the
 * command data unchanged as the extra of a local broadcast, and a receiver in the app does the
 * check. Failures while building or sending the intent are caught, and their message is stored in
 * the completion detail. Completion is recorded afterwards, so the command is acknowledged once
 * the data is handed off, not after any check has run.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/*
 * Broadcasts the command data to the host for its safety net check.
 */
public class SafetyNetCheckCommandExecutor implements CommandExecutor {

    /**
     * Receivers listen for this action and read the data under the generic MESSAGE key.
     */
    private static final String INTENT_NAME = "SAFETY_NET_CHECK_INTENT";
    private static final String INTENT_MESSAGE = "MESSAGE";

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {
        SecurityUtils.logInfo("Safety Net Check Command Executor.");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Application application = AppContext.getApplication();
            Context applicationContext = application.getApplicationContext();
            // Taken as a raw string with no parsing, so its format is only interpreted by the
            // receiver.
            String commandData = commandDetails.getCommandData();
            SecurityUtils.logInfo("CommandData::" + commandData);
            Intent intent = new Intent(INTENT_NAME);
            intent.putExtra(INTENT_MESSAGE, commandData);
            // Delivery is local to this process; with no registered receiver the broadcast is
            // dropped and no error is set.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            SecurityUtils.logInfo("Message Broadcasted for Safety Net Check.");
        } catch (Throwable e) {
            SecurityUtils.logInfo("Error Executing Safety Net Check Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        // Always reached, so the command completes whether or not the broadcast went out.
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }

}
