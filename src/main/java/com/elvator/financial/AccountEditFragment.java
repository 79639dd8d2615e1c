/*
 * Edits one account, new or existing, as a spoken list of fields. fillListView builds rows whose
 * ids drive onCmdItemClicked, each edit updates a field and calls refreshFragment to rebuild the
 * list, and day pickers report back through onActivityResult. Credit accounts show quota, arrears,
 * billing and repayment days and a linkage switch, while other types show only a balance.
 * saveAccount runs from the save row or a right fling: it writes the entity, then logs any
 * difference from the balance captured at construction as a BalanceUpdate statement. Credit debt
 * is held negative in the entity but is typed here as a positive arrears figure.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.StatementType;
import com.elvator.financial.na.AccountSyncHelper;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountEditFragment extends CommonListFragment {
    private String name;
    /**
     * Kept as the typed text, not a number; for credit accounts it holds the arrears as a positive
     * figure and is negated only in saveAccount.
     */
    private String balance = "0"; // 余额
    /**
     * Read only for credit accounts; saveAccount refuses to save a credit account while this is
     * empty.
     */
    private String quota; // 总额度
    private boolean includedInTotal = true;
    private int billingDay = 10; // 账单日
    private int repaymentDay = 20; // 还款日
    private String remarks;
    private final AccountType type;
    private boolean linkageEnabled = false;

    /**
     * Balance in stored sign at open time, 0 for a new account, so recordBalanceChange logs the
     * whole opening balance of a new account as one change.
     */
    private final float originalBalance;
    /**
     * Used after an update to tell whether the user switched the linkage off during this edit.
     */
    private final boolean originalLinkage;
    /**
     * Null until a new account is saved; saveAccount uses null to choose insert over update.
     */
    private AccountEntity account;

    /**
     * 新建账户界面
     * @param activity
     * @param type 账户类别
     */
    public AccountEditFragment(CommonListActivity activity, AccountType type) {
        super(activity);
        this.type = type;

        // Credit accounts start outside the total and others inside; the user can still flip this
        // with row 2.
        if (type == AccountType.Credit) {
            includedInTotal = false;
        }
        originalBalance = 0;
        originalLinkage = false;
    }

    public AccountEditFragment(CommonListActivity activity, AccountType type, RefreshRequestHandler handler) {
        super(activity, handler);
        this.type = type;

        if (type == AccountType.Credit) {
            includedInTotal = false;
        }
        originalBalance = 0;
        originalLinkage = false;
    }

    /**
     * 编辑账户界面
     * @param activity
     * @param account
     */
    public AccountEditFragment(CommonListActivity activity, AccountEntity account) {
        super(activity);
        this.account = account;
        name = account.name;
        if (account.type == AccountType.Credit) {
            // Credit debt is stored negative, so money -1500 shows as arrears "1500.00".
            balance = String.format(Locale.US, "%.2f", -account.money);
        } else {
            balance = String.format(Locale.US, "%.2f", account.money);
        }
        // The quota is shown with one decimal, while the balance uses two.
        quota = String.format(Locale.US, "%.1f", account.creditLimit);
        includedInTotal = account.asAssets;
        type = account.type;
        billingDay = account.paymentDate;
        repaymentDay = account.repaymentDate;
        remarks = account.remark;
        originalBalance = account.money;
        // Both the live toggle and the baseline start from the stored reminder flag.
        originalLinkage = linkageEnabled = account.repaymentRemind;
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        // The first MenuItem argument is the command id that onCmdItemClicked switches on; ids are
        // fixed per field, not list positions, so ids 4 to 7 exist only for credit accounts.
        items.add(new MenuItem(0, mActivity.getString(R.string.account_name), name));

        switch (type) {
            case Credit:
                // A null quota on a new credit account shows no value instead of "null" plus the
                // unit.
                items.add(new MenuItem(4, mActivity.getString(R.string.total_quota), quota == null ? null : (quota + mActivity.getString(R.string.yuan))));
                items.add(new MenuItem(1, mActivity.getString(R.string.current_arrears), balance == null ? null : (balance + mActivity.getString(R.string.yuan))));
                items.add(new MenuItem(5, mActivity.getString(R.string.billing_date),
                        String.format(mActivity.getString(R.string.on_the_d_th_of_eve), billingDay)));
                items.add(new MenuItem(6, mActivity.getString(R.string.repayment_date),
                        String.format(mActivity.getString(R.string.on_the_d_th_of_eve), repaymentDay)));
                // 仅在关闭时附加说明
                items.add(new MenuItem(7, mActivity.getString(R.string.schedule_linkage),
                        linkageEnabled ? mActivity.getString(R.string.open) : mActivity.getString(R.string.close) +
                                HelpInfoManager.getInstance().getTextOrEmpty(mActivity.getString(R.string.once_opened_you))));
                break;
            default:
                // A non-credit balance is shown without the currency suffix used in the credit
                // rows.
                items.add(new MenuItem(1, mActivity.getString(R.string.current_balance), balance));
                break;
        }

        items.add(
                new MenuItem(
                        2,
                        mActivity.getString(R.string.included_in_total_a),
                        (includedInTotal ? mActivity.getString(R.string.yes) : mActivity.getString(R.string.no)) + HelpInfoManager.getInstance().getTextOrEmpty(mActivity.getString(R.string.if_no_is_selected))
                )
        );
        items.add(new MenuItem(3, mActivity.getString(R.string.remarks), remarks));
        // Id 100 is the save command and is handled the same way as a right fling.
        items.add(new MenuItem(100, mActivity.getString(R.string.save)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.account_editing_int);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3：账单日，4：还款日
        if (resultCode != Activity.RESULT_OK || (requestCode != 3 && requestCode != 4)) {
            return;
        }
        // A missing extra yields day 0.
        int day = data.getIntExtra("SelectResult1", 0);

        if (requestCode == 3) {
            billingDay = day;
        } else {
            repaymentDay = day;
        }

        refreshFragment();
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        switch (item.cmdStrId) {
            case 0:
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_accoun),
                        null, name, InputType.TYPE_CLASS_TEXT,
                        InputDialog.DefaultValidator, value -> {
                            name = value;
                            refreshFragment();
                        });
                break;
            case 1:
                // The prompt is built from the row's own label; credit accounts get a dedicated
                // arrears prompt instead.
                String title = mActivity.getString(R.string.please_enter) + item.cmdStr;
                if (type == AccountType.Credit) {
                    title = mActivity.getString(R.string.please_enter_curren);
                }
                FinancialDialogs.showInputDialog(
                        mActivity,
                        title,
                        balance,
                        value -> {
                            balance = value;
                            refreshFragment();
                        }
                );
                break;
            case 2:
                // Toggles change only the field; nothing is written until save.
                includedInTotal = !includedInTotal;
                Fusion.syncTTS(mActivity.getString(R.string.switch_to) + (includedInTotal ? mActivity.getString(R.string.yes) : mActivity.getString(R.string.no)));
                refreshFragment();
                break;
            case 3:
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_commen),
                        null, remarks, InputType.TYPE_CLASS_TEXT,
                        InputDialog.DefaultValidator, value -> {
                            remarks = value;
                            refreshFragment();
                        });
                break;
            case 4:
                FinancialDialogs.showInputDialog(
                        mActivity,
                        mActivity.getString(R.string.please_enter) + item.cmdStr,
                        quota,
                        value -> {
                            quota = value;
                            refreshFragment();
                        }
                );
                break;
            case 5:
                // 3 and 4 come back as requestCode in onActivityResult and select which day field
                // receives the result.
                FinancialDialogs.showDayPicker(mActivity, 3);
                break;
            case 6:
                FinancialDialogs.showDayPicker(mActivity, 4);
                break;
            case 7:
                linkageEnabled = !linkageEnabled;
                Fusion.syncTTS(linkageEnabled ? mActivity.getString(R.string.opened) : mActivity.getString(R.string.closed));
                refreshFragment();
                break;
            case 100:
                saveAccount();
                break;
        }
    }

    @Override
    public void onRightFling() {
        saveAccount();
    }

    private void saveAccount() {
        // Validation stops at the first failure and speaks it, and nothing is written.
        if (Fusion.isEmpty(name)) {
            Fusion.syncTTS(mActivity.getString(R.string.account_name_cannot));
            return;
        }
        if (type == AccountType.Credit) {
            if (Fusion.isEmpty(quota)) {
                Fusion.syncTTS(mActivity.getString(R.string.total_quota_cannot));
                return;
            }
        }

        boolean isNew = account == null;
        if (isNew) {
            account = new AccountEntity();
        }
        account.name = name;
        if (type == AccountType.Credit) {
            // quota must parse as a float here; a non-credit account keeps whatever creditLimit it
            // already had.
            account.creditLimit = Float.valueOf(quota);
        }
        account.asAssets = includedInTotal;
        account.type = type;
        account.paymentDate = billingDay;
        account.repaymentDate = repaymentDay;
        account.remark = remarks;
        account.repaymentRemind = linkageEnabled;

        // Converted back to stored sign: arrears "1500.00" becomes -1500 for a credit account,
        // while a balance "200" on any other type stays 200.
        float finalBalance;
        if (type == AccountType.Credit) {
            finalBalance = -Float.valueOf(balance);
        } else {
            finalBalance = Float.valueOf(balance);
        }

        if (isNew) {
            // The id arrives in the callback, so the balance statement, the in-memory money and
            // accountId are set only after the insert completes.
            DatabaseManager.getInstance().insertAccount(account, id -> {
                recordBalanceChange(id, finalBalance);

                account.money = finalBalance;

                Fusion.syncForceTTS(mActivity.getString(R.string.added_successfully));
                account.accountId = id;
                // When a handler was supplied, it receives the saved account with its new id
                // before the screen closes.
                if (handler != null) {
                    handler.onRefreshRequest(account);
                }
                mActivity.back();
                mActivity.back();
            });
        } else {
            DatabaseManager.getInstance().updateAccount(account, result -> {
                // Logged against originalBalance: stored -1500 edited to arrears 2000 gives
                // finalBalance -2000 and a statement of -500.
                recordBalanceChange(account.accountId, finalBalance);

                account.money = finalBalance;

                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                // Only the on-to-off transition removes the existing reminder; switching linkage
                // on here just sets the flag.
                if (originalLinkage != linkageEnabled && !linkageEnabled) {
                    AccountSyncHelper.getInstance().removeReminder(account.repaymentRemindId);
                }
                mActivity.back();
                mActivity.back();
            });
        }
    }

    private void recordBalanceChange(int accountId, float finalBalance) {
        // Exact float comparison, so an unchanged balance, including 0 on a new account, writes no
        // statement.
        if (finalBalance != originalBalance) {
            RevenueExpenditureEntity statement = new RevenueExpenditureEntity();
            // Positive when money was added and negative when removed; a new account opened with
            // 300 gets a statement of 300.
            statement.money = finalBalance - originalBalance;
            statement.accountId = accountId;
            statement.type = StatementType.BalanceUpdate;
            statement.date = new Date();

            // The statement's id is not needed, so its callback does nothing.
            DatabaseManager.getInstance().insertRevenueExpenditure(statement, id -> {});
        }
    }
}
