package com.elvator.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the shared-storage permissions before a file is written.
 */
public class PermissionChecker {
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Returns whether both storage permissions are granted. When one is missing and request is
	 * true, the missing ones are asked for with requestCode; the answer comes to the activity's
	 * onRequestPermissionsResult.
	 */
	public static boolean requestPermission(Activity activity, int requestCode, boolean request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : STORAGE) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		if (request) {
			activity.requestPermissions(missing.toArray(new String[0]), requestCode);
		}
		return false;
	}
}
