/*
 * Builds, signs and sends device key rotation requests, then parses the server's JSON replies.
 * sendKeyRotationRequest POSTs a RegisterDeviceData, such as one from buildRegisterData, as JSON
 * made by buildRotationJson. sendKeyUpdateRequest builds a status record, signs
 * buildSignableString with the device private key and PUTs it under the transaction id. Both calls
 * read the environment field, so setEnvironment must be called first, or environment.name() throws
 * NullPointerException. The timeout, rdsId and rdsVersion fields are copied onto the one shared
 * httpClient before each request, so setter changes take effect on the next call.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;
import app.rdm.dispatch.ExecutorRegistry;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.RegisterDeviceData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class DeviceKeyRotationManager {
    static {
        // Runs once per class load; Security.addProvider does nothing and returns -1 if Bouncy
        // Castle is already installed, so repeated loading adds no duplicate.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Created per tenant in the constructor; its timeout and RDS headers are overwritten before
     * every request.
     */
    RdmHttpClient httpClient = null;
    /**
     * Does the actual signing and verifying for signData and verifySignature.
     */
    CryptoHelper signer = new CryptoHelper();
    private UidaiEnvironment environment;
    private String rdsVersion;
    private String rdsId;
    private String tenantId = null;
    /**
     * Stays 0 until setTimeout is called, and is handed unchanged to the HTTP client as its read
     * timeout.
     */
    private int timeout;

    protected DeviceKeyRotationManager(String tenantId) {
        this.tenantId = tenantId;
        httpClient = new RdmHttpClient(tenantId);
    }

    // The key generation type is always sent as "clientSide", whatever is passed in.
    private String buildRotationJson(RegisterDeviceData deviceKeyData, String keyGenType,
            String tenantPublicKeyIdentifier, KeyRotationRequestParams params) throws CryptoException {
        KeyRotationData keyData = new KeyRotationData();
        keyData.setDeviceKeyData(deviceKeyData);
        keyData.setKeyGenType("clientSide");
        keyData.setTenantPublicKeyId(tenantPublicKeyIdentifier);
        keyData.setHostId(params.getHostId());
        keyData.setRdServiceVersion(params.getRdServiceVersion());
        keyData.setSafetyNetResponse(params.getSafetyNetResponse());
        keyData.setSafetyNetErrorCode(params.getSafetyNetErrorCode());
        keyData.setSafetyNetErrorMessage(params.getSafetyNetErrorMessage());
        // A missing compliance level is sent as "L0" rather than being dropped by the NON_NULL
        // rule below.
        keyData.setComplianceLevel(params.getComplianceLevel() != null ? params.getComplianceLevel() : "L0");

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Null fields, for example safety-net error fields the caller never set, are left out
            // of the JSON instead of being written as null.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.writeValueAsString(keyData);
        } catch (JsonProcessingException jsonex) {
            throw new CryptoException(jsonex);
        }
    }

    protected TokenRotationServerResponse sendKeyRotationRequest(String rotationURL, RegisterDeviceData data,
            KeyRotationRequestParams params) throws CryptoException {
        SecurityUtils.logInfo("Device Key Rotation - Sending Key Rotation Request to Server.");
        String requestData = buildRotationJson(data, "clientSide",
                SecurityUtils.readProperty("tenant.public.key.id", environment), params);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Per-device debug key, e.g. serial "S1" in PRODUCTION gives
        // "enable.debug.logs.S1.PRODUCTION"; the general "enable.debug.logs" name is passed as the
        // fallback.
        String deviceSpecificProperty = "enable.debug.logs." + data.getSerialNo() + "." + environment.name();
        // Boolean.parseBoolean yields false for null or any text other than "true"
        // (case-insensitive), so debug logging stays off unless set explicitly.
        boolean enableDebugLogs = Boolean.parseBoolean(SecurityUtils.readPropertyOrDefault(tenantId, deviceSpecificProperty, "enable.debug.logs", environment));
        SecurityUtils.logMessageIfEnabled("Device Key Rotation - Post request data:" + requestData, enableDebugLogs);
        httpClient.setReadTimeout(timeout);
        httpClient.setRdsId(rdsId);
        httpClient.setRdsVersion(rdsVersion);
        String serverJSONResponse = httpClient.post(rotationURL, requestData, "POST", environment, data.getDeviceCode());
        SecurityUtils.logMessageIfEnabled("Device Key Rotation - Post request server response:" + serverJSONResponse, enableDebugLogs);
        try {
            // Unknown response fields are ignored, so extra server fields don't fail the parse.
            return mapper.readValue(serverJSONResponse, TokenRotationServerResponse.class);
        } catch (JsonParseException e) {
            throw new CryptoException(e);
        } catch (JsonMappingException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    public TokenRotationServerResponse sendKeyUpdateRequest(String url, RSAPrivateKey privateKey, String txnId,
            KeyRotationRequestParams params, String deviceCode) throws CryptoException {
        SecurityUtils.logInfo("Device Key Rotation - Sending update(PUT) new key request.");
        // The millisecond timestamp becomes part of the signed string, so it is fixed before
        // signing.
        long timestamp = System.currentTimeMillis();
        RegisterDeviceData data = new RegisterDeviceData();
        data.setModelId(params.getModelId());
        data.setDeviceCode(deviceCode);
        data.setTimestamp(timestamp);
        data.setTxnId(txnId);
        // The status and the empty error message both enter buildSignableString, so the receiver
        // must rebuild the same text to verify.
        data.setStatus("success");
        data.setErrorMessage("");
        // Signing happens before setSignature, so the signature itself is never part of the signed
        // content.
        byte[] signString = signData(privateKey, buildSignableString(data));
        data.setSignature(new String(Base64.encode(signString)));
        String requestData = buildRotationJson(data, "clientSide",
                SecurityUtils.readProperty("tenant.public.key.id", environment), params);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The serial comes from params because this freshly built data was never given one.
        String deviceSpecificProperty = "enable.debug.logs." + params.getSerialNo() + "." + environment.name();
        boolean enableDebugLogs = Boolean.parseBoolean(SecurityUtils.readPropertyOrDefault(tenantId, deviceSpecificProperty, "enable.debug.logs", environment));
        SecurityUtils.logMessageIfEnabled("Device Key Rotation - PUT request data:" + requestData, enableDebugLogs);
        httpClient.setReadTimeout(timeout);
        httpClient.setRdsId(rdsId);
        httpClient.setRdsVersion(rdsVersion);
        String serverJSONResponse =
                httpClient.post(url + "/" + txnId, requestData, "PUT", environment, deviceCode);
        SecurityUtils.logMessageIfEnabled("Device Key Rotation - PUT request server response:" + serverJSONResponse, enableDebugLogs);
        try {
            return mapper.readValue(serverJSONResponse, TokenRotationServerResponse.class);
        } catch (JsonParseException e) {
            throw new CryptoException(e);
        } catch (JsonMappingException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Carries only the new public key and identity fields, with modulus and exponent
     * Base64-encoded; no txnId or status is set here.
     */
    protected RegisterDeviceData buildRegisterData(KeyRotationRequestParams params, RSAPublicKey publicKey,
            long timestamp, String deviceCode) {
        String pubKeyModulus = SecurityUtils.toBase64(publicKey.getModulus());
        String pubExponent = SecurityUtils.toBase64(publicKey.getPublicExponent());
        RegisterDeviceData data = new RegisterDeviceData();
        data.setModelId(params.getModelId());
        data.setDeviceCode(deviceCode);
        data.setNewDeviceKeyModulas(pubKeyModulus);
        data.setNewDeviceKeyPublicExponent(pubExponent);
        data.setTimestamp(timestamp);
        return data;
    }

    /**
     * Concatenates the response fields with no separators, in a fixed order that must match the
     * signer's. The optional pre-production fields become "" when null, while a null required
     * field is appended as the text "null".
     */
    protected String buildResponseString(TRDeviceResponseData responseData) {
        StringBuilder builder = new StringBuilder();
        builder.append(responseData.getTxnId());
        builder.append(responseData.getStatus());
        builder.append(responseData.getUidaiKeyModulas());
        builder.append(responseData.getUidaiKeyPublicExponent());
        builder.append(responseData.getUidaiCI());
        builder.append(responseData.getSignedDeviceCert());
        builder.append(responseData.getDeviceCode());
        builder.append(responseData.getTimestamp());
        builder.append(responseData.getNonce() != null ? responseData.getNonce() : "");
        builder.append(responseData.getUidaiPreProdCI() != null ? responseData.getUidaiPreProdCI() : "");
        builder.append(
                responseData.getUidaiPreProdKeyModulas() != null ? responseData.getUidaiPreProdKeyModulas() : "");
        builder.append(responseData.getUidaiPreProdKeyPublicExponent() != null
                ? responseData.getUidaiPreProdKeyPublicExponent()
                : "");
        return builder.toString();
    }

    /**
     * Order is model id, device code, timestamp, modulus, exponent; changing it changes the signed
     * bytes.
     */
    protected String buildRequestString(RegisterDeviceData data) {
        StringBuilder builder = new StringBuilder();
        builder.append(data.getModelId());
        builder.append(data.getDeviceCode());
        builder.append(data.getTimestamp());
        builder.append(data.getNewDeviceKeyModulas());
        builder.append(data.getNewDeviceKeyPublicExponent());
        return builder.toString();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Must be called before either send method, since both read property values and the debug key
     * from this environment.
     */
    protected void setEnvironment(UidaiEnvironment environment) {
        this.environment = environment;
    }

    public void setRdsVersion(String rdsVersion) {
        this.rdsVersion = rdsVersion;
    }

    /**
     * Checks the signature against the tenant key for the current environment and rewraps any
     * CryptoException.
     */
    public boolean verifySignature(String data, String signature) throws CryptoException {
        try {
            return signer.verifySignature(tenantId, data, signature, environment);
        } catch (CryptoException signatureException) {
            throw new CryptoException(signatureException);
        }
    }

    public byte[] signData(PrivateKey privateKey, String signData) throws CryptoException {
        try {
            return signer.signData(privateKey, signData);
        } catch (CryptoException signatureException) {
            throw new CryptoException(signatureException);
        }
    }

    /**
     * Model id, device code, timestamp, status and transaction id are joined without separators in
     * this order.
     */
    protected String buildResponseSignString(TRDeviceResponseData responseData) {
        StringBuilder builder = new StringBuilder();
        builder.append(responseData.getModelId());
        builder.append(responseData.getDeviceCode());
        builder.append(responseData.getTimestamp());
        builder.append(responseData.getStatus());
        builder.append(responseData.getTxnId());
        return builder.toString();
    }

    /**
     * E.g. model "M", device "D", timestamp 1000, txnId "T", status "success" and error "" give
     * "MD1000Tsuccess".
     */
    public String buildSignableString(RegisterDeviceData data) {
        StringBuilder builder = new StringBuilder();
        builder.append(data.getModelId());
        builder.append(data.getDeviceCode());
        builder.append(data.getTimestamp());
        builder.append(data.getTxnId());
        builder.append(data.getStatus());
        builder.append(data.getErrorMessage());
        return builder.toString();
    }

    /**
     * Any failure from the certificate helper, checked or unchecked, is rethrown as
     * CryptoException with a fixed message.
     */
    protected PrivateKey loadPrivateKey(final String keyName, final String password) throws CryptoException {
        try {
            return ExecutorRegistry.getCertificateHelper().loadPrivateKey(keyName, password);
        } catch (Exception e) {
            throw new CryptoException("Read private key exception.", e);
        }
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }
}
