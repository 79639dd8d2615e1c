/*
 * Form that finishes settling a chosen set of settlement records. It holds an editable amount,
 * account, time and remarks, shows them as five menu rows, and each edit updates one field and
 * refreshes the rows. Confirming writes one Settlement entry to the database, then marks the
 * records settled. When that succeeds, the callback edits the parent SettlementListFragment's list
 * and state and calls notifyBackToPreviousLevel with 2.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.SettlementInfo;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SettlementConfirmFragment extends CommonListFragment {
    private float amount;
    private String remarks;
    private Date settlementTime = new Date();
    /**
     * Starts from the stored default settlement account, which is saved again after each
     * successful confirmation; null is kept and blocks confirmation with a spoken message.
     */
    private AccountEntity account = DatabaseManager.getInstance().getDefaultSettlementAccount();
    final float initialAmount;
    final SettlementListFragment parentOperation;
    /**
     * Raw list of SettlementInfo. The same instance goes to updateSettlementStatus and to
     * removeAll on the parent's settlements, so it must hold the parent's own objects for the
     * removal to match.
     */
    final List settlements;

    SettlementConfirmFragment(SettlementListFragment parentOperation, CommonListActivity activity, float initialAmount, List settlements) {
        super(activity);
        this.parentOperation = parentOperation;
        this.initialAmount = initialAmount;
        this.settlements = settlements;
        this.amount = this.initialAmount;
    }

    public void fillListView(List<CommonItem> list) {
        String accountName;
        // Row ids 0 to 4 are the cmdStrId values that onCmdItemClicked switches on: amount,
        // account, time, remarks and confirm.
        list.add(new MenuItem(0, this.mActivity.getString(R.string.amount), String.format(this.mActivity.getString(R.string.f_yuan), this.amount)));
        if (this.account == null) {
            accountName = null;
        } else {
            accountName = this.account.name;
        }
        list.add(new MenuItem(1, this.mActivity.getString(R.string.settlement_account), accountName));
        list.add(new MenuItem(2, this.mActivity.getString(R.string.settlement_time), com.elvator.common.CommonUtils.formatTimestamp(this.mActivity, this.settlementTime.getTime(), false)));
        list.add(new MenuItem(3, this.mActivity.getString(R.string.remarks), this.remarks));
        list.add(new MenuItem(4, this.mActivity.getString(R.string.confirm_settlement)));
    }

    public String getPromptText() {
        return this.mActivity.getString(R.string.settlement_operatio);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code passed to showDatePicker. A cancelled picker leaves the time
        // unchanged.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // The picker returns a 1-based month, so it is shifted to Calendar's 0-based month:
            // picker month 3 becomes Calendar.MONTH 2. Hour and minute stay at the current time.
            // Calendar is lenient by default, so day 31 in a 30-day month rolls over to the first
            // day of the next month.
            int year = data.getIntExtra("SelectResult1", 0);
            int month = data.getIntExtra("SelectResult2", 0);
            int day = data.getIntExtra("SelectResult3", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            this.settlementTime = calendar.getTime();
            refreshFragment();
        }
    }

    public void onCmdItemClicked(MenuItem menuItem) {
        int cmdStrId = menuItem.cmdStrId;
        if (cmdStrId != 0) {
            if (cmdStrId == 1) {
                // The account list hands back the chosen entity through the callback, which
                // replaces account and redraws the rows.
                this.mActivity.enter(new AccountListFragment(this.mActivity, obj -> {
                    account = (AccountEntity) obj;
                    refreshFragment();
                }));
            } else if (cmdStrId == 2) {
                FinancialDialogs.showDatePicker(this.mActivity, 11);
            } else if (cmdStrId == 3) {
                InputDialog.openInput(this.mActivity, this.mActivity.getString(R.string.please_enter_commen), null, this.remarks, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, input -> {
                    remarks = input;
                    refreshFragment();
                });
            } else if (cmdStrId == 4) {
                confirmSettlement();
            }
        } else {
            // The amount is prefilled as US-locale text with one decimal so that Float.valueOf can
            // parse it back whatever the device locale. A zero amount opens the field empty, and
            // negative amounts pass, because showInputDialog calls the validator with nonNegative
            // false.
            FinancialDialogs.showInputDialog(this.mActivity, this.mActivity.getString(R.string.please_enter_settle), String.format(Locale.US, "%.1f", this.amount), input -> {
                amount = Float.valueOf(input);
                refreshFragment();
            });
        }
    }

    /**
     * A right fling confirms at once, with the same account check as the confirm row.
     */
    public void onRightFling() {
        confirmSettlement();
    }

    /**
     * Without an account, nothing is written and only a spoken message is given. Otherwise the
     * statement entry is inserted with an empty callback, and the status update is issued right
     * after it, without waiting for the insert.
     */
    private void confirmSettlement() {
        if (this.account == null) {
            Fusion.syncTTS(this.mActivity.getString(R.string.account_number_cann));
            return;
        }
        RevenueExpenditureEntity revenueExpenditureEntity = new RevenueExpenditureEntity();
        revenueExpenditureEntity.type = StatementType.Settlement;
        revenueExpenditureEntity.date = this.settlementTime;
        revenueExpenditureEntity.money = this.amount;
        revenueExpenditureEntity.accountId = this.account.accountId;
        revenueExpenditureEntity.remark = this.remarks;
        DatabaseManager.getInstance().insertRevenueExpenditure(revenueExpenditureEntity, result -> {
        });
        final List list = this.settlements;
        DatabaseManager.getInstance().updateSettlementStatus(list, true, result -> {
            // The default settlement account is stored only inside the status-update callback, so
            // a failed update does not change it.
            DatabaseManager.getInstance().setDefaultSettlementAccount(account);
            Fusion.syncForceTTS(mActivity.getString(R.string.settlement_successf));
            // With a filter set, settled records leave this view, so they are removed from the
            // parent's list, and back() is called as well once the list is empty. With no filter,
            // the records stay in the list and are only flagged settled in memory, so the parent's
            // header totals move them from pending to settled.
            if (parentOperation.settledFilter != null) {
                parentOperation.settlements.removeAll(list);
                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                if (parentOperation.settlements.isEmpty()) {
                    mActivity.back();
                    return;
                }
                return;
            }
            for (Object item : list) {
                ((SettlementInfo) item).settlementEntity.settled = true;
            }
            mActivity.notifyBackToPreviousLevel(mActivity, 2);
        });
    }
}
