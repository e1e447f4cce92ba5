/*
 * Tells the app through a local broadcast that the device has been deregistered and must be
 * registered again, then records the command as completed. Sending the broadcast is the only work
 * inside the try. A Throwable from it becomes the completion's error message, and the completion
 * is still recorded.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.settings.SettingsCipher;
import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * {@link CommandExecutor} which handles the re-registration of a device for a customer.
 */
public class ReRegisterCommandExecutor implements CommandExecutor {

	/**
	 * Receivers match on this action and read the user-facing text under this extra key.
	 */
	private static final String INTENT_MESSAGE = "RE_REGISTER_MESSAGE";
	private static final String INTENT_NAME = "RE_REGISTER_INTENT";

	private SettingsCipher settingsCipher = new SettingsCipher();

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(final CommandDetails commandDetails,
			final String clientId, String serialNumber, String hostId,
			int readTimeout, String rdsId) {

		SecurityUtils.logInfo("Re-Registration Command Executor.");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		// The recorder is created before the try and used once at the end, whichever path is
		// taken.
		final CommandCompletedEventRecorder cecr = new CommandCompletedEventRecorder();

		try {

			// The application context is what LocalBroadcastManager.getInstance needs to reach
			// in-app receivers.
			Application application = AppContext.getApplication();
			Intent intent = new Intent(INTENT_NAME);
			intent.putExtra(INTENT_MESSAGE, "Your device has been deregistered. Please Re-register the device.");
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);
		} catch (Throwable e) {
			SecurityUtils.logInfo("Error Executing Re-Register Command:"
					+ e.getMessage());
			// A Throwable without a message leaves the error message null.
			ced.setErrorMessage(e.getMessage());
		}

		cecr.recordCompletion(clientId, commandDetails, ced);
	}

}
