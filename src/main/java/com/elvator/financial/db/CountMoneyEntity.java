package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.Data;

/**
 * A query result shape, not a table: the total of some records per account.
 */
@Data
public class CountMoneyEntity {
    @ColumnInfo(name = "accountId")
    public int accountId;

    @ColumnInfo(name = "totalMoney")
    public float totalMoney;
}
