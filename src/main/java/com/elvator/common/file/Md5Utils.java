/*
 * Computes a file's MD5 digest by streaming it in 1 KB reads, and formats the 16-byte result as 32
 * lowercase hex characters; on any failure it prints a line and returns null.
 */
package com.elvator.common.file;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
	private static final char[] HEX_CHARS = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking before the shift keeps negative bytes in range, so 0xFF gives "ff", high
			// nibble first.
			sb.append(HEX_CHARS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_CHARS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String fileMd5(String fileName) {
		try {
			byte[] buffer = new byte[1024];
			int i = 0;
			try (InputStream is = new FileInputStream(fileName)) {
				MessageDigest sbMd5 = MessageDigest.getInstance("MD5");
				while ((i = is.read(buffer)) > 0) {
					sbMd5.update(buffer, 0, i);
				}
				return toHex(sbMd5.digest());
			}
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
	}
}
