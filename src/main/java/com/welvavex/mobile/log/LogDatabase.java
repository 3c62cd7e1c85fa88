/*
 * Stores app log rows in an SQLite database file named "Logs", in a single table. Each row holds a
 * timestamp, a type (0 info, 1 error), a message and an app version. open must be called before
 * any insert or query, because it creates the helper and opens the writable database that every
 * other method uses. Inserts stamp the current time, hasErrors counts error rows, and
 * deleteOlderThan prunes by timestamp.
 */
package com.welvavex.mobile.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase {

    private static final String DB_NAME = "Logs";
    private static final String TABLE_NAME = "logs";
    /**
     * Raising this value runs onUpgrade on existing installs, so a matching branch must be added
     * there.
     */
    private static final int DB_VERSION = 2;

    private LogDatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public static final int TYPE_INFO = 0;
    public static final int TYPE_ERROR = 1;
    public static final String ID_COLUMN = "_id";
    public static final String DATE_COLUMN = "date";
    public static final String TYPE_COLUMN = "type";
    public static final String MESSAGE_COLUMN = "message";
    public static final String VERSION_COLUMN = "version";

    /**
     * The message column is declared blob. SQLite's blob affinity does no conversion, so strings
     * from insert stay text. The version column is nullable.
     */
    private final static String CREATE_TABLE_SQL =
            "create table " + TABLE_NAME
                    + " (" + ID_COLUMN + " integer primary key autoincrement, "
                    + DATE_COLUMN + " integer not null, "
                    + TYPE_COLUMN + " integer not null, "
                    + MESSAGE_COLUMN + " blob not null, "
                    + VERSION_COLUMN + " varchar"
                    + ");";
    private final String countColumnAlias = "count";

    public class LogDatabaseHelper extends SQLiteOpenHelper {

        public LogDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * upgrade the current database
         * note: databases older than version 2 get the version column added
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For example, upgrading from 1 to 2 adds the version column, and existing rows get
            // NULL there.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VERSION_COLUMN + " VARCHAR;");
            }
        }
    }

    public LogDatabase(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new helper. close releases only the most recent one.
     */
    public LogDatabase open() throws SQLException {
        helper = new LogDatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns the new row ID, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertError(String message, String version) {
        long result = insert(message, TYPE_ERROR, version);
        return result;
    }

    public long insertInfo(String message, String version) {
        long result = insert(message, TYPE_INFO, version);
        return result;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryAll() {
        Cursor result = database.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        return result;
    }

    public boolean hasErrors() {
        Cursor result = database.rawQuery("SELECT count(*) as " + countColumnAlias + " FROM " + TABLE_NAME + " WHERE " + TYPE_COLUMN+"="+TYPE_ERROR, null);
        // count(*) always yields one row. The moveToFirst guard still gives false if the cursor is
        // empty.
        boolean hasError = result.moveToFirst() && result.getInt(result.getColumnIndex(countColumnAlias)) > 0;
        result.close();
        return hasError;
    }

    private long insert(String message, int type, String version) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put(DATE_COLUMN, System.currentTimeMillis());
        values.put(VERSION_COLUMN, version);
        values.put(TYPE_COLUMN, type);
        values.put(MESSAGE_COLUMN, message);

        result = database.insert(TABLE_NAME, null, values);

        return result;
    }

    public void deleteOlderThan(long endTime) {
        // endTime is in epoch milliseconds, the same clock as insert. Rows stamped exactly at
        // endTime are kept, so passing now minus 86400000 keeps the last 24 hours.
        database.execSQL("delete from " + TABLE_NAME + " where " + DATE_COLUMN +" < "+ endTime +" ;");
    }

}
