/*
 * Groups the five strings of an encrypted PID block so they travel together; the class only stores
 * them and checks no formats.
 */
package com.soldevia.rdm.security.models;

/**
 * Encrypted PID block: Data, Hmac, Skey (all Base64), the PID timestamp and the UIDAI certificate
 * identifier (ci, yyyyMMdd).
 */
public class PidEncryptedData {
    /**
     * In the PID Data layout that CryptoHelper.encryptGcmPayload builds with prependTimestamp, the
     * timestamp bytes come before the ciphertext inside this Base64.
     */
    private String encryptedPidData;
    private String encryptedPidHash;
    private String encryptedSessionKey;
    /**
     * This must be the exact string used for the GCM IV and AAD; any difference makes decryption
     * fail.
     */
    private String timestamp;
    /**
     * Stored as text; nothing here checks the yyyyMMdd shape.
     */
    private String uidaiCertIdentifier;

    public String getEncryptedPidData() {
        return encryptedPidData;
    }

    public void setEncryptedPidData(String encryptedPidData) {
        this.encryptedPidData = encryptedPidData;
    }

    public String getEncryptedPidHash() {
        return encryptedPidHash;
    }

    public void setEncryptedPidHash(String encryptedPidHash) {
        this.encryptedPidHash = encryptedPidHash;
    }

    public String getEncryptedSessionKey() {
        return encryptedSessionKey;
    }

    public void setEncryptedSessionKey(String encryptedSessionKey) {
        this.encryptedSessionKey = encryptedSessionKey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUidaiCertIdentifier() {
        return uidaiCertIdentifier;
    }

    public void setUidaiCertIdentifier(String uidaiCertIdentifier) {
        this.uidaiCertIdentifier = uidaiCertIdentifier;
    }
}
