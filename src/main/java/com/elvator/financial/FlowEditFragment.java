/*
 * Shows one existing revenue or expenditure record as a menu of rows (amount, category, object,
 * account, time, remarks and a save row) and lets each row be changed in place. Each row's id in
 * fillListView is the case number onCmdItemClicked switches on. Editing the time takes two
 * activity results in a row: the date picker (request 1) and then a three-counter SelectorWidget
 * (request 2), both writing into the calendar field that row 4 creates. save() runs from the save
 * row or a right fling; it hands the old and new account and amount to DatabaseManager, and its
 * callback announces success, notifies the handler and goes back.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.common.SelectorWidget;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edits an existing flow. Changes stay in these fields until save() writes them into
 * info.revenueExpenditureEntity.
 */
public class FlowEditFragment extends CommonListFragment {
	/**
	 * The record being edited; save() overwrites fields of its revenueExpenditureEntity directly
	 * rather than building a copy.
	 */
	private final RevenueExpenditureInfo info;
	private String amountText;
	private RevenueExpenditureCateEntity category;
	private TargetEntity target;
	private AccountEntity account;
	private Date time;
	/**
	 * Stays null until row 4 is clicked; onActivityResult writes into it, so the date and time
	 * results rely on that click having happened first.
	 */
	private Calendar calendar;
	private String remarks;

	public FlowEditFragment(CommonListActivity context, RevenueExpenditureInfo info,
			RefreshRequestHandler handler) {
		super(context, handler);
		this.info = info;
		RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
		// The amount is shown unsigned at full precision, for example -8.25 becomes "8.25". save()
		// restores the sign.
		amountText = String.valueOf(Math.abs(entity.money));
		category = info.revenueExpenditureCateEntity;
		target = info.targetEntity;
		account = info.accountEntity;
		time = entity.date;
		remarks = entity.remark;
	}

	@Override
	public void fillListView(List<CommonItem> listItems) {
		// The amount row adds the currency unit text after the number; if amountText is null the
		// row shows no value.
		listItems.add(new MenuItem(0, mActivity.getString(R.string.amount),
				amountText == null? null : amountText + mActivity.getString(R.string.yuan)));
		// The category row is left out when there is no category, but ids are fixed numbers, so
		// the other rows still match their switch cases.
		if (category != null) listItems.add(new MenuItem(1, mActivity.getString(R.string.classification), category.name));
		listItems.add(new MenuItem(2, mActivity.getString(R.string.object), target != null? target.name : null));
		listItems.add(new MenuItem(3, mActivity.getString(R.string.account), account.name));
		listItems.add(new MenuItem(4, mActivity.getString(R.string.time),
				CommonUtils.formatTimestamp(mActivity, time.getTime(), false))
		);
		listItems.add(new MenuItem(5, mActivity.getString(R.string.remarks), remarks));
		listItems.add(new MenuItem(6, mActivity.getString(R.string.modify)));
	}

	@Override public String getPromptText() {return mActivity.getString(R.string.flow_modification_i);}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers are ignored, which leaves time unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				int year = data.getIntExtra("SelectResult1", 0),
						month = data.getIntExtra("SelectResult2", 0),
						day = data.getIntExtra("SelectResult3", 0);
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				Calendar curr = Calendar.getInstance();
				curr.setTimeInMillis(System.currentTimeMillis());
				// Once the date is set, opens the time step: hour 0-23, minute and second 0-59,
				// each preset to the current clock rather than to the record's time, returning
				// with request code 2.
				Intent intent = new Intent(mActivity, SelectorWidget.class);
				intent.putExtra("Selectors", 3);
				intent.putExtra("StartValue1", 0);
				intent.putExtra("EndValue1", 23);
				intent.putExtra("CurrentValue1", curr.get(Calendar.HOUR_OF_DAY));
				intent.putExtra("CounterPrompt1", mActivity.getString(R.string.please_set_the_curr));
				intent.putExtra("StartValue2", 0);
				intent.putExtra("EndValue2", 59);
				intent.putExtra("CurrentValue2", curr.get(Calendar.MINUTE));
				intent.putExtra("CounterPrompt2", mActivity.getString(R.string.please_set_the_scor));
				intent.putExtra("StartValue3", 0);
				intent.putExtra("EndValue3", 59);
				intent.putExtra("CurrentValue3", curr.get(Calendar.SECOND));
				intent.putExtra("CounterPrompt3", mActivity.getString(R.string.please_set_the_seco));
				mActivity.startActivityForResult(intent, 2);
			} else if (requestCode == 2) {
				int hour = data.getIntExtra("SelectResult1", 0),
						minute = data.getIntExtra("SelectResult2", 0),
						second = data.getIntExtra("SelectResult3", 0);
				// HOUR_OF_DAY takes the 24-hour value straight from the first counter.
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);
				// time changes only after both steps finish, so cancelling the time step keeps the
				// old time even though calendar already holds the new date.
				time = calendar.getTime();
				refreshFragment();
			}
		}
	}

	@Override
	public void onCmdItemClicked(MenuItem item) {
		switch (item.cmdStrId) {
			case 0: FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_amount),
					amountText, input -> {
						amountText = input;
						refreshFragment();
					});
				break;
			// The category list is limited to revenue categories when the record is GeneralRevenue
			// and to the other kind otherwise; the callback only stores the choice.
			case 1: mActivity.enter(new CategoryListFragment2(mActivity,
					info.revenueExpenditureEntity.type == StatementType.GeneralRevenue, selectedItem -> {
						category = (RevenueExpenditureCateEntity)selectedItem;
					}));
				break;
			case 2: mActivity.enter(new TargetListFragment(mActivity, selectedItem -> target = (TargetEntity)selectedItem));
				break;
			case 3: mActivity.enter(new AccountListFragment(mActivity, selectedItem -> account = (AccountEntity)selectedItem));
				break;
			// A new Calendar set to now gives the date and time steps a base that they then
			// overwrite.
			case 4: calendar = Calendar.getInstance();
				FinancialDialogs.showDatePicker(mActivity, 1);
				break;
			case 5:
				InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_commen), null,
						remarks, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, input -> remarks = input);
				break;
			case 6: save();
				break;
		}
	}

	@Override
	public void onRightFling() {save();}

	private void save() {
		// Takes the old amount and account before the entity is overwritten, because the database
		// update receives both old and new values.
		float oldAmount = info.revenueExpenditureEntity.money;
		AccountEntity oldAccount = info.accountEntity;
		// keep the sign of the original amount (expenditures are negative)
		float newAmount = oldAmount < 0? -Float.valueOf(amountText) : Float.valueOf(amountText);
		RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
		entity.date = time;
		// With no category chosen, the stored cateId stays as it was.
		if (category != null) entity.cateId = category.id;
		entity.money = newAmount;
		// When there is no object, targetId is stored as -1.
		if (target != null) entity.targetId = target.getTargetId();
		else entity.targetId = -1;
		entity.accountId = account.getAccountId();
		entity.remark = remarks;
		// The callback runs only after the update finishes, so the handler gets the
		// already-changed info and the screen closes after that.
		DatabaseManager.getInstance().updateRevenueExpenditureAccounts(entity, oldAccount, account,
				oldAmount, newAmount, result -> {
					Fusion.syncForceTTS(mActivity.getString(R.string.modified_successful));
					handler.onRefreshRequest(info);
					mActivity.back();
				});
	}
}
