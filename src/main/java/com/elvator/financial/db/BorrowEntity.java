/*
 * Room entity for one borrowing or lending record, linked to a target and an account by id, with
 * amounts, interest and dates.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

@Data
@Entity(tableName = "borrow")
public class BorrowEntity {
    @ColumnInfo(name = "date")
    public Date date;
    /**
     * The column is named in, an SQL keyword, so queries quote it; true is shown as borrowed.
     */
    @ToString.Include(name = "in")
    @ColumnInfo(name = "in")
    public boolean incoming;
    /**
     * -1 marks a record with no target, and since no row matches it, the related TargetEntity
     * comes back null.
     */
    @ColumnInfo(name = "targetId", defaultValue = "-1")
    public int targetId = -1;
    @ColumnInfo(name = "accountId", defaultValue = "-1")
    public int accountId = -1;
    @ColumnInfo(name = "money")
    public float money;
    @ColumnInfo(name = "repayment", defaultValue = "money")
    public float repaymentMoney;
    @ColumnInfo(name = "remark")
    public String remark;
    /**
     * Only records with close false count toward the open-amount sums.
     */
    @ColumnInfo(name = "close", defaultValue = "0")
    public boolean close;
    @ColumnInfo(name = "rate", defaultValue = "0")
    public float rate;//利息
    @ColumnInfo(name = "repaymentdate")
    public Date repaymentDate;//计划还款日
    @ColumnInfo(name = "closedate")
    public Date closeDate;//结束日期
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int borrowId;

}
