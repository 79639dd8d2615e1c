/*
 * Shows target search results, numbered by list index. With a handler, a click passes the target
 * to it and asks the activity to go back with a level count of 2. Without a handler, the owner
 * opens the target, and each refresh request from that page removes the target from this list.
 * Once the list is empty, the page goes back.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class TargetSelectionFragment extends CommonListFragment
{
    final TargetListFragment owner;
    /**
     * A raw list of TargetEntity, where index i is item id i.
     */
    final List targets;
    
    TargetSelectionFragment(final TargetListFragment owner, final CommonListActivity activity, final RefreshRequestHandler refreshRequestHandler, final List targets) {
        super(activity, refreshRequestHandler);
        this.owner = owner;
        this.targets = targets;
    }
    
    @Override
    public void fillListView(final List<CommonItem> list) {
        for (int i = 0; i < this.targets.size(); ++i) {
            final TargetEntity targetEntity = (TargetEntity)this.targets.get(i);
            list.add(new MenuItem(i, targetEntity.name));
        }
    }
    
    @Override
    public String getPromptText() {
        return this.mActivity.getString(R.string.search_results_inte);
    }
    
    @Override
    public void onCmdItemClicked(final MenuItem menuItem) {
        final TargetEntity targetEntity = (TargetEntity)this.targets.get(menuItem.cmdStrId);
        if (this.handler == null) {
            this.owner.openTargetWithHandler(targetEntity, refreshRequest -> {
                // The removal result is only logged; a repeated request for the same target finds
                // nothing to remove.
                Log.e("Util_", "===========removed:" + targets.remove(targetEntity));
                if (targets.isEmpty()) {
                    this.mActivity.back();
                }
            });
        }
        else {
            this.handler.onRefreshRequest(targetEntity);
            this.mActivity.notifyBackToPreviousLevel(this.mActivity, 2);
        }
    }
}
