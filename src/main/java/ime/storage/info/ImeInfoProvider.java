package ime.storage.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device facts the tools share: the storage roots (internal card first, then removable cards),
 * the external storage root and its state, and the phone's IMEI.
 */
public class ImeInfoProvider {

	/**
	 * The root folders of the mounted storage volumes, the primary one first, or null when there
	 * is none. With writableOnly, a root that cannot be written is left out.
	 */
	public static String[] getStoragePaths(Context context, boolean writableOnly) {
		List<String> paths = new ArrayList<String>();
		File[] appDirs = context.getExternalFilesDirs(null);
		if (appDirs != null) {
			for (File appDir : appDirs) {
				if (appDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appDir))) {
					continue;
				}
				// <root>/Android/data/<package>/files
				String path = appDir.getAbsolutePath();
				int index = path.indexOf("/Android/data/");
				File root = index > 0 ? new File(path.substring(0, index)) : appDir;
				if ((!writableOnly || root.canWrite()) && !paths.contains(root.getAbsolutePath())) {
					paths.add(root.getAbsolutePath());
				}
			}
		}
		return paths.isEmpty() ? null : paths.toArray(new String[0]);
	}

	/**
	 * The IMEI, or the Android id where the phone does not give it to this app.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			if (imei != null && imei.length() > 0) {
				return imei;
			}
		} catch (Exception e) {
			// no READ_PHONE_STATE, or not allowed to apps from Android 10 on
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The root of the primary external storage, where the tools keep their folders.
	 */
	public static File getDirectory(Context context) {
		return Environment.getExternalStorageDirectory();
	}

	public static boolean isReady(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether the device's own restriction on EPUB books is on; then the file manager does not hand
	 * EPUB files to the book app. Ordinary phones have no such restriction.
	 */
	public static boolean isEnabled() {
		return false;
	}
}
