package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;

/**
 * A budget with its category. The category is null for the overall budget (cateId -1).
 */
@Data
public class BudgetInfo {
    @Embedded
    public BudgetEntity budgetEntity;

    @Relation(parentColumn = "cateId", entityColumn = "id")
    public RevenueExpenditureCateEntity revenueExpenditureCateEntity;
}
