/*
 * Lets the user pick a writable directory and returns it to the caller. The first level lists the
 * storage roots from ImeInfoProvider. Each deeper level lists visible, writable subdirectories and
 * is pushed with enter. Choosing the select item puts the directory's absolute path in
 * "FilePathName", sets RESULT_OK and finishes.
 */
package com.elvator.notepad;

import android.content.Intent;
import android.os.Bundle;

import ime.storage.info.ImeInfoProvider;

import com.elvator.common.CommonItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectorySelector extends CommonListActivity {

    /**
     * Returns null when listing fails. The filter admits only directories, so the
     * directory-before-file branches never decide, and the order is by name. String.compareTo is
     * case-sensitive, so "Zed" sorts before "apple".
     */
    private List<File> list(File path) {
        if (path.listFiles(filter) == null)
            return null;
        // Arrays.asList gives a fixed-size list over the array, which Collections.sort can still
        // reorder in place.
        List<File> list = Arrays.asList(path.listFiles(filter));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() && b.isFile())
                    return -1;
                else if (a.isFile() && b.isDirectory())
                    return 1;
                else
                    return a.getName().compareTo(b.getName());
            }
        });
        return list;
    }

    public class SDCardLevel extends CommonListFragment {

        final String[] sdcards;

        public SDCardLevel(CommonListActivity activity, String[] sdcards) {
            super(activity);
            this.sdcards = sdcards;
        }

        @Override
        public void fillListView(List<CommonItem> lstItem) {
            // Only roots that pass the check use up a number, so labels have no gaps. If the
            // second of three paths is skipped, the others show as card 1 and card 2.
            int cnt = 1;
            for (String path : sdcards) {
                final File file = new File(path);
                // A root is skipped if it is missing, reports zero total space, or is not
                // writable.
                if (!file.exists() || file.getTotalSpace() <= 0 || !file.canWrite())
                    continue;
                lstItem.add(new CommandListItem(DirectorySelector.this.getString(R.string.memory_card) + cnt, commandListItem -> DirectorySelector.this.enter(new FileExploreLevel(this.mActivity, file))));
                cnt++;
            }
        }

        @Override
        public String getHelpText() {
            return super.getHelpText();
        }

        @Override
        public String getPromptText() {
            return DirectorySelector.this.getString(R.string.please_select_an_ex);
        }
    }

    public class FileExploreLevel extends CommonListFragment {
        final File dir;

        public FileExploreLevel(CommonListActivity activity, File dir) {
            super(activity);
            this.dir = dir;
        }

        @Override
        public void fillListView(List<CommonItem> lstItem) {
            List<File> files = list(dir);
            // The select item is always first, even when the directory has no writable
            // subdirectories or listing failed.
            lstItem.add(new CommandListItem(DirectorySelector.this.getString(R.string.select_this_directo), item -> {
                Intent result = new Intent();
                result.putExtra("FilePathName", dir.getAbsolutePath());
                DirectorySelector.this.setResult(RESULT_OK, result);
                DirectorySelector.this.finish();
            }));
            if (!Fusion.isEmpty(files)) {
                for (int i = 0; i < files.size(); i++) {
                    final File file = files.get(i);
                    // Each subdirectory opens a new level for that directory, so the user can keep
                    // going deeper.
                    lstItem.add(new CommandListItem(file.getName(), commandListItem -> DirectorySelector.this.enter(new FileExploreLevel(this.mActivity, file))));
                }
            }
        }

        @Override
        public String getPromptText() {
            return DirectorySelector.this.getString(R.string.current_directory) + dir.getName();
        }
    }

    /**
     * Builds the child path and rejects hidden entries, which on Android are names starting with a
     * dot, as well as non-directories and unwritable ones.
     */
    private final FilenameFilter filter = new FilenameFilter() {

        @Override
        public boolean accept(File path, String file) {
            File temp = new File(path.getAbsolutePath() + File.separator + file);
            return (!temp.isHidden() && temp.isDirectory() && temp.canWrite());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnterString = getString(R.string.select_directory_in);
        String[] sdcards = ImeInfoProvider.getStoragePaths(this, false);
        // The storage roots are read once here; later levels are built from the File the user
        // chose.
        enter(new SDCardLevel(this, sdcards));
    }
}
