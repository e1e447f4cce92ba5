/*
 * Suspends a device and tells the app about it. The client id and the serial number taken from the
 * command go to a SuspendedDeviceStore, and a local broadcast then carries a fixed message. Any
 * Throwable from either step is caught, and its message becomes the error of the completion
 * detail. Completion is recorded in every case.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.impl.SuspendedDeviceStore;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * {@link CommandExecutor} which suspends the device for a customer.
 */
public class InformSuspensionCommandExecutor implements CommandExecutor {

	/**
	 * Receivers must register for this exact action string and read the message under this extra
	 * key.
	 */
	private static final String INTENT_MESSAGE = "INFORM_SUSPENSION_MESSAGE";
	private static final String INTENT_NAME = "INFORM_SUSPENSION_INTENT";

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(CommandDetails commandDetails, String clientId,
			String serialNumber, String hostId, int readTimeout,
			String rdsId) {
		SecurityUtils.logInfo("Inform suspension command executor called");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		try {

			SuspendedDeviceStore store = new SuspendedDeviceStore();
			// The serial number comes from the command details, not from the serialNumber
			// parameter.
			store.suspendDevice(clientId, commandDetails.getSerialNo());

			// The broadcast is reached only after suspendDevice returns, so a failed suspension
			// sends no notice.
			Application application = AppContext.getApplication();
			Intent intent = new Intent(INTENT_NAME);
			intent.putExtra(INTENT_MESSAGE, "Device is suspended.");
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);
		} catch (Throwable e) {
			SecurityUtils.logInfo("Error Executing Inform suspension Command : "
					+ e.getMessage());
			ced.setErrorMessage(e.getMessage());
		}
		// This runs after both the success path and the catch, so the server always gets a result.
		new CommandCompletedEventRecorder().recordCompletion(clientId,
				commandDetails, ced);
	}

}
