/*
 * Shows settlement totals folded by day, month or year and drills down on tap. startStatistics
 * asks the database for per-date counts when bill folding is on, opening a new fragment of this
 * class for a non-empty result and calling the handler for an empty result or when folding is off.
 * The folding level is read from the first row's date label. Tapping a month or year row reruns
 * startStatistics for that period with the same filters, whose handler lists the period's
 * settlements; tapping a day row goes to showSettlementsBetween for that day. typeFilter chooses
 * which counts each row prints.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.CountDateSettlementEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.FoldingType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class SettlementStatisticsFragment extends CommonListFragment {
    private final List<CountDateSettlementEntity> entities;
    private final FoldingType folding;
    private final Boolean typeFilter;//null为全部，true为已结算，false为未结算

    /**
     * Filter values kept so that a month or year drill-down keeps the same filters; null means no
     * limit on that field.
     */
    private final Float minMoney;
    private final Float maxMoney;
    private final Integer targetId;
    private final Integer cateId;

    public SettlementStatisticsFragment(CommonListActivity activity, List<CountDateSettlementEntity> entities, Long startTime, Long endTime, Float minMoney, Float maxMoney,
                                        Integer targetId, Integer cateId, Boolean typeFilter) {
        super(activity);

        this.entities = entities;

        this.typeFilter = typeFilter;
        this.minMoney = minMoney;
        this.maxMoney = maxMoney;
        this.targetId = targetId;
        this.cateId = cateId;

        // Reads the first entity, so the list must not be empty; startStatistics builds this
        // fragment only from a non-empty result.
        String dateStr = entities.get(0).dateStr;
        // The day word is checked before the month word because day labels contain both.
        if (dateStr.contains(mActivity.getString(R.string.day))) {
            //日报表
            folding = FoldingType.DAY;
        } else if (dateStr.contains(mActivity.getString(R.string.month))) {
            //月报表
            folding = FoldingType.MONTH;
        } else {
            //年报表
            folding = FoldingType.YEAY;
        }
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        for (int i = 0; i < entities.size(); ++i) {
            CountDateSettlementEntity rs = entities.get(i);
            // With no filter each row shows pending, settled and combined count, money and
            // quantity, with the combined values summed here.
            if (typeFilter == null) {
                itemList.add(new MenuItem(i,
                    String.format(mActivity.getString(R.string.s_d_of_pending), rs.dateStr, rs.unsettledCount, rs.unsettledMoney,
                        FinancialDialogs.formatAmount(rs.unsettledNum), rs.settledCount, rs.settledMoney,
                        FinancialDialogs.formatAmount(rs.settledNum), rs.settledCount + rs.unsettledCount,
                        rs.settledMoney + rs.unsettledMoney, FinancialDialogs.formatAmount(rs.settledNum + rs.unsettledNum))));
            } else if (typeFilter == true) {
                // Reached only for a non-null filter, so unboxing the Boolean here cannot meet
                // null.
                itemList.add(new MenuItem(i,
                    String.format(mActivity.getString(R.string.s_d_transactions), rs.dateStr, rs.settledCount, rs.settledMoney, FinancialDialogs.formatAmount(rs.settledNum))));
            } else {
                itemList.add(new MenuItem(i,
                    String.format(mActivity.getString(R.string.s_d_transactions), rs.dateStr, rs.unsettledCount, rs.unsettledMoney, FinancialDialogs.formatAmount(rs.unsettledNum))));
            }
        }
    }

    @Override
    public String getPromptText() {
        if (folding == FoldingType.DAY) {
            //日报表
            return mActivity.getString(R.string.daily_statistics_in);
        } else if (folding == FoldingType.MONTH) {
            return mActivity.getString(R.string.monthly_statistics);
        } else {
            return mActivity.getString(R.string.statistics_by_year);
        }
    }


    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        // The item id is the row's index in entities.
        CountDateSettlementEntity rs = entities.get(menuItem.cmdStrId);

        String dateStr = rs.dateStr;
        int year, month, day;
        if (folding == FoldingType.DAY) {
            //前4位为年，年与月字之间为月，月字与日字之间为日
            year = Integer.valueOf(dateStr.substring(0, 4));

            // Month is the text from index 5 up to the month word, and the day parse below starts
            // one character after the month word, so the month word is taken to be one character
            // long.
            month = Integer.valueOf(dateStr.substring(5, dateStr.indexOf(mActivity.getString(R.string.month))));
            day = Integer.valueOf(dateStr.substring(dateStr.indexOf(mActivity.getString(R.string.month)) + 1,
                dateStr.indexOf(mActivity.getString(R.string.day))));
            Calendar startTime = DateFormatter.getCalendar(year, month, day);
            Calendar endTime = DateFormatter.getCalendar(year, month, day);
            // The day range ends one day after its start.
            endTime.add(Calendar.DAY_OF_MONTH, 1);

            showSettlementsBetween(startTime.getTimeInMillis(), endTime.getTimeInMillis());
        } else {
            year = Integer.valueOf(dateStr.substring(0, 4));
            if (folding == FoldingType.MONTH) {
                month = Integer.valueOf(dateStr.substring(5, dateStr.indexOf(mActivity.getString(R.string.month))));
            } else {
                // Year rows start on January 1 and end a year later.
                month = 1;
            }

            Calendar startTime = DateFormatter.getCalendar(year, month, 1);
            Calendar endTime = DateFormatter.getCalendar(year, month, 1);

            if (folding == FoldingType.MONTH) {
                //显示当月的数据
                endTime.add(Calendar.MONTH, 1);
            } else {
                //显示当年的数据
                endTime.add(Calendar.YEAR, 1);
            }

            // The original filters go along so that the next level stays filtered the same way.
            startStatistics(mActivity, startTime.getTimeInMillis(), endTime.getTimeInMillis(), minMoney, maxMoney, targetId, cateId, typeFilter,
                new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                        // Runs only when no deeper level comes back and lists the settlements for
                        // the whole period.
                        showSettlementsBetween(startTime.getTimeInMillis(), endTime.getTimeInMillis());
                    }
                });
        }
    }

    private void showSettlementsBetween(final Long startTime, final Long endTime) {
        // A single day drops the money, target and category filters but keeps the settled one.
        startStatistics(mActivity, startTime, endTime, null, null, null, null, typeFilter, new RefreshRequestHandler() {
            @Override
            public void onRefreshRequest(Object obj) {
                DatabaseManager.getInstance().querySettlements(startTime, endTime, typeFilter, rs -> {
                    // An empty result gives a spoken notice instead of opening an empty list.
                    if (Fusion.isEmpty(rs)) {
                        Fusion.syncTTS(mActivity.getString(R.string.no_related_settleme));
                    } else {
                        mActivity.enter(new SettlementListFragment(mActivity, rs, typeFilter));
                    }
                });
            }
        });
    }

    public static void startStatistics(CommonListActivity activity, final Long startTime, final Long endTime, Float minMoney, Float maxMoney,
                                       Integer targetId, Integer cateId, Boolean typeFilter, final RefreshRequestHandler handler) {
        // With folding off no counts are queried and the caller goes straight to its own listing.
        if (DatabaseManager.getInstance().isBillFoldingEnabled()) {
            DatabaseManager.getInstance().countSettlementByDate(startTime, endTime, minMoney, maxMoney, targetId, cateId, typeFilter, rs -> {
                if (Fusion.isEmpty(rs)) {
                    //没有日期了
                    handler.onRefreshRequest(false);
                } else {
                    //有下一级，继续显示列表
                    activity.enter(new SettlementStatisticsFragment(activity, rs,
                        startTime, endTime, minMoney, maxMoney, targetId, cateId, typeFilter));
                }
            });
        } else {
            //没有日期折叠，直接筛选
            handler.onRefreshRequest(false);
        }
    }
}
