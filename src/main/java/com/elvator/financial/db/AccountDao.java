/*
 * Declares Room queries over the Account table, using the del column as a soft-delete flag. Active
 * reads and totals filter on del = 0, markDeleted sets the flag to 1 and restoreAccounts clears
 * it. LiveData reads re-emit when the table changes, while the others run once on the caller's
 * thread.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AccountDao {
    /**
     * A null del matches every account, deleted or not; true or false selects only rows with that
     * flag.
     */
    @Query("SELECT * FROM Account WHERE :del is NULL OR del = :del")
    List<AccountEntity> getAccountsByDeleted(Boolean del);

    @Query("SELECT * FROM Account WHERE del = 0")
    LiveData<List<AccountEntity>> getActiveAccounts();

    @Query("SELECT * FROM Account WHERE del = 0 AND repaymentRemind = 1")
    LiveData<List<AccountEntity>> getRepaymentRemindAccounts();

    @Update
    void updateAccount(AccountEntity entity);

    @Insert
    long insertAccount(AccountEntity entity);

    @Query("UPDATE Account SET money = 0, del = 0 WHERE del = 1 AND id in (:ids)")
    void restoreAccounts(List<Integer> ids);

    @Query("UPDATE Account SET del = 1 WHERE id = :id")
    void markDeleted(int id);

    @Query("SELECT SUM(money) FROM Account WHERE assets = 1 AND type != 3 AND (type != 2 OR money > 0) AND del = 0") // all assets
    LiveData<Float> getAssetsTotal();

    @Query("SELECT SUM(money) FROM Account WHERE assets = 1 AND (type = 3 OR type = 2) AND money < 0 AND del = 0") // all liabilities
    LiveData<Float> getLiabilitiesTotal();

    @Query("SELECT SUM(money) FROM Account WHERE id = :id")
    LiveData<Float> getBalance(int id);

    @Query("UPDATE Account SET money = money + :deltaMoney WHERE id = :id")
    void addToMoney(int id, float deltaMoney);
}
