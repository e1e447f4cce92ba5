/*
 * Builds telemetry requests for one store context, posts them to the telemetry server and checks
 * signatures on the commands that come back. A full request carries stored device events, each
 * signed locally when its record has no signature, plus a connected event built fresh for every
 * request. The key rotation variant carries only that connected event. sendTelemetry serialises
 * the request, posts it with the current read timeout and parses the reply. The environment and
 * read timeout are set by the caller, and the environment must be set before sendTelemetry, which
 * calls name() on it.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.models.DeviceEvent;
import com.soldevia.rdm.security.models.DataHolder;
import com.soldevia.rdm.security.models.TelemetryRequestParams;
import com.soldevia.rdm.security.models.TelemetryResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.api.SecureStore;
import app.cache.model.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class TelemetryManager {


	/**
	 * Null until setEnvironment. Property reads, request encryption, posting and signature checks
	 * all use it.
	 */
	private UidaiEnvironment environment;
	private final String context;
	/**
	 * Checks command signatures against the text built by the two payload builders below.
	 */
	private CryptoHelper signatureVerifier;
	private DeviceCodeStore deviceCodeResolver;
	private PidBlockEncryptor pidBlockEncryptor;
	/**
	 * Zero until setReadTimeout; handed to the HTTP client on every send.
	 */
	private int readTimeout;

	RdmHttpClient httpClient = null;

	/**
	 * Both request builders send this as the in-process command id list, so that list is always
	 * empty.
	 */
	private static final String[] emptyCommandIds = new String[0];

	protected TelemetryManager(String context) {
		this.context = context;
		signatureVerifier = new CryptoHelper();
		deviceCodeResolver = new DeviceCodeStore(this.context);
		httpClient = new RdmHttpClient(this.context);
		pidBlockEncryptor = new PidBlockEncryptor(this.context);
	}

	/**
	 * Wall-clock epoch milliseconds as decimal text. The connected event parses this string back
	 * with Long.valueOf.
	 */
	private String currentTimestamp() {
		return (Long.valueOf(System.currentTimeMillis())).toString();
	}

	/**
	 * Concatenates event fields with no separator to form the text signed for stored events. A
	 * blank model id, device code or geolocation contributes nothing, while a null in any other
	 * field is appended as the text "null" by StringBuilder.
	 */
	private String buildSignatureString(String modelId,
			String deviceCode, String eventId, String eventSource,
			String eventType, String eventData, String encSessionKey,
			String eventTimestamp, String geolocation) {
		StringBuilder signatureValues = new StringBuilder();

		signatureValues.append((SecurityUtils.trimmedLength(modelId) == 0) ? "" : modelId);
		signatureValues
				.append((SecurityUtils.trimmedLength(deviceCode) == 0) ? "" : deviceCode);
		signatureValues.append(eventId);
		signatureValues.append(eventSource);
		signatureValues.append(eventType);
		signatureValues.append(eventData);
		signatureValues.append(encSessionKey);
		signatureValues.append(eventTimestamp);
		signatureValues.append((SecurityUtils.trimmedLength(geolocation) == 0) ? "" : geolocation);

		return signatureValues.toString();
	}

	/**
	 * Turns each stored record into a DeviceEvent field by field, for example name to model id,
	 * email to device code and status to event id. A record without a stored signature is signed
	 * here with the keystore key for this context and serial number. Any failure is logged and the
	 * events gathered so far are returned, so a partial list can be sent.
	 */
	private List<DeviceEvent> queryDeviceEvents(String serialNo) {
		List<DeviceEvent> deviceEvents = new ArrayList<DeviceEvent>();
		DeviceEvent deviceEvent = null;
		try {
			// query sql store
			SecureStore telemetryHandler = ExecutorRegistry.getSecureStore();
			SecurityUtils.logInfo("Querying DB for Device Events." );
			UserProfile[] queryDeviceEvents = telemetryHandler
					.listEntries(context);
			SecurityUtils.logInfo("Found Device Events : "+ SecurityUtils.sizeOf(queryDeviceEvents));
			for (UserProfile userProfile : queryDeviceEvents) {
				deviceEvent = new DeviceEvent();
				deviceEvent.setModelId(userProfile.getName());
				deviceEvent.setDeviceCode(userProfile.getEmail());
				// Numeric columns become text by concatenation with ""; for example status 42
				// becomes "42".
				deviceEvent.setEventId(userProfile.getStatus() + "");
				deviceEvent.setEventSouce(userProfile.getPhone());
				deviceEvent.setEventType(userProfile.getAddress());
				deviceEvent.setEventData(userProfile.getCity());
				deviceEvent.setEncSessionKey(userProfile.getCountry());
				deviceEvent.setEventTimestamp(userProfile.getLastLogin() + "");
				deviceEvent.setGeolocation(userProfile.getToken());

				String dbSignature = userProfile.getNonce();

				// sign the event locally when the stored record carries no signature
				if(SecurityUtils.trimmedLength(dbSignature) == 0) {
					String signatureValues = buildSignatureString(userProfile.getName(), userProfile.getEmail(), deviceEvent.getEventId(),
							deviceEvent.getEventSouce(), deviceEvent.getEventType(), deviceEvent.getEventData(), deviceEvent.getEncSessionKey(), deviceEvent.getEventTimestamp() + "", deviceEvent.getGeolocation());
					// The signature text is encoded as UTF-8 before signing, and the signature
					// bytes are kept as Base64 text.
					byte[] signature = pidBlockEncryptor.signWithKeystoreKey(signatureValues.getBytes("UTF-8"), context, serialNo);
					dbSignature = new String(Base64.encode(signature));
				}

				deviceEvent.setSignature(dbSignature);
				deviceEvent.setTimestamp(userProfile.getLastLogin() + "");
				deviceEvent.setTenantPublicKeyId(userProfile.getRetryCount() + "");
				deviceEvent.setRdServiceVersion(userProfile.getRegion());
				deviceEvent.setComplianceLevel(userProfile.getZone());

				deviceEvents.add(deviceEvent);
			}
		} catch (Exception e1) {
			SecurityUtils.logInfo("Error querying device events from DB." );
			SecurityUtils.logError(e1.getMessage(), e1);
		}

		return deviceEvents;
	}

	private DeviceEvent[] collectDeviceEvents(String serialNo, String moduleId,
			String keyId, String rdsVersion) throws CryptoException {

		// The connected event is appended last, after every stored event.
		List<DeviceEvent> deviceEvents = queryDeviceEvents( serialNo);

		DeviceEvent connectedEvent = createConnectedEvent( serialNo, moduleId, keyId,
				rdsVersion);
		deviceEvents.add(connectedEvent);

		return deviceEvents.toArray(new DeviceEvent[0]);
	}

	/**
	 * Builds the connected event with the fixed id -9999, source and type. When no customer code
	 * is stored for the device, a small JSON payload asking for customer info is encrypted and
	 * signed with the device private key; otherwise data, session key and signature stay empty.
	 * One timestamp serves the encryption, the signature and both event timestamps.
	 */
	private DeviceEvent createConnectedEvent(String serialNo, String moduleId,
			String keyId, String rdsVersion) throws CryptoException {

		DeviceEvent connectedEvent = new DeviceEvent();

		connectedEvent.setModelId(moduleId);
		String deviceCode = deviceCodeResolver.getDeviceCodeForSerial(serialNo);
		connectedEvent.setDeviceCode(deviceCode);
		connectedEvent.setEventId("-9999");
		connectedEvent.setEventSouce("Internal_Event_Source");
		connectedEvent.setEventType("_RDM_DeviceConnected");

		String currentTimestamp = currentTimestamp();

		// without a stored customer code, ask the server for customer info
		if (SecurityUtils.trimmedLength(SecurityUtils.getCustomerCodeFromDb(context, deviceCode)) == 0) {

			String sessionPayload = "{\"sendCustomerInfo\": true}";

			DataHolder dataHolder = SecurityUtils.encryptRequest(sessionPayload,
					Long.valueOf(currentTimestamp), context, environment);

			connectedEvent.setEventData(dataHolder.getEncData());
			connectedEvent.setEncSessionKey(dataHolder.getEncSessionKey());

			// The signed text leaves out geolocation and compliance level. Appending
			// Long.valueOf(currentTimestamp) writes the same digits as the string, so "1234" stays
			// "1234".
			String signatureValues = moduleId + deviceCode + "-9999"
					+ "Internal_Event_Source" + "_RDM_DeviceConnected"
					+ dataHolder.getEncData() + dataHolder.getEncSessionKey() + Long.valueOf(currentTimestamp);
			
			DeviceKeyRotationManager rotationManager = new DeviceKeyRotationManager(context);
			byte[] signatureData = rotationManager.signData(rotationManager.loadPrivateKey(context, serialNo),
					signatureValues);

			connectedEvent.setSignature(new String(Base64.encode(signatureData)));
		} else {
			connectedEvent.setEventData("");
			connectedEvent.setEncSessionKey("");
			connectedEvent.setSignature("");
		}

		connectedEvent.setEventTimestamp(currentTimestamp);
		connectedEvent.setGeolocation("");
		connectedEvent.setTimestamp(currentTimestamp);
		connectedEvent.setTenantPublicKeyId(keyId);
		connectedEvent.setRdServiceVersion(rdsVersion);

		connectedEvent.setComplianceLevel("L0");

		return connectedEvent;
	}

	/**
	 * Uses the configured PLATFORM value when present. Otherwise Android gives "android" and other
	 * systems give the first word of os.name, e.g. "Windows 10" gives "Windows" and "Mac OS X"
	 * gives "Mac"; with no os.name the result is "Windows".
	 */
	private String resolvePlatform() {
		String platformVersion = readPlatform();

		// if no value configured, set some platform details
		if (SecurityUtils.trimmedLength(platformVersion) == 0) {
			if (SecurityUtils.detectPlatform().equals("ANDROID")) {
				platformVersion = "ANDROID".toLowerCase();
			} else {
				String osName = System.getProperty("os.name");
				if (SecurityUtils.trimmedLength(osName) != 0) {
					String[] split = osName.split(" ");
					platformVersion = split[0];
				} else {
					platformVersion = "Windows";
				}
			}
		}

		return platformVersion;
	}

	/**
	 * Config failures are logged and leave the empty string, which sends resolvePlatform to
	 * detection.
	 */
	private String readPlatform() {

		String platformDetails = "";
		try {
			// try to read platform from config
			platformDetails = ConfigStore.getConfig(context, "PLATFORM");
		} catch (SqlStoreException e) {
			SecurityUtils.logError(e.getMessage(), e);
		} catch (CryptoException e) {
			SecurityUtils.logError(e.getMessage(), e);
		}

		return platformDetails;
	}

	/**
	 * Signed text for device commands: model id, device code, command id, command, command data
	 * if not blank, flattened JSON if not empty, priority, timestamp.
	 */
	private String buildVerifyPayload(CommandDetails commandDetails,
			String deviceCode) {
		StringBuilder payLoad = new StringBuilder();

		payLoad.append(commandDetails.getModelId());
		payLoad.append(deviceCode);
		payLoad.append(commandDetails.getCommandId());
		payLoad.append(commandDetails.getCommand());

		if (SecurityUtils.trimmedLength(commandDetails.getCommandData()) != 0) {
			payLoad.append(commandDetails.getCommandData());
		}

		if (commandDetails.getCommandDataJSON() != null
				&& !commandDetails.getCommandDataJSON().isEmpty()) {
			payLoad.append(SecurityUtils.flattenMap(commandDetails.getCommandDataJSON()));
		}

		payLoad.append(commandDetails.getPriority());
		payLoad.append(commandDetails.getTimestamp());

		return payLoad.toString();
	}

	/**
	 * Signed text for host commands: the same fields as buildVerifyPayload but without the model
	 * id and device code.
	 */
	private String buildPayloadWithoutModel(CommandDetails commandDetails,
			String deviceCode) {
		StringBuilder payLoad = new StringBuilder();

		payLoad.append(commandDetails.getCommandId());
		payLoad.append(commandDetails.getCommand());

		if (SecurityUtils.trimmedLength(commandDetails.getCommandData()) != 0) {
			payLoad.append(commandDetails.getCommandData());
		}

		if (commandDetails.getCommandDataJSON() != null
				&& !commandDetails.getCommandDataJSON().isEmpty()) {
			payLoad.append(SecurityUtils.flattenMap(commandDetails.getCommandDataJSON()));
		}

		payLoad.append(commandDetails.getPriority());
		payLoad.append(commandDetails.getTimestamp());

		return payLoad.toString();
	}

	/**
	 * Full telemetry request with platform details, stored events plus the connected event,
	 * timestamp, SDK version and SSL certificate version; the compliance level is fixed at L0.
	 */
	protected TelemetryRequestParams buildRequestParams(String serialNo,
			String hostId, String tenantPublicKeyId, String moduleId,
			String rdsVersion, String rdsId) throws CryptoException {
		TelemetryRequestParams requestParams = new TelemetryRequestParams();

		requestParams.setInProcessServerCommandIds(emptyCommandIds);
		requestParams.setHostId(hostId);
		requestParams.setRdServiceVersion(rdsVersion);
		requestParams.setTenantPublicKeyId(tenantPublicKeyId);
		requestParams.setPlatform(resolvePlatform());
		requestParams.setPlatformVersion(SecurityUtils.describePlatformVersion(serialNo, context));
		requestParams.setDeviceEvents(collectDeviceEvents(serialNo, moduleId,
				tenantPublicKeyId, rdsVersion));
		requestParams.setTimestamp(currentTimestamp());
		requestParams.setRdServiceId(rdsId);
		requestParams.setSdkVersion(SecurityUtils.readProperty("sdk.version", environment));
		requestParams.setComplianceLevel("L0");
		requestParams.setSslCertVersion(SecurityUtils.getSslCertVersion(context));

		return requestParams;
	}

	/**
	 * Null fields are left out of the JSON. The debug log flag is read from a key built from the
	 * serial and environment, e.g. serial S1 and environment E give "enable.debug.logs.S1.E", with
	 * "enable.debug.logs" passed as the fallback key.
	 */
	protected TelemetryResponse sendTelemetry(String url, TelemetryRequestParams requestParams, String serialNo)
			throws CryptoException {
		String requestMessage = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			requestMessage = mapper.writeValueAsString(requestParams);

		} catch (JsonProcessingException e) {
			throw new CryptoException(e);
		}

		String deviceCode = deviceCodeResolver.getDeviceCodeForSerial(serialNo);

		String logProperty = "enable.debug.logs." + serialNo + "." + environment.name();
		boolean enableLogs = Boolean
				.parseBoolean(SecurityUtils.readPropertyOrDefault(context,
					logProperty, "enable.debug.logs", environment));
		SecurityUtils.logMessageIfEnabled("Telemetry Request message:" + requestMessage, enableLogs);

		// Uses whatever the last setReadTimeout stored. The key rotation path never sets it, so
		// it keeps its default or an earlier cycle's value.
		httpClient.setReadTimeout(readTimeout);
		// The RDS id and version for the HTTP client are taken from the request rather than from
		// fields here.
		httpClient.setRdsId(requestParams.getRdServiceId());
		httpClient.setRdsVersion(requestParams.getRdServiceVersion());
		String responseMessage = httpClient.post(url, requestMessage, "POST",
				environment, deviceCode);

		SecurityUtils.logMessageIfEnabled("Telemetry Server Response::" + responseMessage,
				enableLogs);
		TelemetryResponse telemetryResponse = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			// Unknown response properties are ignored. Unreadable JSON becomes a CryptoException
			// wrapping the Jackson error.
			telemetryResponse = mapper.readValue(responseMessage,
					TelemetryResponse.class);
		} catch (JsonParseException e) {
			throw new CryptoException(e);
		} catch (JsonMappingException e) {
			throw new CryptoException(e);
		} catch (IOException e) {
			throw new CryptoException(e);
		}

		return telemetryResponse;
	}

	/**
	 * Resolves through a new DeviceCodeStore for the given context instead of the resolver field,
	 * so any context can be looked up.
	 */
	public String getDeviceCodeFor(String context, String serialNo) throws CryptoException {
		return (new DeviceCodeStore(context)).getDeviceCodeForSerial(serialNo);
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	protected void setEnvironment(UidaiEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * Verifies against the full device payload built from the command and the caller's device
	 * code.
	 */
	public boolean verifySignature(CommandDetails commandDetails, String deviceCode) throws CryptoException {
		String signatureValues = buildVerifyPayload(commandDetails, deviceCode);
		String signature = commandDetails.getSignature();

		return signatureVerifier.verifySignature(context,
			signatureValues, signature, environment);
	}

	/**
	 * Key rotation variant of buildRequestParams: the only device event is the freshly built
	 * connected event, so no stored events are read or signed.
	 */
	protected TelemetryRequestParams buildRequestParamsWithEvent(
															   String serialNo, String hostId,
															   String tenantPublicKeyId, String moduleId,
															   String rdsVersion, String rdsId) throws CryptoException {
		TelemetryRequestParams requestParams = new TelemetryRequestParams();

		requestParams.setInProcessServerCommandIds(emptyCommandIds);
		requestParams.setHostId(hostId);
		requestParams.setRdServiceVersion(rdsVersion);
		requestParams.setTenantPublicKeyId(tenantPublicKeyId);
		requestParams.setPlatform(resolvePlatform());
		requestParams.setPlatformVersion(SecurityUtils.describePlatformVersion(serialNo, context));
		DeviceEvent connectedEvent = createConnectedEvent(serialNo, moduleId,
				tenantPublicKeyId, rdsVersion);
		DeviceEvent[] deviceEvents = new DeviceEvent[1];
		deviceEvents[0] = connectedEvent;

		requestParams.setDeviceEvents(deviceEvents);
		requestParams.setRdServiceId(rdsId);
		requestParams.setSdkVersion(SecurityUtils.readProperty("sdk.version", environment));
		requestParams.setComplianceLevel("L0");
		requestParams.setTimestamp(currentTimestamp());
		requestParams.setSslCertVersion(SecurityUtils.getSslCertVersion(context));

		return requestParams;
	}



	/**
	 * Host commands are verified against the payload without model id and device code.
	 */
	public boolean verifyHostCommandSignature(CommandDetails commandDetails, String deviceCode) throws CryptoException {
		String signatureValues = buildPayloadWithoutModel(commandDetails, deviceCode);
		String signature = commandDetails.getSignature();

		return signatureVerifier.verifySignature(context, signatureValues, signature, environment);
	}

}
