package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Run when an activity or service of the app is created: points CrashConfig at the app's files
 * directory and installs CrashHandler in front of the handler that was there, once per process.
 */
public class AppInitializer {

	public static synchronized void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashHandler) {
			return;
		}
		String packageName = context.getPackageName();
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version = info.versionName + " (" + info.versionCode + ")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		CrashConfig.fileNamePrefix = packageName.substring(packageName.lastIndexOf('.') + 1);
		CrashConfig.stackTraceDir = context.getFilesDir().getAbsolutePath();
		CrashConfig.reportHeader = packageName + " " + version;
		CrashConfig.reportInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")";
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
	}
}
