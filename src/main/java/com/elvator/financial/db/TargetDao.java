/*
 * Room data-access contract for the Target table. Rows form a tree through pId: -1 rows come from
 * getRootTargets and -2 rows from getPseudoRootTargets, and search leaves out the -2 rows.
 * Deletion only sets del = 1, every SELECT keeps del = 0, and restoreTargets sets del back to 0.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TargetDao {

    @Query("SELECT * FROM Target WHERE del = 0")
    public LiveData<List<TargetEntity>> observeTargets();

    @Update
    public void updateTarget(TargetEntity targetEntity);

    @Query("SELECT * FROM Target WHERE del = 0 AND pId = -2")
    public List<TargetEntity> getPseudoRootTargets();

    @Query("SELECT * FROM Target WHERE del = 0 AND pId = -1")
    public List<TargetEntity> getRootTargets();

    @Query("SELECT * FROM Target WHERE pId = :pId AND del = 0")
    public List<TargetEntity> getChildTargets(int pId);

    @Query("UPDATE Target set del = 1 WHERE id = :id")
    public void deleteTarget(int id);

    @Query("SELECT * FROM Target WHERE del = 0 AND pId <> -2 AND name like '%' || :keyword || '%'")
    public List<TargetEntity> searchTargets(String keyword);

    /**
     * Only rows that are currently deleted change; ids that are live or absent are left alone.
     */
    @Query("UPDATE Target SET del = 0 WHERE del = 1 AND id in (:ids)")
    public void restoreTargets(List<Integer> ids);

    @Insert
    public long insertTarget(TargetEntity targetEntity);
}
