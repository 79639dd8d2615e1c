/*
 * Maps one note between the provider's table and Java. fromCursor reads a row by column name,
 * getContentValues writes it back without the id, and copy overwrites every field from another
 * bean. As a CommonItem it shows the title with the category as description and speaks both. The
 * static filter limits fastjson output to the eight note fields.
 */
package com.elvator.support.auth.syncv1;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.CommonItem;

/**
 * One row of the notepad's note table (DmNoteProvider); dates are seconds since the epoch.
 */
public class NoteBean extends CommonItem {

	/**
	 * Serialization filter for fastjson that keeps only the note's own fields, so the list item's
	 * properties are left out of a backup.
	 */
	public static PropertyFilter filter = new PropertyFilter() {

		@Override
		public boolean apply(Object object, String name, Object value) {
			// Returning true keeps a property. These are the property names fastjson takes from
			// the getters (getCreateDate gives createDate), not the column names, so renaming a
			// getter drops that field from the output.
			return "id".equals(name) || "title".equals(name) || "content".equals(name)
					|| "category".equals(name) || "delete".equals(name) || "createDate".equals(name)
					|| "modifyDate".equals(name) || "common".equals(name);
		}

	};
	private int id;
	private String title;
	private String content;
	private String category;
	/**
	 * Kept in column del of the table.
	 */
	private int delete;
	/**
	 * This and modifyDate are kept in columns cdate and mdate.
	 */
	private int createDate;
	private int modifyDate;
	private int common;

	public NoteBean() {
		super();
	}

	public static NoteBean fromCursor(Cursor cursor) {
		NoteBean bean = new NoteBean();
		// Columns are found by name, so their order in the cursor does not matter.
		// getColumnIndexOrThrow throws IllegalArgumentException when any of the eight is missing
		// from the projection.
		bean.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		bean.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		bean.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		bean.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
		bean.delete = cursor.getInt(cursor.getColumnIndexOrThrow("del"));
		bean.createDate = cursor.getInt(cursor.getColumnIndexOrThrow("cdate"));
		bean.modifyDate = cursor.getInt(cursor.getColumnIndexOrThrow("mdate"));
		bean.common = cursor.getInt(cursor.getColumnIndexOrThrow("common"));
		return bean;
	}

	/**
	 * Every column but the id, which the table assigns.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		// The keys are the same column names fromCursor reads, so a bean read and written back
		// keeps its values.
		cv.put("title", title);
		cv.put("content", content);
		cv.put("category", category);
		cv.put("del", delete);
		cv.put("cdate", createDate);
		cv.put("mdate", modifyDate);
		cv.put("common", common);
		return cv;
	}

	public void copy(NoteBean other) {
		// Copies the id too, unlike getContentValues, so this bean then stands for the other's
		// row.
		id = other.id;
		title = other.title;
		content = other.content;
		category = other.category;
		delete = other.delete;
		createDate = other.createDate;
		modifyDate = other.modifyDate;
		common = other.common;
	}

	@Override
	protected String getItem() {
		return title;
	}

	@Override
	protected String getDescription() {
		return category;
	}

	@Override
	protected String getSpeakString() {
		// For example, title Shopping in category Home is spoken as Shopping,Home.
		return getItem() + "," + getDescription();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}

	public int getCreateDate() {
		return createDate;
	}

	public void setCreateDate(int createDate) {
		this.createDate = createDate;
	}

	public int getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(int modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getCommon() {
		return common;
	}

	public void setCommon(int common) {
		this.common = common;
	}

	@Override
	public String toString() {
		// The note's content is left out of this text.
		return "NoteBean [id=" + id + ", title=" + title + ", category=" + category + ", del=" + delete
				+ ", cdate=" + createDate + ", mdate=" + modifyDate + ", common=" + common + "]";
	}
}
