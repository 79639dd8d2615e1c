/*
 * Stand-in for the runtime-permission library com.xcheng.permission (not served): the result
 * callback of PermissionRequest.PermissionRequestBuilder.request.
 */
package com.xcheng.permission;

public interface PermissionCallback {
	/** Every permission asked for is granted. */
	void onAllowed();

	/** At least one permission asked for was refused. */
	void onRefused(DeniedPermissions deniedPermissions);
}
