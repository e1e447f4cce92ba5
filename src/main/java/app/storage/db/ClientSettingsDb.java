/*
 * Key-value store over the CLIENT_SETTINGS table, holding one row per STORE_KEY with its value and
 * creation time, read and written as a CacheRecord. The class is a lazily created singleton on the
 * shared rdm-client.db file, and each method opens the database and closes it in finally. A new
 * key goes in through saveSetting and later changes go through updateSetting, because getSetting
 * rejects a key that has more than one row. deleteSetting removes every row for a key. Failures
 * come back as SqlStoreException.
 */
package app.storage.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.model.CacheRecord;
import app.crypto.error.CryptoException;
import app.crypto.error.SqlStoreException;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;

public class ClientSettingsDb extends SQLiteOpenHelper {

    private static ClientSettingsDb instance;

    private ClientSettingsDb(Context context) {
        super(context, "rdm-client.db", null, RDMConstants.DATABASE_VERSION);
    }

    /**
     * Creates the helper once from the AppContext application and returns that same object on
     * every later call.
     */
    public static ClientSettingsDb getInstance() throws CryptoException {
        Application context = AppContext.getApplication();
        if (instance == null) {
            instance = new ClientSettingsDb(context);
        }

        return instance;
    }

    public CacheRecord getSetting(String key) throws SqlStoreException {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        CacheRecord result;
        try {
            db = this.getWritableDatabase();

            // The projection order fixes the cursor indices used below, from 0 for ID to 3 for
            // CREATED_ON.
            cursor = db.query("CLIENT_SETTINGS",
                    new String[]{
                            "ID",
                            "STORE_KEY",
                            "VALUE",
                            "CREATED_ON"
                    },
                    "STORE_KEY=?",
                    new String[]{
                            key
                    }, null, null, null, null);
            int count = cursor.getCount();
            SecurityUtils.logInfo("Count:"+count);
            // This is thrown inside the try, so the catch rewraps it with the getDBValue prefix. A
            // count of zero never reaches this branch.
            if(count>1){
                throw new SqlStoreException("Found more than one value/No Value for the given key: "+key);
            }
            // When the key is absent the caller receives an empty CacheRecord rather than null, so
            // a missing key shows only as unset fields.
            result = new CacheRecord();
            // at most one row is expected for a key
            if (cursor.moveToFirst()) {
                    // Indices follow the projection: ID, STORE_KEY, VALUE, CREATED_ON. The row ID
                    // goes to setId, which keeps nothing.
                    result.setId(cursor.getInt(0));
                    result.setKey(cursor.getString(1));
                    result.setValue(cursor.getString(2));
                    result.setTimestamp(cursor.getLong(3));
            }
        } catch (Exception e) {
            SecurityUtils.logError("CLIENT_SETTINGS," + e.getMessage(), e);
            throw new SqlStoreException("Error in getDBValue :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return result;

    }

    /**
     * Always inserts. Nothing here checks for an existing row with the same key, and a second row
     * for a key makes getSetting throw, so use updateSetting for keys already stored. Errors are
     * logged and rethrown as SqlStoreException.
     */
    public void saveSetting(CacheRecord data) throws SqlStoreException {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            db.acquireReference();

            ContentValues values = new ContentValues();
            // CREATED_ON takes the record's timestamp, which getSetting reads back at index 3 into
            // setTimestamp.
            values.put("STORE_KEY", data.getKey());
            values.put("VALUE", data.getValue());
            values.put("CREATED_ON",data.getTimestamp());

            // Inserting Row
            db.insert("CLIENT_SETTINGS", null, values);


        } catch (Exception e) {

            SecurityUtils.logError(e.getMessage(), e);
            throw new SqlStoreException("Error inserting client setting:" + e.getMessage());

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void updateSetting(String key,String value) throws SqlStoreException {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("VALUE", value);

            // Only VALUE is changed, and CREATED_ON keeps the time of the insert. An unknown key
            // matches no row, so nothing is written and no error is raised.
            db.update("CLIENT_SETTINGS",
                    values,
                    "STORE_KEY=?",
                    new String[]{
                            key
                    });

        } catch (Exception e) {
            SecurityUtils.logError("TELEMETRY_CALL_DETAILS," + e.getMessage(), e);
            throw new SqlStoreException("Error in updateDBValue :" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }

        }
    }

    public void deleteSetting(String key) throws SqlStoreException {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // Deletes all rows that carry the key, duplicates included. Unlike the other methods,
            // a failure here is rethrown without being logged.
            db.delete("CLIENT_SETTINGS",
                    "STORE_KEY=?",
                    new String[]{
                            key
                    });

        } catch (Exception e) {
            throw new SqlStoreException("Error in deleteDBValue :" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }

        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // These are the same three statements the other helpers on rdm-client.db run, so the
        // schema is complete whichever helper opens the file first.
        sqLiteDatabase.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    /**
     * Does nothing, so a version change keeps the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
