/*
 * Encrypts a payload with a timestamp for an environment into PID encrypted data and signs raw
 * bytes, reporting failures as CryptoException.
 */
package app.crypto.service;

import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.PidEncryptedData;

public interface CryptoOperations {

        PidEncryptedData encryptPayload(byte[] payload, String timestamp, UidaiEnvironment environment) throws CryptoException;

        byte[] sign(byte[] input) throws CryptoException;

}
