/*
 * Collects optional filters for a settlement query: a date range, a min/max amount pair, a
 * settlement category, a target and a settled/unsettled/all choice. Each filter is shown as a list
 * row whose subtitle echoes its current value. Each row opens a picker screen or input dialog that
 * writes its result back into a field here. The query row or a right fling reads the fields, turns
 * them into nullable times, amounts and ids, and hands them to
 * SettlementStatisticsFragment.startStatistics. It also passes a callback that runs
 * DatabaseManager.querySettlementsFiltered with the same values and opens the result list.
 */
package com.elvator.financial;

import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.DateType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class SettlementQueryFragment extends CommonListFragment {

    private DateType dateRange;
    private String minAmountText;
    private String maxAmountText;
    /**
     * Unlike the other filters it is package-visible and never assigned in this class; case 2
     * hands this fragment to TargetSelectFragment.
     */
    TargetEntity target;
    private SettlementCateEntity settlementCate;
    /**
     * Tri-state: null means all, true settled, false unsettled; the value reaches the query and
     * the result list unchanged.
     */
    private Boolean settled;

    SettlementQueryFragment(StatisticsFragment statisticsFragment, CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        String timeTitle = mActivity.getString(R.string.time_range);
        String timeSubTitle = dateRange == null ? null : mActivity.getString(R.string.range,
                DateFormatter.formatDate(mActivity, dateRange.getStartTime()), DateFormatter.formatDate(mActivity, dateRange.getEndTime()));
        // Command ids do not follow display order; the amount row is id 5 but shown second, and
        // onCmdItemClicked switches on ids, not positions.
        items.add(new MenuItem(0, timeTitle, timeSubTitle));
        String amountTitle = mActivity.getString(R.string.amount_range);
        String amountSubTitle = minAmountText != null && minAmountText != null ? mActivity.getString(R.string.range, minAmountText, maxAmountText) : null;
        items.add(new MenuItem(5, amountTitle, amountSubTitle));
        String projectTitle = mActivity.getString(R.string.project);
        String projectSubTitle = settlementCate == null ? null : settlementCate.name;
        items.add(new MenuItem(1, projectTitle, projectSubTitle));
        String objectTitle = mActivity.getString(R.string.object);
        String objectSubTitle = target == null ? null : target.name;
        items.add(new MenuItem(2, objectTitle, objectSubTitle));
        String settledTitle = mActivity.getString(R.string.type);
        // A null settled value is shown with the "all" string, matching the tri-state meaning of
        // the field.
        String settledSubTitle = settled == null ? mActivity.getString(R.string.all) :
                (settled ? mActivity.getString(R.string.settled) :
                        mActivity.getString(R.string.unsettled));
        items.add(new MenuItem(3, settledTitle, settledSubTitle));
        String queryTitle = mActivity.getString(R.string.query);
        items.add(new MenuItem(4, queryTitle));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.query_criteria_sett);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        switch (item.cmdStrId) {
            case 0: {
                // The picker callback only stores the chosen DateType; conversion to milliseconds
                // happens later in querySettlements.
                mActivity.enter(new DateRangeFragment(mActivity, selectedObj ->
                        dateRange = (DateType) selectedObj));
                break;
            }
            case 1: {
                mActivity.enter(new SettlementCateListFragment(mActivity, selected -> settlementCate = (SettlementCateEntity) selected));
                break;
            }
            case 2: {
                // Targets are loaded first, and the selection screen opens inside the callback
                // once the list is available.
                DatabaseManager.getInstance().queryTargets(targets -> mActivity.enter(new TargetSelectFragment(this, mActivity, targets)));
                break;
            }
            case 3: {
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> items) {
                        items.add(new MenuItem(0, mActivity.getString(R.string.unsettled)));
                        items.add(new MenuItem(1, mActivity.getString(R.string.settled)));
                        items.add(new MenuItem(2, mActivity.getString(R.string.all)));
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.type_selection_inte);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        // Row ids 0, 1 and 2 map to false, true and null; every choice then
                        // returns to this screen with back().
                        switch (item.cmdStrId) {
                            case 0:
                                settled = false;
                                break;
                            case 1:
                                settled = true;
                                break;
                            case 2:
                                settled = null;
                                break;
                        }
                        mActivity.back();
                    }
                });
                break;
            }
            case 4: {
                querySettlements();
                break;
            }
            case 5: {
                // The minimum is asked first and the maximum in a nested dialog; both fields are
                // written together inside the inner callback, so the pair only changes once a
                // maximum has been entered, and refreshFragment then redraws the subtitles.
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_minimu), null, minAmountText -> {
                    FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_maximu), null, maxAmountText -> {
                        this.minAmountText = minAmountText;
                        this.maxAmountText = maxAmountText;
                        refreshFragment();
                    });
                });
            }
        }
    }

    @Override
    public void onRightFling() {
        querySettlements();
    }

    private void querySettlements() {
        Long startTime = null;
        Long endTime = null;
        // With no date range both times stay null; otherwise the range's start and end are
        // converted to epoch milliseconds.
        if (dateRange != null) {
            startTime = dateRange.getStartTime().getTime();
            endTime = dateRange.getEndTime().getTime();
        }
        Integer targetId = null;
        if (target != null) {
            targetId = target.targetId;
        }
        Float minAmount = null;
        Float maxAmount = null;
        // Amounts are parsed only when both texts are non-empty; for example "100" and "500" give
        // 100.0f and 500.0f, while "100" with an empty maximum gives no amount filter at all.
        if (!TextUtils.isEmpty(minAmountText)
                && !TextUtils.isEmpty(maxAmountText)) {
            minAmount = Float.valueOf(minAmountText);
            maxAmount = Float.valueOf(maxAmountText);
        }
        Integer cateId = null;
        if (settlementCate != null) {
            cateId = settlementCate.id;
        }

        // Effectively-final copies are needed because the lambda below cannot capture startTime
        // and the others, which are reassigned above.
        Long finalStartTime = startTime;
        Long finalEndTime = endTime;
        Float finalMinAmount = minAmount;
        Float finalMaxAmount = maxAmount;
        Integer finalCateId = cateId;
        Integer finalTargetId = targetId;
        // startStatistics receives the filters directly, and its refresh callback repeats the
        // database query with the captured copies and the current settled value.
        SettlementStatisticsFragment.startStatistics(mActivity, startTime, endTime, minAmount, maxAmount, targetId, cateId, settled,
                refreshRequest -> {
                    DatabaseManager.getInstance().querySettlementsFiltered(
                            finalStartTime, finalEndTime, finalMinAmount, finalMaxAmount,
                            finalCateId, finalTargetId, settled, entityList -> {
                                // An empty result plays a spoken notice and opens no list.
                                if (Fusion.isEmpty(entityList)) {
                                    Fusion.syncTTS(mActivity.getString(R.string.no_related_settleme));
                                    return;
                                }
                                mActivity.enter(new SettlementListFragment(mActivity, entityList, settled));
                            });
                });
    }
}
