package com.elvator.support.app;

/**
 * The work an AsyncTaskDialog runs and what it says afterwards.
 */
public interface IAsyncTask {
	/**
	 * Runs off the UI thread; 200 means success, any other value is passed to onFail.
	 */
	Integer doInBackground(AsyncTaskDialog dialog);

	/**
	 * Returns true when it gave its own feedback, so the dialog says nothing.
	 */
	boolean onSuccess();

	boolean onFail(int statusCode);

	void onCanceled();
}
