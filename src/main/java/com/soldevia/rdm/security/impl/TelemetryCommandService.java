/*
 * Runs the telemetry exchange for one device and acts on the commands the server sends back.
 * runTelemetryCycle first decides whether a call is due. It then sends the request through the
 * shared TelemetryManager, acknowledges the returned event ids, verifies and dispatches device
 * commands before host commands, and finally updates the access time and telemetry keys.
 * rotateKeys takes a narrower path: it sends only a connected event and turns the first verified
 * rotate command into a KeyRotationManager call, optionally backed by a safety net result. Both
 * paths read the environment field, so setEnvironment has to be called before either of them.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.KeyRotationWithSafetyNet;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.TelemetryRequestParams;
import com.soldevia.rdm.security.models.TelemetryResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.crypto.error.CodedCryptoException;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.api.CommandExecutor;
import app.crypto.api.SecureStore;
import app.crypto.settings.SettingsCipher;
import app.security.android.SafetyNetChecker;
import app.crypto.service.KeyRotationService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TelemetryCommandService {

	/**
	 * Store context passed to every manager, store and config lookup this class makes.
	 */
	private final String context;

	/**
	 * Shared by both telemetry paths. Each path copies this class's environment into it at the
	 * start, and only runTelemetryCycle sets its read timeout.
	 */
	private final TelemetryManager telemetryManager;
	
	/**
	 * Checks and lifts device suspension for a store context and serial number.
	 */
	private SuspendedDeviceStore suspensionHandler;

	/**
	 * Stays null until setEnvironment. It feeds property lookups, the telemetry manager, the
	 * rotation service and each dispatched command.
	 */
	private UidaiEnvironment environment;
	
	/**
	 * rotateKeys acts only on these command types; any other type in its response is skipped.
	 */
	private List<String> supportedCommands = Arrays.asList(
			"_RDM_RotateKey",
			"_RDM_RotateKeyWithSafetyNetCheck",
			"_RDM_WhitelistCallerApps");

	/**
	 * The telemetry manager is built with the same context, so both work against the same store.
	 */
	protected TelemetryCommandService(String context) {
		this.context = context;
		telemetryManager = new TelemetryManager(this.context);
		suspensionHandler = new SuspendedDeviceStore();
	}

	/**
	 * Rotates keys for a command only if the command's device code equals the locally resolved
	 * one; on a mismatch nothing is sent and null is returned. Every failure inside, including
	 * runtime errors, is logged and rethrown as a CryptoException built from the message.
	 */
	private KeyRotationResponse rotateKeyViaRegistration(
			CommandDetails commandDetails, String deviceCode, String serialNo, String hostId,
			String rdsVersion, SafetyNetCheckResponse safetyNetCheckResponse, String rdsId)
			throws CryptoException {

		SecurityUtils.logInfo("Rotate Key Command Executor for Registration - Started." );

		try {
			// rotate the key only when the command targets this device
			if (deviceCode.equals(commandDetails.getDeviceCode())) {
				KeyRotationService rotationService = new KeyRotationManager(context);
				rotationService.setEnvironment(environment);
				rotationService.setRdsId(rdsId);
				rotationService.setRdsVersion(rdsVersion);

				KeyRotationRequestParams requestParams = new KeyRotationRequestParams();
				requestParams.setModelId(commandDetails.getModelId());
				requestParams.setSerialNo(serialNo);
				requestParams.setHostId(hostId);
				requestParams.setRdServiceVersion(rdsVersion);

				// A plain rotate command passes no safety net result, so the three safety net
				// fields stay unset on the request.
				if (safetyNetCheckResponse != null) {
					requestParams.setSafetyNetResponse(safetyNetCheckResponse
							.getJwsResult());
					requestParams.setSafetyNetErrorCode(safetyNetCheckResponse
							.getErrorCode());
					requestParams.setSafetyNetErrorMessage(safetyNetCheckResponse
							.getErrorMessage());
				}

				KeyRotationResponse response = rotationService.rotateKeys(requestParams);
				SecurityUtils.logInfo("Completed Key Rotation thru Registration.");
				return response;
			}
		} catch (Throwable e1) {

			SecurityUtils.logInfo("Error Executing Command thru Registration:"
					+ e1.getMessage());
			throw new CryptoException(e1.getMessage());
		}
		return null;
	}

	/**
	 * Unknown JSON properties are ignored, so only the fields KeyRotationWithSafetyNet declares
	 * are read. Any parse or mapping failure becomes a plain Exception wrapping the Jackson one.
	 */
	private KeyRotationWithSafetyNet parseSafetyNetKeyRotation(
			String requestMessage) throws Exception {
		KeyRotationWithSafetyNet keyRotationWithSafetyNet;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);

			keyRotationWithSafetyNet = mapper.readValue(requestMessage,
					KeyRotationWithSafetyNet.class);
		} catch (JsonParseException e) {
			throw new Exception(e);
		} catch (JsonMappingException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		}

		return keyRotationWithSafetyNet;
	}

	/**
	 * Produces the safety net result for a rotate-with-check command and never throws: every
	 * failure becomes an error response carrying a code and message. The command data is decrypted
	 * with the session key and timestamp carried in the command, then parsed for the nonce to be
	 * checked.
	 */
	private SafetyNetCheckResponse resolveSafetyNetResponse(
			CommandDetails commandDetails, String serialNo, SafetyNetCheckResponse configuredResponse) {
		SafetyNetCheckResponse safetyNetResponse;
		SafetyNetChecker checker = new SafetyNetChecker();
		
		SafetyNetCheckResponse errorResponse = new SafetyNetCheckResponse();
		String safetyNetNonce = null;
		try {
			String commandData = commandDetails.getCommandData();
			String encSessionKey = commandDetails.getEncSessionKey();
			String timestamp = commandDetails.getTimestamp();
			String decryptedCommandData = "";
			// When the command carries no data, the empty string is parsed instead, and the
			// resulting failure ends in the generic catch below with the unknown error code.
			if (SecurityUtils.trimmedLength(commandData) != 0) {
				SettingsCipher settingsCipher = new SettingsCipher();
				decryptedCommandData = settingsCipher.decryptPayload(commandData, encSessionKey, timestamp, context,
						serialNo);
			}
			KeyRotationWithSafetyNet keyRotationSafetyNet = parseSafetyNetKeyRotation(decryptedCommandData);

			safetyNetNonce = keyRotationSafetyNet.getSafetyNetNonce();
			

			// reuse the given response when its nonce matches the stored one,
			// otherwise run a new safety net check
			if (SecurityUtils.trimmedLength(safetyNetNonce) != 0 && configuredResponse != null
					&& SecurityUtils.trimmedLength(DeviceRegistrationManager.getSafetyNetNonce()) != 0 && safetyNetNonce
							.equalsIgnoreCase(DeviceRegistrationManager.getSafetyNetNonce())) {
				// All four conditions must hold. For example, nonce "ab12" matches a stored "AB12"
				// because case is ignored, while a blank stored nonce always forces a fresh check.
				safetyNetResponse = configuredResponse;
			} else {
				// A store failure here is reported through the SqlStoreException branch with the
				// key-not-found code.
				String safetyNetKey = ConfigStore.getConfig(context, "SAFETY_NET_API_KEY");

				safetyNetResponse = checker.runSafetyNetCheck(safetyNetKey, safetyNetNonce);

			}

		} catch (CodedCryptoException e) {
			errorResponse.setErrorCode(Integer.valueOf(e.getCode()));
			errorResponse.setErrorMessage(e.getMessage());
			safetyNetResponse = errorResponse;
		} catch (SqlStoreException e) {
			SecurityUtils.logError("Unable to get safetyNet API key", e);
			errorResponse.setErrorCode(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND.getErrorCode());
			errorResponse.setErrorMessage(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND.getErrorMessage());
			safetyNetResponse = errorResponse;
		} catch (CryptoException e) {
			errorResponse.setErrorCode(Integer.valueOf(e.getCode()));
			errorResponse.setErrorMessage(e.getMessage());
			safetyNetResponse = errorResponse;
		} catch (Exception e) {
			// Anything not caught above, including parse failures and runtime errors, lands here
			// and is reported with the unknown error code and the exception's own message.
			SecurityUtils.logError("Unable to get safetyNet nonce", e);
			errorResponse.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getErrorCode());
			errorResponse.setErrorMessage(e.getMessage());
			safetyNetResponse = errorResponse;
		}

		return safetyNetResponse;
	}

	/**
	 * Verifies and runs each command in the given order. A command with no signature, a failed
	 * check or no registered executor is logged and skipped while the rest still run. The device
	 * code is resolved again for each command. Device commands are checked against the full
	 * payload, host commands against the one without model id and device code. A verification or
	 * executor call that throws stops the batch and propagates.
	 */
	private void executeCommands(CommandDetails[] commandDetails, String serialNo,
									   String hostId, String rdsVersion, boolean isDeviceCommand, boolean isDeviceSuspensionLifted, 
									   int readTimeout, String rdsId) throws CryptoException {

		SecurityUtils.logInfo("No of commands received:" + SecurityUtils.sizeOf(commandDetails)
				+ ", isDeviceCommand:" + isDeviceCommand);
		boolean isSuspensionCommandExecuted = false;
		for (CommandDetails commandDetail : commandDetails) {
			// Verify Signature -- If Signature is tampered, stop the command
			// execution
			String deviceCode = telemetryManager.getDeviceCodeFor(context, serialNo);

			if (SecurityUtils.trimmedLength(commandDetail.getSignature()) == 0) {
				SecurityUtils.logInfo("No signature available to verify, cannot continue to execute the command.");
				continue;
			}
			boolean signatureVerified = isDeviceCommand ? telemetryManager.verifySignature(commandDetail, deviceCode)
					: telemetryManager.verifyHostCommandSignature(commandDetail, deviceCode);
			if (!signatureVerified) {
				SecurityUtils.logInfo("Signature is not valid, cannot continue to execute the command.");
				continue;
			}
			SecurityUtils.logInfo("Signature is valid. Proceeding with command execution.");
			// verify Signature ends here

			String commandType = commandDetail.getCommand();
			SecurityUtils.logInfo("command type:" + commandType);

			CommandExecutor commandExecutor = ExecutorRegistry.findExecutor(commandType);

			if (commandExecutor != null) {
				// The executor receives the environment, service version and serial number on the
				// command itself as well as through the call arguments.
				commandDetail.setEnvironment(environment);
				commandDetail.setRdServiceVersion(rdsVersion);
				commandDetail.setSerialNo(serialNo);
				commandExecutor.executeCommand(commandDetail, context, serialNo, hostId, readTimeout, rdsId);
				SecurityUtils.logInfo("Completed execution of command:" + commandType);
				// Remembered so that a suspension announced in this batch is not undone by the
				// lift below.
				if (commandDetail.getCommand().equals("_RDM_InformSuspension")) {
					SecurityUtils.logInfo("Device suspension command received");
					isSuspensionCommandExecuted = true;
				}
			} else {
				SecurityUtils.logInfo("Command Executor Not found. comType : " + commandType);
			}
		}

		// Lift a device suspension unless a suspension command arrived in this batch
		if (isDeviceSuspensionLifted && isDeviceCommand) {
			// Host batches pass false for isDeviceCommand, so only the device batch can reach this
			// lift.
			if (!isSuspensionCommandExecuted) {
				SecurityUtils.logInfo("Device is activated back from suspension");
				suspensionHandler.unsuspendDevice(context, serialNo);
			}
		}
	}

	/**
	 * Deletes acknowledged events from the secure store by numeric id; for example ["3","7"]
	 * becomes [3,7]. A null or empty list returns early. A non-numeric id aborts before anything
	 * is deleted, and it and any store failure are only logged, never thrown.
	 */
	private void acknowledgeEvents(String[] eventIdList) {

		if (SecurityUtils.sizeOf(eventIdList) == 0) {
			SecurityUtils.logInfo("No Event Ids received." );
			return;
		}

		try {
			SecureStore telemetryHandler = ExecutorRegistry.getSecureStore();
			int eventIds[] = new int[eventIdList.length];
			int i = 0;
			for (String string : eventIdList) {
				eventIds[i++] = Integer.valueOf(string);
			}

			telemetryHandler.deleteEvents(context, eventIds);
		} catch (CryptoException e1) {
			SecurityUtils.logError(e1.getMessage(), e1);
		} catch (Exception e1) {
			SecurityUtils.logError(e1.getMessage(), e1);
		}
	}

	/**
	 * Orders commands by ascending priority; for example priorities 3, 1, 2 run as 1, 2, 3. Equal
	 * priorities keep the server's order because Collections.sort is stable. The list from
	 * Arrays.asList writes through to the array, so the caller's array is reordered as well as the
	 * returned one.
	 */
	private CommandDetails[] sortByPriority(CommandDetails[] deviceCommandsArray) {

		List<CommandDetails> deviceCommandsList = Arrays.asList(deviceCommandsArray);

		Collections.sort(deviceCommandsList, new Comparator() {
			public int compareByPriority(CommandDetails commandDetails,
					CommandDetails anotherCommandDetails) {
				return Integer.valueOf(commandDetails.getPriority()).compareTo(
						Integer.valueOf(anotherCommandDetails.getPriority()));
			}

			@Override
			public int compare(Object object, Object anotherObject) {
				return compareByPriority((CommandDetails) object, (CommandDetails) anotherObject);
			}
		});

		return deviceCommandsList.toArray(new CommandDetails[0]);
	}

	/**
	 * Key rotation through telemetry: sends only a freshly signed connected event, then walks the
	 * priority-sorted device commands. Whitelist commands are dispatched individually. The first
	 * other supported command ends the method, returning the rotation result, or null when its
	 * signature is missing or invalid. Null is also returned when no such command arrives. A
	 * server error code is thrown as a CryptoException with the server's message.
	 */
	protected KeyRotationResponse rotateKeys(String serialNo, String hostId, String modelId,
												   String rdsVersion, String rdsId, SafetyNetCheckResponse safetyNetCheckResponse) throws CryptoException {

		telemetryManager.setEnvironment(environment);

		// get tenant public key
		String tenantPublickeyId = SecurityUtils.readProperty("tenant.public.key.id", environment);

		TelemetryRequestParams requestParams = telemetryManager
				.buildRequestParamsWithEvent(serialNo, hostId, tenantPublickeyId,
						modelId, rdsVersion, rdsId);

		String telemetryUrl = SecurityUtils.readProperty("rdm.telemetry.url", environment);

		TelemetryResponse telemetryResponse = telemetryManager.sendTelemetry(telemetryUrl, requestParams, serialNo);

		if (telemetryResponse.getErrorCode() != null) {
			SecurityUtils.logInfo("Error Code::" + telemetryResponse.getErrorCode());
			throw new CryptoException(telemetryResponse.getErrorMessage());
		}

		CommandDetails[] deviceCommands = telemetryResponse.getDeviceCommands();
		deviceCommands = sortByPriority(deviceCommands);

		SecurityUtils.logInfo("No of commands received:" + SecurityUtils.sizeOf(deviceCommands));

		for (CommandDetails commandDetails : deviceCommands) {
			String commandType = commandDetails.getCommand();
			SecurityUtils.logInfo("Command Type:" + commandType);

			if (supportedCommands.contains(commandType)) {
				// the whitelist command is executed directly; the first other
				// supported command ends the loop with a key rotation
				if (!commandType.equals("_RDM_WhitelistCallerApps")) {
					String deviceCode = telemetryManager.getDeviceCodeFor(context, serialNo);

					// execute device command only if the signature is valid

					if (SecurityUtils.trimmedLength(commandDetails.getSignature()) == 0) {
						SecurityUtils.logInfo("No signature available to verify, cannot continue to execute the command.");
						break;
					}

					boolean signatureVerified = telemetryManager.verifySignature(commandDetails,
							deviceCode);
					if (!signatureVerified) {
						SecurityUtils.logInfo("Signature is not valid, cannot continue to execute the command.");
						break;
					}

					SecurityUtils.logInfo("Signature is valid. Proceeding with command execution.");

					SafetyNetCheckResponse response = null;

					// Only the safety-net variant gets a check result; the plain rotate command
					// passes null.
					if (commandType.equals("_RDM_RotateKeyWithSafetyNetCheck")) {
						response = resolveSafetyNetResponse(commandDetails,
																serialNo, safetyNetCheckResponse);
					}

					// execute device specific commands
					return rotateKeyViaRegistration(commandDetails, deviceCode, serialNo, hostId,
							rdsVersion, response, rdsId);

				}else {
					// Runs through the shared dispatcher as a device command, with suspension
					// lifting off and a read timeout of 0; the loop then continues to later
					// commands.
					executeCommands(new CommandDetails[] { commandDetails }, serialNo, hostId,
						rdsVersion, true, false, 0, rdsId);
				}

			}
		}
		return null;
	}
	
	/**
	 * Must be called before runTelemetryCycle or rotateKeys, since both pass this value on and
	 * read properties with it.
	 */
	public void setEnvironment(UidaiEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * One full telemetry round for a device. Errors from the allowed check or the suspension check
	 * are logged and leave that flag false.
	 */
	protected void runTelemetryCycle(String serialNo, String hostId, String moduleId,
			String rdsVersion, String rdsId) throws CryptoException {

		telemetryManager.setEnvironment(environment);
		boolean isAllowed = false;
		SecureStore telemetryHandler = ExecutorRegistry.getSecureStore();
		try {
			isAllowed = telemetryHandler.isTelemetryRequestAllowed(context, serialNo, hostId, moduleId, environment);
		} catch (SqlStoreException e) {
			SecurityUtils.logError("Error in TelemetryServiceImpl allowed to send request : ", e);
		}
		
		// Check if device is suspended
		boolean isDeviceSuspended = false;
		try {
			isDeviceSuspended = suspensionHandler.isDeviceSuspended(context, serialNo);
		} catch (CryptoException e) {
			SecurityUtils.logError("Error while checking device suspension", e);
		}
		SecurityUtils.logInfo("Allow Telemetry Call :" + isAllowed);
		SecurityUtils.logInfo("isDeviceSuspended : " + isDeviceSuspended);
		
		boolean isUnifiedUidaiCertEnabled = SecurityUtils.isUidaiCertificateUnified(context);
		boolean isContinuousTelemetryEnabled = SecurityUtils.hasTelemetryKey(context, serialNo);
		SecurityUtils.logInfo("isContinuousTelemetryEnabled :" + isContinuousTelemetryEnabled);
        
		// The call goes ahead if the store allows it, the device is suspended, the unified
		// certificate is off, or a telemetry key exists. For example, a suspended device still
		// calls even when the store disallows the request.
		if (isAllowed || isDeviceSuspended || !isUnifiedUidaiCertEnabled || isContinuousTelemetryEnabled) {
			// Phase 1: get tenant public key
			String tenantPublickeyId = SecurityUtils.readProperty("tenant.public.key.id", environment);

			TelemetryRequestParams requestParams = telemetryManager.buildRequestParams(serialNo, hostId,
					tenantPublickeyId, moduleId, rdsVersion, rdsId);

			String telemetryUrl = SecurityUtils.readProperty("rdm.telemetry.url", environment);
			
			// The timeout is stored on the manager before sending, since sendTelemetry reads it
			// from there. It is also passed to every executor.
			int readTimeout = SecurityUtils.getReadTimeout(context, serialNo);
			telemetryManager.setReadTimeout(readTimeout);
			TelemetryResponse telemetryResponse = telemetryManager.sendTelemetry(telemetryUrl, requestParams, serialNo);

			if (telemetryResponse.getErrorCode() != null) {
				SecurityUtils.logInfo("Error Code::" + telemetryResponse.getErrorCode());
				throw new CryptoException(telemetryResponse.getErrorMessage());
			}

			// Phase 2: acknowledge received events
			acknowledgeEvents(telemetryResponse.getReceivedEventIds());

			// Phase 3: Execute device related commands, if signature is valid
			CommandDetails[] deviceCommands = telemetryResponse.getDeviceCommands();
			// Device commands run before host commands, each batch in its own priority order.
			deviceCommands = sortByPriority(deviceCommands);

			CommandDetails[] hostCommands = telemetryResponse.getHostCommands();
			hostCommands = sortByPriority(hostCommands);

			executeCommands(deviceCommands, serialNo, hostId,
					rdsVersion, true, isDeviceSuspended, readTimeout, rdsId);

			// Phase 4: Execute Host related Commands
			executeCommands(hostCommands, serialNo, hostId, rdsVersion, false, isDeviceSuspended, readTimeout, rdsId);

			// A failure to record the access time is only logged, so the command results above
			// stand.
			try {
				telemetryHandler.updateLastAccessTime(context, serialNo);
			} catch (SqlStoreException e) {
				SecurityUtils.logInfo("Error in TelemetryServiceImpl update last access time : " + e);
			}
			
			// The key bookkeeping runs in this order: reset, blocked-command check, then clear,
			// each told whether device and host commands were present.
			boolean deviceCompsAvailable = SecurityUtils.containsCommand(deviceCommands, true);
			boolean hostCompsAvailable = SecurityUtils.containsCommand(hostCommands, false);
			
			SecurityUtils.resetTelemetryKeys(serialNo, context, deviceCompsAvailable, hostCompsAvailable);
			SecurityUtils.checkBlockedCommands(deviceCommands, hostCommands, deviceCompsAvailable, hostCompsAvailable);
			SecurityUtils.clearTelemetryKeys(context, serialNo, deviceCompsAvailable, hostCompsAvailable);
		}
	}
}
