/*
 * Uploads one file as a multipart POST behind the parent's progress dialog and reports the result
 * to an IAsyncUploadTask. upload stores the file and task, starts WebUploadTask and shows the
 * dialog. The background step turns each header entry into a form part, adds the file part, and
 * updates the percentage from the HTTP library's upload progress callback. It then reads the
 * status through doRequst and the body through handleResponse. onPostExecute passes the uploaded
 * file to onSuccess or calls onFail with the parent's error messages.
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
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncUploadDialog extends AsyncPostDialog {
	public interface IAsyncUploadTask {
		int handleResponse(String response) throws Exception;

		boolean onFail();

		boolean onSuccess(File file);
	}

	public static class DefaultAsyncUploadTask implements IAsyncUploadTask {
		@Override
		public int handleResponse(String response) throws Exception {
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

	private File file;
	private IAsyncUploadTask task;

	public AsyncUploadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	/**
	 * Same steps as the parent: log the URL and fields, let ok() finish the request and read the
	 * status, and log response headers only for a 200.
	 */
	@Override
	protected int doRequst(HttpRequest request) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
		printHeaders(headers);
		if (!request.ok()) {
			return request.code();
		}
		printResponseHeader(request);
		return 200;
	}

	/**
	 * The path form takes the task before the path, unlike the File form it forwards to.
	 */
	public void upload(String url, IAsyncUploadTask task, String filePath) {
		upload(url, new File(filePath), task);
	}

	public void upload(String url, File file, IAsyncUploadTask task) {
		this.task = task;
		this.file = file;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new WebUploadTask().executeOnExecutor(
					Executors.newCachedThreadPool(), url);
		} else {
			new WebUploadTask().execute(url);
		}
		show();
		Fusion.syncTTS(getContext().getString(R.string.in_progress) + content);
	}

	public class WebUploadTask extends AsyncTask<String, Integer, Integer>
			implements HttpRequest.UploadProgress {
		@Override
		public void onUpload(long uploaded, long total) {
			// Percentage of bytes sent so far, e.g. 512 of 2048 bytes gives 512*100/2048 = 25.
			int percent = (int) (uploaded * 100 / total);
			AsyncUploadDialog.this.setPercent(percent);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				android.util.Log.e("Util_", "上传到" + params[0]);
				HttpRequest request = HttpRequest.post(params[0]);
				request.connectTimeout(AsyncUploadDialog.REQUEST_TIMTOUT);
				// The read timeout is 45 s here, not requestTimeOut, so the server has longer to
				// answer after the upload.
				request.readTimeout(45 * 1000);
				// Header entries go out as multipart form fields, and they must be written before
				// the file part.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					request.part(entry.getKey(), entry.getValue());
				}
				printHeaders(headers);
				request.part("file", file.getName(), file);

				// Registers this task as the progress listener before the body is written, so
				// onUpload fires while the multipart data is sent.
				request.progress(this).send("");
				int retCode = doRequst(request);
				android.util.Log.e("Util_", "-----retCode:" + retCode);
				if (retCode != 200) {
					return retCode;
				}
				String response = request.body();
				android.util.Log.e("Util_", "-----response:" + response);
				if (response == null) {
					return RESPONSE_EXCEPTION;
				} else {
					Log.d("[网络返回]" + response);
					return task.handleResponse(response);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception here, network or from handleResponse, is reported as
				// HANDLE_EXCEPTION, which getPostError maps to its own message.
				return HANDLE_EXCEPTION;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			safeDismiss();
			if (task == null) {
				return;
			}
			if (result == 200) {
				// onSuccess receives the uploaded file; a false return makes the dialog announce
				// and toast the success text itself.
				boolean isFinish = task.onSuccess(file);
				if (!isFinish) {
					String postfix = content
							+ getContext().getString(R.string.success);
					Fusion.syncForceTTS(postfix);
					CursorGestureConfig.showToast(mActivity, postfix);
				}
			} else {
				boolean isFinish = task.onFail();
				if (!isFinish) {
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
