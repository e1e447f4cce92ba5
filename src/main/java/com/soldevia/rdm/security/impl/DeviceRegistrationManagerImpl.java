/*
 * Registers a device with a remote server and keeps the resulting key pair, device code and
 * connection settings in a store named by the constructor argument. registerDevice is the main
 * path. It optionally runs a SafetyNet check, builds a payload around a fresh RSA public key and
 * encrypts it with a random session key. It then sends the payload, decrypts the reply, stores the
 * key pair, a key digest and the device code, and needs a successful key rotation through
 * TelemetryCommandService before it returns. The environment field is shared state: setEnvironment
 * must run before registerDevice, and the value is pushed into the server client and the telemetry
 * service each time they are used. The proxy and domain override setters validate their input,
 * then write to the store only when nothing is saved yet or the saved value differs.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.ProxyDAO;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.StatusResponse;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.api.CertificateHelper;
import app.crypto.error.CodedCryptoException;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.crypto.service.DeviceRegistrationService;
import app.security.android.SafetyNetChecker;

import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Every store read and write made by an instance goes through the same storeName, which also names
 * the server client and device-code store built in the constructor.
 */
public class DeviceRegistrationManagerImpl implements DeviceRegistrationService {

    // Registers the BouncyCastle provider used by the cryptographic operations.
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Sends the registration, OTP and whitelist requests. Its environment is set from
     * this.environment inside registerDevice and isOtpRequired, because setEnvironment on this
     * class does not forward it.
     */
    private final DeviceRegistrationManager serverClient;
    private final String storeName;
    private final DeviceCodeStore deviceCodeStore;
    /**
     * Read by registerDevice, isDomainOverrideChanged, runTelemetryCycle and isOtpRequired; null
     * until setEnvironment is called.
     */
    private UidaiEnvironment environment;
    /**
     * Taken from ExecutorRegistry once. It holds the key pair stored by registerDevice, deletes
     * that entry when key rotation fails, and answers the certificate lookup in
     * isRegistrationRequired.
     */
    private CertificateHelper keyStoreManager;
    private String platform;

    /**
     * Uses no code-signature params and a null credential source.
     */
    public DeviceRegistrationManagerImpl(final String config) throws CryptoException {
        this(config, null, null);
    }

    /**
     * environment stays null until setEnvironment is called. registerDevice dereferences it, so
     * setEnvironment must come first.
     */
    public DeviceRegistrationManagerImpl(final String config, final CodeSignatureVerifierParams codeSignatureVerifierParams, final String credentialSource) throws CryptoException {
        this.storeName = config;
        this.serverClient = new DeviceRegistrationManager(this.storeName);
        this.deviceCodeStore = new DeviceCodeStore(this.storeName);
        this.keyStoreManager = ExecutorRegistry.getCertificateHelper();
        // If this verification throws, the constructor stops before handleUpgrades and the
        // environment write run.
        ExecutorRegistry.getCodeSignatureVerifier().verify(codeSignatureVerifierParams);
        this.serverClient.handleUpgrades(credentialSource);
        SecurityUtils.persistRegisteredEnvironment(this.storeName);
        // The host override id receives the same config string that names the store.
        RdmConfig.setHostOverrideId(config);
    }

    /**
     * The first write uses setConfig and later changes use updateConfig. An unchanged value writes
     * nothing. The cache is cleared only after a write, so later reads see the new detail.
     */
    private void storeDomainOverride(final DomainOverrideDetail domainOverrideDetail,
                                     final DomainOverrideDetail persistedDomainOverride) throws SqlStoreException, CryptoException {
        // Serialized before a path is chosen, so the first write and an update both save identical
        // JSON.
        final String domainOverrideJsonString = SecurityUtils.toJson(domainOverrideDetail);
        if (persistedDomainOverride == null) {
            ConfigStore.setConfig(this.storeName, "domain_override_detail_key", domainOverrideJsonString);
            RdmConfig.clearCache();
        } else if (this.isDomainOverrideChanged(domainOverrideDetail, persistedDomainOverride, this.storeName)) {
            ConfigStore.updateConfig(this.storeName, "domain_override_detail_key", domainOverrideJsonString);
            RdmConfig.clearCache();
        }
    }

    /**
     * Compares the new proxy with the saved one, by type first. NONE and USE_SYSTEM_SETTING count
     * as changed only when the saved type differs. When both are MANUAL_SETTING, any difference in
     * user, password, host or port counts; when both are USERNAME_AND_PASSWORD_SETTING, only user
     * and password count. In setCustomProxy these fields have already passed serializeProxy's
     * completeness checks.
     */
    private boolean isProxyChanged(final CustomProxy persistedProxy, final CustomProxy customProxy) {
        boolean isChanged = false;
        if (customProxy.getProxyType().equals(ProxySettingType.NONE) || customProxy.getProxyType().equals(ProxySettingType.USE_SYSTEM_SETTING)) {
            if (!customProxy.getProxyType().equals(persistedProxy.getProxyType())) {
                return true;
            }
        } else if (customProxy.getProxyType().equals(ProxySettingType.MANUAL_SETTING) && customProxy.getProxyType().equals(persistedProxy.getProxyType())) {
            if (!customProxy.getProxyUser().equals(persistedProxy.getProxyUser()) || !customProxy.getProxyPassword().equals(persistedProxy.getProxyPassword()) || !customProxy.getHostip().equals(persistedProxy.getHostip()) || !customProxy.getPort().equals(persistedProxy.getPort())) {
                return true;
            }
        } else if (customProxy.getProxyType().equals(ProxySettingType.USERNAME_AND_PASSWORD_SETTING) && customProxy.getProxyType().equals(persistedProxy.getProxyType())) {
            if (!customProxy.getProxyUser().equals(persistedProxy.getProxyUser()) || !customProxy.getProxyPassword().equals(persistedProxy.getProxyPassword())) {
                return true;
            }
        } else {
            // Reached when the type switched into MANUAL_SETTING or USERNAME_AND_PASSWORD_SETTING,
            // for example saved NONE and new MANUAL_SETTING, or for any other type, so such saves
            // always write.
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Equal IP, port and option mean unchanged. A differing detail counts as changed only if no
     * environment is registered yet or the registered one matches this.environment. For example, a
     * store registered under one environment, with a different or null this.environment, returns
     * false and storeDomainOverride writes nothing.
     */
    private boolean isDomainOverrideChanged(final DomainOverrideDetail domainOverrideDetail,
                                            final DomainOverrideDetail persistedDomainOverride, final String configName) {
        final UidaiEnvironment serverEnvironment = SecurityUtils.getRegisteredServerEnvironment(configName);
        if (domainOverrideDetail.getIp().equals(persistedDomainOverride.getIp()) && domainOverrideDetail.getPort().equals(persistedDomainOverride.getPort()) && domainOverrideDetail.getDomainOverrideOption().equals(persistedDomainOverride.getDomainOverrideOption())) {
            return false;
        }
        return serverEnvironment == null || serverEnvironment.equals(this.environment);
    }

    /**
     * Validates the proxy for its type and returns it as ProxyDAO JSON. MANUAL_SETTING copies
     * host, port, user and password, and USERNAME_AND_PASSWORD_SETTING copies user and password;
     * either throws if one of its fields is blank after trimming. Other types copy nothing but the
     * type.
     */
    private String serializeProxy(final CustomProxy customProxy) throws CryptoException {
        final ProxyDAO proxyDetails = new ProxyDAO();
        if (customProxy.getProxyType().equals(ProxySettingType.MANUAL_SETTING)) {
            if (this.isManualProxyComplete(customProxy)) {
                proxyDetails.setHostip(customProxy.getHostip());
                proxyDetails.setPort(customProxy.getPort());
                proxyDetails.setProxyUser(customProxy.getProxyUser());
                proxyDetails.setProxyPassword(customProxy.getProxyPassword());
                proxyDetails.setProxyType(customProxy.getProxyType().toString());
            } else {
                throw new CryptoException("Value cannot be null for " + ProxySettingType.MANUAL_SETTING);
            }
        }
        if (customProxy.getProxyType().equals(ProxySettingType.USERNAME_AND_PASSWORD_SETTING)) {
            if (this.isUsernamePasswordProxyComplete(customProxy)) {
                proxyDetails.setProxyUser(customProxy.getProxyUser());
                proxyDetails.setProxyPassword(customProxy.getProxyPassword());
            } else {
                throw new CryptoException("Value cannot be null for " + ProxySettingType.USERNAME_AND_PASSWORD_SETTING);
            }
        }
        // Runs for every type after the type-specific branches; for MANUAL_SETTING it repeats the
        // value already set.
        proxyDetails.setProxyType(customProxy.getProxyType().toString());
        return SecurityUtils.toJson(proxyDetails);
    }

    /**
     * NONE passes without looking at IP or port, so blank values are allowed there. Any other
     * option needs a non-null option plus a non-blank IP and port, and a failing detail is logged
     * in full as JSON before the exception.
     */
    private void validateDomainOverride(final DomainOverrideDetail domainOverrideDetail) throws CryptoException {
        if (domainOverrideDetail.getDomainOverrideOption() != null && domainOverrideDetail.getDomainOverrideOption().equals(DomainOverrideOption.NONE)) {
            return;
        }
        if (domainOverrideDetail.getDomainOverrideOption() == null || SecurityUtils.trimmedLength(domainOverrideDetail.getIp()) == 0 || SecurityUtils.trimmedLength(domainOverrideDetail.getPort()) == 0) {
            final String domainOverrideDetailJsonString = SecurityUtils.toJson(domainOverrideDetail);
            SecurityUtils.logInfo("DomainOverrideDetail data validation failed required data should not be empty: " + domainOverrideDetailJsonString);
            throw new CryptoException("DomainOverrideDetail data validation failed");
        }
    }

    /**
     * All four fields must be non-blank after trimming, whereas USERNAME_AND_PASSWORD_SETTING
     * below checks only user and password.
     */
    private boolean isManualProxyComplete(final CustomProxy proxy) {
        return SecurityUtils.trimmedLength(proxy.getHostip()) != 0 && SecurityUtils.trimmedLength(proxy.getPort()) != 0 && SecurityUtils.trimmedLength(proxy.getProxyPassword()) != 0 && SecurityUtils.trimmedLength(proxy.getProxyUser()) != 0;
    }

    private boolean isUsernamePasswordProxyComplete(final CustomProxy proxy) {
        return SecurityUtils.trimmedLength(proxy.getProxyPassword()) != 0 && SecurityUtils.trimmedLength(proxy.getProxyUser()) != 0;
    }

    /**
     * Reads the store on each call instead of returning this.environment, so the result can differ
     * from what setEnvironment was given.
     */
    @Override
    public UidaiEnvironment getRegisteredEnvironment() {
        return SecurityUtils.getRegisteredServerEnvironment(this.storeName);
    }

    @Override
    public DeviceRegistrationResponse registerDevice(final DeviceRegistrationRequestParams deviceRegistrationRequestParams)
            throws CryptoException {

        SecurityUtils.logInfo("Device Registration - Started.");
        // Pushed on every call, so the server client uses whatever environment setEnvironment last
        // stored here.
        this.serverClient.setEnvironment(this.environment);
        SafetyNetCheckResponse safetyNetCheckResponse = null;
        // The SafetyNet check runs only when a non-blank nonce exists. Otherwise the response
        // stays null, and null is sent both to the server and to key rotation. A store without the
        // API key becomes a coded error carrying SAFETY_NET_API_KEY_NOT_FOUND.
        if (SecurityUtils.trimmedLength(DeviceRegistrationManager.getSafetyNetNonce()) != 0) {
            final SafetyNetChecker safetyNetChecker = new SafetyNetChecker();
            try {
                final String apiKey = ConfigStore.getConfig(this.storeName, "SAFETY_NET_API_KEY");
                safetyNetCheckResponse = safetyNetChecker.runSafetyNetCheck(apiKey, DeviceRegistrationManager.getSafetyNetNonce());
            } catch (SqlStoreException e) {
                throw new CodedCryptoException(e.getMessage(), String.valueOf(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND.getErrorCode()));
            }
        }
        // One timestamp serves the payload and the server call, and its ISO form is passed to both
        // encryptPayload and decryptPayload, so request and reply use the same value.
        final long timestamp = System.currentTimeMillis();
        final String isoCurrentTime = SecurityUtils.formatIsoTimestamp(timestamp);
        SecurityUtils.logInfo("Device Registration - isoCurrentTime" + isoCurrentTime);
        // A fresh 2048-bit pair is made on each call. Only the Base64 modulus and public exponent
        // go into the payload, and the pair is stored only after the server answers without an
        // error code.
        final KeyPair keyPair = KeyGenerator.generateKeyPair("RSA", 2048);
        SecurityUtils.logInfo("Device Registration - Key Pair Generated.");
        final RSAPublicKey pk = (RSAPublicKey) keyPair.getPublic();
        final String modulus = SecurityUtils.toBase64(pk.getModulus());
        final String exponent = SecurityUtils.toBase64(pk.getPublicExponent());
        final byte[] registrationRequestData = this.serverClient.buildRegistrationPayload(deviceRegistrationRequestParams, modulus, exponent, timestamp);
        // For serial ABC1 this builds enable.debug.logs.ABC1 followed by a dot and the environment
        // name, with enable.debug.logs handed over as the fallback key.
        final String debugFlagKey = "enable.debug.logs." + deviceRegistrationRequestParams.getSerialNo() + "." + this.environment.name();
        final String debugFlag = SecurityUtils.readPropertyOrDefault(this.storeName, debugFlagKey, "enable.debug.logs", this.environment);
        // Boolean.parseBoolean is true only for the text true in any letter case, so a null or
        // other value keeps the payload dump off.
        final boolean debugLog = Boolean.parseBoolean(debugFlag);
        SecurityUtils.logMessageIfEnabled("Device Registration - Registration Request Data:" + new String(registrationRequestData), debugLog);
        // The same session key encrypts this request and decrypts the reply below; the server
        // receives it encrypted by encryptSessionKey.
        final byte[] sessionKey = KeyGenerator.generateRandomBytes();
        SecurityUtils.logInfo("Device Registration - Session Key Generated.");
        final String encryptedData = this.serverClient.encryptPayload(registrationRequestData, sessionKey, isoCurrentTime, false);
        SecurityUtils.logInfo("Device Registration - Encrypted Data with Session.");
        final String encryptedSessionKey = this.serverClient.encryptSessionKey(sessionKey);
        SecurityUtils.logInfo("Device Registration - Encrypted Session with public key.");
        final String url = SecurityUtils.readProperty("rdm.registration.url", this.environment);
        final RDServerResponse rdServerResponse = this.serverClient.registerDevice(url, encryptedData, timestamp, encryptedSessionKey, deviceRegistrationRequestParams.getSerialNo(), deviceRegistrationRequestParams.getRdServiceId(), deviceRegistrationRequestParams.getRdServiceVersion(), safetyNetCheckResponse, this.platform);
        SecurityUtils.logInfo("Device Registration - Got response from Server.");
        // A non-null error code ends the call before any key, digest or device code is stored. If
        // a non-blank SafetyNet code can be extracted, it is thrown as a coded exception;
        // otherwise the server's own code and message are used.
        if (rdServerResponse.getErrorCode() != null) {
            final String safetyNetErrorCode = SecurityUtils.extractSafetyNetErrorCode(rdServerResponse.getErrorCode());
            if (SecurityUtils.trimmedLength(safetyNetErrorCode) != 0) {
                SecurityUtils.logInfo("Error Code::" + safetyNetErrorCode);
                throw new CodedCryptoException(rdServerResponse.getErrorMessage(), safetyNetErrorCode);
            }
            SecurityUtils.logInfo("Error Code::" + rdServerResponse.getErrorCode());
            throw new CryptoException(rdServerResponse.getErrorMessage(), rdServerResponse.getErrorCode());
        } else {
            // The reply payload arrives as Base64 and is opened with the session key and ISO time
            // from the request.
            final byte[] serverResponseBytes = Base64.decode(rdServerResponse.getRegisterDeviceData());
            final byte[] decryptedResponse = this.serverClient.decryptPayload(serverResponseBytes, sessionKey, isoCurrentTime);
            SecurityUtils.logInfo("Device Registration - Decrypting Server response.");
            final StatusResponse statusResponse = this.serverClient.parseStatusResponse(decryptedResponse);
            final String status = statusResponse.getStatus();
            SecurityUtils.logInfo("Device Registration - Server response Status:" + status);
            // The boolean results of this store and of storeDeviceCode are only logged, so a false
            // value does not stop registration.
            final boolean isCertificateGenerated = this.keyStoreManager.storeKeyPair(this.storeName, keyPair, null, deviceRegistrationRequestParams.getSerialNo());
            SecurityUtils.logInfo("Device Registration - PKCS12 file created:" + isCertificateGenerated);
            // The stored digest is the private key's modulus bytes turned into a String with the
            // platform default charset.
            final String digest = new String(((RSAPrivateKey) keyPair.getPrivate()).getModulus().toByteArray());
            SecurityUtils.setPrivateKeyDigest(this.storeName, digest, deviceRegistrationRequestParams.getSerialNo());
            final boolean isCodeStored = this.deviceCodeStore.storeDeviceCode(statusResponse.getDeviceCode(), deviceRegistrationRequestParams.getSerialNo());
            SecurityUtils.logInfo("Device Registration - saved device code:" + isCodeStored);
            // Built now but returned only if key rotation succeeds below.
            final DeviceRegistrationResponse deviceRegistrationResponse = new DeviceRegistrationResponse();
            deviceRegistrationResponse.setStatus(status);
            deviceRegistrationResponse.setErrors(rdServerResponse.getErrors());
            SecurityUtils.logInfo("Device Registration - Completed.");
            // A new telemetry service is created for each call, so its environment has to be set
            // here.
            final TelemetryCommandService telemetryCommandService = new TelemetryCommandService(this.storeName);
            telemetryCommandService.setEnvironment(this.environment);
            KeyRotationResponse keyRotationResponse = null;
            String errorMessage = "";
            // Key rotation is attempted up to three times, five seconds apart.
            for (int counter = 0; counter < 3; ++counter) {
                SecurityUtils.logInfo("Sending request for Telemetry, counter no :" + (counter + 1));
                try {
                    keyRotationResponse = telemetryCommandService.rotateKeys(deviceRegistrationRequestParams.getSerialNo(), deviceRegistrationRequestParams.getHostId(), deviceRegistrationRequestParams.getModelId(), deviceRegistrationRequestParams.getRdServiceVersion(), deviceRegistrationRequestParams.getRdServiceId(), safetyNetCheckResponse);
                    // A null result is a failed attempt that leaves errorMessage alone, so the
                    // final message carries the last exception text, if there was one.
                    if (keyRotationResponse == null) {
                        SecurityUtils.logInfo("Key Rotation not done. Wait for next retry.");
                        // An InterruptedException from this sleep is caught by the Exception
                        // handler below, which records it and waits again before the next attempt.
                        Thread.sleep(5000L);
                        continue;
                    }
                    SecurityUtils.logInfo("Key Rotation Completed.");
                    // Leaving with a non-null response is the only success signal the check after
                    // the loop uses.
                    break;
                } catch (CryptoException cryptoException) {
                    SecurityUtils.logInfo("DeviceRegistration Manager Impl ERROR::" + cryptoException.getMessage());
                    errorMessage = cryptoException.getMessage();
                    keyRotationResponse = null;
                    try {
                        // The wait also follows the third failure, so a run that fails every time
                        // spends about 15 seconds sleeping on top of three server calls.
                        Thread.sleep(5000L);
                        continue;
                    } catch (InterruptedException ignored2) {
                        continue;
                    }
                } catch (Exception exception) {
                    SecurityUtils.logInfo("DeviceRegistration Manager Impl ERROR::" + exception.getMessage());
                    errorMessage = exception.getMessage();
                    keyRotationResponse = null;
                    try {
                        Thread.sleep(5000L);
                        continue;
                    } catch (InterruptedException ignored3) {
                        continue;
                    }
                }
            }
            // After three failures, the key entry is deleted and the digest cleared. The
            // message tail is empty when every attempt only returned null.
            if (keyRotationResponse == null) {
                this.keyStoreManager.deleteKeyEntry(this.storeName, deviceRegistrationRequestParams.getSerialNo());
                SecurityUtils.clearCertDigestAndCustomerCodeFromDb(this.storeName, deviceRegistrationRequestParams.getSerialNo());
                throw new CryptoException("Unable to do key rotation. Registration Failed. " + errorMessage);
            }
            // Reached only when registration and key rotation both succeeded.
            SecurityUtils.persistRegisteredEnvironment(this.storeName);
            return deviceRegistrationResponse;
        }
    }

    @Override
    public void setEnvironment(final UidaiEnvironment environment) throws CryptoException {
        // Assigned before the check, so even when a mismatch throws, the instance keeps the new
        // environment. A store with no registered environment accepts any value.
        this.environment = environment;
        final UidaiEnvironment uidaiEnvironment = SecurityUtils.getRegisteredServerEnvironment(this.storeName);
        if (uidaiEnvironment != null && !uidaiEnvironment.equals(this.environment)) {
            SecurityUtils.logInfo("Registered server environment is : " + uidaiEnvironment.toString() + ":: current environment : " + this.environment.toString());
            throw new CryptoException("Registered Environment & current environment mismatch");
        }
    }

    /**
     * Null is rejected, and on platform "JAVA" USE_SYSTEM_SETTING is refused. Serialization
     * validates before any write. The first save uses setConfig, and later saves use updateConfig
     * only when isProxyChanged reports a difference.
     */
    @Override
    public void setCustomProxy(final CustomProxy customProxy) throws SqlStoreException, CryptoException {
        if (customProxy == null) {
            throw new CryptoException("CustomProxy cannot be null");
        }
        final String platform = SecurityUtils.detectPlatform();
        if (platform.equalsIgnoreCase("JAVA") && customProxy.getProxyType().equals(ProxySettingType.USE_SYSTEM_SETTING)) {
            throw new CryptoException(customProxy.getProxyType() + " is not supported in windows");
        }
        final CustomProxy proxy = SecurityUtils.getProxySetting(this.storeName);
        final String customProxyJsonString = this.serializeProxy(customProxy);
        if (proxy == null) {
            ConfigStore.setConfig(this.storeName, "proxy_setting_key", customProxyJsonString);
        } else if (this.isProxyChanged(proxy, customProxy)) {
            ConfigStore.updateConfig(this.storeName, "proxy_setting_key", customProxyJsonString);
        }
    }

    @Override
    public void applyDomainOverride(final DomainOverrideDetail domainOverrideDetail) throws SqlStoreException, CryptoException {
        if (domainOverrideDetail == null) {
            throw new CryptoException("DomainOverrideDetail cannot be null");
        }
        // Runs before the store is read, so an invalid detail never deletes or replaces the saved
        // one.
        this.validateDomainOverride(domainOverrideDetail);
        final DomainOverrideDetail persistedDomainOverrideDetail = SecurityUtils.getDomainOverrideDetail(this.storeName);
        // validateDomainOverride has already rejected a null option, so this equals call has a
        // non-null receiver. NONE removes a saved detail and clears the cache, and does nothing
        // when none is saved.
        if (domainOverrideDetail.getDomainOverrideOption().equals(DomainOverrideOption.NONE)) {
            if (persistedDomainOverrideDetail == null) {
                return;
            }
            ConfigStore.deleteConfig(this.storeName, "domain_override_detail_key");
            RdmConfig.clearCache();
        } else {
            this.storeDomainOverride(domainOverrideDetail, persistedDomainOverrideDetail);
        }
    }

    @Override
    public void setSafetyNetApiKey(final String apiKey) throws CryptoException {
        this.serverClient.setSafetyNetApiKey(apiKey);
    }

    @Override
    public void setSensorDetail(final String sensorId, final String sensorDetail) throws CryptoException {
        this.serverClient.setSensorDetail(sensorId, sensorDetail);
    }

    /**
     * Telemetry runs only when isRegistrationRequired returns false, that is, when the key store
     * returned a certificate for serialNo. That check uses only serialNo.
     */
    @Override
    public void runTelemetryCycle(final String serialNo, final String hostId, final String modelId, final String rdsVersion, final String rdsId) throws CryptoException {
        final boolean registrationRequired = this.isRegistrationRequired(serialNo, hostId, modelId);
        if (!registrationRequired) {
            final TelemetryCommandService telemetryCommandService = new TelemetryCommandService(this.storeName);
            telemetryCommandService.setEnvironment(this.environment);
            telemetryCommandService.runTelemetryCycle(serialNo, hostId, modelId, rdsVersion, rdsId);
        } else {
            SecurityUtils.logInfo("Device is not registered.");
        }
    }

    @Override
    public boolean isOtpRequired(final OtpRequiredRequestParams otpRequiredRequestParams) throws CryptoException {
        // The environment is pushed first, as in registerDevice, so the OTP check uses the current
        // value.
        this.serverClient.setEnvironment(this.environment);
        return this.serverClient.isOtpRequired(otpRequiredRequestParams);
    }

    /**
     * Only serialNo is used. This returns false only for a non-null certificate. A null
     * certificate or any Throwable returns true.
     */
    @Override
    public boolean isRegistrationRequired(final String serialNo, final String hostId, final String modelId) {
        try {
            final String certificate = this.keyStoreManager.getCertificate(this.storeName, serialNo);
            return certificate == null;
        } catch (Exception exception) {
            SecurityUtils.logInfo("Error in isDeviceRegistrationRequired:" + exception.getMessage());
        } catch (Throwable t) {
            SecurityUtils.logInfo("Error in isDeviceRegistrationRequired:" + t.getMessage());
        }
        return true;
    }

    @Override
    public List<WhitelistedCallerAppDetail> listWhitelistedApps(final String serialNo) throws CryptoException {
        // Unlike isOtpRequired, this does not push the environment, so the server client keeps
        // whatever value registerDevice or isOtpRequired last set.
        return this.serverClient.getWhitelistedCallerApps(serialNo);
    }

    /**
     * The platform is kept and sent with the next registerDevice call.
     */
    @Override
    public void setPlatform(final String platform) throws CryptoException {
        this.serverClient.setPlatform(platform);
        this.platform = platform;
    }
}
