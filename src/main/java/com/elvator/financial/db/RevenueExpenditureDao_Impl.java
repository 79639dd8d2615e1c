/*
 * Reads and writes the RevenueExpenditure table. Inserts and updates go through Room adapters.
 * Soft deletes set del to 1 through shared one-argument statements, and hard deletes remove rows
 * by borrow id or by a list of ids. Reads come in three shapes: lists of RevenueExpenditureInfo
 * that __infos builds, together with three batched lookups of category, target and account rows;
 * per-period and per-account sums mapped into the Count* result classes; and single sums that
 * __liveSum re-reads when the table changes or __sum reads once. Period queries divide the
 * millisecond date by 1000 and add 28800 seconds before strftime groups it, and the LiveData
 * queries keep their bound statement for every re-run.
 */
package com.elvator.financial.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvator.financial.enums.StatementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * DAO for the RevenueExpenditure table. The RevenueExpenditureInfo reads run in a transaction and
 * fill the category, target and account of each record from their ids; an id with no row leaves
 * that relation null. A "(? IS NULL OR ...)" filter binds its value twice.
 */
public final class RevenueExpenditureDao_Impl implements RevenueExpenditureDao {
  /**
   * Shared by every method. Its transactions wrap each write and the relation-filling reads, and
   * its invalidation tracker drives the LiveData queries.
   */
  private final RoomDatabase __db;

  /**
   * Writes all eleven columns in one INSERT. An entity whose id is 0 binds NULL for the id, and
   * insert returns the id the row ends up with.
   */
  private final EntityInsertionAdapter<RevenueExpenditureEntity> __insertionAdapterOfRevenueExpenditureEntity;

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<RevenueExpenditureEntity> __updateAdapterOfRevenueExpenditureEntity;

  /**
   * The shared statements are handed out by acquire and taken back by release, so each
   * one-argument update reuses its compiled SQL instead of compiling it on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkTargetDeleted;

  private final SharedSQLiteStatement __preparedStmtOfMarkAccountDeleted;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  private final SharedSQLiteStatement __preparedStmtOfMarkCateDeleted;

  private final SharedSQLiteStatement __preparedStmtOfMarkCateChildrenDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByBorrowId;

  /**
   * Builds the adapters and shared statements once per DAO. Room compiles the SQL that createQuery
   * returns when it first needs each statement.
   */
  public RevenueExpenditureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRevenueExpenditureEntity = new EntityInsertionAdapter<RevenueExpenditureEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity left at id 0 lets SQLite assign
        // the row id, while a nonzero id is written as given. OR ABORT makes a constraint clash
        // fail the statement, and insert then ends its transaction without committing.
        return "INSERT OR ABORT INTO `RevenueExpenditure` (`date`,`cateId`,`borrowId`,`type`,`targetId`,`accountId`,`money`,`remark`,`refund`,`del`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RevenueExpenditureEntity value) {
        // Placeholders 1 to 10 follow the column list from date through del, so the id has to go
        // last, at 11, where nullif reads it.
        __bind(stmt, value);
        stmt.bindLong(11, value.id);
      }
    };
    this.__updateAdapterOfRevenueExpenditureEntity = new EntityDeletionOrUpdateAdapter<RevenueExpenditureEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, with the same value, so an update never moves a record
        // to another id. An entity whose id has no row changes nothing.
        return "UPDATE OR ABORT `RevenueExpenditure` SET `date` = ?,`cateId` = ?,`borrowId` = ?,`type` = ?,`targetId` = ?,`accountId` = ?,`money` = ?,`remark` = ?,`refund` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RevenueExpenditureEntity value) {
        __bind(stmt, value);
        // Placeholder 11 is the SET id value and 12 is the WHERE id value. Both come from the same
        // field.
        stmt.bindLong(11, value.id);
        stmt.bindLong(12, value.id);
      }
    };
    this.__preparedStmtOfMarkTargetDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The del = 0 guard leaves rows that are already marked as they are, so calling this again
        // for the same target updates no rows.
        return "UPDATE RevenueExpenditure set del = 1 WHERE targetId = ? AND del = 0";
      }
    };
    this.__preparedStmtOfMarkAccountDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE RevenueExpenditure set del = 1 WHERE accountId = ? AND del = 0";
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE RevenueExpenditure set del = 1 WHERE id = ?";
      }
    };
    this.__preparedStmtOfMarkCateDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Covers only records filed directly under the category. Records of its subcategories are
        // marked by markCateChildrenDeleted.
        return "UPDATE RevenueExpenditure set del = 1 WHERE cateId = ? AND del = 0";
      }
    };
    this.__preparedStmtOfMarkCateChildrenDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery picks every category whose pId is the argument, so this reaches the
        // children's records but not the parent's own records.
        return "UPDATE RevenueExpenditure set del = 1 WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?) AND del = 0";
      }
    };
    this.__preparedStmtOfDeleteByBorrowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A real delete, unlike the mark methods. The rows leave the table, so not even
        // queryFilteredRecords with del true can return them.
        return "DELETE FROM RevenueExpenditure WHERE borrowId = ?";
      }
    };
  }

  /**
   * Binds the ten columns before id, which the insert and the update share.
   */
  private static void __bind(SupportSQLiteStatement stmt, RevenueExpenditureEntity value) {
    // When the converter gives null, the column gets NULL. The date range filters in the queries
    // then skip that record, because a NULL date compares as unknown.
    final Long _tmp = DateConverters.toTimestamp(value.date);
    if (_tmp == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, _tmp);
    }
    stmt.bindLong(2, value.cateId);
    stmt.bindLong(3, value.borrowId);
    // type is stored as the Integer the converter returns. The queries compare it with plain
    // numbers such as 1 and 7, so the stored integer must stay stable for a given StatementType.
    final Integer _tmp_1 = DateConverters.fromStatementType(value.type);
    if (_tmp_1 == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, _tmp_1);
    }
    stmt.bindLong(5, value.targetId);
    stmt.bindLong(6, value.accountId);
    stmt.bindDouble(7, value.money);
    if (value.remark == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.remark);
    }
    // Booleans are stored as 1 or 0, the values that the refund = 0 and del = 0 filters test.
    stmt.bindLong(9, value.refund ? 1 : 0);
    stmt.bindLong(10, value.del ? 1 : 0);
  }

  /**
   * The DateConverters calls here are static, so this DAO lists no converter objects for the
   * database to supply.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final RevenueExpenditureEntity entity) {
    // Room rejects this blocking call while a suspending transaction is open on the same thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. If the insert throws, setTransactionSuccessful is skipped and
      // endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfRevenueExpenditureEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RevenueExpenditureEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE. The number of rows it changed is not passed
      // back to the caller.
      __updateAdapterOfRevenueExpenditureEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markTargetDeleted(final int targetId) {
    // Soft-deletes every live record that points at the target. The Target row itself is not
    // changed here.
    __execute(__preparedStmtOfMarkTargetDeleted, targetId);
  }

  @Override
  public void markAccountDeleted(final int accountId) {
    // Soft-deletes every live record of the account. The Account row is left untouched.
    __execute(__preparedStmtOfMarkAccountDeleted, accountId);
  }

  @Override
  public void markDeleted(final int id) {
    // Marks one record by id, whatever its del value was before.
    __execute(__preparedStmtOfMarkDeleted, id);
  }

  @Override
  public void markCateDeleted(final int cateId) {
    // Only records whose cateId equals the argument are marked.
    __execute(__preparedStmtOfMarkCateDeleted, cateId);
  }

  @Override
  public void markCateChildrenDeleted(final int cateId) {
    __execute(__preparedStmtOfMarkCateChildrenDeleted, cateId);
  }

  @Override
  public void deleteByBorrowId(final int borrowId) {
    // Removes every record tied to the borrow id, whether it was soft-deleted or not.
    __execute(__preparedStmtOfDeleteByBorrowId, borrowId);
  }

  /**
   * Runs a shared one-argument statement in its own transaction and hands it back afterwards.
   */
  private void __execute(final SharedSQLiteStatement _shared, final int _arg) {
    // Steps run in this order: acquire and bind, begin the transaction, execute, end the
    // transaction, then release. The bound argument replaces whatever the shared statement held
    // from its previous use.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _shared.acquire();
    _stmt.bindLong(1, _arg);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally hands the statement back even when the update throws. Otherwise
      // acquire would have to build a new statement on later calls.
      _shared.release(_stmt);
    }
  }

  @Override
  public void deleteByIds(final int[] ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built per call with one placeholder per id, so it cannot be a shared statement.
    // For ids {4, 9, 12} it reads "DELETE FROM RevenueExpenditure WHERE id IN (?,?,?)", with 4, 9
    // and 12 bound in that order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM RevenueExpenditure WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A duplicate id is bound twice, but its row is deleted only once.
    for (int _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // All listed rows are hard-deleted in one transaction, so an error part way leaves every row
      // in place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RevenueExpenditureInfo> queryAccountRecords(final int accountId, final long dateStart,
      final long dateEnd, final int orderType) {
    // orderType 0 sorts on the first key, date DESC, and makes the second key NULL for every row.
    // Passing 1 does the reverse and sorts by date ASC. Any other value makes both keys NULL and
    // leaves the order up to SQLite. Refunds are included here, and the end of the range is
    // exclusive.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE accountId = ? AND date >= ? AND date < ? AND del = 0 order by  case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    _statement.bindLong(4, orderType);
    _statement.bindLong(5, orderType);
    return __queryInfos(_statement);
  }

  @Override
  public List<RevenueExpenditureInfo> queryFilteredRecords(final Long dateStart, final Long dateEnd,
      final Float minMoney, final Float maxMoney, final Integer accountId, final Integer targetId,
      final StatementType statementType, final Integer cateId, final Integer pCateId,
      final boolean del, final int orderType) {
    // Each filter has the form "(? IS NULL OR ...)": a null argument makes the first placeholder
    // NULL, so that filter is always true and drops out. del selects live records (false) or
    // soft-deleted ones (true), and refunds are not filtered at all.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE del = ? AND (? IS NULL OR (money >= ? AND money <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR accountId = ?) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR type = ?) AND (? IS NULL OR cateId = ?) AND (? IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?)) order by  case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 19);
    // Index 1 holds del, __bindFilters fills indexes 2 to 17, and indexes 18 and 19 carry
    // orderType, which makes the 19 placeholders passed to acquire.
    _statement.bindLong(1, del ? 1 : 0);
    // The filters are passed in parameter order, with dates first, but the SQL has money first.
    // __bindFilters binds them in the SQL's order.
    __bindFilters(_statement, 2, dateStart, dateEnd, minMoney, maxMoney, accountId, targetId, statementType, cateId, pCateId);
    _statement.bindLong(18, orderType);
    _statement.bindLong(19, orderType);
    return __queryInfos(_statement);
  }

  @Override
  public List<CountDateMoneyEntity> querySummaryByFormat(final String dateFormat,
      final Long dateStart, final Long dateEnd, final Float minMoney, final Float maxMoney,
      final Integer accountId, final Integer targetId, final StatementType statementType,
      final Integer cateId, final Integer pCateId, final int orderType) {
    // Unlike queryFilteredRecords, refunds and deleted records are always left out here.
    // dateFormat sets the size of each group: with '%Y年%m月' all records of one month share a day
    // string and give one row. A null dateFormat makes strftime return NULL for every record, so
    // everything falls into a single group whose day is null.
    final String _sql = "SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime(?, date / 1000 + 28800, 'unixepoch') as day FROM RevenueExpenditure WHERE refund = 0 AND del = 0 AND (? IS NULL OR (money >= ? AND money <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR accountId = ?) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR type = ?) AND (? IS NULL OR cateId = ?) AND (? IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?))  GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 19);
    if (dateFormat == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, dateFormat);
    }
    // The same filter binding as queryFilteredRecords, but it starts at index 2 because index 1
    // holds the format.
    __bindFilters(_statement, 2, dateStart, dateEnd, minMoney, maxMoney, accountId, targetId, statementType, cateId, pCateId);
    _statement.bindLong(18, orderType);
    _statement.bindLong(19, orderType);
    return __queryDateMoney(_statement);
  }

  /**
   * Binds the sixteen placeholders of the money, date, account, target, type, category and parent
   * category filters, from index _argIndex on.
   */
  private static void __bindFilters(final RoomSQLiteQuery _statement, int _argIndex,
      final Long dateStart, final Long dateEnd, final Float minMoney, final Float maxMoney,
      final Integer accountId, final Integer targetId, final StatementType statementType,
      final Integer cateId, final Integer pCateId) {
    // The type filter compares the Integer the converter returns. A null result binds NULL to both
    // type placeholders and turns that filter off.
    final Integer _type = DateConverters.fromStatementType(statementType);
    // Values follow the sixteen placeholders in SQL order. maxMoney alone switches the money
    // filter and dateEnd alone switches the date filter, so with maxMoney set and minMoney null
    // the test money >= NULL is unknown and no record passes. The same holds for dateEnd set with
    // dateStart null. Every other filter repeats its value: once for the IS NULL test and once for
    // the comparison.
    final Object[] _args = {maxMoney, minMoney, maxMoney, dateEnd, dateStart, dateEnd, accountId, accountId,
        targetId, targetId, _type, _type, cateId, cateId, pCateId, pCateId};
    for (Object _arg : _args) {
      if (_arg == null) {
        _statement.bindNull(_argIndex);
      } else if (_arg instanceof Float) {
        _statement.bindDouble(_argIndex, (Float) _arg);
      } else {
        _statement.bindLong(_argIndex, ((Number) _arg).longValue());
      }
      _argIndex++;
    }
  }

  @Override
  public List<CountDateMoneyEntity> queryDailySummaries(final Long startTime, final int orderType,
      final int limit, final int offset) {
    // The day strings are zero-padded, so sorting them as text is the same as sorting by date:
    // "2024年05月03日" comes before "2024年11月02日". For example, 1714752000000 ms is 1714752000 s,
    // which is 16:00 UTC on 3 May 2024. Adding 28800 s moves it to midnight on 4 May, so the
    // record counts under "2024年05月04日".
    final String _sql = "SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime('%Y年%m月%d日', date / 1000 + 28800, 'unixepoch') as day FROM RevenueExpenditure WHERE refund = 0 AND del = 0 AND (? IS NULL OR date >= ?) GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    // A null startTime binds NULL to both placeholders, so there is no lower bound and every day
    // with a record is counted.
    if (startTime == null) {
      _statement.bindNull(1);
      _statement.bindNull(2);
    } else {
      _statement.bindLong(1, startTime);
      _statement.bindLong(2, startTime);
    }
    _statement.bindLong(3, orderType);
    _statement.bindLong(4, orderType);
    // LIMIT and OFFSET page through day groups, not records. A limit of 30 with an offset of 30
    // returns the 31st to 60th day that has any live, non-refund record, and days without records
    // never appear.
    _statement.bindLong(5, limit);
    _statement.bindLong(6, offset);
    return __queryDateMoney(_statement);
  }

  /**
   * Maps the revenue, expenditure and day columns into CountDateMoneyEntity objects. Both
   * querySummaryByFormat and queryDailySummaries name exactly these three columns in their SELECT.
   */
  private List<CountDateMoneyEntity> __queryDateMoney(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "expenditure");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final List<CountDateMoneyEntity> _result = new ArrayList<CountDateMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountDateMoneyEntity _item = new CountDateMoneyEntity();
        _item.revenue = _cursor.getFloat(_cursorIndexOfRevenue);
        _item.expenditure = _cursor.getFloat(_cursorIndexOfExpenditure);
        // day is NULL only when strftime returned NULL, for example with a null dateFormat or a
        // NULL date.
        if (_cursor.isNull(_cursorIndexOfDay)) {
          _item.day = null;
        } else {
          _item.day = _cursor.getString(_cursorIndexOfDay);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed first, and the query object then goes back to Room for reuse.
      _statement.release();
    }
  }

  @Override
  public List<CountMonthMoneyEntity> queryMonthlySummaries(final int orderType, final int limit,
      final int offset) {
    // revenue adds the positive money and expenditure the negative money of each month.
    // budgetExpenditure adds the money of type 1 records of either sign. Month strings such as
    // "2024年05月" sort as text in date order, so orderType 0 puts the newest month first.
    final String _sql = "SELECT  sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, sum(case when type = 1 then money else 0 end) as budgetExpenditure, strftime('%Y年%m月', date / 1000 + 28800, 'unixepoch') as month FROM RevenueExpenditure WHERE refund = 0 AND del = 0 GROUP BY month order by case when ? = 0 then month end DESC, case when ? = 1 then month end ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, orderType);
    _statement.bindLong(2, orderType);
    _statement.bindLong(3, limit);
    _statement.bindLong(4, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "expenditure");
      final int _cursorIndexOfBudgetExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetExpenditure");
      final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
      final List<CountMonthMoneyEntity> _result = new ArrayList<CountMonthMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMonthMoneyEntity _item = new CountMonthMoneyEntity();
        _item.revenue = _cursor.getFloat(_cursorIndexOfRevenue);
        _item.expenditure = _cursor.getFloat(_cursorIndexOfExpenditure);
        _item.budgetExpenditure = _cursor.getFloat(_cursorIndexOfBudgetExpenditure);
        if (_cursor.isNull(_cursorIndexOfMonth)) {
          _item.month = null;
        } else {
          _item.month = _cursor.getString(_cursorIndexOfMonth);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<CreditStatementEntity>> queryMonthlyStatements(final int paymentDay,
      final int accountId, final int orderType) {
    // A record whose shifted day of the month is on or after paymentDay goes into the next month's
    // bill, and December rolls over into January of the next year. Earlier days stay in their own
    // month. With paymentDay 20, 10 May 2024 gives "202405", 22 May 2024 gives "202406" through
    // printf('%s%02d', '2024', 6), and 25 December 2024 gives "202501" through printf('%d%02d',
    // 2025, 1). totalMoney adds money of both signs.
    final String _sql = "SELECT (case when cast(strftime('%d', date / 1000 + 28800, 'unixepoch') as int) >= ? then (case when cast(strftime('%m', date / 1000 + 28800, 'unixepoch') as int) = 12 then printf('%d%02d', cast(strftime('%Y', date / 1000 + 28800, 'unixepoch') as int) + 1, 1) else printf('%s%02d', strftime('%Y', date / 1000 + 28800, 'unixepoch'), cast(strftime('%m', date / 1000 + 28800, 'unixepoch') as int) + 1) end) else strftime('%Y%m', date / 1000 + 28800, 'unixepoch') end) as month, SUM(money) as totalMoney FROM RevenueExpenditure WHERE accountId = ? AND refund = 0 AND del = 0 GROUP BY month order by case when ? = 0 then month end DESC, case when ? = 1 then month end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, paymentDay);
    _statement.bindLong(2, accountId);
    _statement.bindLong(3, orderType);
    _statement.bindLong(4, orderType);
    // false runs the callable on Room's query executor without a transaction. The LiveData reruns
    // it whenever the RevenueExpenditure table is invalidated while it is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"RevenueExpenditure"}, false, new Callable<List<CreditStatementEntity>>() {
      @Override
      public List<CreditStatementEntity> call() throws Exception {
        // Each rerun executes the same bound _statement, so the arguments fixed at call time hold
        // for the whole life of the LiveData.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
          final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
          final List<CreditStatementEntity> _result = new ArrayList<CreditStatementEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CreditStatementEntity _item = new CreditStatementEntity();
            if (_cursor.isNull(_cursorIndexOfMonth)) {
              _item.month = null;
            } else {
              _item.month = _cursor.getString(_cursorIndexOfMonth);
            }
            _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is shared by all reruns, so it can only be released once the callable
        // itself is garbage-collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Float> sumExpenditure(final int accountId, final long dateStart,
      final long dateEnd) {
    // Only negative money counts, so the value is 0 or below. When no record matches, the value is
    // null rather than 0.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND  accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    return __liveSum(_statement);
  }

  @Override
  public LiveData<Float> sumExpenditureLive(final long dateStart, final long dateEnd) {
    // The same as sumExpenditure without the account filter: spending across all accounts in
    // [dateStart, dateEnd).
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    return __liveSum(_statement);
  }

  @Override
  public LiveData<Float> sumAccountMoneyInPeriodsLive(final int accountId, final long dateStart,
      final long dateEnd, final long rdateStart, final long rdateEnd) {
    // Two date windows: type 7 records count when they fall in [rdateStart, rdateEnd), and records
    // of every other type count when they fall in [dateStart, dateEnd). Money of both signs is
    // added. A record with a NULL type matches neither branch, because both type <> 7 and type = 7
    // are unknown for it.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND ((date >= ? AND date < ? AND type <> 7) OR (date >= ? AND date < ? AND type = 7)) AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    _statement.bindLong(4, rdateStart);
    _statement.bindLong(5, rdateEnd);
    return __liveSum(_statement);
  }

  @Override
  public LiveData<Float> sumRevenue(final long dateStart, final long dateEnd) {
    // Positive money across all accounts, so the value is above 0, or null when nothing matches.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    return __liveSum(_statement);
  }

  @Override
  public LiveData<Float> sumInAccount(final int accountId, final long dateStart,
      final long dateEnd) {
    // The positive counterpart of sumExpenditure, for one account.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    return __liveSum(_statement);
  }

  @Override
  public LiveData<Float> sumBudgetExpenditure(final long dateStart, final long dateEnd) {
    // Adds money of either sign on type 1 records, so positive type 1 records offset negative ones
    // in the total.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE type = 1 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    return __liveSum(_statement);
  }

  /**
   * A sum that is read again whenever the RevenueExpenditure table changes. With no matching row
   * SQL gives NULL, and the value is null.
   */
  private LiveData<Float> __liveSum(final RoomSQLiteQuery _statement) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // An aggregate without GROUP BY always returns one row, so the null result comes from a
          // NULL sum, which means no record matched.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public float sumExpenditureValue(final int accountId, final long dateStart, final long dateEnd) {
    // There is no sign filter here, unlike sumExpenditure, so income and spending of the account
    // in the range both add up. Records of +100 and -30 give 70.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    return __sum(_statement);
  }

  @Override
  public float sumAccountMoneyInPeriodsValue(final int accountId, final long dateStart,
      final long dateEnd, final long rdateStart, final long rdateEnd) {
    // The one-shot form of sumAccountMoneyInPeriodsLive, with the same two windows and the same
    // split on type 7.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND ((date >= ? AND date < ? AND type <> 7) OR (date >= ? AND date < ? AND type = 7)) AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    _statement.bindLong(4, rdateStart);
    _statement.bindLong(5, rdateEnd);
    return __sum(_statement);
  }

  /**
   * A sum read once; a NULL sum (no matching row) reads as 0.
   */
  private float __sum(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      // Android's getFloat reads a NULL column as 0, which turns a NULL sum into 0f. The else
      // branch handles a cursor with no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<RevenueExpenditureInfo>> queryRecordsLive(final long dateStart,
      final long dateEnd, final int orderType) {
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE date >= ? AND date < ? AND del = 0 order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    _statement.bindLong(3, orderType);
    _statement.bindLong(4, orderType);
    // Every table the relations read is watched, so a renamed category, target or account shows
    // up too.
    return __db.getInvalidationTracker().createLiveData(new String[]{"RevenueExpenditureCate","Target","Account","RevenueExpenditure"}, true, new Callable<List<RevenueExpenditureInfo>>() {
      @Override
      public List<RevenueExpenditureInfo> call() throws Exception {
        // Building the list runs four queries: the records, then the categories, targets and
        // accounts. The transaction makes all four read one consistent state of the database.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final List<RevenueExpenditureInfo> _result = __infos(_cursor);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<RevenueExpenditureInfo> queryRecords(final long dateStart, final long dateEnd,
      final int orderType) {
    // The one-shot twin of queryRecordsLive. Refunds are included, deleted records are not, and
    // only this call's thread runs it.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE date >= ? AND date < ? AND del = 0 order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    _statement.bindLong(3, orderType);
    _statement.bindLong(4, orderType);
    return __queryInfos(_statement);
  }

  @Override
  public List<RevenueExpenditureInfo> queryExpenditures(final int accountId, final long dateStart,
      final long dateEnd, final int orderType) {
    // Requires money < 0 and refund = 0. A record whose money is 0 appears neither here nor in
    // queryIncomes.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE money < 0 AND  accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    _statement.bindLong(4, orderType);
    _statement.bindLong(5, orderType);
    return __queryInfos(_statement);
  }

  @Override
  public List<RevenueExpenditureInfo> queryIncomes(final int accountId, final long dateStart,
      final long dateEnd, final int orderType) {
    // The positive counterpart of queryExpenditures, with the same account, range, refund and del
    // filters.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE money > 0 AND  accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    _statement.bindLong(1, accountId);
    _statement.bindLong(2, dateStart);
    _statement.bindLong(3, dateEnd);
    _statement.bindLong(4, orderType);
    _statement.bindLong(5, orderType);
    return __queryInfos(_statement);
  }

  /**
   * Runs a RevenueExpenditureInfo query and its relation lookups in one transaction.
   */
  private List<RevenueExpenditureInfo> __queryInfos(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final List<RevenueExpenditureInfo> _result = __infos(_cursor);
        // Nothing is written in this transaction. Marking it successful only lets endTransaction
        // end the read without a rollback.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The first pass collects the category, target and account ids, the lookups load those rows, and
   * the second pass builds one RevenueExpenditureInfo per record.
   */
  private List<RevenueExpenditureInfo> __infos(final Cursor _cursor) {
    // Column indexes are looked up by name once, so both passes work whatever column order SELECT
    // * returns.
    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
    final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
    final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
    final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
    final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
    final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
    final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
    final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    // Each map starts with every id pointing to null. Used this way, a map acts as a set, so an id
    // shared by many records is fetched only once.
    final HashMap<Long, RevenueExpenditureCateEntity> _collectionRevenueExpenditureCateEntity = new HashMap<Long, RevenueExpenditureCateEntity>();
    final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
    final HashMap<Long, AccountEntity> _collectionAccountEntity = new HashMap<Long, AccountEntity>();
    while (_cursor.moveToNext()) {
      // A NULL id column adds no key, and that record's relation stays null.
      if (!_cursor.isNull(_cursorIndexOfCateId)) {
        _collectionRevenueExpenditureCateEntity.put(_cursor.getLong(_cursorIndexOfCateId), null);
      }
      if (!_cursor.isNull(_cursorIndexOfTargetId)) {
        _collectionTargetEntity.put(_cursor.getLong(_cursorIndexOfTargetId), null);
      }
      if (!_cursor.isNull(_cursorIndexOfAccountId)) {
        _collectionAccountEntity.put(_cursor.getLong(_cursorIndexOfAccountId), null);
      }
    }
    // Rewinds before the second pass. Without it, the moveToNext loop below would find no rows and
    // the list would come back empty.
    _cursor.moveToPosition(-1);
    // The three lookups fill the map values in place, and ids with no row stay null. The lookups
    // ignore the del flag, so a record can show a soft-deleted category, target or account.
    __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_collectionRevenueExpenditureCateEntity);
    __fetchRelationshipTargetAsTargetEntity(_collectionTargetEntity);
    __fetchRelationshipAccountAsAccountEntity(_collectionAccountEntity);
    final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final RevenueExpenditureEntity _tmpRevenueExpenditureEntity = new RevenueExpenditureEntity();
      final Long _tmp;
      if (_cursor.isNull(_cursorIndexOfDate)) {
        _tmp = null;
      } else {
        _tmp = _cursor.getLong(_cursorIndexOfDate);
      }
      _tmpRevenueExpenditureEntity.date = DateConverters.toDate(_tmp);
      // getInt reads a NULL column as 0, so the entity holds 0 where the cateId column was NULL.
      // The same holds for the other id fields below.
      _tmpRevenueExpenditureEntity.cateId = _cursor.getInt(_cursorIndexOfCateId);
      _tmpRevenueExpenditureEntity.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
      // type is read without a NULL check, so a NULL type reaches the converter as 0.
      _tmpRevenueExpenditureEntity.type = DateConverters.toStatementType(_cursor.getInt(_cursorIndexOfType));
      _tmpRevenueExpenditureEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
      _tmpRevenueExpenditureEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
      _tmpRevenueExpenditureEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
      if (_cursor.isNull(_cursorIndexOfRemark)) {
        _tmpRevenueExpenditureEntity.remark = null;
      } else {
        _tmpRevenueExpenditureEntity.remark = _cursor.getString(_cursorIndexOfRemark);
      }
      _tmpRevenueExpenditureEntity.refund = _cursor.getInt(_cursorIndexOfRefund) != 0;
      _tmpRevenueExpenditureEntity.del = _cursor.getInt(_cursorIndexOfDel) != 0;
      _tmpRevenueExpenditureEntity.id = _cursor.getInt(_cursorIndexOfId);
      final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
      _item.revenueExpenditureEntity = _tmpRevenueExpenditureEntity;
      // A record whose id found no row gets null from get, the same result as a NULL id column.
      if (!_cursor.isNull(_cursorIndexOfCateId)) {
        _item.revenueExpenditureCateEntity = _collectionRevenueExpenditureCateEntity.get(_cursor.getLong(_cursorIndexOfCateId));
      }
      if (!_cursor.isNull(_cursorIndexOfTargetId)) {
        _item.targetEntity = _collectionTargetEntity.get(_cursor.getLong(_cursorIndexOfTargetId));
      }
      if (!_cursor.isNull(_cursorIndexOfAccountId)) {
        _item.accountEntity = _collectionAccountEntity.get(_cursor.getLong(_cursorIndexOfAccountId));
      }
      _result.add(_item);
    }
    return _result;
  }

  @Override
  public List<CountMoneyEntity> sumByAccountForCate(final int cateId) {
    // Returns one row per account that has live, non-refund records in the category. An account
    // with no such records is absent rather than 0.
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    return __sumByAccount(_sql, cateId);
  }

  @Override
  public List<CountMoneyEntity> sumByAccountForTarget(final int targetId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE targetId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    return __sumByAccount(_sql, targetId);
  }

  @Override
  public List<CountMoneyEntity> sumByAccountForBorrow(final int borrowId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE borrowId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    return __sumByAccount(_sql, borrowId);
  }

  @Override
  public List<CountMoneyEntity> sumByAccountForCateChildren(final int cateId) {
    // Covers subcategories only, as markCateChildrenDeleted does. The parent's own records need
    // sumByAccountForCate.
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?) AND refund = 0 AND del = 0 GROUP BY accountId";
    return __sumByAccount(_sql, cateId);
  }

  /**
   * Runs a one-argument GROUP BY accountId query and maps its accountId and totalMoney columns, so
   * every caller's SELECT must name those two columns.
   */
  private List<CountMoneyEntity> __sumByAccount(final String _sql, final int _arg) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, _arg);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
      final List<CountMoneyEntity> _result = new ArrayList<CountMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMoneyEntity _item = new CountMoneyEntity();
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BudgetConsumed> sumConsumedByCate(final long dateStart, final long dateEnd) {
    // Counts negative money only, grouped by cateId, so consumed is 0 or below: records of -30 and
    // -12 in one category give -42. A category with no spending in [dateStart, dateEnd) gets no
    // row.
    final String _sql = "SELECT cateId, sum(money) as consumed FROM RevenueExpenditure WHERE money < 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0 GROUP BY cateId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, dateStart);
    _statement.bindLong(2, dateEnd);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
      final int _cursorIndexOfConsumed = CursorUtil.getColumnIndexOrThrow(_cursor, "consumed");
      final List<BudgetConsumed> _result = new ArrayList<BudgetConsumed>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BudgetConsumed _item = new BudgetConsumed();
        _item.cateId = _cursor.getInt(_cursorIndexOfCateId);
        _item.consumed = _cursor.getFloat(_cursorIndexOfConsumed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fills the values of _map with the RevenueExpenditureCate rows of its keys, in batches of 999
   * keys. Ids with no row keep null.
   */
  private void __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(
      final HashMap<Long, RevenueExpenditureCateEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Each statement carries at most 999 keys, which keeps the IN list within SQLite's
    // long-standing default of 999 bound parameters. For example, 2500 keys run as batches of 999,
    // 999 and 502. Each batch is a recursive call that is small enough to take the direct query
    // path below.
    if (_map.size() > 999) {
      HashMap<Long, RevenueExpenditureCateEntity> _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_tmpInnerMap);
          // putAll copies the values filled for the batch back into the caller's map, and a fresh
          // map then starts the next batch.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Handles the last, partial batch. It is skipped when the key count divides evenly by 999,
      // as with 1998 keys.
      if (_tmpIndex > 0) {
        __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    // One placeholder per key. The cursor this returns is closed in the finally below.
    final Cursor _cursor = __fetch("SELECT `name`,`pId`,`revenue`,`constant`,`del`,`id` FROM `RevenueExpenditureCate` WHERE `id` IN (", __mapKeySet);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // Without an id column no row can be matched to a key, so every value in the map stays null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Each row is stored under its id, replacing the null put there earlier. Keys that no
          // row matched keep null.
          if (_map.containsKey(_tmpKey)) {
            final RevenueExpenditureCateEntity _item_1 = new RevenueExpenditureCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            // The column and field names differ here: pId fills parentId and del fills deleted.
            _item_1.parentId = _cursor.getInt(_cursorIndexOfParentId);
            _item_1.revenue = _cursor.getInt(_cursorIndexOfRevenue) != 0;
            _item_1.constant = _cursor.getInt(_cursorIndexOfConstant) != 0;
            _item_1.deleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Same batching and fill rules, reading Target rows.
   */
  private void __fetchRelationshipTargetAsTargetEntity(final HashMap<Long, TargetEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      HashMap<Long, TargetEntity> _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipTargetAsTargetEntity(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipTargetAsTargetEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    // Reads Target rows whatever their del value, so a soft-deleted target still attaches to its
    // records.
    final Cursor _cursor = __fetch("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (", __mapKeySet);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final TargetEntity _item_1 = new TargetEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.deleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
            _item_1.parentId = _cursor.getInt(_cursorIndexOfParentId);
            // The id column fills targetId, which is the field that holds the Target row's key.
            _item_1.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Same batching and fill rules, reading Account rows.
   */
  private void __fetchRelationshipAccountAsAccountEntity(final HashMap<Long, AccountEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      HashMap<Long, AccountEntity> _tmpInnerMap = new HashMap<Long, AccountEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipAccountAsAccountEntity(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, AccountEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipAccountAsAccountEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    // Reads every column that an AccountEntity holds, deleted accounts included, for each
    // requested id.
    final Cursor _cursor = __fetch("SELECT `name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id` FROM `Account` WHERE `id` IN (", __mapKeySet);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCreditLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
      final int _cursorIndexOfAsAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
      final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
      final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final AccountEntity _item_1 = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item_1.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
            _item_1.asAssets = _cursor.getInt(_cursorIndexOfAsAssets) != 0;
            // The stored integer goes through the account type converter, as the statement type
            // does for records.
            _item_1.type = DateConverters.toAccountType(_cursor.getInt(_cursorIndexOfType));
            _item_1.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item_1.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_1.remark = null;
            } else {
              _item_1.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            _item_1.repaymentRemind = _cursor.getInt(_cursorIndexOfRepaymentRemind) != 0;
            // A NULL repaymentRemindId stays null instead of becoming a string.
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item_1.repaymentRemindId = null;
            } else {
              _item_1.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            _item_1.del = _cursor.getInt(_cursorIndexOfDel) != 0;
            // The id column fills accountId, the field that holds the Account row's key.
            _item_1.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Runs a relation lookup: the SELECT up to "IN (" followed by one placeholder per key.
   */
  private Cursor __fetch(final String _select, final Set<Long> _keys) {
    // _select ends with "IN (", so two keys give "... WHERE `id` IN (?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(_select);
    final int _inputSize = _keys.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Keys are bound in the set's iteration order, which gives one value per placeholder. A null
    // key binds NULL, which matches no id.
    for (Long _item : _keys) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The cursor is returned open, so the caller must close it.
    return DBUtil.query(__db, _stmt, false, null);
  }
}
