/*
 * Handles a command whose data is text meant for the user. It reads the command data as given and
 * puts it as an extra on a local broadcast. Showing the text is left to whatever receiver in the
 * app listens for the action. Failures are caught and their message is attached to the completion
 * detail, and completion is recorded afterwards in every case.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.crypto.settings.SettingsCipher;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Broadcasts the command data as a message to be displayed to the user.
 */

public class DisplayToUserCommandExecutor implements CommandExecutor {

    /**
     * Receivers register for this action and read the text under the USER_MESSAGE extra key.
     */
    private static final String INTENT_NAME = "DISPLAY_TO_USER_INTENT";
    private static final String INTENT_MESSAGE = "USER_MESSAGE";
    private SettingsCipher settingsCipher;

    public DisplayToUserCommandExecutor() {
        this.settingsCipher = new SettingsCipher();
    }

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {
        SecurityUtils.logInfo("Display To User Command Executor.");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            // The data string is forwarded unchanged, with no parsing or length check, so an empty
            // string is broadcast as is.
            String commandData = commandDetails.getCommandData();
            SecurityUtils.logInfo("Decrypted CommandData::" + commandData);

            Application application = AppContext.getApplication();
            Intent intent = new Intent(INTENT_NAME);
            intent.putExtra(INTENT_MESSAGE, commandData);
            // If no receiver is registered for the action the broadcast is dropped, and the
            // command still completes without an error message.
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

        } catch (Throwable e) {
            SecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        // Recorded after the try, so a failed broadcast is still reported, carrying the caught
        // message.
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }
}
