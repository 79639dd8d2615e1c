/*
 * Room entity for the Settlement table. Each row holds an amount, a quantity, a remark, a settled
 * flag and a date, and Lombok @Data generates the getters that other classes call.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;

@Data
@Entity(tableName = "Settlement")
public class SettlementEntity {
    @ColumnInfo(name = "date")
    public Date date = new Date();
    /**
     * Both link ids start at -1, so a row saved without a category or target stores -1 rather than
     * 0.
     */
    @ColumnInfo(name = "cateId", defaultValue = "-1")
    public int cateId = -1;
    @ColumnInfo(name = "targetId", defaultValue = "-1")
    public int targetId = -1;
    @ColumnInfo(name = "money")
    public float money;
    @ColumnInfo(name = "remark")
    public String remark;
    @ColumnInfo(name = "settled")
    public boolean settled;
    @ColumnInfo(name = "num")
    public float num = 1.0f;
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int settlementId;
}
