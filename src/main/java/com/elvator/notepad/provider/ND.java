/*
 * Static helpers over DmNoteProvider's note path that load, save, delete and count notes through a
 * ContentResolver, converting rows with NoteBean. The two list loaders read only rows with del =
 * 0, newest modification first, and then call parseCategory. That method rebuilds the shared
 * static Categories map and TotalCount from the list and reorders the map by the pinyin of each
 * category's first character. Because those statics are overwritten on every load, they describe
 * only the most recently fetched list, common or full. saveNote stamps the bean's dates and picks
 * insert or update from its id.
 */
package com.elvator.notepad.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.elvator.notepad.R;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.auth.syncv1.NoteBean;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ND {

	/**
	 * Maps category name to note count, in pinyin order after sort(); replaced on every
	 * parseCategory call.
	 */
	public static final LinkedHashMap<String, Integer> Categories = new LinkedHashMap<String, Integer>();

	/**
	 * Number of notes with del = 0 in the last parsed list; it is 1 until parseCategory first
	 * runs.
	 */
	public static int TotalCount = 1;
	
	/**
	 * 判断是否还能增加常用笔记
	 */
	public static boolean commonAddEnable(ContentResolver resolver){
		Cursor cursor = resolver.query(DmNoteProvider.CONTENT_URI, null, "del=? and common=?",
				new String[]{"0","1"}, null);
		boolean ret;
		int count = cursor.getCount();
		// Allows at most 10 common notes: a count of 9 returns true, 10 returns false.
		if(count<10){
			ret = true;
		}else{
			ret = false;
		}
		cursor.close();
		return ret;
	}

	/**
	 * 删除指定笔记，id不大于0时返回false
	 */
	public static boolean delete(ContentResolver resolver, NoteBean bean) {
		// An id of 0 or below is a note with no stored row, so nothing is deleted.
		if(bean.getId()<=0){
			return false;
		}
		String sql = "id=? ";
		String[] val = new String[] { String.valueOf(bean.getId()) };
		// The deleted count is not checked, so true is returned whether or not a row matched.
		resolver.delete(DmNoteProvider.CONTENT_URI, sql, val);
		return true;
	}

	/**
	 * 获取未删除的常用笔记
	 */
	public static List<NoteBean> getNoteListCommon(ContentResolver resolver) {
		List<NoteBean> list = new ArrayList<NoteBean>();
		String[] vals = new String[] { "0", "1" };
		String[] projection = new String[] { "id", "title", "cdate", "del",
				"content", "category", "mdate","common" };
		Cursor cursor = resolver.query(DmNoteProvider.CONTENT_URI, projection,
				"del=? and common=?", vals, "mdate desc");
		if (cursor != null) {
			Log.d("查询到" + cursor.getCount());
			while (cursor.moveToNext()) {
				NoteBean note = NoteBean.fromCursor(cursor);
				Log.d(note.toString());
				list.add(note);
			}
			cursor.close();
			// Rebuilds Categories from common notes only, replacing counts from any earlier full
			// load.
			parseCategory(list);
		}
		return list;
	}

	/**
	 * 获取所有未删除的笔记
	 */
	public static List<NoteBean> getNoteListSummury(ContentResolver resolver) {
		List<NoteBean> list = new ArrayList<NoteBean>();
		String[] vals = new String[] { "0" };
		String[] projection = new String[] { "id", "title", "cdate", "del",
				"content", "category", "mdate" ,"common"};
		Cursor cursor = resolver.query(DmNoteProvider.CONTENT_URI, projection,
				"del=? ", vals, "mdate desc");
		if (cursor != null) {
			Log.d("查询到" + cursor.getCount());
			while (cursor.moveToNext()) {
				NoteBean note = NoteBean.fromCursor(cursor);
				Log.d(note.toString());
				list.add(note);
			}
			cursor.close();
			parseCategory(list);
		}
		return list;
	}

	/**
	 * Reports whether at least one non-deleted note has exactly this title.
	 */
	public static boolean noteExists(ContentResolver resolver,String title){
		String sql = "del=? and title=?";
		String[] vals = new String[] {"0",title};
		Cursor cursor = resolver.query(DmNoteProvider.CONTENT_URI, null,
				sql, vals, null);
		int count = cursor.getCount();
		cursor.close();
		return count>0;
	}
	
	
	/**
	 * Counts notes per category in list order, skipping rows flagged deleted; categories A, B, A
	 * give A=2, B=1 and TotalCount 3, and the map is then re-sorted by pinyin.
	 */
	public static void parseCategory(List<NoteBean> list) {
		Categories.clear();
		TotalCount = 0;
		for (NoteBean note : list) {
			if(note.getDelete()==0){
				String key = note.getCategory();
				if (Categories.containsKey(key)) {
					int count = Categories.get(key);
					Categories.put(key, count + 1);
				} else {
					Categories.put(key, 1);
				}
				TotalCount++;
			}
		}
		sort();
	}

	public static void saveNote(Context context,ContentResolver resolver, NoteBean bean, boolean notify) {
		// Seconds since the epoch, the same unit the provider writes for voice-note cdate and
		// mdate.
		int now = (int) (new Date().getTime() / 1000);
		bean.setModifyDate(now);
		// A create date of 0 means the bean never had one, so it gets the same timestamp as mdate;
		// an existing create date is kept.
		if (bean.getCreateDate() == 0) {
			bean.setCreateDate(now);
		}
		ContentValues cv = bean.getContentValues();
		// Id 0 means the note is not stored yet, so it is inserted and, with notify set, the
		// prompt is spoken without checking the result; otherwise the row is updated by id and the
		// prompt needs at least one changed row.
		if (bean.getId() == 0) {
			resolver.insert(DmNoteProvider.CONTENT_URI, cv);
			if(notify){
				Fusion.syncForceTTS(context.getString(R.string.note_saved_successf));
			}
		} else {
			String sql = "id =? ";
			String[] val = new String[] { String.valueOf(bean.getId()) };
			int count =resolver.update(DmNoteProvider.CONTENT_URI, cv, sql, val);
			if(count>0&&notify){
				Fusion.syncForceTTS(context.getString(R.string.notes_updated_succe));
			}
		}
	}
	

	/**
	 * 按拼音排序分类
	 */
	public static void sort() {
		// Entries are copied out first because the map is cleared below; putting them back into
		// the LinkedHashMap makes the sorted order its iteration order.
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(Categories.entrySet());
		Collections.sort(list, new PinyinComparator());
		Categories.clear();
		for (Map.Entry<String, Integer> entry : list) {
			Categories.put(entry.getKey(), entry.getValue());
		}
	}

	public static class PinyinComparator implements Comparator<Map.Entry<String, Integer>> {
		@Override
		public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
			// An empty category name sorts before any other.
			if(Fusion.isEmpty(o1.getKey())){
				return -1;
			}
			else if(Fusion.isEmpty(o2.getKey())){
				return 1;
			}
			// Only the first character is compared; a character pinyin4j cannot convert, such as a
			// Latin letter, gives an empty string and sorts first, and ties keep their earlier
			// order because Collections.sort is stable.
			char ch1 = o1.getKey().charAt(0);
			char ch2 = o2.getKey().charAt(0);
			String pinyin1 = concatPinyinStringArray(PinyinHelper.toHanyuPinyinStringArray(ch1));
			String pinyin2 = concatPinyinStringArray(PinyinHelper.toHanyuPinyinStringArray(ch2));
			return pinyin1.compareTo(pinyin2);
		}
		
		private String concatPinyinStringArray(String[] pinyinArray) {
			StringBuffer pinyinSbf = new StringBuffer();
			// A character with several readings yields several pinyin strings, joined here with
			// the tone digits pinyin4j includes.
			if ((pinyinArray != null) && (pinyinArray.length > 0)) {
				for (int i = 0; i < pinyinArray.length; i++) {
					pinyinSbf.append(pinyinArray[i]);
				}
			}
			return pinyinSbf.toString();
		}
	}

	/**
	 * Refreshes the bean from its stored row, overwriting its cdate, content and mdate with the
	 * database values.
	 */
	public static boolean update(ContentResolver resolver,NoteBean bean) {
		if(bean.getId()<=0){
			return false;
		}
		String sql = "id=? ";
		String[] val = new String[] { String.valueOf(bean.getId()) };
		String[] projection = new String[] { "cdate", "content", "mdate" };
		Cursor cursor = resolver.query(DmNoteProvider.CONTENT_URI,
				projection, sql, val, null);
		if (cursor != null) {
			// If no row has this id the bean is left unchanged and true is still returned.
			if (cursor.moveToNext()) {
				bean.setCreateDate(cursor.getInt(0));
				bean.setContent(cursor.getString(1));
				bean.setModifyDate(cursor.getInt(2));
			}
			cursor.close();
		}
		return true;
	}
}
