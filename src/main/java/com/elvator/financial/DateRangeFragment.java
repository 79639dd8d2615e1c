/*
 * Lists every DateType as a menu entry and reports the chosen range to the refresh handler. A
 * preset entry has applyRange called on it and is passed on as is. The Custom entry runs two date
 * pickers in turn, request 13 for the start and 14 for the end, and this fragment holds the start
 * date between the two results. Both dates are then set on the Custom constant before it is
 * reported, and the activity goes back afterwards only when finishOnSelect is true.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.enums.DateType;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class DateRangeFragment extends CommonListFragment {
    private Calendar startDate;//开始日期
    private Calendar endDate;//结束日期

    private boolean finishOnSelect = true;

    /**
     * Lets the caller choose the prompt text and whether picking a range leaves this screen.
     */
    public DateRangeFragment(CommonListActivity activity, RefreshRequestHandler handler, boolean finishOnSelect, String prompt) {
        super(activity, handler);
        this.finishOnSelect = finishOnSelect;
        this.title = prompt;
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        DateType[] dateTypes = DateType.values();
        for (int i = 0; i < dateTypes.length; ++i) {
            DateType dateType = dateTypes[i];
            // The item id is the enum index, which onCmdItemClicked uses to look the DateType up
            // again.
            itemList.add(new MenuItem(i, dateType.getLabel(mActivity)));
        }
    }

    private final String title;

    public DateRangeFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);

        title = activity.getString(R.string.time_range_selectio);
    }

    @Override
    public String getPromptText() {
        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 13 || requestCode == 14) {//从日期返回选择时间
                //选择年月日
                int y = data.getIntExtra("SelectResult1", 0);
                int m = data.getIntExtra("SelectResult2", 0);
                int d = data.getIntExtra("SelectResult3", 0);

                Calendar c = Calendar.getInstance();
                // Resetting to the epoch first clears the milliseconds that getInstance carries
                // from the current time and that the set calls below leave untouched.
                c.setTimeInMillis(0L);
                c.set(Calendar.YEAR, y);
                // The picker's month is converted with m - 1 because Calendar.MONTH counts from 0,
                // so a picked 3 becomes 2.
                c.set(Calendar.MONTH, m - 1);
                c.set(Calendar.DAY_OF_MONTH, d);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);

                if (requestCode == 13) {
                    startDate = c;
                    // The start date is kept while the second picker opens, and its result comes
                    // back here under request 14.
                    FinancialDialogs.showDatePicker(mActivity, 14);
                } else {
                    //endDate 要加1天，否则找不到当天的数据
                    c.add(Calendar.DAY_OF_MONTH, 1);

                    endDate = c;

                    // Custom is a single enum constant, so the chosen range is set on that shared
                    // constant rather than on a new object.
                    DateType type = DateType.Custom;
                    type.setStartTime(startDate);
                    type.setEndTime(endDate);

                    handler.onRefreshRequest(type);
                    if (finishOnSelect) {
                        mActivity.back();
                    }
                }
            }
        }
    }

    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        // Relies on the item ids given in fillListView matching DateType.values() order.
        DateType dateType = DateType.values()[menuItem.cmdStrId];

        if (dateType == DateType.Custom) {
            FinancialDialogs.showDatePicker(mActivity, 13);//第一个日期
        } else {
            dateType.applyRange();

            handler.onRefreshRequest(dateType);//返回选择的日期类型
            if (finishOnSelect) {
                mActivity.back();
            }
        }
    }
}
