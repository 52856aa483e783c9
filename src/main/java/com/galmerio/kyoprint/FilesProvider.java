/*
 * Stores the files the app has handed to other apps in a one-table SQLite database and exposes
 * that table through the content provider calls. The helper is made in onCreate, and the database
 * itself opens on the first query or write. The helper's onCreate makes the table with an
 * autoincrement _id and the file_data text column. Every call passes its selection, arguments and
 * values straight to that one table, whatever the URI.
 */
package com.galmerio.kyoprint;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The files this app has handed to other apps (scan results opened in another app). Each row holds
 * one file's URI or path in the KEY_DATA column; utils.Common.getContentURI() names this provider.
 */
public class FilesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galmerio.kyoprint.files";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/files");
    public static final String KEY_DATA = "file_data";
    private static final String TABLE = "files";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Version 1; the database file is created only on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(context, "files.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DATA + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause; a null projection returns all columns.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type for every URI.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite's insert returns -1 on failure, which comes back as null; otherwise the result is
        // CONTENT_URI with the row id appended, e.g. ending in /files/7 for id 7.
        return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the result is the number of rows removed.
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
