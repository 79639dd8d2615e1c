/*
 * Lists money totals grouped by date (day, month or year) for flows that match a set of filters,
 * and lets the user drill down from any group. The static open() asks DatabaseManager for the
 * grouped counts and opens this list only when bill folding is enabled and there is at least one
 * result; otherwise it calls the handler with false. Clicking a day group goes straight to listing
 * its flows. Clicking a month or year group calls open() again on that narrower range, with a
 * handler that falls back to listing the flows. All the filter fields are passed unchanged into
 * every later query.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.CountDateMoneyEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.FoldingType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class StatisticsListFragment extends CommonListFragment {
	private final List<CountDateMoneyEntity> entities;
	private final Float minAmount, maxAmount;
	private final Integer accountId, targetId;
	/**
	 * Filters kept so that each drill-down and flow query uses the same criteria as this list.
	 */
	private final StatementType statementType; private final Integer cateId, parentCateId;
	private final FoldingType foldingType;

	public StatisticsListFragment(CommonListActivity context, List<CountDateMoneyEntity> entities, Long beginTime,
			Long endTime, Float minAmount, Float maxAmount, Integer accountId, Integer targetId, StatementType statementType, Integer cateId, Integer parentCateId) {
		super(context);
		this.entities = entities;
		this.minAmount = minAmount; this.maxAmount = maxAmount; this.accountId = accountId;
		this.targetId = targetId; this.statementType = statementType;
		this.cateId = cateId; this.parentCateId = parentCateId;
		// Needs a non-empty list; open() only builds this fragment when the result is not empty.
		// The grouping level is found from the first entry's localized date: the day unit means
		// DAY, otherwise the month unit means MONTH, otherwise year.
		String date = entities.get(0).localizeDate(context);
		if (date.contains(mActivity.getString(R.string.day))) foldingType = FoldingType.DAY;
		else if (date.contains(mActivity.getString(R.string.month))) foldingType = FoldingType.MONTH;
		else foldingType = FoldingType.YEAY;
	}

	@Override
	public void fillListView(List<CommonItem> listItems) {
		// Each row's command id is its index in entities, so onCmdItemClicked can read the entity
		// back.
		for (int i = 0; i < entities.size(); ++i) {
			CountDateMoneyEntity entity = entities.get(i);
			// When one of the two totals is zero, only the other is shown; if both are zero, the
			// expenditure format is used.
			if (entity.revenue == 0f || entity.expenditure == 0f) {
				if (entity.revenue != 0f) listItems.add(new MenuItem(i,
						String.format(mActivity.getString(R.string.s_revenue_2f_y_1), entity.localizeDate(mActivity),
								entity.revenue))
				);
				else listItems.add(new MenuItem(i,
							String.format(mActivity.getString(R.string.s_expenditure_2), entity.localizeDate(mActivity),
									entity.expenditure))
				);
			} else listItems.add(new MenuItem(i,
						String.format(mActivity.getString(R.string.s_revenue_2f_y), entity.localizeDate(mActivity),
								entity.revenue, entity.expenditure))
				);
		}
	}

	@Override public String getPromptText() {
		if (foldingType == FoldingType.DAY) return mActivity.getString(R.string.daily_statistics_in);
		else if (foldingType == FoldingType.MONTH) return mActivity.getString(R.string.monthly_statistics);
		else return mActivity.getString(R.string.statistics_by_year);
	}

	@Override
	public void onCmdItemClicked(MenuItem item) {
		// Parsing relies on the localized date layout: the year is the first four characters, the
		// month runs from index 5 up to the month unit, and the day starts one character after the
		// month unit and ends at the day unit.
		String date = entities.get(item.cmdStrId).localizeDate(mActivity);
		if (foldingType == FoldingType.DAY) {
			int year = Integer.valueOf(date.substring(0, 4));
			int month = Integer.valueOf(date.substring(5, date.indexOf(mActivity.getString(R.string.month))));
			int day = Integer.valueOf(date.substring(date.indexOf(mActivity.getString(R.string.month)) + 1,
					date.indexOf(mActivity.getString(R.string.day))));
			// The range is half-open, from midnight of that day up to midnight of the next, so a
			// flow at exactly the end time falls into the following day.
			Calendar beginTime = DateFormatter.getCalendar(year, month, day);
			Calendar endTime = DateFormatter.getCalendar(year, month, day);
			endTime.add(Calendar.DAY_OF_MONTH, 1);
			queryRange(beginTime.getTimeInMillis(), endTime.getTimeInMillis());
		} else {
			int year = Integer.valueOf(date.substring(0, 4));
			int month = foldingType == FoldingType.MONTH?
					Integer.valueOf(date.substring(5, date.indexOf(mActivity.getString(R.string.month)))) : 1;
			// A month group spans the 1st up to the 1st of the next month; a year group spans
			// January 1 up to January 1 of the next year, because month is set to 1.
			Calendar beginTime = DateFormatter.getCalendar(year, month, 1);
			Calendar endTime = DateFormatter.getCalendar(year, month,1);
			if (foldingType == FoldingType.MONTH) endTime.add(Calendar.MONTH, 1);
			else endTime.add(Calendar.YEAR, 1);
			// Drills down one level; if folding is off or the narrower range has no counts, the
			// handler lists the flows for that range instead.
			open(mActivity, beginTime.getTimeInMillis(), endTime.getTimeInMillis(), minAmount, maxAmount, accountId,
					targetId, statementType, cateId, parentCateId,
				result -> queryRange(beginTime.getTimeInMillis(), endTime.getTimeInMillis()));
		}
	}

	/**
	 * Queries the flows in the range with the stored filters, then either announces that there are
	 * none or opens them in FlowDetailList.
	 */
	private void queryRange(Long beginTime, Long endTime) {
		DatabaseManager.getInstance().queryRevenueExpenditureInfosFiltered(beginTime, endTime, minAmount, maxAmount,
				accountId, targetId, statementType, cateId, parentCateId, false, result -> {
			if (Fusion.isEmpty(result)) Fusion.syncTTS(mActivity.getString(R.string.no_related_flow));
			else mActivity.enter(new FlowDetailList(mActivity, result));
		});
	}

	/**
	 * Calls the handler with false in both failure cases (folding disabled or an empty count), so
	 * the caller decides what to show instead.
	 */
	public static void open(CommonListActivity context, Long beginTime, Long endTime, Float minAmount,  Float maxAmount,
			Integer accountId, Integer targetId, StatementType type, Integer cateId, Integer parentCateId,
			RefreshRequestHandler handler) {
		if (DatabaseManager.getInstance().isBillFoldingEnabled()) {
			DatabaseManager.getInstance().countMoneyByDate(beginTime, endTime, minAmount, maxAmount, accountId, targetId, type, cateId,
					parentCateId, result -> {
				if (Fusion.isEmpty(result)) handler.onRefreshRequest(false);
				else context.enter(new StatisticsListFragment(context, result, beginTime, endTime, minAmount,
						maxAmount, accountId, targetId, type, cateId, parentCateId
				));
			});
		} else handler.onRefreshRequest(false);
	}
}
