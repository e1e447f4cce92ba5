/*
 * Queues device events in DEVICE_EVENTS and hands them back in batches. saveDeviceEvent appends
 * one row per UserProfile, getDeviceEvents returns up to DEVICE_EVENTS_FETCH_SIZE of the oldest
 * rows by ID, and deleteDeviceEvents removes rows by ID. The row ID comes back to callers in the
 * profile's status field, so those values are the ones deleteDeviceEvents matches on. Like the
 * other helpers, the class is a lazily created singleton on rdm-client.db that opens and closes
 * the database around each call.
 */
package app.storage.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.model.UserProfile;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventDb extends SQLiteOpenHelper {

    private static DeviceEventDb instance;

    private DeviceEventDb(Context context) {
        super(context, "rdm-client.db", null, RDMConstants.DATABASE_VERSION);
    }

    /**
     * Creates the helper once from the AppContext application and returns the same object on every
     * later call.
     */
    public static DeviceEventDb getInstance() throws CryptoException {
        Application context = AppContext.getApplication();
        if (instance == null) {
            instance = new DeviceEventDb(context);
        }

        return instance;
    }

    public void saveDeviceEvent(UserProfile data) throws SqlStoreException {
        SQLiteDatabase db = null;


        try {
            db = this.getWritableDatabase();
            db.acquireReference();

            ContentValues values = new ContentValues();
            // The UserProfile getters map onto event columns in the same order that
            // getDeviceEvents reads them back. For example, name goes to MODEL_ID and retry count
            // goes to PUBLIC_KEY_ID.
            values.put("MODEL_ID", data.getName());

            values.put("DEVICE_CODE", data.getEmail());

            values.put("EVENT_SOURCE", data.getPhone());

            values.put("EVENT_TYPE", data.getAddress());

            values.put("EVENT_DATA", data.getCity());

            values.put("ENCRYPTED_SESSION_KEY", data.getCountry());

            values.put("EVENT_TIME_STAMP", data.getLastLogin());

            values.put("GEOLOCATION", data.getToken());

            values.put("SIGNATURE", data.getNonce());

            values.put("PUBLIC_KEY_ID", data.getRetryCount());

            values.put("RD_SERVICE_VERSION", data.getRegion());

            values.put("COMPLIANCE_LEVEL", data.getZone());

            // CREATED_ON is stamped with the current clock at insert time rather than taken from
            // the profile.
            values.put("CREATED_ON", System.currentTimeMillis());

            // Inserting Row
            db.insert("DEVICE_EVENTS", null, values);
        } catch (Exception e) {
            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException("Error inserting DeviceEvent:" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }

        }
    }

    public void deleteDeviceEvents(int[] ids) {
        SQLiteDatabase db = null;

        // When SecurityUtils.sizeOf reports zero, the method returns before the database is
        // opened, so no DELETE with an empty IN list is issued.
        if (SecurityUtils.sizeOf(ids) == 0) {
            return;
        }
        try {
            StringBuilder sIds = new StringBuilder();
            for (int v : ids) {
                // A comma goes before every id except the first, decided by whether the builder
                // already holds text. For example, ids {3, 7, 12} give "3,7,12".
                if (SecurityUtils.trimmedLength(sIds.toString()) > 0) {
                    sIds.append(",");
                }

                sIds.append(v);
            }

            SecurityUtils.logInfo("Deleting Device Events IDs:" + sIds.toString());
            db = this.getWritableDatabase();

            // The ids are int values written straight into the IN clause, which is why no
            // selection arguments are passed.
            int deletedCount = db.delete(
                    "DEVICE_EVENTS",
                    "ID IN (" + sIds.toString() + ")",
                    null);
            SecurityUtils.logInfo("Deleted count:" + deletedCount + "<--");
        } catch (Exception e) {
            // Failures are logged but not rethrown, so the caller cannot tell whether any rows
            // were removed.
            SecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }

        }
    }

    public UserProfile[] getDeviceEvents() throws SqlStoreException {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            // Rows come in ascending ID order, capped at DEVICE_EVENTS_FETCH_SIZE, so the oldest
            // events are returned first and the rest wait for a later call.
            cursor = db.query("DEVICE_EVENTS",
                    new String[]{
                            "ID",
                            "MODEL_ID",
                            "DEVICE_CODE",
                            "EVENT_SOURCE",
                            "EVENT_TYPE",
                            "EVENT_DATA",
                            "ENCRYPTED_SESSION_KEY",
                            "EVENT_TIME_STAMP",
                            "GEOLOCATION",
                            "SIGNATURE",
                            "PUBLIC_KEY_ID",
                            "RD_SERVICE_VERSION",
                            "COMPLIANCE_LEVEL",
                            "CREATED_ON"
                    }, null, null, null, null, "ID ASC", RDMConstants.DEVICE_EVENTS_FETCH_SIZE);

            int count = cursor.getCount();
            SecurityUtils.logInfo("No of Event Found:" + count);

            List<UserProfile> events = new ArrayList<>();
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {

                do {
                    UserProfile profile = new UserProfile();
                    // The row ID goes into status. Indices 1 to 12 follow the projection, and
                    // CREATED_ON at index 13 is fetched but not read.
                    profile.setStatus(cursor.getInt(0));
                    profile.setName(cursor.getString(1));
                    profile.setEmail(cursor.getString(2));
                    profile.setPhone(cursor.getString(3));
                    profile.setAddress(cursor.getString(4));
                    profile.setCity(cursor.getString(5));
                    profile.setCountry(cursor.getString(6));
                    profile.setLastLogin(cursor.getLong(7));
                    profile.setToken(cursor.getString(8));
                    profile.setNonce(cursor.getString(9));
                    profile.setRetryCount(cursor.getInt(10));
                    profile.setRegion(cursor.getString(11));
                    profile.setZone(cursor.getString(12));
                    events.add(profile);
                } while (cursor.moveToNext());
            }

            // An empty table yields an empty array, not null.
            return events.toArray(new UserProfile[0]);
        } catch (Exception e) {
            SecurityUtils.logError("DEVICE_EVENTS," + e.getMessage(), e);
            throw new SqlStoreException("Error in getLastCallDetails :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Unlike the other helpers, a failing statement here is logged and swallowed. The
        // statements after it are skipped, and opening continues without those tables.
        try {
            sqLiteDatabase.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
            sqLiteDatabase.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
            sqLiteDatabase.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
        } catch (Throwable tr) {
            SecurityUtils.logError(tr.getMessage(), tr);
        }
    }

    /**
     * Left empty, so a new DATABASE_VERSION triggers no migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
