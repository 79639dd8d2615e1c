/*
 * Lets the user choose whether a search for the given keyword looks for files or for directories.
 * After the choice, it closes itself and opens the search dialog with that type and keyword.
 */
package com.elvator.filemanager;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class SearchModeFragment extends CommonListFragment {
    final FileManagerActivity.SearchInputHandler parent;
    final String keyword;

    SearchModeFragment(final FileManagerActivity.SearchInputHandler parent, final CommonListActivity activity, final String keyword) {
        super(activity);
        this.parent = parent;
        this.keyword = keyword;
    }

    @Override
    public void fillListView(final List<CommonItem> listModel) {
        listModel.add(new MenuItem(0, mActivity.getString(R.string.search_file)));
        listModel.add(new MenuItem(1, mActivity.getString(R.string.search_directory)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.search_mode_selecti);
    }

    @Override
    public void onCmdItemClicked(final MenuItem item) {
        mActivity.back();
        // Command id 0 is the file row; any other id, which here can only be 1, searches
        // directories.
        FileSearchDialog.openSearch(mActivity, item.cmdStrId == 0 ? FileType.FILE
                : FileType.FOLDER, keyword);
    }
}
