/*
 * Shows the settlement menu and routes its choices. The menu lists how many settlements are
 * settled and unsettled, with their money totals, then opens an edit screen, a settled or
 * unsettled listing, or a time-range submenu. The submenu turns a preset or custom range into
 * start and end times in milliseconds and hands them to querySettlements. querySettlements starts
 * the statistics screen and, through the DatabaseManager callback, either enters
 * SettlementListFragment or speaks a message. The custom range chains two date pickers with
 * request codes 7 then 8, and the anonymous fragment's fields hold the start date between the two
 * picks.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class SettlementMenu extends FinancialMainFragment {
	public SettlementMenu(MainActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<CommonItem> items) {
		super.fillListView(items);
		// GROUP BY gives at most one row per distinct settled value. Any value other than 1 counts
		// as unsettled, and the counters start at zero, so a state with no rows shows 0
		// transactions and 0 money.
		Cursor cursor = DatabaseManager.getInstance().database.query("SELECT settled, count(*) as total, sum(money) as totalmoney FROM Settlement GROUP BY settled", null);
		int unsettledTotal = 0, settledTotal = 0;
		float settledMoney = 0, unsettledMoney = 0;
		while (cursor.moveToNext()) {
			int settled = cursor.getInt(0);
			if (settled == 1) {
				settledMoney = cursor.getFloat(2);
				settledTotal = cursor.getInt(1);
			} else {
				unsettledMoney = cursor.getFloat(2);
				unsettledTotal = cursor.getInt(1);
			}
		}
		cursor.close();

		// The ids 0 to 3 given here are the cases switched on in onCmdItemClicked, so the two must
		// change together.
		items.add(new MenuItem(0, mActivity.getString(R.string.add), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.add_a_bill_to_be_se))));
		items.add(new MenuItem(1, mActivity.getString(R.string.settled), String.format(mActivity.getString(R.string.d_transactions_in), settledTotal, settledMoney)));
		items.add(new MenuItem(2, mActivity.getString(R.string.unsettled), String.format(mActivity.getString(R.string.d_transactions_in), unsettledTotal, unsettledMoney)));
		items.add(new MenuItem(3, mActivity.getString(R.string.go_to_settlement), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.select_bills_to_be))));
	}

	@Override
	public void onCmdItemClicked(MenuItem menuItem) {
		switch (menuItem.cmdStrId) {
		case 0:
			mActivity.enter(new SettlementEditFragment(mActivity));
			break;
		case 1:
			// Passing null for both times applies no time filter, so this lists every settled
			// settlement.
			querySettlements(null, null, true);
			break;
		case 2:
			querySettlements(null, null, false);
			break;
		case 3:
			openTimeRangeMenu();
			break;
		}
	}

	@Override
	protected String getSummaryText() {
		return mActivity.getString(R.string.settlement);
	}

	private void openTimeRangeMenu() {
		mActivity.enter(new CommonListFragment(mActivity) {
			private Calendar startDate, endDate;

			@Override
			public void fillListView(List<CommonItem> list) {
				list.add(new MenuItem(0, mActivity.getString(R.string.today)));
				list.add(new MenuItem(1, mActivity.getString(R.string.nearly_3_days)));
				list.add(new MenuItem(2, mActivity.getString(R.string.this_week)));
				list.add(new MenuItem(3, mActivity.getString(R.string.this_month)));
				list.add(new MenuItem(4, mActivity.getString(R.string.custom_time)));
				list.add(new MenuItem(5, mActivity.getString(R.string.all)));
			}

			@Override
			public String getPromptText() {
				return mActivity.getString(R.string.statistics_by_time);
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				switch (requestCode) {
					// 7: start date picked, 8: end date picked
					case 7:
					case 8:
						// The picker's month is converted to Calendar's 0-based month by
						// subtracting 1. Missing extras default to 0.
						int year = data.getIntExtra("SelectResult1", 0);
						int month = data.getIntExtra("SelectResult2", 0);
						int day = data.getIntExtra("SelectResult3", 0);
						Calendar date = Calendar.getInstance();
						// clear() zeroes the time of day, so the date is midnight and not the
						// current clock time.
						date.clear();
						date.set(Calendar.YEAR, year);
						date.set(Calendar.MONTH, month - 1);
						date.set(Calendar.DATE, day);

						if (requestCode == 7) {
							startDate = date;
							FinancialDialogs.showDatePicker(mActivity, 8);
						} else {
							// Moving one day forward makes the window end at midnight after the
							// chosen day, as the presets do. For example, picking the 10th gives
							// an end of the 11th at 00:00.
							date.add(Calendar.DATE, 1);
							endDate = date;
							querySettlements(startDate.getTimeInMillis(), endDate.getTimeInMillis(), false);
						}
						break;
				}
			}

			@Override
			public void onCmdItemClicked(MenuItem menuItem) {
				// Each range starts as today 00:00 to tomorrow 00:00, and each case only moves the
				// start back.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startDate = calendar;
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.SECOND, 0);
				tomorrow.set(Calendar.MILLISECOND, 0);
				tomorrow.add(Calendar.DATE, 1);
				endDate = tomorrow;

				switch (menuItem.cmdStrId) {
				case 0:
					break;
				case 1:
					// Going back two days covers three calendar days. On the 15th this gives the
					// 13th 00:00 to the 16th 00:00.
					startDate.add(Calendar.DATE, -2);
					break;
				case 2:
					// weeks start on Monday
					int weekDay = startDate.get(Calendar.DAY_OF_WEEK);
					if (weekDay == Calendar.SUNDAY) {
						weekDay += 7;
					}
					startDate.add(Calendar.DATE, 2 - weekDay);
					break;
				case 3:
					startDate.set(Calendar.DATE, 1);
					break;
				case 4:
					// Returning skips the query here; the chosen dates arrive later through
					// onActivityResult.
					FinancialDialogs.showDatePicker(mActivity, 7);
					return;
				case 5:
					querySettlements(null, null, false);
					return;
				}

				querySettlements(startDate.getTimeInMillis(), endDate.getTimeInMillis(), false);
			}
		});
	}

	private void querySettlements(Long startDate, Long endDate, Boolean settled) {
		// The same start, end and settled values go both to the statistics screen and to the
		// DatabaseManager query run inside the callback. An empty result speaks a message instead
		// of opening the list screen.
		SettlementStatisticsFragment.startStatistics(mActivity, startDate, endDate, null, null, null, null, settled, refreshHandler -> DatabaseManager.getInstance().querySettlements(startDate, endDate, settled, list -> {
			if (Fusion.isEmpty(list)) {
				Fusion.syncTTS(mActivity.getString(R.string.no_related_settleme));
				return;
			}
			mActivity.enter(new SettlementListFragment(mActivity, list, settled));
		}));
	}
}
