/*
 * Shows a given list of file items, such as search results, with a per-file menu and a
 * multi-select mode driven by a command row at the top. The constructor copies the files and
 * records the current sort setting. fillListView re-sorts only when that setting has changed, then
 * rebuilds the list with multi-select off. In multi-select mode, index 0 of the list model holds
 * selectAllCmd or quitSelectAllCmd, and the click handlers and the toggle all rely on that slot.
 */
package com.elvator.filemanager;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.CommonUtils;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.elvator.filemanager.FileOperate.*;

public class FileListFragment extends SelectableFileListFragment {
    private final List<FileItem> items = new ArrayList<>();
    private final FileType fileType;
    /**
     * The sort setting the items were last ordered by, compared with
     * FileUtils.getClassifySortType() in fillListView.
     */
    private int sortVersion;

    public FileListFragment(CommonListActivity activity, List<FileItem> files, FileType fileType) {
        super(activity);
        this.items.addAll(files);
        this.fileType = fileType;
        this.sortVersion = FileUtils.getClassifySortType();
    }

    @Override
    public boolean removeMissingFiles(List<FileItem> missingFiles) {
        for (FileItem missed : missingFiles) {
            if (!missed.getFile().exists()) {
                items.remove(missed);
            }
        }
        return items.isEmpty();
    }

    @Override
    protected void showFileMenu(FileItem item) {
        // The two menus differ only in their ringtone entries: one offers two per-SIM ringtone
        // actions, the other a single ringtone action.
        FileOperate[] fileOperates = CommonUtils.isDmModel() ?
                new FileOperate[] {RUN, DECOMPRESS, OPEN, OPEN_WITH, OPEN_WITH_DMBOOK, OPEN_WITH_DMNOTE, OPEN_WITH_DMEditor, OCR, EFFECT_THEME, DELETE, COYP, MOVE, PASTE, SEND, COMPRESS, ATTRIBUTE, RENAME, BE_RINGTONE_SIM1, BE_RINGTONE_SIM2, BE_SMS_RINGTONE, OPENDIR, REMOVE_ALLAPP} :
                new FileOperate[] {RUN, DECOMPRESS, OPEN, OPEN_WITH, OPEN_WITH_DMBOOK, OPEN_WITH_DMNOTE, OPEN_WITH_DMEditor, OCR, EFFECT_THEME, DELETE, COYP, MOVE, PASTE, SEND, COMPRESS, ATTRIBUTE, RENAME, BE_RINGTONE, BE_SMS_RINGTONE, OPENDIR, REMOVE_ALLAPP};
        // APK items also get the full item list passed along; other items get only themselves.
        if (item instanceof ApkListItem) {
            mActivity.enter(new FileOperateFragment(mActivity, this, item, items, fileOperates));
        } else {
            mActivity.enter(new FileOperateFragment(mActivity, this, item, fileOperates));
        }
    }

    @Override
    public void fillListView(List<CommonItem> listModel) {
        // Each refill leaves multi-select mode and clears every item's multi-select flag, which is
        // why the command row is not added here.
        multiSelectMode = false;
        if (sortVersion != FileUtils.getClassifySortType()) {
            sortVersion = FileUtils.getClassifySortType();
            Collections.sort(items);
        }
        for (FileItem item : items) {
            item.setMultiSelectMode(multiSelectMode);
        }
        listModel.addAll(items);
    }

    @Override
    public String getPromptText() {
        if (fileType == FileType.AUDIO_MUSIC) {
            return mActivity.getString(R.string.musiclistview);
        } else if (fileType == FileType.BOOK) {
            return mActivity.getString(R.string.booklistview);
        } else if (fileType == FileType.COMPRESSED) {
            return mActivity.getString(R.string.compressionfilelistview);
        } else if (fileType == FileType.PHOTO) {
            return mActivity.getString(R.string.photolistview);
        } else if (fileType == FileType.VIDEO) {
            return mActivity.getString(R.string.videolistview);
        } else if (fileType == FileType.FILE) {
            return mActivity.getString(R.string.searchfilelistview);
        } else if (fileType == FileType.FOLDER) {
            return mActivity.getString(R.string.searchfilelistviews);
        } else if (fileType == FileType.APK) {
            return mActivity.getString(R.string.apklistview);
        } else if(fileType == FileType.RECENTLY_FILE) {
            return mActivity.getString(R.string.recent_file_list_in);
        } else {
            return mActivity.getString(R.string.filemanager_w);
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem cmd) {
        List<CommonItem> listModel = getListModel();
        // The clicked command sets the new state: selectAllCmd selects every file item and
        // quitSelectAllCmd clears them. The row at index 0 then swaps to the opposite command.
        boolean toSelectAll = cmd == selectAllCmd;
        for (CommonItem item : listModel) {
            if (item instanceof FileItem) {
                FileItem fileItem = (FileItem) item;
                fileItem.setSelected(toSelectAll);
            }
        }
        getListModel().set(0, cmd == selectAllCmd ? quitSelectAllCmd : selectAllCmd);
        refreshModel();
    }

    @Override
    public void onDataItemClicked(CommonItem item) {
        if (item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            if (multiSelectMode) {
                boolean isSelected = fileItem.toggleSelected();
                // Deselecting any item puts selectAllCmd back at index 0, because the list is no
                // longer fully selected. The spoken message includes the file name and the updated
                // selected count.
                if (!isSelected) {
                    getListModel().set(0, selectAllCmd);
                }
                refreshModel();
                SpeakServiceClient.getInstance().speakOnce(mActivity.getString(isSelected ? R.string.select_w : R.string.uncheck_w, fileItem.getFileName(), countSelected()));
            } else {
                openItem(fileItem);
            }
        }
    }

    @Override
    public void toggleMultipleSelectEnable() {
        List<CommonItem> listModel = getListModel();
        multiSelectMode = !multiSelectMode;
        for (CommonItem item : listModel) {
            if (item instanceof FileItem) {
                FileItem fileItem = (FileItem) item;
                fileItem.setMultiSelectMode(multiSelectMode);
            }
        }
        // Entering the mode inserts the command row at index 0 and leaving it removes index 0, so
        // the two calls must alternate for the list to stay consistent.
        if (multiSelectMode) {
            listModel.add(0, selectAllCmd);
        } else {
            listModel.remove(0);
        }
        refreshModel();
        SpeakServiceClient.getInstance().speak(mActivity.getString(multiSelectMode ? R.string.switch_to_multi_sel : R.string.exit_multi_select_m));
    }

}
