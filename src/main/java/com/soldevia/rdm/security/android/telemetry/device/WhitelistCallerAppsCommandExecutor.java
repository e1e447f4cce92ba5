/*
 * Handles a command that stores whitelisted caller apps for the client. It derives the local
 * device code from the client id and serial number. When the command carries data, it decrypts
 * that data with the command's session key and timestamp. The result is saved only if the local
 * device code equals the one sent in the command and the decrypted text is non-empty after
 * trimming. Errors are caught, and a completion event is recorded for the command afterwards.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import app.crypto.api.CommandExecutor;
import app.crypto.settings.SettingsCipher;
import app.security.android.WhitelistedCallerAppStore;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

public class WhitelistCallerAppsCommandExecutor implements CommandExecutor {

    /**
     * Created once per executor and used twice per command: to derive the device code and to
     * decrypt the payload.
     */
    private SettingsCipher settingsCipher;

    public WhitelistCallerAppsCommandExecutor() {
        this.settingsCipher = new SettingsCipher();
    }

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {
        SecurityUtils.logInfo("WhitelistCallerApps command executor called");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            String deviceCode = settingsCipher.getDeviceCode(clientId, serialNumber);
            String commandData = commandDetails.getCommandData();
            String commandEncSessionKey = commandDetails.getEncSessionKey();
            String commandTimeStamp = commandDetails.getTimestamp();

            // Starts empty so a command with no data skips decryption and then fails the length
            // check below, leaving the store untouched.
            String whiteListedApp = "";

            if (SecurityUtils.trimmedLength(commandData) != 0) {
                whiteListedApp = settingsCipher.decryptPayload(commandData, commandEncSessionKey, commandTimeStamp, clientId, serialNumber);
            }
            // Both conditions must hold; a command for another device code or with a blank payload
            // is skipped quietly, with no error message set.
            if (deviceCode.equals(commandDetails.getDeviceCode()) && SecurityUtils.trimmedLength(whiteListedApp) != 0) {
                WhitelistedCallerAppStore whitelistedCallerAppStore = new WhitelistedCallerAppStore(clientId);
                whitelistedCallerAppStore.saveWhitelistedCallerApps(deviceCode, whiteListedApp);
            }
        } catch (Throwable e) {
            // Any Throwable is reduced to its message here, so control always reaches the
            // completion recording below.
            SecurityUtils.logInfo("Error Executing WhitelistCallerApps Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        // Outside the try, so completion is recorded whether the command was applied, skipped or
        // failed.
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }
}
