/*
 * Copies one URL to saveDir/fileName on its own thread and leaves the handler thread to react. A
 * response other than HTTP 200 and any I/O failure both end in the single error message.
 */
package com.elvator.common;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载文件到指定目录.
 * Posts to the handler: what 2 with arg1 = percent done (on each change), then what 1 when the
 * file is saved, or what 3 with obj = the error text.
 */
public class DownloadTask extends Thread {

	private final String url;
	private final String saveDir;
	private final String fileName;
	private final Handler handler;

	public DownloadTask(String url, String saveDir, String fileName, Handler handler) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.handler = handler;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// A 404, for example, throws here and reaches the handler as the text "HTTP 404".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length, so no progress messages are sent and
			// only the final one arrives.
			long total = conn.getContentLength();
			File dir = new File(saveDir);
			dir.mkdirs();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(new File(dir, fileName));
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int len;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
					done += len;
					if (total > 0) {
						// 4096 of 8192 bytes gives 50; a repeated percent is not sent again.
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							handler.sendMessage(Message.obtain(handler, 2, percent, 0));
						}
					}
				}
			} finally {
				os.close();
				is.close();
			}
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			// A null message is sent as the text "null".
			handler.sendMessage(Message.obtain(handler, 3, String.valueOf(e.getMessage())));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
