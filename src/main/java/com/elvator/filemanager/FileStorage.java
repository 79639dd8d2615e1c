/*
 * Finds the storage volumes the file browser may show, decides whether a file is listed, and
 * formats free space, sizes and dates for display. scanStorageRoots fills the shared
 * storageRoots/storageCount pair, which findStorageRoot, isInStorageRoot and fileFilter then read,
 * so it must run before they give useful answers; until then only StorageMonitor.usbDir can match.
 * fileFilter also reads the display settings kept by FileUtils. All text comes from string
 * resources on CommonUtils.appContext.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import ime.storage.info.ImeInfoProvider;

import com.elvator.common.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class FileStorage {

	/**
	 * Slots 0 to storageCount-1 hold the roots from the last scan; later slots may still hold
	 * older entries, but every loop here stops at storageCount.
	 */
	public static File[] storageRoots = new File[16];
	public static int storageCount = 0;

	/**
	 * Rejects in two steps. When hidden files are not shown, it rejects any hidden file and any
	 * file outside every storage root. When small text files are not shown, it rejects a .txt of
	 * at most 204800 bytes whose base name has no CJK ideograph and is not all digits. Example: a
	 * 10 KB notes.txt is rejected, while 123.txt and a 300 KB notes.txt pass.
	 */
	public static FileFilter fileFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			if(!FileUtils.isShowHiddenFiles() && (file.isHidden() || !isInStorageRoot(file))){
				return false;
			}
			if (!FileUtils.isShowSmallTxtFiles()) {
				if (file.getName().endsWith(".txt")) {
					if (file.length() <= 200 * 1024) {
						String name = file.getName();
						// Only the text after the last dot is cut, so a.b.txt is checked as a.b.
						int index = name.lastIndexOf(".");
						if (index != -1) {
							name = name.substring(0, index);
						}
						if (!containsChinese(name) && !Pattern.matches("^[0-9]+$", name)) {
							return false;
						}
					}
				}
			}
			return true;
		}
	};

	@SuppressLint("NewApi")
	public static int scanStorageRoots(Context context) {
		storageCount = 0;
		String[] storagePaths = ImeInfoProvider.getStoragePaths(context, false);
		if (storagePaths != null) {
			for (String storagePath : storagePaths) {
				File dir = new File(storagePath);
				if (dir.isDirectory() && dir.getTotalSpace() > 0 && dir.listFiles() != null) {
					storageRoots[storageCount++] = dir;
				}
			}
		}
		return storageCount;
	}

	@SuppressLint("NewApi")
	public static String getSpaceInfo(File file) {
		String text = null;
		if (Build.VERSION.SDK_INT >= 9) {
			Context context = CommonUtils.appContext;
			long freeBytesAvailable = file.getFreeSpace();
			long totalBytesData = file.getTotalSpace();
			double freeG = freeBytesAvailable / (1024 * 1024 * 1024.0);
			double freeM = (freeBytesAvailable % (1024 * 1024 * 1024.0)) / (1024 * 1024.0);
			String freeText = "";
			if (freeG >= 1) {
				freeText = String.format(Locale.ENGLISH, context.getString(R.string.fg_remaining), freeG);
			} else if (freeM >= 1) {
				freeText = String.format(Locale.ENGLISH, context.getString(R.string.f_megabytes_rem), freeM);
			} else {
				double free = ((freeBytesAvailable % (1024 * 1024 * 1024.0)) % (1024 * 1024.0)) / 1024;
				freeText = String.format(Locale.ENGLISH, context.getString(R.string.fk_remaining), free);
			}
			double totalG = totalBytesData / (1024 * 1024 * 1024.0);
			double totalM = (totalBytesData % (1024 * 1024 * 1024.0)) / (1024 * 1024.0);
			String totalText = "";
			if (totalG >= 1) {
				totalText = String.format(Locale.ENGLISH, context.getString(R.string.fg_of), totalG);
			} else if (totalM >= 1) {
				totalText = String.format(Locale.ENGLISH, context.getString(R.string.f_of_megabytes), totalM);
			} else {
				double total = ((totalBytesData % (1024 * 1024 * 1024.0)) % (1024 * 1024.0)) / 1024;
				totalText = String.format(Locale.ENGLISH, context.getString(R.string.fk_of), total);
			}
			text = freeText + totalText;
		}
		return text;
	}

	/**
	 * Returns null when neither a scanned root nor the USB directory contains the path.
	 */
	public static File findStorageRoot(File file) {
		String absolutePath = file.getAbsolutePath();
		File best = null;
		for (int i = 0; i < storageCount; i++) {
			// The longest root that contains the file's path wins; the USB directory is
			// checked only after all scanned roots.
			String rootPath = storageRoots[i].getAbsolutePath();
			if(isUnder(absolutePath, rootPath) && (best == null || rootPath.length() > best.getAbsolutePath().length())) {
				best = storageRoots[i];
			}
		}
		if (best != null) {
			return best;
		}
		File usb = StorageMonitor.usbDir;
		if(usb != null) {
			if(isUnder(absolutePath, usb.getAbsolutePath())) {
				return usb;
			}
		}

		return null;
	}

	/**
	 * The separator is appended before the prefix test, so root /storage/sd does not match
	 * /storage/sdcard; a path equal to the root counts as under it.
	 */
	static boolean isUnder(String path, String root) {
		return path.equals(root) || path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
	}

	public static boolean isInStorageRoot(File file) {
		return findStorageRoot(file) != null;
	}

	public static boolean containsChinese(String str) {
		if (Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find()) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("DefaultLocale")
	public static String formatSize(long bytes) {
		Context context = CommonUtils.appContext;
		if (bytes < 1024) {
			return bytes + context.getString(R.string.bytes);
		} else if (bytes < 1048576) {
			return String.format("%.2fK", (float) (bytes / 1024.0));
		} else if (bytes < 1073741824) {
			return String.format(context.getString(R.string.f_megabytes), (float) (bytes / 1024 / 1024.0));
		} else {
			return String.format("%.2fG", (float) ((bytes / 1024) / 1024 / 1024.0));
		}
	}

	/**
	 * Uses the short pattern for times in the current calendar year and the long one for any other
	 * year, whatever showWeek is.
	 */
	public static String formatDate(long time, boolean showWeek) {

		Calendar current = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);
		Context context = CommonUtils.appContext;
		SimpleDateFormat shortDateFormat = new SimpleDateFormat(context.getString(R.string.mm_month_dd_hh_poin));
		SimpleDateFormat longDateFormat = new SimpleDateFormat(context.getString(R.string.yyyy_mm_dd_hh_point));

		if (date.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
			return shortDateFormat.format(date.getTime());
		} else if (showWeek) {
			return longDateFormat.format(date.getTime());
		} else {
			return longDateFormat.format(date.getTime());
		}
	}

	public static boolean acceptFile(File file) {
		return fileFilter.accept(file);
	}

}
