/*
 * Reads, inserts and updates rows of TELEMETRY_CALL_DETAILS, keyed by serial number and device
 * code, and maps their columns onto AppConfig fields. The class is a lazily created singleton on
 * the shared rdm-client.db file. Each method opens the database with getWritableDatabase and
 * closes it in finally, so every call starts from a reopened connection. Failures are logged
 * through SecurityUtils and rethrown as SqlStoreException. saveCallDetails stores the first record
 * for a pair and updateLastCallDetails handles later accesses, because getLastCallDetails fails
 * once two rows share the same pair.
 */
package app.storage.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.model.AppConfig;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

public class CallDetailsDb extends SQLiteOpenHelper {

    private static CallDetailsDb instance;

    private CallDetailsDb(Context context) {
        super(context, "rdm-client.db", null, RDMConstants.DATABASE_VERSION);
    }

    /**
     * Builds the helper from the AppContext application only when no instance exists yet; every
     * later call returns that same object.
     */
    public static CallDetailsDb getInstance() throws CryptoException {
        Application context = AppContext.getApplication();
        if (instance == null) {
            instance = new CallDetailsDb(context);
        }

        return instance;
    }

    public AppConfig getLastCallDetails(String serialNo,String deviceCode) throws SqlStoreException {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        AppConfig data;
        try {
            db = this.getWritableDatabase();

            // The projection order fixes the cursor indices read below: 0 ID, 1 SERIAL_NO, 2
            // HOST_ID, 3 MODEL_ID, 4 DEVICE_CODE, 5 LAST_ACCESS_TIME, 6 CREATED_ON.
            cursor = db.query("TELEMETRY_CALL_DETAILS",
                    new String[]{
                            "ID",
                            "SERIAL_NO",
                            "HOST_ID",
                            "MODEL_ID",
                            "DEVICE_CODE",
                            "LAST_ACCESS_TIME",
                            "CREATED_ON"
                    },
                    "SERIAL_NO=? and DEVICE_CODE=?",
                             new String[]{
                                    serialNo,deviceCode
                            }, null, null, null, null);
            int count = cursor.getCount();
            SecurityUtils.logInfo("Count:"+count);
            // This is thrown inside the try, so the catch below wraps it again with the
            // getLastCallDetails prefix.
            if(count>1){
                throw new SqlStoreException("Found more than one record for the given serial no nad device code.");
            }
            // With zero matching rows the caller still gets a non-null AppConfig whose fields keep
            // their defaults.
            data = new AppConfig();
            // at most one row is expected for a serial number and device code
            if (cursor.moveToFirst()) {
                // The pairing mirrors saveCallDetails: ID to limit, SERIAL_NO to server host,
                // HOST_ID to server path, MODEL_ID to server user, DEVICE_CODE to server region,
                // LAST_ACCESS_TIME to created-at and CREATED_ON to expires-at. RD_SERVICE_VERSION,
                // which saveCallDetails writes, is not projected here.
                data.setLimit(cursor.getInt(0));
                data.setServerHost(cursor.getString(1));
                data.setServerPath(cursor.getString(2));
                data.setServerUser(cursor.getString(3));
                data.setServerRegion(cursor.getString(4));
                data.setCreatedAt(cursor.getLong(5));
                data.setExpiresAt(cursor.getLong(6));

            }
        } catch (Exception e) {
            SecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new SqlStoreException("Error in getLastCallDetails :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return data;

    }

    /**
     * Always inserts. Nothing checks for an existing row with the same serial number and device
     * code, and a second one makes getLastCallDetails throw. Errors are logged and rethrown as
     * SqlStoreException.
     */
    public void saveCallDetails(AppConfig data) throws SqlStoreException {
        SQLiteDatabase db = null;


        try {
            db = this.getWritableDatabase();
            db.acquireReference();

            ContentValues values = new ContentValues();
            // Columns are filled with the same pairing that getLastCallDetails reads back, so a
            // saved object round-trips except for its ID and server key.
            values.put("SERIAL_NO", data.getServerHost());

            values.put("HOST_ID", data.getServerPath());

            values.put("MODEL_ID", data.getServerUser());

            values.put("RD_SERVICE_VERSION", data.getServerKey());

            values.put("DEVICE_CODE", data.getServerRegion());

            values.put("LAST_ACCESS_TIME", data.getCreatedAt());

            values.put("CREATED_ON", data.getExpiresAt());

            // Inserting Row
            db.insert("TELEMETRY_CALL_DETAILS", null, values);


        } catch (Exception e) {

            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException("Error inserting call details:" + e.getMessage());

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void updateLastCallDetails(String serialNo,String deviceCode, long timestamp) throws SqlStoreException {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("SERIAL_NO", serialNo);
            values.put("DEVICE_CODE", deviceCode);
            values.put("LAST_ACCESS_TIME", timestamp);

            // SERIAL_NO and DEVICE_CODE are rewritten with the values they are matched on, so only
            // LAST_ACCESS_TIME changes. If no row matches, nothing is written and no error is
            // raised.
            db.update("TELEMETRY_CALL_DETAILS",
                    values,
                    "SERIAL_NO=? and DEVICE_CODE=?",
                    new String[]{
                            serialNo,deviceCode
                    });

        } catch (Exception e) {
            SecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new SqlStoreException("Error in updateLastCallDetails :" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }

        }
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every helper on rdm-client.db runs these same three statements, so whichever helper
        // opens the file first creates all the tables.
        sqLiteDatabase.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);

    }

    /**
     * Left empty, so raising DATABASE_VERSION leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
