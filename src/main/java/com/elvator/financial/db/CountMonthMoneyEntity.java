package com.elvator.financial.db;

import android.content.Context;

import androidx.room.ColumnInfo;

import com.elvator.financial.R;

import lombok.Data;

/**
 * A query result shape, not a table: revenue, expenditure and general expenditure (what the
 * budget counts) of one month.
 */
@Data
public class CountMonthMoneyEntity {
    @ColumnInfo(name = "revenue")
    public float revenue;
    @ColumnInfo(name = "expenditure")
    public float expenditure;
    @ColumnInfo(name = "budgetExpenditure")
    public float budgetExpenditure;
    /**
     * The month as strftime wrote it: "2024年05月".
     */
    @ColumnInfo(name = "month")
    public String month;

    /**
     * The month with the year and month markers of the resources: "2024年5月".
     */
    public String localizeMonth(Context context) {
        String[] parts = month.split("\\D+");
        return Integer.parseInt(parts[0]) + context.getString(R.string.year)
                + Integer.parseInt(parts[1]) + context.getString(R.string.month);
    }
}
