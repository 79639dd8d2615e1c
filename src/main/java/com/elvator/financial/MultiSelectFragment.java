/*
 * Extends a list screen with a multi-select mode. Toggling the mode on marks every row selectable
 * and unselected and inserts a head row at index 0. Toggling it off clears and disables the rows
 * and removes index 0. Clicking the head row flips it between the select-all and quit-select-all
 * items, sets the selected flag of every row after it, speaks a confirmation through
 * Fusion.syncTTS and refreshes. Subclasses fill the list and must treat index 0 as the head row
 * while the mode is on.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.view.CommonListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public abstract class MultiSelectFragment extends CommonListFragment {

    /**
     * Flipped only by toggleMultipleSelectEnable, and it records whether the head row is currently
     * at index 0.
     */
    protected boolean multiSelectEnabled = false;
    protected MenuItem selectAllItem;
    protected MenuItem quitSelectAllItem;

    public MultiSelectFragment(CommonListActivity activity) {
        super(activity);

        // Both head items use their string resource id as the command id and report multi-mode,
        // long-click and multi-select as true, so they behave like the selectable rows around
        // them.
        selectAllItem = new MenuItem(R.string.select_all, activity.getString(R.string.select_all)) {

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

        quitSelectAllItem = new MenuItem(R.string.quit_select_all, activity.getString(R.string.quit_select_all)) {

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

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // The checks compare references, so only these two instances match; any other item skips
        // both branches and just refreshes.
        if (item == selectAllItem) {
            selectAll(true);
            // Swapping index 0 makes the head row always offer the opposite action of the one just
            // taken.
            getListModel().set(0, quitSelectAllItem);
            Fusion.syncTTS(mActivity.getString(R.string.all_selected));
        } else if (item == quitSelectAllItem) {
            selectAll(false);
            getListModel().set(0, selectAllItem);
            Fusion.syncTTS(mActivity.getString(R.string.deselected));
        }
        refreshModel();
    }

    protected void selectAll(boolean isselected) {
        List<CommonItem> listItems = getListModel();
        // Starts at 1 to leave the head row at index 0 untouched.
        for (int i = 1; i < listItems.size(); ++i) {
            listItems.get(i).setSelected(isselected);
        }
    }

    public void toggleMultipleSelectEnable() {
        List<CommonItem> itemList = getListModel();
        // An empty list leaves the mode flag unchanged and adds no head row.
        if (itemList.isEmpty()) {
            return;
        }

        multiSelectEnabled = !multiSelectEnabled;

        for (CommonItem menuItem : itemList) {
            // Every row must be a CommonListItem, or this cast throws.
            CommonListItem commonListItem = (CommonListItem) menuItem;
            commonListItem.setSelected(false);
            commonListItem.setSelectable(multiSelectEnabled);
        }

        if (multiSelectEnabled) {
            itemList.add(0, selectAllItem);
        } else {
            // Removes whatever sits at index 0, which is the head row inserted when the mode was
            // switched on.
            itemList.remove(0);
        }

        Fusion.syncTTS(mActivity.getString(multiSelectEnabled ? R.string.switch_to_multi_sel : R.string.exit_multi_select_m));
        refreshModel();
    }
}
