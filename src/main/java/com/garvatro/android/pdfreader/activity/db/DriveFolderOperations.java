/*
 * Stores and looks up Drive folder ids by folder name in the Drive_folders table. open must run
 * before any other method, because each one uses the database field it sets; close releases the
 * helper's connection.
 */
package com.garvatro.android.pdfreader.activity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DriveFolderOperations {


    private String[] DRIVE_TABLE_COLUMNS = {DataBaseWrapper.FOLDER_ID, DataBaseWrapper.FOLDER_NAME, DataBaseWrapper.FOLDER_DRIVE_ID};
    private SQLiteDatabase database;
    private DataBaseWrapper dbHelper;

    public DriveFolderOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Inserts without checking for an existing row with the same name, so repeated calls leave
     * duplicate rows.
     */
    public void addDriveFolder(String folderName, String folderId) {
        ContentValues values = new ContentValues();
        values.put(DataBaseWrapper.FOLDER_NAME, folderName);
        values.put(DataBaseWrapper.FOLDER_DRIVE_ID, folderId);
        database.beginTransaction();
        database.insert(DataBaseWrapper.DRIVE_FOLDERS, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    /**
     * The path is escaped with sqlEscapeString into a quoted literal. With no match, moveToFirst
     * fails and getString throws; the exception is swallowed and null is returned. With several
     * matches, the first row the cursor yields wins.
     */
    public String getFolderIdFromPath(String path) {
        String selectQuery = "SELECT " + DataBaseWrapper.FOLDER_DRIVE_ID + " FROM " + DataBaseWrapper.DRIVE_FOLDERS + " WHERE " + DataBaseWrapper.FOLDER_NAME + " = " + DatabaseUtils.sqlEscapeString(path);

        Cursor cursor = database.rawQuery(selectQuery, null);
        String result = null;
        try {
            cursor.moveToFirst();
            result = cursor.getString(0);
        } catch (Exception exc) {

        }
        cursor.close();
        return result;
    }

    /**
     * Deletes every row of the table.
     */
    public void clear() {
        database.beginTransaction();
        database.delete(DataBaseWrapper.DRIVE_FOLDERS, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

}
