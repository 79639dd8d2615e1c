/*
 * Exposes one SQLite table, note, through a content provider that answers on two URI paths. Query,
 * insert, update and delete on the note path act on the table mapped to that path and then notify
 * observers of the URI they were given; URIs with no table give null or 0. The voicenote path is
 * handled only by insert, which keeps one note per day titled with today's date and appends each
 * new piece of text to it. The DatabaseHelper built in onCreate owns the schema and its single
 * upgrade step, and each of the four data operations opens the database through it.
 */
package com.elvator.notepad.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import com.elvator.notepad.R;
import com.elvator.support.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DmNoteProvider extends ContentProvider {
	// AUTHORITY: 用来唯一标识一个Provider
	private static final String AUTHORITY = "dmnote1";

	// 数据库名称
	private static final String DATABASE_NAME = "note.db";

	// 数据库版本 有增加表或者字段的地方一定要更改这个版本
	private static final int DATABASE_VERSION = 2;

	// 定义普通笔记的Code
	private static final int TABLE_NOTE = 1;

	// 定义声音笔记代码
	private static final int VOICE_NOTE_CODE = 2;

	// UriPath 用于标识声音笔记数据
	private static final String VOICE_NOTE_PATH = "voicenote";

	// DmNoteProvider对外提供数据的路径 content://AUTHORITY/note
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + "note");

	// 用来记录Uri的匹配模式
	private static final UriMatcher URI_MATCHER;

	// 整形id到表名的映射
	public static final SparseArray<String> TABLE_MATCHER;

	/*
	 * 数据表字段说明 id 主键 title 标题，格式 多多多年多月多日 ，2013年01月01日 content 笔记内容
	 * category 分类 del 已删除，0否，1是 cdate 创建时间，时间戳 mdate 修改时间，时间戳 common
	 * 是否常用
	 */

	static {
		// With NO_MATCH as the root code, match() returns -1 for any unregistered URI, which the
		// match > 0 test in getTableName relies on.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "note", TABLE_NOTE);
		// The voice-note code is matched here but has no entry in TABLE_MATCHER, so getTableName
		// returns null for it and only insert handles it.
		URI_MATCHER.addURI(AUTHORITY, VOICE_NOTE_PATH, VOICE_NOTE_CODE);

		TABLE_MATCHER = new SparseArray<String>();
		// Only code 1 maps to a table; a new path needs an entry both here and in URI_MATCHER.
		TABLE_MATCHER.put(TABLE_NOTE, "note");
	}

	// 数据库Helper
	DatabaseHelper mDbHelper;

	/**
	 * 根据Uri获取Table名字，不匹配时返回null
	 */
	private String getTableName(Uri uri) {
		int match = URI_MATCHER.match(uri);
		// Codes 1 and 2 pass this test. For code 2, SparseArray.get finds no mapping and returns
		// null.
		if (match > 0) {
			return TABLE_MATCHER.get(match);
		}
		return null;

	}

	/**
	 * 数据库操作类
	 */
	class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// SQLiteOpenHelper compares version 2 with the version stored in the file to decide
			// whether onCreate or onUpgrade runs.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("DatabaseHelper onCreate ");
			// The drop removes any leftover note table before the full version-2 schema, including
			// the common column, is created.
			db.execSQL("DROP TABLE IF EXISTS note;");
			db.execSQL("Create table note( "
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT,content TEXT,category TEXT,del INTEGER,cdate INTEGER,mdate INTEGER,common INTEGER DEFAULT 0);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("DatabaseHelper onUpgrade ");
			// Version 1 lacked the common column, so this step adds it with the same default as
			// onCreate; any other old version changes nothing, so a later schema bump needs its
			// own branch.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE note ADD COLUMN common INTEGER DEFAULT 0");
			}

		}

	}

	/**
	 * 删除数据
	 */
	@Override
	public int delete(Uri uri, String where, String[] args) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		if (table != null) {
			// where and args go to SQLite unchanged; a null where deletes every row.
			int count = db.delete(table, where, args);
			// Notifying the same URI makes cursors that query registered on it reload.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
		// Unmatched URIs and the voicenote path delete nothing.
		return 0;
	}

	/*
	 * 插入一条笔记的内容
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int uriType = URI_MATCHER.match(uri);
		// On this path only the content entry of values is read, and the row is written to the
		// note table directly.
		if (uriType == VOICE_NOTE_CODE) {
			// 获取语音笔记内容
			String content = values.getAsString("content");

			// 获取当前日期 2013年03月07日格式，
			String today = new SimpleDateFormat(getContext().getString(
					R.string.mm_dd_dd_yyyy)).format(new Date());

			// 查询今天是否存在语音笔记 返回值 id,不存在返回-1
			int noteid = -1;

			// 笔记正文
			String noteContent = null;

			// *本处可能存在漏洞 没有考虑到存在多条今日笔记*
			Cursor c = db.query("note", null, "title=? and del=0",
					new String[] { today }, null, null, null);
			// Only the first matching row is read; with no match noteid stays -1 and the branch
			// below creates a new note.
			if (c.moveToFirst()) {
				noteid = c.getInt(c.getColumnIndex("id"));
				noteContent = c.getString(c.getColumnIndex("content"));
			}
			c.close();

			// 获取当前时间戳
			int da = (int) (new Date().getTime() / 1000);

			// 如果今日不存在NOTE，就新建一条
			if (noteid == -1) {
				// 新建一条笔记
				ContentValues con = new ContentValues();
				con.put("content", content);
				con.put("cdate", da);
				con.put("mdate", da);
				con.put("title", today);
				con.put("category", getContext().getString(R.string.voice_notes));
				con.put("del", 0);

				// 插入笔记值
				db.insert("note", null, con);
				// Notifies CONTENT_URI rather than the voicenote URI so that cursors from query on
				// the note path refresh.
				getContext().getContentResolver().notifyChange(CONTENT_URI, null);
				// Both branches return the request URI itself, not a URI with a row id.
				return uri;
			}
			// 如果今日存在NOTE，就执行更新操作
			else {
				// 修改对应语音笔记
				ContentValues con = new ContentValues();
				// Puts the new text on its own line after the stored text; "buy milk" followed by
				// "call back" becomes "buy milk\ncall back".
				con.put("content", noteContent + "\n" + content);
				con.put("mdate", da);
				// title, category, cdate and del are left unchanged; only content and mdate move.
				db.update("note", con, "id=?", new String[] { noteid + "" });
				getContext().getContentResolver().notifyChange(CONTENT_URI, null);
				return uri;
			}
		}

		// Reached for every code other than 2; only the note path has a table, so anything else
		// returns null.
		String table = getTableName(uri);
		if (table != null) {
			// 执行插入操作 插入成功返回数据的主键
			long count = db.insert(table, null, values);
			// 主要用于用cursor 通知系统数据有更新
			getContext().getContentResolver().notifyChange(uri, null);

			// 返回uri为 content://AUTHORITY/note/笔记的整形主键
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(count));
		}
		return null;
	}

	/*
	 * 创建实例在本类内部
	 */
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened on demand by getWritableDatabase in each
		// operation.
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/*
	 * 查询指定的列
	 */
	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		if (table != null) {
			Cursor c = db.query(table, columns, where, whereArgs, null, null,
					sortOrder);
			// Ties the cursor to the notifyChange calls that insert, update and delete make on the
			// same URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}
		return null;
	}

	/*
	 * 更新模式
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = getTableName(uri);
		if (table != null) {
			// The row count returned here is what ND.saveNote checks before announcing a
			// successful update.
			int count = db.update(table, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
		return 0;

	}

	/*
	 * 不提供类型
	 */
	@Override
	public String getType(Uri uri) {
		// Returning null means no MIME type is reported for any URI.
		return null;
	}

}
