/*
 * An SQLiteOpenHelper on the shared rdm-client.db file that creates the call-details,
 * device-events and client-settings tables when the file is first created. It has no read or write
 * methods of its own. getInstance builds one helper lazily from the AppContext application and
 * returns it on every later call.
 */
package app.storage.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.crypto.error.CryptoException;
import app.security.android.core.AppContext;

import com.soldevia.rdm.security.models.RDMConstants;

public class SchemaDb extends SQLiteOpenHelper {

    private static SchemaDb instance;

    private SchemaDb(Context context) {
        super(context, "rdm-client.db", null, RDMConstants.DATABASE_VERSION);
    }

    public static SchemaDb getInstance() throws CryptoException {
        Application context = AppContext.getApplication();
        if (instance == null) {
            instance = new SchemaDb(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        sqLiteDatabase.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    /**
     * Empty, so a version change alters no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
