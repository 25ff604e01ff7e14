/*
 * Keeps the LocalFiles table in step with the PDF files found on external storage and returns its
 * rows as RecentFile objects. open must be called first, because every method uses the database
 * field it sets. A full scan walks the storage tree, inserts a row for each PDF not yet known, and
 * then drops the rows whose file was not seen. Other methods read rows, newest view first, or
 * update single fields by row id. getLocalFilesNeedsBackup runs both the scan and the read to
 * choose files for upload.
 */
package com.garvatro.android.pdfreader.activity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFilesOperations {

    /**
     * parseRecentFile reads by position, so this order must match its indices 0 to 9; index 7, the
     * original URI, is selected but not read.
     */
    private String[] LOCAL_FILES_TABLE_COLUMNS = {
            DataBaseWrapper.FILE_ID,
            DataBaseWrapper.FILE_NAME,
            DataBaseWrapper.FILE_SIZE,
            DataBaseWrapper.FILE_LAST_VIEW,
            DataBaseWrapper.FILE_URI,
            DataBaseWrapper.FILE_LAST_PAGE_VIEW,
            DataBaseWrapper.FILE_IS_PASSWORD_PROTECTED,
            DataBaseWrapper.FILE_ORIGINAL_URI,
            DataBaseWrapper.FILE_LAST_UPLOAD_DATE,
            DataBaseWrapper.FILE_UPLOAD_ID};
    private SQLiteDatabase database;
    private DataBaseWrapper dbHelper;

    public LocalFilesOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * lastViewed and fileUri are dereferenced and must not be null; a null isPasswordProtected is
     * stored as UNKNOWN. The same URI string goes into both the URI and the original URI columns.
     */
    public RecentFile addLocalFile(String name, Long fileSize, Date lastViewed, Uri fileUri, Boolean isPasswordProtected) {
        ContentValues values = new ContentValues();
        values.put(DataBaseWrapper.FILE_NAME, name);
        values.put(DataBaseWrapper.FILE_SIZE, fileSize);
        values.put(DataBaseWrapper.FILE_LAST_VIEW, lastViewed.getTime());
        values.put(DataBaseWrapper.FILE_URI, fileUri.toString());
        int isProtected;
        if (isPasswordProtected == null) {
            isProtected = RecentFile.PASSWORD_PROTECTED.UNKNOWN.ordinal();
        } else if (isPasswordProtected) {
            isProtected = RecentFile.PASSWORD_PROTECTED.YES.ordinal();
        } else {
            isProtected = RecentFile.PASSWORD_PROTECTED.NO.ordinal();
        }
        values.put(DataBaseWrapper.FILE_IS_PASSWORD_PROTECTED, isProtected);
        values.put(DataBaseWrapper.FILE_ORIGINAL_URI, fileUri.toString());
        database.beginTransaction();
        long insertId = database.insert(DataBaseWrapper.LOCAL_FILES, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        // The row is read back so the returned object carries the generated id and the defaults,
        // such as last page 0 and, with no upload date stored, a null lastUploaded.
        Cursor cursor = database.query(DataBaseWrapper.LOCAL_FILES, LOCAL_FILES_TABLE_COLUMNS, DataBaseWrapper.FILE_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        RecentFile recentFile = parseRecentFile(cursor);
        cursor.close();
        return recentFile;
    }

    public void updateFileInDB(long id, Date lastViewed) {
        ContentValues values = new ContentValues();
        values.put(DataBaseWrapper.FILE_LAST_VIEW, lastViewed.getTime());
        database.beginTransaction();
        database.update(DataBaseWrapper.LOCAL_FILES, values, DataBaseWrapper.FILE_ID + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * With no matching id, moveToFirst leaves the cursor on no row and parseRecentFile throws; the
     * exception is logged and null is returned.
     */
    public RecentFile getFileFromDB(Integer fileId) {
        RecentFile recentFile = null;
        Cursor cursor = database.query(DataBaseWrapper.LOCAL_FILES, LOCAL_FILES_TABLE_COLUMNS, DataBaseWrapper.FILE_ID + " = " + fileId, null, null, null, null);
        try {
            cursor.moveToFirst();
            recentFile = parseRecentFile(cursor);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        cursor.close();
        return recentFile;
    }


    /**
     * Matches the stored URI string exactly, so a lookup must use the form that was saved. With no
     * match, the exception from parseRecentFile is swallowed and null is returned.
     */
    public RecentFile getFileFromDB(String fileUri) {
        String selectQuery = "SELECT " + convertArrayToQuery(LOCAL_FILES_TABLE_COLUMNS) + " FROM " + DataBaseWrapper.LOCAL_FILES + " WHERE " + DataBaseWrapper.FILE_URI + " = " + DatabaseUtils.sqlEscapeString(fileUri);
        Cursor cursor = database.rawQuery(selectQuery, null);
        RecentFile recentFile = null;
        try {
            cursor.moveToFirst();
            recentFile = parseRecentFile(cursor);
        } catch (Exception e) {
        }
        cursor.close();

        return recentFile;
    }

    /**
     * Synchronized on this instance. With onlyDbFiles true it only reads rows, newest view first.
     * Otherwise it scans all of external storage, inserts the PDFs it has not seen and deletes
     * rows for files it did not find; the result is then in directory walk order. The context is
     * not used.
     */
    public synchronized List<RecentFile> getLocalFiles(Context context, boolean onlyDbFiles) {
        List<RecentFile> recentFiles = new ArrayList<>();
        if (onlyDbFiles) {
            Cursor cursor = database.query(DataBaseWrapper.LOCAL_FILES, LOCAL_FILES_TABLE_COLUMNS, null, null, null, null, DataBaseWrapper.FILE_LAST_VIEW + " DESC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentFile recentFile = parseRecentFile(cursor);
                recentFiles.add(recentFile);
                cursor.moveToNext();
            }

            cursor.close();
        } else {
            recentFiles.addAll(walkDir(Environment.getExternalStorageDirectory()));
            removeDeletedDocumentsFromDBIfNeeded(recentFiles);
        }
        return recentFiles;
    }


    /**
     * Expects the cursor on a row whose columns follow LOCAL_FILES_TABLE_COLUMNS.
     */
    private RecentFile parseRecentFile(Cursor cursor) {
        RecentFile recentFile = new RecentFile();
        recentFile.setId(cursor.getInt(0));
        recentFile.setName(cursor.getString(1));
        recentFile.setSize(cursor.getLong(2));
        recentFile.setLastViewed(new Date(cursor.getLong(3)));
        recentFile.setUri(Uri.parse(cursor.getString(4)));
        recentFile.setLastPageView(cursor.getInt(5));
        // A stored 0 maps to NO and 1 maps to YES, by enum ordinal; any other value, including
        // UNKNOWN's 2, gives UNKNOWN.
        recentFile.setPasswordProtected(cursor.getInt(6) == RecentFile.PASSWORD_PROTECTED.NO.ordinal() ? RecentFile.PASSWORD_PROTECTED.NO : (cursor.getInt(6) == RecentFile.PASSWORD_PROTECTED.YES.ordinal() ? RecentFile.PASSWORD_PROTECTED.YES : RecentFile.PASSWORD_PROTECTED.UNKNOWN));
        Long lastUpload = cursor.getLong(8);
        // A stored 0, which is also what getLong returns for a NULL column, means never uploaded
        // and becomes null.
        recentFile.setLastUploaded(lastUpload == 0 ? null : new Date(lastUpload));
        recentFile.setUploadId(cursor.getString(9));
        return recentFile;
    }

    /**
     * The file at the path made from the URI string is deleted when it exists, and any exception
     * is logged; the row is removed by id either way.
     */
    public void removeLocalFileFromDB(RecentFile recentFile) {
        try {
            File file = new File(recentFile.getUri().toString());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        long id = recentFile.getId();
        System.out.println("recentFile deleted with id: " + id);
        database.beginTransaction();
        database.delete(DataBaseWrapper.LOCAL_FILES, DataBaseWrapper.FILE_ID
                + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Rows are collected first and deleted after the cursor closes, so deleting does not disturb
     * the iteration. For example, with rows for A and B and a scan that found only A, B's row is
     * removed and removeLocalFileFromDB is also asked to delete B's file.
     */
    public void removeDeletedDocumentsFromDBIfNeeded(List<RecentFile> recentFiles) {
        List<RecentFile> deletedFiles = new ArrayList<>();
        Cursor cursor = database.query(DataBaseWrapper.LOCAL_FILES, LOCAL_FILES_TABLE_COLUMNS, null, null, null, null, DataBaseWrapper.FILE_LAST_VIEW + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RecentFile recentFileFromDB = parseRecentFile(cursor);
            boolean found = false;
            for (RecentFile recentFile : recentFiles) {
                // Each row is compared with every scanned file by Uri equality, so the cost grows
                // with rows times files.
                if (recentFile.getUri().equals(recentFileFromDB.getUri())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deletedFiles.add(recentFileFromDB);
            }

            cursor.moveToNext();
        }
        cursor.close();

        for (RecentFile recentFile : deletedFiles) {
            removeLocalFileFromDB(recentFile);
        }

    }

    public void updateFileLastPageView(long id, int page) {
        ContentValues values = new ContentValues();
        values.put(DataBaseWrapper.FILE_LAST_PAGE_VIEW, page);
        database.beginTransaction();
        database.update(DataBaseWrapper.LOCAL_FILES, values, DataBaseWrapper.FILE_ID + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void updateIsPasswordProtected(long id, boolean isPasswordProtected) {
        ContentValues values = new ContentValues();
        // 1 and 0 are the ordinals of YES and NO, so the values match parseRecentFile's mapping.
        values.put(DataBaseWrapper.FILE_IS_PASSWORD_PROTECTED, (isPasswordProtected ? 1 : 0));
        database.beginTransaction();
        database.update(DataBaseWrapper.LOCAL_FILES, values, DataBaseWrapper.FILE_ID + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void updateLastUploaded(long id, Date newDate, String uploadId) {
        ContentValues values = new ContentValues();
        // A null date is stored as 0, which parseRecentFile turns back into null; a null uploadId
        // leaves the stored one unchanged.
        values.put(DataBaseWrapper.FILE_LAST_UPLOAD_DATE, newDate == null ? 0 : newDate.getTime());
        if (uploadId != null) {
            values.put(DataBaseWrapper.FILE_UPLOAD_ID, uploadId);
        }
        database.beginTransaction();
        database.update(DataBaseWrapper.LOCAL_FILES, values, DataBaseWrapper.FILE_ID + " = " + id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Walks dir depth first; listFiles returns null for a directory it cannot read, and that
     * directory is skipped. Names ending in ".pdf" in any letter case count. Each file is looked
     * up by its Uri.fromFile string, the same form addLocalFile stores, so rescans reuse existing
     * rows. A new file gets its modification time as its last-view date and an unknown password
     * state.
     */
    public ArrayList<RecentFile> walkDir(File dir) {
        ArrayList<RecentFile> fileList = new ArrayList<>();
        File file[] = dir.listFiles();
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                if (file[i].isDirectory()) {
                    fileList.addAll(walkDir(file[i]));
                } else {
                    if (file[i].getName().toLowerCase().endsWith(".pdf")) {
                        RecentFile recentFile = getFileFromDB(Uri.fromFile(file[i]).toString());
                        if (recentFile == null) {
                            Date lastViewDate = new Date(file[i].lastModified());
                            recentFile = addLocalFile(file[i].getName(), file[i].length(), lastViewDate, Uri.fromFile(file[i]), null);
                        }
                        fileList.add(recentFile);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Joins the names with commas and drops the trailing one, so {"_id", "_name"} gives
     * "_id,_name". An empty array would make substring(0, -1) throw.
     */
    private String convertArrayToQuery(String[] array) {
        String result = "";
        for (String item : array) {
            result += item + ",";
        }
        return result.substring(0, result.length() - 1);
    }

    public List<RecentFile> getLocalFilesNeedsBackup(Context context, int allowedFileSizeInMbBackup) {
        List<RecentFile> needBackupRecentFiles = new ArrayList<>();
        getLocalFiles(context, false);//syncs the db with the files on storage, dropping deleted ones
        List<RecentFile> localFiles = getLocalFiles(context, true);
        //convert limit to bytes
        long limitInBytes = allowedFileSizeInMbBackup * 1024l * 1024l;
        for (RecentFile recentFile : localFiles) {
            // A file qualifies when it was never uploaded or was viewed after its last upload.
            if (recentFile.getLastUploaded() == null || recentFile.getLastUploaded().before(recentFile.getLastViewed())) {
                File file = new File(recentFile.getUri().getPath());
                // File.length() is 0 for a missing file, so such a file passes any positive limit.
                long fileSize = file.length();
                // The size must be strictly below the limit, so a file of exactly the limit is
                // left out.
                if (fileSize < limitInBytes) {
                    needBackupRecentFiles.add(recentFile);
                }
            }
        }
        //always add the most recently viewed file, once
        if (!localFiles.isEmpty() && !needBackupRecentFiles.contains(localFiles.get(0))) {
            // Appended only when not listed yet. It skips the size limit.
            needBackupRecentFiles.add(localFiles.get(0));
        }
        // RecentFile does not override equals, so the contains check above compares identity; it
        // works because the candidate list holds the same objects taken from localFiles.
        return needBackupRecentFiles;

    }


}
