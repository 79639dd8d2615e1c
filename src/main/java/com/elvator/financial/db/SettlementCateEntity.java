package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;

/**
 * 结算项目: a settlement item with its unit price. countdownMinutes above 0 links the item to
 * countdown timers of that length in the clock app; countdownSyncDate is when that link began.
 */
@Data
@Entity(tableName = "SettlementCate")
public class SettlementCateEntity {
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "money")
    public float money;//单价
    @ColumnInfo(name = "countdownminutes")
    public int countdownMinutes;
    @ColumnInfo(name = "countdownsyncdate")
    public Date countdownSyncDate;
    @PrimaryKey(autoGenerate = true)
    public int id;
}
