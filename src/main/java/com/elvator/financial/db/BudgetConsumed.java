/*
 * Query result row, not a table, pairing a category id with the total spent in it.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.Data;

@Data
public class BudgetConsumed {
    @ColumnInfo(name = "cateId")
    public int cateId;//分类id

    @ColumnInfo(name = "consumed")
    public float consumed;//已经消费的总额
}
