/*
 * Room DAO for the settlementcate table, with insert, update and delete plus reads of all rows or
 * only rows whose countdownminutes is above 0, each offered as LiveData or as a blocking List.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SettlementCateDao {
    @Insert
    long insert(SettlementCateEntity entity);

    @Update
    void update(SettlementCateEntity entity);

    @Delete
    void delete(SettlementCateEntity entity);

    @Query("SELECT * FROM settlementcate")
    LiveData<List<SettlementCateEntity>> queryAllLive();

    @Query("SELECT * FROM settlementcate")
    List<SettlementCateEntity> queryAllList();

    @Query("SELECT * FROM settlementcate WHERE countdownminutes > 0")
    LiveData<List<SettlementCateEntity>> queryCountdownLive();

    @Query("SELECT * FROM settlementcate WHERE countdownminutes > 0")
    List<SettlementCateEntity> queryCountdownList();

    /**
     * Counts rows whose countdownminutes is exactly 30, 60, 90 or 120; any other positive value is
     * not counted.
     */
    @Query("SELECT count(*) FROM settlementcate WHERE countdownminutes in (30, 60, 90, 120)")
    int countPresetTimers();
}
