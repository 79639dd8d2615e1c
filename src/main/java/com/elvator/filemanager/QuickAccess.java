/*
 * Defines shortcut collections of files on primary external storage. Each has a label, an optional
 * FileType filter and folders relative to the storage root. countItems counts the matching direct
 * children of those folders for a menu entry, and listItems returns them as sorted FileItems. Both
 * apply FileStorage.fileFilter first and then, when fileType is set, keep only files of that type.
 */
package com.elvator.filemanager;

import android.os.Environment;
import android.os.Handler;

import com.elvator.common.MenuItem;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum QuickAccess {
    PHOTO(R.string.photo, FileType.PHOTO, "DCIM/Camera"),
    /**
     * Starts with no folders; countItems fills them in, one of them from a string resource, so
     * listItems on this constant returns nothing until countItems has run once.
     */
    SCREENSHORTS(R.string.screenshots, FileType.PHOTO),
    SCREENRECODES(R.string.screenrecords, FileType.VIDEO, "Pictures/Screenshots", "DCIM/ScreenRecorder", "Movies"),
    /**
     * A null type keeps everything the storage filter accepts, subfolders included.
     */
    BLUETOOTH(R.string.bluetooth_recv, null, "bluetooth")
    ;

    private final int labelRes;
    private final FileType fileType;
    /**
     * Not final: countItems overwrites it for SCREENSHORTS, and the change persists on the shared
     * enum constant.
     */
    private String[] relativeDirs;
    QuickAccess(int labelRes, FileType type, String... relativeDirs){
        this.labelRes = labelRes;
        this.fileType = type;
        this.relativeDirs = relativeDirs;
    }

    public MenuItem countItems(CommonListActivity activity, Handler uiHandler){
        File root = Environment.getExternalStorageDirectory();
        int count = 0;

        if (this == SCREENSHORTS) {
            relativeDirs = new String[]{"Pictures/Screenshots", "DCIM/Screenshots",
                    activity.getString(R.string.elvator_screenshot)};
        }

        // Only direct children are counted; with a type set, subfolders never match because
        // fromFile reports them as FOLDER.
        for (int i = 0; i < relativeDirs.length; i++) {
            File file = new File(root, relativeDirs[i]);
            if (!file.exists()){
                continue;
            }

            File[] children = file.listFiles(f -> {
                if (FileStorage.fileFilter.accept(f)) {
                    if (fileType != null) {
                        return FileType.fromFile(f) == fileType;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            });

            if (children != null) {
                count += children.length;
            }
        }
        // For example, two folders with 3 and 5 matching files give a count of 8 in the num_items
        // text.
        return new MenuItem(ordinal(), activity.getString(labelRes), activity.getString(R.string.num_items, count));
    }

    public List<FileItem> listItems(){
        List<FileItem>  result = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        for (int i = 0; i < relativeDirs.length; i++) {
            File file = new File(root, relativeDirs[i]);
            if (!file.exists()){
                continue;
            }

            File[] children = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (FileStorage.fileFilter.accept(f)) {
                        if (fileType != null) {
                            return FileType.fromFile(f) == fileType;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            });

            if (children != null){
                for (File sf : children){
                    result.add(new FileItem(sf));
                }
            }
        }
        // Sorted by FileItem's natural order across all folders together, not folder by folder.
        Collections.sort(result);
        return result;
    }
}
