/*
 * Shows a progress dialog while a background HTTP request streams a response body into a file,
 * then reports the outcome through an IAsyncDownloadTask callback. A download call stores the
 * task, the GET/POST choice and the target file in dialog fields, then starts WebDownloadTask and
 * shows the dialog. The background step reuses the parent's form headers, doRequst and status
 * codes, appends each chunk to the file, and pushes percentages through setPercent. onPostExecute
 * dismisses the dialog and routes the integer result to onSuccess or onFail.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.CursorGestureConfig;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

/**
 * 异步下载对话框(可显示进度百分比)
 */
public class AsyncDownloadDialog extends AsyncPostDialog {
	public interface IAsyncDownloadTask {
		int handleDownload(File file) throws Exception;

		boolean onFail();

		boolean onSuccess(File file);
	}

	public static class DefaultAsyncDownloadTask implements IAsyncDownloadTask {
		@Override
		public int handleDownload(File file) throws Exception {
			return 200;
		}

		@Override
		public boolean onFail() {
			return false;
		}

		@Override
		public boolean onSuccess(File file) {
			return false;
		}
	}

	/**
	 * Target file shared with WebDownloadTask; it is overwritten by each download call, so one
	 * dialog should run one download at a time.
	 */
	File file;
	private boolean isGet;
	private IAsyncDownloadTask task;

	public AsyncDownloadDialog(final Activity activity, String title,
							   String content) {
		super(activity, title, content);
	}

	public void download(String url, String fileExt, IAsyncDownloadTask task) {
		download(url, fileExt, task, false);
	}

	public void download(String url, String fileExt, IAsyncDownloadTask task,
						 boolean isGetRequest) {
		download(url, fileExt, null, task, isGetRequest);
	}

	/**
	 * When file is null, a temporary file with the given extension is created under the app files
	 * directory; if that fails, task.onFail() is called and nothing is shown or started.
	 */
	public void download(String url, String fileExt, File file,
						 IAsyncDownloadTask task, boolean isGetRequest) {
		this.task = task;
		this.isGet = isGetRequest;
		if (file != null) {
			this.file = file;
		} else {
			try {
				this.file = File.createTempFile("download", "." + fileExt,
						getContext().getFilesDir());
				this.file.deleteOnExit();
			} catch (IOException e) {
				e.printStackTrace();
				task.onFail();
				return;
			}
		}

		// Each call builds a new cached thread pool on API 14 and later; older versions use
		// AsyncTask's default execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new WebDownloadTask().executeOnExecutor(
					Executors.newCachedThreadPool(), url);
		} else {
			new WebDownloadTask().execute(url);
		}
		show();
		Fusion.syncTTS(getContext().getString(R.string.in_progress) + content);
	}

	public class WebDownloadTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				HttpRequest request = null;
				if (isGet) {
					request = HttpRequest.get(params[0]);
				} else {
					request = HttpRequest.post(params[0]);
				}
				request.connectTimeout(AsyncDownloadDialog.REQUEST_TIMTOUT);
				request.readTimeout(AsyncDownloadDialog.REQUEST_TIMTOUT);
				request.form(headers);
				int retCode = doRequst(request);
				if (retCode != 200) {
					Log.d("[网络]请求Code : " + retCode);
					return retCode;
				}
				is = request.stream();
				int readLen = 0;
				byte[] buff = new byte[2048];

				// Opened in append mode, so a caller-supplied file that already has bytes keeps
				// them and the new body is added after them.
				fos = new FileOutputStream(file, true);
				while ((readLen = is.read(buff)) != -1) {
					fos.write(buff, 0, readLen);
					// Checked only after the chunk is written, so the last chunk read is still in
					// the file when RESPONSE_USER_CANCEL is returned; is is nulled because the
					// finally block would close it again.
					if (userCanceled) {

						is.close();
						is = null;
						return RESPONSE_USER_CANCEL;
					}

					// The percentage uses the file's full length, e.g. 2048 bytes written of a
					// 4000-byte body gives 2048*100/4000 = 51; with no Content-Length (-1) no
					// progress is set.
					int contentLength = request.getConnection().getContentLength();
					if (contentLength > 0) {
						int percent = (int) (file.length() * 100 / contentLength);
						setPercent(percent);
					}
				}
				// The callback's return value becomes the result, so it must return 200 for the
				// success path; any exception it throws becomes NETWORK_EXCEPTION.
				return task.handleDownload(file);
			} catch (Exception e) {
				e.printStackTrace();
				return NETWORK_EXCEPTION;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			safeDismiss();
			if (task == null)
				return;
			// When onSuccess returns false, the dialog announces and toasts content plus the
			// success text; a true return means the task handled its own feedback.
			if (result == 200) {
				if (!task.onSuccess(file)) {
					String postfix = content
							+ getContext().getString(R.string.success);
					Fusion.syncForceTTS(postfix);
					CursorGestureConfig.showToast(mActivity, postfix);
				}
			} else {
				if (!task.onFail()) {
					String postfix = content
							+ getContext().getString(R.string.failed_with_msg,
									getPostError(result));
					Fusion.syncForceTTS(postfix);
					CursorGestureConfig.showToast(mActivity, postfix);
				}
			}
		}
	}
}
