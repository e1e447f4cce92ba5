/*
 * Implements SecureStore on an embedded Derby database. Each operation takes a connection string
 * and hands it to a per-connection store (DeviceEventDb for events, CacheStore for key/value
 * settings, CallDetailsStore for call times). Apart from handleUpgrade, each method logs a failure
 * and rethrows SqlStoreException carrying only the message. handleUpgrade switches the database to
 * built-in authentication, then restarts the Derby engine. isTelemetryRequestAllowed and
 * updateLastAccessTime share the call-details record found by serial number and the device code
 * looked up for it, so one method's write drives the other's next answer.
 */
package app.keystore;

import app.cache.model.AppConfig;
import app.cache.model.CacheRecord;
import app.cache.model.UserProfile;
import app.cache.store.CacheStore;
import app.cache.store.CallDetailsStore;
import app.cache.store.DeviceEventDb;
import app.crypto.api.SecureStore;
import app.crypto.error.SqlStoreException;
import com.soldevia.rdm.security.impl.DeviceCodeStore;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.DBCredential;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A Database secure store
 */
public class DerbySecurityStore implements SecureStore {

    @Override
    public void storeEntry(String connstring, UserProfile event) throws SqlStoreException {
        try {
            // The event goes straight to DeviceEventDb. Any exception, including one from
            // getInstance, is logged and turned into SqlStoreException.
            DeviceEventDb.getInstance(connstring).insertEvent(event);
        } catch (final Exception e) {
            SecurityUtils.logError("Error while inserting deviceEvents:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    /**
     * Opens a connection with the provider's credentials and reads whether authentication is
     * already required. If it is not, the method sets the database properties that enable BUILTIN
     * authentication for that single user and shuts the engine down. It then loads the embedded
     * driver again.
     */
    @Override
    public void handleUpgrade(String connstring, String credentialsource) throws SqlStoreException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            final DbCredentialProvider dbCredentialProvider = new DbCredentialProvider();
            // The credential key is set on the class, not the instance, before getDbCredential
            // runs, so the lookup uses this credentialsource.
            DbCredentialProvider.setCredentialKey(credentialsource);
            final DBCredential dbCredential = dbCredentialProvider.getDbCredential();
            connection =
                    DriverManager.getConnection(SecurityUtils.buildDerbyUrl(connstring),
                            dbCredential.getUserName(), dbCredential.getPassword());
            statement = connection.createStatement();
            rs =
                    statement
                            .executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.connection.requireAuthentication')");
            // A VALUES query yields exactly one row. An unset property reads as blank, which is
            // handled as not yet upgraded.
            rs.next();
            // If authentication is already on, the method returns early, so repeated calls change
            // nothing. The finally block still closes the result set, statement and connection.
            if (SecurityUtils.trimmedLength(rs.getString(1)) != 0
                    && Boolean.parseBoolean(rs.getString(1))) {
                SecurityUtils.logInfo("Database Upgrade is already handled");
                return;
            }
            SecurityUtils.logInfo("Database upgrade handling started");
            // Authentication is switched on and the BUILTIN provider chosen first. Next the user
            // is defined with the credential's password. Only then does the default access become
            // noAccess with that user as the only full-access user, which leaves the configured
            // account able to connect afterwards.
            statement
                    .executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')");
            statement
                    .executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')");
            statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user."
                    + dbCredential.getUserName() + "', '" + dbCredential.getPassword() + "')");
            statement
                    .executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.defaultConnectionMode', 'noAccess')");
            statement.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.fullAccessUsers', '"
                    + dbCredential.getUserName() + "')");
            statement
                    .executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'false')");
            statement.close();
            boolean shutDown = false;
            try {
                // Derby signals a successful engine-wide shutdown by throwing SQLException with
                // state XJ015, so that exception is the expected outcome. Any other state is only
                // logged as not graceful.
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (final SQLException se) {
                shutDown = se.getSQLState().equals("XJ015");
            }
            SecurityUtils.logInfo((shutDown == false) ? "Database didn't shutdown gracefully"
                    : "Database shutdown gracefully");
            System.gc();

            // A full Derby shutdown deregisters the embedded driver. Creating an EmbeddedDriver
            // instance registers it again so later getConnection calls with jdbc:derby URLs work.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            SecurityUtils.logInfo("Database upgrade handled successfully");
        } catch (final SQLException se) {
            throw new SqlStoreException(se);
        } catch (final Exception e) {
            throw new SqlStoreException(e);
        } finally {
            // Close failures are swallowed so that they do not hide the outcome of the try block.
            // statement may already be closed at this point, and closing a closed JDBC statement
            // has no effect.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (final SQLException sqle) {
                // close failures are ignored
            }
        }
    }

    @Override
    public void updateRecord(String connstring, String key, String value) throws SqlStoreException {
        try {
            // The key/value pair is passed to CacheStore.updateSetting as is.
            CacheStore.getInstance(connstring).updateSetting(key, value);
        } catch (final Exception e) {
            SecurityUtils.logError("Error in update client settings:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void deleteEvents(String connstring, int[] eventids) throws SqlStoreException {
        try {
            // The event ids are passed through unchanged to DeviceEventDb.
            DeviceEventDb.getInstance(connstring).deleteEvents(eventids);
        } catch (final Exception e) {
            SecurityUtils.logError("Error while deleting deviceEvents:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    /**
     * Returns true on the first request for a serial number and device code, recording that
     * request, or when the configured interval has passed since the recorded time. Otherwise it
     * returns false. Any failure, including a failed device-code lookup, becomes
     * SqlStoreException.
     */
    @Override
    public boolean isTelemetryRequestAllowed(String connstring, String serialNo, String hostId, String modelId,
            UidaiEnvironment uidaienv) throws SqlStoreException {
        try {
            final CallDetailsStore lastCallDetailsStore =
                    CallDetailsStore.getInstance(connstring);
            final String devicecode =
                    new DeviceCodeStore(connstring).getDeviceCodeForSerial(serialNo);
            final AppConfig appConfig = lastCallDetailsStore.getLastCallDetails(serialNo, devicecode);
            final long lastAccessTime = appConfig.getCreatedAt();
            SecurityUtils.logInfo("lastAccessTime::" + lastAccessTime);
            // A creation time of zero is handled as no earlier call. A record stamped with the
            // current time is inserted, so later checks measure from this first request.
            if (lastAccessTime == 0) {
                lastCallDetailsStore.insertRecord(createAccessRecord(
                        serialNo,
                        hostId,
                        modelId,
                        devicecode));
                return true;
            }

            final long currentTime = System.currentTimeMillis();
            // The key built from the serial number and the environment name is tried first, and the
            // default key is the fallback. A non-numeric setting throws here and is rethrown as
            // SqlStoreException.
            final long telemetryRequestTimeInterval =
                    Long.valueOf(SecurityUtils.readPropertyOrDefault(
                            connstring,
                            "server.telemetry.frequency.in.min." + serialNo + "."
                                    + uidaienv.name(),
                            "telemetry.request.time.interval", uidaienv));
            SecurityUtils.logInfo("Configured Telemetry interval::"
                    + telemetryRequestTimeInterval);

            // The check is strictly greater than. For example, with lastAccessTime 1,000,000 and
            // an interval of 300,000, a currentTime of 1,300,000 returns false and 1,300,001
            // returns true. The interval is added to a millisecond timestamp exactly as read.
            if (currentTime > (lastAccessTime + telemetryRequestTimeInterval)) {
                return true;
            }
            return false;
        } catch (final Exception e) {
            SecurityUtils.logInfo("Error in allowedToSendTelemetryRequest:" + e.getMessage());
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public char[] loadSecret(String connstring) throws SqlStoreException {
        try {
            String keysstore =
                    CacheStore.getInstance(connstring).getValue(
                            "KEY_STORE_PWD");
            // A blank stored value counts as missing, just like an absent one.
            if (SecurityUtils.trimmedLength(keysstore) == 0) {
                SecurityUtils
                        .logInfo("KeyStore PS is not found in DB, so generating new random PS..");
                // The generated 12-character secret is written through insertRecord, which inserts
                // a record, so later calls read it back. If the write fails, nothing is returned.
                keysstore = SecurityUtils.randomAlphanumeric(12);
                insertRecord(connstring, "KEY_STORE_PWD", keysstore);
            }
            return keysstore.toCharArray();
        } catch (Exception e) {
            SecurityUtils.logError("Error in get keyStore pwd:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void removeValue(String connstring, String key) throws SqlStoreException {
        try {
            CacheStore.getInstance(connstring).deleteKey(key);
        } catch (Exception e) {
            SecurityUtils.logError("Error in delete key :" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void insertRecord(String connstring, String key, String value) throws SqlStoreException {
        try {
            final CacheStore cacheStore = CacheStore.getInstance(connstring);
            final CacheRecord cacheRecord = new CacheRecord();
            cacheRecord.setKey(key);
            cacheRecord.setValue(value);
            cacheRecord.setTimestamp(System.currentTimeMillis());
            cacheStore.insertRecord(cacheRecord);
        } catch (final Exception e) {
            SecurityUtils.logError("Error in insert client settings:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public UserProfile[] listEntries(String connstring) throws SqlStoreException {
        try {
            return DeviceEventDb.getInstance(connstring).getAllEvents();
        } catch (final Exception e) {
            SecurityUtils.logError("Error while getting deviceEvents:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void updateLastAccessTime(String connstring, String serialNo) throws SqlStoreException {
        try {
            final CallDetailsStore lastCallDetailsStore =
                    CallDetailsStore.getInstance(connstring);
            final String devicecode =
                    new DeviceCodeStore(connstring).getDeviceCodeForSerial(serialNo);
            final long currentTime = System.currentTimeMillis();
            lastCallDetailsStore.updateLastCallDetails(serialNo, devicecode, currentTime);
            SecurityUtils.logInfo("Updated last access time : " + currentTime);
        } catch (final Exception e) {
            SecurityUtils.logInfo("Error in updateLastAccessTime:" + e.getMessage());
            throw new SqlStoreException(e.getMessage());
        }

    }

    /**
     * Builds the first call-details row. The serial number goes into serverHost, hostId into
     * serverPath, modelId into serverUser and the device code into serverRegion. createdAt and
     * expiresAt both get the same current time, and isTelemetryRequestAllowed later reads
     * createdAt back as the last access time.
     */
    private AppConfig createAccessRecord(final String serialno, final String hostId,
            final String modelId, final String devicecode) {
        final AppConfig appConfig = new AppConfig();
        appConfig.setServerHost(serialno);
        appConfig.setServerPath(hostId);
        appConfig.setServerUser(modelId);
        appConfig.setServerRegion(devicecode);
        final long currentTime = System.currentTimeMillis();
        appConfig.setCreatedAt(currentTime);
        appConfig.setExpiresAt(currentTime);
        return appConfig;
    }

    /**
     * Returns the stored value for key, or an empty string when the value is absent or blank, so
     * callers cannot tell those two cases apart. Lookup failures become SqlStoreException.
     */
    @Override
    public String fetchValue(String connstring, String key) throws SqlStoreException {
        try {
            String value =
                    CacheStore.getInstance(connstring).getValue(
                            key);
            if (SecurityUtils.trimmedLength(value) != 0) {
                return value;
            }
        } catch (Exception e) {
            SecurityUtils.logError("Error in get keyStore pwd:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
        return "";
    }
}
