/*
 * Shows a two-entry menu that chooses between expenditure and income categories, then opens a
 * nested list of the category entities of that kind. Picking a category hands it back to the
 * owning StatisticsFragment, which runs a query either for that category or for it as a parent.
 * Both category lists come from the RevenueExpenditureCateInfo passed in at construction.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureCateInfo;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class CategoryListFragment extends CommonListFragment {

    private final RevenueExpenditureCateInfo info;
    final StatisticsFragment owner;

    CategoryListFragment(StatisticsFragment owner, CommonListActivity activity, RevenueExpenditureCateInfo info) {
        super(activity);
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void fillListView(List<CommonItem> listItemArray) {
        listItemArray.add(new MenuItem(0, mActivity.getString(R.string.expenditure_classif)));
        listItemArray.add(new MenuItem(1, mActivity.getString(R.string.income_classificati)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.revenue_expense_c);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // Command id 1 is the income entry added in fillListView, and id 0 selects expenditure
        // categories.
        boolean isRevenue = item.cmdStrId == 1;
        List<RevenueExpenditureCateEntity> cates = isRevenue ? info.revenueCates : info.expenditureCates;
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> listItemArray) {
                // Each row's command id is its index in cates, and the click handler below uses it
                // to look the entity up again.
                for (int i = 0; i < cates.size(); i++) {
                    RevenueExpenditureCateEntity cate = cates.get(i);
                    listItemArray.add(new MenuItem(i, cate.name));
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.classification_list);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                // The index resolves to the right entity only while cates keeps the order it had
                // when the list was filled.
                RevenueExpenditureCateEntity cate = cates.get(item.cmdStrId);
                // A category reporting isConstant() is queried on its own; any other is passed to
                // the owner's parent-category query.
                if (cate.isConstant()) {
                    owner.queryByCategory(cate);
                } else {
                    owner.queryByParentCategory(cate);
                }
            }
        });
    }
}
