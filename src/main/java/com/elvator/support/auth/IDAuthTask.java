package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * What runs after a cloud sign-in (NewDAuth.loginCloud).
 */
public interface IDAuthTask {
	/**
	 * Runs off the UI thread once signed in, with the new token; 200 means success.
	 */
	int runAfter(Context context, AsyncTaskDialog dialog, String token);

	/**
	 * Runs on the UI thread with runAfter's status (or the sign-in's failure status) and the token
	 * on success, else a message to speak.
	 */
	void postTask(Context context, int status, String message);
}
