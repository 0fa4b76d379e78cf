/*
 * Stores activity log entries in one SQLite table: insertLog adds a row, loadLogs reads all rows
 * back as LogsInfo objects, and clearLogs deletes them all. Each method opens the database itself
 * and closes it before returning.
 */
package com.dorrevex.secureaplus.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrevex.secureaplus.model.LogsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SQlite database to handle activity logs
 */
public class LogDatabase extends SQLiteOpenHelper {

    // SQL schema creation string
    private static final String CREATE_LOG_TABLE =
            "CREATE TABLE logs( id INTEGER PRIMARY KEY, date_time TEXT, source TEXT, activity_name TEXT, remark TEXT)";

    public LogDatabase(Context context) {
        // The database file is named activityLog and uses schema version 1; raising the version
        // runs onUpgrade.
        super(context, "activityLog", null, 1);
    }

    /**
     * Clear all activity logs from database
     */
    public void clearLogs() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row but keeps the table.
        db.execSQL("delete from logs");
        db.close();
    }

    /**
     * Add a new activity log to database
     * @param info - LogsInfo datastruct
     */
    public void insertLog(LogsInfo info) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("date_time", info.getDateTime());
        values.put("source", info.getSource());
        values.put("activity_name", info.getActivityLog());
        values.put("remark", info.getRemark());

        // id is left out, so SQLite assigns the next INTEGER PRIMARY KEY value.
        db.insert("logs", null, values);
        db.close();
    }

    /**
     * Retrieve a list of all activity logs in the database
     * @return List of all activity logs
     */
    public List<LogsInfo> loadLogs() {
        List<LogsInfo> logsList = new ArrayList<>();

        // The column indices 0 to 4 below follow the order id, date_time, source, activity_name,
        // remark from the CREATE statement.
        String query = "SELECT  * FROM logs";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // An empty table yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                LogsInfo info = new LogsInfo();
                // The integer id is read as text and parsed back into a number.
                info.setIndex(Integer.parseInt(cursor.getString(0)));
                info.setDateTime(cursor.getString(1));
                info.setSource(cursor.getString(2));
                info.setActivityLog(cursor.getString(3));
                info.setRemark(cursor.getString(4));
                logsList.add(info);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return logsList;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_LOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade discards every stored log and recreates an empty table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS logs");
        onCreate(sqLiteDatabase);
    }
}
