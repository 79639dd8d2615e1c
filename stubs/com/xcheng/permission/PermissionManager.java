/*
 * Stand-in for the runtime-permission library com.xcheng.permission (not served): a small working
 * replacement over the platform's permission calls (Context.checkSelfPermission and
 * Activity/Fragment.requestPermissions). with(activity).permissions(...).request(code, callback)
 * asks for the permissions not yet granted and calls the callback with the user's answer.
 */
package com.xcheng.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionManager {

	public static PermissionRequest.PermissionRequestBuilder with(Activity activity) {
		return new PermissionRequest.PermissionRequestBuilder(activity);
	}

	/** Whether the app holds the permission (always before runtime permissions, Android 6). */
	public static boolean hasPermission(Context context, String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
