package com.elvator.support;

import java.security.MessageDigest;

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
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
