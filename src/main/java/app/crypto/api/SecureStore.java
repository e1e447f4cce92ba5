package app.crypto.api;

import app.cache.model.UserProfile;
import app.crypto.error.SqlStoreException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;

/**
 * A storage that supports SQL-like operations.
 */
public interface SecureStore {

    void storeEntry(String storeName, UserProfile entry) throws SqlStoreException;

    /**
     * Upgrades the store to the credentials derived from credentialSource.
     */
    void handleUpgrade(String storeName, String credentialSource) throws SqlStoreException;

    void updateRecord(String storeName, String key, String value) throws SqlStoreException;

    void deleteEvents(String storeName, int[] eventIds) throws SqlStoreException;

    boolean isTelemetryRequestAllowed(String storeName, String serialNo, String hostId, String modelId, UidaiEnvironment environment)
            throws SqlStoreException;

    /**
     * Returns a char array so the caller can overwrite the secret after use.
     */
    char[] loadSecret(String storeName) throws SqlStoreException;

    void removeValue(String storeName, String key) throws SqlStoreException;

    void insertRecord(String storeName, String key, String value) throws SqlStoreException;

    UserProfile[] listEntries(String storeName) throws SqlStoreException;

    /**
     * Stamps now as the last telemetry request of the serial number.
     */
    void updateLastAccessTime(String storeName, String serialNo) throws SqlStoreException;

    String fetchValue(String storeName, String key) throws SqlStoreException;

}
