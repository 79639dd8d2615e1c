/*
 * Lets the user pick the object filter for a settlement query. The result is written into the
 * owning SettlementQueryFragment's target field, and then the screen goes back. Real targets use
 * their list index as row id, while two extra rows use negative ids: -1 for none and -2 for all.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class TargetSelectFragment extends CommonListFragment {
    private final List targets;
    private final SettlementQueryFragment owner;

    TargetSelectFragment(SettlementQueryFragment owner, CommonListActivity activity, List targets) {
        super(activity);
        this.owner = owner;
        this.targets = targets;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        // An empty list still shows the none and all rows.
        if (!Fusion.isEmpty(targets)) {
            for (int i = 0; i < targets.size(); i++) {
                TargetEntity target = (TargetEntity) targets.get(i);
                list.add(new MenuItem(i, target.name));
            }
        }
        list.add(new MenuItem(-1, mActivity.getString(R.string.none)));
        list.add(new MenuItem(-2, mActivity.getString(R.string.all)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.object_selection_in);
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        if (cmdItem.cmdStrId == -1) {
            // "None" becomes a placeholder TargetEntity with targetId -1, while "all" clears
            // target to null, so the owner can tell the two apart.
            owner.target = new TargetEntity();
            owner.target.name = mActivity.getString(R.string.none);
            owner.target.targetId = -1;
        } else if (cmdItem.cmdStrId == -2) {
            owner.target = null;
        } else {
            // Any non-negative id is an index into targets, as assigned in fillListView.
            owner.target = (TargetEntity) targets.get(cmdItem.cmdStrId);
        }
        mActivity.back();
    }
}
