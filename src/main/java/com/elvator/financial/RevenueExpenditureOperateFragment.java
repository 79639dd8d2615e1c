/*
 * Offers operations on one stored revenue or expenditure flow held in a RevenueExpenditureInfo.
 * Modify and refund rows appear only for general revenue or expenditure entries that are not
 * already refunded, while delete is always offered. Refund and delete ask for confirmation first
 * and then call the DatabaseManager. Its callback speaks the outcome and goes back, and only
 * delete also notifies the refresh handler.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 收支流水的操作界面（修改、退款、删除）
 */
public class RevenueExpenditureOperateFragment extends CommonListFragment {
    private final RevenueExpenditureInfo info;

    public RevenueExpenditureOperateFragment(CommonListActivity activity, RevenueExpenditureInfo info, RefreshRequestHandler handler) {
        super(activity, handler);
        this.info = info;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
        StatementType type = entity.type;
        // Row ids stay fixed at 0, 1 and 2 even when the first two rows are hidden, so the switch
        // below still maps delete to 2.
        if (!entity.refund && (type == StatementType.GeneralRevenue || type == StatementType.GeneralExpenditure)) {
            list.add(new MenuItem(0, mActivity.getString(R.string.modify)));
            list.add(new MenuItem(1, mActivity.getString(R.string.refund)));
        }
        list.add(new MenuItem(2, mActivity.getString(R.string.delete)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.pipeline_operation);
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case 0:
                // The edit screen returns here through back() when it reports a result.
                mActivity.enter(new FlowEditFragment(mActivity, info, result -> mActivity.back()));
                break;
            case 1: {
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.refund_w), value -> {
                    if (value)
                        DatabaseManager.getInstance().updateRevenueExpenditure(info, result -> {
                            Fusion.syncForceTTS(mActivity.getString(R.string.refund_succeeded));
                            mActivity.back();
                        });
                });
            }
            break;
            case 2:
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.delete_revenueexpenditure_w), value -> {
                    if (value)
                        DatabaseManager.getInstance().deleteRevenueExpenditure(info, result -> {
                            Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                            // The handler given to the constructor receives the deleted info
                            // before this screen closes.
                            handler.onRefreshRequest(info);
                            mActivity.back();
                        });

                });
                break;
        }
    }

}
