/*
 * Base for file list screens that let the user pick several files at once. It owns the
 * multi-select flag and the two command rows that select or clear everything, counts and collects
 * the selected items, and routes them to a FileOperateFragment. Subclasses supply the single-file
 * menu and the toggle that switches the mode.
 */
package com.elvator.filemanager;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableFileListFragment extends CommonListFragment {
    protected boolean multiSelectMode = false;
    /**
     * Field initializers run after super(activity) returns, so building these rows depends on
     * mActivity already being set by then.
     */
    protected final MenuItem selectAllCmd = new MenuItem(R.string.select_all, mActivity.getString(R.string.select_all)) {
        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }
    };
    protected final MenuItem quitSelectAllCmd = new MenuItem(R.string.quit_select_all, mActivity.getString(R.string.quit_select_all)) {
        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }
    };

    public SelectableFileListFragment(CommonListActivity activity) {
        super(activity);
    }

    public int countSelected() {
        int count = 0;
        // Outside multi-select mode the count is 0, even if some items still carry a selected
        // flag.
        if (multiSelectMode) {
            List<CommonItem> listModel = getListModel();
            for (CommonItem item : listModel) {
                if (item instanceof FileItem && ((FileItem) item).isSelected()) {
                    count += 1;
                }
            }
        }
        return count;
    }

    protected abstract void showFileMenu(FileItem item);

    public abstract void toggleMultipleSelectEnable();

    protected boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    public void openSelected() {
        List<FileItem> selectedFileItems = new ArrayList<>();
        List<CommonItem> listModel = getListModel();
        for (CommonItem item : listModel) {
            if (item instanceof FileItem) {
                FileItem fileItem = (FileItem) item;
                if (fileItem.isSelected()) {
                    selectedFileItems.add(fileItem);
                }
            }
        }
        // When nothing is selected, that is announced. One selected file gets the full single-file
        // menu, and two or more get only copy, move, delete and compress.
        if (selectedFileItems.isEmpty()) {
            SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.files_not_selected_w));
        } else if (selectedFileItems.size() == 1) {
            FileItem selected = selectedFileItems.get(0);
            showFileMenu(selected);
        } else {
            FileOperate[] defaultOperates = new FileOperate[] {FileOperate.COYP, FileOperate.MOVE, FileOperate.DELETE, FileOperate.COMPRESS};
            mActivity.enter(new FileOperateFragment(mActivity, this, selectedFileItems, defaultOperates));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 19 is the one openItem uses when decompressing, so the list is reworked and
        // redrawn only after a successful decompress.
        if (resultCode == Activity.RESULT_OK && requestCode == 19) {
            doSomethingWithItemList();
            mActivity.getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onRightFling() {
        // A right fling only enters multi-select mode and does nothing when the mode is already
        // on.
        if (!multiSelectMode) {
            toggleMultipleSelectEnable();
        }
    }

    protected void openItem(FileItem fileItem) {
        // Compressed files are extracted into the current folder instead of being opened.
        if (fileItem.getFileType() == FileType.COMPRESSED) {
            FileOperateFragment.decompressInCurrentDir(mActivity, fileItem, 19);
        } else {
            FileOperateFragment.openFile(mActivity, fileItem);
        }
    }

    /**
     * 移除丢失的文件，返回true表示所有文件都已丢失
     */
    public boolean removeMissingFiles(List<FileItem> missingFiles) {
        // By default the list is kept and reported as not empty; FileListFragment overrides this.
        return false;
    }

}
