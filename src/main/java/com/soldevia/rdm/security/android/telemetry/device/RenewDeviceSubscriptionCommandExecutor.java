/*
 * Warns the app that the device subscription is about to expire. It sends a local broadcast whose
 * message includes a formatted expiry time when the command data has one, and a generic text
 * otherwise. A failure while reading the data or broadcasting is stored as the completion's error
 * instead of the broadcast, and completion is recorded either way.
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
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * {@link CommandExecutor} which renew the device subscription for a customer.
 */
public class RenewDeviceSubscriptionCommandExecutor implements CommandExecutor {

	/**
	 * DEVICE_EXPIRY is the extra key that holds the text. MESSAGE is used when no expiry is given,
	 * and MESSAGE_WITH_EXPIRY is the prefix that the formatted expiry is appended to.
	 */
	private static final String INTENT_MESSAGE = "DEVICE_EXPIRY";
	private static final String INTENT_NAME = "RENEW_DEVICE_SUBSCRIPTION";
	private static final String MESSAGE = "Device subscription will expire soon";
	private static final String MESSAGE_WITH_EXPIRY = "Device subscription will expire : ";

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(CommandDetails commandDetails, String clientId,
			String serialNumber, String hostId, int readTimeout,
			String rdsId) {
		SecurityUtils
				.logInfo("Renew Device Subscription command executor called");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		try {
			Application application = AppContext.getApplication();
			Intent intent = new Intent(INTENT_NAME);
			Map<String, Object> commandDataJSON = commandDetails
					.getCommandDataJSON();
			// A null map or one without "deviceExpiry" falls to the generic message and does not
			// fail.
			if (commandDataJSON != null
					&& commandDataJSON.containsKey("deviceExpiry")) {
				// The value goes through String.valueOf so that a number or a numeric string both
				// parse. For example, 1500 or "1500" give 1500L, while "1500.0" or "abc" throw
				// NumberFormatException, which skips the broadcast and records the error.
				long expiryInMillis = Long.valueOf(String
						.valueOf(commandDataJSON.get("deviceExpiry")));
				String expiryHumanReadable = SecurityUtils
						.formatIsoTimestamp(expiryInMillis);
				SecurityUtils.logInfo(MESSAGE_WITH_EXPIRY
						+ expiryHumanReadable);
				intent.putExtra(INTENT_MESSAGE, MESSAGE_WITH_EXPIRY
						+ expiryHumanReadable);
			} else {
				SecurityUtils.logInfo(MESSAGE);
				intent.putExtra(INTENT_MESSAGE, MESSAGE);
			}
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);
		} catch (Throwable e) {
			SecurityUtils
					.logInfo("Error Executing Renew Device Subscription Command : "
							+ e.getMessage());
			// The broadcast is never sent on this path, so receivers get nothing when parsing
			// fails.
			ced.setErrorMessage(e.getMessage());
		}
		new CommandCompletedEventRecorder().recordCompletion(clientId,
				commandDetails, ced);
	}

}
