package com.elvator.support;

import com.elvator.common.file.Md5Utils;

import java.security.MessageDigest;
import java.util.Locale;

public class Md5 {

	/**
	 * The MD5 of the UTF-8 bytes of text as 32 upper-case hex digits (callers lower-case it for the
	 * server), or null when text is null.
	 */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return Md5Utils.toHex(digest).toUpperCase(Locale.ENGLISH);
		} catch (Exception e) {
			return null;
		}
	}
}
