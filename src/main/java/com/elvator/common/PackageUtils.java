package com.elvator.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Finds which installed package carries one of the tools.
 */
public class PackageUtils {

	/**
	 * The tools are built into one app: when this app holds activities of packageName, this app's
	 * package is returned. Otherwise packageName itself if it is installed with at least
	 * minVersion, else null, and with prompt the user hears that it is not installed.
	 */
	public static String findInstalledPackage(Activity activity, String packageName, int minVersion,
			boolean prompt) {
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo own = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (own.activities != null) {
				for (ActivityInfo info : own.activities) {
					if (info.name.startsWith(packageName + ".")) {
						return own.packageName;
					}
				}
			}
			PackageInfo other = pm.getPackageInfo(packageName, 0);
			if (other.versionCode >= minVersion) {
				return other.packageName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (prompt) {
			SpeakServiceClient.getInstance().speak(activity.getString(R.string.not_installed));
		}
		return null;
	}
}
