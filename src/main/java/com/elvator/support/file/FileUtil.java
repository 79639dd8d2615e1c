package com.elvator.support.file;

import com.elvator.support.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * The whole file read as UTF-8 text, or null when it cannot be read.
	 */
	public static String getContent(File file) {
		try (InputStream is = new FileInputStream(file)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.e("read " + file + " failed: " + e);
			return null;
		}
	}

	/**
	 * Writes content as UTF-8 to the file at path, replacing what it held. Returns false when the
	 * file cannot be written.
	 */
	public static boolean writeContent(String path, String content) {
		try (OutputStream os = new FileOutputStream(path)) {
			os.write(content.getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			Log.e("write " + path + " failed: " + e);
			return false;
		}
	}
}
