/*
 * Room data access for borrow and lend records. The find and observe queries return BorrowInfo
 * rows with their target and account attached, the sum queries total the records still open, and
 * the rest write or delete BorrowEntity rows. The observe variants return LiveData that Room
 * refreshes when the table changes.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface BorrowDao {
    /**
     * Transaction is needed because each BorrowInfo loads its target and account in extra queries.
     * orderType 0 sorts newest first and 1 oldest first; for any other value both case expressions
     * are null, so the order is undefined.
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE `in` = :incoming order by " +
            "case when :orderType = 0 then date end DESC, " +
            "case when :orderType = 1 then date end ASC")
    LiveData<List<BorrowInfo>> observeByDirection(boolean incoming, int orderType);

    @Transaction
    @Query("SELECT * FROM Borrow WHERE `in` = :incoming order by " +
            "case when :orderType = 0 then date end DESC, " +
            "case when :orderType = 1 then date end ASC")
    List<BorrowInfo> findByDirection(boolean incoming, int orderType);

    /**
     * The range is half-open: startDate is included and endDate is not, so consecutive ranges
     * never count a record twice.
     */
    @Transaction
    @Query("SELECT * FROM Borrow WHERE date >= :startDate AND date < :endDate order by " +
            "case when :orderType = 0 then date end DESC, " +
            "case when :orderType = 1 then date end ASC")
    List<BorrowInfo> findByDateRange(long startDate, long endDate, int orderType);

    @Transaction
    @Query("SELECT * FROM Borrow WHERE targetId = :targetId order by " +
            "case when :orderType = 0 then date end DESC, " +
            "case when :orderType = 1 then date end ASC")
    List<BorrowInfo> findByTargetId(int targetId, int orderType);

    /**
     * SUM yields null, not 0, when no open record matches.
     */
    @Query("SELECT SUM(repayment) FROM Borrow WHERE close = 0 AND `in` = :incoming")
    LiveData<Float> sumUnclosedRepayment(boolean incoming);

    @Query("SELECT SUM(money) FROM Borrow WHERE close = 0 AND `in` = :incoming")
    LiveData<Float> sumUnclosedMoney(boolean incoming);

    @Insert
    long insert(BorrowEntity borrowEntity);

    @Update
    void update(BorrowEntity borrowEntity);

    @Delete
    void delete(BorrowEntity borrowEntity);

    @Query("DELETE FROM Borrow WHERE accountId = :accountId")
    void deleteByAccountId(int accountId);

    @Query("DELETE FROM Borrow WHERE targetId = :targetId")
    void deleteByTargetId(int targetId);
}
