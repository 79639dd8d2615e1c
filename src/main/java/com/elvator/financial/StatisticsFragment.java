/*
 * Main statistics menu. It lists eight ways to count bills, each with optional help text, and
 * dispatches on the row's command id to a flow that loads data through DatabaseManager callbacks
 * and enters a follow-up screen. Time, category and target choices all end in queryFlows. It opens
 * StatisticsListFragment with nine nullable filters and a callback that runs
 * queryRevenueExpenditureInfosFiltered with the same filters. That callback either enters
 * FlowDetailList or speaks a notice when nothing matches. Settlement, account, multi-condition and
 * lending flows open their own screens instead. The time menu builds ranges from local midnights,
 * ending at the midnight after the last day covered, and its custom option chains two date-picker
 * results through onActivityResult.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.DateType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class StatisticsFragment extends FinancialMainFragment {

    public StatisticsFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    protected String getSummaryText() {
        return mActivity.getString(R.string.statistics);
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        // Rows from the parent fragment come first, and this menu's rows are appended after them.
        super.fillListView(items);
        // Command ids do not follow display order (6 and 5 come before 7, and 4 is last);
        // onCmdItemClicked keys on the ids, and each help subtitle may be null.
        items.add(new MenuItem(0, mActivity.getString(R.string.by_time), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.you_can_count_the_i))));
        items.add(new MenuItem(1, mActivity.getString(R.string.statistics_by_categ), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.the_bills_may_be_cl))));
        items.add(new MenuItem(2, mActivity.getString(R.string.by_item), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.you_can_count_bills_1))));
        items.add(new MenuItem(3, mActivity.getString(R.string.by_object), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.you_can_count_bills))));
        items.add(new MenuItem(6, mActivity.getString(R.string.by_account), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.you_can_count_the_i_1))));
        items.add(new MenuItem(5, mActivity.getString(R.string.multiconditional_st), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.you_can_customize_t))));
        items.add(new MenuItem(7, mActivity.getString(R.string.settlement_statisti), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.count_the_bills_you))));
        items.add(new MenuItem(4, mActivity.getString(R.string.lending_statistics_1), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.count_your_borrowin))));
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // An id with no case here does nothing.
        switch (item.cmdStrId) {
            case 0:
                // 按时间
                showTimeStatistics();
                break;
            case 1:
                // 按大类
                showRevenueCategoryStatistics();
                break;
            case 2:
                // 按财务项
                showExpenditureCategoryStatistics();
                break;
            case 3:
                // 按对象
                showObjectStatistics();
                break;
            case 4:
                // 借贷统计
                showCreditLoanStatistics();
                break;
            case 5:
                // 多条件统计
                openProjectStatistics();
                break;
            case 6:
                // 按账户
                openAccountList();
                break;
            case 7:
                // 按结算项
                showSettlementStatistics();
                break;
        }
    }

    private void openAccountList() {
        // Accounts are loaded asynchronously; an empty result plays a spoken notice and opens no
        // screen.
        DatabaseManager.getInstance().queryAccounts(accounts ->
        {
            if (Fusion.isEmpty(accounts)) {
                Fusion.syncTTS(mActivity.getString(R.string.no_account));
                return;
            }
            mActivity.enter(new AccountSelectFragment(this, mActivity, accounts));
        });
    }


    /**
     * 结算项统计
     */
    private void showSettlementStatistics() {
        // No data is loaded up front, because the query fragment collects its filters before any
        // database call.
        mActivity.enter(new SettlementQueryFragment(this, mActivity));
    }

    /**
     * 对象统计
     */
    private void showObjectStatistics() {
        // An empty target list plays a spoken notice instead of opening the selection screen.
        DatabaseManager.getInstance().queryTargets(targets ->
        {
            if (Fusion.isEmpty(targets)) {
                Fusion.syncTTS(mActivity.getString(R.string.no_objects));
                return;
            }

            mActivity.enter(new EntitySelectFragment(this, mActivity, targets));
        });
    }

    /**
     * 大类统计
     */
    private void showRevenueCategoryStatistics() {
        // Loads the same category info as showExpenditureCategoryStatistics but shows it through
        // CategoryListFragment.
        DatabaseManager.getInstance().queryRevenueExpenditureCateInfos(info ->
        {
            mActivity.enter(new CategoryListFragment(this, mActivity, info));
        });
    }

    /**
     * 财务项统计
     */
    private void showExpenditureCategoryStatistics() {
        // CategoryInfoFragment receives this fragment as its owner and calls back into
        // queryByCategory when a category is picked.
        DatabaseManager.getInstance().queryRevenueExpenditureCateInfos(info ->
        {
            mActivity.enter(new CategoryInfoFragment(this, mActivity, info));
        });
    }

    /**
     * 借贷统计
     */
    private void showCreditLoanStatistics() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> items) {
                items.add(new MenuItem(0, mActivity.getString(R.string.borrowing_statistic)));
                items.add(new MenuItem(1, mActivity.getString(R.string.lending_statistics)));
                items.add(new MenuItem(2, mActivity.getString(R.string.by_object)));
                items.add(new MenuItem(3, mActivity.getString(R.string.by_time)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.credit_and_loan_sta);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                switch (item.cmdStrId) {
                    case 0:
                    case 1: {
                        // Ids 0 and 1 share one branch, and id 0 selects the borrowing direction.
                        boolean isBorrowing = item.cmdStrId == 0;
                        DatabaseManager.getInstance().queryBorrows(isBorrowing, borrows ->
                        {
                            if (Fusion.isEmpty(borrows)) {
                                Fusion.syncTTS(mActivity.getString(R.string.correlation_record));
                                return;
                            }
                            // The direction flag is passed on so the list shows only the side that
                            // was queried.
                            mActivity.enter(new BorrowListFragment2(mActivity, isBorrowing, borrows));
                        });
                        break;
                    }
                    case 2: {
                        DatabaseManager.getInstance().queryTargets(targets ->
                        {
                            if (Fusion.isEmpty(targets)) {
                                Fusion.syncTTS(mActivity.getString(R.string.no_objects));
                                return;
                            }
                            // Here this refers to the anonymous lending menu, not the outer
                            // StatisticsFragment.
                            mActivity.enter(new EntityDrillDownFragment(this, mActivity, targets));
                        });
                        break;
                    }
                    case 3: {
                        // The picked range is converted to epoch milliseconds for the borrow
                        // query; the extra arguments are false and the time-statistics title.
                        mActivity.enter(new DateRangeFragment(mActivity, selectedObj ->
                        {
                            DateType dateType = (DateType) selectedObj;
                            DatabaseManager.getInstance().queryBorrowsByDate(dateType.getStartTime().getTime(), dateType.getEndTime().getTime(), entityList ->
                            {
                                if (Fusion.isEmpty(entityList)) {
                                    Fusion.syncTTS(mActivity.getString(R.string.correlation_record));
                                    return;
                                }
                                // A null direction is passed because a date query is not limited
                                // to borrowing or lending.
                                mActivity.enter(new BorrowListFragment2(mActivity, null, entityList));
                            });
                        }, false, mActivity.getString(R.string.statistics_by_time)));
                    }
                }
            }
        });
    }

    /**
     * 多条件统计
     */
    private void openProjectStatistics() {
        mActivity.enter(new QueryConditionFragment(mActivity, false));
    }

    /**
     * 时间统计
     */
    private void showTimeStatistics() {
        mActivity.enter(new CommonListFragment(mActivity) {
            // These fields are shared by onCmdItemClicked and onActivityResult, which lets the
            // custom flow keep the start date across the two pickers.
            private Calendar startDate, endDate;

            @Override
            public void fillListView(List<CommonItem> items) {
                items.add(new MenuItem(0, mActivity.getString(R.string.today)));
                items.add(new MenuItem(1, mActivity.getString(R.string.yesterday)));
                items.add(new MenuItem(2, mActivity.getString(R.string.nearly_7_days)));
                items.add(new MenuItem(3, mActivity.getString(R.string.nearly_30_days)));
                items.add(new MenuItem(4, mActivity.getString(R.string.this_week)));
                items.add(new MenuItem(5, mActivity.getString(R.string.last_week)));
                items.add(new MenuItem(6, mActivity.getString(R.string.this_month)));
                items.add(new MenuItem(7, mActivity.getString(R.string.last_month)));
                items.add(new MenuItem(8, mActivity.getString(R.string.current_quarter)));
                items.add(new MenuItem(9, mActivity.getString(R.string.current_year)));
                items.add(new MenuItem(10, mActivity.getString(R.string.last_year)));
                items.add(new MenuItem(11, mActivity.getString(R.string.custom_time)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.statistics_by_time);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only successful results for request codes 7 (start picker) and 8 (end picker)
                // are handled, matching the showDatePicker calls below.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                if (requestCode != 7 && requestCode != 8) {
                    return;
                }

                // A missing extra reads as 0.
                int year = data.getIntExtra("SelectResult1", 0);
                int month = data.getIntExtra("SelectResult2", 0);
                int day = data.getIntExtra("SelectResult3", 0);
                Calendar result = Calendar.getInstance();
                // All fields are cleared first, so the time of day is local midnight rather than
                // the current clock, and the same picked date always gives the same instant.
                result.clear();
                result.set(Calendar.YEAR, year);
                // The picker month is 1-based but Calendar months are 0-based, so a picked 3
                // becomes Calendar.MARCH (2).
                result.set(Calendar.MONTH, month - 1);
                result.set(Calendar.DAY_OF_MONTH, day);
                // Request 7 only stores the start and opens the second picker; the query runs
                // after request 8.
                if (requestCode == 7) {
                    startDate = result;
                    FinancialDialogs.showDatePicker(mActivity, 8);
                } else {
                    // The end moves to the next midnight so the whole picked end day falls inside
                    // the range.
                    result.add(Calendar.DAY_OF_MONTH, 1);
                    endDate = result;
                    // Uses the startDate stored by the request-7 result in this same fragment
                    // instance.
                    queryByTimeRange(this.startDate.getTimeInMillis(), this.endDate.getTimeInMillis());
                }
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                // Each click resets the range to today's local midnight through tomorrow's; case 0
                // (today) needs no adjustment and so has no case below.
                startDate = Calendar.getInstance();
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                endDate = Calendar.getInstance();
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                endDate.add(Calendar.DAY_OF_MONTH, 1);

                switch (item.cmdStrId) {
                    case 1:
                        // 昨天
                        startDate.add(Calendar.DAY_OF_MONTH, -1);
                        endDate.add(Calendar.DAY_OF_MONTH, -1);
                        break;
                    case 2:
                        // 近7天
                        startDate.add(Calendar.DAY_OF_MONTH, -6);
                        break;
                    case 3:
                        // 近30天
                        startDate.add(Calendar.DAY_OF_MONTH, -29);
                        break;
                    case 4: {
                        // 本周
                        int week = startDate.get(Calendar.DAY_OF_WEEK);
                        if (week == Calendar.SUNDAY) {
                            week = 8;
                        }
                        startDate.add(Calendar.DAY_OF_MONTH, 2 - week);
                        break;
                    }
                    case 5: {
                        // 上周
                        int week = startDate.get(Calendar.DAY_OF_WEEK);
                        if (week == Calendar.SUNDAY) {
                            week = 8;
                        }
                        // The start is this week's Monday minus 7. The end moves from tomorrow's
                        // midnight by 1-week: on a Wednesday (4) it goes from Thursday back 3 days
                        // to this Monday's midnight.
                        startDate.add(Calendar.DAY_OF_MONTH, 2 - week - 7);
                        endDate.add(Calendar.DAY_OF_MONTH, 1 - week);
                        break;
                    }
                    case 6:
                        // 本月
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 7:
                        // 上月
                        startDate.add(Calendar.MONTH, -1);
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        endDate.add(Calendar.DAY_OF_MONTH, -1);
                        endDate.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 8: {
                        // 本季度
                        int month = startDate.get(Calendar.MONTH);
                        // Integer division rounds down to the quarter's first month: month index 7
                        // gives 7/3*3 = 6.
                        month = month / 3 * 3;
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    }
                    case 9:
                        // 本年
                        startDate.set(Calendar.MONTH, 0);
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 10:
                        // 去年
                        startDate.set(Calendar.MONTH, 0);
                        startDate.set(Calendar.DAY_OF_MONTH, 1);
                        startDate.add(Calendar.YEAR, -1);

                        // As in case 7, stepping back to today first keeps the end in the current
                        // year when today is the last day of the year.
                        endDate.add(Calendar.DAY_OF_MONTH, -1);
                        endDate.set(Calendar.MONTH, 0);
                        endDate.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 11:
                        // Opens the start picker and returns without querying; onActivityResult
                        // continues the flow.
                        FinancialDialogs.showDatePicker(mActivity, 7);
                        return;
                }
                // Every case except 11 reaches this query with its adjusted range.
                queryByTimeRange(startDate.getTimeInMillis(), endDate.getTimeInMillis());
            }
        });
    }

    /**
     * 分析收入/支出具体的大类
     */
    final void queryByCategory(RevenueExpenditureCateEntity cate) {
        // Only cateId is set; all other filters are left null.
        queryFlows(null, null, null, null, null, null, null, cate.id, null);
    }

    /**
     * 分析一个时间范围内的收入/支出
     */
    private void queryByTimeRange(long startTime, long endTime) {
        // Only the two time bounds are set; all other filters are null.
        queryFlows(startTime, endTime, null, null, null, null, null, null, null);
    }

    /**
     * 分析支出具体的财务项
     */
    void queryByParentCategory(RevenueExpenditureCateEntity parentCate) {
        // Only parentCateId is set, so flows are matched by parent category rather than by the
        // category itself.
        queryFlows(null, null, null, null, null, null, null, null, parentCate.id);
    }

    /**
     * @param target 分析和某些对象相关的账目
     */
    void queryByTarget(TargetEntity target) {
        // A null target is sent as -1 rather than null, so the target argument always carries an
        // id here.
        queryFlows(null, null, null, null, null, target == null ? -1 : target.targetId, null, null, null);
    }

    /**
     * All nine arguments pass unchanged both to StatisticsListFragment.open and, inside its
     * callback, to queryRevenueExpenditureInfosFiltered with an extra false; a null argument stays
     * null in both calls.
     */
    final void queryFlows(Long startTime, Long endTime, Float minAmount, Float maxAmount, Integer accountId,
                          Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId) {
        StatisticsListFragment.open(mActivity, startTime, endTime, minAmount, maxAmount, accountId, targetId, statementType,
                cateId, parentCateId, r ->
                        DatabaseManager.getInstance().queryRevenueExpenditureInfosFiltered(
                                startTime, endTime, minAmount, maxAmount, accountId,
                                targetId, statementType, cateId, parentCateId, false, infos ->
                        {
                            // An empty result plays a spoken notice and FlowDetailList is not
                            // entered.
                            if (Fusion.isEmpty(infos)) {
                                Fusion.syncTTS(mActivity.getString(R.string.no_related_flow));
                                return;
                            }

                            mActivity.enter(new FlowDetailList(mActivity, infos));
                        }));
    }
}
