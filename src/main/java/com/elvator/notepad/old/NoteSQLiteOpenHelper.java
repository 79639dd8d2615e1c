/*
 * Keeps notes in one SQLite table with an autoincrement id, a creation time, a title and a body.
 * Each static helper builds its own NoteSQLiteOpenHelper, does one insert, update or delete, then
 * closes the database through dbClose. The calls are therefore independent and share no open
 * connection.
 */
package com.elvator.notepad.old;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.support.Log;

public class NoteSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "NoteSQLiteOpenHelper";

	public NoteSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }  

	@Override
    public void onCreate(SQLiteDatabase db) {
		Log.d("*********************create db*************************");
		// note_time is filled by SQLite from the local clock when a row is inserted; the update
		// helpers do not change it.
		db.execSQL("CREATE TABLE " + NOTES_TABLE_NAME + "("
			 + "id INTEGER PRIMARY KEY AUTOINCREMENT, " 
        	 + "note_time TIMESTAMP DEFAULT (datetime('now','localtime')), " 
		 	 + "note_title TEXT, "  
        	 + "note_body TEXT"
        	 + ")"
			 );
    }   

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
		// The schema version is 1 and onUpgrade returns without changing the table.
		return;
    }  

    private static void dbClose(NoteSQLiteOpenHelper dbHelper)
    {
        // getWritableDatabase returns the database the same helper already opened in the calling
        // method, so this close ends that method's session.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();    
    } 

    public static void noteDelete(Context context, int noteID)
    {
		NoteSQLiteOpenHelper dbHelper = new NoteSQLiteOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is bound as an argument; an id with no row deletes nothing and raises no error.
        db.delete(NOTES_TABLE_NAME, "id=?", new String[]{String.valueOf(noteID)});
        dbClose(dbHelper);
    }  

    public static void noteSaveEdit(Context context, String noteString, int id)
    {
		NoteSQLiteOpenHelper dbHelper = new NoteSQLiteOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("note_body", noteString);
        // Only note_body changes; the title keeps whatever was stored before, for example the
        // first 20 characters of the original text.
        db.update(NOTES_TABLE_NAME, values, "id=?", new String[]{String.valueOf(id)});
        dbClose(dbHelper);
    }

    public static void noteSaveNew(Context context, String noteString)
    {
		NoteSQLiteOpenHelper dbHelper = new NoteSQLiteOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("note_body", noteString);
		// The title is the first 20 UTF-16 chars of the body: a 25-char note keeps chars 0 to 19,
		// and an 8-char note keeps all 8.
		values.put("note_title", noteString.substring(0, noteString.length() > 20 ? 20 : noteString.length()));
        // The row id returned by insert is not used here.
        db.insert(NOTES_TABLE_NAME, null, values);

        dbClose(dbHelper);
    } 

    public static void updateNoteTitle(Context context, String noteTitle, int id)
    {
		NoteSQLiteOpenHelper dbHelper = new NoteSQLiteOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("note_title", noteTitle);
        db.update(NOTES_TABLE_NAME, values, "id=?", new String[]{String.valueOf(id)});
        dbClose(dbHelper);
	}

	/**
	 * Raising this number would make SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "note_database";	
	private static final String NOTES_TABLE_NAME = "notes"; 
}
