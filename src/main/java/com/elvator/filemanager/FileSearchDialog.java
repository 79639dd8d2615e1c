/*
 * Runs a MediaStore query inside a progress dialog to find files by keyword, by category, or by
 * modification within the last week, and opens the matches in a FileListFragment. openSearch
 * creates a fresh dialog on each call, so the task's result list starts empty every time.
 * doInBackground builds the selection, picks the content Uri by file type, checks each row against
 * the file system and sorts the matches. onSuccess or onFail then acts on those results.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elvator.common.SpeakServiceClient;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FileSearchDialog extends AsyncTaskDialog {
    private final CommonListActivity activity;
    private final FileType fileType;
    private final String keyword;

    private final IAsyncTask searchTask = new IAsyncTask() {
        // Filled by doInBackground and read by onSuccess once the search finishes.
        private final List<FileItem> results = new ArrayList<>();

        @SuppressLint("DefaultLocale")
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public Integer doInBackground(AsyncTaskDialog dialog) {
            String[] projection = new String[] {MediaStore.Files.FileColumns.DATA};
            StringBuilder selection = new StringBuilder();
            String orderBy = null;
            String[] selectionArgs = null;
            // A keyword takes priority over the file type: the selection becomes a
            // case-insensitive LIKE on the full path, so the keyword abc matches any path
            // containing abc, Abc or ABC.
            if (!TextUtils.isEmpty(keyword)) {
                selection.append("(lower(").append(MediaStore.Files.FileColumns.DATA).append(") like ?)");
                selectionArgs = new String[] {"%" + keyword.toLowerCase() + "%"};
            } else if (fileType == FileType.RECENTLY_FILE) {
                // The cutoff is midnight at the start of today moved back seven days, so the
                // search covers the previous seven days plus today so far.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[] {MediaStore.Video.Media.DATE_MODIFIED},
                        " " + MediaStore.Video.Media.DATE_MODIFIED + " is not null ", null, null);
                if (cursor != null) {
                    // Only the first non-null DATE_MODIFIED row is inspected. A ten-character
                    // value is taken to be in seconds, and the cutoff is divided by 1000;
                    // otherwise the next block compares in milliseconds.
                    if (cursor.moveToNext()) {
                        String dateModified = cursor.getString(0);
                        if (!TextUtils.isEmpty(dateModified) && dateModified.length() == 10) { // 秒
                            selection.append(MediaStore.Video.Media.DATE_MODIFIED + " > " + calendar.getTimeInMillis() / 1000);
                        }
                    }
                    cursor.close();
                }
                if (selection.length() == 0) { // 如果没有秒的就按毫秒
                    selection.append(MediaStore.Video.Media.DATE_MODIFIED + " > " + calendar.getTimeInMillis());
                }
                // Newest first; this order is kept because the final sort is skipped for recent
                // files.
                orderBy = MediaStore.Video.Media.DATE_MODIFIED + " desc";
            } else if (fileType != null) {
                selection.append(fileType.buildSqlFilter());
            }

            Cursor cursor = null;
            // Audio, photo and video types query their own media tables; any other type, or a null
            // type, queries the general files table.
            if (fileType == FileType.AUDIO_MUSIC) {
                cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection.toString(), selectionArgs, orderBy);
            } else if (fileType == FileType.PHOTO) {
                cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection.toString(), selectionArgs, orderBy);
            } else if(fileType == FileType.VIDEO){
                cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection.toString(), selectionArgs, orderBy);
            } else {
                cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection.toString(), selectionArgs, orderBy);
            }
            if (cursor != null) {
                // For FILE and FOLDER keyword searches the path match is narrowed further: the
                // entry must exist as the matching kind, and its own name, not only a parent
                // folder, must contain the keyword.
                boolean searchFolder = !TextUtils.isEmpty(keyword) && fileType == FileType.FOLDER;
                boolean searchFile = !TextUtils.isEmpty(keyword) && fileType == FileType.FILE;
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    File file = new File(data);
                    if (searchFile || searchFolder) {
                        String lowerCaseName = file.getName().toLowerCase();
                        if (file.isFile() && searchFile || file.isDirectory() && searchFolder) {
                            if (lowerCaseName.contains(keyword.toLowerCase())) {
                                results.add(new FileItem(file));
                            }
                        }
                    } else if (file.isFile() && FileStorage.acceptFile(file)) {
                        // Other rows keep only existing regular files that FileStorage.acceptFile
                        // allows. APK results become ApkListItem, recent results become plain
                        // FileItem, and the rest become FileEntry.
                        FileItem item = fileType == FileType.APK ? new ApkListItem(activity, file)
                                : fileType == FileType.RECENTLY_FILE ? new FileItem(file) : new FileEntry(file);
                        results.add(item);
                    }
                }
                cursor.close();
            }
            if (fileType != FileType.RECENTLY_FILE) {
                Collections.sort(results);
            }
            return results.isEmpty() ? -1 : 200;
        }

        @Override
        public boolean onFail(int returnValue) {
            // With a keyword, the message says no match was found for the type's label. Without
            // one, it says there is none of that type, adding the file word only when the label
            // does not already end with it.
            if (!TextUtils.isEmpty(keyword)) {
                SpeakServiceClient.getInstance().speak(activity.getString(R.string.no_correlation_foun) + fileType.getLabel(activity));
            } else {
                SpeakServiceClient.getInstance().speak(activity.getString(R.string.none) + fileType.getLabel(activity)
                        + (fileType.getLabel(activity).endsWith(activity.getString(R.string.file_1)) ? "" : activity.getString(R.string.file_1)));
            }
            return true;
        }

        @Override
        public boolean onSuccess() {
            activity.enter(new FileListFragment(activity, results, fileType));
            return true;
        }

        @Override
        public void onCanceled() {
        }
    };

    private FileSearchDialog(CommonListActivity activity, FileType fileType, String keyword) {
        super(activity, null, activity.getString(R.string.search));
        this.activity = activity;
        this.fileType = fileType;
        this.keyword = keyword;
    }

    public static void openSearch(CommonListActivity activity, FileType fileType, String keyword) {
        FileSearchDialog searchDialog = new FileSearchDialog(activity, fileType, keyword);
        searchDialog.open("", searchDialog.searchTask);
    }

    public static void openSearch(CommonListActivity activity, FileType fileType) {
        openSearch(activity, fileType, null);
    }

}
