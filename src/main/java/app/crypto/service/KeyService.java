package app.crypto.service;

import app.crypto.error.CryptoException;

public interface KeyService {

    /**
     * decryptString takes its ciphertext as Base64 text. Both directions report failures as
     * CryptoException.
     */
    String encryptString(String plaintext) throws CryptoException;

    String decryptString(String ciphertextBase64) throws CryptoException;

}
