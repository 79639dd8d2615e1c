package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.Data;

/**
 * A query result shape, not a table: settlement counts, amounts and quantities of one year, month
 * or day. dateStr is that period written with the strftime format of the query.
 */
@Data
public class CountDateSettlementEntity {
    @ColumnInfo(name = "unsettledCount")
    public int unsettledCount;
    @ColumnInfo(name = "settledCount")
    public int settledCount;
    @ColumnInfo(name = "unsettledMoney")
    public float unsettledMoney;
    @ColumnInfo(name = "settledMoney")
    public float settledMoney;
    @ColumnInfo(name = "unsettledNum")
    public float unsettledNum;
    @ColumnInfo(name = "settledNum")
    public float settledNum;
    @ColumnInfo(name = "day")
    public String dateStr;
}
