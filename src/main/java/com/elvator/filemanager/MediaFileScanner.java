/*
 * Keeps the device media index in step with file changes. Static helpers start this IntentService
 * with a JSON list of absolute paths. Each request is handled on the service's worker thread once
 * the MediaScannerConnection opened in onCreate is connected. Existing paths are scanned together
 * with everything beneath them. Missing paths have their own rows and their descendants' rows
 * deleted from the external Files table. Manual requests are counted in a static counter read by
 * isManualScanRunning, and each one speaks a completion message.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeakServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaFileScanner extends IntentService implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    // Manual requests started but not yet handled.
    private static final AtomicInteger pendingManualScans = new AtomicInteger();

    public MediaFileScanner() {
        super("MediaFileScanner");
    }
	
	/**
	 * Depth-first: a folder is submitted before its children; a folder whose listFiles returns
	 * null is scanned itself but not entered.
	 */
	private void scanRecursively(File file){
		if (file.exists()){
			connection.scanFile(file.getAbsolutePath(), null);
			if (file.isDirectory()){
				File[] children = file.listFiles();
				if (children != null){
					for (File child : children){
						scanRecursively(child);
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
	    super.onCreate();
		// The connection is opened once per service lifetime and closed in onDestroy;
		// onHandleIntent waits until it reports connected.
		connection = new MediaScannerConnection(this, this);
		connection.connect();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    connection.disconnect();
	    // Also cleared here, so no manual scan stays reported once the service stops.
	    pendingManualScans.set(0);
	}

	@Override
	public void onMediaScannerConnected() {
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

	}

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        String pathsJson = intent.getStringExtra("paths");
        boolean manual = intent.getBooleanExtra("manual", false);

        List<String> paths =  JSON.parseArray(pathsJson, String.class);

        //等待连接建立。
        while (!connection.isConnected()){
            // Polls every 20 ms with no time limit; an interrupt is swallowed and the wait goes
            // on.
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
            }
        }

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                scanRecursively(file);
            } else {
                // A path that no longer exists, such as a moved-away source, has its row removed
                // by exact _data match, and a vanished folder the rows beneath it too.
                getContentResolver().delete(
                        MediaStore.Files.getContentUri("external"),
                        "_data=?", new String[]{path}
                );
                getContentResolver().delete(
                        MediaStore.Files.getContentUri("external"),
                        "_data like ?", new String[]{path + "/%"}
                );
            }
        }

        if (manual) {
            // Decrements but never below zero, because onDestroy may already have reset the count.
            pendingManualScans.updateAndGet(n -> n > 0 ? n - 1 : 0);
            SpeakServiceClient.getInstance().speak(getString(R.string.scan_successful));
        }
    }

    public static boolean isManualScanRunning(){
	    return pendingManualScans.get() > 0;
    }

	public static final void scanFiles(Context context, File ... files){
		scanFilesManual(context, false, files);
	}
	
	/**
	 * The counter rises before startService, so isManualScanRunning is true as soon as this
	 * returns; a null or empty file list starts nothing and changes no count.
	 */
	public static final void scanFilesManual(Context context, boolean manual, File ... files){
		if (files == null || files.length == 0){
			return;
		}

		List<String> paths = new ArrayList<>();
		for (File file : files){
			paths.add(file.getAbsolutePath());
		}

		Intent intent = new Intent(context, MediaFileScanner.class);
		intent.putExtra("paths", JSON.toJSONString(paths));

		if (manual){
		    pendingManualScans.incrementAndGet();
		    intent.putExtra("manual", true);
        }

		context.startService(intent);
	}

	/**
	 * Sends a list the same way scanFiles sends varargs; these requests are never marked manual.
	 */
	public static final void scanFileList(Context context, List<File> files){
		if (files == null || files.size() == 0){
			return;
		}

		List<String> paths = new ArrayList<>();
		for (File file : files){
			paths.add(file.getAbsolutePath());
		}

		Intent intent = new Intent(context, MediaFileScanner.class);
		intent.putExtra("paths", JSON.toJSONString(paths));
		context.startService(intent);
	}
}
