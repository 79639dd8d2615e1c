/*
 * Edit form that records one revenue or expenditure entry, shown as seven rows: amount, category,
 * object, account, time, remarks and save. Category, object and account start from the defaults
 * the DatabaseManager keeps for each side, and time starts at the current moment. Each row opens
 * an input dialog, a sub-list or a two-step date-then-time picker, and the result flows back into
 * the fields. Saving checks the fields, builds a RevenueExpenditureEntity, stores the chosen
 * values as the new defaults and inserts the entity. The form returns to the previous screen once
 * the insert reports back.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.common.SelectorWidget;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RevenueExpenditureEditFragment extends CommonListFragment {
    private final boolean isRevenue;
    /**
     * Raw text from the amount dialog, null until entered. It is parsed as a float only in save().
     */
    private String amount;
    private RevenueExpenditureCateEntity category;
    private TargetEntity target;
    private AccountEntity account;
    private Date time;
    private String remarks;
    /**
     * Scratch calendar for the date and time pickers. The time row creates it just before opening
     * the date picker, so it is set before onActivityResult uses it.
     */
    private Calendar calendar;

    public RevenueExpenditureEditFragment(CommonListActivity activity, boolean isRevenue) {
        super(activity);
        this.isRevenue = isRevenue;
        account = DatabaseManager.getInstance().getDefaultRevenueAccount(isRevenue);
        time = Calendar.getInstance().getTime();
        category = DatabaseManager.getInstance().getDefaultRevenueCate(isRevenue);
        this.target = DatabaseManager.getInstance().getDefaultRevenueTarget(isRevenue);
    }

    /**
     * Applies the same defaults as the two-argument constructor, then replaces only the account.
     * Because this() runs first, the default account cannot overwrite the given one.
     */
    public RevenueExpenditureEditFragment(CommonListActivity activity, boolean isRevenue, AccountEntity account) {
        this(activity, isRevenue);
        this.account = account;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        // Shows the amount with the currency unit appended, e.g. "12.5" followed by the yuan
        // string. A missing amount passes null as the row value.
        String amountText = amount == null ? null : amount + mActivity.getString(R.string.yuan);
        list.add(new MenuItem(0, mActivity.getString(R.string.amount), amountText));
        list.add(new MenuItem(1, mActivity.getString(R.string.classification), category == null ? null : category.name));
        list.add(new MenuItem(2, mActivity.getString(R.string.object), target == null ? null : target.name));
        list.add(new MenuItem(3, mActivity.getString(isRevenue ? R.string.collection_account : R.string.expenditure_account), account == null ? null : account.name));
        // time is set in the constructor and only ever replaced by a picker result, so it is never
        // null here.
        list.add(new MenuItem(4, mActivity.getString(R.string.time), CommonUtils.formatTimestamp(mActivity, time.getTime(), false)));
        list.add(new MenuItem(5, mActivity.getString(R.string.remarks), remarks));
        list.add(new MenuItem(6, mActivity.getString(R.string.save)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(isRevenue ? R.string.revenue_edit_interf : R.string.expenditure_edit_in);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the date picker started from the time row, and request 2 is the time picker
        // that it chains. A cancelled step leaves time unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 1) {
            int year = data.getIntExtra("SelectResult1", 0);
            int month = data.getIntExtra("SelectResult2", 0);
            int day = data.getIntExtra("SelectResult3", 0);
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so a picked month of 3 is stored as 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // The hour, minute and second pickers start at the current clock time, not at the time
            // already set on the entry.
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTimeInMillis(System.currentTimeMillis());
            Intent intent = new Intent(mActivity, SelectorWidget.class);
            intent.putExtra("Selectors", 3);
            intent.putExtra("StartValue1", 0);
            intent.putExtra("EndValue1", 23);
            intent.putExtra("CurrentValue1", calendarNow.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("CounterPrompt1", mActivity.getString(R.string.please_set_the_curr));
            intent.putExtra("StartValue2", 0);
            intent.putExtra("EndValue2", 59);
            intent.putExtra("CurrentValue2", calendarNow.get(Calendar.MINUTE));
            intent.putExtra("CounterPrompt2", mActivity.getString(R.string.please_set_the_scor));
            intent.putExtra("StartValue3", 0);
            intent.putExtra("EndValue3", 59);
            intent.putExtra("CurrentValue3", calendarNow.get(Calendar.SECOND));
            intent.putExtra("CounterPrompt3", mActivity.getString(R.string.please_set_the_seco));
            // The result comes back into this method with request code 2.
            mActivity.startActivityForResult(intent, 2);
        } else if (requestCode == 2) {
            int hour = data.getIntExtra("SelectResult1", 0);
            int minute = data.getIntExtra("SelectResult2", 0);
            int second = data.getIntExtra("SelectResult3", 0);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            // time changes only after both steps finish. If the time step is cancelled, the date
            // written to calendar is never applied.
            time = calendar.getTime();
            refreshFragment();
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case 0:
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_amount), amount, amount -> {
                    this.amount = amount;
                    refreshFragment();
                });
                break;
            case 1:
                // Unlike the dialog callbacks, these list callbacks only assign the field and do
                // not call refreshFragment().
                mActivity.enter(new CategoryListFragment2(mActivity, isRevenue, t -> {
                    category = (RevenueExpenditureCateEntity) t;
                }));
                break;
            case 2:
                mActivity.enter(new TargetListFragment(mActivity, t -> {
                    target = (TargetEntity) t;
                }));
                break;
            case 3:
                mActivity.enter(new AccountListFragment(mActivity, t -> {
                    account = (AccountEntity) t;
                }));
                break;
            case 4: {
                // A fresh calendar set to now is the base that the date and time results are
                // written into.
                calendar = Calendar.getInstance();
                FinancialDialogs.showDatePicker(mActivity, 1);
            }
            break;
            case 5:
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_commen), null, remarks, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                    remarks = text;
                    refreshFragment();
                });
                break;
            case 6:
                save();
                break;
        }
    }

    @Override
    public void onRightFling() {
        save();
    }

    private void save() {
        // Checks run in the order amount, category, account. Each missing field speaks its own
        // prompt and stops the save at the first one; object and remarks are optional.
        if (TextUtils.isEmpty(amount)) {
            Fusion.syncTTS(mActivity.getString(R.string.not_enter_amount_w));
            return;
        }
        if (category == null) {
            Fusion.syncTTS(mActivity.getString(R.string.not_set_cate_w));
            return;
        }
        if (account == null) {
            Fusion.syncTTS(mActivity.getString(R.string.not_set_up_account_w));
            return;
        }


        RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
        entity.date = time;
        entity.cateId = category.id;
        entity.type = isRevenue ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure;
        // Float.valueOf parses the typed text. Expenditures are stored as negative values, so an
        // expense of 30 becomes -30.
        entity.money = Float.valueOf(amount);
        if (!isRevenue) entity.money = -entity.money;
        if (target != null)
            entity.targetId = target.getTargetId();
        entity.accountId = account.getAccountId();
        entity.remark = remarks;
        // The chosen account, category and object become the defaults for the next form on the
        // same side, even before the insert completes. A null object is stored as well.
        DatabaseManager.getInstance().setDefaultRevenueAccount(isRevenue, account);
        DatabaseManager.getInstance().setDefaultRevenueCate(isRevenue, category);
        DatabaseManager.getInstance().setDefaultRevenueTarget(isRevenue, target);

        // On completion the form speaks the success message and closes. The callback's result is
        // not examined.
        DatabaseManager.getInstance().insertRevenueExpenditure(entity, result -> {
            Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
            mActivity.back();
        });


    }

}
