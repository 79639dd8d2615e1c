/*
 * Holds income and expense category lists, a SparseArray from a parent id to that parent's child
 * list, and running child counts per kind. Lombok's @Data adds accessors, equals, hashCode and
 * toString.
 */
package com.elvator.financial.db;

import android.util.SparseArray;

import java.util.List;

import lombok.Data;

/**
 * 收入支出分类的汇总信息
 */
@Data
public class RevenueExpenditureCateInfo {
    public int revenueSubCatesCount = 0, expenditureSubCatesCount = 0;
    public List<RevenueExpenditureCateEntity> revenueCates;
    public List<RevenueExpenditureCateEntity> expenditureCates;
    public SparseArray<List<RevenueExpenditureCateEntity>> subCates = new SparseArray<>();

    /**
     * Adds the list's size to the counter picked by the parent's revenue flag on every call. It
     * then stores the list under the parent id, replacing any list already stored there.
     */
    public void addSubCates(RevenueExpenditureCateEntity parentCate, List<RevenueExpenditureCateEntity> subCates) {
        int parentCateId = parentCate.id;
        if (parentCate.revenue) {
            this.revenueSubCatesCount += subCates.size();
        } else {
            this.expenditureSubCatesCount += subCates.size();
        }
        this.subCates.put(parentCateId, subCates);
    }

    /**
     * Returns null when no list was stored for that id.
     */
    public List<RevenueExpenditureCateEntity> getSubCatesOf(int parentCateId) {
        return this.subCates.get(parentCateId);
    }
}
