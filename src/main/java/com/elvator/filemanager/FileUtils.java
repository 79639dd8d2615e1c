/*
 * Performs file-system work for the browser: delete, create directories, open output, copy, move,
 * rename and measure size. Each operation tries plain java.io first, then the remote
 * IOptionService when one is set, then MediaStore ContentResolver calls on API 11 and up. It also
 * keeps the display settings read from Config and a list of quick-access entries stored in Config
 * as JSON. init must run first, because it sets the Config path before loadSettings and the
 * quick-access parse. Copies and moves return an OperationResult carrying a localized message, and
 * a failed copy removes what was written at the destination.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import lib.core.service.IDownloadService;
import lib.core.service.IOptionService;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;
import com.elvator.filemanager.bean.CustomQuickAccess;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileUtils {
	
	public static int getClassifySortType() {
		return classifySortType;
	}

	/**
	 * Passing null skips the remote step in tryDeleteFile, makeDirs and renameFile.
	 */
	public static void setFileService(IOptionService fileService) {
		FileUtils.fileService = fileService;
	}

	private static IOptionService fileService;
	@SuppressLint("NewApi")
	private static boolean tryDeleteFile(Context context, File file) {

		if (!file.exists()) {
			return true;
		}

		if (file.delete()) {
			return true;
		}

		if(fileService != null) {
			try {
				return fileService.delete(file.getAbsolutePath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (Build.VERSION.SDK_INT >= 11) {
			Uri uri = MediaStore.Files.getContentUri("external");
			ContentResolver resolver = context.getContentResolver();
			if (file.isDirectory()) {
				String[] children = file.list();
				if (children != null && children.length > 0) {
					return false;
				}
			}
			String[] args = new String[] { file.getAbsolutePath() };
			// The count of removed rows is ignored; the result is decided only by exists() at the
			// end.
			resolver.delete(uri, "_data=?", args);
			if(file.exists()) {
				// Register the file with MediaStore first, then delete it through MediaStore again
				try {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
					resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					resolver.delete(uri, "_data=?", args);
				} catch (Exception e) {
					Log.e("Util_", "[delete]--eee file:" + file.getAbsolutePath());
				}
			}
			return !file.exists();
		}
		
		return false;
	}

	// 是否是特殊设备
	private static boolean specialDevice = false;

	/**
	 * Loaded from FileSortType by loadSettings with default 1; it is public, so callers can also
	 * write it directly.
	 */
	public static int sortType;

	/**
	 * When non-null, copyStream writes through this service instead of through openOutputStream.
	 */
	private static IDownloadService fileWriter;

	public static IDownloadService getFileWriter() {
		return fileWriter;
	}

	public static IOptionService getFileService() {
		return fileService;
	}

	public static int getSortType() {
		return sortType;
	}

	public static boolean isSpecialDevice() {
		return specialDevice;
	}

	public static boolean isShowHiddenFiles() {
		return showHiddenFiles;
	}

	public static boolean isShowSmallTxtFiles() {
		return showSmallTxtFiles;
	}

	public static boolean isSpeakOrderSetting() {
		return speakOrderSetting;
	}

	public static boolean isAllowEnglishTranslate() {
		return allowEnglishTranslate;
	}

	private static boolean showHiddenFiles;
	private static boolean showSmallTxtFiles;
	private static int classifySortType;
	private static boolean allowEnglishTranslate;

	private static boolean speakOrderSetting;

	/**
	 * Each read passes its default: false for the four flags and 1 for both sort types. Call this
	 * again after changing these Config keys so the getters, and FileStorage.fileFilter, see the
	 * new values.
	 */
	public static void loadSettings() {
		showHiddenFiles = Config.getInstance().valueOr("showHiddenFiles", false);
		showSmallTxtFiles = Config.getInstance().valueOr("showSmallTxtFiles", false);
		sortType = Config.getInstance().valueOr("FileSortType", 1);
		classifySortType = Config.getInstance().valueOr("ClassifyFileSortType", 1);
		allowEnglishTranslate = Config.getInstance().valueOr("AllowEnglishFileNameTranslate", false);
		speakOrderSetting = Config.getInstance().valueOr("speakorderSetting", false);
	}

	public static void saveQuickAccess() {
		// The whole list is written each time under custom_quick_access, the same key that init
		// parses it back from.
		String quickAccessJson = JSON.toJSONString(customQuickAccessList, CustomQuickAccess.PROPERTY_FILTER);
		Config.getInstance().putIfChanged("custom_quick_access", quickAccessJson);
		Config.getInstance().save();
	}

	private static List<CustomQuickAccess> customQuickAccessList;

	public static void setFileWriter(IDownloadService outputStream) {
		fileWriter = outputStream;
	}

	private static void deleteDirectoryTree(Context context, File fileOrDirectory) {
		// Works depth-first, so children are removed before their directory and the directory is
		// empty when tryDeleteFile reaches it. If the listing is null, nothing is deleted, not
		// even the directory itself. Failures on children are not reported.
		File[] files = fileOrDirectory.listFiles();
		if (files != null) {
			if (files.length > 0) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectoryTree(context, file);
					} else {
						tryDeleteFile(context, file);
					}
				}
			}

			tryDeleteFile(context, fileOrDirectory);
		}
	}

	@SuppressLint("NewApi")
	public static boolean makeDirs(Context context, File file) throws Exception {
		if (file.exists()) {
			return file.isDirectory();
		}

		if (file.mkdirs()) {
			return true;
		}
		if(fileService != null) {
			try {
				return fileService.makeDirs(file.getAbsolutePath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (Build.VERSION.SDK_INT >= 11) {
			Uri uri = MediaStore.Files.getContentUri("external");
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			resolver.insert(uri, values);
			// Inserting and removing a placeholder image makes MediaStore create the directory
			ContentValues beastVlue = new ContentValues();
			beastVlue.put(MediaStore.Images.Media.DATA, file.getAbsolutePath() + "/temp.jpg");
			Uri beastUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beastVlue);
			resolver.delete(beastUri, null, null);
			return file.exists();
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	public static OutputStream openOutputStream(Context context, File file) throws Exception {
		if (file.exists() && file.isDirectory()) {
			throw new IOException("File exists and is a directory.");
		}
		try {
			if (!file.exists()) {
				makeDirs(context, file.getParentFile());
			}
			return new FileOutputStream(file);
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= 11) {
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver resolver = context.getContentResolver();
				String[] args = new String[]{file.getAbsolutePath()};
				resolver.delete(uri, "_data=?", args);
				// 创建该文件的数据库实体
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				Uri inUri = null;
				inUri = resolver.insert(uri, values);
				if (inUri == null) {
					throw new IOException("Internal error.");
				}
				return resolver.openOutputStream(inUri);
			}else {
				throw new IOException("eeeeeeeeeeeeee....");
			}
		}
	}

	public static void init(Context context) {
		// Set before loadSettings and the quick-access read below, which both go through
		// Config.getInstance().
		Config.setPath(context.getFilesDir().getAbsolutePath() + "/config.data");
		// Matching is exact against CommonUtils.getDeviceInfo(); a device for which isDmModel() is
		// true is flagged even when it is not in this list.
		String[] specialDevice = { "GiONEE_W900_GiONEE", "Samsung_SM_W2015_MSM8612", "U W2015_U W2015_U W2015",
				"samsung_SM-W2015", "samsung_SM-W2015_SM-W2015", "GiONEE_GiONEE GN600_", "alps_TM1_ratech72_wet_rlk_lca",
				"samsung_GT-B5510_GT-B5510", "Sony Ericsson_SK17i_SK17i_1250-2205", "HTC_HTC A810e_htc_chacha",
				"samsung_GT-B5330_", "GiONEE_W800_GiONEE", "Philips_Philips T939_", "Changhong_Changhong A9800",
				"Spreadtrum_DESAY TS928", "alps_W9388_W9388", "uniscope_U W2014_U W2014", "GiONEE_W808_GiONEE",
				"alps_UNISTAR Q168_kpt72_wet_jb3", "Lenovo_LenovoA588t_LenovoA588t", "samsung_SCH-W789_hennessy3gduosctc",
				"NIAO_K13_Z5", "Tangwei_TW2015", "xiangmi_W518_xiangmi", "KJ_KONKA K77_msm8x25q_n378_k77",
				"GiONEE_W900S_W900S", "Uniscop_U W2015_U W2015", "alps_MY-2016_MY-2016", "alps_DM-2016_DM-2016",
				"OUKI_T77_T77", "GiONEE_W909_W909", "alps_HT-F8_full_nx35asm", "JKL_JKL A28_JKL A28",
				"NOAIN_NOAIN X7-C_NOAIN_X7-C", "N11_N11_N11", "alps_HT-F8_HT-F8", "samsung_SM-W2016_royceltectc",
				"samsung_SM-G1600_eliteltezc", "Coobe X909_Coobe X909_Coobe X909", "alps_HC15_HC15", "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc", "ElvaTor_DM2017_msm8909", "ElvaTor_DM2018_msm8909", "samsung_SM-W2017_veyronltectc", "SGMSGMS_V5+_V5+", "samsung_SM-G1650_elitexltezc", "samsung_SM-W2018_kellyltezc", "Philips_Philips S351F_S351F_CN" };
		FileUtils.specialDevice = CommonUtils.isDmModel();
		for (String name : specialDevice) {
			if (TextUtils.equals(name, CommonUtils.getDeviceInfo())) {
				FileUtils.specialDevice = true;
				break;
			}
		}
		loadSettings();
		// A parse failure is only logged and leaves the list as it was, which is null on a first
		// call.
		try {
			customQuickAccessList = JSON.parseArray(Config.getInstance().valueOr("custom_quick_access", (String) null), CustomQuickAccess.class);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The FileInputStream opened here is closed by copyStream.
	 */
	private static void copyFileStream(Context context, File fromFile, File toFile, Handler progress) throws Exception {
		copyStream(context, new FileInputStream(fromFile), toFile, progress);
	}

	/** Copies in to toFile and closes both, as copyFileStream describes. */
	private static void copyStream(Context context, InputStream in, File toFile, Handler progress) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(in);

		// The buffer holds 5125 bytes. Each read sends one progress Message whose arg1 is that
		// chunk's byte count, so a receiver sums arg1 values to get the bytes copied. Example: a
		// 12000-byte file read in full chunks sends 5125, 5125 and 1750.
		byte[] buf = new byte[1024*5 + 5];
		int len;

		try {
			if(fileWriter != null) {
				// The handle must be released, and the finally below closes it even when write
				// throws.
				int handle = fileWriter.open(toFile.getAbsolutePath(), false);
				try {
					while ((len = bis.read(buf)) != -1) {
						fileWriter.write(handle, buf, 0, len);

						if (progress != null) {
							Message msg = progress.obtainMessage();
							msg.arg1 = len;
							progress.sendMessage(msg);
						}
					}
				} finally {
					fileWriter.close(handle);
				}

			} else {
				OutputStream out = openOutputStream(context, toFile);
				BufferedOutputStream bos = new BufferedOutputStream(out);

				try {
					while ((len = bis.read(buf)) != -1) {
						bos.write(buf, 0, len);

						if (progress != null) {
							Message msg = progress.obtainMessage();
							msg.arg1 = len;
							progress.sendMessage(msg);
						}
					}
					bos.flush();
				} finally {
					bos.close();
					out.close();
				}

			}
		} finally {
			bis.close();
			in.close();
		}
	}

	public static void deletePath(Context context, File file) {
		// A missing path is ignored; a directory goes through deleteDirectoryTree and anything
		// else through tryDeleteFile, and no result is returned.
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			deleteDirectoryTree(context, file);
		} else {
			tryDeleteFile(context, file);
		}
	}

	public static long getTotalSize(File file) {
		// Sums file lengths recursively; a missing path, or a directory whose listing is null or
		// empty, counts as 0. Example: a folder with files of 100 and 200 bytes plus a subfolder
		// holding 50 bytes gives 350.
		if (file.exists()) {

			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return 0;
				}
				long size = 0;
				for (File child : files) {
					size += getTotalSize(child);
				}
				return size;
			}
			return file.length();
		}
		return 0;
	}

	/**
	 * success starts false and message starts null; each public setter overwrites both fields, so
	 * the last call decides the outcome.
	 */
	static class OperationResult {
		private boolean success = false;
		private String message = null;

		private void setMessage(String message) {
			this.message = message;
		}

		public void setFailed(String message) {
			this.success = false;
			setMessage(message);
		}

		public void setSucceeded(String message) {
			this.success = true;
			setMessage(message);
		}

		public String getMessage() {
			return message;
		}

		public boolean isSuccess() {
			return success;
		}
	}

	public static OperationResult moveFileWithProgress(Context context, File fromFile, File toDirectory, Handler progress) {
		// The name is kept. renameTo is tried first; when it fails, for instance across volumes,
		// the method copies the source and then deletes it.
		OperationResult result = new OperationResult();
		File newFile = new File(toDirectory, fromFile.getName());

		// see if you can move it easily
		if (fromFile.renameTo(newFile)) {
			result.setSucceeded(context.getString(R.string.move_succeeded));
			return result;
		}

		result = copyFile(context, fromFile, toDirectory, progress);
		if (result.isSuccess()) {
			// delete the old file
			deletePath(context, fromFile);
			result.setSucceeded(context.getString(R.string.move_succeeded));
		} else {
			// Only the replication_failed text inside the copy message is swapped for move_failed;
			// the other copy messages pass through unchanged unless they contain that text.
			result.setFailed(result.getMessage().replace(context.getString(R.string.replication_failed), context.getString(R.string.move_failed)));;
		}

		return result;
	}

	private static void copyDirectory(Context context, File fromDirectory, File toDirectory, Handler progress) throws Exception {

		if (!makeDirs(context, toDirectory)) {
			throw new SecurityException("make dir fail........");
		}

		File[] files = fromDirectory.listFiles();

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					copyDirectory(context, new File(fromDirectory.getPath() + File.separator + file.getName()), new File(toDirectory.getPath() + File.separator + file.getName()), progress);
				} else {
					copyFileStream(context, file, new File(toDirectory.getPath() + File.separator + file.getName()), progress);
				}
			}
		}
	}
	/**
	 * Same recursion as getTotalSize: returns 0 when exists() is false, or when listFiles() returns
	 * null or an empty array.
	 */
	public static long getDocumentSize(DocumentFile file) {
		if (file.exists()) {

			if (file.isDirectory()) {
				DocumentFile[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return 0;
				}
				long size = 0;
				for (DocumentFile child : files) {
					size += getDocumentSize(child);
				}
				return size;
			}
			return file.length();
		}
		return 0;
	}

	/**
	 * Reads the document through its content Uri; copyStream closes the stream.
	 */
	private static void copyDocumentStream(Context context, DocumentFile fromFile, File toFile, Handler progress) throws Exception {
		copyStream(context, context.getContentResolver().openInputStream(fromFile.getUri()), toFile, progress);
	}
	/**
	 * Same as moveFileWithProgress with no Handler, so no progress messages are sent.
	 */
	public static OperationResult moveFile(Context context, File fromFile, File toDirectory) {
		return moveFileWithProgress(context, fromFile, toDirectory, null);
	}

	@SuppressLint("NewApi")
	public static OperationResult copyFile(Context context, File fromFile, File toDirectory, Handler progress) {
		OperationResult result = new OperationResult();
		File newFile = new File(toDirectory, fromFile.getName());

		try {
			if (fromFile.isDirectory()) {
				copyDirectory(context, fromFile, newFile, progress);
			} else if (fromFile.isFile()) {
				copyFileStream(context, fromFile, newFile, progress);
			}
			result.setSucceeded(context.getString(R.string.copy_succeeded));
		} catch (SecurityException e) {
			e.printStackTrace();
			result.setFailed(context.getString(R.string.copy_failed_your_p));
		} catch (IOException e) {
			e.printStackTrace();
			if(toDirectory.getFreeSpace() <= 100) {
				result.setFailed(context.getString(R.string.copy_failed_out_of));
			} else if(!toDirectory.canWrite()) {
				result.setFailed(context.getString(R.string.copy_failed_your_p));
			} else {
				result.setFailed(context.getString(R.string.replication_failed));
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setFailed(context.getString(R.string.replication_failed));
		}
		
		// On any failure the whole target path is deleted, so a partial copy is not left behind.
		if (!result.isSuccess()) {
			deletePath(context, newFile);
		}

		return result;
	}

	/**
	 * Mirrors copyDirectory for a DocumentFile tree; each child target takes its name from
	 * DocumentFile.getName().
	 */
	private static void copyDocumentDirectory(Context context, DocumentFile fromDirectory, File toDirectory, Handler progress) throws Exception {

		if (!makeDirs(context, toDirectory)) {
			throw new SecurityException("make dir fail........");
		}

		DocumentFile[] files = fromDirectory.listFiles();

		if (files != null) {
			for (DocumentFile file : files) {
				if (file.isDirectory()) {
					copyDocumentDirectory(context, file, new File(toDirectory.getPath() + File.separator + file.getName()), progress);
				} else {
					copyDocumentStream(context, file, new File(toDirectory.getPath() + File.separator + file.getName()), progress);
				}
			}
		}
	}

	/**
	 * Compares exact absolute paths, and returns false while the list is null.
	 */
	public static boolean isQuickAccess(File file) {
		if(customQuickAccessList != null) {
			String path = file.getAbsolutePath();
			for (CustomQuickAccess quick : customQuickAccessList) {
				if(TextUtils.equals(quick.getPath(), path)) {
					return true;
				}
			}
		}
		return false;
	}
	@SuppressLint("NewApi")
	public static OperationResult copyDocument(Context context, DocumentFile fromFile, File toDirectory, Handler progress) {
		OperationResult result = new OperationResult();
		File newFile = new File(toDirectory, fromFile.getName());

		try {
			if (fromFile.isDirectory()) {
				copyDocumentDirectory(context, fromFile, newFile, progress);
			} else if (fromFile.isFile()) {
				copyDocumentStream(context, fromFile, newFile, progress);
			}
			result.setSucceeded(context.getString(R.string.copy_succeeded));
		} catch (SecurityException e) {
			e.printStackTrace();
			result.setFailed(context.getString(R.string.copy_failed_your_p));
		} catch (IOException e) {
			if(toDirectory.getFreeSpace() <= 100) {
				result.setFailed(context.getString(R.string.copy_failed_out_of));
			} else if(!toDirectory.canWrite()) {
				result.setFailed(context.getString(R.string.copy_failed_your_p));
			} else {
				result.setFailed(context.getString(R.string.replication_failed));
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			result.setFailed(context.getString(R.string.replication_failed));
		}

		if (!result.isSuccess()) {
			deletePath(context, newFile);
		}

		return result;
	}		
	
	/**
	 * Requires a non-null list, which exists only after init parsed one or addQuickAccess ran.
	 * Removes only the first entry with this path, and saves even when none matched.
	 */
	public static void removeQuickAccessByPath(File file) {
		String path = file.getAbsolutePath();
		for (Iterator<CustomQuickAccess> it = customQuickAccessList.iterator(); it.hasNext();) {
			CustomQuickAccess quick = it.next();
			if(TextUtils.equals(quick.getPath(), path)) {
				it.remove();
				break;
			}
		}
		saveQuickAccess();
	}

	public static void removeQuickAccess(CustomQuickAccess quick) {
		// Removal relies on CustomQuickAccess equality; the list is saved either way.
		customQuickAccessList.remove(quick);
		saveQuickAccess();
	}

	/**
	 * Creates the list on first use. There is no duplicate check, so a path added twice needs two
	 * removals before isQuickAccess returns false.
	 */
	public static void addQuickAccess(String name, File file) {
		if(customQuickAccessList == null) {
			customQuickAccessList = new ArrayList<CustomQuickAccess>();
		}
		CustomQuickAccess quick = new CustomQuickAccess(name, file.getAbsolutePath());
		customQuickAccessList.add(quick);
		saveQuickAccess();
	}

	/**
	 * Returns the live list, which may be null; changes made through it are not persisted until
	 * saveQuickAccess runs.
	 */
	public static List<CustomQuickAccess> getQuickAccessList() {
		return customQuickAccessList;
	}

	/**
	 * Returns the remote service's result when it answers; only a RemoteException or a null
	 * service falls back to File.renameTo.
	 */
	public static boolean renameFile(File file, String newPath) {
		if(fileService != null) {
			try {
				return fileService.rename(file.getAbsolutePath(), newPath);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return file.renameTo(new File(newPath));
	}

	@SuppressLint("NewApi")
	public static void showFileError(String tip, String path, Exception e) {
		Context context = CommonUtils.appContext;
		if(e instanceof SecurityException) {
			SpeakServiceClient.getInstance().speak(tip + context.getString(R.string.your_phone_does_n));
		} else {
			File dst = new File(path);
			if(dst.getFreeSpace() <= 100) {
				SpeakServiceClient.getInstance().speak(tip + context.getString(R.string.not_enough_memory));
			} else if(!dst.canWrite()) {
				SpeakServiceClient.getInstance().speak(tip + context.getString(R.string.your_phone_does_n));
			} else {
				SpeakServiceClient.getInstance().speak(tip);
			}
		}
	}
}
