/*
 * Builds an encrypted PID block and signs data with a device key. encryptPidBlock generates a
 * random session key and encrypts both the PID bytes and their SHA-256 hash under it with the same
 * timestamp. It then encrypts the session key with a UIDAI public key, chosen by comparing the
 * environment recorded in the certificate store with the requested one. signWithKeystoreKey loads
 * the private key for a serial number from the registry's certificate helper, checks it against
 * the stored key data, and signs through signData, which picks the JCA signer on Android and a
 * native signer elsewhere.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;
import app.rdm.dispatch.ExecutorRegistry;
import com.soldevia.rdm.security.models.PidEncryptedData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * This class generates the encrypted PID block.
 */
public class PidBlockEncryptor {
    /**
     * Maps environment names to constants. The key STAGE maps to STAGING, whereas the comparisons
     * in encryptPidBlock use the enum's name().
     */
    private static final Map<String, Object> environmentsByName = new HashMap<String, Object>();
    private CryptoHelper encryptor = null;
    private UidaiCertificateStore certificateStore = null;
    private final String storeName;


    static {
        environmentsByName.put("STAGE", UidaiEnvironment.STAGING);
        environmentsByName.put("PRE_PROD", UidaiEnvironment.PRE_PROD);
        environmentsByName.put("PRODUCTION", UidaiEnvironment.PRODUCTION);
    }


    public PidBlockEncryptor(String storeName) {
        this.encryptor = new CryptoHelper();
        this.storeName = storeName;
        this.certificateStore = new UidaiCertificateStore(storeName);
        new RdmHttpClient(storeName);
    }

    /**
     * On ANDROID the JCA SHA256withRSA signature is used. On any other platform value, the key is
     * converted to PEM text and RDMCipherNative performs the signing.
     */
    private byte[] signData(byte[] data, PrivateKey privateKey) throws CryptoException {
        try {
            String envType = SecurityUtils.detectPlatform();
            SecurityUtils.logInfo("envType::" + envType);
            if (envType.equals("ANDROID")) {
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initSign(privateKey, new SecureRandom());
                sig.update(data);
                return sig.sign();
            } else {
                String privateKeyPem = SecurityUtils.privateKeyToPem(privateKey);
                return RDMCipherNative.signWithPrivateKey(data, privateKeyPem);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (SignatureException e) {
            throw new CryptoException(e);
        }
    }


    /**
     * Encrypts the PID block and returns the encrypted data
     *
     * @param pidBlockData      PID data returned rd Service
     * @param timestamp         Timestamp required for PID block
     * @param serverEnvironment Environment PRODUCTION/PRE_PROD/STAGING
     * @return - PidEncryptedData containing the encrypted PID block, its
     * encrypted hash and the session key encrypted with the UIDAI public key.
     */
    protected PidEncryptedData encryptPidBlock(byte[] pidBlockData, String timestamp, UidaiEnvironment serverEnvironment) throws CryptoException {
        // A fresh session key is generated on each call and used for both the PID data and its
        // hash, each encrypted with the same timestamp.
        byte[] skeyBytes = KeyGenerator.generateRandomBytes();
        byte[] pidHash = encryptor.sha256(pidBlockData);
        String encryptedPidData = encryptor.encryptGcmPayload(pidBlockData, skeyBytes, timestamp, true);
        String encryptedPidHash = encryptor.encryptGcmPayload(pidHash, skeyBytes, timestamp, false);
        String encryptedSessionKey;
        String certId;

        //encrypt the session key with UIDAI key
        SecurityUtils.logInfo("Provided serverEnvironment::" + serverEnvironment);
        String environment = certificateStore.getEnvironmentName();
        SecurityUtils.logInfo("Found Environment in cert file:" + environment);


        // Session-key selection, traced case by case. With the cert store at PRODUCTION, a server
        // of PRODUCTION uses the store's certificate, PRE_PROD uses a separately fetched pre-prod
        // certificate, and STAGING throws. Any other stored name works only when it equals the
        // server environment's name: STAGING with STAGING succeeds, while PRE_PROD with PRODUCTION
        // throws.
        if (environment.equals(UidaiEnvironment.PRODUCTION.name())) {
            if (serverEnvironment.equals(UidaiEnvironment.PRODUCTION)) {
                encryptedSessionKey = encryptor.encryptWithCertificate(skeyBytes, storeName);
                // The identifier stored with the block comes from the certificate store's expiry
                // value.
                certId = certificateStore.getCertificateExpiry();
                SecurityUtils.logInfo("Used Production Certificate to encrypt the PID block. CI: " + certId);
            } else if (serverEnvironment.equals(UidaiEnvironment.PRE_PROD)) {
                // The pre-prod certificate text is parsed into an X.509 certificate and its public
                // key is cast to RSA. Its notAfter date, compactly formatted, becomes the
                // certificate identifier.
                String certData = SecurityUtils.fetchPreProdCertificate(storeName);
                Certificate certificate = SecurityUtils.parseCertificate(certData);
                X509Certificate x509Certificate = (X509Certificate) certificate;
                RSAPublicKey rsaPublicKey = (RSAPublicKey) x509Certificate.getPublicKey();
                encryptedSessionKey = encryptor.encryptWithPublicKey(skeyBytes, rsaPublicKey);
                certId = SecurityUtils.formatCompactDate(x509Certificate.getNotAfter());
                SecurityUtils.logInfo("Used Pre-Prod Certificate(from url/from file) to encrypt the PID block. CI: " + certId);
            } else {
                throw new CryptoException("Registration Environment & encryption environment mismatch.");
            }
        } else if (environment.equals(serverEnvironment.name())) {
            encryptedSessionKey = encryptor.encryptWithCertificate(skeyBytes, storeName);
            certId = certificateStore.getCertificateExpiry();
            SecurityUtils.logInfo("Used " + environment + "(from file) to encrypt the PID block. CI: " + certId);
        } else {
            throw new CryptoException("Registration Environment & encryption environment mismatch.");
        }
        // The result bundles the three ciphertexts with the same timestamp and the certificate
        // identifier chosen above.
        PidEncryptedData pidBlockInfo = new PidEncryptedData();
        pidBlockInfo.setEncryptedPidData(encryptedPidData);
        pidBlockInfo.setEncryptedPidHash(encryptedPidHash);
        pidBlockInfo.setEncryptedSessionKey(encryptedSessionKey);
        pidBlockInfo.setTimestamp(timestamp);
        pidBlockInfo.setUidaiCertIdentifier(certId);
        return pidBlockInfo;
    }


    /**
     * The keystore key is checked against the stored digest before anything is signed. Every
     * failure is logged and rethrown as CryptoException, including a ClassCastException for a
     * non-RSA key.
     */
    protected byte[] signWithKeystoreKey(byte[] data, String storeName, String serialNo) throws CryptoException {
        try {
            PrivateKey privateKey = ExecutorRegistry.getCertificateHelper().loadPrivateKey(storeName, serialNo);
            SecurityUtils.logInfo("Got Private key from keystore...");
            // The key is loaded using the storeName argument but checked against this instance's
            // storeName field. The modulus is passed as BigInteger.toByteArray bytes decoded with
            // the platform default charset.
            RSAKey rsaKey = (RSAKey) privateKey;
            String modulus = new String(rsaKey.getModulus().toByteArray());
            SecurityUtils.verifyKeyPairIntegrity(this.storeName, modulus, serialNo);
            return signData(data, privateKey);
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new CryptoException(e);
        }
    }
}
