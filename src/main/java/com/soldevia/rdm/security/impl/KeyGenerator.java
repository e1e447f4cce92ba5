/*
 * Produces fresh key material from one shared SecureRandom: key pairs for any algorithm the JCA
 * provider supports, and raw 32-byte session keys for CryptoHelper's AES-GCM.
 */
package com.soldevia.rdm.security.impl;

import app.crypto.error.CryptoException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Device key pairs and AES-256 session keys.
 */
public class KeyGenerator {
    /**
     * SecureRandom is thread-safe, so this static instance is shared without locking.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static KeyPair generateKeyPair(String algorithm, int keySize) throws CryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // An unsupported size throws InvalidParameterException, which is unchecked and is not
            // wrapped here.
            generator.initialize(keySize, RANDOM);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * A fresh 32-byte (AES-256) session key.
     */
    public static byte[] generateRandomBytes() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }
}
