/*
 * Room entity for one row of the Account table, with each public field as a column. The column
 * defaults let a row written without values start with zero balance and credit limit, counted in
 * total assets, and billing on day 10 with repayment due on day 20.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.financial.enums.AccountType;

import lombok.Data;

@Data
@Entity(tableName = "Account")
public class AccountEntity {
    @ColumnInfo(name = "name")
    public String name;//名称
    @ColumnInfo(name = "money", defaultValue = "0")
    public float money;//余额
    @ColumnInfo(name = "creditlimit", defaultValue = "0")
    public float creditLimit;//信用额度
    @ColumnInfo(name = "assets", defaultValue = "1")
    public boolean asAssets;//是否计入总资产
    @ColumnInfo(name = "type")
    public AccountType type;//类型
    @ColumnInfo(name = "paymentdate", defaultValue = "10")
    public int paymentDate;//每月账单日
    @ColumnInfo(name = "repaymentdate", defaultValue = "20")
    public int repaymentDate;//每月还款到期日
    @ColumnInfo(name = "remark")
    public String remark;//备注
    @ColumnInfo(name = "repaymentRemind", defaultValue = "0")
    public boolean repaymentRemind;//提醒还款
    @ColumnInfo(name = "repaymentRemindId")
    public String repaymentRemindId;//提醒还款记录id

    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean del;
    /**
     * The column is named id so Borrow relations can join on it. With autoGenerate, a value of 0
     * lets Room assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int accountId;//账户id
}
