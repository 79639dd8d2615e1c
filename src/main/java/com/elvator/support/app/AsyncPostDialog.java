/*
 * Runs a POST or GET request in the background behind a non-cancelable progress dialog and hands
 * the response body to an IAsyncPostTask. request and requestGet store the task, build the
 * HttpRequest, start WebRequestTask and show the dialog. The background step applies timeouts,
 * sends the headers map as form fields, uses doRequst to get the status, then returns either an
 * error code or the value of handleResponse. onPostExecute maps that integer to onSuccess or
 * onFail, and getPostError turns the internal codes into messages. Subclasses reuse headers,
 * doRequst, the codes and getPostError.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 异步请求对话框
 */
public class AsyncPostDialog extends AsyncTaskDialog {
	public static final int REQUEST_TIMTOUT = 10*1000;
	public static final int READ_TIMTOUT = 15*1000;
	/**
	 * These internal result codes sit above the HTTP status range, so they cannot be confused with
	 * a real status returned by doRequst.
	 */
	public static final int HANDLE_EXCEPTION = 1000;
	public static final int NETWORK_EXCEPTION = 1001;
	public static final int RESPONSE_EXCEPTION = 1002;
	public static final int RESPONSE_NO_TASK = 1003;
	public static final int RESPONSE_USER_CANCEL = 1004;

	public static interface IAsyncPostTask {
		/**
		 * Return values for onSuccess/onFail: CONTINUE (false) lets the dialog announce the
		 * outcome itself, FINSHED (true) suppresses it.
		 */
		boolean CONTINUE = false, FINSHED = true;

		int handleResponse(String response) throws Exception;

		boolean onFail();

		boolean onSuccess();
	}

	public static class DefaultAsyncPostTask implements IAsyncPostTask {
		@Override
		public int handleResponse(String response) throws Exception {
			return 200;
		}

		@Override
		public boolean onFail() {
			return false;
		}

		@Override
		public boolean onSuccess() {
			return false;
		}

	}

	public class WebRequestTask extends AsyncTask<String, Integer, Integer> {
		private final HttpRequest request;

		public WebRequestTask(HttpRequest req) {
			this.request = req;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Both connect and read timeouts use requestTimeOut, which starts at
				// REQUEST_TIMTOUT (10 s).
				request.connectTimeout(requestTimeOut);
				request.readTimeout(requestTimeOut);
				// The headers map is written as form parameters, not HTTP headers, and must be set
				// before doRequst, which sends the request.
				request.form(headers);
				int retCode = doRequst(request);
				if (retCode != 200) {
					return retCode;
				}
				String response = request.body();
				if (response == null) {
					return RESPONSE_EXCEPTION;
				} else {
					// The task's return value is the final result; returning anything other than
					// 200 sends the flow to onFail.
					return task.handleResponse(response);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return NETWORK_EXCEPTION;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// After a user cancel, neither the dialog nor the task hears about the result.
			if (userCanceled) {
				return;
			}
			safeDismiss();
			if (task == null) {
				return;
			}
			if (result == 200) {
				boolean isFinish = task.onSuccess();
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

	private IAsyncPostTask task;
	private boolean prompt = true;
	/**
	 * Filled by setHeader and read on the background thread, so entries should be added before
	 * request or requestGet is called.
	 */
	final Map<String, String> headers = new HashMap<String, String>();

	// 构造函数
	public AsyncPostDialog(Activity activity, String title, String content) {
		super(activity, title, content);
		setCancelable(false);
	}

	/**
	 * request.ok() makes the connection and reads the status, so the URL and fields are logged
	 * first; a non-200 status is returned as is, and response headers are logged only for 200.
	 */
	protected int doRequst(HttpRequest request) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
		printHeaders(headers);
		if (!request.ok()) {
			return request.code();
		}
		printResponseHeader(request);
		return 200;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Any value without its own case, such as an HTTP 404 or 500 from doRequst, falls to the
	 * generic request-failed text.
	 */
	protected String getPostError(int result) {
		switch (result) {
		case RESPONSE_USER_CANCEL:
			return getContext().getString(R.string.user_cancel);
		case RESPONSE_EXCEPTION:
			return getContext().getString(R.string.server_returned_dat);
		case NETWORK_EXCEPTION:
			return getContext().getString(R.string.unable_to_connect_t);
		case HANDLE_EXCEPTION:
			return getContext().getString(R.string.an_exception_occurr);
		default:
			return getContext().getString(R.string.network_request_fai);
		}
	}

	public boolean isPrompt() {
		return prompt;
	}

	void printHeaders(Map<String, String> headers) {
		for(Map.Entry<String, String> entry : headers.entrySet()){
			Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
		}
		
	}

	void printResponseHeader(HttpRequest request) {
		Map<String, List<String>> maps = request.headers();
		for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
			String name = entry.getKey();
			Iterator<String> it = entry.getValue().iterator();
			while (it.hasNext()) {
				Log.d("[网络]HEAD  " + name + ":" + it.next());
			}
		}
	}

	/**
	 * The task field is shared with WebRequestTask, so a second call before the first finishes
	 * replaces the callback used by both.
	 */
	public void request(String url, IAsyncPostTask task) {
		this.task = task;
		HttpRequest request = HttpRequest.post(url);
		WebRequestTask wrt = new WebRequestTask(request);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wrt.executeOnExecutor(Executors.newCachedThreadPool(), url);
		} else {
			wrt.execute(url);
		}
		show();
		// The spoken in-progress line is skipped when content is empty or prompt has been turned
		// off with setPrompt(false).
		if (!Fusion.isEmpty(content) && prompt) {
			Fusion.syncTTS(getContext().getString(R.string.in_progress)
					+ content);
		}
	}

	public void requestGet(String url, IAsyncPostTask task) {
		this.task = task;
		HttpRequest request = HttpRequest.get(url);
		WebRequestTask wrt = new WebRequestTask(request);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wrt.executeOnExecutor(Executors.newCachedThreadPool(), url);
		} else {
			wrt.execute(url);
		}
		show();
		if (!Fusion.isEmpty(content) && prompt) {
			Fusion.syncTTS(getContext().getString(R.string.in_progress)
					+ content);
		}
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

	/**
	 * Protected so subclasses can change the timeout that WebRequestTask applies.
	 */
	protected int requestTimeOut = REQUEST_TIMTOUT;

}
