/*
 * Builds a three-level category drill-down. The top list has two rows whose labels carry the
 * expenditure and revenue sub-category counts. Picking a row enters a list of that side's
 * categories. Picking a category either hands it straight to the owning StatisticsFragment's
 * queryByCategory, when isConstant() is true, or enters a list of its sub-categories from
 * getSubCatesOf, whose rows also end in queryByCategory. Each nested list captures the list it was
 * filled from, so a clicked row's cmdStrId serves as an index back into that same list.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureCateInfo;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class CategoryInfoFragment extends CommonListFragment {

    /**
     * Shared by all nested lists built in onCmdItemClicked; owner is the only place any selection
     * ends up.
     */
    final RevenueExpenditureCateInfo cateInfo;
    final StatisticsFragment owner;

    CategoryInfoFragment(StatisticsFragment owner, CommonListActivity activity, RevenueExpenditureCateInfo info) {
        super(activity);
        this.owner = owner;
        this.cateInfo = info;
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        // Command id 0 is the expenditure row and id 1 the revenue row; onCmdItemClicked only
        // tests for 1, so any other id selects the expenditure side.
        items.add(new MenuItem(0, String.format(mActivity.getString(R.string.d_of_expenditure), cateInfo.expenditureSubCatesCount)));
        items.add(new MenuItem(1, String.format(mActivity.getString(R.string.revenue_items_d_in), cateInfo.revenueSubCatesCount)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.revenue_expense_i);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        boolean isRevenueCate = item.cmdStrId == 1;
        List<RevenueExpenditureCateEntity> cateList = isRevenueCate ? cateInfo.revenueCates : cateInfo.expenditureCates;
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> items) {
                // The loop index doubles as the command id, which lets the click handler recover
                // the entity with cateList.get(item.cmdStrId) without a lookup.
                for (int i = 0; i < cateList.size(); ++i) {
                    RevenueExpenditureCateEntity entity = cateList.get(i);
                    items.add(new MenuItem(i, entity.name));
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.classification_list);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                RevenueExpenditureCateEntity entity = cateList.get(item.cmdStrId);
                // A constant category is queried directly and never shows a sub-category level.
                if (entity.isConstant()) {
                    owner.queryByCategory(entity);
                    return;
                }

                // Sub-categories are looked up by the clicked entity's id, not by its position in
                // cateList.
                List<RevenueExpenditureCateEntity> subCateList = cateInfo.getSubCatesOf(entity.id);
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> items) {
                        // Same index-as-id scheme as the category level, but indexing subCateList.
                        for (int i = 0; i < subCateList.size(); ++i) {
                            RevenueExpenditureCateEntity entity = subCateList.get(i);
                            items.add(new MenuItem(i, entity.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.project_list_interf);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        RevenueExpenditureCateEntity cate = subCateList.get(item.cmdStrId);
                        // A sub-category also goes through queryByCategory, with its own id
                        // used as the cateId filter.
                        owner.queryByCategory(cate);
                    }
                });
            }
        });
    }
}
