/*
 * Maps known package names to fixed numeric app ids, and holds the current app's id and package
 * name in public static fields.
 */
package com.elvator.common;

import java.util.HashMap;
import java.util.Map;

public class DMApkIds {
	public static final Map<String, Integer> packageIds = new HashMap<String, Integer>() {{
		put("com.elvator.acupointreference", 2);
		put("com.elvator.calendar.kc", 3);
		put("com.elvator.rmbread.kc", 5);
		put("com.elvator.phonepackage.kc", 7);
		put("com.elvator.book.kc", 8);
		put("com.elvator.music.kc", 12);
		put("com.elvator.news.kc", 13);
		put("com.elvator.browser.kc", 16);
		put("com.elvator.stock.kc", 21);
		put("com.elvator.desktop.kc", 22);
		put("com.elvator.lockscreen.kc", 23);
		put("com.elvator.inputmethod.kc", 25);
		put("com.elvator.accounting.kc", 27);
		put("com.elvator.remotecontroller", 28);
	}};

	public static int currentApkId; // 应用id
	public static String currentPackage = null; // 应用包名
	
	public static String getCurrentPackage() {
		// Null is reported as an empty string, so callers need no null check.
		return (currentPackage == null) ? "" : currentPackage;
	}
	
	public static int getApkId(String packageName) {
		Integer id = packageIds.get(packageName);
		// Unknown or null package names give -1, since HashMap returns null for them.
		return (id != null) ? id : -1;
	}
}
