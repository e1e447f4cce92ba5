/*
 * Handles a command telling the app that its host has been removed. It sends a local broadcast
 * with a fixed text message under a known action and extra key. Any failure is caught, and its
 * message goes into the completion detail. A completion event for the command is recorded
 * afterwards in every case.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/*
 * Informs the Host(App/Service) through a local broadcast that it has been removed.
 */
public class InformHostRemovalCommandExecutor implements CommandExecutor {

    /**
     * Action receivers must register for; the text arrives under the INFORM_HOST_REMOVAL_MESSAGE
     * extra.
     */
    private static final String INTENT_NAME = "INFORM_HOST_REMOVAL_INTENT";
    private static final String INTENT_MESSAGE = "INFORM_HOST_REMOVAL_MESSAGE";

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {
        SecurityUtils.logInfo("Inform Host Removal command executor called");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Application application = AppContext.getApplication();
            Intent intent = new Intent(INTENT_NAME);
            intent.putExtra(INTENT_MESSAGE, "Host is removed.");
            // Only receivers in this process see the broadcast, and none of the command's data is
            // included.
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

        } catch (Throwable e) {
            SecurityUtils.logInfo("Error Executing Inform host removal Command : " + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        // Runs after the try, so the removal notice is acknowledged even when broadcasting throws.
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }
}
