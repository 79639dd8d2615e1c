/*
 * Stores per-recording state in the SQLite table "recorder": the file path, last playback position
 * and a JSON array of marks. The file constructor loads the row for that path into fields. Each
 * mutator changes the fields and then calls save(), which updates the row by id or inserts a new
 * one and keeps its id. The context-only constructor has no file, so it suits bulk deletes but
 * save() must not reach its insert branch.
 */
package com.elvator.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.recorder.bean.Mark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordDbHelper extends SQLiteOpenHelper {

	private List<Mark> marks; // 标记列表
	private int recordId = -1; // 数据库录音记录ID
	private int lastPos = 0; // 最后播放位置
	private final File file; // 录音文件
	
	 @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is _id, path, lastPos, marks; the file constructor reads them by index 0, 2
        // and 3.
        db.execSQL("create table recorder(_id integer primary key autoincrement, path varchar(255), lastPos integer, marks text)");
    }

	public RecordDbHelper(Context context) {
		super(context, "db_recoder", null, 1);
		file = null;
	}

	public RecordDbHelper(Context context, File file) {
		super(context, "db_recoder", null, 1);
		this.file = file;
		SQLiteDatabase db = getReadableDatabase();
		Cursor rawQuery = db.query("recorder", null, "path=?", new String[] { file.getAbsolutePath() }, null, null, null);
		if (rawQuery.moveToNext()) {
			// Only the first matching row is used.
			recordId = rawQuery.getInt(0);
			lastPos = rawQuery.getInt(2);
			String markArray = rawQuery.getString(3);
			// marks stays null when there is no row or the stored text is empty.
			if (!TextUtils.isEmpty(markArray)) {
				marks = JSON.parseArray(markArray, Mark.class);
			}
		}
		rawQuery.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	private boolean isSaved() {
		return recordId != -1;
	}
	
	private void save() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lastPos", lastPos);
        // A null list leaves out the marks column, so an update keeps the stored marks.
        if (marks != null) {
        	String marksJson = JSON.toJSONString(marks, Mark.jsonFilter);
        	values.put("marks", marksJson);
        }
        // 记录已存在
        if (isSaved()) {
        	db.update("recorder", values, "_id=" + recordId, null);
        }
        else {
        	values.put("path", file.getAbsolutePath());
            long id = db.insert("recorder", null, values);
            // insert returns -1 on failure, which leaves the helper still unsaved.
            recordId = (int) id;
        }
        db.close();
	}
	
	public void addMarks(Context context, int ... mark) {
		if (mark == null || mark.length == 0) {
			return;
		}
		if (marks == null) {
			marks = new ArrayList<Mark>();
		}
		for (int i = 0; i < mark.length; i++) {
			// Labels continue from the current count: with two marks stored the next gets number
			// 3, and each mark added in this loop raises the count.
			Mark markObj = new Mark(context.getString(R.string.tag_1) + (hasMarks() ? marks.size() + 1 : 1), mark[i]);
			marks.add(markObj);
		}
		
		save();
	}
	
	public void addMark(Mark mark) {
		if (marks == null) {
			marks = new ArrayList<Mark>();
		}
		// Duplicates are found through Mark.equals and the sort uses Mark's ordering; save runs
		// even when nothing was added.
		if (!marks.contains(mark)) {
			marks.add(mark);
			Collections.sort(marks);
		}
		save();
	}

	public int getLastPos() {
		return lastPos;
	}
	
	public List<Mark> getMarks() {
		return marks;
	}
	
	public int getMarkCount() {
		return hasMarks() ? marks.size() : 0;
	}
	
	public boolean hasMarks() {
		return marks != null && !marks.isEmpty();
	}

	public void setLastPos(int lastPos) {
		this.lastPos = lastPos;
		save();
	}
	
	/**
	 * marks must already be non-null here, either loaded or added earlier.
	 */
	public void removeMark(Mark markObj) {
		marks.remove(markObj);
		save();
	}
	
	public void setMarks(List<Mark> marks, int lastPos) {
		this.marks = marks;
		this.lastPos = lastPos;
		save();
	}
	
	public void deleteRecord() {
		SQLiteDatabase db = getWritableDatabase();
		// With recordId -1 no row matches, since autoincrement ids start at 1.
		db.delete("recorder", "_id=" + recordId, null);
        db.close();
	}
	
	/**
	 * whereSql must hold one "?" for each entry of values.
	 */
	public void deleteRecords(String whereSql, String[] values) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("recorder", whereSql, values);
        db.close();
	}
	
	/**
	 * 更新录音路径
	 * @param file
	 */
	public void updatePath(File file) {
		ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        SQLiteDatabase db = getWritableDatabase();
        db.update("recorder", values, "_id=" + recordId, null);
        db.close();
	}
	
}
