/*
 * Declares the Room queries and writes for the RevenueExpenditureCate table, where a row is
 * soft-deleted by setting del to 1 instead of being removed. Most reads skip those rows and filter
 * by the revenue flag and parent id. The update statements mark rows deleted or restore them.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface RevenueExpenditureCateDao {

    @Query("SELECT * FROM RevenueExpenditureCate WHERE del = 0")
    LiveData<List<RevenueExpenditureCateEntity>> findAllLive();

    /**
     * When del is null the `:del IS NULL` test is true for every row, so both active and deleted
     * rows match. When del is given, only rows with that flag match.
     */
    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND pId = :pId AND (:del IS NULL OR del = :del)")
    List<RevenueExpenditureCateEntity> findByRevenueParentAndDel(int pId, boolean revenue, Boolean del);

    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND pId = :pId AND del = 0")
    List<RevenueExpenditureCateEntity> findActiveByRevenueAndParent(int pId, boolean revenue);

    @Query("SELECT * FROM RevenueExpenditureCate WHERE revenue = :revenue AND del = 0")
    List<RevenueExpenditureCateEntity> findActiveByRevenue(boolean revenue);

    @Query("SELECT * FROM RevenueExpenditureCate WHERE constant = 1")
    List<RevenueExpenditureCateEntity> findConstant();

    @Insert
    long insert(RevenueExpenditureCateEntity cate);

    @Update
    void update(RevenueExpenditureCateEntity cate);

    @Query("UPDATE RevenueExpenditureCate SET del = 1 WHERE id = :id")
    void markDeleted(int id);

    @Query("UPDATE RevenueExpenditureCate SET del = 0 WHERE del = 1 AND id in (:ids)")
    void restoreByIds(List<Integer> ids);

    /**
     * Reaches only the row itself and its direct children whose pId equals id. Rows that are
     * already deleted are left as they are.
     */
    @Query("UPDATE RevenueExpenditureCate SET del = 1 WHERE (id = :id OR pId = :id) AND del = 0")
    void markDeletedWithChildren(int id);

}
