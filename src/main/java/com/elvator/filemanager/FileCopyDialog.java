/*
 * Copies one file into a fixed dot-folder on external storage while a progress dialog is shown,
 * then hands the copy to a callback. openCopy builds the dialog, and the constructor derives the
 * destination from the source file's name. The dialog then runs copyTask: doInBackground streams
 * the bytes and reports the percentage, and onSuccess passes the destination file to the
 * CopyCallback.
 */
package com.elvator.filemanager;

import android.app.Activity;
import android.os.Environment;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.IAsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopyDialog extends AsyncTaskDialog {
    private final File sourceFile;
    private final File destFile;
    private final CopyCallback callback;
    private final IAsyncTask copyTask = new DefaultAsyncTask() {
        @Override
        public Integer doInBackground(AsyncTaskDialog dialog) {
            int result = -1;
            FileInputStream src = null;
            FileOutputStream dst = null;
            try {
                src = new FileInputStream(sourceFile);
                File dir = destFile.getParentFile();
                // The whole destination folder is deleted first, so only the newest copy is kept
                // there; the folder is then recreated before the output stream is opened.
                if (dir.exists()) {
                    FileUtils.deletePath(getContext(), dir);
                }
                dir.mkdirs();
                dst = new FileOutputStream(destFile);
                long total = sourceFile.length();
                int bufferSize = 1024;//缓冲区
                byte[] bufTmp = new byte[bufferSize];
                long readSum = 0;
                int readLen;
                while ((readLen = src.read(bufTmp)) != -1) {
                    dst.write(bufTmp, 0, readLen);
                    readSum += readLen;
                    // Progress is the bytes read so far over the file length, so 256 of 1024 bytes
                    // gives 25. An empty file never enters the loop, so its zero length is never
                    // used as a divisor.
                    int percent = (int) (readSum * 100 / total);
                    setPercent(percent);
                }
                dst.flush();//将缓存区内数据写回到文件
                src.close();
                dst.close();
                // Reached only after a finished copy; if anything above throws, the result stays
                // -1.
                result = 200;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The streams are closed again here so that they are released when an exception
                // skipped the closes above; closing an already closed stream has no effect.
                closeQuietly(src);
                closeQuietly(dst);
            }
            return result;
        }

        @Override
        public boolean onSuccess() {
            callback.onSuccess(destFile);
            return true;
        }
    };

    public FileCopyDialog(Activity context, File uri, CopyCallback callback) {
        super(context, null, context.getString(R.string.action));
        this.sourceFile = uri;
        this.callback = callback;
        destFile = new File(Environment.getExternalStorageDirectory(), ".dmfilemanager/" + sourceFile.getName());
    }

    public static void openCopy(Activity context, File file, CopyCallback callback) {
        FileCopyDialog removeDialog = new FileCopyDialog(context, file, callback);
        removeDialog.open("", removeDialog.copyTask);
    }

    public interface CopyCallback {
        void onSuccess(File file);
    }

    private static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
