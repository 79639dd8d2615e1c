/*
 * Adds a multi-selection mode to the shared list fragment for file list screens. Subclasses decide
 * what opening a file does and how multi-select is switched on or off. The multiSelectMode flag
 * they keep decides whether a right fling acts on the focused row or on every selected
 * FileListItem. The two menu items built in the constructor are protected fields that this class
 * creates but never places in a list itself.
 */
package com.elvator.filemanager;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileListFragment extends CommonListFragment {
    /**
     * Both items override the same three flags to return true, so they report themselves as
     * multi-mode, long-clickable and multi-selectable entries.
     */
    protected final MenuItem selectAllItem;
    protected final MenuItem quitSelectAllItem;
    /**
     * Subclasses set this flag. While it is false, getSelectedCount returns 0 and onRightFling
     * ignores selection marks.
     */
    protected boolean multiSelectMode = false;

    public BaseFileListFragment(CommonListActivity activity) {
        super(activity);
        selectAllItem = new MenuItem(R.string.select_all, mActivity.getString(R.string.select_all)) {
            @Override
            public boolean isInMultiMode() {
                return true;
            }

            @Override
            public boolean isLongClickable() {
                return true;
            }

            @Override
            public boolean isMultiSelectable() {
                return true;
            }
        };
        quitSelectAllItem = new MenuItem(R.string.quit_select_all, mActivity.getString(R.string.quit_select_all)) {
            @Override
            public boolean isInMultiMode() {
                return true;
            }

            @Override
            public boolean isLongClickable() {
                return true;
            }

            @Override
            public boolean isMultiSelectable() {
                return true;
            }
        };
    }

    protected abstract void onFileClicked(FileListItem fli);

    public int getSelectedCount() {
        int cnt = 0;
        if (multiSelectMode) {
            // Only FileListItem rows are counted. Other row kinds in the same model, such as menu
            // entries, are skipped.
            for (CommonItem item : getListModel()) {
                if (item instanceof FileListItem && ((FileListItem) item).isSelected()) ++cnt;
            }
        }
        return cnt;
    }

    @Override
    public void onRightFling() {
        if (multiSelectMode) {
            // Gathers every selected file row in list order and then branches on the count. None
            // speaks a warning, one is opened as if clicked, and two or more open an operation
            // screen offering only copy, move, delete and compress.
            List<FileListItem> fileListItems = new ArrayList<>();
            for (CommonItem item : getListModel()) {
                if (item instanceof FileListItem && ((FileListItem) item).isSelected()) {
                    fileListItems.add((FileListItem) item);
                }
            }
            if (fileListItems.isEmpty()) {
                SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.files_not_selected_w));
            } else if (fileListItems.size() == 1) {
                onFileClicked(fileListItems.get(0));
            } else {
                FileOperate[] operates = new FileOperate[]{
                        FileOperate.COYP, FileOperate.MOVE, FileOperate.DELETE, FileOperate.COMPRESS};
                mActivity.enter(new DocumentOperateFragment(mActivity, this, fileListItems, operates));
            }
        } else {
            // Outside multi-select mode the row with list focus is used. A negative position means
            // no row is focused, so a spoken notice is given instead.
            int pos = mActivity.getListView().getSelectedPosition();
            if (pos >= 0) {
                CommonItem item = getListModel().get(pos);
                // A focused row that is not a FileListItem is ignored without any feedback.
                if (item instanceof FileListItem) {
                    onFileClicked((FileListItem) item);
                }
            } else {
                SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.no_selected_items));
            }
        }
    }

    public abstract void toggleMultipleSelectEnable();
}
