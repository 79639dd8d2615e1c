/*
 * Room interface over the Settlement table covering inserts and updates, deletes by category or by
 * id array, bulk toggling of the settled flag, a live count, filtered bill lists and per-day
 * totals. The list queries return SettlementInfo, and @Transaction runs each of them and its
 * follow-up loads as one unit. Room binds parameters by name, so their order in the method
 * signatures is free; getDailySummaries takes targetId before cateId, the reverse of
 * findFilteredSettlementInfos.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

/**
 * Settlement bills. Dates are epoch milliseconds and ranges are half-open; orderType 0 sorts newest
 * first and 1 oldest first. A null filter takes no part.
 */
@Dao
public interface SettlementDao {
    @Insert
    long insertSettlement(SettlementEntity setment);

    @Update
    void updateSettlement(SettlementEntity setment);

    @Query("DELETE FROM Settlement WHERE cateId = :cateId")
    void deleteByCateId(int cateId);

    /**
     * The LiveData re-runs the count whenever Settlement changes.
     */
    @Query("SELECT count(*) FROM Settlement WHERE date >= :startDate AND date < :endDate")
    LiveData<Integer> countByDateRange(long startDate, long endDate);

    /**
     * Only endDate is tested for null, so a null startDate with a non-null endDate makes date >=
     * NULL fail for every row. When orderType is 0, the first CASE yields date and the second
     * yields NULL, so rows sort newest first.
     */
    @Transaction
    @Query("SELECT * FROM Settlement WHERE (:endDate IS NULL OR (date >= :startDate AND date < :endDate)) AND (:filterSettled IS NULL OR settled = :filterSettled) " +
            " order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<SettlementInfo> findSettlementInfos(Long startDate, Long endDate, Boolean filterSettled, int orderType);

    /**
     * The price test compares the unit money against minNumFilter but the total money * num
     * against maxNumFilter. For example, with min 5 and max 100, a bill of 10 × 12 = 120 is
     * excluded.
     */
    @Transaction
    @Query("SELECT * FROM Settlement WHERE (:filterSettled IS NULL OR settled = :filterSettled) AND" +
            " (:maxNumFilter IS NULL OR (money >= :minNumFilter AND money * num <= :maxNumFilter)) AND" +
            " (:endDateFilter IS NULL OR (date >= :startDateFilter AND date < :endDateFilter)) AND" +
            " (:targetId IS NULL OR targetId = :targetId) AND (:cateId IS NULL OR cateId = :cateId) " +
            " order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<SettlementInfo> findFilteredSettlementInfos(Long startDateFilter, Long endDateFilter, Float minNumFilter, Float maxNumFilter,
                                                     Integer cateId, Integer targetId, Boolean filterSettled, int orderType);

    /**
     * date / 1000 turns milliseconds into seconds, and 28800 seconds are added before strftime
     * formats them with timeFormat. Each distinct formatted text is one group and is sorted as a
     * string. The money sums add the unit money of each bill, not money * num.
     */
    @Query("SELECT sum(case when settled = 0 then 1 else 0 end) as unsettledCount, sum(case when settled = 1 then 1 else 0 end) as settledCount," +
            " sum(case when settled = 0 then money else 0 end) as unsettledMoney, sum(case when settled = 1 then money else 0 end) as settledMoney," +
            " sum(case when settled = 0 then num else 0 end) as unsettledNum, sum(case when settled = 1 then num else 0 end) as settledNum," +
            " strftime(:timeFormat, date / 1000 + 28800, 'unixepoch') as day FROM Settlement WHERE" +
            " (:filterSettled IS NULL OR settled = :filterSettled) AND" +
            " (:maxNumFilter IS NULL OR (money >= :minNumFilter AND money * num <= :maxNumFilter)) AND" +
            " (:endDateFilter IS NULL OR (date >= :startDateFilter AND date < :endDateFilter)) AND" +
            " (:targetId IS NULL OR targetId = :targetId) AND (:cateId IS NULL OR cateId = :cateId)" +
            " GROUP BY day order by case when :orderType = 0 then day end DESC, case when :orderType = 1 then day end ASC")
    List<CountDateSettlementEntity> getDailySummaries(String timeFormat, Long startDateFilter, Long endDateFilter, Float minNumFilter,
                                                      Float maxNumFilter, Integer targetId, Integer cateId, Boolean filterSettled, int orderType);

    @Query("UPDATE Settlement SET settled = :settled WHERE id IN (:settlementIds)")
    void updateSettledByIds(int[] settlementIds, boolean settled);

    /**
     * Returns the number of rows deleted; ids with no row do not add to it.
     */
    @Query("DELETE FROM Settlement WHERE id IN (:settlementIds)")
    int deleteByIds(int[] settlementIds);
}
