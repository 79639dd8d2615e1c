/*
 * Keeps a most-recent-first list of opened file paths and a read position for each file. Both are
 * stored as JSON strings through SpeakServiceClient remote storage. The constructor loads both,
 * and each method that changes them rewrites both keys through saveState. openFile records .txt
 * files and opens them in the in-app editor; other files go to an external notepad package when
 * one is found.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.PackageUtils;
import com.elvator.common.SpeakServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditHistory {
	/**
	 * Cap on openHistory; the oldest path beyond it is dropped together with its read record.
	 */
	private static final int MAX_HISTORY = 50;
	private static final String KEY_HISTORY = "supperedit_open_history";
	private static final String KEY_READ_RECORD = "supperedit_read_record";

	private final List<String> openHistory;
	private final Map<String, String> readRecords;

	public EditHistory() {
		String historyJson = SpeakServiceClient.getInstance().getRemoteString(KEY_HISTORY, (String)null);
		if (TextUtils.isEmpty(historyJson)) {
			openHistory = new ArrayList<String>();
		} else {
			openHistory = JSON.parseArray(historyJson, String.class);
		}

		String recordJson = SpeakServiceClient.getInstance().getRemoteString(KEY_READ_RECORD, (String)null);
		if (TextUtils.isEmpty(recordJson)) {
			readRecords = new HashMap<String, String>();
		} else {
			readRecords = JSON.parseObject(recordJson,
				new TypeReference<HashMap<String, String>>(){});
		}
	}

	private void saveState() {
		SpeakServiceClient.getInstance().setRemoteString(KEY_HISTORY, JSON.toJSONString(openHistory));
		SpeakServiceClient.getInstance().setRemoteString(KEY_READ_RECORD, JSON.toJSONString(readRecords));
	}

	public void recordOpen(String path) {
		// Removing the path first keeps each path once, so reopening an entry moves it to the
		// front instead of duplicating it. With 50 entries and a new path, the size becomes 51 and
		// the last entry is evicted.
		openHistory.remove(path);
		openHistory.add(0, path);
		if (openHistory.size() > MAX_HISTORY) {
			String removed = openHistory.remove(openHistory.size() - 1);
			readRecords.remove(removed);
		}
		saveState();
	}

	public void removeRecord(String path) {
		deleteBookFiles(path);
		openHistory.remove(path);
		readRecords.remove(path);
		saveState();
	}

	public boolean isHistoryEmpty() {
		return openHistory.isEmpty();
	}

	private void deleteBookFiles(String bookPathName) {
		if (bookPathName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
			// For /books/a.pdf this gives /books/a; the files directly inside it are deleted, then
			// the directory itself.
			File extractedDir = new File(bookPathName.substring(0, bookPathName.length() - 4));
			if (extractedDir.isDirectory()) {
				File[] files = extractedDir.listFiles();
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
				extractedDir.delete();
			}
		}
	}

	public List<String> getOpenHistory() {
		return openHistory;
	}

	public void saveReadPosition(File bookFile, int readTxtFile, int line, int offset) {
		String path = bookFile.getAbsolutePath();
		// Stored as "readTxtFile,line,offset", for example 1,120,8, keyed by absolute path;
		// getReadPosition parses the same order.
		String info = readTxtFile + "," + line + "," + offset;
		readRecords.put(path, info);
		saveState();
	}

	public int[] getReadPosition(File bookFile) {
		String path = bookFile.getAbsolutePath();
		String info = readRecords.get(path);
		try {
			// With no record, info is null, so split throws and the catch returns null; a
			// malformed entry also gives null.
			String[] parts = info.split(",");
			return new int[]{ Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2])};
		} catch (Exception e) {
			return null;
		}
	}

	public void clearAll() {
		// Extracted folders are removed for every listed path before both collections are emptied
		// and saved.
		for (String path : openHistory) {
			deleteBookFiles(path);
		}
		openHistory.clear();
		readRecords.clear();
		saveState();
	}

	public boolean openFile(Activity activity, String fileName) {
		if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
			File file = new File(fileName);
			// Remembers the file's parent folder under its own remote key before opening the file.
			SpeakServiceClient.getInstance().setRemoteString("super_editor_last_folder", file.getParent());
			recordOpen(fileName);
			ContentDetailEditor.startWithFile(activity, file);
		} else {
			String notepadPkg = PackageUtils.findInstalledPackage(activity, "com.elvator.notepad",
				4120, true);
			if (notepadPkg == null) {
				return false;
			}
			ComponentName cn = new ComponentName(notepadPkg, "com.elvator.notepad.Notepad");
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.putExtra("BookPathName", fileName);
			intent.setComponent(cn);
			activity.startActivity(intent);
		}
		return true;
	}
}
