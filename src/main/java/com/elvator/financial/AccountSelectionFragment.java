/*
 * Lets the user pick one account for a query. Items are numbered by list index, and a click writes
 * the entity into the QueryConditionFragment's account field and goes back.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class AccountSelectionFragment extends CommonListFragment
{
    /**
     * A raw list whose elements must be AccountEntity, since each access casts them.
     */
    final List accounts;

    final QueryConditionFragment queryFragment;

    AccountSelectionFragment(final QueryConditionFragment queryFragment, final CommonListActivity activity, final List accounts) {
        super(activity);
        this.queryFragment = queryFragment;
        this.accounts = accounts;
    }
    
    @Override
    public void fillListView(final List<CommonItem> list) {
        for (int i = 0; i < this.accounts.size(); ++i) {
            final AccountEntity accountEntity = (AccountEntity)this.accounts.get(i);
            list.add(new MenuItem(i, accountEntity.name));
        }
    }
    
    @Override
    public String getPromptText() {
        return this.mActivity.getString(R.string.account_selection_i);
    }
    
    @Override
    public void onCmdItemClicked(final MenuItem menuItem) {
        // cmdStrId is the index assigned in fillListView.
        this.queryFragment.account = (AccountEntity)this.accounts.get(menuItem.cmdStrId);
        this.mActivity.back();
    }
}
