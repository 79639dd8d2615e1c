/*
 * Extracts zip archives into a directory and packs files or directory trees into a new archive.
 * unzipFile resolves each entry against a canonical base path and rejects, through isInside, any
 * entry that would land outside it before anything is written. zipFiles opens one ZipOutputStream
 * and hands each source to the recursive zipFile, which writes only file entries with slash-joined
 * relative names.
 */
package com.elvator.tools.tasks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final int BUFFER_SIZE = 8192;

	public static void unzipFile(File file, String desDirectory) throws Exception {
		ZipFile zipFile = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File desDir = new File(desDirectory);
			if (!desDir.exists()) {
				desDir.mkdirs();
			}

			// The trailing separator makes the prefix test exact: base "/out/" accepts "/out/a"
			// but rejects a sibling path such as "/out2/a".
			String basePath = new File(desDirectory + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}

			zipFile = new ZipFile(file);
			for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String unzipFilePath = desDirectory + File.separator + entry.getName();
				File unzipFile = new File(unzipFilePath);
				// The check runs before any directory or file is created for this entry, so an
				// entry like "../x" throws before it writes anything, although entries already
				// extracted stay in place.
				if (!isInside(unzipFile, basePath)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					unzipFile.mkdirs();
					continue;
				}
				if(!unzipFile.exists()){
					File parentFile = unzipFile.getParentFile();
					if(!parentFile.exists()){
						parentFile.mkdirs();
					}
					unzipFile.createNewFile();
				}
				in = zipFile.getInputStream(entry);
				// Each entry gets fresh streams, and opening the output overwrites any existing
				// file at that path.
				out = new FileOutputStream(unzipFile);

				int bytesRead;  
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((bytesRead = in.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
				in.close();
				out.close();
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (zipFile != null) {
				zipFile.close();
			}
		}


	}

	private static boolean isInside(File target, String basePath) throws IOException {
		String targetPath = target.getCanonicalPath();
		// The second test accepts the base directory itself, whose canonical form has no trailing
		// separator; for example, an entry "./" resolves to "/out".
		return targetPath.startsWith(basePath)
				|| (targetPath + File.separator).equals(basePath);
	}

	private static void zipFile(File file, ZipOutputStream zipOutput,
			String path) throws IOException {
		File[] files = null;

		// Top-level calls pass "", so names have no leading separator, e.g. dir "d" holding "a.txt"
		// gives entry "d/a.txt".
		String realpath = path.isEmpty() ? file.getName() : path + "/" + file.getName();
		// Directories get no entry of their own, so an empty directory adds nothing to the
		// archive.
		if (file.isDirectory()) {
			files = file.listFiles();
			for (File ch : files) {
				zipFile(ch, zipOutput, realpath);
			}
		} else {
			BufferedInputStream input = null;
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				input = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

				zipOutput.putNextEntry(new ZipEntry(realpath));
				int temp = 0;
				while ((temp = input.read(buffer)) != -1) {
					zipOutput.write(buffer, 0, temp);
				}
				zipOutput.flush();
				zipOutput.closeEntry();
			} finally {
				if (input != null) {
					input.close();
				}
			}
		}
	}

	/**
	 * Each source is stored under its own name at the archive root, so two sources both named
	 * x.txt make ZipOutputStream reject the second entry as a duplicate. Closing the stream in
	 * finally writes the archive's central directory.
	 */
	public static void zipFiles(Collection<File> srcFiles, File descZipFile) throws IOException {
		ZipOutputStream output = null;
		try {
			output = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(descZipFile), BUFFER_SIZE));
			for (File file : srcFiles) {
				zipFile(file, output, "");
			}
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

}
