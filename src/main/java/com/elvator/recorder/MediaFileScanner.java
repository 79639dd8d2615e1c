/*
 * Hands files to the system media scanner from a started service. onCreate opens a
 * MediaScannerConnection. Each start command names a path in its path extra: a file is scanned
 * directly, while a directory is walked recursively on a new thread. pendingPaths is shared
 * between request handling and the connection callback and is guarded by its own lock.
 */
package com.elvator.recorder;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFileScanner extends Service implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection = null;
    /**
     * Guarded by synchronizing on itself, since both the connection callback and request handling
     * touch it.
     */
    private final List<String> pendingPaths = new ArrayList<String>();

    private void scanFile(String filePath) {
        // connect() is asynchronous, so a request that arrives before the connection is up is
        // queued and sent from onMediaScannerConnected.
        synchronized (pendingPaths) {
            if (connection == null || !connection.isConnected()) {
                pendingPaths.add(filePath);
                return;
            }
        }
        File file = new File(filePath);
        // This check comes after the connection test, so a queued path is checked again when
        // replayed; one that is no longer a regular file is dropped.
        if (!file.isFile()) {
            return;
        }
        // A null MIME type leaves the scanner to infer the type.
        connection.scanFile(filePath, null);
    }

    private void scanDirectoryInBackground(final String directory) {
        // Each directory request gets its own thread, so several walks may run at once.
        new Thread() {
            @Override
            public void run() {
                scanDirectory(directory);
            }
        }.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connection = new MediaScannerConnection(this, this);
        connection.connect();
    }

    @Override
    public void onDestroy() {
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String path = intent.getStringExtra("path");
            if (path != null) {
                File file = new File(path);
                if (file.isDirectory()) {
                    scanDirectoryInBackground(path);
                } else if (file.isFile()) {
                    scanFile(path);
                }
            }
        }
        // Returns the superclass's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void scanDirectory(String directory) {
        // Directory walks need a live connection and are not queued; a request made before the
        // connection is up returns without scanning.
        if (connection == null || !connection.isConnected()) {
            return;
        }
        File file = new File(directory);
        if (!file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        // Recurses into every subdirectory; listFiles returns null for an unreadable one, which is
        // then skipped.
        for (File entry : files) {
            if (entry.isDirectory()) {
                scanDirectory(entry.getAbsolutePath());
            } else {
                connection.scanFile(entry.getAbsolutePath(), null);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public void onMediaScannerConnected() {
        List<String> paths;
        synchronized (pendingPaths) {
            // The queue is copied and cleared under the lock, then replayed outside it, so the
            // lock is not held while scanning.
            paths = new ArrayList<String>(pendingPaths);
            pendingPaths.clear();
        }
        for (String path : paths) {
            scanFile(path);
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
