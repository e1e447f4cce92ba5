package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * This class is used to read the Device PublicKey
 *
 *
 */
public class DevicePublicKeyLoader {

    /**
     * returns the RSAPublicKey generated using the generatePublic method
     *
     * @param storeName
     * @param serverEnvironment
     * @return
     * @throws CryptoException
     */
    public static RSAPublicKey loadDevicePublicKey(String storeName, UidaiEnvironment serverEnvironment) throws CryptoException {
        // The key is base64 DER (X.509 SubjectPublicKeyInfo) read from the store's
        // "device.public.key.<ENV>", for example "device.public.key.PRODUCTION", falling back to
        // "device.public.key". Invalid base64 raises an unchecked exception that is not wrapped.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] publicKeyBytes = Base64.decode(SecurityUtils.readPropertyOrDefault(storeName, "device.public.key." + serverEnvironment.name(), "device.public.key", serverEnvironment));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(e);
        }
    }
}
