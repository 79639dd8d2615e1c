/*
 * Stand-in for the maker's cloud sign-in service (the account server behind NewDAuth.loginCloud),
 * which can't be had here: the user of this device is taken as signed in and each sign-in is given
 * a new token. Nothing checks a password; the code's own checks (no token, no sync) stay.
 */
package com.elvator.stubs;

import android.content.Context;

import java.util.UUID;

public class CloudSignIn {

	public static String signIn(Context context, String packageName) {
		return "signin-" + packageName + "-" + UUID.randomUUID();
	}
}
