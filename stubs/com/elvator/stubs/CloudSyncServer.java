/*
 * Stand-in for the maker's cloud sync server behind support.auth.syncv1.Sync, which can't be had
 * here: a small working replacement that keeps each uploaded backup as a numbered zip in a local
 * folder, one sub-folder per sync type, lists them and hands one back on restore. Like the server
 * it answers in HTTP status codes and refuses a request without a sign-in token (401). The folder
 * is the system property elvator.sync.dir, else cloud_sync in the app's data folder.
 */
package com.elvator.stubs;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CloudSyncServer {

	public static class Backup {
		public final int id;
		public final long time;
		public final long size;

		Backup(int id, long time, long size) {
			this.id = id;
			this.time = time;
			this.size = size;
		}
	}

	private static File typeDir(Context context, String type) {
		String root = System.getProperty("elvator.sync.dir");
		File dir = new File(root != null ? new File(root) : new File(context.getFilesDir().getParentFile(), "cloud_sync"), type);
		dir.mkdirs();
		return dir;
	}

	private static boolean signedIn(String token) {
		return token != null && token.length() > 0;
	}

	public static synchronized int upload(Context context, String token, String type, File zip) {
		if (!signedIn(token)) {
			return HttpURLConnection.HTTP_UNAUTHORIZED;
		}
		File dir = typeDir(context, type);
		int id = 1;
		for (Backup b : list(context, token, type)) {
			id = Math.max(id, b.id + 1);
		}
		try {
			Files.copy(zip.toPath(), new File(dir, id + ".zip").toPath());
			return HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	/**
	 * Newest first; null without a token.
	 */
	public static synchronized List<Backup> list(Context context, String token, String type) {
		if (!signedIn(token)) {
			return null;
		}
		List<Backup> list = new ArrayList<>();
		File[] files = typeDir(context, type).listFiles((d, name) -> name.matches("\\d+\\.zip"));
		if (files != null) {
			for (File f : files) {
				list.add(new Backup(Integer.parseInt(f.getName().replace(".zip", "")), f.lastModified(), f.length()));
			}
		}
		list.sort((a, b) -> b.id - a.id);
		return list;
	}

	public static synchronized int download(Context context, String token, String type, int id, File target) {
		if (!signedIn(token)) {
			return HttpURLConnection.HTTP_UNAUTHORIZED;
		}
		File f = new File(typeDir(context, type), id + ".zip");
		if (!f.isFile()) {
			return HttpURLConnection.HTTP_NOT_FOUND;
		}
		try {
			Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}
}
