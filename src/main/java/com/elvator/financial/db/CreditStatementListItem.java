/*
 * Turns one credit statement into a list entry for the billing period that ends on the bill day of
 * the statement month. The constructor works out both period dates and formats one label, and the
 * display and spoken text methods both return that label.
 */
package com.elvator.financial.db;

import android.content.Context;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 账单列表项
 */
public class CreditStatementListItem extends CommonItem {
    private final Date startDate, endDate;
    private String text;

    public CreditStatementListItem(CreditStatementEntity creditStatement, int billDay) {
        //账单时间
        int bYear = Integer.valueOf(creditStatement.month.substring(0, 4));
        // month is read as four year digits followed by the month, e.g. "202403" gives year 2024
        // and month 3. A shorter or non-numeric value throws here.
        int bMonth = Integer.valueOf(creditStatement.month.substring(4));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, billDay);
        calendar.set(Calendar.MONTH, bMonth - 1);
        calendar.set(Calendar.YEAR, bYear);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        endDate = calendar.getTime();
        // Start is one month before the end. For example, bill day 10 on "202403" gives 2024-02-10
        // 00:00 to 2024-03-10 00:00.
        calendar.add(Calendar.MONTH, -1);
        startDate = calendar.getTime();

        Context context = CommonUtils.appContext;
        text = String.format(context.getString(R.string.s_to_s_2f_yua), DateFormatter.formatDate(context, startDate), DateFormatter.formatDate(context, endDate), creditStatement.totalMoney);
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    protected String getItem() {
        return text;
    }

    @Override
    protected String getSpeakString() {
        return text;
    }
}
