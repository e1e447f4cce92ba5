/*
 * Builds, sends and parses the device registration exchange, and keeps settings for one app
 * context in the config store. isOtpRequired posts the caller's parameters to the token requisite
 * URL and saves the returned SafetyNet nonce in a static field that getSafetyNetNonce exposes.
 * buildRegistrationPayload turns device data into UTF-8 JSON bytes. registerDevice posts strings
 * of the kind that encryptPayload and encryptSessionKey return, and parseStatusResponse reads
 * decrypted reply bytes. setSafetyNetApiKey, setSensorDetail and setPlatform share one write
 * pattern. handleUpgrades and getWhitelistedCallerApps pass appContext on to other stores.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredServerResponse;
import com.soldevia.rdm.security.models.RegisterDeviceData;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.ServerRequestParams;
import com.soldevia.rdm.security.models.StatusResponse;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.security.android.WhitelistedCallerAppStore;
import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.api.SecureStore;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Registration, OTP check, SafetyNet and platform settings, and tenant identity storage for one
 * app context. setEnvironment must be called before registerDevice, isOtpRequired or
 * encryptSessionKey, because they read the environment field.
 */
public class DeviceRegistrationManager {
    /**
     * Null until setEnvironment is called. It selects the property values and the server target
     * used by registerDevice and isOtpRequired, and the key used by encryptSessionKey.
     */
    private UidaiEnvironment environment;
    private String appContext;
    /**
     * One helper per manager; encryptSessionKey, encryptPayload and decryptPayload all go through
     * it.
     */
    private CryptoHelper cipher = new CryptoHelper();
    /**
     * Static, so one value is shared by every instance and app context; the most recent successful
     * isOtpRequired parse overwrites it.
     */
    private static String safetyNetNonce;

    protected static String getSafetyNetNonce() {
        return safetyNetNonce;
    }

    private static void setSafetyNetNonce(String safetyNetNonce1) {
        safetyNetNonce = safetyNetNonce1;
    }

    /**
     * Bound to appContext at construction. registerDevice sets rdsId and rdsVersion on it, and
     * those values stay in place for later posts from the same instance, including isOtpRequired.
     */
    RdmHttpClient serverClient;

    protected DeviceRegistrationManager(String appContext) {

        this.appContext = appContext;
        this.serverClient = new RdmHttpClient(appContext);
    }

    protected RDServerResponse registerDevice(String serverURL, String registerDeviceData, long timestamp,
                                              String encSessionKey, String serialNo, String rdsId, String rdsVersion, SafetyNetCheckResponse safetyNetCheckResponse, String platform) throws CryptoException {
        RDServerResponse rdServerResponse = null;
        ServerRequestParams serverRequestParams = null;
        SecurityUtils.logInfo("Device Registration - Sending request to Server for registration.");

        serverRequestParams = new ServerRequestParams();
        serverRequestParams.setRegisterDeviceData(registerDeviceData);
        serverRequestParams.setTimestamp(timestamp);
        serverRequestParams.setEncSessionKey(encSessionKey);
        // The key generation type is the same fixed value on every registration request.
        serverRequestParams.setKeyGenType("clientSide");
        serverRequestParams.setTenantPublicKeyId(SecurityUtils.readProperty("tenant.public.key.id", environment));
        serverRequestParams.setRdServiceId(rdsId);
        serverRequestParams.setRdServiceVersion(rdsVersion);
        serverRequestParams.setPlatform(platform);
        // Set on the client before the post, so that this request already carries the service id
        // and version.
        serverClient.setRdsId(rdsId);
        serverClient.setRdsVersion(rdsVersion);
        // Without a SafetyNet response these three fields stay null, and the NON_NULL setting
        // below leaves them out of the JSON entirely.
        if (safetyNetCheckResponse != null) {
            serverRequestParams.setSafetyNetResponse(safetyNetCheckResponse.getJwsResult());
            serverRequestParams.setSafetyNetErrorCode(safetyNetCheckResponse.getErrorCode());
            serverRequestParams.setSafetyNetErrorMessage(safetyNetCheckResponse.getErrorMessage());
        }


        String jsonRequestString = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // NON_NULL writes only the fields that were set, so optional values are absent from
            // the JSON rather than sent as null.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            jsonRequestString = mapper.writeValueAsString(serverRequestParams);
        } catch (JsonProcessingException e) {
            throw new CryptoException(e);
        }
        // For example, serial "123" gives "enable.debug.logs.123." followed by the environment
        // name, with "enable.debug.logs" as the fallback key. This throws NullPointerException if
        // no environment was set.
        String debugLogKey = "enable.debug.logs." + serialNo + "." + environment.name();
        boolean debugLogsEnabled = Boolean.parseBoolean(SecurityUtils.readPropertyOrDefault(appContext, debugLogKey, "enable.debug.logs", environment));
        // The request and reply bodies carry the encrypted data and session key. They are logged
        // only when the serial-specific or the global debug property reads as "true".
        SecurityUtils.logMessageIfEnabled("Device Registration - Request message:" + jsonRequestString, debugLogsEnabled);
        String serverResponse = serverClient.post(serverURL, jsonRequestString, "POST", environment, null);
        SecurityUtils.logMessageIfEnabled("Device Registration - Server Response message:" + serverResponse, debugLogsEnabled);
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown fields in the reply are ignored, so extra server fields do not fail parsing.
            // Each of the three failures below becomes a CryptoException wrapping its cause.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            rdServerResponse = mapper.readValue(serverResponse, RDServerResponse.class);
        } catch (JsonParseException e) {

            throw new CryptoException(e);
        } catch (JsonMappingException e) {

            throw new CryptoException(e);
        } catch (IOException e) {

            throw new CryptoException(e);
        }
        return rdServerResponse;
    }


    /**
     * Encrypts with the key that the cipher loads for this app context and environment, and
     * returns it as a string.
     */
    protected String encryptSessionKey(byte[] sessionKey) throws CryptoException {
        return cipher.encryptWithLoadedKey(appContext, sessionKey, environment);
    }

    /**
     * Delegates to the GCM helper. The timestamp is passed through, and prependTimestamp decides
     * whether it is placed before the data. decryptPayload takes the same key and timestamp
     * arguments.
     */
    protected String encryptPayload(byte[] data, byte[] key, String isoTimestamp, boolean prependTimestamp) throws CryptoException {
        return cipher.encryptGcmPayload(data, key, isoTimestamp, prependTimestamp);
    }

    protected void setEnvironment(UidaiEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Rejects a blank key. Writes with setConfig when nothing is stored, and with updateConfig
     * when a different key is stored. A key equal to the stored one, ignoring case, causes no
     * write. Store errors come back as CryptoException carrying only the message.
     */
    protected void setSafetyNetApiKey(String safetyNetApiKey) throws CryptoException {
        try {
            if (SecurityUtils.trimmedLength(safetyNetApiKey) == 0) {
                throw new CryptoException("SafetyNet API key should not be empty");
            }
            String existingKey = ConfigStore.getConfig(appContext, "SAFETY_NET_API_KEY");
            if (SecurityUtils.trimmedLength(existingKey) == 0) {
                ConfigStore.setConfig(appContext, "SAFETY_NET_API_KEY", safetyNetApiKey);
            } else {
                if (safetyNetApiKey.equalsIgnoreCase(existingKey)) {
                    return;
                }
                ConfigStore.updateConfig(appContext, "SAFETY_NET_API_KEY", safetyNetApiKey);
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Works like setSafetyNetApiKey, but each sensor gets its own entry. For example, sensorID
     * "S1" writes "sensor_detail_key_S1". Only sensorDetail is checked for blankness, not
     * sensorID.
     */
    protected void setSensorDetail(String sensorID, String sensorDetail) throws CryptoException {
        try {
            if (SecurityUtils.trimmedLength(sensorDetail) == 0) {
                throw new CryptoException("sensorDetail should not be empty");
            }
            String existingKey = ConfigStore.getConfig(appContext, "sensor_detail_key_" + sensorID);
            if (SecurityUtils.trimmedLength(existingKey) == 0) {
                ConfigStore.setConfig(appContext, "sensor_detail_key_" + sensorID, sensorDetail);
            } else {
                if (sensorDetail.equalsIgnoreCase(existingKey)) {
                    return;
                }
                ConfigStore.updateConfig(appContext, "sensor_detail_key_" + sensorID, sensorDetail);
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * The result starts as true. A JSON or IO failure is only logged, so the method then returns
     * true. JsonProcessingException is a subclass of IOException, so its catch must come first or
     * the code would not compile.
     */
    protected boolean isOtpRequired(OtpRequiredRequestParams otpRequiredRequestParams) throws CryptoException {
        boolean isOTPRequired = true;
        if (SecurityUtils.trimmedLength(otpRequiredRequestParams.getComplianceLevel()) == 0) {
            // Changes the caller's own params object, so the caller sees "L0" afterwards.
            otpRequiredRequestParams.setComplianceLevel("L0");
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            String jsonRequestString = mapper.writeValueAsString(otpRequiredRequestParams);

            String serverURL = SecurityUtils.readProperty("rdm.token.requisite.url", environment);
            String serverResponse = serverClient.post(serverURL, jsonRequestString, "POST", environment, null);
            OtpRequiredServerResponse otpRequiredServerResponse = mapper.readValue(serverResponse, OtpRequiredServerResponse.class);

            String isOtpRequiredResponse = otpRequiredServerResponse.getIsTokenRequired();
            // The nonce is stored before the flag is examined, so it is replaced even when the
            // flag is blank.
            setSafetyNetNonce(otpRequiredServerResponse.getSafetyNetNonce());
            if (SecurityUtils.trimmedLength(isOtpRequiredResponse) == 0) {
                isOTPRequired = true;
            } else {
                SecurityUtils.logInfo("Is OTP required response from Server is :" + isOtpRequiredResponse);
                // Boolean.valueOf gives true only for "true" in any letter case. For example,
                // "TRUE" gives true, while "yes" or "1" give false.
                isOTPRequired = Boolean.valueOf(isOtpRequiredResponse);
            }

        } catch (JsonProcessingException e) {
            SecurityUtils.logInfo("Error in isOtpRequired forming Json String." + e.getMessage());
        } catch (IOException e) {
            SecurityUtils.logInfo("Error in isOtpRequired forming IOException String." + e.getMessage());
        }
        return isOTPRequired;
    }

    /**
     * Copies the request fields into RegisterDeviceData, adds the device public key parts and the
     * timestamp, and returns the JSON as UTF-8 bytes. The OTP travels as the one-time token.
     */
    protected byte[] buildRegistrationPayload(DeviceRegistrationRequestParams deviceRegistrationRequestParams, String deviceKeyModulus, String devicePublicExponent, long timestamp) throws CryptoException {
        RegisterDeviceData registerDeviceData = new RegisterDeviceData();
        registerDeviceData.setSerialNo(deviceRegistrationRequestParams.getSerialNo());
        registerDeviceData.setIdHash(deviceRegistrationRequestParams.getIdHash());
        registerDeviceData.setModelId(deviceRegistrationRequestParams.getModelId());
        registerDeviceData.setOneTimeToken(deviceRegistrationRequestParams.getOtp());
        registerDeviceData.setDeviceKeyModulas(deviceKeyModulus);
        registerDeviceData.setDeviceKeyPublicExponent(devicePublicExponent);
        registerDeviceData.setTimestamp(timestamp);
        registerDeviceData.setHostId(deviceRegistrationRequestParams.getHostId());
        String complianceLevel = deviceRegistrationRequestParams.getComplianceLevel();

        // Only null is replaced with "L0" here; an empty string is kept. isOtpRequired, by
        // contrast, also replaces blank values.
        if (complianceLevel == null) {
            complianceLevel = "L0";
        }

        registerDeviceData.setComplianceLevel(complianceLevel);

        String jsonRequestString = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            jsonRequestString = mapper.writeValueAsString(registerDeviceData);
        } catch (JsonProcessingException e) {

            throw new CryptoException(e);
        }
        try {
            // Every Java platform supports UTF-8, so the catch below is there only to satisfy the
            // checked exception.
            return jsonRequestString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

            throw new CryptoException(e);
        }
    }

    protected byte[] decryptPayload(byte[] data, byte[] key, String isoTimestamp) {
        return cipher.decryptGcm(data, key, isoTimestamp);
    }

    protected StatusResponse parseStatusResponse(byte[] decryptedResponseInBytes) throws CryptoException {
        String decryptedServerResponse = null;
        StatusResponse statusResponse = null;
        try {
            // Decodes with the platform default charset, not an explicit one.
            decryptedServerResponse = new String(decryptedResponseInBytes);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            statusResponse = mapper.readValue(decryptedServerResponse, StatusResponse.class);
            // A reply with a device code is marked "success" whatever status it carried. Without a
            // device code, the parsed status is kept as it is.
            if (statusResponse.getDeviceCode() != null) {
                statusResponse.setStatus("success");
            }
        } catch (JsonParseException e) {

            throw new CryptoException(e);
        } catch (JsonMappingException e) {

            throw new CryptoException(e);
        } catch (IOException e) {

            throw new CryptoException(e);
        }
        return statusResponse;
    }

    /**
     * Same write pattern as setSafetyNetApiKey, stored under "PLATFORM".
     */
    protected void setPlatform(String platform) throws CryptoException {
        try {
            if (SecurityUtils.trimmedLength(platform) == 0) {
                throw new CryptoException("platform should not be empty");
            }
            String existingKey = ConfigStore.getConfig(appContext, "PLATFORM");
            if (SecurityUtils.trimmedLength(existingKey) == 0) {
                ConfigStore.setConfig(appContext, "PLATFORM", platform);
            } else {
                if (platform.equalsIgnoreCase(existingKey)) {
                    return;
                }
                ConfigStore.updateConfig(appContext, "PLATFORM", platform);
            }
        } catch (SqlStoreException e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Order matters. The store upgrade runs first. The key store upgrade with the same credential
     * source and the legacy device code upgrade run only if that upgrade succeeds.
     */
    protected void handleUpgrades(String credentialSource) throws CryptoException {
        SecureStore identityStore = ExecutorRegistry.getSecureStore();
        try {
            identityStore.handleUpgrade(appContext, credentialSource);
        } catch (SqlStoreException ex) {
            SecurityUtils.logError(ex.getMessage(), ex);
            // The store failure is wrapped with its cause, whereas the settings writers keep only
            // the message. Throwing here leaves the key store and device codes untouched.
            throw new CryptoException(ex);
        }
        ExecutorRegistry.getCertificateHelper().upgradeKeyStore(appContext, credentialSource);
        new DeviceCodeStore(appContext).upgradeLegacyDeviceCodes();
    }

    /**
     * Opens a fresh store bound to this app context on each call and returns its list for
     * serialNo.
     */
    protected List<WhitelistedCallerAppDetail> getWhitelistedCallerApps(String serialNo) throws CryptoException {
        return new WhitelistedCallerAppStore(appContext).getWhitelistedCallerApps(serialNo);
    }
}
