package com.elvator.support;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class SecretUtil {

	/**
	 * Signs the form fields of a request: the fields sorted by name as "name=value&...", followed by
	 * the package name of the app, hashed with MD5 (lower case). The server computes the same value
	 * from the fields it receives.
	 */
	public static String getSecrectKey(Context context, Map<String, String> headers) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(headers).entrySet()) {
			if ("secret_key".equals(entry.getKey())) {
				continue;
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		sb.append(context.getPackageName());
		return Md5.md5(sb.toString()).toLowerCase();
	}
}
