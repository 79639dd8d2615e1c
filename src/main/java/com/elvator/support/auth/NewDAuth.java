package com.elvator.support.auth;

import android.app.Activity;

import com.elvator.stubs.CloudSignIn;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.net.HttpURLConnection;

/**
 * Cloud sign-in: keeps the token of the signed-in account for the cloud services (sync, cloud
 * clipboard).
 */
public class NewDAuth {
	private static final NewDAuth INSTANCE = new NewDAuth();

	private String authToken;

	public static NewDAuth getInstance() {
		return INSTANCE;
	}

	public static boolean isLogin() {
		return !Fusion.isEmpty(INSTANCE.getAuthToken());
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String token) {
		authToken = token;
	}

	/**
	 * Signs in for packageName with the sign-in service, keeps the token, then runs the task's
	 * runAfter in the background and its postTask with the result.
	 */
	public void loginCloud(final Activity activity, final String packageName, final IDAuthTask task) {
		final String title = activity.getString(R.string.login);
		AsyncTaskDialog.open(activity, null, title, new DefaultAsyncTask() {
			private int status;

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				String token = CloudSignIn.signIn(activity, packageName);
				if (Fusion.isEmpty(token)) {
					return status = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				setAuthToken(token);
				return status = task.runAfter(activity, dialog, token);
			}

			@Override
			public boolean onSuccess() {
				task.postTask(activity, status, getAuthToken());
				return true;
			}

			@Override
			public boolean onFail(int statusCode) {
				task.postTask(activity, statusCode, title + activity.getString(R.string.failed));
				return true;
			}
		});
	}
}
