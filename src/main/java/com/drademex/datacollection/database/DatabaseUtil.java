/*
 * Wraps one SQLite table, NavRecord, in the database file drademex_statistics. The nested
 * SQLiteOpenHelper creates the table from CREATE_TABLE on first use. The outer class offers
 * insert, update, delete and fetch by row id. open must run before every other method, because it
 * creates the helper and the writable database that all of them use. Column names are public KEY_
 * constants, so callers can read the returned cursors by name.
 */
package com.drademex.datacollection.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drademex.datacollection.utils.LogUtils;

public class DatabaseUtil {
    private static final String TAG = "DatabaseUtil";
    private final Context mCtx;

    /**
     * onCreate runs only when the file named by DATABASE_NAME has no schema yet; DATABASE_VERSION
     * is the version the helper opens it at.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtils.i(TAG, "Creating DataBase: " + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.i(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "drademex_statistics";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "NavRecord";

    public static final String KEY_ROWID = "id";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_STARTTIME = "startTime";
    public static final String KEY_ENDTIME = "endTime";
    public static final String KEY_START_QC = "startBatteryLevel";
    public static final String KEY_END_QC = "endBatteryLevel";
    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_RESULT = "result";
    public static final String KEY_REASON = "reason";
    public static final String KEY_SENSOR = "sensor";
    public static final String KEY_MILEAGE = "mileage";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_CREATETIME = "createTime";
    public static final String KEY_ADDRESS = "address";

    /**
     * id is the autoincrement key used by fetch, update and delete; times and duration are stored
     * as integer and mileage as double.
     */
    private static final String CREATE_TABLE = "create table NavRecord(" + KEY_ROWID
            + " integer PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY_DEVICE
            + " varchar(255)," + KEY_STARTTIME
            + " integer," + KEY_ENDTIME
            + " integer," + KEY_START_QC
            + " int," + KEY_END_QC
            + " int," + KEY_DESTINATION
            + " varchar(255)," + KEY_RESULT
            + " int," + KEY_REASON
            + " int," + KEY_SENSOR
            + " varchar(255)," + KEY_MILEAGE
            + " double," + KEY_DURATION
            + " integer," + KEY_CREATETIME
            + " integer," + KEY_ADDRESS
            + " varchar(255)" + ");";

    public DatabaseUtil(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Until this runs, mDb and mDbHelper are null and the other methods throw
     * NullPointerException; it returns this so it can be chained after the constructor.
     */
    public DatabaseUtil open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes what open created; calling it before open fails because mDbHelper is still null.
     */
    public void close() {
        mDbHelper.close();
    }

    /***
     * 插入一条统计记录，id自动增加
     *
     * @return 新记录的行号
     */
    public long insert(String address, long createTime, long duration, double mileage, String sensor, int reason
            , int result, String destination, int endBatteryLevel, int startBatteryLevel, long endTime
            , long startTime, String device) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ADDRESS, address);
        initialValues.put(KEY_CREATETIME, createTime);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_MILEAGE, mileage);
        initialValues.put(KEY_SENSOR, sensor);
        initialValues.put(KEY_REASON, reason);
        initialValues.put(KEY_RESULT, result);
        initialValues.put(KEY_DESTINATION, destination);
        initialValues.put(KEY_END_QC, endBatteryLevel);
        initialValues.put(KEY_START_QC, startBatteryLevel);
        initialValues.put(KEY_ENDTIME, endTime);
        initialValues.put(KEY_STARTTIME, startTime);
        initialValues.put(KEY_DEVICE, device);
        // Returns the new id, or -1 if SQLite rejects the row.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }



    public boolean delete(long rowId) {
        // True only when a row with that id existed and was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteAll() {
        // The condition 1 matches every row, so this returns false only when the table was already
        // empty.
        return mDb.delete(DATABASE_TABLE, " 1 ", null) > 0;
    }

    public Cursor fetchAll() {
        // The column order here differs from the table order, so read values with getColumnIndex
        // and the KEY_ names rather than fixed positions.
        return mDb
                .query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_DEVICE, KEY_DESTINATION,
                                KEY_START_QC, KEY_STARTTIME, KEY_ENDTIME, KEY_ADDRESS,
                                KEY_CREATETIME, KEY_DURATION, KEY_MILEAGE, KEY_SENSOR, KEY_REASON,
                                KEY_END_QC, KEY_RESULT, }, null, null, null, null,
                        null);
    }

    public Cursor fetch(long id) throws SQLException {
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
                        KEY_DEVICE, KEY_DESTINATION, KEY_START_QC, KEY_STARTTIME,
                        KEY_ENDTIME, KEY_ADDRESS, KEY_CREATETIME, KEY_DURATION,
                        KEY_MILEAGE, KEY_SENSOR, KEY_REASON, KEY_END_QC,
                        KEY_RESULT, }, KEY_ROWID + "=" + id, null, null,
                null, null, null);
        if (mCursor != null) {
            // Leaves the cursor on the matching row; with no match the cursor is empty and the
            // move result is discarded, so callers should check getCount before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean update(int id,String address, long createTime, int duration, double mileage, String sensor, int reason
            , int result, String destination, int endBatteryLevel, int startBatteryLevel, long endTime
            , long startTime, String device) {

        ContentValues args = new ContentValues();
        args.put(KEY_ADDRESS, address);
        args.put(KEY_CREATETIME, createTime);
        args.put(KEY_DURATION, duration);
        args.put(KEY_MILEAGE, mileage);
        args.put(KEY_SENSOR, sensor);
        args.put(KEY_REASON, reason);
        args.put(KEY_RESULT, result);
        args.put(KEY_DESTINATION, destination);
        args.put(KEY_END_QC, endBatteryLevel);
        args.put(KEY_START_QC, startBatteryLevel);
        args.put(KEY_ENDTIME, endTime);
        args.put(KEY_STARTTIME, startTime);
        args.put(KEY_DEVICE, device);
        // True when the row with that id existed and was changed; an unknown id leaves the table
        // unchanged and gives false.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }


}
