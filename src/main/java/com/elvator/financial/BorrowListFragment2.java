/*
 * Lists borrow records with a summary header of money borrowed and lent. Tapping a record opens
 * BorrowOperationFragment for it. Its callback drops the record from the same list this fragment
 * fills from, and leaves the screen once that list is empty.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.BorrowListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BorrowListFragment2 extends CommonListFragment {
    private final List<BorrowInfo> borrowInfos;
    /**
     * Only passed on to BorrowOperationFragment, where its being non-null decides whether closing
     * or reopening a debt calls the refresh handler.
     */
    private final Boolean refreshFlag;

    public BorrowListFragment2(CommonListActivity activity, final Boolean refreshFlag, List<BorrowInfo> borrowInfos) {
        super(activity);

        this.borrowInfos = borrowInfos;
        this.refreshFlag = refreshFlag;
    }

    @Override
    public void fillListView(List<CommonItem> ret) {
        // Incoming records count as money the user borrowed and outgoing ones as money lent,
        // summed over every record in the list.
        float totalLending = 0;
        float totalBorrow = 0;

        BorrowInfo borrowInfo;
        BorrowEntity borrowEntity;
        for (int i = 0; i < borrowInfos.size(); ++i) {
            borrowInfo = borrowInfos.get(i);
            borrowEntity = borrowInfo.borrowEntity;

            if (borrowEntity.incoming) {
                totalBorrow += borrowEntity.money;
            } else {
                totalLending += borrowEntity.money;
            }

            ret.add(new BorrowListItem(borrowInfo));
        }

        // The header goes in at index 0, above the records, and only when a total is positive. For
        // example, borrowed 100 and lent 0 gives the total_borrowings header, and both zero gives
        // no header. Its command id is -1.
        if (totalBorrow > 0 && totalLending > 0) {
            ret.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.total_borrowed_2), totalBorrow, totalLending)));
        } else if (totalBorrow > 0) {
            ret.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.total_borrowings), totalBorrow)));
        } else if (totalLending > 0) {
            ret.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.total_lending_2f), totalLending)));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.credit_list_interfa);
    }

    @Override
    public void onDataItemClicked(CommonItem data) {
        BorrowInfo borrowInfo = ((BorrowListItem) data).borrowInfo;

        mActivity.enter(new BorrowOperationFragment(mActivity,
                borrowInfo,
                refreshFlag,
                (removed) -> {
                    // remove(Object) matches by equals, so this drops the record reported by the
                    // operation fragment from the list shared with fillListView.
                    borrowInfos.remove(removed);
                    if (borrowInfos.isEmpty()) {
                        // With no records left the list would be blank, so the screen is left
                        // instead.
                        mActivity.back();
                    }
                }));
    }
}
