/*
 * Shows a given list of records under a header row that totals their revenue and expenditure.
 * Clicking a record opens the general editor. A right fling opens the editor with a callback that
 * removes the record from the list and leaves the screen once the list is empty.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class FlowDetailList extends CommonListFragment {
    /**
     * The caller's list is used directly, and onRightFling removes entries from it.
     */
    private final List<RevenueExpenditureInfo> flows;

    public FlowDetailList(CommonListActivity a, List<RevenueExpenditureInfo> flows) {
        super(a);
        this.flows = flows;
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        // revenue sums the positive amounts and expenditure the negative ones. Refunds are listed
        // but left out of both totals.
        float revenue = 0, expenditure = 0;
        for (int i = 0; i < flows.size(); ++i) {
            RevenueExpenditureInfo vo = flows.get(i);
            RevenueExpenditureEntity ree = vo.revenueExpenditureEntity;
            if (!ree.refund) {
                // Zero amounts fall into the expenditure branch, which leaves the total unchanged.
                if (ree.money > 0) {
                    revenue += ree.money;
                } else {
                    expenditure += ree.money;
                }
            }
            itemList.add(new RevenueExpenditureListItem(vo));
        }
        // A header showing only revenue or only expenditure appears when the other total is zero.
        // Otherwise both appear, including when both are zero.
        if (revenue != 0 && expenditure == 0) {
            // Inserting at position 0 puts the header above the records added in the loop.
            itemList.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.revenue_2f_yuan), revenue)));
        } else if (revenue == 0 && expenditure != 0) {
            // Expenditure is summed as a negative number, so Math.abs shows it as positive: -45.5
            // prints as 45.5.
            itemList.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.expenditure_2f_y), Math.abs(expenditure))));
        } else {
            itemList.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.revenue_2f_yuan_1), revenue, Math.abs(expenditure))));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.flow_interface);
    }

    @Override
    public void onDataItemClicked(CommonItem dataItem) {
        if (dataItem instanceof RevenueExpenditureListItem) {
            ((RevenueExpenditureListItem) dataItem).editGeneral(mActivity);
        }
    }

    @Override
    public void onRightFling() {
        CommonItem selectedListItem = mActivity.mListView.getSelectedListItem();
        if (selectedListItem != null && selectedListItem instanceof RevenueExpenditureListItem) {
            ((RevenueExpenditureListItem) selectedListItem).edit(mActivity, vo -> {
                flows.remove(vo);
                // Removing the last record leaves the screen instead of showing a header over an
                // empty list.
                if (flows.isEmpty()) {
                    mActivity.back();
                }
            });
        }
    }
}
