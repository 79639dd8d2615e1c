/*
 * Builds the bill summary screen from live totals and today's records. The constructor subscribes
 * to the budget and to the month, week and today revenue and expenditure sums; each observer
 * stores its value in a field and calls scheduleRefresh. fillListView turns those cached fields
 * into command rows, followed by today's records. Command rows open the editors, the budget list,
 * or nested paged lists of monthly and daily totals built as anonymous CommonListFragments.
 * Picking a row in those lists parses its localized date back into a time range and opens the
 * records for that range. loadFlowList runs on every fillListView and swaps the today-records
 * subscription when the database's date order changes.
 */
package com.elvator.financial;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.BudgetDao;
import com.elvator.financial.db.CountDateMoneyEntity;
import com.elvator.financial.db.CountMonthMoneyEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FinancialSummaryList extends FinancialMainFragment {
    /**
     * These hold the latest values pushed by the constructor's observers. A null sum is stored as
     * 0, so the formatting in fillListView never sees null.
     */
    private float budgetBalance;
    private float budgetSpent;
    private float monthExpenditure;
    private float monthRevenue;
    private float weekExpenditure;
    private float weekRevenue;
    private float todayExpenditure;
    private float todayRevenue;
    
    /**
     * -1 is never a valid enum ordinal, so the first loadFlowList call always subscribes.
     */
    private int cachedOrdinal = -1;
    /**
     * Kept so its observers can be removed before subscribing again with a new date order.
     */
    private LiveData<List<RevenueExpenditureInfo>> flowLiveData;
    /**
     * Stays null until the first emission arrives; until then fillListView adds no record rows.
     */
    private List<RevenueExpenditureInfo> flowItems;

    public FinancialSummaryList(MainActivity a) {
        super(a);

        BudgetDao budgetDao = DatabaseManager.getInstance().budgetDao;
        RevenueExpenditureDao revExpDao = DatabaseManager.getInstance().revenueExpenditureDao;

        // Every observer is bound to the activity's lifecycle. It only caches its value and asks
        // for a refresh, so all rows are rebuilt together in fillListView.
        budgetDao.observeDefaultBudget().observe(a, b -> { budgetBalance = b == null ? 0 : b; scheduleRefresh(); });
        // The month, week and today boundaries are computed once, here, so these subscriptions
        // keep the ranges from the time of construction.
        revExpDao.sumExpenditureLive(DateFormatter.getMonthStart(), DateFormatter.getMonthEnd()).observe(a, ex -> { monthExpenditure = ex == null ? 0 : ex; scheduleRefresh(); });
        // This sum is used only for the remaining amount shown on the budget row and in the
        // monthly list.
        revExpDao.sumBudgetExpenditure(DateFormatter.getMonthStart(), DateFormatter.getMonthEnd()).observe(a, bx -> { budgetSpent = bx == null ? 0 : bx; scheduleRefresh(); });
        revExpDao.sumRevenue(DateFormatter.getMonthStart(), DateFormatter.getMonthEnd()).observe(a, r -> { monthRevenue = r == null ? 0 : r; scheduleRefresh(); });

        revExpDao.sumExpenditureLive(DateFormatter.getWeekStart(), DateFormatter.getWeekEnd()).observe(a, ex -> { weekExpenditure = ex == null ? 0 : ex; scheduleRefresh(); });
        revExpDao.sumRevenue(DateFormatter.getWeekStart(), DateFormatter.getWeekEnd()).observe(a, r -> { weekRevenue = r == null ? 0 : r; scheduleRefresh(); });

        revExpDao.sumExpenditureLive(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd()).observe(a, ex -> { todayExpenditure = ex == null ? 0 : ex; scheduleRefresh(); });
        revExpDao.sumRevenue(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd()).observe(a, r -> { todayRevenue = r == null ? 0 : r; scheduleRefresh(); });
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        super.fillListView(itemList);

        // This runs before the rows are built so that a changed date order resubscribes. New
        // records arrive later through the observer, and this pass uses whatever flowItems already
        // holds.
        loadFlowList();

        itemList.add(new MenuItem(CMD_ADD_EXPENDITURE, mActivity.getString(R.string.put_a_pen_to_paper), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.click_to_perform_ex))));
        itemList.add(new MenuItem(CMD_ADD_REVENUE, mActivity.getString(R.string.collect_a_sum), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.click_to_perform_re))));
        // The remaining text appears only when the budget is positive, and it is the budget plus
        // budgetSpent. Expenditure amounts are negative, as FlowDetailList treats them, so a
        // budget of 500 with a spent sum of -120 shows 380.
        itemList.add(new MenuItem(CMD_BUDGET, String.format(mActivity.getString(R.string.total_budget_2f), budgetBalance, budgetBalance > 0 ? String.format(mActivity.getString(R.string.remaining_2f_yua), budgetBalance + budgetSpent) : ""), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.used_to_manage_the))));
        // The balance is revenue plus the negative expenditure sum: 1000 and -300 give 700.
        itemList.add(new MenuItem(CMD_THIS_MONTH, String.format(mActivity.getString(R.string.monthly_balance), (monthRevenue + monthExpenditure)), String.format(mActivity.getString(R.string.monthly_revenue), monthRevenue, monthExpenditure)));
        itemList.add(new MenuItem(CMD_THIS_WEEK, String.format(mActivity.getString(R.string.revenue_this_week), weekRevenue, weekExpenditure)));
        itemList.add(new MenuItem(CMD_TODAY, String.format(mActivity.getString(R.string.today_revenue_2f), todayRevenue, todayExpenditure)));

        // flowItems is read once, and no record rows are added while nothing has loaded.
        List<RevenueExpenditureInfo> loadedFlows = flowItems;
        if (loadedFlows != null) {
            for (int i = 0; i < loadedFlows.size(); i++) {
                RevenueExpenditureInfo vo = loadedFlows.get(i);
                itemList.add(new RevenueExpenditureListItem(vo));
            }
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        // Any id not matched here is ignored.
        switch (cmdItem.cmdStrId) {
            case CMD_ADD_REVENUE:
                // The boolean selects the editor mode: true for this revenue command, false for
                // the expenditure one below.
                mActivity.enter(new RevenueExpenditureEditFragment(mActivity, true));
                return;
            case CMD_ADD_EXPENDITURE:
                mActivity.enter(new RevenueExpenditureEditFragment(mActivity, false));
                return;
            case CMD_BUDGET:
                mActivity.enter(new BudgetListFragment(mActivity));
                break;
            case CMD_THIS_MONTH:
                showMonthlyBalanceList();
                break;
            case CMD_THIS_WEEK:
                showDailyRevenueList(true);
                break;
            case CMD_TODAY:
                showDailyRevenueList(false);
                break;
        }
    }

    @Override
    public void onDataItemClicked(CommonItem dataItem) {
        if (dataItem instanceof RevenueExpenditureListItem) {
            ((RevenueExpenditureListItem) dataItem).editGeneral(mActivity);
        }
    }

    @Override
    public void onRightFling() {
        // A right fling only acts when the selected row is a record row.
        CommonItem selectedListItem = mActivity.mListView.getSelectedListItem();
        if (selectedListItem != null && selectedListItem instanceof RevenueExpenditureListItem) {
            ((RevenueExpenditureListItem) selectedListItem).edit(mActivity, vo -> {
                // When edit reports a record through the callback, the record is dropped from the
                // cached list and the screen refreshes at once, without waiting for the observer's
                // next emission.
                flowItems.remove(vo);
                refreshFragment();
            });
        }
    }

    private void showMonthlyBalanceList() {
        mActivity.enter(new CommonListFragment(mActivity) {
            // Counts the pages loaded so far; the next query offset is page * 30.
            private int page = 0;
            // Set when the last page came back full, which is what adds the Load more row.
            private boolean hasMore = false;
            // Null means nothing is loaded yet. The first fillListView starts the query and adds
            // no month rows on that pass.
            private List<CountMonthMoneyEntity> monthEntities;

            @Override
            public void fillListView(List<CommonItem> itemList) {
                if (monthEntities == null) {
                    DatabaseManager.getInstance().countMonthlyMoney(0, 30, (moneyList) -> {
                        // An empty first page speaks a message and leaves this screen.
                        if (Fusion.isEmpty(moneyList)) {
                            Fusion.syncForceTTS(mActivity.getString(R.string.no_monthly_balance));
                            mActivity.back();
                        } else {
                            page ++;
                            monthEntities = new ArrayList<>();
                            monthEntities.addAll(moneyList);
                            // A full page of 30 may have more behind it. When exactly 30 rows
                            // exist, Load more is shown, and pressing it reports that there is no
                            // more data.
                            hasMore = moneyList.size() >= 30;
                            refreshFragment();
                        }
                    });
                } else {
                    for (int i = 0; i < monthEntities.size(); ++i) {
                        CountMonthMoneyEntity cmme = monthEntities.get(i);
                        // The item id is the index into monthEntities, which the default branch of
                        // onCmdItemClicked uses to find the month. A balance appears only while
                        // the budget is positive.
                        itemList.add(new MenuItem(i, budgetBalance <= 0 ? cmme.localizeMonth(mActivity) : String.format(mActivity.getString(R.string.s_balance_2f_yu), cmme.localizeMonth(mActivity), budgetBalance + cmme.budgetExpenditure), String.format(mActivity.getString(R.string.monthly_revenue), cmme.revenue, cmme.expenditure)));
                    }
                }

                if (hasMore) {
                    itemList.add(new MenuItem(CMD_GENERAL_LOAD_MORE, mActivity.getString(R.string.load_more)));
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.monthly_balance_int);
            }

            @Override
            public void onCmdItemClicked(MenuItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case CMD_GENERAL_LOAD_MORE:
                        // After the first page, page is 1, so this asks for rows 30 to 59. The new
                        // page replaces the listed rows.
                        DatabaseManager.getInstance().countMonthlyMoney(page * 30, 30, (moneyList) -> {
                            if (Fusion.isEmpty(moneyList)) {
                                Fusion.syncForceTTS(mActivity.getString(R.string.no_more_data));
                                hasMore = false;
                            } else {
                                page ++;
                                monthEntities = new ArrayList<>();
                                monthEntities.addAll(moneyList);
                                hasMore = moneyList.size() >= 30;
                            }
                            // The refresh runs in both branches, so the Load more row disappears
                            // once hasMore turns false.
                            refreshFragment();
                        });
                        break;
                    default:
                        // cmdStrId here is a row index set in fillListView.
                        String strDate = monthEntities.get(cmdItem.cmdStrId).localizeMonth(mActivity);
                        // The first four characters are taken as the year.
                        int year = Integer.valueOf(strDate.substring(0, 4));
                        int month = strDate.indexOf(mActivity.getString(R.string.month));
                        // The month is the text from index 5 up to the month marker, which assumes
                        // one separator character after the year. A marker at index 7 yields a
                        // two-digit month.
                        month = Integer.valueOf(strDate.substring(5, month));
                        Calendar monthStart = DateFormatter.getCalendar(year, month);
                        // Advancing a copy by one month gives the exclusive end of the range.
                        // Calendar.add carries a December start into January of the next year.
                        Calendar nextMonthStart = DateFormatter.getCalendar(year, month); nextMonthStart.add(Calendar.MONTH, 1);
                        // The statistics screen opens for that month with every other filter null.
                        // Its callback opens the record list for the same range.
                        StatisticsListFragment.open(mActivity, monthStart.getTimeInMillis(), nextMonthStart.getTimeInMillis(), null, null, null, null, null, null, null, (a) -> showFlowList(monthStart.getTimeInMillis(), nextMonthStart.getTimeInMillis()));
                        break;
                }
            }
        });
    }

    /**
     * yesterday and dayBeforeYesterday are formatted the way localizeDate formats a date, so they
     * can be compared as strings below.
     */
    private void showDailyRevenueList(boolean range) {
        Calendar calendar = Calendar.getInstance();
        // Each of today, yesterday and the day before is formatted once, when the list opens. The
        // list keeps those labels even if it stays open past midnight.
        String today = DateFormatter.formatDate(mActivity, calendar.getTime()); calendar.add(Calendar.DATE, -1);
        String yesterday = DateFormatter.formatDate(mActivity, calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        String dayBeforeYesterday = DateFormatter.formatDate(mActivity, calendar.getTime());

        mActivity.enter(new CommonListFragment(mActivity) {
            private int page = 0;
            // Week mode pages by 7 days; otherwise pages hold 30 days.
            private final int pageSize = range ? 7 : 30;
            private boolean hasMore = false;
            private List<CountDateMoneyEntity> entities;

            @Override
            public void fillListView(List<CommonItem> itemList) {
                if (entities == null) {
                    // In week mode the query starts at the week's start; null leaves it without
                    // that bound.
                    DatabaseManager.getInstance().countDailyMoney(range ? Long.valueOf(DateFormatter.getWeekStart()) : null, 0, pageSize, (moneyList) -> {
                        if (Fusion.isEmpty(moneyList)) {
                            Fusion.syncForceTTS(mActivity.getString(R.string.no_relevant_data_fo));
                            mActivity.back();
                        } else {
                            page ++;
                            entities = new ArrayList<>();
                            entities.addAll(moneyList);
                            hasMore = moneyList.size() >= pageSize;
                            refreshFragment();
                        }
                    });
                } else {
                    for (int i = 0; i < entities.size(); ++i) {
                        CountDateMoneyEntity cdme = entities.get(i);
                        String strDate = cdme.localizeDate(mActivity);
                        // Dates matching the three precomputed strings are replaced with relative
                        // words. All other dates keep their localized form.
                        if (TextUtils.equals(strDate, today)) {
                            strDate = mActivity.getString(R.string.today);
                        } else if (TextUtils.equals(strDate, yesterday)) {
                            strDate = mActivity.getString(R.string.yesterday);
                        } else if (TextUtils.equals(strDate, dayBeforeYesterday)) {
                            strDate = mActivity.getString(R.string.the_day_before_yest);
                        }
                        // Rows with both sums nonzero show both, and rows with only revenue show
                        // revenue. Every other row, including one with both sums at zero, uses the
                        // expenditure format.
                        if (cdme.revenue != 0 && cdme.expenditure != 0) {
                            itemList.add(new MenuItem(i, String.format(mActivity.getString(R.string.s_revenue_2f_y), strDate, cdme.revenue, cdme.expenditure)));
                        } else if (cdme.revenue != 0) {
                            itemList.add(new MenuItem(i, String.format(mActivity.getString(R.string.s_revenue_2f_y_1), strDate, cdme.revenue)));
                        } else {
                            itemList.add(new MenuItem(i, String.format(mActivity.getString(R.string.s_expenditure_2), strDate, cdme.expenditure)));
                        }
                    }
                }

                if (hasMore) {
                    itemList.add(new MenuItem(CMD_GENERAL_LOAD_MORE, mActivity.getString(R.string.load_more)));
                }
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.daily_revenue_exp);
            }

            @Override
            public void onCmdItemClicked(MenuItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case CMD_GENERAL_LOAD_MORE:
                        // The offset is page * pageSize: in week mode, after one page, rows 7 to
                        // 13.
                        DatabaseManager.getInstance().countDailyMoney(null, page * pageSize, pageSize, (moneyList) -> {
                            if (Fusion.isEmpty(moneyList)) {
                                Fusion.syncForceTTS(mActivity.getString(R.string.no_more_data));
                                hasMore = false;
                            } else {
                                page ++;
                                entities = new ArrayList<>();
                                entities.addAll(moneyList);
                                hasMore = moneyList.size() >= pageSize;
                            }
                            refreshFragment();
                        });
                        break;
                    default:
                        String strDate = entities.get(cmdItem.cmdStrId).localizeDate(mActivity);
                        int year = Integer.valueOf(strDate.substring(0, 4));
                        int month = strDate.indexOf(mActivity.getString(R.string.month));
                        // Year and month are parsed as in the monthly list.
                        month = Integer.valueOf(strDate.substring(5, month));
                        int day = strDate.indexOf(mActivity.getString(R.string.day));
                        // The day is the text between the month marker and the day marker.
                        day = Integer.valueOf(strDate.substring(strDate.indexOf(mActivity.getString(R.string.month)) + 1, day));
                        Calendar today = DateFormatter.getCalendar(year, month, day);
                        Calendar tomorrow = DateFormatter.getCalendar(year, month, day);
                        // Adding one day gives the exclusive end of a one-day range. Calendar.add
                        // carries month and year ends correctly.
                        tomorrow.add(Calendar.DATE, 1);

                        showFlowList(today.getTimeInMillis(), tomorrow.getTimeInMillis());
                        break;
                }
            }
        });
    }

    private void showFlowList(long start, long end) {
        // The query is asynchronous. An empty result speaks a message and stays on the current
        // screen instead of opening an empty list.
        DatabaseManager.getInstance().queryRevenueExpendituresByDate(start, end, (rfs) -> {
            if (Fusion.isEmpty(rfs)) {
                Fusion.syncTTS(mActivity.getString(R.string.no_related_flow));
                return;
            }

            mActivity.enter(new FlowDetailList(mActivity, rfs));
        });
    }

    // Re-subscribes to today's records whenever the configured date order changes.
    private void loadFlowList() {
        // The date order's ordinal is also passed to the query, so it determines how today's
        // records are ordered.
        int ordinal = DatabaseManager.getInstance().getDateOrder().ordinal();
        if (cachedOrdinal != ordinal) {
            MainActivity a = (MainActivity) this.mActivity;
            // The old subscription is dropped first so that two observers never write flowItems.
            if (flowLiveData != null) {
                flowLiveData.removeObservers(a);
            }
            cachedOrdinal = ordinal;
            // The today range is computed anew on each resubscription.
            flowLiveData = DatabaseManager.getInstance().revenueExpenditureDao.queryRecordsLive(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd(), cachedOrdinal);
            flowLiveData.observe(a, rfs -> {
                flowItems = rfs;
                scheduleRefresh();
            });
        }
    }

    /**
     * Negative ids keep load-more distinct from row indices in the nested lists, which start at 0.
     */
    private static final int CMD_GENERAL_LOAD_MORE = -1;
    private static final int CMD_ADD_EXPENDITURE = -1;
    private static final int CMD_ADD_REVENUE = -2;
    private static final int CMD_BUDGET = -3;
    private static final int CMD_THIS_MONTH = -4;
    private static final int CMD_THIS_WEEK = -5;
    private static final int CMD_TODAY = -6;

    @Override
    protected String getSummaryText() {
        return mActivity.getString(R.string.bill);
    }
}
