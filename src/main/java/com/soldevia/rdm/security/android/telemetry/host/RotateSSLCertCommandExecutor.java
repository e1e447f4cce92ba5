/*
 * Handles a command that rotates the SSL certificate when a newer version is announced. It reads
 * upgradeVersion from the command's JSON data and compares it with the version stored for the
 * client. Only when the announced version is higher does SslCertificateManager, built for the
 * command's environment, download a certificate. A missing key or any other failure is caught, and
 * its message is stored in the completion detail. Completion is recorded in all cases.
 */
package com.soldevia.rdm.security.android.telemetry.host;

import app.crypto.api.CommandExecutor;
import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.impl.SslCertificateManager;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

public class RotateSSLCertCommandExecutor implements CommandExecutor {

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId, int readTimeout, String rdsId) {

        SecurityUtils.logInfo("Certificate Rotate Command Executor started.");

        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            Map commandData = commandDetails.getCommandDataJSON();

            // A missing key throws, so the error path records this message instead of going on
            // with no version.
            if (!commandData.containsKey("upgradeVersion")) {
                throw new CryptoException("_RDM_RotateSSLCert command data cannot be null");
            }

            // The cast expects an Integer from the parsed JSON; a value of another type throws
            // ClassCastException, and a null value throws on unboxing, both caught below.
            int upgradeVersion = (Integer) commandData.get("upgradeVersion");
            int currentVersion = SecurityUtils.getSslCertVersion(clientId);

            SslCertificateManager sslCertificateManager = new SslCertificateManager(commandDetails.getEnvironment());

            // Strictly greater: announced 4 against current 3 downloads, with the second argument
            // true, while 3 against 3 downloads nothing.
            if (upgradeVersion > currentVersion) {
                sslCertificateManager.downloadCertificate(clientId, true);
            }

            // Reached also when no download happened, because an equal or lower version falls
            // through here.
            SecurityUtils.logInfo("SSL Certificate Rotated successfully");
        } catch (Throwable e) {
            SecurityUtils.logInfo("Error Executing SSLCertificateRotated Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandCompletedEventRecorder commandCompletedEventRecorder = new CommandCompletedEventRecorder();
        commandCompletedEventRecorder.recordCompletion(clientId, commandDetails, commandCompletedEventDetail);
    }
}
