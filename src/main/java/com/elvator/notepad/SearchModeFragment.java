/*
 * Lets the user choose whether a search term is matched against note titles or contents. It then
 * lists the matching notes of the parent NotesFragment in a new NotesFragment, or announces by
 * speech that nothing matched.
 */
package com.elvator.notepad;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

class SearchModeFragment extends CommonListFragment {
    final NotesFragment notesFragment;
    final String searchText;
    SearchModeFragment(NotesFragment fragment, CommonListActivity activity, String searchText) {
        super(activity);
        notesFragment = fragment;
        this.searchText = searchText;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        list.add(new MenuItem(1, mActivity.getString(R.string.search_by_title)));
        list.add(new MenuItem(0, mActivity.getString(R.string.search_by_content)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.search_mode_selecti);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // Leaves this choice screen first, so going back from the results returns to the list that
        // was searched.
        mActivity.back();
        boolean isByTitle = (item.cmdStrId == 1);
        List<NoteBean> list = new ArrayList<>();
        for (NoteBean nb : notesFragment.nbs) {
            if (isByTitle) {
                // Matching is a case-sensitive substring test, and the results hold the same
                // NoteBean objects as the parent list, not copies.
                if (nb.getTitle().contains(searchText)) {
                    list.add(nb);
                }
            } else {
                if (nb.getContent().contains(searchText)) {
                    list.add(nb);
                }
            }
        }
        if (!Fusion.isEmpty(list)) {
            mActivity.enter(new NotesFragment(mActivity, list));
        } else {
            Fusion.syncForceTTS(mActivity.getString(R.string.unable_to_search_fo));
        }
    }
}
