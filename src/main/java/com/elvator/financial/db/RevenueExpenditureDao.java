/*
 * Room DAO for the RevenueExpenditure table: inserts and updates rows, soft-deletes them by
 * setting del = 1 (one id, a target, an account, a category or a category's children),
 * hard-deletes them by id list or borrowId, and reads them back as full records, per-day,
 * per-month or per-bill-period summaries, and sums. Reads that return RevenueExpenditureInfo run
 * under @Transaction so Room loads the joined category, target and account rows in the same
 * transaction as the main query. Most reads skip del = 1 rows, and totals also skip refund rows.
 * Date ranges are half-open, start inclusive and end exclusive, in the millisecond units of the
 * date column. In the filtered queries a null parameter drops its condition: the money range is
 * applied only when maxMoney is non-null, the date range only when dateEnd is non-null, and
 * pCateId matches records whose category has that parent id.
 */
package com.elvator.financial.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.elvator.financial.enums.StatementType;

import java.util.List;

/**
 * Room generates the implementation. orderType is 0 for newest (or highest group key) first and 1
 * for oldest first; any other value leaves both CASE expressions NULL, so rows come back in no
 * defined order. In queryMonthlyStatements, a record dated on or after paymentDay counts toward
 * the next month's yyyymm key: with paymentDay 10, a record on the 15th of month 12 lands in month
 * 01 of the following year, while one on the 5th stays in month 12.
 */
@Dao
public interface RevenueExpenditureDao {
    /**
     * 添加
     */
    @Insert
    long insert(RevenueExpenditureEntity entity);

    /**
     * 更新
     */
    @Update
    void update(RevenueExpenditureEntity entity);

    /**
     * 查询某个时间段某个账户的全部收支记录（不含已标记删除的）
     */
    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE" +
            " accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND del = 0" +
            " order by  case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> queryAccountRecords(int accountId, long dateStart, long dateEnd, int orderType);

    /**
     * 按照相关条件查询符合条件的所有记录，参数为null的条件不参与过滤
     */
    @Transaction
    @Query("SELECT * FROM RevenueExpenditure WHERE " +
            "del = :del AND " +
            "(:maxMoney IS NULL OR (money >= :minMoney AND money <= :maxMoney)) AND " +
            "(:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) AND " +
            "(:accountId IS NULL OR accountId = :accountId) AND " +
            "(:targetId IS NULL OR targetId = :targetId) AND " +
            "(:statementType IS NULL OR type = :statementType) AND " +
            "(:cateId IS NULL OR cateId = :cateId) AND " +
            "(:pCateId IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :pCateId)) " +
            "order by " +
            " case when :orderType = 0 then date end DESC," +
            " case when :orderType = 1 then date end ASC")
    List<RevenueExpenditureInfo> queryFilteredRecords(Long dateStart, Long dateEnd, Float minMoney, Float maxMoney,
                                                      Integer accountId, Integer targetId, StatementType statementType,
                                                      Integer cateId, Integer pCateId, boolean del, int orderType);


    /**
     * 按照相关条件和日期格式分组统计收支，会过滤掉退款和已经被标记删除的记录
     */
    @Query("SELECT sum(case when money > 0 then money else 0 end) as revenue," +
            " sum(case when money < 0 then money else 0 end) as expenditure," +
            " strftime(:dateFormat, date / 1000 + 28800, 'unixepoch') as day" +
            " FROM RevenueExpenditure WHERE " +
            "refund = 0 AND del = 0 AND " +
            "(:maxMoney IS NULL OR (money >= :minMoney AND money <= :maxMoney)) AND " +
            "(:dateEnd IS NULL OR (date >= :dateStart AND date < :dateEnd)) AND " +
            "(:accountId IS NULL OR accountId = :accountId) AND " +
            "(:targetId IS NULL OR targetId = :targetId) AND " +
            "(:statementType IS NULL OR type = :statementType) AND " +
            "(:cateId IS NULL OR cateId = :cateId) AND " +
            "(:pCateId IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :pCateId)) " +
            " GROUP BY day order by case when :orderType = 0 then day end DESC, case when :orderType = 1 then day end ASC")
    List<CountDateMoneyEntity> querySummaryByFormat(String dateFormat, Long dateStart, Long dateEnd, Float minMoney, Float maxMoney,
                                                    Integer accountId, Integer targetId, StatementType statementType,
                                                    Integer cateId, Integer pCateId, int orderType);


    /**
     * 把目标Id为targetId的所有收支记录标记删除
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE targetId = :targetId AND del = 0")
    void markTargetDeleted(int targetId);

    /**
     * 把对应的账户Id下面的所有信息都标记删除
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE accountId = :accountId AND del = 0")
    void markAccountDeleted(int accountId);

    /**
     * 把id对应的一条记录标记删除
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE id = :id")
    void markDeleted(int id);

    /**
     * 按照主键进行删除，没有id就会被忽略
     */
    @Query("DELETE FROM RevenueExpenditure WHERE id IN (:ids)")
    void deleteByIds(int[] ids);

    /**
     * Soft-deletes the active records of one category. Rows already marked are left untouched, so
     * calling it twice changes nothing. Records filed under the category's child categories are
     * covered by markCateChildrenDeleted instead.
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE cateId = :cateId AND del = 0")
    void markCateDeleted(int cateId);

    /**
     * 查询某个账户在某个时间段的总支出
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND  accountId = :accountId AND date >= :dateStart AND " +
            "date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumExpenditure(int accountId, long dateStart, long dateEnd);

    /**
     * 查询某个时间段的总支出
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND date >= :dateStart AND " +
            "date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumExpenditureLive(long dateStart, long dateEnd);

    /**
     * Pages through per-day totals for all accounts, skipping refunds and deleted rows, from
     * startTime onward or from the beginning when startTime is null. The key turns the millisecond
     * date into seconds plus 28800 (8 hours) and formats it as zero-padded year, month and day, so
     * text order is date order. For example, +100 and -30 on one day give revenue 100 and
     * expenditure -30. limit and offset count days, not records.
     */
    @Query("SELECT sum(case when money > 0 then money else 0 end) as revenue," +
            " sum(case when money < 0 then money else 0 end) as expenditure," +
            " strftime('%Y年%m月%d日', date / 1000 + 28800, 'unixepoch') as day" +
            " FROM RevenueExpenditure WHERE refund = 0 AND del = 0 AND" +
            " (:startTime IS NULL OR date >= :startTime)" +
            " GROUP BY day order by case when :orderType = 0 then day end DESC, case when :orderType = 1 then day end ASC LIMIT :limit OFFSET :offset")
    List<CountDateMoneyEntity> queryDailySummaries(Long startTime, int orderType, int limit, int offset);

    /**
     * 按还款日划分账单月份，统计每期的金额
     */
    @Query("SELECT" +
            " (case when cast(strftime('%d', date / 1000 + 28800, 'unixepoch') as int) >= :paymentDay " +
            "then (case when cast(strftime('%m', date / 1000 + 28800, 'unixepoch') as int) = 12 " +
            "then printf('%d%02d', cast(strftime('%Y', date / 1000 + 28800, 'unixepoch') as int) + 1, 1) " +
            "else printf('%s%02d', strftime('%Y', date / 1000 + 28800, 'unixepoch'), cast(strftime('%m', date / 1000 + 28800, 'unixepoch') as int) + 1) " +
            "end) " +
            "else strftime('%Y%m', date / 1000 + 28800, 'unixepoch') " +
            "end) as month," +
            " SUM(money) as totalMoney " +
            "FROM RevenueExpenditure " +
            "WHERE accountId = :accountId AND refund = 0 AND del = 0 " +
            "GROUP BY month " +
            "order by case when :orderType = 0 then month end DESC, case when :orderType = 1 then month end ASC")
    LiveData<List<CreditStatementEntity>> queryMonthlyStatements(int paymentDay, int accountId, int orderType);

    /**
     * 每月账本情况统计
     *
     * @param orderType 0降序，1升序
     */
    @Query("SELECT " +
            " sum(case when money > 0 then money else 0 end) as revenue," +
            " sum(case when money < 0 then money else 0 end) as expenditure," +
            " sum(case when type = 1 then money else 0 end) as budgetExpenditure," +
            " strftime('%Y年%m月', date / 1000 + 28800, 'unixepoch') as month" +
            " FROM RevenueExpenditure WHERE refund = 0 AND del = 0" +
            " GROUP BY month order by case when :orderType = 0 then month end DESC, case when :orderType = 1 then month end ASC LIMIT :limit OFFSET :offset")
    List<CountMonthMoneyEntity> queryMonthlySummaries(int orderType, int limit, int offset);

    /**
     * 把某父分类下所有子分类的记录标记删除
     *
     * @param cateId 父分类id
     */
    @Query("UPDATE RevenueExpenditure set del = 1 WHERE cateId IN" +
            " (SELECT id FROM RevenueExpenditureCate WHERE pId = :cateId) AND del = 0")
    void markCateChildrenDeleted(int cateId);

    /**
     * 指定账户在指定时间段内的金额合计
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND" +
            " date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    float sumExpenditureValue(int accountId, long dateStart, long dateEnd);

    /**
     * 指定账户的金额合计，类型为7的记录按rdateStart和rdateEnd的时间段统计
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND" +
            " ((date >= :dateStart AND date < :dateEnd AND type <> 7) OR" +
            " (date >= :rdateStart AND date < :rdateEnd AND type = 7)) AND refund = 0 " +
            "AND del = 0")
    float sumAccountMoneyInPeriodsValue(int accountId, long dateStart, long dateEnd,
                                        long rdateStart, long rdateEnd);

    /**
     * LiveData twin of sumAccountMoneyInPeriodsValue: the net amount of one account, counting type
     * 7 records inside [rdateStart, rdateEnd) and every other type inside [dateStart, dateEnd).
     * SQL sum over no rows is NULL, so the emitted Float is null when nothing matches.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE accountId = :accountId AND" +
            " ((date >= :dateStart AND date < :dateEnd AND type <> 7) OR" +
            " (date >= :rdateStart AND date < :rdateEnd AND type = 7)) AND refund = 0 " +
            "AND del = 0")
    LiveData<Float> sumAccountMoneyInPeriodsLive(int accountId, long dateStart, long dateEnd,
                                                 long rdateStart, long rdateEnd);

    /**
     * 指定时间段内的总收入
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND" +
            " date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumRevenue(long dateStart, long dateEnd);

    /**
     * 指定账户在指定时间段内的流入资金
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND " +
            "accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumInAccount(int accountId, long dateStart, long dateEnd);

    /**
     * 删除某笔借贷生成的所有记录
     */
    @Query("DELETE FROM RevenueExpenditure WHERE borrowId = :borrowId")
    void deleteByBorrowId(int borrowId);

    /**
     * Live list of every account's non-deleted records in [dateStart, dateEnd), refunds included,
     * with category, target and account joined; Room re-runs it when the table changes.
     */
    @Query("SELECT * FROM RevenueExpenditure WHERE date >= :dateStart AND date < :dateEnd AND del = 0 order by " +
            "case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    @Transaction
    LiveData<List<RevenueExpenditureInfo>> queryRecordsLive(long dateStart, long dateEnd, int orderType);

    /**
     * Blocking version of queryRecordsLive with the same filter and ordering.
     */
    @Query("SELECT * FROM RevenueExpenditure WHERE date >= :dateStart AND date < :dateEnd AND del = 0 order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    @Transaction
    List<RevenueExpenditureInfo> queryRecords(long dateStart, long dateEnd, int orderType);

    /**
     * Expenses (money < 0) of one account in the range, excluding refunds and deleted rows;
     * zero-amount rows match neither this query nor queryIncomes.
     */
    @Query("SELECT * FROM RevenueExpenditure WHERE money < 0 AND  accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 " +
            " order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    @Transaction
    List<RevenueExpenditureInfo> queryExpenditures(int accountId, long dateStart, long dateEnd, int orderType);

    /**
     * Income counterpart of queryExpenditures: keeps money > 0, with the same account, range,
     * refund and del filters.
     */
    @Query("SELECT * FROM RevenueExpenditure WHERE money > 0 AND  accountId = :accountId AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 " +
            " order by case when :orderType = 0 then date end DESC, case when :orderType = 1 then date end ASC")
    @Transaction
    List<RevenueExpenditureInfo> queryIncomes(int accountId, long dateStart, long dateEnd, int orderType);

    /**
     * Sums type 1 records of all accounts in the range, the same type that queryMonthlySummaries
     * reports as budgetExpenditure. The result is null when no row matches.
     */
    @Query("SELECT sum(money) FROM RevenueExpenditure WHERE type = 1 AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0")
    LiveData<Float> sumBudgetExpenditure(long dateStart, long dateEnd);

    /**
     * 按账户统计某分类的金额
     */
    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE" +
            " cateId = :cateId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> sumByAccountForCate(int cateId);

    /**
     * Net amount per account for one target: one CountMoneyEntity for each account that has
     * matching non-refund, non-deleted records.
     */
    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE" +
            " targetId = :targetId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> sumByAccountForTarget(int targetId);

    /**
     * Same per-account totals, limited to records carrying one borrowId.
     */
    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE" +
            " borrowId = :borrowId AND refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> sumByAccountForBorrow(int borrowId);

    /**
     * Per-account totals over every category whose pId is cateId; records filed directly under
     * cateId itself are not included.
     */
    @Query("SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE" +
            " cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = :cateId) AND" +
            " refund = 0 AND del = 0 GROUP BY accountId")
    List<CountMoneyEntity> sumByAccountForCateChildren(int cateId);

    /**
     * 按分类统计指定时间段内的支出
     */
    @Query("SELECT cateId, sum(money) as consumed FROM RevenueExpenditure WHERE money < 0" +
            " AND date >= :dateStart AND date < :dateEnd AND refund = 0 AND del = 0 GROUP BY cateId")
    List<BudgetConsumed> sumConsumedByCate(long dateStart, long dateEnd);
}
