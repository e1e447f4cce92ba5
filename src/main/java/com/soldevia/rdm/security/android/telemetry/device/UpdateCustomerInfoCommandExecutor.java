/*
 * Stores the customer code sent by the server. The value under "customerCode" in the command data
 * map is passed to SecurityUtils.setCustomerCode, together with the client id and the command's
 * device code. Any Throwable becomes the completion's error, and completion is always recorded.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import app.crypto.api.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * {@link CommandExecutor} which updates a customer code.
 */
public class UpdateCustomerInfoCommandExecutor implements CommandExecutor {

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(CommandDetails commandDetails, String clientId,
			String serialNumber, String hostId, int readTimeout,
			String rdsId) {
		SecurityUtils.logInfo("Update Customer Info command executor called");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		try {
			Map<String, Object> commandDataJSON = commandDetails
					.getCommandDataJSON();
			// A null map throws here and is recorded as an error. An empty map or a missing key
			// changes nothing and reports success.
			if(!commandDataJSON.isEmpty()){
			if(commandDataJSON.containsKey("customerCode")){
				// String.valueOf turns a present but null value into the text "null", and that
				// text is what gets stored.
				SecurityUtils.setCustomerCode(clientId, String.valueOf(commandDataJSON.get("customerCode")), commandDetails.getDeviceCode());
			}
			}
		} catch (Throwable e) {
			SecurityUtils
					.logInfo("Error Executing Update CustomerCode Command : "
							+ e.getMessage());
			ced.setErrorMessage(e.getMessage());
		}
		new CommandCompletedEventRecorder().recordCompletion(clientId,
				commandDetails, ced);
	}

}
