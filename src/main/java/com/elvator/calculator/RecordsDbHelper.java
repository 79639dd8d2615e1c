/*
 * Stores calculator records as rows of equation, result and creation time in one SQLite table.
 * addRecord stamps each row with the current time in milliseconds. queryRecords returns every
 * column in table order, newest id first, and the caller must close the cursor it returns. isEmpty
 * runs that same query and closes the cursor itself.
 */
package com.elvator.calculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;

public class RecordsDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "recordsdb"; 
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "record";
	
	private static final String ID = "_id";
	private static final String EQ = "equation";
	private static final String RESULT = "result";
	private static final String CDATE = "cdate";
	
	public RecordsDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public void addRecord(String equation, String result) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(EQ, equation);
		values.put(RESULT, result);
		values.put(CDATE, System.currentTimeMillis());
		db.insert(TABLE_NAME, null, values);
	}
	
	public void deleteRecord(int id) {
		SQLiteDatabase db = getWritableDatabase();
		// The int id is joined straight into the where clause, and an id with no matching row
		// deletes nothing.
		db.delete(TABLE_NAME, ID + " = " + id, null);
	}
	
	public void clearRecords() {
		SQLiteDatabase db = getWritableDatabase();
		// The condition "1 = 1" matches every row, so the whole table is emptied while the table
		// itself stays.
		db.delete(TABLE_NAME, "1 = 1", null);
	}

	public Cursor queryRecords() {
		SQLiteDatabase db = getReadableDatabase();
		// Null columns select all columns in creation order, which is the positional order that
		// MenuChoose reads them in.
		return db.query(TABLE_NAME, null, null, null, null, null, ID + " desc");
	}
	
	public boolean isEmpty() {
		Cursor c = queryRecords();
		try {
			return c.getCount() == 0;
		} finally {
			c.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, SQLite never reuses an id, even after deletes, so sorting by _id in
		// descending order lists the newest records first.
		db.execSQL(MessageFormat.format(
				"create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} VARCHAR(1024), {3} VARCHAR(128), {4} INTEGER)",
				TABLE_NAME,
				ID,
				EQ,
				RESULT,
				CDATE
				));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
}
