/*
 * Drives a category picker for a query-condition screen and writes the choice into the parent
 * QueryConditionFragment's allCategories, isRevenue and category fields. The first level offers
 * expenditure (id 0) or revenue (id 1). Clicking one enters a list of that side's categories, and
 * clicking a non-constant category there opens a further list of its sub-categories. Picking a row
 * at either deeper level sets a specific category and returns to the parent through
 * notifyBackToPreviousLevel. A right fling on the first level selects a whole side instead, and on
 * the second level it selects the highlighted category without descending.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureCateInfo;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class CateSelectFragment extends CommonListFragment {
    private final RevenueExpenditureCateInfo cateInfo;
    private final QueryConditionFragment parent;

    CateSelectFragment(QueryConditionFragment parent, CommonListActivity activity, RevenueExpenditureCateInfo cateInfo) {
        super(activity);
        this.parent = parent;
        this.cateInfo = cateInfo;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        list.add(new MenuItem(0, mActivity.getString(R.string.expenditure_item)));
        list.add(new MenuItem(1, mActivity.getString(R.string.revenue_items)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.revenue_expense_c_1);
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        // Only id 1 means revenue. The ids come from the two rows added in fillListView.
        boolean isRevenue = cmdItem.cmdStrId == 1;
        List<RevenueExpenditureCateEntity> cateList = isRevenue ? cateInfo.revenueCates : cateInfo.expenditureCates;
        // Second-level list. It captures cateList, so the side chosen here stays fixed for this
        // screen.
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> list) {
                for (int i = 0; i < cateList.size(); i++) {
                    RevenueExpenditureCateEntity cate = cateList.get(i);
                    list.add(new MenuItem(i, cate.name));
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.classification_list);
            }

            @Override
            public void onCmdItemClicked(MenuItem cmdItem) {
                RevenueExpenditureCateEntity cate = cateList.get(cmdItem.cmdStrId);
                // A constant category is chosen directly instead of opening its sub-categories.
                // The 2 here and the 3 in the sub-category list match how many lists have been
                // entered above the parent.
                if (cate.isConstant()) {
                    parent.allCategories = false;
                    parent.category = cate;
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                    return;
                }
                // Sub-categories are looked up by the chosen category's id. The third-level list
                // indexes into this list by row id.
                List<RevenueExpenditureCateEntity> children = cateInfo.getSubCatesOf(cate.id);
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> list) {
                        for (int i = 0; i < children.size(); i++) {
                            RevenueExpenditureCateEntity cate = children.get(i);
                            list.add(new MenuItem(i, cate.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.project_list_interf);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem cmdItem) {
                        parent.allCategories = false;
                        parent.category = children.get(cmdItem.cmdStrId);
                        mActivity.notifyBackToPreviousLevel(mActivity, 3);
                    }
                });
            }

            @Override
            public void onRightFling() {
                CommonItem selected = mActivity.getListView().getSelectedListItem();
                if (selected != null && selected instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) selected;
                    int cmdStrId = menuItem.cmdStrId;
                    parent.allCategories = false;
                    parent.category = cateList.get(cmdStrId);
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                }
            }
        });
    }

    @Override
    public void onRightFling() {
        CommonItem selected = mActivity.getListView().getSelectedListItem();
        if (selected != null && selected instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) selected;
            int cmdStrId = menuItem.cmdStrId;
            parent.allCategories = true;
            parent.isRevenue = cmdStrId == 1;
            mActivity.back();
        } else {
            parent.allCategories = false;
            parent.category = null;
            mActivity.back();
        }
    }
}
