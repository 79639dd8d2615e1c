/*
 * A ProgressDialog that runs an IAsyncTask on a background AsyncTask and keeps its message and
 * spoken prompt in step with progress. open stores the task, starts ProgressTask, shows the dialog
 * and calls Fusion.syncTTS with the in-progress text. Progress reaches the message through
 * setPercent or setContent, which post uiTask to a Handler. Touch and key-up events repeat the
 * current progress through SpeakServiceClient. Cancelling sets userCanceled, cancels the AsyncTask
 * and calls the task's onCanceled. The flag and safeDismiss are reused by the subclasses.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.CursorGestureConfig;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

/**
 * 显示一个异步执行对话框
 */
public class AsyncTaskDialog extends ProgressDialog implements IRC,
		DialogInterface.OnCancelListener {

	/**
	 * Passes the dialog itself to the task's doInBackground, so the task can call setPercent or
	 * setContent while it runs; -1 is returned when no task is set.
	 */
	public class ProgressTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if (task != null) {
				return task.doInBackground(AsyncTaskDialog.this);
			} else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A cancelled run leaves the task callbacks and the dialog alone, because onCancel has
			// already handled both.
			if (userCanceled) {
				return;
			}
			if (task != null) {
				if (result == 200) {
					boolean isFinish = task.onSuccess();
					if (!isFinish) {
						String postfix = content
								+ getContext()
										.getString(R.string.success);
						Fusion.syncForceTTS(postfix);
						CursorGestureConfig.showToast(mActivity, postfix);
					}
				} else {
					boolean isFinish = task.onFail(result);
					if (!isFinish) {
						String postfix = content
								+ getContext()
										.getString(R.string.failed);
						Fusion.syncForceTTS(postfix);
						CursorGestureConfig.showToast(mActivity, postfix);
					}
				}
			}
			// Dismissal comes after the callbacks, so the dialog is still showing while onSuccess
			// or onFail runs.
			safeDismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first published value is used, and a null entry is ignored.
			Integer percent = values[0];
			if (percent != null) {
				setPercent(percent.intValue());
			}
		}

	}

	final Activity mActivity;

	public static void open(Activity activity, String title, String content,
			IAsyncTask asyncTask) {
		new AsyncTaskDialog(activity, title, content).open("", asyncTask);
	}

	private int percent = 0;

	private ProgressTask progressTask;

	protected String content;

	/**
	 * Set only by onCancel; the subclasses' background loops and result handlers read it as well.
	 */
	boolean userCanceled = false;

	private IAsyncTask task;

	private Handler handler = new Handler();
	/**
	 * Message rule: with a percent above zero it uses the in_progress_percent format with content
	 * and percent; at zero it shows the in-progress text followed by content.
	 */
	private Runnable uiTask = new Runnable() {

		@Override
		public void run() {
			if (content != null) {
				if (percent > 0) {
					setMessage(getContext().getString(
							R.string.in_progress_percent, content, percent));
				} else {
					setMessage(getContext().getString(
							R.string.in_progress)
							+ content);
				}
			}

		}

	};

	public AsyncTaskDialog(Activity activity, String title, String content) {
		super(activity);
		this.mActivity = activity;
		this.content = content;
		setTitle(title);
		setMessage(content);
		setCanceledOnTouchOutside(false);
		// Back-key cancel is allowed here but touches outside the dialog are ignored;
		// AsyncPostDialog turns cancelling off.
		setCancelable(true);
		setOnCancelListener(this);
	}

	/**
	 * Builds the same text as uiTask and passes it to SpeakServiceClient.speakOnce, so each touch
	 * or key release repeats the current progress.
	 */
	private void speakContent() {
		if (content != null) {
			if (percent > 0) {
				SpeakServiceClient.getInstance()
						.speakOnce(
								getContext().getString(
										R.string.in_progress_percent, content,
										percent));
			} else {
				SpeakServiceClient.getInstance()
						.speakOnce(
								getContext().getString(
										R.string.in_progress)
										+ content);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		speakContent();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		userCanceled = true;
		if (progressTask != null && !progressTask.isCancelled()) {
			// cancel(true) may interrupt the background thread; the task is still told through
			// onCanceled even when no ProgressTask was started.
			progressTask.cancel(true);
		}
		if (task != null) {
			task.onCanceled();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		speakContent();
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The dismiss runs on the activity's UI thread, so background threads can call this; any
	 * exception it throws is printed and dropped.
	 */
	public void safeDismiss() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void setContent(String content) {
		this.content = content;
		handler.post(uiTask);
	}

	/**
	 * Callable from any thread: the value is stored and uiTask is posted to the Handler made on
	 * the thread that built the dialog. The percent is never reset, so a later run starts from the
	 * last value.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
		this.handler.post(uiTask);
	}

	public void open(String param, IAsyncTask asyncTask) {
		progressTask = new ProgressTask();
		this.task = asyncTask;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			progressTask.executeOnExecutor(Executors.newCachedThreadPool(),
					param);
		} else {
			progressTask.execute(param);
		}
		show();
		Fusion.syncTTS(getContext().getString(
				R.string.in_progress)
				+ content);
	}

}
