/*
 * Handles the destroy device key command by logging the call and recording the command as
 * completed. A completion detail carrying the command id is passed to a new
 * CommandCompletedEventRecorder, together with the client id and the command details. No error
 * message is set anywhere in this method.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import app.crypto.settings.SettingsCipher;
import app.crypto.api.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * {@link CommandExecutor} for the destroy device key command; it only reports
 * the command as completed.
 */
public class DestroyDeviceKeyCommandExecutor implements CommandExecutor {

	private SettingsCipher settingsCipher = new SettingsCipher();

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(final CommandDetails commandDetails,
			final String clientId, String serialNumber, String hostId,
			int readTimeout, String rdsId) {

		SecurityUtils.logInfo("Destroy Device Key Command Executor.");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		// The command id is the only field set, so the recorded event names this command and
		// carries no error.
		ced.setCommandId(commandDetails.getCommandId());
		final CommandCompletedEventRecorder cecr = new CommandCompletedEventRecorder();

		// Nothing before this call sets an error, so the completion is reported as a success.
		cecr.recordCompletion(clientId, commandDetails, ced);
	}
}
