package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.rdm.dispatch.ExecutorRegistry;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * {@link CommandExecutor} which handles the device removal for a customer.
 */
public class InformDeviceRemovalCommandExecutor implements CommandExecutor {

	private static final String INTENT_MESSAGE = "INFORM_DEVICE_REMOVAL_MESSAGE";
	private static final String INTENT_NAME = "INFORM_DEVICE_REMOVAL_INTENT";

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(CommandDetails commandDetails, String clientId,
			String serialNumber, String hostId, int readTimeout,
			String rdsId) {
		SecurityUtils.logInfo("Inform Device Removal command executor called");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		// Any Throwable, including Errors, is caught so that completion is still recorded below.
		// If deleteKeyEntry throws, the removal broadcast is never sent.
		try {
			// The serial number comes from commandDetails, not from the serialNumber parameter.
			ExecutorRegistry.getCertificateHelper().deleteKeyEntry(clientId,
					commandDetails.getSerialNo());
			Application application = AppContext.getApplication();
			Intent intent = new Intent(INTENT_NAME);
			intent.putExtra(INTENT_MESSAGE, "Device is removed.");
			// Receivers must register for INFORM_DEVICE_REMOVAL_INTENT and read the text from the
			// INFORM_DEVICE_REMOVAL_MESSAGE extra.
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);

		} catch (Throwable e) {
			SecurityUtils.logInfo("Error Executing Inform device removal Command : "
					+ e.getMessage());
			ced.setErrorMessage(e.getMessage());
		}
		// Runs on both paths. On failure the recorded error is e.getMessage(), which is null for a
		// throwable without a message.
		new CommandCompletedEventRecorder().recordCompletion(clientId,
				commandDetails, ced);
	}

}
