/*
 * Defines and migrates the SQLite database recent.db, which holds file records and Drive folder
 * mappings. onCreate builds all three tables at the current schema. onUpgrade applies, in version
 * order, only the steps for versions above the installed one. Files and LocalFiles share one
 * column layout, and Drive_folders maps a folder name to a Drive id; the column-name constants are
 * what the operations classes use to query and read.
 */
package com.garvatro.android.pdfreader.activity.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseWrapper extends SQLiteOpenHelper {
    public static final String FILES = "Files";
    public static final String LOCAL_FILES = "LocalFiles";
    public static final String DRIVE_FOLDERS = "Drive_folders";
    /**
     * FILE_ID and FOLDER_ID both name the column "_id", and FILE_NAME and FOLDER_NAME both name
     * "_name"; they differ only in the table they are used with.
     */
    public static final String FILE_ID = "_id";
    public static final String FILE_NAME = "_name";
    public static final String FOLDER_ID = "_id";
    public static final String FOLDER_NAME = "_name";
    public static final String FILE_UPLOAD_ID = "_upload_id";
    public static final String FOLDER_DRIVE_ID = "_drive_id";
    public static final String FILE_SIZE = "_size";
    public static final String FILE_LAST_VIEW = "_last_view";
    public static final String FILE_URI = "_uri";
    public static final String FILE_LAST_PAGE_VIEW = "_last_page_view";
    public static final String FILE_IS_PASSWORD_PROTECTED = "_is_password_protected";
    public static final String FILE_ORIGINAL_URI = "_original_uri";
    public static final String FILE_LAST_UPLOAD_DATE = "_last_upload_date";
    /**
     * A fresh install gets every column at once, so any column an upgrade step adds must also
     * appear here for new and upgraded databases to match. The password column defaults to
     * UNKNOWN's ordinal, so rows inserted without it read back as UNKNOWN.
     */
    private static final String DATABASE_CREATE = "create table " +
            FILES + "(" + FILE_ID + " integer primary key autoincrement, " +
            FILE_NAME + " text not null,"
            + FILE_SIZE + " integer, "
            + FILE_LAST_VIEW + " integer,"
            + FILE_LAST_PAGE_VIEW + " integer DEFAULT 0,"
            + FILE_IS_PASSWORD_PROTECTED + " integer DEFAULT " + RecentFile.PASSWORD_PROTECTED.UNKNOWN.ordinal() + ","
            + FILE_URI + " text" + ","
            + FILE_ORIGINAL_URI + " text" + ","
            + FILE_LAST_UPLOAD_DATE + " integer, "
            + FILE_UPLOAD_ID + " text);";
    /**
     * Same layout as Files. The version 4 upgrade step reuses this statement as it stands, so an
     * upgraded LocalFiles table gets the latest columns at that step.
     */
    private static final String DATABASE_CREATE_LOCAL_FILES = "create table " +
            LOCAL_FILES + "(" + FILE_ID + " integer primary key autoincrement, " +
            FILE_NAME + " text not null,"
            + FILE_SIZE + " integer, "
            + FILE_LAST_VIEW + " integer,"
            + FILE_LAST_PAGE_VIEW + " integer DEFAULT 0,"
            + FILE_IS_PASSWORD_PROTECTED + " integer DEFAULT " + RecentFile.PASSWORD_PROTECTED.UNKNOWN.ordinal() + ","
            + FILE_URI + " text" + ","
            + FILE_ORIGINAL_URI + " text" + ","
            + FILE_LAST_UPLOAD_DATE + " integer, "
            + FILE_UPLOAD_ID + " text);";
    private static final String DATABASE_CREATE_DRIVE_FOLDERS = "create table " +
            DRIVE_FOLDERS + "(" + FOLDER_ID + " integer primary key autoincrement, " +
            FOLDER_NAME + " text," + FOLDER_DRIVE_ID + " text);";
    private static final String DATABASE_NAME = "recent.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
     * version needs a guarded step there and matching columns in the create statements.
     */
    private static final int DATABASE_VERSION = 9;

    public DataBaseWrapper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE_LOCAL_FILES);
        database.execSQL(DATABASE_CREATE_DRIVE_FOLDERS);
    }

    /**
     * For example, a database at version 5 upgraded to 9 runs only the steps for 6, 7, 8 and 9; no
     * step exists for version 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //every step whose version lies in the upgrade range runs, in order
        if (oldVersion < 2 && newVersion >= 2) {
            addLastViewPageColumn(db);//for db number 2
        }
        if (oldVersion < 3 && newVersion >= 3) {
            addPasswordProtectedColumn(db);//for db number 3
        }
        if (oldVersion < 4 && newVersion >= 4) {
            addLocalFilesDB(db);//for db number 4
        }
        if (oldVersion < 6 && newVersion >= 6) {
            addOriginalUriColumn(db);//for db number 6
        }
        if (oldVersion < 7 && newVersion >= 7) {
            addLastUploadedColumn(db);//for db number 7
        }
        if (oldVersion < 8 && newVersion >= 8) {
            addDriveFoldersDB(db);//for db number 8
        }
        if (oldVersion < 9 && newVersion >= 9) {
            addUploadIdColumn(db);//for db number 9
        }


    }

    private void addUploadIdColumn(SQLiteDatabase db) {
        try {
            // When the version 4 step created LocalFiles, the table already has this column, so
            // the second ALTER throws and is caught; the Files statement runs first and still
            // takes effect.
            db.execSQL("ALTER TABLE Files ADD COLUMN _upload_id text");
            db.execSQL("ALTER TABLE LocalFiles ADD COLUMN _upload_id text");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same SQL as DATABASE_CREATE_DRIVE_FOLDERS; the catch logs an SQLiteException, for instance
     * when the table already exists, instead of ending the upgrade.
     */
    private void addDriveFoldersDB(SQLiteDatabase db) {
        try {
            db.execSQL("create table " +
                    DRIVE_FOLDERS + "(" + FOLDER_ID + " integer primary key autoincrement, " +
                    FOLDER_NAME + " text," + FOLDER_DRIVE_ID + " text);");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private void addLastUploadedColumn(SQLiteDatabase db) {
        try {
            // DEFAULT 0 fills existing rows with 0, which LocalFilesOperations reads back as never
            // uploaded. As with the upload id step, the LocalFiles ALTER fails and is caught when
            // that table already has the column.
            db.execSQL("ALTER TABLE Files ADD COLUMN " + FILE_LAST_UPLOAD_DATE + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE LocalFiles ADD COLUMN " + FILE_LAST_UPLOAD_DATE + " INTEGER DEFAULT 0");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private void addOriginalUriColumn(SQLiteDatabase db) {
        // Only Files is altered, since LocalFiles gets this column from its create statement.
        // There is no try here, so an SQLiteException propagates out of onUpgrade.
        db.execSQL("ALTER TABLE Files ADD COLUMN " + FILE_ORIGINAL_URI + " text");
    }


    private void addLocalFilesDB(SQLiteDatabase db) {
        // Uses the current LocalFiles definition, so the table already has the columns that later
        // steps also try to add.
        db.execSQL(DATABASE_CREATE_LOCAL_FILES);
    }


    private void addLastViewPageColumn(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Files ADD COLUMN " + FILE_LAST_PAGE_VIEW + " INTEGER DEFAULT 0");

    }


    private void addPasswordProtectedColumn(SQLiteDatabase database) {
        // Existing Files rows get UNKNOWN's ordinal, the same default a fresh install uses.
        database.execSQL("ALTER TABLE Files ADD COLUMN " + FILE_IS_PASSWORD_PROTECTED + " INTEGER DEFAULT " + RecentFile.PASSWORD_PROTECTED.UNKNOWN.ordinal());
    }

}
