/*
 * Builds an editable menu for one loan record, lent or borrowed, and writes it to the database as
 * a BorrowEntity. The first constructor starts a new record from the current date and the stored
 * default target and account for the mode. The second edits an existing BorrowInfo, copying its
 * numbers as one-decimal strings. fillListView emits rows whose ids are the cases handled in
 * onCmdItemClicked; each picker or dialog callback stores the value and calls refreshFragment to
 * rebuild the rows. save, reached from the save row or a right fling, checks the fields, converts
 * them and then inserts or updates.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoanEditFragment extends CommonListFragment {
    /**
     * Final and fixed by the constructor; in edit mode it comes from the stored incoming flag. It
     * picks the labels, the default target and account, and the incoming value written back in
     * save.
     */
    private final boolean isLending;

    private TargetEntity target;
    private Date loanDate;
    private Date repaymentDate;
    private String amount;
    /**
     * Starting from "0" lets Float.valueOf(interest) in save succeed for a new record whose
     * interest row was never edited.
     */
    private String interest = "0";        // 利息默认为0
    private String repaymentAmount;
    private String remarks;
    private AccountEntity account;
    /**
     * Null means a new record. Non-null means edit mode, which adds the repayment-amount row,
     * locks the amount and account rows, and makes save update the record instead of inserting it.
     */
    private BorrowInfo borrowInfo;

    public LoanEditFragment(CommonListActivity activity, boolean isLending) {
        super(activity);

        this.isLending = isLending;
        // The repayment date is left null until a date is picked, and the row shows no value while
        // it is null.
        loanDate = Calendar.getInstance().getTime();
        target = DatabaseManager.getInstance().getDefaultBorrowTarget(isLending);
        account = DatabaseManager.getInstance().getDefaultBorrowAccount(isLending);
    }

    public LoanEditFragment(CommonListActivity activity, BorrowInfo borrowInfo) {
        super(activity);

        this.borrowInfo = borrowInfo;
        isLending = borrowInfo.borrowEntity.incoming;
        loanDate = borrowInfo.borrowEntity.date;
        account = borrowInfo.accountEntity;
        target = borrowInfo.targetEntity;
        // Locale.US keeps a dot as the decimal separator, so Float.valueOf in save can parse the
        // string back. The value is rounded to one decimal, for example 1234.56 becomes "1234.6",
        // and an edited record is saved with that rounded value.
        amount = String.format(Locale.US, "%.1f", borrowInfo.borrowEntity.money);
        interest = String.format(Locale.US, "%.1f", borrowInfo.borrowEntity.rate);

        repaymentAmount = String.format(Locale.US, "%.1f", borrowInfo.borrowEntity.repaymentMoney);
        remarks = borrowInfo.borrowEntity.remark;
        repaymentDate = borrowInfo.borrowEntity.repaymentDate;
    }

    @Override
    public void fillListView(List<CommonItem> commonItemList) {
        // The number passed to each MenuItem is the command id switched on in onCmdItemClicked,
        // not its position. Rows appear in the order 0, 1, 2, (8), 3, 4, 6, 7, 5, so the save row
        // (id 5) is always last.
        String lenderOrBorrower = isLending ? mActivity.getString(R.string.lender) : mActivity.getString(R.string.borrower);
        // With no target chosen, the row shows a hint from HelpInfoManager instead of a name; the
        // same pattern is used for the account row.
        String strLender = target == null ? HelpInfoManager.getInstance().getTextOrNull(isLending ? mActivity.getString(R.string.fill_in_who_to_borr) : mActivity.getString(R.string.enter_here_to_whom)) : target.getName();
        commonItemList.add(new MenuItem(0, lenderOrBorrower, strLender));

        String strLoanAmount = mActivity.getString(R.string.loan_amount);
        String amountStr = amount == null ? null : (amount + mActivity.getString(R.string.yuan));
        commonItemList.add(new MenuItem(1, strLoanAmount, amountStr));

        String strTotalInterest = mActivity.getString(R.string.total_interest);
        String interestStr = interest == null ? null : (interest + mActivity.getString(R.string.yuan));
        commonItemList.add(new MenuItem(2, strTotalInterest, interestStr));

        // Only edit mode shows the amount still owed; a new record derives it in save instead.
        if (borrowInfo != null) {
            String repaymentAmountStr = mActivity.getString(R.string.amount_to_be_repaid);
            commonItemList.add(new MenuItem(8, repaymentAmountStr, repaymentAmount));
        }

        String strLoanDate = mActivity.getString(R.string.loan_date);
        String dateStr = DateFormatter.formatDate(mActivity, loanDate);
        commonItemList.add(new MenuItem(3, strLoanDate, dateStr));

        String strRepaymentDate = mActivity.getString(R.string.repayment_date_1);
        String dateStr2 = repaymentDate == null ? null : DateFormatter.formatDate(mActivity, repaymentDate);
        commonItemList.add(new MenuItem(4, strRepaymentDate, dateStr2));

        String strLoanAccount = mActivity.getString(R.string.loan_account);
        String accountStr = account == null ? HelpInfoManager.getInstance().getTextOrNull(isLending ? mActivity.getString(R.string.to_which_account_yo) : mActivity.getString(R.string.from_which_account)) : account.name;
        commonItemList.add(new MenuItem(6, strLoanAccount, accountStr));

        String strNote = mActivity.getString(R.string.remarks);
        commonItemList.add(new MenuItem(7, strNote, remarks));

        String strSave = mActivity.getString(R.string.save);
        commonItemList.add(new MenuItem(5, strSave));
    }

    @Override
    public String getPromptText() {
        return isLending ? mActivity.getString(R.string.borrowing_editing_i) : mActivity.getString(R.string.lending_editing_int);
    }

    /**
     * Checks run in the order amount, account, target. The first missing field is announced
     * through Fusion.syncTTS and nothing is written.
     */
    private void save() {
        if (TextUtils.isEmpty(amount)) {
            Fusion.syncTTS(mActivity.getString(R.string.loan_amount_cannot_1));
            return;
        }

        if (account == null) {
            Fusion.syncTTS(mActivity.getString(R.string.loan_account_cannot));
            return;
        }

        if (target == null) {
            Fusion.syncTTS((isLending ? mActivity.getString(R.string.lender) : mActivity.getString(R.string.borrower)) + mActivity.getString(R.string.cannot_be_empty_pl));
            return;
        }

        // Both strings come from the input dialogs or the one-decimal formatting in the edit
        // constructor.
        float fAmount = Float.valueOf(amount);
        float fInterest = Float.valueOf(interest);

        BorrowEntity borrowEntity;
        // Edit mode changes the existing borrowInfo.borrowEntity in place and keeps the repayment
        // amount typed by the user. A new record owes principal plus interest: amount "1000" and
        // interest "50" give repaymentMoney 1050.
        if (borrowInfo != null) {
            borrowEntity = borrowInfo.borrowEntity;
            borrowEntity.repaymentMoney = Float.parseFloat(repaymentAmount);
        } else {
            borrowEntity = new BorrowEntity();
            borrowEntity.repaymentMoney = fAmount + fInterest;
        }

        borrowEntity.incoming = isLending;
        borrowEntity.targetId = target.targetId;
        borrowEntity.money = fAmount;
        borrowEntity.rate = fInterest;
        borrowEntity.date = loanDate;
        borrowEntity.repaymentDate = repaymentDate;
        borrowEntity.accountId = account.accountId;
        borrowEntity.remark = remarks;

        // An update calls mActivity.back() twice after success, while an insert calls it once.
        if (borrowInfo != null) {
            DatabaseManager.getInstance().updateBorrow(borrowEntity, status -> {
                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                mActivity.back();
                mActivity.back();
            });
        } else {
            // Only new records store the chosen target and account as the defaults for this mode,
            // and the first constructor reads them back next time.
            DatabaseManager.getInstance().setDefaultBorrowTarget(isLending, target);
            DatabaseManager.getInstance().setDefaultBorrowAccount(isLending, account);

            DatabaseManager.getInstance().insertBorrow(borrowEntity, status -> {
                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                mActivity.back();
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 5 and 6 are the ones passed to showDatePicker for the loan date and the
        // repayment date. The extras hold year, a 1-based month and a day.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                case 6:
                    int year = data.getIntExtra("SelectResult1", 0);
                    int month = data.getIntExtra("SelectResult2", 0);
                    int day = data.getIntExtra("SelectResult3", 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    // Calendar.MONTH is zero-based, so a picked month 3 becomes 2, which is March.
                    // Only the date fields are set, so the hour and minute stay at the current
                    // time.
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    if (requestCode == 5) {
                        loanDate = calendar.getTime();
                    } else {
                        repaymentDate = calendar.getTime();
                    }
                    refreshFragment();
                    break;
            }
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // Each case matches a row id assigned in fillListView.
        switch (item.cmdStrId) {
            case 0:
                // TargetListFragment returns its choice through the callback, which must hold a
                // TargetEntity for the cast to succeed.
                mActivity.enter(new TargetListFragment(mActivity, res -> {
                    target = (TargetEntity) res;
                    refreshFragment();
                }));
                break;
            case 1:
                // In edit mode the principal cannot be changed; the user is told so and no dialog
                // opens.
                if (borrowInfo != null) {
                    Fusion.syncTTS(mActivity.getString(R.string.loan_amount_cannot));
                    return;
                }
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter) + item.cmdStr, amount, input -> {
                    amount = input;
                    refreshFragment();
                });
                break;
            case 2:
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter) + item.cmdStr, interest, input -> {
                    interest = input;
                    refreshFragment();
                });
                break;
            case 3:
                FinancialDialogs.showDatePicker(mActivity, 5);
                break;
            case 4:
                FinancialDialogs.showDatePicker(mActivity, 6);
                break;
            case 5:
                save();
                break;
            case 6:
                // The account is likewise fixed once a record exists.
                if (borrowInfo != null) {
                    Fusion.syncTTS(mActivity.getString(R.string.do_not_allow_modifi) + item.cmdStr);
                    return;
                }
                mActivity.enter(new AccountListFragment(mActivity, res -> {
                    account = (AccountEntity) res;
                    refreshFragment();
                }));
                break;
            case 7:
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_commen),
                        null, remarks, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
                        result -> {
                            remarks = result;
                            refreshFragment();
                        }
                );
                break;
            case 8:
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter) + item.cmdStr, repaymentAmount, input -> {
                    repaymentAmount = input;
                    refreshFragment();
                });
                break;
        }
    }

    @Override
    public void onRightFling() {
        save();
    }
}
