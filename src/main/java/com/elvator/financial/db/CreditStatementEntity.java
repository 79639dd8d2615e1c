package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.Data;

/**
 * A query result shape, not a table: one credit card bill. month is "YYYYMM", the month the bill
 * falls due in.
 */
@Data
public class CreditStatementEntity {
    @ColumnInfo(name = "month")
    public String month;

    @ColumnInfo(name = "totalMoney")
    public float totalMoney;
}
