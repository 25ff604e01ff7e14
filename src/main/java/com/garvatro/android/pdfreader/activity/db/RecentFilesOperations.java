/*
 * Stores and reads the list of recently viewed documents in the SQLite table "Files", one row per
 * document. open() must run before any other method, since it is what sets the database handle
 * they all use, and close() releases it through the helper. Each write runs inside its own
 * transaction. Each read maps rows to RecentFile objects through parseRecentFile. The list is kept
 * newest-first by last-view time and capped at MAX_RECENT_DOCUMENTS, both when listed and when
 * trimmed.
 */
package com.garvatro.android.pdfreader.activity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentFilesOperations {

    /**
     * Cap shared by the LIMIT in getRecentFiles and by the trimming in removeOldDocumentsIfNeeded;
     * it is public and not final, so changing it affects both.
     */
    public static int MAX_RECENT_DOCUMENTS=50;

    private SQLiteDatabase database;
    private DataBaseWrapper dbHelper;
    /**
     * parseRecentFile reads cursor columns by position, so the order here must match the indexes
     * it uses (0 for _id through 6 for _is_password_protected).
     */
    private String[] RECENT_FILES_TABLE_COLUMNS = { "_id",
            "_name", "_size", "_last_view",
            "_uri", "_last_page_view", "_is_password_protected",
            "_original_uri"};


    public RecentFilesOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts a row, then reads it back by the new id so the returned object carries the
     * database-assigned id and any column defaults such as the last page. Both Uri arguments and
     * lastView must be non-null, because each is dereferenced.
     */
    public RecentFile addRecentFile(String name, Long size, Date lastView, Uri uri, boolean isPasswordProtected, Uri originalUri) {
        ContentValues values = new ContentValues();
        values.put("_name", name);
        values.put("_size", size);
        // Dates are stored as epoch milliseconds and rebuilt with new Date(long) when parsed.
        values.put("_last_view", lastView.getTime());
        values.put("_uri", uri.toString());
        // The flag is stored as 1 or 0, which parseRecentFile maps back to YES or NO.
        values.put("_is_password_protected", isPasswordProtected ? 1 : 0);
        values.put("_original_uri", originalUri.toString());
        database.beginTransaction();
            long insertId = database.insert("Files", null,
                    values);
        database.setTransactionSuccessful();
        database.endTransaction();
            Cursor cursor = database.query("Files",
                    RECENT_FILES_TABLE_COLUMNS, "_id"
                            + " = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            RecentFile recentFile = parseRecentFile(cursor);
            cursor.close();
        return recentFile;

    }

    /**
     * Changes only the last-view time, which decides the file's place in the newest-first list and
     * whether trimming removes it.
     */
    public void updateFileInDB(long fileId, Date lastView) {
        ContentValues values = new ContentValues();
        values.put("_last_view", lastView.getTime());
        database.beginTransaction();
        database.update("Files", values, "_id"
                + " = " + fileId, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * If no row has this id, moveToFirst leaves the cursor before any row, reading it throws, the
     * exception is logged, and null is returned.
     */
    public RecentFile getFileFromDB(Integer fileId) {
        RecentFile recentFile = null;
        Cursor cursor = database.query("Files",
                RECENT_FILES_TABLE_COLUMNS, "_id"
                        + " = " + fileId, null, null, null, null);
        try {
            cursor.moveToFirst();
            recentFile = parseRecentFile(cursor);
        } catch (Exception e) { Crashlytics.logException(e); }
        cursor.close();

        return recentFile;
    }

    public RecentFile getFileFromDB(String originalUri) {
        RecentFile recentFile = null;
        String query = "SELECT " + convertArrayToQuery(RECENT_FILES_TABLE_COLUMNS) + " FROM "
                + "Files" + " WHERE " + "_original_uri"
                + " = " + DatabaseUtils.sqlEscapeString(originalUri);
        Cursor cursor = database.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            recentFile = parseRecentFile(cursor);
        } catch (Exception e) { }
        cursor.close();

        return recentFile;
    }

    /**
     * Treats the stored URI string as a file path and removes that file only if the path exists. A
     * failure there is logged, and the row is deleted either way.
     */
    public void deleteRecentFile(RecentFile recentFile) {

        try {
            File file = new File(recentFile.getUri().toString());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) { Crashlytics.logException(e); }

        long id = recentFile.getId();
        System.out.println("recentFile deleted with id: " + id);
        database.beginTransaction();
        database.delete("Files",
                "_id" + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void deleteAllRecentFiles() {
        database.beginTransaction();
        database.delete("Files", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns at most MAX_RECENT_DOCUMENTS rows, most recently viewed first; an empty table gives
     * an empty list.
     */
    public List<RecentFile> getRecentFiles() {
        List<RecentFile> recentFiles = new ArrayList<RecentFile>();

        String query = "SELECT " + convertArrayToQuery(RECENT_FILES_TABLE_COLUMNS) + " FROM "
                + "Files" + " ORDER BY " + "_last_view"
                + " DESC LIMIT " + String.valueOf(MAX_RECENT_DOCUMENTS);

        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RecentFile file = parseRecentFile(cursor);
            recentFiles.add(file);
            cursor.moveToNext();
        }
        cursor.close();

        return recentFiles;
    }

    private RecentFile parseRecentFile(Cursor cursor) {
        RecentFile recentFile = new RecentFile();
        recentFile.setId(cursor.getInt(0));
        recentFile.setName(cursor.getString(1));
        recentFile.setSize(cursor.getLong(2));
        recentFile.setLastViewed(new Date(cursor.getLong(3)));
        recentFile.setUri(Uri.parse(cursor.getString(4)));
        recentFile.setLastPageView(cursor.getInt(5));
        // 0 maps to NO, 1 maps to YES, and any other stored value maps to UNKNOWN.
        recentFile.setPasswordProtected((cursor.getInt(6) == 0 ? RecentFile.PASSWORD_PROTECTED.NO : (cursor.getInt(6) == 1 ?
                RecentFile.PASSWORD_PROTECTED.YES : RecentFile.PASSWORD_PROTECTED.UNKNOWN)));
        return recentFile;
    }

    /**
     * Removes oldest documents based on specified max limit
     * Used to remove all documents that exceed the limit
     */
    public void removeOldDocumentsIfNeeded() {
        // Rows are collected first and deleted only after the cursor is closed, so deleting never
        // happens while the result is being walked. For example, with a cap of 50 and 53 rows,
        // positions 51 to 53 (the three oldest) are removed together with their files.
        List<RecentFile> oldFiles = new ArrayList<RecentFile>();

        Cursor cursor = database.query("Files", RECENT_FILES_TABLE_COLUMNS, null, null, null, null, "_last_view" + " DESC");
        int i = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            i++;
            if (i > MAX_RECENT_DOCUMENTS)
                oldFiles.add(parseRecentFile(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        for  (RecentFile recentFile : oldFiles) {
            deleteRecentFile(recentFile);
        }
    }

    public void updateFileLastPageView(long fileId, int lastPageView) {
        ContentValues values = new ContentValues();
        values.put("_last_page_view", lastPageView);
        database.beginTransaction();
        database.update("Files", values, "_id"
                + " = " + fileId, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void updateIsPasswordProtected(long fileId, boolean isPasswordProtected) {
        ContentValues values = new ContentValues();
        values.put("_is_password_protected", isPasswordProtected ? 1 : 0);
        database.beginTransaction();
        database.update("Files", values, "_id"
                + " = " + fileId, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Joins column names with commas and drops the trailing comma, e.g. {"_id","_name"} becomes
     * "_id,_name".
     */
    private String convertArrayToQuery(String[] columns) {
        String query = "";
        for (String str : columns) {
            query += str + ",";
        }

        query = query.substring(0, query.length() - 1);
        return query;
    }
}
