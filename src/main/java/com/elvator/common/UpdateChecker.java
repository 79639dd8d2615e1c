/*
 * Checks a market server for a newer build of the running package; when one exists, it downloads
 * the APK and verifies it before handing it to the installer. checkUpdate starts CheckUpdateTask
 * at most once a day. Its background step posts device details, stores the version, size and MD5
 * the server reports, and asks a second endpoint for the download URL, after which onPostExecute
 * opens a confirmation dialog. download must follow a successful check, since only that sets
 * downloadUrl. Progress, completion and errors come back as messages to downloadHandler, which
 * checks the file against the stored size and MD5.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import ime.storage.info.ImeInfoProvider;
import com.elvator.common.file.ApkInfoReader;
import com.elvator.common.file.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UpdateChecker {

	private String newVersion;
	private Activity activity;
	private String packageName;
	private SharedPreferences prefs;
	private String updateDesc;
	/**
	 * checkUpdate fills currentVersionCode. getVersionCode yields 0 when the package cannot be
	 * read, so any positive server code then counts as newer.
	 */
	private int currentVersionCode = -1, newVersionCode;
	private String checkUrl = "https://update.example/komarket/checkupdate.do";
	private CheckUpdateTask checkTask = null;
	private String fileName = null;
	private String downloadUrl;
	private int downloadProgress = 0;
	private long fileSize;

	private String fileMd5;

	public UpdateChecker(String url, String fileMd5, Activity activity) {
		this.packageName = activity.getPackageName();
		this.fileName = url;
		this.activity = activity;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public void checkUpdate() {
		currentVersionCode = Util2.getVersionCode(activity, packageName);
		String lastCheckStr = prefs.getString(packageName + "LastCheck", null);
		// The last check time is stored as a decimal string of epoch milliseconds under the
		// package name plus "LastCheck". When nothing is stored it reads as 0, so the time test
		// passes on the first call.
		long lastCheckTime = lastCheckStr == null ? 0 : Long.valueOf(lastCheckStr);
		// 86400000 ms is 24 hours, so a check saved at 09:00 blocks further checks until 09:00 the
		// next day. The time is saved only after a successful server reply, so failed checks are
		// retried on the next call.
		if (CommonUtils.isNetworkAvailable(activity) && System.currentTimeMillis() - lastCheckTime > 86400000) {
			// A task that is still pending or running is left alone, so overlapping calls start at
			// most one check.
			if (checkTask == null || checkTask.getStatus() == AsyncTask.Status.FINISHED) {
				checkTask = new CheckUpdateTask();
				if (Build.VERSION.SDK_INT >= 14) {
					checkTask.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					checkTask.execute();
				}
			}
		}
	}

	private class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String imei = ImeInfoProvider.getImei(activity);
			String deviceId = SpeakServiceClient.getInstance().getRemoteVersion();
			try {
				String appName = packageName.substring(packageName.lastIndexOf(".") + 1);
				String appVersion = Util2.getVersionName(activity, packageName);
				String buildKey = CommonUtils.getDeviceInfo();
				String androidVersion = android.os.Build.VERSION.RELEASE;

				StringBuilder sb = new StringBuilder();
				sb.append("name=");
				// String.valueOf turns a null value into the text "null" before encoding.
				sb.append(URLEncoder.encode(String.valueOf(appName), "utf-8"));
				sb.append("&");
				sb.append("version=");
				sb.append(URLEncoder.encode(String.valueOf(appVersion), "utf-8"));
				sb.append("&");
				sb.append("buildkey=");
				sb.append(URLEncoder.encode(String.valueOf(buildKey), "utf-8"));
				sb.append("&");
				sb.append("androidversion=");
				sb.append(URLEncoder.encode(String.valueOf(androidVersion), "utf-8"));
				sb.append("&");
				sb.append("imei=");
				sb.append(URLEncoder.encode(String.valueOf(imei), "utf-8"));
				sb.append("&");
				sb.append("mac=");
				sb.append(URLEncoder.encode(String.valueOf(deviceId), "utf-8"));

				String log = post(marketUrl(checkUrl), sb.toString());

				if (!TextUtils.isEmpty(log)) {
					JSONObject json = new JSONObject(log);
					// If the reply lacks a true success flag or any of these keys, the check
					// returns false; a JSONException goes to the catch below.
					if (json.getBoolean("success")) {
						newVersion = json.getString("version");
						newVersionCode = json.getInt("code");
						updateDesc = json.getString("desc");
						fileSize = json.getLong("size");
						fileMd5 = json.getString("md5");
						SpeakServiceClient.getInstance().removeExpiredUserKey(activity);
						prefs.edit().putString(packageName + "LastCheck", String.valueOf(System.currentTimeMillis()))
								.commit();
						if (newVersionCode > currentVersionCode) {
							// 最多等待约200毫秒，等待远程服务连接
							for (int i = 10; i > 0; i--) {
								if (SpeakServiceClient.getInstance().getRemoteServiceSafe() != null)
									break;
								else {
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							// The dialog is offered only when this remote setting is true, which
							// is its default. Otherwise the task returns false even though a newer
							// version exists.
							if (SpeakServiceClient.getInstance().getRemoteBool("AppUpdateWarnning", true)) {
								sb = new StringBuilder();
								sb.append("package=");
								sb.append(packageName);
								sb.append("&");
								sb.append("from=checkUpdate");
								log = post(marketUrl("https://download.example:8080/MarketSite/getfullurl.do"), sb.toString());

								if (!TextUtils.isEmpty(log)) {
									json = new JSONObject(log);
									String filePath = json.getString("filePath");
									String mirror = json.getString("mirror");
									if (filePath != null && filePath.length() > 0) {
										// The download URL is the mirror prefix followed by the
										// URL-encoded file path. An empty path makes the task
										// return false.
										downloadUrl = mirror + URLEncoder.encode(filePath, "utf-8");
										return true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Sends postData as a UTF-8 form body and returns the response lines joined without
		 * separators. Any status other than 200 OK returns null, which callers treat like an empty
		 * reply. The connection is disconnected even when reading fails.
		 */
		private String post(String url, String postData) throws Exception {
			URL postUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			StringBuilder sb = new StringBuilder();
			sb.append(postData);

			byte[] data = sb.toString().getBytes("UTF-8");
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();

			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = null;
					sb = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					inputStream.close();
					return sb.toString();
				} else {
					return null;
				}
			} finally {
				conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Request code 1000 identifies the confirmation dialog's result to the activity.
			if (result) {
				Intent intent = new Intent(activity, DialogActivity.class);
				intent.putExtra("PromptString",
						activity.getString(R.string.new_version_detecte) + newVersion + ",\n" + updateDesc + activity.getString(R.string.are_you_sure_upgrade));
				activity.startActivityForResult(intent, 1000);
			}
		}
	}

	/**
	 * The system property "elvator.market.server" (such as "http://127.0.0.1:8080"), when set,
	 * takes the place of the scheme, host and port of a market URL.
	 */
	static String marketUrl(String url) {
		String server = System.getProperty("elvator.market.server");
		return TextUtils.isEmpty(server) ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	public void download() {
		String saveDir = activity.getCacheDir().getAbsolutePath();
		// DownloadTask reports back through downloadHandler, whose message codes are handled
		// below; progress is reset for this run.
		DownloadTask dt = new DownloadTask(downloadUrl, saveDir, fileName, downloadHandler);
		dt.start();
		SpeakServiceClient.getInstance().speak(activity.getString(R.string.start_download));
		downloadProgress = 0;
	}

	@SuppressLint("HandlerLeak")
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// finished
				File apkFile = new File(activity.getCacheDir(), fileName);
				String filePath = apkFile.getAbsolutePath();
				ApkInfoReader apk = ApkInfoReader.open(activity, filePath);
				String fn = apk.getPackageName();
				String md5 = Md5Utils.fileMd5(filePath);
				long size = apk.getSize();

				// Installs only when the reader's size is within 511 bytes of the server's size,
				// the MD5 matches and the APK has this package name; otherwise the file is
				// deleted. Example: a server size of 10,000 and a read size of 10,300 fail the
				// size test.
				if (Math.abs(fileSize - size) < 512 && md5.equals(fileMd5) && packageName.equals(fn)) {
					SpeakServiceClient.getInstance().speak(activity.getString(R.string.download_successful));
					CommonUtils.installApkFile(activity, apkFile);
				} else {
					SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.download_failed_fi));
					apk.delete();
				}

				break;
			case 2:
				downloadProgress = msg.arg1;
				// Progress is spoken only when no earlier announcement is playing. The flag clears
				// when speech ends, so updates that arrive in the meantime only refresh
				// downloadProgress.
				if (!isDownloadNotified) {
					isDownloadNotified = true;
					SpeakServiceClient.getInstance().speakThenRunAsync(
							activity.getString(R.string.downloaded_persent, downloadProgress), new Runnable() {

								@Override
								public void run() {
									isDownloadNotified = false;
								}
							});
				}
				break;
			case 3:
				// msg.obj carries the error text, which a long toast shows after the spoken
				// failure.
				String errMsg = (String) msg.obj;
				SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.download_failed_pl));
				Toast.makeText(activity, "Fail:" + errMsg, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};
	private boolean isDownloadNotified = false;
}
