/*
 * Handles a command announcing a service upgrade. The command data is parsed as JSON into a
 * private holder for a download URL and an upgrade version. Both values are then sent to the app
 * as extras on a local broadcast. JSON fields other than these two are ignored. Any parse or
 * broadcast failure is caught, and its message is stored in the completion detail. The completion
 * is recorded afterwards in every case.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.crypto.settings.SettingsCipher;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ServiceUpgradeCommandExecutor implements CommandExecutor {

    /**
     * Receivers listen for this action and read DOWNLOAD_URL and UPGRADE_VERSION as String extras.
     */
    private static final String INTENT_NAME = "SERVICE_UPGRADE_INTENT";
    private static final String INTENT_DOWNLOAD_URL = "DOWNLOAD_URL";
    private static final String INTENT_UPGRADE_VERSION = "UPGRADE_VERSION";
    private SettingsCipher settingsCipher;

    public ServiceUpgradeCommandExecutor() {
        this.settingsCipher = new SettingsCipher();
    }

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {
        SecurityUtils.logInfo("Service Upgrade Command Executor.");
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Application application = AppContext.getApplication();
            Context applicationContext = application.getApplicationContext();
            // Expected to be JSON text; text that does not parse makes readValue throw, and
            // nothing is broadcast.
            String commandData = commandDetails.getCommandData();
            SecurityUtils.logInfo("Decrypted CommandData::" + commandData);
            ObjectMapper objectMapper = new ObjectMapper();
            // Without this, any extra field in the JSON would make readValue throw, and the
            // broadcast would not be sent.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // A field absent from the JSON leaves its getter returning null, which is still put as
            // an extra; for example {"downloadUrl":"u","upgradeVersion":"2"} yields extras "u" and
            // "2".
            CommandData data = objectMapper.readValue(commandData, CommandData.class);

            Intent intent = new Intent(INTENT_NAME);
            intent.putExtra(INTENT_DOWNLOAD_URL, data.getDownloadUrl());
            intent.putExtra(INTENT_UPGRADE_VERSION, data.getUpgradeVersion());
            // Only receivers in this process get the broadcast; if none is registered it is
            // dropped with no error recorded.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            SecurityUtils.logInfo("Message Broadcasted for Service Upgrade.");
        } catch (Throwable e) {
            SecurityUtils.logInfo("Error Executing Service Upgrade Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        // Outside the try, so parse failures are reported with their message rather than skipping
        // the completion event.
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }

    /**
     * Plain bean that Jackson fills through the no-argument constructor and the setters; both
     * values stay Strings, matching the extras they become.
     */
    private static class CommandData {
        private String downloadUrl;
        private String upgradeVersion;

        /**
         * Lets Jackson create the holder before it calls the setters for the fields found in the
         * JSON.
         */
        public CommandData() {

        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpgradeVersion() {
            return upgradeVersion;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setUpgradeVersion(String upgradeVersion) {
            this.upgradeVersion = upgradeVersion;
        }
    }
}
