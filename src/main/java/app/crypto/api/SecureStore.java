package app.crypto.api;

import app.cache.model.UserProfile;
import app.crypto.error.SqlStoreException;

import com.soldevia.rdm.security.impl.UidaiEnvironment;

/**
 * A storage that supports SQL-like operations.
 */
public interface SecureStore {

    void storeEntry(String tableName, UserProfile entry) throws SqlStoreException;

    /**
     * The row is described by one clause string rather than field and value.
     */
    void storeValue(String tableName, String whereClause) throws SqlStoreException;

    void storeRecord(String tableName, String fieldName, String value) throws SqlStoreException;

    void storeIntArray(String table, int[] ints) throws SqlStoreException;

    boolean verifySignature(String password, String deviceCode, String timestamp, String encryptedValue, UidaiEnvironment keyType)
            throws SqlStoreException;

    /**
     * Returns a char array so the caller can overwrite the secret after use.
     */
    char[] loadSecret(String alias) throws SqlStoreException;

    void removeValue(String tableName, String whereClause) throws SqlStoreException;

    void removeRecord(String table, String field, String value) throws SqlStoreException;

    UserProfile[] listEntries(String tableName) throws SqlStoreException;

    /**
     * The new values and the row filter travel together in one string.
     */
    void updateValue(String tableName, String valuesAndWhereClause) throws SqlStoreException;

    String fetchValue(String tableName, String whereClause) throws SqlStoreException;

}
