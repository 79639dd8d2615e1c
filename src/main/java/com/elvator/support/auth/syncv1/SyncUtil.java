package com.elvator.support.auth.syncv1;

import android.content.Context;

import java.io.File;

public class SyncUtil {

	/**
	 * A work folder of that name in the cache, created when missing.
	 */
	public static File syncDir(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		dir.mkdirs();
		return dir;
	}
}
