package com.elvator.tools.tasks;

import android.content.Context;

import com.elvator.common.CommonUtils;
import com.elvator.common.R;

/**
 * Lookups of an automation run. Which task ids form which group, which loops install an APK and what
 * each condition id checks come with the automation program's task descriptions, which this code does
 * not hold: here every task is in group 0, no loop is an install loop and no condition holds.
 */
public class Conditions {

	/**
	 * The folder downloaded APKs are saved in, ending with a separator: the cache folder plus
	 * download_path, where CommonUtils.installDownloadedApk looks for them.
	 */
	public static String getDownloadDir(Context context) {
		return CommonUtils.getCacheDir(context).getAbsolutePath() + context.getString(R.string.download_path);
	}

	public static boolean ifByID(Context context, int id) {
		return false;
	}

	public static boolean isInstallTask(int loopId) {
		return false;
	}

	public static int getGroupIdByTaskId(int taskId) {
		return 0;
	}
}
