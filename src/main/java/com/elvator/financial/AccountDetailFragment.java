/*
 * Builds one account's detail page and sends its commands to other pages. The constructor
 * registers LiveData queries for the period's outflow and inflow, for the balance and, when today
 * falls inside the repayment window, for the due amount. fillListView renders from those fields as
 * they stand: a due line, balance and credit items for Credit accounts, and balance, inflow and
 * outflow for the rest. onCmdItemClicked maps the negative item ids back to pages, and onLeave
 * must run when the page is left so every observer is detached.
 */
package com.elvator.financial;

import androidx.lifecycle.LiveData;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows one account's actions and figures. Outflow, inflow, due amount and balance all arrive
 * through LiveData observers tied to the activity until the page is left. Each observer stores
 * its value and then calls scheduleRefresh, so the list is rebuilt from whatever values have
 * arrived so far.
 */
public class AccountDetailFragment
        extends DelayedRefreshFragment
{
    /**
     * The account shown. The balance observer overwrites its money field, so every other holder of
     * the same object sees the new balance.
     */
    private final AccountEntity account;

    /**
     * The LiveData this page observes, each dropped when the page is left.
     */
    private final List<LiveData<?>> observed = new ArrayList<>();

    /**
     * Period sum from sumExpenditure. It stays 0 until the first value arrives, and a null sum
     * also sets it to 0.
     */
    private float outflow;

    /**
     * Period sum from sumInAccount, with the same zero default.
     */
    private float inflow;

    /**
     * Amount due on the credit bill. Inside the repayment window it comes from its observer;
     * outside the window fillListView overwrites it with inflow + outflow. Only its negative part
     * is ever shown.
     */
    private float dueAmount;

    /**
     * activity must be a MainActivity, because every observer below is bound to it by a cast.
     */
    public AccountDetailFragment(final CommonListActivity activity, final AccountEntity account) {
        super(activity);
        this.account = account;
        final RevenueExpenditureDao revenueExpenditureDao = DatabaseManager.getInstance().revenueExpenditureDao;
        final int firstDay = 1;
        // Credit accounts count their period from the payment day; other accounts count from day
        // 1.
        final int startDay = (account.type == AccountType.Credit) ? account.paymentDate : firstDay;
        // The observer may fire more than once, and each value replaces outflow before a refresh
        // is scheduled.
        observed(revenueExpenditureDao.sumExpenditure(account.accountId, DateFormatter.getPeriodStart(startDay), DateFormatter.getPeriodEnd(startDay))).observe((MainActivity)activity, value -> {
            this.outflow = ((value == null) ? 0.0f : value);
            this.scheduleRefresh();
        });
        observed(revenueExpenditureDao.sumInAccount(account.accountId, DateFormatter.getPeriodStart(startDay), DateFormatter.getPeriodEnd(startDay))).observe((MainActivity)activity, value -> {
            this.inflow = ((value == null) ? 0.0f : value);
            this.scheduleRefresh();
        });
        final Calendar calendar = Calendar.getInstance();
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int paymentDate = account.paymentDate;
        // The due amount is only queried when today lies between the payment day and the repayment
        // day, both inclusive. Example: with payment day 5 and repayment day 25, today 10
        // registers the query, but today 3 or 26 does not.
        if (day >= paymentDate) {
            final boolean inRepaymentPeriod = day <= account.repaymentDate;
            if (inRepaymentPeriod) {
                // paymentDay is this month's payment day at midnight, and lastPaymentDay is the same
                // day one month earlier.
                calendar.set(Calendar.DAY_OF_MONTH, paymentDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                final Date paymentDay = calendar.getTime();
                calendar.add(Calendar.MONTH, -1);
                final Date lastPaymentDay = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                // The month round trip can clamp the day. With payment day 31 in March, stepping
                // back lands on the last day of February and stepping forward keeps that day, so
                // the day is set again to return to the 31st.
                calendar.set(Calendar.DAY_OF_MONTH, account.paymentDate);
                final Date repaymentStart = calendar.getTime();
                // The end is midnight after the repayment day. The default lenient Calendar rolls
                // a repayment day at month end into the next month.
                calendar.set(Calendar.DAY_OF_MONTH, account.repaymentDate + 1);
                // Money is summed over two spans: last payment day to this payment day, and this
                // payment day to the end of the repayment day.
                observed(revenueExpenditureDao.sumAccountMoneyInPeriodsLive(account.accountId, lastPaymentDay.getTime(), paymentDay.getTime(), repaymentStart.getTime(), calendar.getTime().getTime())).observe((MainActivity)activity, value -> {
                    this.dueAmount = ((value == null) ? 0.0f : value);
                    this.scheduleRefresh();
                });
            }
        }
        // A null balance keeps the old account.money, but the list is still refreshed.
        observed(DatabaseManager.getInstance().accountDao.getBalance(account.accountId)).observe((MainActivity)activity, value -> {
            if (value != null) {
                account.money = value;
            }
            this.scheduleRefresh();
        });
    }

    /**
     * Records the LiveData so onLeave can detach it, and returns it unchanged so observe can be
     * chained.
     */
    private <T> LiveData<T> observed(LiveData<T> data) {
        observed.add(data);
        return data;
    }

    @Override
    public void onLeave() {
        // removeObservers with the activity as owner drops every observer that owner holds on this
        // LiveData, not only the one added here.
        for (LiveData<?> data : observed) {
            data.removeObservers((MainActivity) mActivity);
        }
    }

    @Override
    public void fillListView(final List<CommonItem> list) {
        // The two action items come first for every account type; onCmdItemClicked handles ids -1
        // and -2.
        list.add(new MenuItem(-1, this.mActivity.getString(R.string.put_a_pen_to_paper), HelpInfoManager.getInstance().getTextOrNull(this.mActivity.getString(R.string.click_to_perform_ex))));
        list.add(new MenuItem(-2, this.mActivity.getString(R.string.collect_a_sum), HelpInfoManager.getInstance().getTextOrNull(this.mActivity.getString(R.string.click_to_perform_re))));
        switch (this.account.type) {
            case Credit: {
                final Calendar calendar = Calendar.getInstance();
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                dueInfo: {
                    // Outside the repayment window, the due line previews the next bill from this
                    // period's inflow and outflow. The labeled block lets each case add exactly
                    // one -9 item and then skip the rest.
                    if (day < this.account.paymentDate || day > this.account.repaymentDate) {
                        this.dueAmount = this.inflow + this.outflow;
                        final int month = calendar.get(Calendar.MONTH) + 1;
                        String dueText;
                        if (day < this.account.paymentDate) {
                            // Before the payment day, the next bill falls in this month.
                            dueText = String.format(this.mActivity.getString(R.string.d_mm_dd_yy_2f), month, this.account.paymentDate, Math.abs(this.dueAmount));
                        }
                        else {
                            // After the repayment day, the next bill falls in the next month;
                            // month % 12 + 1 wraps 12 to 1.
                            dueText = String.format(this.mActivity.getString(R.string.d_mm_dd_yy_2f), (month % 12) + 1, this.account.paymentDate, Math.abs(this.dueAmount));
                        }
                        list.add(new MenuItem(-9, dueText));
                        break dueInfo;
                    }
                    // On the repayment day itself, the line has no days-left count.
                    if (this.account.repaymentDate - day == 0) {
                        // Only a negative due amount is shown, as its magnitude: -350.5 shows
                        // 350.5, while +20 shows 0.
                        list.add(new MenuItem(-9, String.format(this.mActivity.getString(R.string.d_month_d_2), calendar.get(Calendar.MONTH) + 1, this.account.repaymentDate, Math.abs(Math.min(this.dueAmount, 0.0f)))));
                        break dueInfo;
                    }
                    // On other days the line also gives the days left: repayment day 25 and today
                    // 10 gives 15.
                    list.add(new MenuItem(-9, String.format(this.mActivity.getString(R.string.d_d_outstanding), calendar.get(Calendar.MONTH) + 1, this.account.repaymentDate, Math.abs(Math.min(this.dueAmount, 0.0f)), this.account.repaymentDate - day)));
                }
                // A positive money is labeled balance and any other value arrears, both shown as a
                // magnitude. The available figure is creditLimit + money, so a limit of 5000 with
                // money -1200 gives 3800.
                list.add(new MenuItem(-7, String.format(this.mActivity.getString(R.string.s_2f_yuan_avai), (this.account.money > 0.0f) ? this.mActivity.getString(R.string.balance) : this.mActivity.getString(R.string.total_arrears), Math.abs(this.account.money), this.account.creditLimit + this.account.money)));
                list.add(new MenuItem(-8, this.mActivity.getString(R.string.credit_statement)));
                break;
            }
            default: {
                // Non-credit accounts show the plain balance and the inflow and outflow stored by
                // the observers.
                list.add(new MenuItem(-3, String.format(this.mActivity.getString(R.string.balance_2f_yuan), this.account.money)));
                list.add(new MenuItem(-4, String.format(this.mActivity.getString(R.string.inflow_this_month), this.inflow)));
                list.add(new MenuItem(-5, String.format(this.mActivity.getString(R.string.outflow_this_month), this.outflow)));
                break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return this.mActivity.getString(R.string.account_management);
    }

    @Override
    public void onCmdItemClicked(final MenuItem menuItem) {
        switch (menuItem.cmdStrId) {
            case -9: {
                // -9 opens a repayment page. Its fields are set when the item is clicked, so the
                // amount reflects dueAmount at that moment.
                this.mActivity.enter(new CommonListFragment(this.mActivity) {
                    // Locale.US keeps a dot as the decimal mark, so Float.valueOf can parse the
                    // text later. The start value is the magnitude of a negative dueAmount, and
                    // 0.0 otherwise.
                    private String amountText = String.format(Locale.US, "%.1f", Math.abs(Math.min(dueAmount, 0.0f)));
                    private AccountEntity repaymentAccount = DatabaseManager.getInstance().getDefaultCreditRepaymentAccount();

                    private void submitRepayment() {
                        // Each failed check speaks its reason and stops before the confirmation
                        // dialog opens.
                        if (Fusion.isEmpty(amountText)) {
                            Fusion.syncTTS(mActivity.getString(R.string.repayment_amount_ca));
                        }
                        else if (repaymentAccount == null) {
                            Fusion.syncTTS(mActivity.getString(R.string.repayment_account_c));
                        }
                        else {
                            ConfirmDialog.open(mActivity, String.format(this.mActivity.getString(R.string.repayment_amount), amountText, repaymentAccount.name), isOk -> {
                                if (isOk) {
                                    // Two Repayment records are written: +amount on the credit
                                    // account and -amount on the chosen account. The chosen
                                    // account is also saved as the default for the next repayment.
                                    final RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
                                    entity.type = StatementType.Repayment;
                                    entity.accountId = account.accountId;
                                    entity.money = Float.valueOf(amountText);
                                    DatabaseManager.getInstance().insertRevenueExpenditure(entity, result -> {
                                    });
                                    final RevenueExpenditureEntity entity2 = new RevenueExpenditureEntity();
                                    entity2.type = StatementType.Repayment;
                                    entity2.accountId = repaymentAccount.accountId;
                                    entity2.money = -Float.valueOf(amountText);
                                    DatabaseManager.getInstance().setDefaultCreditRepaymentAccount(repaymentAccount);
                                    // Success is spoken and the page closed only from the second
                                    // insert's callback; the first insert's callback does nothing.
                                    DatabaseManager.getInstance().insertRevenueExpenditure(entity2, result -> {
                                        Fusion.syncForceTTS(this.mActivity.getString(R.string.repayment_successfu));
                                        this.mActivity.back();
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void fillListView(final List<CommonItem> list) {
                        list.add(new MenuItem(0, this.mActivity.getString(R.string.repayment_amount_1), amountText + this.mActivity.getString(R.string.yuan)));
                        list.add(new MenuItem(1, this.mActivity.getString(R.string.repayment_account), (this.repaymentAccount == null) ? null : this.repaymentAccount.name));
                        list.add(new MenuItem(2, this.mActivity.getString(R.string.confirm_repayment)));
                    }

                    @Override
                    public String getPromptText() {
                        return this.mActivity.getString(R.string.repayment_interface);
                    }

                    @Override
                    public void onRightFling() {
                        this.submitRepayment();
                    }

                    @Override
                    public void onCmdItemClicked(final MenuItem menuItem) {
                        switch (menuItem.cmdStrId) {
                            case 0: {
                                // The dialog opens with the current text; the entered text
                                // replaces it and the list is redrawn.
                                FinancialDialogs.showInputDialog(this.mActivity, this.mActivity.getString(R.string.please_enter_repaym), amountText, input -> {
                                    amountText = input;
                                    refreshFragment();
                                });
                                break;
                            }
                            case 1: {
                                // The account list's handler stores the chosen account, and that
                                // list calls back() itself right after the handler.
                                this.mActivity.enter(new AccountListFragment(this.mActivity, refreshRequest -> this.repaymentAccount = (AccountEntity)refreshRequest));
                                break;
                            }
                            case 2: {
                                this.submitRepayment();
                                break;
                            }
                        }
                    }
                });
                break;
            }
            case -8: {
                this.mActivity.enter(new CreditStatementListFragment(this.mActivity, this.account));
                break;
            }
            case -7: {
                final int paymentDate = this.account.paymentDate;
                // The balance item opens statistics over the period counted from the payment day,
                // with 0.0001 as the upper amount bound. Its refresh handler loads this account's
                // records for the same period, then either opens them or speaks that there are
                // none.
                StatisticsListFragment.open(this.mActivity, DateFormatter.getPeriodStart(paymentDate), DateFormatter.getPeriodEnd(paymentDate), -2.1474836E09F, 0.0001F, this.account.accountId, null, null, null, null, refreshRequest -> DatabaseManager.getInstance().queryRevenueExpenditureInfos(this.account.accountId, DateFormatter.getPeriodStart(paymentDate), DateFormatter.getPeriodEnd(paymentDate), list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(this.mActivity.getString(R.string.no_related_flow));
                    }
                    else {
                        this.mActivity.enter(new FlowDetailList(this.mActivity, list));
                    }
                    return;
                }));
                break;
            }
            case -5: {
                // -5 (outflow) does the same over the month, using expenditure records and the
                // same amount bounds.
                StatisticsListFragment.open(this.mActivity, DateFormatter.getMonthStart(), DateFormatter.getMonthEnd(), -2.1474836E09F, 0.0001F, this.account.accountId, null, null, null, null, refreshRequest -> DatabaseManager.getInstance().queryExpenditureInfos(this.account.accountId, DateFormatter.getMonthStart(), DateFormatter.getMonthEnd(), list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(this.mActivity.getString(R.string.no_related_flow));
                    }
                    else {
                        this.mActivity.enter(new FlowDetailList(this.mActivity, list));
                    }
                    return;
                }));
                break;
            }
            case -4: {
                // -4 (inflow) uses 0.0001 as the lower bound and Float.MAX_VALUE as the upper
                // bound, with income records.
                StatisticsListFragment.open(this.mActivity, DateFormatter.getMonthStart(), DateFormatter.getMonthEnd(), 0.0001F, Float.MAX_VALUE, this.account.accountId, null, null, null, null, refreshRequest -> DatabaseManager.getInstance().queryIncomeInfos(this.account.accountId, DateFormatter.getMonthStart(), DateFormatter.getMonthEnd(), list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(this.mActivity.getString(R.string.no_related_flow));
                    }
                    else {
                        this.mActivity.enter(new FlowDetailList(this.mActivity, list));
                    }
                    return;
                }));
                break;
            }
            case -2: {
                // -2 (collect a sum) passes true and -1 passes false to the same edit page.
                this.mActivity.enter(new RevenueExpenditureEditFragment(this.mActivity, true, this.account));
                break;
            }
            case -1: {
                this.mActivity.enter(new RevenueExpenditureEditFragment(this.mActivity, false, this.account));
                break;
            }
        }
    }
}
