/*
 * Stand-in for the runtime-permission library com.xcheng.permission (not served): one request for
 * permissions. The permissions already granted are not asked for again; when all are granted the
 * callback runs at once, otherwise a headless fragment asks the platform for the rest and hands
 * the user's answer to the callback.
 */
package com.xcheng.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest {
	private static final String FRAGMENT_TAG = "com.xcheng.permission.request:";

	private final Activity activity;
	private final String[] permissions;
	private final int requestCode;
	private final PermissionCallback callback;

	PermissionRequest(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.callback = callback;
	}

	void execute() {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (!PermissionManager.hasPermission(activity, permission)) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			callback.onAllowed();
			return;
		}
		RequestFragment fragment = new RequestFragment();
		fragment.request = this;
		fragment.missing = missing.toArray(new String[0]);
		activity.getFragmentManager().beginTransaction()
				.add(fragment, FRAGMENT_TAG + requestCode)
				.commitAllowingStateLoss();
	}

	/** The platform's answer; a permission it does not report as granted counts as refused. */
	void onResult(String[] missing, String[] answered, int[] grantResults) {
		List<String> granted = new ArrayList<String>();
		for (int i = 0; i < answered.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(answered[i]);
			}
		}
		List<String> denied = new ArrayList<String>();
		for (String permission : missing) {
			if (!granted.contains(permission)) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			callback.onAllowed();
		} else {
			callback.onRefused(new DeniedPermissions(denied));
		}
	}

	public static class PermissionRequestBuilder {
		private final Activity activity;
		private final List<String> permissions = new ArrayList<String>();

		PermissionRequestBuilder(Activity activity) {
			this.activity = activity;
		}

		public PermissionRequestBuilder permissions(String... permissions) {
			this.permissions.addAll(Arrays.asList(permissions));
			return this;
		}

		public void request(int requestCode, PermissionCallback callback) {
			new PermissionRequest(activity, permissions.toArray(new String[0]), requestCode, callback).execute();
		}
	}

	/** Asks the platform once, when added, and removes itself when the answer has come. */
	public static class RequestFragment extends Fragment {
		PermissionRequest request;
		String[] missing;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (request == null) {
				// re-created by the system after the asking activity went away: nobody waits for it
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			requestPermissions(missing, request.requestCode);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (request != null && requestCode == request.requestCode) {
				PermissionRequest pending = request;
				request = null;
				pending.onResult(missing, permissions, grantResults);
			}
		}
	}
}
