/*
 * Backs up the financial data and uploads it through Sync, and restores it from a downloaded zip.
 * backupAndUpload runs zipData on a background dialog task, then uploads the zip. zipData collects
 * the listed preference XML file, the FinancialDatabase file and its -shm and -wal companions.
 * restore hands the downloaded file to restoreFromZip, which closes the database and unzips into a
 * scratch sync directory. It then copies the database files over the live ones, replays each
 * preference file into the real SharedPreferences, clears the scratch directory and resets the
 * main pages.
 */
package com.elvator.financial.syncv1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;
import com.elvator.financial.MainActivity;
import com.elvator.financial.R;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.tools.tasks.ZipUtil;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinancialSync {

	/**
	 * Names are given without ".xml"; zipData matches each name plus ".xml" exactly, so only
	 * preference files listed here go into a backup.
	 */
	private static final String[] sharedPrefNames = {"financial_preferences"};

	public static void backupAndUpload(Activity activity, String token) {
		// Every backup writes to this same path in the internal files directory.
		final File zipFile = new File(activity.getFilesDir() + File.separator + "financial.zip");

		AsyncTaskDialog.open(activity, activity.getString(R.string.app_name_financial), activity.getString(R.string.data_ready_to_sync), new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					// 200 means a zip was written, -2 that zipData found nothing to pack, and -1
					// that an IOException occurred; onFail turns these codes into spoken messages.
					return (zipData(activity, zipFile) ? 200 : -2);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			public boolean onFail(int result) {
				if (result == -2) {
					Fusion.syncForceTTS(activity.getString(R.string.no_data_to_sync));
				} else if (result == -3) {
					Fusion.syncForceTTS(activity.getString(R.string.no_network_connecti));
				} else {
					Fusion.syncForceTTS(activity.getString(R.string.backup_failed_unab));
				}
				return true;
			}

			@Override
			public boolean onSuccess() {
				// When getNetworkType reports 0, the user must first confirm a dialog that shows
				// the zip size; declining skips the upload. Any other value uploads at once.
				if (Fusion.getNetworkType(activity) == 0) {
					ConfirmDialog.open(activity, activity.getString(R.string.this_synchronized_consume_data_w,
							Formatter.formatSize(activity, zipFile.length())), isOK -> {
						if (isOK) {
							Sync.upload(activity, token, SyncType.SYNC_FINANCIAL, zipFile, true);
						}
					});
				} else {
					Sync.upload(activity, token, SyncType.SYNC_FINANCIAL, zipFile, true);
				}
				return true;
			}
		});
	}

	public static boolean restoreFromZip(Activity activity, File zipFile) {
		// The activity is captured before the database is closed, so the finally block can call
		// resetPages whether the restore succeeded or failed.
		MainActivity mainActivity = DatabaseManager.getInstance().activity;
		// Closed before unzipping, so the copies below replace database files that this manager no
		// longer holds open.
		DatabaseManager.getInstance().closeDatabase();
		File targetDir = SyncUtil.syncDir(activity, "financialsync");
		try {
			ZipUtil.unzipFile(zipFile, targetDir.getAbsolutePath());
			File database = activity.getDatabasePath("FinancialDatabase");
			File database_shm = new File(database.getParentFile(), "FinancialDatabase-shm");
			File database_wal = new File(database.getParentFile(), "FinancialDatabase-wal");
			File databaseBackup = new File(targetDir, "FinancialDatabase");
			File database_shmBackup = new File(targetDir, "FinancialDatabase-shm");
			File database_walBackup = new File(targetDir, "FinancialDatabase-wal");
			// Each of the three database files is copied only if the archive held it; one absent
			// from the archive leaves the local file as it was.
			if (databaseBackup.isFile()) {
				copyFile(databaseBackup, database);
			}
			if (database_shmBackup.isFile()) {
				copyFile(database_shmBackup, database_shm);
			}
			if (database_walBackup.isFile()) {
				copyFile(database_walBackup, database_wal);
			}
			// Every extracted .xml is treated as a preference file, not just the names in
			// sharedPrefNames. If the listing returns null, the database copy alone counts as
			// success.
			File[] children = targetDir.listFiles((dir, name) -> name.endsWith(".xml"));
			if (children == null) {
				return true;
			}
			for (int i = 0; i < children.length; i++) {
				File sp_xml_file = children[i];
				String spName = sp_xml_file.getName();
				// Drops the ".xml" suffix, e.g. "financial_preferences.xml" becomes
				// "financial_preferences".
				spName = spName.substring(0, spName.length() - 4);
				// The backup is placed in shared_prefs as "<name>temp.xml" so
				// getSharedPreferences(name + "temp") parses it. Its values then reach the live
				// preferences through an editor instead of by overwriting the live file.
				File sp_temp_file = new File(activity.getFilesDir().getParent(), "shared_prefs/" + spName + "temp.xml");
				copyFile(sp_xml_file, sp_temp_file);
				SharedPreferences sp = activity.getSharedPreferences(spName, Context.MODE_PRIVATE);
				SharedPreferences sp_temp = activity.getSharedPreferences(spName + "temp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor_sp = sp.edit();
				// Android applies clear before the puts in the same commit, so keys missing from
				// the backup are removed from the live preferences.
				editor_sp.clear();
				Set<? extends Map.Entry<String, ?>> entries = sp_temp.getAll().entrySet();
				for (Map.Entry<String, ?> entry : entries) {
					String key = entry.getKey();
					Object value = entry.getValue();
					// Only Boolean, String, Integer and Float values are carried over; Long and
					// string-set entries are dropped.
					if (value instanceof Boolean) {
						editor_sp.putBoolean(key, (Boolean) value);
					} else if (value instanceof String) {
						editor_sp.putString(key, (String) value);
					} else if (value instanceof Integer) {
						editor_sp.putInt(key, (Integer) value);
					} else if (value instanceof Float) {
						editor_sp.putFloat(key, (Float) value);
					}
				}
				// commit writes synchronously, so the values are stored before the temporary file
				// is removed.
				editor_sp.commit();
				sp_temp_file.delete();
				// deleteSharedPreferences is looked up by reflection; a missing method is only logged
				try {
					Method method_deleteSharedPreferences = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);
					method_deleteSharedPreferences.invoke(activity, spName + "temp");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The finally block still runs after this return, clearing the scratch directory and
			// resetting pages.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CommonUtils.clearDirectory(targetDir);
			mainActivity.resetPages();
		}
		return false;
	}

	public static void restore(Activity activity, String token, int id) {
		// The callback returns the inverse of the restore result: false after success, and true
		// after a failure, which is spoken first.
		Sync.restore(activity, token, SyncType.SYNC_FINANCIAL, id, file -> {
			boolean result = restoreFromZip(activity, file);
			if (!result) {
				Fusion.syncForceTTS(activity.getString(R.string.failed_to_restore_d));
			}
			return !result;
		});
	}

	/**
	 * Gathers only files that exist. It returns false without writing a zip when none are found,
	 * and true once ZipUtil has packed them.
	 */
	public static boolean zipData(Context context, File zipFile) throws IOException {
		File sharedPrefDir = new File(context.getFilesDir().getParent(), "shared_prefs");
		File[] sps = sharedPrefDir.listFiles((dir, name) -> {
            for (String sharedPrefName : sharedPrefNames) {
                if (TextUtils.equals(sharedPrefName + ".xml", name)) return true;
            }
            return false;
        });

		// getDatabasePath gives the path whether or not the file exists; the -shm and -wal files
		// sit beside it in the same directory.
		File database = context.getDatabasePath("FinancialDatabase");
		File database_shm = new File(database.getParentFile(), "FinancialDatabase-shm");
		File database_wal = new File(database.getParentFile(), "FinancialDatabase-wal");

		List<File> needZip = new ArrayList<>();

		if (sps != null) {
			for (int i = 0; i < sps.length; i++) {
				needZip.add(sps[i]);
			}
		}

		if (database != null && database.exists()) {
			needZip.add(database);
		}

		if (database_shm.exists()) {
			needZip.add(database_shm);
		}

		if (database_wal.exists()) {
			needZip.add(database_wal);
		}

		if (needZip.isEmpty()) {
			return false;
		}

		ZipUtil.zipFiles(needZip, zipFile);
		return true;
	}

	/**
	 * FileOutputStream creates or truncates the target. Errors during the transfer are printed
	 * and then passed on to the caller, as is a failure to open either file.
	 */
	private static void copyFile(File sourceFile, File targetFile) throws IOException {
		FileInputStream fis = new FileInputStream(sourceFile); // 读取原文件
		FileOutputStream fos = new FileOutputStream(targetFile);// 如果该文件不存在，则创建该文件
		FileChannel inChannel = fis.getChannel();// 得到对应的文件通道
		FileChannel outChannel = fos.getChannel();// 得到对应的文件通道
		try {
			// Copies inChannel.size() bytes starting at offset 0.
			inChannel.transferTo(0, inChannel.size(), outChannel);// 连接两个通道，并且从inChannel通道读取，然后写入outChannel通道
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
}
