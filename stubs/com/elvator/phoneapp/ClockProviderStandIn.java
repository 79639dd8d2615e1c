/*
 * Stand-in for the clock app's content provider (host app, authority com.elvator.phoneapp.clock), which
 * the bookkeeping tool reads and writes: "records" (finished countdown timers, read by the settlement
 * countdown linkage) and "schedules" (repayment reminders written by na.AccountSyncHelper). A small
 * SQLite provider with the columns the code names; tests register it with
 * Robolectric.setupContentProvider(ClockProviderStandIn.class, ClockProviderStandIn.AUTHORITY).
 */
package com.elvator.phoneapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ClockProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.elvator.phoneapp.clock";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, create_time INTEGER, type INTEGER,"
                        + " duration INTEGER, minutes INTEGER, remark TEXT, settlement_id INTEGER DEFAULT -1,"
                        + " settlement_mode INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE schedules (id INTEGER PRIMARY KEY AUTOINCREMENT, remark TEXT, done INTEGER,"
                        + " type INTEGER, lunar INTEGER, start_time TEXT, create_time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table is the first path segment: records or schedules. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!"records".equals(table) && !"schedules".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
