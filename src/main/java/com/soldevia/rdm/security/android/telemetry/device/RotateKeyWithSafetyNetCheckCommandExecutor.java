/*
 * Rotates a client's keys and attaches a SafetyNet attestation to the request. The nonce is read
 * from the JSON in the decrypted command data, and the API key comes from ConfigStore.
 * getSafetyNetCheckResponse turns its own failures into a response that carries an error code.
 * Because of that, rotation still proceeds, and the server receives the error in place of a JWS
 * result. The rotation runs only when the stored device code matches the command's code. A
 * CodedCryptoException leads to a SafetyNet-failed broadcast. Any other Throwable leads only to
 * the certificate-expired notice. Completion is recorded at the end.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import app.crypto.settings.SettingsCipher;
import app.crypto.api.CommandExecutor;
import app.security.android.core.AppContext;
import app.crypto.error.CodedCryptoException;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.crypto.service.KeyRotationService;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.ConfigStore;
import com.soldevia.rdm.security.impl.KeyRotationManager;
import app.security.android.SafetyNetChecker;
import com.soldevia.rdm.security.impl.SafetyNetErrorCode;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationWithSafetyNet;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * {@link CommandExecutor} which rotates the keys for a client with a
 * safetyNet check.
 */
public class RotateKeyWithSafetyNetCheckCommandExecutor implements
		CommandExecutor {
	/**
	 * Broadcast action for a SafetyNet failure, sent whether or not the certificate is valid.
	 */
	private static final String SAFETY_NET_CHECK_FAILED_INTENT = "SAFETY_NET_CHECK_FAILED_INTENT";
	/**
	 * Broadcast action sent only when the certificate check returns false after a failure.
	 */
	private static final String SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT";
	/**
	 * Extra keys of the SafetyNet-failed broadcast, holding the error code string and its message.
	 */
	private static final String SAFETY_NET_CHECK_FAILED_ERROR_CODE = "SAFETY_NET_CHECK_FAILED_ERROR_CODE";
	private static final String SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE = "SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE";
	/**
	 * Extra key of the certificate-expired broadcast.
	 */
	private static final String SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE";
	/**
	 * Provides the stored device code and the command payload decryption.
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

		SecurityUtils
				.logInfo("Rotate Key With SafetyNet Check Command Executor - Started.");
		final CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
		ced.setCommandId(commandDetails.getCommandId());

		final CommandCompletedEventRecorder cecr = new CommandCompletedEventRecorder();
		try {
			// The same version string goes into the request header and is also sent in the
			// rotation request.
			String rdServiceVersion = commandDetails.getRdServiceVersion();
			// A failure in this lookup skips both the SafetyNet check and the rotation.
			String deviceCode = settingsCipher.getDeviceCode(clientId,
					serialNumber);

			// Blank command data leaves this as the empty string. JSON parsing of that string then
			// fails, so the response carries the unknown-error code.
			String plainCommandData = "";
			String commandData = commandDetails.getCommandData();
			String encSessionKey = commandDetails.getEncSessionKey();
			String commandTimestamp = commandDetails.getTimestamp();

			if (SecurityUtils.trimmedLength(commandData) != 0) {
				plainCommandData = settingsCipher.decryptPayload(commandData,
						encSessionKey, commandTimestamp, clientId,
						serialNumber);
			}
			// The SafetyNet check runs before the device code comparison, so it runs even when the
			// codes differ.
			SecurityUtils.logInfo("Decrypted CommandData::" + plainCommandData);

			// get SafetyNet response from Client SafetyNet API
			SafetyNetCheckResponse safetyNetCheckResponse = getSafetyNetCheckResponse(plainCommandData);
			// A mismatch skips rotation, and completion is then recorded without an error.
			if (deviceCode.equals(commandDetails.getDeviceCode())) {
				// A fresh manager is created for this client on each command.
				KeyRotationService keyRotationService = new KeyRotationManager(
						clientId);
				keyRotationService.setEnvironment(commandDetails.getEnvironment());
				keyRotationService.setReadTimeout(readTimeout);
				// In this executor the rdsId is handed over first and the RD service version
				// afterwards.
				keyRotationService.setRdsId(rdsId);
				keyRotationService.setRdsVersion(rdServiceVersion);

				// The same version string is both a manager setting and a request field, so the
				// two stay equal.
				final KeyRotationRequestParams params = new KeyRotationRequestParams();
				params.setModelId(commandDetails.getModelId());
				params.setSerialNo(serialNumber);
				params.setHostId(hostId);
				params.setRdServiceVersion(rdServiceVersion);
				// getSafetyNetCheckResponse returns a response carrying an error code on its
				// failure paths, so those errors travel to the server with the request. The
				// response is null only if runSafetyNetCheck itself returns null.
				if (safetyNetCheckResponse != null) {
					SecurityUtils
							.logInfo("safetyNetCheckResponse from client is not null. errorCode : "
									+ safetyNetCheckResponse.getErrorCode());
					params.setSafetyNetResponse(safetyNetCheckResponse
							.getJwsResult());
					params.setSafetyNetErrorCode(safetyNetCheckResponse
							.getErrorCode());
					params.setSafetyNetErrorMessage(safetyNetCheckResponse
							.getErrorMessage());
				}
				// Errors thrown here pick their handler by exception type, in the catches below.
				keyRotationService.rotateKeys(params);
				SecurityUtils
						.logInfo("Key rotation with safetyNet Completed thru Telemetry.");
			}

		} catch (CodedCryptoException cryptoException) {
			// This catch must come before Throwable. A coded failure is recorded as the command
			// error and also sends the SafetyNet-failed broadcast.
			SecurityUtils
					.logInfo("SafetyNet error occured during executing Rotate Key With SafetyNet Command. errorMessage : "
							+ cryptoException.getMessage()
							+ " :: errorCode : "
							+ cryptoException.getCode());
			// The coded exception's message becomes the command error, and its code travels only
			// in the broadcast.
			ced.setErrorMessage(cryptoException.getMessage());

			// This sends the SafetyNet-failed broadcast, and then possibly the certificate-expired
			// one as well.
			sendSafetyNetFailedBroadcast(clientId, cryptoException.getCode(),
					cryptoException.getMessage(), serialNumber);

		} catch (Throwable e) {
			// Uncoded failures skip the SafetyNet-failed broadcast, and only the
			// certificate-expired notice can follow.
			SecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
			ced.setErrorMessage(e.getMessage());
			notifyKeyRotationFailureBroadCast(clientId, serialNumber);
		}
		// Reached after every catch, since both broadcast helpers here handle their own errors.
		cecr.recordCompletion(clientId, commandDetails, ced);
	}

	/**
	 * Parses the key rotation with safety net object from JSON.
	 * 
	 * @param jsonString
	 *            The JSON string.
	 * @return The key rotation with safety net object.
	 * @throws Exception
	 *             The exception related to JSON parsing.
	 */
	private KeyRotationWithSafetyNet getKeyRotationWithSafetyNet(
			String jsonString) throws Exception {

		// Each Jackson failure is wrapped in a plain Exception. The caller's final catch then maps
		// it to the unknown-error code.
		try {
			// A new mapper is built on each call. Unknown properties are ignored, so
			// {"safetyNetNonce":"n1","x":1} yields nonce "n1".
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(jsonString, KeyRotationWithSafetyNet.class);
		} catch (JsonParseException e) {
			throw new Exception(e);
		} catch (JsonMappingException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	/**
	 * On success the checker's response is returned directly. The locally built response is
	 * returned only after a catch fills it with an error code and message, so failures are
	 * reported as data rather than thrown.
	 */
	private SafetyNetCheckResponse getSafetyNetCheckResponse(
			String plainCommandData) {

		SafetyNetChecker safetyNetChecker = new SafetyNetChecker();
		SafetyNetCheckResponse response = new SafetyNetCheckResponse();

		try {
			String nonce = getKeyRotationWithSafetyNet(plainCommandData)
					.getSafetyNetNonce();

			// The API key is read from stored config. A SqlStoreException from that read maps to
			// SAFETY_NET_API_KEY_NOT_FOUND below.
			return safetyNetChecker.runSafetyNetCheck(ConfigStore.getConfig(null,
					"SAFETY_NET_API_KEY"), nonce);

		} catch (CodedCryptoException e) {
			SecurityUtils
					.logInfo("SafetyNet error got in getSafetyNetCheckResponse()");
			// The exception's code string is parsed into the response's Integer error code.
			response.setErrorCode(Integer.valueOf(e.getCode()));
			response.setErrorMessage(e.getMessage());
		} catch (SqlStoreException e) {
			SecurityUtils.logError("Unable to get safetyNet API key", e);
			response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND
					.getErrorCode());
			response.setErrorMessage(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND
					.getErrorMessage());
		} catch (CryptoException e) {
			SecurityUtils
					.logInfo("RDMException got in getSafetyNetCheckResponse()");
			response.setErrorCode(Integer.valueOf(e.getCode()));
			response.setErrorMessage(e.getMessage());
		} catch (Exception e) {
			SecurityUtils.logError("Unable to get safetyNet nonce", e);
			response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR
					.getErrorCode());
			// The code is generic, but the message is the original exception's message, so the
			// detail is kept.
			response.setErrorMessage(e.getMessage());
		}

		return response;
	}

	/**
	 * Broadcasts the key rotation failure unless the certificate is still
	 * valid.
	 */
	private void notifyKeyRotationFailureBroadCast(String clientId,
			String serialNumber) {
		try {
			// A valid certificate means no notice at all, and a failed check sends the expired
			// broadcast.
			if (SecurityUtils.isCertificateValidFor(clientId, serialNumber)) {
				return;
			}

			Application application = AppContext.getApplication();
			Intent intent = new Intent(
					SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT);
			intent.putExtra(
					SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE,
					"Keyrotation with safetynet failed but mc certificate is expired.");
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);
		} catch (CryptoException e) {
			// Only CryptoException is caught here. When called from the catch in executeCommand,
			// any other exception escapes and skips recordCompletion.
			SecurityUtils.logInfo(e.getMessage());
		}
	}

	/**
	 * Sends the SafetyNet-failed broadcast with the error code and message, then runs the
	 * certificate-expired check. Every Throwable is caught and logged, so the caller always goes
	 * on to record completion.
	 */
	private void sendSafetyNetFailedBroadcast(String clientId,
			String errorCode, String errorMessage, String serialNumber) {
		try {
			Application application = AppContext.getApplication();
			Intent intent = new Intent(SAFETY_NET_CHECK_FAILED_INTENT);

			intent.putExtra(SAFETY_NET_CHECK_FAILED_ERROR_CODE, errorCode);

			intent.putExtra(SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE, errorMessage);

			SecurityUtils.logInfo("Sending broadcast for safetyNet check failed");

			LocalBroadcastManager.getInstance(application).sendBroadcast(
					intent);

			// Receivers may therefore get two broadcasts for one failure, the failed one first.
			notifyKeyRotationFailureBroadCast(clientId, serialNumber);
		} catch (Throwable e) {

			SecurityUtils
					.logError(
							"Error occured while sending safetyNetCheck failed broadcast. errorMessage : "
									+ e.getMessage(), e);

		}
	}
}
