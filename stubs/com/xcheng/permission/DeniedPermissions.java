/*
 * Stand-in for the runtime-permission library com.xcheng.permission (not served): the
 * permissions the user refused, handed to PermissionCallback.onRefused.
 */
package com.xcheng.permission;

import java.util.List;

public class DeniedPermissions {
	private final List<String> permissions;

	public DeniedPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
}
