/*
 * Decides whether a file is listed: names starting with "." are hidden unless hidden files are
 * enabled, and ".txt" files up to 200 KB are hidden unless that option is enabled or the name
 * without its extension contains Chinese or is all digits.
 */
package com.elvator.filemanager;

import android.support.v4.provider.DocumentFile;

import java.util.regex.Pattern;

public class FileVisibility {
	
	public static boolean shouldShow(DocumentFile file) {
		// 隐藏文件
		if (!FileUtils.isShowHiddenFiles() && file.getName().startsWith(".")) {
			return false;
		}

		// 小TXT且无中文
		if (!FileUtils.isShowSmallTxtFiles()
				&& file.getName().endsWith(".txt")
				&& file.length() <= 200 * 1024) {// 200k
			String filename = file.getName();
			// Only the last extension is removed, so "12345.txt" gives "12345", which is all
			// digits and stays visible.
			int idx = filename.lastIndexOf(".");
			if (idx != -1) {
				filename = filename.substring(0, idx);
			}
			if (!FileStorage.containsChinese(filename)
					// 数字命名
					&& !Pattern.matches("^[0-9]+$", filename)) {
				return false;
			}
		}
		
		return true;
	}
}
