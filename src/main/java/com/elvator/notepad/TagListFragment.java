/*
 * Shows the top menu of the notes list, built from the NoteBean list passed in. It holds a search
 * entry, an all-notes entry with the total, and one entry for each category that has notes.
 * Choosing a category opens NoteListLevel with the notes in that category, and all notes opens it
 * with the whole list. Search asks for text, offers title or content matching, and opens
 * NoteListLevel with the matches. Counts are read from ND after ND.parseCategory is called on the
 * same list.
 */
package com.elvator.notepad;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class TagListFragment extends CommonListFragment {
    /**
     * Every note the menu works on. The category and search filters build new lists from it and
     * leave it unchanged.
     */
    private final List<NoteBean> nbs;

    public TagListFragment(CommonListActivity activity, List<NoteBean> nbs) {
        super(activity);
        this.nbs = nbs;
    }

    @Override
    public void fillListView(List<CommonItem> listItems) {
        // Item ids drive onCmdItemClicked: 2 is search, 1 is all notes, and 0 is a category whose
        // name is the item text.
        listItems.add(new CommandListItem(2, mActivity.getString(R.string.search)));

        // Runs before ND.TotalCount and ND.Categories are read below, on the same notes this
        // fragment filters.
        ND.parseCategory(nbs);
        listItems.add(new CommandListItem(1, mActivity.getString(R.string.all_notes),
                mActivity.getString(R.string.of_notes, ND.TotalCount)));

        String strUncategory = mActivity.getString(R.string.note_uncategory);
        String strFileCategory = mActivity.getString(R.string.note_filecategory);
        CommandListItem uncategoryBean = null;
        CommandListItem filecategoryBean = null;
        for (String category : ND.Categories.keySet()) {
            int count = ND.Categories.get(category);
            // Categories with no notes are left out.
            if (count > 0) {
                CommandListItem listItem = new CommandListItem(0,
                        category,
                        mActivity.getString(R.string.contain_notes,
                                count));
                // The uncategorised and file categories are held back so they can be placed apart
                // from the rest.
                if (TextUtils.equals(strUncategory, category)) {
                    uncategoryBean = listItem;
                }else if(TextUtils.equals(strFileCategory,category)){
                    filecategoryBean = listItem;
                } else {
                    listItems.add(listItem);
                }
            }
        }
        if (uncategoryBean != null) {
            // If the list starts empty, index 1 puts the uncategorised entry right after search
            // and ahead of all notes. The file category goes last.
            listItems.add(1, uncategoryBean);
        }
        if (filecategoryBean != null){
            listItems.add(filecategoryBean);
        }
    }

    @Override
    public String getHelpText() {
        return mActivity.getString(R.string.select_the_required);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.note_group_list_int);
    }

    @Override
    public void onCmdItemClicked(MenuItem mi) {
        switch (mi.cmdStrId) {
            case 0:
                //按分类显示
                List<NoteBean> nbs = new ArrayList<NoteBean>();
                // Exact, case-sensitive match of each note's category against the text of the
                // clicked item.
                for (NoteBean nb : this.nbs) {
                    if (nb.getCategory().equals(mi.cmdStr)) {
                        nbs.add(nb);
                    }
                }
                if (!Fusion.isEmpty(nbs)) {
                    mActivity.enter(new NoteListLevel(mActivity, nbs, mi.cmdStr));
                } else {
                    Fusion.syncTTS(mActivity.getString(R.string.error_retrieving_no));
                }

                break;
            case 1:
                // Checks ND.TotalCount from the last fillListView, not the size of the list.
                if (ND.TotalCount == 0) {
                    Fusion.syncTTS(mActivity.getString(R.string.no_notes_in_this_ca));
                } else {
                    mActivity.enter(new NoteListLevel(mActivity, this.nbs, null));
                }

                break;
            case 2:
                InputDialog.openInput(this, mActivity.getString(R.string.please_enter_search),
                        null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

                            @Override
                            public void onInput(final String text) {
                                mActivity.enter(new CommonListFragment(mActivity) {

                                    @Override
                                    public void fillListView(List<CommonItem> listItems) {
                                        listItems.add(new MenuItem(1, mActivity.getString(R.string.search_by_title)));
                                        listItems.add(new MenuItem(0, mActivity.getString(R.string.search_by_content)));
                                    }


                                    @Override
                                    public String getPromptText() {
                                        return mActivity.getString(R.string.search_mode_selecti);
                                    }


                                    @Override
                                    public void onCmdItemClicked(MenuItem mi) {
                                        // The search-mode chooser is left before any results open.
                                        mActivity.back();
                                        //按标题搜索
                                        boolean bByTitle = mi.cmdStrId == 1;
                                        List<NoteBean> nbs = new ArrayList<NoteBean>();
                                        for (NoteBean nb : TagListFragment.this.nbs) {
                                            if (bByTitle) {
                                                if (nb.getTitle().contains(text)) {
                                                    nbs.add(nb);
                                                }
                                            } else {
                                                if (nb.getContent().contains(text)) {
                                                    nbs.add(nb);
                                                }
                                            }
                                        }
                                        if (!Fusion.isEmpty(nbs)) {
                                            // The search text is passed on only for a content
                                            // search; title matches get null.
                                            mActivity.enter(new NoteListLevel(mActivity, nbs, null, bByTitle ? null : text));
                                        } else {
                                            Fusion.syncForceTTS(mActivity.getString(R.string.unable_to_search_fo));
                                        }
                                    }
                                });

                            }
                        });

                break;
        }
    }
}
