/*
 * Stores string values by key in an embedded Derby database through JDBC, behind one shared
 * instance made by getInstance. The constructor loads the driver and makes sure the table exists
 * before keeping databasePath. Each data method then fetches credentials, opens its own
 * connection, runs one SQL text set at class load, and closes everything in finally. SQL errors
 * are logged and rethrown as SqlStoreException, except during table setup, where they are only
 * logged.
 */
package app.cache.store;

import com.soldevia.rdm.security.impl.ValueDecryptor;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;
import app.cache.model.CacheRecord;
import app.crypto.error.SqlStoreException;
import app.keystore.DbCredentialProvider;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CacheStore {
    /**
     * Each SQL text is set when the class loads, from ValueDecryptor.decryptCached; if that call
     * throws, class initialisation fails and no method here can be used.
     */
    private static final String createTableSql = ValueDecryptor.decryptCached("aW/BTOsUl9uP/wJZarLRxbRz1TrMbZZ+1q2v8kc4AoHmdQ1oeecJSCjvvemYqMu6ZbYUDtqUvsNW006qYdEnh6qzzKv6S4/i9tV8iskq0kFc5tEkVVBj4vw+5D/6FPh5hng25m+7A0PfoC5INMjk6XsuQDoO3hBW5toO4juUQ/sS77cd2RAJlBahQwPzXSUBBZSxk4jfzv84ShQgpcnXnNAKI8Dl2rb7C4R+SbTHE1Ahe3O1qE+UvJujo0KYqa5D1v0ytCKrfrT+mF8S17QWYMWeksadWOrTZisciWCU4wt2sRBBbPsodpm01Re9CwKMzAZPiVegciWloUDvgaq6Ssk4dA==");
    /**
     * Reassigning this field later changes nothing, because insertSql is computed from it once at
     * class load; the same holds for the other stored strings.
     */
    private static String insertSqlEncrypted = "P8jZlBQEX7tZ35tiDT8xUwVj6EyRjhlLuzZcNSH3IcVjWkM1zWL/l92mU81wycEA57VRHaw9emOJDyXE6rR3C5OP5I8ymUyUWz20I3fDGApbQsLxTMJaxuft/oe+7lv2lD4ckUU=";
    private static final String insertSql = ValueDecryptor.decryptCached(insertSqlEncrypted);
    private static String selectSqlEncrypted = "HRFjCCgiwyMSSi4YN4n9fsUz4ayZJCyHArR0bs8h0YZzZRkM6zI1BsDELO0clbSLPlTTG8VeWWou8sMwUAbYrH85d92uAeS9U7BRm1vhSw==";
    private static final String selectSql = ValueDecryptor.decryptCached(selectSqlEncrypted);
    private static String updateSqlEncrypted = "UsRU2vkmyibO2ua8/6jlV2Qv9kDpJlk2Pt9SB55jrx1MScFkR4l3hJ7Jv8J05pizphciq/3gv/GcW9aWVcBOvgWDZlw6gevQhDd+0Qd/6rf3dv/Peb8mJj0d9vnt";
    private static final String updateSql = ValueDecryptor.decryptCached(updateSqlEncrypted);
    private static String deleteSqlEncrypted = "hKacQ5Wckm5BvvrgjvF8pas/PJvH5SbdYpRViw8/bO08ocISkXgfnAjGWRajOhqAlSrxn6t/h5Ommi+zPkGY1JBgc/3/Qh0opA==";
    private static final String deleteSql = ValueDecryptor.decryptCached(deleteSqlEncrypted);
    private static CacheStore instance = null;
    /**
     * Assigned only after createDatabase returns, so any instance that exists has its path set.
     */
    private String databasePath = null;

    private CacheStore(String databasePath) throws SqlStoreException {
        try {
            // Registers the embedded driver so DriverManager can open the URL built by
            // SecurityUtils.buildDerbyUrl; if the class is missing, the ClassNotFoundException
            // becomes SqlStoreException below.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            createDatabase(databasePath);
            this.databasePath = databasePath;
        } catch (Exception ex) {
            // A failure reaches the caller, so getInstance keeps no instance and the next call
            // tries again.
            SecurityUtils.logInfo("ERROR in Constructor:" + ex.getMessage());
            throw new SqlStoreException("ERROR in Constructor:" + ex.getMessage());
        }
    }

    /**
     * Only the first databasePath that opens takes effect. Later calls return the existing instance
     * whatever path they pass.
     */
    public static CacheStore getInstance(String databasePath) throws SqlStoreException {
        if (instance == null) {
            instance = new CacheStore(databasePath);
        }
        return instance;
    }

    /**
     * Runs a probe query and runs createTableSql only when the probe gave no ResultSet. An
     * SQLException in either phase is logged and swallowed, so the constructor still succeeds when
     * the table could not be made.
     */
    private void createDatabase(String databasePath) throws SqlStoreException {
        DbCredentialProvider keyProvider = new DbCredentialProvider();
        DBCredential dbCredential = keyProvider.getDbCredential();
        ResultSet result = null;
        Connection conn = null;
        Statement stmt = null;
        String temp = "Wg8uDOappbailimr8npmTvJPFAwlY8eMydENm9yq/h5McJYiYucmBRka1tJElzQ309lTzpfddIdv";
        String query = ValueDecryptor.decryptCached(temp);
        try {
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
            stmt = conn.createStatement();
            // If executeQuery throws, result stays null and the create step runs; if it returns,
            // creation is skipped.
            result = stmt.executeQuery(query);
        } catch (SQLException ex) {
            SecurityUtils.logInfo("ERROR in createDB:" + ex.getMessage());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }

//       If success, then table exists. Skip creation.
        if (result != null) {
            try {
                if (result != null)
                    result.close();

                if (stmt != null)
                    stmt.close();

                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
            // The ResultSet serves only as a success signal; its rows are never read.
            return;
        }

//STEP-2: Open a connection
        try {
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
//STEP-3: Execute a query
            stmt = conn.createStatement();
            // A failure here is logged, not rethrown, so a missing table shows up later as
            // SqlStoreException from the data methods.
            stmt.executeUpdate(createTableSql);
            SecurityUtils.logInfo("Table Created Successfully.");
        } catch (SQLException ex) {
            SecurityUtils.logError("ERROR in createDB:" + ex.getMessage(), ex);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }
    }

    /**
     * Returns the first column of the one row matching key, or "" when none matches; a row whose
     * column is SQL NULL gives null.
     */
    public String getValue(String key) throws SqlStoreException {
        Connection conn = null;
        CallableStatement ps = null;
        String value = "";
        ResultSet rs = null;
        try {
            // Each call makes a new provider, so every connection uses the credentials it returns
            // at that moment.
            DbCredentialProvider keyProvider = new DbCredentialProvider();
            DBCredential dbCredential = keyProvider.getDbCredential();
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
            ps = conn.prepareCall(selectSql);
            ps.setString(1, key);
            rs = ps.executeQuery();
            if (rs.next()) {
                value = rs.getString(1);
            }
            // After the first row is read, any second row throws: zero rows return "", one returns
            // its value, two throw. That exception is not an SQLException, so it skips the logging
            // catch but still passes through finally.
            if (rs.next()) {
                throw new SqlStoreException("Found more than one value/No Value for the given key: " + key);
            }
        } catch (SQLException ex) {
            SecurityUtils.logError("ERROR in getDBValue:" + ex.getMessage(), ex);
            throw new SqlStoreException("Error in getDBValue :" + ex.getMessage());
        } finally {
            // Closes in reverse order of opening; a failing close is swallowed and skips the
            // closes after it.
            try {
                if (rs != null)
                    rs.close();

                if (ps != null)
                    ps.close();

                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }
        return value;
    }

    /**
     * Binds key, value and timestamp as parameters 1 to 3 in that order. SQL failures are logged
     * and rethrown as SqlStoreException.
     */
    public void insertRecord(CacheRecord record) throws SqlStoreException {
        Connection conn = null;
        CallableStatement ps = null;
        try {
            DbCredentialProvider keyProvider = new DbCredentialProvider();
            DBCredential dbCredential = keyProvider.getDbCredential();
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
            ps = conn.prepareCall(insertSql);
            // A null record throws NullPointerException here, which the catch does not log;
            // finally still closes the connection.
            ps.setString(1, record.getKey());
            ps.setString(2, record.getValue());
            ps.setLong(3, record.getTimestamp());
            ps.executeUpdate();
        } catch (SQLException ex) {
            SecurityUtils.logError("ERROR in insert record:" + ex.getMessage(), ex);
            throw new SqlStoreException("Error in insert record:" + ex.getMessage());
        } finally {
            try {
                if (ps != null)
                    ps.close();

                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }
    }

    // Updates the value stored under key
    public void updateSetting(String key, String value) throws SqlStoreException{
        Connection conn = null;
        CallableStatement ps = null;
        try {
            DbCredentialProvider keyProvider = new DbCredentialProvider();
            DBCredential dbCredential = keyProvider.getDbCredential();
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
            ps = conn.prepareCall(updateSql);
            // Binds the value, then the current time in milliseconds, then the key, so the SQL
            // text must place its placeholders in that order.
            ps.setString(1, value);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, key);

            // Zero affected rows, for an unknown key, are only logged; nothing is inserted and the
            // caller gets no exception.
            if (ps.executeUpdate() <= 0) {
                SecurityUtils.logInfo("Not able to update value:" + key);
            }
        } catch (SQLException ex) {
            SecurityUtils.logError("ERROR in updateLastCallDetails:" + ex.getMessage(), ex);
            throw new SqlStoreException("Error in updateLastCallDetails:" + ex.getMessage());
        } finally {
            try {
                if (ps != null)
                    ps.close();

                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }
    }

    /**
     * Deletes rows matching key; a key with no rows is only logged, so a repeated call does not
     * throw.
     */
    public void deleteKey(String key) throws SqlStoreException {
        Connection conn = null;
        CallableStatement ps = null;
        try {
            DbCredentialProvider keyProvider = new DbCredentialProvider();
            DBCredential dbCredential = keyProvider.getDbCredential();
            conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
            ps = conn.prepareCall(deleteSql);
            ps.setString(1, key);

            if (ps.executeUpdate() <= 0) {
                SecurityUtils.logInfo("Not able to delete value:" + key);
            }
        } catch (SQLException ex) {
            SecurityUtils.logError("Error in key deletion :" + ex.getMessage(), ex);
            throw new SqlStoreException("Error in key deletion :" + ex.getMessage());
        } finally {
            try {
                if (ps != null)
                    ps.close();

                if (conn != null)
                    conn.close();
            } catch (SQLException sqlException) {
            }
        }
    }
}
