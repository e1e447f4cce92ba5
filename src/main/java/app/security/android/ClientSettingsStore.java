/*
 * Implements SecureStore over local database singletons: key/value settings go to
 * ClientSettingsDb, device events to DeviceEventDb, and per-serial call timestamps to
 * CallDetailsDb. Each database method logs any exception and rethrows a SqlStoreException carrying
 * only its message, so callers lose the original exception type. isTelemetryRequestAllowed and
 * updateLastAccessTime form a throttle: the first compares the stored last-call time with a
 * configured interval, and the second resets that time. loadSecret and handleUpgrade do no storage
 * work.
 */
package app.security.android;

import app.storage.db.CallDetailsDb;
import app.storage.db.ClientSettingsDb;
import app.storage.db.DeviceEventDb;
import app.storage.db.SchemaDb;
import app.crypto.api.SecureStore;
import app.cache.model.AppConfig;
import app.cache.model.CacheRecord;
import app.cache.model.UserProfile;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import com.soldevia.rdm.security.impl.DeviceCodeStore;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.impl.UidaiEnvironment;

public class ClientSettingsStore implements SecureStore {
    /**
     * Calls SchemaDb.getInstance() up front. A CryptoException from it is only logged, so
     * construction does not fail on it.
     */
    public ClientSettingsStore() {
        try {
            SchemaDb.getInstance();
        } catch (CryptoException ex) {
            SecurityUtils.logInfo(ex.getMessage());
        }
    }

    /**
     * Puts the serial number, host id, model id and device code into the record's server host,
     * path, user and region fields respectively. Both the created and the expiry times are set to
     * the same current millisecond time.
     */
    private AppConfig buildRecord(String serialNumber, String hostId, String modelId, String deviceCode) {
        AppConfig record = new AppConfig();
        record.setServerHost(serialNumber);
        record.setServerPath(hostId);
        record.setServerUser(modelId);
        record.setServerRegion(deviceCode);

        long publishedTime = System.currentTimeMillis();
        record.setCreatedAt(publishedTime);
        record.setExpiresAt(publishedTime);
        return record;
    }

    @Override
    public void storeEntry(final String namespace, UserProfile entry) throws SqlStoreException {
        try {
            DeviceEventDb.getInstance().saveDeviceEvent(entry);
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void handleUpgrade(String namespace, final String credentialSource) {
        SecurityUtils.logInfo("handleUpgrade() called");
    }

    /**
     * Passes key and value straight to ClientSettingsDb.updateSetting; unlike insertRecord, no
     * timestamp is set here.
     */
    @Override
    public void updateRecord(final String namespace, final String key, final String value) throws SqlStoreException {
        try {
            ClientSettingsDb.getInstance().updateSetting(key, value);
        } catch (Exception e) {
            SecurityUtils.logError("Error in update client settings:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    /**
     * Removes the device events with the given ids in one call to DeviceEventDb.
     */
    @Override
    public void deleteEvents(final String namespace, final int[] eventIds) throws SqlStoreException {
        try {
            DeviceEventDb.getInstance().deleteDeviceEvents(eventIds);
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    /**
     * Decides whether a telemetry request is due for this serial number. A null call-details
     * record, a failed device-code lookup or a non-numeric configured interval all end as a
     * SqlStoreException rather than a yes or no.
     */
    @Override
    public boolean isTelemetryRequestAllowed(final String namespace, final String serialNumber, final String hostId, final String modelId, final UidaiEnvironment environment) throws SqlStoreException {
        try {
            CallDetailsDb callDetailsDb = CallDetailsDb.getInstance();

            // The call-details row is keyed by both the serial number and the device code that
            // this namespace's DeviceCodeStore maps it to.
            String deviceCode = new DeviceCodeStore(namespace).getDeviceCodeForSerial(serialNumber);
            long lastAccessTime = callDetailsDb.getLastCallDetails(serialNumber, deviceCode).getCreatedAt();
            SecurityUtils.logInfo("lastAccessTime::" + lastAccessTime);

            // A zero timestamp is taken as no earlier call. A fresh record stamped now is saved
            // and the request is allowed at once, without reading the interval.
            if (lastAccessTime == 0) {
                AppConfig callDetailsRecord = buildRecord(serialNumber, hostId, modelId, deviceCode);
                callDetailsDb.saveCallDetails(callDetailsRecord);
                return true;
            }

            long timeNow = System.currentTimeMillis();
            // Builds a per-device key: for example, serial S1 with an environment constant named X
            // gives server.telemetry.frequency.in.min.S1.X. The key
            // telemetry.request.time.interval is passed to readPropertyOrDefault as the
            // alternative.
            String propertyCode =
                "server.telemetry.frequency.in.min." + serialNumber
                    + "." + environment.name();
            String configuredFrequencyInString =
                SecurityUtils.readPropertyOrDefault(namespace, propertyCode, "telemetry.request.time.interval", environment);

            // Long.valueOf throws NumberFormatException on a null or non-numeric setting, and the
            // catch turns that into a SqlStoreException.
            Long configuredFrequencyDuration = Long.valueOf(configuredFrequencyInString);

            SecurityUtils.logInfo("Configured Telemetry interval::" + configuredFrequencyDuration);

            // The configured number is added unchanged to the millisecond timestamp. For example,
            // a last call at 1,000,000 and a setting of 60,000 give a due time of 1,060,000, so a
            // check at 1,060,001 returns true.
            long nextRequestTime = lastAccessTime + configuredFrequencyDuration;
            // Now equal to the due time still returns false; outside the first-call case this
            // method leaves the stored time alone, so updateLastAccessTime must restart the interval.
            if (timeNow > nextRequestTime) {
                return true;
            }
        } catch (Exception e) {
            SecurityUtils.logError("Error Check DB Value:", e);
            throw new SqlStoreException(e.getMessage());
        }
        return false;
    }

    /**
     * No store backs this here: every call throws SqlStoreException.
     */
    @Override
    public char[] loadSecret(String keyStorePath) throws SqlStoreException {
        throw new SqlStoreException("Not Support in current environment.");
    }

    @Override
    public void removeValue(final String namespace, final String key) throws SqlStoreException {
        try {
            // Deletes the setting stored under key.
            ClientSettingsDb.getInstance().deleteSetting(key);
        } catch (Exception e) {
            SecurityUtils.logError("Error in  deleteKey :" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void insertRecord(final String namespace, final String key, final String value) throws SqlStoreException {
        try {
            ClientSettingsDb clientSettingsDb = ClientSettingsDb.getInstance();

            // Saves a setting stored under key holding value, stamped with the current time.
            CacheRecord cacheRecord = new CacheRecord();
            cacheRecord.setKey(key);
            cacheRecord.setValue(value);
            cacheRecord.setTimestamp(System.currentTimeMillis());

            clientSettingsDb.saveSetting(cacheRecord);
        } catch (Exception e) {
            SecurityUtils.logError("Error in insert client settings:" + e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public UserProfile[] listEntries(String namespace) throws SqlStoreException {
        try {
            // Returns every stored device event; namespace does not filter them.
            return DeviceEventDb.getInstance().getDeviceEvents();
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    @Override
    public void updateLastAccessTime(final String namespace, final String serialNumber) throws SqlStoreException {
        try {
            CallDetailsDb callDetailsDb = CallDetailsDb.getInstance();
            // Stamps now as the last call for this serial and its device code; isTelemetryRequestAllowed
            // measures its interval from this value.
            String deviceCode = new DeviceCodeStore(namespace).getDeviceCodeForSerial(serialNumber);
            long timeNow = System.currentTimeMillis();
            callDetailsDb.updateLastCallDetails(serialNumber, deviceCode, timeNow);
            SecurityUtils.logInfo("Updated last access time : " + timeNow);
        } catch (Exception e) {
            SecurityUtils.logError("Error update DB Value:", e);
            throw new SqlStoreException(e.getMessage());
        }
    }

    /**
     * Returns the stored value when its trimmed length is non-zero, and the empty string for a
     * blank value. If getSetting returns null, the dereference fails inside the try, so the caller
     * gets a SqlStoreException rather than an empty result.
     */
    @Override
    public String fetchValue(String namespace, String key) throws SqlStoreException {
        String value;
        try {
            CacheRecord record = ClientSettingsDb.getInstance().getSetting(key);
            value = record.getValue();
            if (SecurityUtils.trimmedLength(value) != 0) {
                return value;
            }
        } catch (Exception ex) {
            SecurityUtils.logError("Error in get keyStore pwd:" + ex.getMessage(), ex);
            throw new SqlStoreException(ex.getMessage());
        }
        return "";
    }
}
