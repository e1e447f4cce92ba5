/*
 * Rotates a client's keys in response to a server command. The device code stored for this client
 * and serial is compared with the code the command carries. Only when they match is a
 * KeyRotationManager configured from the command and told to rotate. Non-blank command data is
 * decrypted and logged before the check. Any Throwable is stored as the completion's error and
 * triggers a failure broadcast, unless the certificate is still valid. Completion is recorded last
 * in all cases where the catch handling itself returns normally.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.settings.SettingsCipher;
import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;
import app.crypto.error.CryptoException;
import app.crypto.service.KeyRotationService;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.KeyRotationManager;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;

/**
 * {@link CommandExecutor} which rotates the keys for a client.
 */
public class RotateKeyCommandExecutor implements CommandExecutor {
	/**
	 * Action and extra key of the broadcast sent when rotation fails and the certificate is no
	 * longer valid.
	 */
	private static final String INTENT_NAME = "KEY_ROTATE_FAILED_MC_EXPIRED_INTENT";
	private static final String INTENT_MESSAGE = "KEY_ROTATE_FAILED_MC_EXPIRED_MESSAGE";
	/**
	 * Supplies both the stored device code and the payload decryption used below.
	 */
	private SettingsCipher settingsCipher = new SettingsCipher();

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(final CommandDetails commandDetails,
			final String clientId, String serialNumber, String hostId,
			int readTimeout, String rdsId) {
		SecurityUtils.logInfo("Rotate Key Command Executor - Started.");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		final CommandCompletedEventRecorder cecr = new CommandCompletedEventRecorder();

		try {
			// This lookup runs before decryption, so a failure here skips the rest of the try.
			String deviceCode = settingsCipher.getDeviceCode(clientId,
					serialNumber);

			String plainCommandData = "";
			String commandData = commandDetails.getCommandData();
			String encSessionKey = commandDetails.getEncSessionKey();
			String commandTimestamp = commandDetails.getTimestamp();

			// Blank command data is not decrypted, and plainCommandData stays the empty string.
			if (SecurityUtils.trimmedLength(commandData) != 0) {
				plainCommandData = settingsCipher.decryptPayload(commandData,
						encSessionKey, commandTimestamp, clientId,
						serialNumber);
			}
			SecurityUtils.logInfo("Decrypted CommandData::" + plainCommandData);

			// A null deviceCode would throw here. The catch then treats it like any other failure.
			if (deviceCode.equals(commandDetails.getDeviceCode())) {
				// A new manager is built for each command and bound to this client id.
				KeyRotationService keyRotationService = new KeyRotationManager(
						clientId);
				keyRotationService.setEnvironment(commandDetails.getEnvironment());
				keyRotationService.setReadTimeout(readTimeout);
				// The command's RD service version and the rdsId go into the rdsId-rdsVersion
				// request header.
				keyRotationService.setRdsVersion(commandDetails.getRdServiceVersion());
				keyRotationService.setRdsId(rdsId);

				final KeyRotationRequestParams params = new KeyRotationRequestParams();
				params.setModelId(commandDetails.getModelId());
				params.setSerialNo(serialNumber);
				params.setHostId(hostId);
				// Any failure thrown from here reaches the catch below and is recorded as the
				// command's error.
				keyRotationService.rotateKeys(params);

				SecurityUtils.logInfo("Completed Key Rotation thru Telemetry.");
			}

		} catch (Throwable e) {
			SecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
			ced.setErrorMessage(e.getMessage());
			// The error message is set before the broadcast is attempted, so it is recorded even
			// if notification does nothing.
			notifyKeyRotationFailureBroadCast(clientId, serialNumber);
		}
		cecr.recordCompletion(clientId, commandDetails, ced);
	}

	/**
	 * Broadcasts the key rotation failure unless the certificate is still
	 * valid.
	 */
	private void notifyKeyRotationFailureBroadCast(String clientId,
			String serialNumber) {
		try {

			// A still-valid certificate suppresses the notice, so the broadcast only goes out when
			// the certificate check returns false.
			if (SecurityUtils.isCertificateValidFor(clientId, serialNumber)) {
				return;
			}

			Application application = AppContext.getApplication();
			Intent intent = new Intent(INTENT_NAME);
			intent.putExtra(INTENT_MESSAGE,
					"KeyRotation failed but mc certificate is expired.");
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);
		} catch (CryptoException e) {
			// Only CryptoException is handled here. Any other exception leaves this method, and
			// when called from the catch in executeCommand it also skips recordCompletion.
			SecurityUtils.logInfo(e.getMessage());
		}
	}
}
