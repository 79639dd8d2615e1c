package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.financial.enums.BudgetType;

import java.util.Date;

import lombok.Data;

/**
 * 预算. cateId -1 is the overall budget, any other value the category's budget. Only monthly
 * budgets (type 0) are read back by BudgetDao.findBudgets.
 */
@Data
@Entity(tableName = "budget")
public class BudgetEntity {
    @ColumnInfo(name = "dateStart")
    public Date dateStart;
    @ColumnInfo(name = "dateEnd")
    public Date dateEnd;
    @ColumnInfo(name = "money")
    public float money;
    @ColumnInfo(name = "cateId", defaultValue = "-1")
    public int cateId = -1;
    @ColumnInfo(name = "type", defaultValue = "0")
    public BudgetType type = BudgetType.Month;
    @PrimaryKey(autoGenerate = true)
    public int id;
}
