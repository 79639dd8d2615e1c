/*
 * Lists all accounts plus an add item, loading the accounts on the first fill. When a handler was
 * given at construction, a clicked account is handed to it and the page goes back; with no
 * handler, the accounts are only shown. The add item leads through an account type picker to
 * AccountEditFragment, and that page's result is appended to the cached list.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.AccountType;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AccountListFragment
        extends CommonListFragment
{
    /**
     * Stays null until the first query returns. The result is then kept and reused, so later fills
     * do not query again.
     */
    private List<AccountEntity> accounts;

    public AccountListFragment(final CommonListActivity activity, final RefreshRequestHandler refreshRequestHandler) {
        super(activity, refreshRequestHandler);
    }

    @Override
    public void fillListView(final List<CommonItem> list) {
        // The first fill adds nothing and starts the query. Its callback stores the result and
        // calls refreshFragment, which fills again through the else branch.
        if (this.accounts == null) {
            DatabaseManager.getInstance().queryAccounts(result -> {
                this.accounts = result;
                this.refreshFragment();
            });
        }
        else {
            for (final AccountEntity accountInfo : this.accounts) {
                // Each item id is the accountId, which the click handler matches back to the
                // entity.
                list.add(new MenuItem(accountInfo.accountId, accountInfo.name, accountInfo.remark));
            }
            list.add(new MenuItem(-1, this.mActivity.getString(R.string.add_account)));
        }
    }

    @Override
    public String getPromptText() {
        String s;
        if (this.handler == null) {
            s = this.mActivity.getString(R.string.account_management);
        }
        else {
            s = this.mActivity.getString(R.string.account_selection_i);
        }
        return s;
    }

    @Override
    public void onCmdItemClicked(final MenuItem menuItem) {
        if (menuItem.cmdStrId == -1) {
            this.mActivity.enter(new CommonListFragment(this.mActivity) {
                private AccountType[] accountTypes = AccountType.values();

                @Override
                public void fillListView(final List<CommonItem> list) {
                    // the first account type is not offered for new accounts
                    for (int i = 1; i < this.accountTypes.length; ++i) {
                        final AccountType accountType = this.accountTypes[i];
                        list.add(new MenuItem(i, accountType.getLabel(this.mActivity)));
                    }
                }

                @Override
                public String getPromptText() {
                    return this.mActivity.getString(R.string.account_type_select);
                }

                @Override
                public void onCmdItemClicked(final MenuItem menuItem) {
                    // Menu ids are indexes into AccountType.values(), so the same index reads the
                    // type back.
                    final AccountType accountType = this.accountTypes[menuItem.cmdStrId];
                    this.mActivity.enter(new AccountEditFragment(this.mActivity, accountType, refreshRequest -> AccountListFragment.this.accounts.add((AccountEntity)refreshRequest)));
                }
            });
        }
        else {
            for (final AccountEntity accountEntity : this.accounts) {
                if (menuItem.cmdStrId == accountEntity.accountId) {
                    // With no handler, a click on an account does nothing.
                    if (this.handler != null) {
                        this.handler.onRefreshRequest(accountEntity);
                        this.mActivity.back();
                    }
                    break;
                }
            }
        }
    }
}
