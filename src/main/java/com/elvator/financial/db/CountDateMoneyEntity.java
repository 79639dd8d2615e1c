package com.elvator.financial.db;

import android.content.Context;

import androidx.room.ColumnInfo;

import com.elvator.financial.R;

import lombok.Data;

/**
 * A query result shape, not a table: revenue and expenditure of one year, month or day.
 */
@Data
public class CountDateMoneyEntity {
    @ColumnInfo(name = "revenue")
    public float revenue;
    @ColumnInfo(name = "expenditure")
    public float expenditure;
    /**
     * The period as strftime wrote it, such as "2024年05月03日", "2024年05月" or "2024年".
     */
    @ColumnInfo(name = "day")
    public String day;

    /**
     * The same period with the numbers unpadded and the year, month and day markers of the
     * resources, as DateFormatter.formatDate writes a date: "2024年5月3日".
     */
    public String localizeDate(Context context) {
        String[] parts = day.split("\\D+");
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.parseInt(parts[0])).append(context.getString(R.string.year));
        if (parts.length > 1) {
            builder.append(Integer.parseInt(parts[1])).append(context.getString(R.string.month));
        }
        if (parts.length > 2) {
            builder.append(Integer.parseInt(parts[2])).append(context.getString(R.string.day));
        }
        return builder.toString();
    }
}
