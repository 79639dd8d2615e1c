/*
 * Room result type that pairs one RevenueExpenditure row with the category, target and account
 * rows whose id equals its cateId, targetId and accountId.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;

/**
 * 通过@Relation注解，按对应的id自动关联分类、目标和账户表的数据。
 * 此为收支相关的完整数据
 */
@Data
public class RevenueExpenditureInfo {
    /**
     * RevenueExpenditureEntity这个表格的信息
     */
    @Embedded
    public RevenueExpenditureEntity revenueExpenditureEntity;

    /**
     * 按cateId关联的分类，关联规则见parentColumn和entityColumn
     */
    @Relation(parentColumn = "cateId", entityColumn = "id")
    public RevenueExpenditureCateEntity revenueExpenditureCateEntity;

    /**
     * Null when no target row has the record's targetId, which is why list code checks it.
     */
    @Relation(parentColumn = "targetId", entityColumn = "id")
    public TargetEntity targetEntity;

    @Relation(parentColumn = "accountId", entityColumn = "id")
    public AccountEntity accountEntity;
}
