package com.soldevia.rdm.security.android.telemetry.device;

import app.crypto.settings.SettingsCipher;
import app.crypto.api.CommandExecutor;
import app.crypto.api.SecureStore;
import app.rdm.dispatch.ExecutorRegistry;

import com.soldevia.rdm.security.core.models.ClientSettings;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.models.KeyValuePair;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * {@link CommandExecutor} which updates the device settings for a client.
 */
public class UpdateDeviceSettingsCommandExecutor implements CommandExecutor {

	private SettingsCipher settingsCipher = new SettingsCipher();

	/**
	 * Parse json.
	 *
	 * @param jsonString
	 *            The json string.
	 * @return The key value pairs.
	 * @throws Exception
	 *             The exception related to JSON parsing.
	 */
	private KeyValuePair[] parseJson(String jsonString) throws Exception {

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(jsonString, ClientSettings.class).getSettings();
		} catch (JsonParseException e) {
			throw new Exception(e);
		} catch (JsonMappingException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		}

	}

	/**
	 * @see CommandExecutor#executeCommand(CommandDetails, String, String,
	 *      String, int, String)
	 */
	@Override
	public void executeCommand(final CommandDetails commandDetails,
			final String clientId, String serialNumber, String hostId,
			int readTimeout, String rdsId) {

		SecurityUtils.logInfo("Update Device Settings Command Executor.");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());
		final CommandCompletedEventRecorder cecr = new CommandCompletedEventRecorder();

		try {
			// The result is discarded. The call still runs first, so if it throws, nothing below
			// is decrypted or stored.
			settingsCipher.getDeviceCode(clientId, serialNumber);

			String plainCommandData = "";
			String commandData = commandDetails.getCommandData();
			String encSessionKey = commandDetails.getEncSessionKey();
			String commandTimestamp = commandDetails.getTimestamp();

			if (SecurityUtils.trimmedLength(commandData) != 0) {
				plainCommandData = settingsCipher.decryptPayload(commandData,
						encSessionKey, commandTimestamp, clientId,
						serialNumber);
			}

			final SecureStore store = ExecutorRegistry.getSecureStore();
			// Empty plainCommandData makes Jackson throw, and the command then completes with an
			// error. A null settings array fails in the loop in the same way.
			final KeyValuePair[] setting = parseJson(plainCommandData);

			// Settings are applied in order. A failure partway through leaves earlier settings
			// written and skips the rest.
			for (final KeyValuePair keyValuePair : setting) {
				String key = keyValuePair.getKey();
				// Keys unknown to settingsCipher get the serial number appended, which makes them
				// per device. Every key then gets the environment name. For example, unknown key
				// "k" with serial "S1" in environment E becomes "k.S1.E", and a known key "k"
				// becomes "k.E".
				if (!settingsCipher.isKnownKey(keyValuePair.getKey())) {
					key += "." + serialNumber;
				}
				key += "." + commandDetails.getEnvironment().name();
				final String value = store.fetchValue(clientId, key);
				String userValue = settingsCipher.normalizeSetting(
						keyValuePair.getKey(), keyValuePair.getValue());
				// A missing or blank stored value leads to insertRecord being called with the
				// normalized value. An existing value leads to updateRecord.
				if (SecurityUtils.trimmedLength(value) == 0) {
					SecurityUtils.logInfo("Value is not available in DB for Key:"
							+ key);
					store.insertRecord(clientId, key, userValue);
				} else {
					SecurityUtils
							.logInfo("Value is available in DB for Key:" + key);
					store.updateRecord(clientId, key, userValue);
				}
			}
		} catch (Throwable e) {
			SecurityUtils.logError("Error Executing Command:" + e.getMessage(),
					e);
			ced.setErrorMessage(e.getMessage());
		}

		// Reached whether the loop finished or a throwable was caught.
		cecr.recordCompletion(clientId, commandDetails, ced);

	}
}
