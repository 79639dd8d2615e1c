/*
 * Room access to the Budget table, where the row with cateId -1 holds the default budget and other
 * rows hold per-category amounts.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface BudgetDao {
    @Transaction
    @Query("SELECT * FROM Budget WHERE type = 0")
    List<BudgetInfo> findBudgets();

    @Query("SELECT money FROM Budget WHERE cateId = -1")
    LiveData<Float> observeDefaultBudget();

    @Insert
    long insert(BudgetEntity budgetEntity);

    @Update
    void update(BudgetEntity budgetEntity);

    /**
     * Returns the number of rows changed, so 0 tells the caller that no budget exists yet for that
     * category.
     */
    @Query("UPDATE Budget SET money = :budget WHERE cateId = :cateId")
    int updateBudget(int cateId, float budget);

    @Query("DELETE FROM Budget WHERE cateId = :cateId")
    void deleteByCategoryId(int cateId);
}
