/*
 * Lists the accounts by name for a statistics screen. When one is picked, it asks the owning
 * StatisticsFragment to query flows filtered only by that account's id. Each row's menu id is its
 * index in the account list, so that list must not change between filling and clicking.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class AccountSelectFragment extends CommonListFragment {
    private final List accounts;
    private final StatisticsFragment owner;

    AccountSelectFragment(StatisticsFragment owner, CommonListActivity activity, List accounts) {
        super(activity);
        this.owner = owner;
        this.accounts = accounts;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        for (int i = 0; i < accounts.size(); i++) {
            AccountEntity account = (AccountEntity) accounts.get(i);
            list.add(new MenuItem(i, account.name));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.account_selection_i);
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        // cmdStrId holds the index set in fillListView, so the third row maps to accounts.get(2).
        // Every other query argument is passed as null.
        AccountEntity account = (AccountEntity) accounts.get(cmdItem.cmdStrId);
        owner.queryFlows(null, null, null, null, account.accountId, null, null, null, null);
    }
}
