/*
 * Rotates a registered device's RSA key in two exchanges with the key rotation service. rotateKeys
 * copies the stored settings into a DeviceKeyRotationManager helper and signs registration data
 * holding a new 2048-bit public key with the current private key. It sends that data and checks
 * the signed reply and its device code. It then hands the new private key and the reply's
 * transaction id to sendKeyUpdateRequest and checks that second reply the same way. Only after
 * both checks does it store the new key pair, its digest and the certificate data. The setters
 * only hold values that rotateKeys uses.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.RegisterDeviceData;

import app.rdm.dispatch.ExecutorRegistry;
import app.crypto.error.CodedCryptoException;
import app.crypto.error.CryptoException;
import app.crypto.service.KeyRotationService;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * The Class KeyRotationManager.
 */
public class KeyRotationManager implements KeyRotationService {

    /**
     * Device key rotation. The environment, the read timeout, the rdsVersion and the rdsId must
     * all be set before rotateKeys, since they are handed to rotationHelper at its start.
     */
    private final UidaiCertificateStore uidaiCertStore;
    private final String appContext;
    /**
     * Created once per manager. Its environment, timeout and ids are set again at the start of
     * every rotateKeys call.
     */
    private final DeviceKeyRotationManager rotationHelper;

    private UidaiEnvironment environment;
    /**
     * Stays 0 until setReadTimeout is called.
     */
    private int readTimeout;
    private String rdsId;
    private String rdsVersion;

    /**
     * Instantiates a new key rotation manager.
     *
     * @param appContext the app context
     */
    public KeyRotationManager(String appContext) {
        this.appContext = appContext;
        this.rotationHelper = new DeviceKeyRotationManager(this.appContext);
        this.uidaiCertStore = new UidaiCertificateStore(this.appContext);
    }

    /**
     * Generates a new RSA key pair, signs the rotation data with the old key,
     * sends it to the key rotation service, verifies both server responses and
     * stores the new key and the returned certificate data.
     *
     * @param keyRotationRequestParams the key rotation request params
     * @return keyRotationResponse - the success status and the errors returned by the server
     * @throws CryptoException the security exception
     */
    @Override
    public KeyRotationResponse rotateKeys(KeyRotationRequestParams keyRotationRequestParams) throws CryptoException {
        SecurityUtils.logInfo("Device Key Rotation - Started.");
        TRDeviceResponseData trDeviceResponseData;
        rotationHelper.setEnvironment(this.environment);
        rotationHelper.setTimeout(this.readTimeout);
        this.rotationHelper.setRdsId(this.rdsId);
        this.rotationHelper.setRdsVersion(this.rdsVersion);
        RegisterDeviceData registerDeviceData;
        String serialNo = keyRotationRequestParams.getSerialNo();
        // One timestamp, taken once, is used for the whole signed request.
        long timeInMilliseconds = System.currentTimeMillis();
        KeyPair newKeyPair = KeyGenerator.generateKeyPair("RSA", 2048);
        SecurityUtils.logInfo("Device Key Rotation - New key pair generated.");
        RSAPublicKey newPublicKey = (RSAPublicKey) newKeyPair.getPublic();
        RSAPrivateKey newPrivateKey = (RSAPrivateKey) newKeyPair.getPrivate();

        SecurityServiceImpl helper = new SecurityServiceImpl(this.appContext);
        // The device code stored for serialNo is the one that both server responses must echo.
        String deviceCode = helper.getDeviceCode(serialNo);

        registerDeviceData = this.rotationHelper.buildRegisterData(keyRotationRequestParams, newPublicKey, timeInMilliseconds, deviceCode);
        // The serial is written into the data before buildRequestString, so it is part of the
        // string that gets signed.
        registerDeviceData.setSerialNo(serialNo);
        String dataToSign = this.rotationHelper.buildRequestString(registerDeviceData);

        SecurityUtils.logInfo("Device Key Rotation - Sign Data including new key.");
        //for p12 check -Existing key
        PrivateKey loadedPrivateKey = this.rotationHelper.loadPrivateKey(this.appContext, serialNo);

        // The digest is the current key's modulus bytes read as a String. The new key's digest
        // later uses the same derivation, so the two must stay identical.
        String digest = new String(((RSAKey) loadedPrivateKey).getModulus().toByteArray());

        // Runs before signing and before any request is sent.
        SecurityUtils.verifyKeyPairIntegrity(this.appContext, digest, serialNo);

        SecurityUtils.logInfo("Device Key Rotation - Retrieved old private key from p12 file.");

        byte[] signedData = this.rotationHelper.signData(loadedPrivateKey, dataToSign);
        SecurityUtils.logInfo("Device Key Rotation - Data signed with old key.");

        // The signature is added after dataToSign was built, so it is not part of the signed
        // content.
        registerDeviceData.setSignature(new String(Base64.encode(signedData)));

        // Throws NullPointerException if setEnvironment was never called.
        SecurityUtils.logInfo("Environment:" + this.environment.name());
        String rdmServerUrl = SecurityUtils.readProperty("rdm.keyrotation.url", this.environment);

        TokenRotationServerResponse tokenRotationServerResponse;
        tokenRotationServerResponse = this.rotationHelper.sendKeyRotationRequest(rdmServerUrl, registerDeviceData, keyRotationRequestParams);

        // An error code that maps to a SafetyNet code raises CodedCryptoException. Any other error
        // code raises CryptoException with both the message and the code.
        if (tokenRotationServerResponse.getErrorCode() != null) {
            String safetyNetErrorMessage = SecurityUtils.extractSafetyNetErrorCode(tokenRotationServerResponse.getErrorCode());
            if (SecurityUtils.trimmedLength(safetyNetErrorMessage) != 0) {
                throw new CodedCryptoException(tokenRotationServerResponse.getErrorMessage(), safetyNetErrorMessage);
            }
            throw new CryptoException(tokenRotationServerResponse.getErrorMessage(), tokenRotationServerResponse.getErrorCode());
        }
        trDeviceResponseData = tokenRotationServerResponse.getDeviceKeyData();

        // The POST reply's sign string comes from buildResponseString; the PUT reply below uses
        // buildResponseSignString instead.
        String builtSignString = this.rotationHelper.buildResponseString(trDeviceResponseData);

        SecurityUtils.logInfo("Device Key Rotation - Verifying POST server response.");

        boolean isValidSignature = this.rotationHelper.verifySignature(builtSignString, trDeviceResponseData.getSignature());

        SecurityUtils.logInfo("Device Key Rotation - Server response verified:" + isValidSignature);
        // Checked in this order: first the signature, then that the device code matches the
        // stored device code.
        if (isValidSignature) {
            if (!deviceCode.equals(trDeviceResponseData.getDeviceCode())) {
                throw new CryptoException("Device Key Rotation POST server response - Device Code Mismatch");
            }
        } else {
            throw new CryptoException("New Key Server Signature is not valid!!");
        }
        // The transaction id from the verified POST reply ties the update request to this
        // rotation.
        String txnId = trDeviceResponseData.getTxnId();

        TokenRotationServerResponse tkRotationPutResponse;
        tkRotationPutResponse = this.rotationHelper.sendKeyUpdateRequest(rdmServerUrl, newPrivateKey, txnId, keyRotationRequestParams, deviceCode);
        // PUT errors carry only the message, with no SafetyNet mapping and no error code.
        if (tkRotationPutResponse.getErrorCode() != null) {
            throw new CryptoException(tkRotationPutResponse.getErrorMessage());
        }

        TRDeviceResponseData rotationPutResponseData = tkRotationPutResponse.getDeviceKeyData();

        String rotationPutSignString = this.rotationHelper.buildResponseSignString(rotationPutResponseData);
        SecurityUtils.logInfo("Device Key Rotation - Verifying PUT server response.");
        boolean isPUTServerSignatureVerified = this.rotationHelper.verifySignature(rotationPutSignString, rotationPutResponseData.getSignature());
        SecurityUtils.logInfo("Device Key Rotation - Verified PUT server response:" + isPUTServerSignatureVerified);
        if (isPUTServerSignatureVerified) {
            if (!deviceCode.equals(rotationPutResponseData.getDeviceCode()))
                throw new CryptoException("Device Key Rotation PUT server response - Device Code Mismatch");
        } else {
            throw new CryptoException("PUT Server Signature is not valid!!");
        }

        // Reached only after both replies passed the signature and device code checks. The
        // certificate stored comes from the POST reply, and the logged value is whatever
        // storeKeyPair returns.
        SecurityUtils.logInfo("Device Key Rotation - Update new key in P12 file:" + ExecutorRegistry.getCertificateHelper().storeKeyPair(this.appContext, newKeyPair, trDeviceResponseData.getSignedDeviceCert(), serialNo));

        // The same modulus-to-String derivation as the old key's digest, stored for this serial.
        digest = new String(((RSAPrivateKey) newKeyPair.getPrivate()).getModulus().toByteArray());
        SecurityUtils.setPrivateKeyDigest(this.appContext, digest, keyRotationRequestParams.getSerialNo());

        // The certificate data saved also comes from the POST reply, not the PUT reply.
        SecurityUtils.logInfo("Device Key Rotation - Update Uidai cert in file:" + uidaiCertStore.saveCertificateData(trDeviceResponseData, this.environment));
        KeyRotationResponse keyRotationResponse = new KeyRotationResponse();
        keyRotationResponse.setStatus("success");
        // Any errors listed in the PUT reply are returned along with the success status.
        keyRotationResponse.setErrors(tkRotationPutResponse.getErrors());
        return keyRotationResponse;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        // Passed to the helper's setTimeout, in milliseconds.
        this.readTimeout = readTimeout;
    }

    @Override
    public void setEnvironment(UidaiEnvironment uidaiEnvironment) {
        this.environment = uidaiEnvironment;
    }

    @Override
    public void setRdsVersion(String rdsVersion) {
        this.rdsVersion = rdsVersion;
    }

    @Override
    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    static {
        // Registers the Bouncy Castle provider when the class is loaded, before any instance
        // exists.
        Security.addProvider(new BouncyCastleProvider());
    }

}
