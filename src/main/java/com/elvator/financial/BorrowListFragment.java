/*
 * Shows the debts for one direction, either borrowed or lent, as a list screen with four fixed
 * menu rows followed by one row per debt. Two LiveData observers fill the fields totalAmount and
 * debts, and each emission calls scheduleRefresh so that fillListView rebuilds the rows from those
 * cached values. Every rebuild also calls observeDebts, which swaps the debt subscription only
 * when the stored date order has changed. Menu rows open the editor or a filtered sublist, and
 * debt rows open an operation screen whose delete callback removes the debt from the cached list.
 */
package com.elvator.financial;

import androidx.lifecycle.LiveData;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.BorrowListItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class BorrowListFragment extends DelayedRefreshFragment {
    /**
     * When true, the screen shows borrowed debts and the amount to return; when false, it shows
     * lent debts and the amount to collect.
     */
    private final boolean isBorrowing;
    /**
     * Starts at -1 so that the first observeDebts call always subscribes, because an enum ordinal
     * is never negative.
     */
    private int lastStatusOrdinal = -1;
    private float totalAmount;
    private LiveData<List<BorrowInfo>> debtsLiveData;
    private List<BorrowInfo> debts;

    public BorrowListFragment(CommonListActivity activity, boolean borrowing) {
        super(activity);
        isBorrowing = borrowing;
        final MainActivity mainActivity = (MainActivity) activity;
        DatabaseManager.getInstance().borrowDao.sumUnclosedRepayment(borrowing)
                .observe(mainActivity, amount -> {
                    // A null sum is shown as 0.
                    totalAmount = amount == null ? 0F : amount;
                    scheduleRefresh();
                });
    }

    // Re-subscribe only when the list sort order has changed
    private void observeDebts() {
        int ordinal = DatabaseManager.getInstance().getDateOrder().ordinal();
        if (lastStatusOrdinal != ordinal) {
            final MainActivity mainActivity = (MainActivity) mActivity;
            if (debtsLiveData != null) {
                // Drops the observer that is bound to the old sort order; otherwise the old query
                // would keep overwriting debts alongside the new one.
                debtsLiveData.removeObservers(mainActivity);
            }
            lastStatusOrdinal = ordinal;
            debtsLiveData = DatabaseManager.getInstance().borrowDao.observeByDirection(isBorrowing, ordinal);
            debtsLiveData.observe(mainActivity, value -> {
                debts = value;
                scheduleRefresh();
            });
        }
    }

    @Override
    public void fillListView(List<CommonItem> dataList) {
        // Runs before the rows are built, so a sort order changed in settings takes effect on the
        // next rebuild, and the reordered list arrives later through its observer.
        observeDebts();
        dataList.add(new MenuItem(R.id.new_borrow, mActivity.getString(R.string.add_debt),
                HelpInfoManager.getInstance().getTextOrNull(
                        String.format(mActivity.getString(R.string.add_a_new_s_bill), mActivity.getString(isBorrowing ? R.string.borrowed : R.string.lend)))));
        dataList.add(new MenuItem(R.id.unclosed, mActivity.getString(R.string.unclosed_obligation)));
        dataList.add(new MenuItem(R.id.closed, mActivity.getString(R.string.closed_obligations)));
        dataList.add(new MenuItem(R.id.amount, String.format(mActivity.getString(R.string.total_s_amount), mActivity.getString(isBorrowing ? R.string.to_be_returned : R.string.to_collection), totalAmount)));
        // debts stays null until the first emission, so until then only the four menu rows appear.
        if (debts != null) {
            for (int i = 0; i < debts.size(); ++i) {
                BorrowInfo debt = debts.get(i);
                dataList.add(new BorrowListItem(debt));
            }
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(isBorrowing ? R.string.borrowing_managemen : R.string.lending_management);
    }

    private void openFilteredDebts(boolean closed) {
        List<BorrowInfo> infoList = null;
        // With no cached debts, infoList stays null and the empty prompt is spoken. For example,
        // with three debts of which one is closed, closed=true passes a one-item list and
        // closed=false passes a two-item list.
        if (!Fusion.isEmpty(debts)) {
            infoList = new ArrayList<>();
            for (BorrowInfo info : debts) {
                if (info.borrowEntity.close == closed) {
                    infoList.add(info);
                }
            }
        }
        if (Fusion.isEmpty(infoList)) {
            Fusion.syncTTS(mActivity.getString(R.string.no_related_indebted));
        } else {
            mActivity.enter(new BorrowListFragment2(mActivity, closed, infoList));
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        switch (item.cmdStrId) {
            case R.id.new_borrow:
                mActivity.enter(new LoanEditFragment(mActivity, isBorrowing));
                break;
            case R.id.unclosed: {
                openFilteredDebts(false);
                break;
            }
            case R.id.closed: {
                openFilteredDebts(true);
                break;
            }
        }
    }

    @Override
    public void onDataItemClicked(CommonItem item) {
        final BorrowInfo debt = ((BorrowListItem) item).borrowInfo;
        // The callback removes a deleted debt from the cached list, so later rebuilds no longer
        // show its row.
        mActivity.enter(new BorrowOperationFragment(mActivity, debt,
                deleted -> debts.remove(deleted)));
    }
}
