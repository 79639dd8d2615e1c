package com.elvator.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * A stand-in for the platform's MediaStore (authority "media") in tests: one table of files, with
 * their path (_data) and modification time in seconds (date_modified), filled by scan(folder) as
 * the media scanner would. The file manager's own SQL (selections, order) runs on it as sent.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, _data text, date_modified integer)");
        return true;
    }

    /** Adds every file under dir. */
    public void scan(File dir) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            ContentValues values = new ContentValues();
            values.put("_data", child.getAbsolutePath());
            values.put("date_modified", child.lastModified() / 1000);
            db.insert("files", null, values);
            if (child.isDirectory()) {
                scan(child);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
