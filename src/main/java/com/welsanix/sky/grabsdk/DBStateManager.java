package com.welsanix.sky.grabsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Small key/value store held in one SQLite table of two TEXT columns. open() must be called before
 * any other method, since db is null until then.
 */
public class DBStateManager {
    private static final String TAG = "StateDBAdapter";

    private static final String DATABASE_NAME = "statemanager.db";
    private static final int DATABASE_VERSION = 1;
    private static final String STATE_TABLE = "state";

    // Column names...
    public static final String STATE = "state_object";
    /**
     * The key column has no UNIQUE constraint; one value per key is kept only because
     * insertStateItem deletes the key before inserting.
     */
    public static final String STATE_VALUE = "state_value";

    // SQL Statement to create a new database.
    private static final String SQL_TABLE_CREATE =
            "CREATE TABLE " + STATE_TABLE + " ("
                    + STATE + " TEXT, "
                    + STATE_VALUE + " TEXT) ";
    // A field to store the context passed into our constructor.
    private final Context context;

    // An open helper that will create and upgrade the database file.
    private static class stateDBOpenHelper extends SQLiteOpenHelper {

        public stateDBOpenHelper(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // Called when no database exists in disk and the helper class needs to create a new one.
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_TABLE_CREATE);
        }

        // Called when there is a database version mismatch meaning that
        // the version of the database on disk needs to be upgraded to
        // the current version; all old data is dropped.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so all stored state is lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + STATE_TABLE);
            onCreate(db);
        }
    }

    // The underlying database
    private SQLiteDatabase db;
    private stateDBOpenHelper dbHelper;

    public DBStateManager(Context _context) {
        this.context = _context;
        dbHelper = new stateDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Open the database connection.
    public void open() throws SQLiteException {
        // getWritableDatabase creates the file and runs onCreate on first use, and may throw
        // SQLiteException if the database cannot be opened.
        db = dbHelper.getWritableDatabase();
    }

    // Insert a new state item, replacing any existing one with the same key.
    public long insertStateItem(String _object, String _value) {
        // Create a new row of values to insert.
        ContentValues newStateValues = new ContentValues();
        // Assign values for each row.
        newStateValues.put(STATE, _object);
        newStateValues.put(STATE_VALUE, _value);

        // Deleting first keeps keys unique; the delete and insert are not in one transaction, so a
        // failed insert leaves the key absent. The return value is the new row id, or -1 on
        // failure.
        deleteStateItem(_object);

        // Insert the row.
        return db.insert(STATE_TABLE, null, newStateValues);
    }

    // Remove a state item by its key.
    public boolean deleteStateItem(String _object) {
        // String.valueOf turns a null key into the text "null", so a null key matches rows stored
        // under that text rather than raising an error.
        return db.delete(STATE_TABLE, STATE +
                " = ?", new String[]{String.valueOf(_object)}) > 0;
    }

    // Remove all state items.
    public boolean deleteAllStateItem() {
        return db.delete(STATE_TABLE, null, null) > 0;
    }

    // Get a state value by its key.
    public String getStateValue(String _object) throws SQLiteException {
        // A missing key returns an empty string, not null, so callers cannot tell a missing key
        // from a stored empty value.
        String returnValue = "";
        Cursor cursor = db.query(STATE_TABLE,
                new String[]{STATE_VALUE},
                STATE + " = ?",
                new String[]{String.valueOf(_object)}, null, null, null);
        // If duplicate rows exist, only the first row returned is read. The cursor is closed
        // before returning.
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToPosition(0);
                returnValue = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    // Close the database connection.
    public void close() {
        // Closing the connection leaves db set, so any later call fails until open() is called
        // again.
        db.close();
    }
}
