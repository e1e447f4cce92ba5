/*
 * Handles the key-rotation command. It reads this device's code for the client and serial, and
 * logs the decrypted command data when there is any. It rotates the keys only when that code
 * equals the command's device code. It returns null, so the base class logs no notice. Any
 * exception is rethrown after an extra log line when the certificate is no longer valid, so the
 * base class records the error either way.
 */
package com.soldevia.rdm.security.core.telemetry.device;

import app.crypto.service.KeyRotationService;
import app.crypto.settings.SettingsCipher;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.telemetry.HostNoticeExecutor;
import com.soldevia.rdm.security.impl.KeyRotationManager;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;

/**
 * Desktop _RDM_RotateKey: rotates the device key when the command's device code is this device's.
 * A failure is reported to the host only when the device certificate is no longer valid.
 */
public class RotateKeyCommandExecutor extends HostNoticeExecutor {
    /**
     * One cipher per executor is used both to read the device code and to decrypt the command
     * data.
     */
    private SettingsCipher settingsCipher = new SettingsCipher();

    @Override
    protected String execute(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                             int readTimeout, String rdsId) throws Exception {
        try {
            String deviceCode = settingsCipher.getDeviceCode(clientId, serialNumber);
            // The command data is decrypted only to be logged, and blank or missing data skips the
            // step.
            if (SecurityUtils.trimmedLength(commandDetails.getCommandData()) != 0) {
                SecurityUtils.logInfo("Decrypted CommandData::" + settingsCipher.decryptPayload(commandDetails.getCommandData(),
                        commandDetails.getEncSessionKey(), commandDetails.getTimestamp(), clientId, serialNumber));
            }
            // When the codes differ nothing is rotated, and the command still completes with no
            // error.
            if (deviceCode.equals(commandDetails.getDeviceCode())) {
                KeyRotationService keyRotationService = new KeyRotationManager(clientId);
                // The environment, version and model come from the command, while the timeout,
                // rdsId, serial and host id come from the caller.
                keyRotationService.setEnvironment(commandDetails.getEnvironment());
                keyRotationService.setReadTimeout(readTimeout);
                keyRotationService.setRdsVersion(commandDetails.getRdServiceVersion());
                keyRotationService.setRdsId(rdsId);
                KeyRotationRequestParams params = new KeyRotationRequestParams();
                params.setModelId(commandDetails.getModelId());
                params.setSerialNo(serialNumber);
                params.setHostId(hostId);
                keyRotationService.rotateKeys(params);
                SecurityUtils.logInfo("Completed Key Rotation thru Telemetry.");
            }
            return null;
        } catch (Exception e) {
            // The certificate check adds only a log line, and the exception is rethrown whether
            // the certificate is valid or not.
            if (!SecurityUtils.isCertificateValidFor(clientId, serialNumber)) {
                SecurityUtils.logInfo("KeyRotation failed but mc certificate is expired.");
            }
            throw e;
        }
    }
}
