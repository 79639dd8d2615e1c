/*
 * Collects optional filters for a search over revenue and expenditure records: date range, amount
 * range, account, category and target. Each item opens a picker, dialog or selection page that
 * sets its condition, and the list shows each condition's current value. The query item and a
 * right fling both run queryFlows, which turns the conditions into nullable arguments for one
 * database call. It then opens the results or speaks that none were found. accountMode changes the
 * category and account queries and opens results in TrashListFragment instead of FlowDetailList.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QueryConditionFragment
        extends CommonListFragment
{
    /**
     * Passed to the queries, and it also decides which results page opens; see queryFlows.
     */
    private final boolean accountMode;

    private TargetEntity target;

    private Date startDate;

    private Date endDate;

    /**
     * Both bounds are kept as entered text and parsed only when neither is empty.
     */
    private String minAmount;

    private String maxAmount;

    /**
     * category, account, allCategories and isRevenue are package-private so selection pages in
     * this package can set them; AccountSelectionFragment sets account.
     */
    RevenueExpenditureCateEntity category;

    AccountEntity account;

    /**
     * When set, it overrides category and selects all revenue or all expenses, according to
     * isRevenue.
     */
    boolean allCategories = false;

    boolean isRevenue = false;

    public QueryConditionFragment(final CommonListActivity activity, final boolean accountMode) {
        super(activity);
        this.accountMode = accountMode;
    }

    @Override
    public void fillListView(final List<CommonItem> list) {
        // Each item's detail shows the current condition, or null while it is unset.
        list.add(new MenuItem(0, this.mActivity.getString(R.string.time_range), (this.startDate == null || this.endDate == null) ? null : this.mActivity.getString(R.string.range, DateFormatter.formatDate(this.mActivity, this.startDate), DateFormatter.formatDate(this.mActivity, this.endDate))));
        list.add(new MenuItem(5, this.mActivity.getString(R.string.amount_range), (this.minAmount == null || this.minAmount == null) ? null : this.mActivity.getString(R.string.range, this.minAmount, this.maxAmount)));
        list.add(new MenuItem(4, this.mActivity.getString(R.string.account), (this.account == null) ? null : this.account.name));
        list.add(new MenuItem(1, this.mActivity.getString(R.string.categories_and_item), this.allCategories ? (this.isRevenue ? this.mActivity.getString(R.string.all_revenue) : this.mActivity.getString(R.string.all_expenses)) : ((this.category == null) ? null : this.category.name)));
        list.add(new MenuItem(2, this.mActivity.getString(R.string.object), (this.target == null) ? null : this.target.name));
        list.add(new MenuItem(3, this.mActivity.getString(R.string.query)));
    }

    @Override
    public String getPromptText() {
        return this.mActivity.getString(R.string.condition_setting_i);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 7 is the start-date picker and 8 is
        // the end-date picker. Picking a start date opens the end-date picker straight away.
        if (resultCode == Activity.RESULT_OK && (requestCode == 7 || requestCode == 8)) {
            // Picker results arrive as year, month and day extras, each defaulting to 0 when
            // absent.
            final int year = intent.getIntExtra("SelectResult1", 0);
            final int month = intent.getIntExtra("SelectResult2", 0);
            final int day = intent.getIntExtra("SelectResult3", 0);
            final Calendar calendar = Calendar.getInstance();
            // All fields are cleared first, so fields not set below are local midnight rather than
            // the current time.
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so picker month 3 becomes Calendar.MONTH 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (requestCode == 7) {
                this.startDate = calendar.getTime();
                FinancialDialogs.showDatePicker(this.mActivity, 8);
            }
            else {
                // The end date is pushed to the last millisecond of its day, so records on that
                // day fall inside the range.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                this.endDate = calendar.getTime();
                this.refreshFragment();
            }
        }
    }

    @Override
    public void onCmdItemClicked(final MenuItem menuItem) {
        switch (menuItem.cmdStrId) {
            case 0: {
                // Only the start picker opens here; its result opens the end picker.
                FinancialDialogs.showDatePicker(this.mActivity, 7);
                break;
            }
            case 1: {
                // In accountMode, null is passed as the filter to the category query; otherwise
                // Boolean.FALSE is passed.
                DatabaseManager.getInstance().queryRevenueExpenditureCateInfosFiltered(this.accountMode ? null : Boolean.FALSE, info -> {
                    this.mActivity.enter(new CateSelectFragment(this, this.mActivity, info));
                    return;
                });
                break;
            }
            case 2: {
                // The target list's handler stores the chosen target.
                this.mActivity.enter(new TargetListFragment(this.mActivity, refreshRequest -> this.target = (TargetEntity)refreshRequest));
                break;
            }
            case 3: {
                this.queryFlows();
                break;
            }
            case 4: {
                DatabaseManager.getInstance().queryAccountsFiltered(this.accountMode ? null : Boolean.FALSE, list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(this.mActivity.getString(R.string.no_account));
                    }
                    else {
                        this.mActivity.enter(new AccountSelectionFragment(this, this.mActivity, list));
                    }
                });
                break;
            }
            case 5: {
                // Two dialogs open in a row, each with null as its initial text. Both values are
                // stored only after the maximum is entered.
                FinancialDialogs.showInputDialog(this.mActivity, this.mActivity.getString(R.string.please_enter_minimu), null, input -> FinancialDialogs.showInputDialog(this.mActivity, this.mActivity.getString(R.string.please_enter_maximu), null, input2 -> {
                    this.minAmount = input;
                    this.maxAmount = input2;
                    this.refreshFragment();
                    return;
                }));
                break;
            }
        }
    }

    @Override
    public void onRightFling() {
        this.queryFlows();
    }

    private void queryFlows() {
        Long startTime = null;
        Long endTime = null;
        // The time filter is set only when an end date exists, and the end picker opens only after
        // a start date is stored.
        if (this.endDate != null) {
            startTime = this.startDate.getTime();
            endTime = this.endDate.getTime();
        }
        Integer targetId = null;
        if (this.target != null) {
            targetId = this.target.targetId;
        }
        StatementType type = null;
        Integer cateId = null;
        Integer topCateId = null;
        // allCategories takes precedence: it filters by statement type only and leaves both
        // category ids null.
        if (this.allCategories) {
            type = (this.isRevenue ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure);
        }
        else if (this.category != null) {
            // a non-constant category without parent is queried as a top-level category
            if (!this.category.isConstant() && this.category.parentId == -1) {
                // A non-constant category whose parentId is -1 goes into topCateId, and any other
                // category goes into cateId, so at most one of the two is set.
                topCateId = this.category.id;
            }
            else {
                cateId = this.category.id;
            }
        }
        Integer accountId;
        if (this.account != null) {
            accountId = this.account.accountId;
        }
        else {
            accountId = null;
        }
        Float minMoney = null;
        Float maxMoney = null;
        // An amount range needs both bounds; if either is empty, the amount filter is dropped.
        if (!TextUtils.isEmpty(this.minAmount) && !TextUtils.isEmpty(this.maxAmount)) {
            minMoney = Float.valueOf(this.minAmount);
            maxMoney = Float.valueOf(this.maxAmount);
        }
        // Every unset condition is passed as null.
        DatabaseManager.getInstance().queryRevenueExpenditureInfosFiltered(startTime, endTime, minMoney, maxMoney, accountId, targetId, type, cateId, topCateId, this.accountMode, list -> {
            if (Fusion.isEmpty(list)) {
                Fusion.syncTTS(this.mActivity.getString(R.string.no_related_flow));
            }
            else if (this.accountMode) {
                this.mActivity.enter(new TrashListFragment(this.mActivity, list));
            }
            else {
                this.mActivity.enter(new FlowDetailList(this.mActivity, list));
            }
            return;
        });
    }
}
