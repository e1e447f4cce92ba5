/*
 * Wraps JCA calls so that callers handle one checked failure type, CryptoException; decryptGcm is
 * the exception and throws an unchecked one. Hashing, RSA and signing each build a fresh JCA
 * object per call, and the class holds only constant strings, so one instance can be reused across
 * calls. The AES-GCM path binds the ciphertext to one timestamp string, which feeds both the IV
 * and the AAD, so encryption and decryption must use exactly the same text. The RSA methods differ
 * only in where the key comes from, and all of them go through one private rsa method.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;
import app.rdm.dispatch.ExecutorRegistry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * The SDK's crypto primitives: SHA-256/512, AES-GCM with IV and AAD taken from the ISO timestamp
 * (SecurityUtils.ivFromTimestamp / aadFromTimestamp), RSA (PKCS#1) with the RDM server key
 * (DevicePublicKeyLoader), the UIDAI key (UidaiCertificateStore) or the device key, and
 * SHA256withRSA signatures. Text is signed and verified as UTF-8; outputs are Base64.
 */
public class CryptoHelper {
    /**
     * With PKCS#1 v1.5 padding the plaintext can be at most the modulus length minus 11 bytes, so
     * a 2048-bit key takes up to 245 bytes; a 32-byte session key fits easily.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    /**
     * Without padding, GCM output is the plaintext length plus a 16-byte tag, because gcm asks for
     * a 128-bit tag.
     */
    private static final String AES_GCM = "AES/GCM/NoPadding";

    public byte[] sha256(byte[] data) throws CryptoException {
        return digest("SHA-256", data);
    }

    public byte[] sha512(byte[] data) throws CryptoException {
        return digest("SHA-512", data);
    }

    /**
     * An unknown algorithm name surfaces as CryptoException, not as NoSuchAlgorithmException.
     */
    private byte[] digest(String algorithm, byte[] data) throws CryptoException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Verifies a Base64 SHA256withRSA signature of the RDM server over data, with the server key
     * configured for the store and environment.
     */
    public boolean verifySignature(String storeName, String data, String signature, UidaiEnvironment environment) throws CryptoException {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(DevicePublicKeyLoader.loadDevicePublicKey(storeName, environment));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            // A signature that decodes but does not match returns false; only
            // GeneralSecurityException is turned into CryptoException.
            return verifier.verify(Base64.decode(signature));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Returns raw signature bytes, unlike the Base64 strings of the encrypt methods. The text is
     * encoded as UTF-8, which matches verifySignature.
     */
    public byte[] signData(PrivateKey privateKey, String data) throws CryptoException {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Encrypts a session key with the RDM server key.
     */
    public String encryptWithLoadedKey(String storeName, byte[] data, UidaiEnvironment environment) throws CryptoException {
        // The server key is loaded again on every call; nothing is cached here.
        return encryptWithPublicKey(data, DevicePublicKeyLoader.loadDevicePublicKey(storeName, environment));
    }

    /**
     * Encrypts a session key with the UIDAI key stored for the context.
     */
    public String encryptWithCertificate(byte[] data, String basePath) throws CryptoException {
        // A new UidaiCertificateStore is built from basePath on every call.
        return encryptWithPublicKey(data, new UidaiCertificateStore(basePath).loadPublicKey());
    }

    public String encryptWithPublicKey(byte[] data, RSAPublicKey publicKey) throws CryptoException {
        // Worked size: a 2048-bit key yields a 256-byte block, which is 344 Base64 characters.
        return new String(Base64.encode(rsa(Cipher.ENCRYPT_MODE, publicKey, data)));
    }

    /**
     * Decrypts a session key with the device key stored under the serial in the context's store.
     */
    public byte[] decryptWithStoredKey(byte[] data, String serialNumber, String storeName) throws CryptoException {
        // The private key comes from the certificate helper registered in ExecutorRegistry and is
        // found by store name and serial; a padding failure with a mismatched key surfaces as
        // CryptoException.
        return rsa(Cipher.DECRYPT_MODE, ExecutorRegistry.getCertificateHelper().loadPrivateKey(storeName, serialNumber), data);
    }

    /**
     * A new Cipher is made per call because a Cipher instance is not thread-safe; encryption and
     * decryption share this path.
     */
    private byte[] rsa(int mode, Key key, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * AES-GCM of data; with prependTimestamp the timestamp bytes come before the ciphertext (the
     * UIDAI PID Data layout). Returns Base64.
     */
    public String encryptGcmPayload(byte[] data, byte[] key, String isoTimestamp, boolean prependTimestamp) throws CryptoException {
        try {
            // The prefix is not encrypted. Its integrity rests on it being the same string that
            // fed the IV and AAD, so a changed prefix makes decryption fail.
            byte[] cipherText = gcm(Cipher.ENCRYPT_MODE, data, key, isoTimestamp);
            if (prependTimestamp) {
                byte[] ts = isoTimestamp.getBytes(StandardCharsets.UTF_8);
                // Layout is the timestamp bytes followed by the ciphertext and tag. For example, a
                // 19-byte timestamp and 100 bytes of data give 19 + 116 = 135 bytes before Base64.
                byte[] joined = new byte[ts.length + cipherText.length];
                System.arraycopy(ts, 0, joined, 0, ts.length);
                System.arraycopy(cipherText, 0, joined, ts.length, cipherText.length);
                cipherText = joined;
            }
            return new String(Base64.encode(cipherText));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts AES-GCM ciphertext (no timestamp prefix). A wrong key, timestamp or tag throws
     * IllegalStateException.
     */
    public byte[] decryptGcm(byte[] data, byte[] key, String isoTimestamp) {
        try {
            // No prefix is stripped, so output made with prependTimestamp=true must have its
            // timestamp bytes removed before this call.
            return gcm(Cipher.DECRYPT_MODE, data, key, isoTimestamp);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("GCM decryption failed", e);
        }
    }

    /**
     * updateAAD must run after init and before doFinal. When decrypting, a tag mismatch raises
     * AEADBadTagException, which is a GeneralSecurityException.
     */
    private byte[] gcm(int mode, byte[] data, byte[] key, String isoTimestamp) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_GCM);
        // The key length selects the AES variant, so the 32-byte keys from KeyGenerator give
        // AES-256; a length that is not 16, 24 or 32 fails at init.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, SecurityUtils.ivFromTimestamp(isoTimestamp)));
        cipher.updateAAD(SecurityUtils.aadFromTimestamp(isoTimestamp));
        return cipher.doFinal(data);
    }
}
