package com.elvator.filemanager;

import b.b.a.a_2;

import java.util.regex.Pattern;

public class FileVisibility {
	
	public static boolean shouldShow(a_2 file) {
		// 隐藏文件
		if (!FileUtils.isShowHiddenFiles() && file.c().startsWith(".")) {
			return false;
		}

		// 小TXT且无中文
		if (!FileUtils.isShowSmallTxtFiles()
				&& file.c().endsWith(".txt")
				&& file.i() <= 200 * 1024) {// 200k
			String filename = file.c();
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
