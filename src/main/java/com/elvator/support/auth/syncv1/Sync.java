package com.elvator.support.auth.syncv1;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import com.elvator.stubs.CloudSyncServer;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uploads a backup zip to the cloud and brings one back, for the signed-in account (token).
 */
public class Sync {

	public interface RestoreCallback {
		/**
		 * Runs on the UI thread with the downloaded zip; returns true when it failed and said so
		 * itself.
		 */
		boolean onRestore(File file);
	}

	/**
	 * Uploads the zip in the background; deleteZip removes the local zip afterwards.
	 */
	public static void upload(final Activity activity, final String token, final SyncType type, final File zipFile, final boolean deleteZip) {
		AsyncTaskDialog.open(activity, null, activity.getString(R.string.sync_backup), new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				int code = CloudSyncServer.upload(activity, token, type.name(), zipFile);
				if (deleteZip) {
					zipFile.delete();
				}
				return code;
			}

			@Override
			public boolean onFail(int code) {
				return refused(activity, code);
			}
		});
	}

	/**
	 * Downloads backup id in the background, then hands it to the callback; says the restore
	 * succeeded unless the callback reports a failure.
	 */
	public static void restore(final Activity activity, final String token, final SyncType type, final int id, final RestoreCallback callback) {
		final File file = new File(activity.getCacheDir(), type.name() + "_" + id + ".zip");
		AsyncTaskDialog.open(activity, null, activity.getString(R.string.restore), new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				return CloudSyncServer.download(activity, token, type.name(), id, file);
			}

			@Override
			public boolean onSuccess() {
				boolean failed = callback.onRestore(file);
				file.delete();
				return failed;
			}

			@Override
			public boolean onFail(int code) {
				return refused(activity, code);
			}
		});
	}

	/**
	 * The backups of this type, newest first, or null when the server refuses.
	 */
	static List<SyncFile> list(Context context, String token, SyncType type) {
		List<CloudSyncServer.Backup> backups = CloudSyncServer.list(context, token, type.name());
		if (backups == null) {
			return null;
		}
		List<SyncFile> list = new ArrayList<>();
		for (CloudSyncServer.Backup b : backups) {
			list.add(new SyncFile(b.id, Formatter.formatDate(context, b.time) + " " + DateFormat.getTimeFormat(context).format(new Date(b.time)),
					Formatter.formatSize(context, b.size)));
		}
		return list;
	}

	/**
	 * Says that a sign-in is needed when the server refused the token.
	 */
	static boolean refused(Context context, int code) {
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Fusion.syncForceTTS(context.getString(R.string.you_need_to_log_in));
			return true;
		}
		return false;
	}
}
