/*
 * Lets the user pick a note category from every entry in ND.Categories, with counts, or type a new
 * one. A chosen or typed tag goes through onSelect, which reports it to the handler and leaves
 * this level. A right fling or back reports defaultTag instead.
 */
package com.elvator.notepad;

import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class TagSelectFragment extends CommonListFragment implements ITagSelectHandler {
    private final ITagSelectHandler handler;
    private final String defaultTag;

    public TagSelectFragment(CommonListActivity activity, String defaultTag, ITagSelectHandler handler) {
        super(activity);
        this.handler = handler;
        this.defaultTag = defaultTag;
    }

    @Override
    public void fillListView(List<CommonItem> listItems) {
        // Unlike in the tag list, categories with no notes are listed too, so any known category
        // can be chosen.
        for (String tag : ND.Categories.keySet()) {
            int count = ND.Categories.get(tag);
            listItems.add(new CommandListItem(0,
                    tag,
                    mActivity.getString(R.string.contain_notes, count)));
        }
        listItems.add(new CommandListItem(2, mActivity.getString(R.string.create_new_category)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.select_grouping_int);
    }

    /**
     * Backing out or right-flinging reports defaultTag, so leaving without a choice keeps the
     * original category. Back itself leaves this level, so only the handler is told here.
     */
    @Override
    public boolean isBackConfirm() {
        if (handler != null) {
            handler.onSelect(defaultTag);
        }
        return super.isBackConfirm();
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case 0:
                onSelect(cmdItem.cmdStr);
                break;
            case 2:
                // A typed name is checked by InputValidator(2, 15, false) and then handled exactly
                // like picking an existing category.
                InputDialog.openInput(this, mActivity.getString(R.string.please_enter_catego),
                        getPromptText(),
                        "",
                        InputType.TYPE_CLASS_TEXT,
                        new InputValidator(2, 15, false),
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String text) {
                                TagSelectFragment.this.onSelect(text);
                            }
                        });
                break;
        }
    }

    @Override
    public void onRightFling() {
        onSelect(defaultTag);
    }

    @Override
    public void onSelect(String tag) {
        // handler may be null; the level is left either way.
        if (handler != null) {
            handler.onSelect(tag);
        }
        mActivity.back();
    }
}
