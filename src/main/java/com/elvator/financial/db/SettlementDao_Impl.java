/*
 * Stores settlement rows in a Room-managed SQLite database and reads them back, either as list
 * items joined with their category and target or as per-day totals. Writes use statements that are
 * prepared once and bound for each call, and each write runs in its own transaction off the main
 * thread. The two list queries walk one cursor twice. The first pass collects distinct cateId and
 * targetId values, fillCates and fillTargets load those rows in batches, and the second pass pairs
 * each settlement with the loaded objects. Optional filters arrive as nullable values, and each "?
 * IS NULL OR ..." clause drops out when its controlling argument is null.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements SettlementDao. Every method except countByDateRange and getRequiredConverters asserts
 * it is not on the main thread before touching the database.
 */
public final class SettlementDao_Impl implements SettlementDao {
  /**
   * Database that every adapter, shared statement, query and transaction below is created on and
   * run against.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT text once and binds a SettlementEntity to it for each insertSettlement call.
   */
  private final EntityInsertionAdapter<SettlementEntity> __insertionAdapterOfSettlementEntity;

  /**
   * Holds the UPDATE text once and binds a SettlementEntity to it, matching rows by id.
   */
  private final EntityDeletionOrUpdateAdapter<SettlementEntity> __updateAdapterOfSettlementEntity;

  /**
   * Shared DELETE-by-category statement. Callers acquire it, bind it, and release it afterwards so
   * the same compiled statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByCateId;

  public SettlementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettlementEntity = new EntityInsertionAdapter<SettlementEntity>(__db) {
      @Override
      public String createQuery() {
        // The id goes through nullif(?, 0). A settlementId of 0 is written as NULL, and any other
        // value is stored as given. insertSettlement returns the row id the insert produced.
        return "INSERT OR ABORT INTO `Settlement` (`date`,`cateId`,`targetId`,`money`,`remark`,`settled`,`num`,`id`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementEntity value) {
        // The date is stored as the Long returned by DateConverters. A null result is written as
        // SQL NULL rather than as a number.
        final Long _tmp = DateConverters.toTimestamp(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        stmt.bindLong(2, value.cateId);
        stmt.bindLong(3, value.targetId);
        stmt.bindDouble(4, value.money);
        if (value.remark == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.remark);
        }
        // The boolean settled is stored as the integer 1 or 0, which is what the settled = ?
        // filters and the settled = 0 / settled = 1 sums below compare against.
        final int _tmp_1 = value.settled ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindDouble(7, value.num);
        stmt.bindLong(8, value.settlementId);
      }
    };
    this.__updateAdapterOfSettlementEntity = new EntityDeletionOrUpdateAdapter<SettlementEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both rewritten and used to find the row, and both take the same value, so an
        // update never moves a row to a different key.
        return "UPDATE OR ABORT `Settlement` SET `date` = ?,`cateId` = ?,`targetId` = ?,`money` = ?,`remark` = ?,`settled` = ?,`num` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementEntity value) {
        final Long _tmp = DateConverters.toTimestamp(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        stmt.bindLong(2, value.cateId);
        stmt.bindLong(3, value.targetId);
        stmt.bindDouble(4, value.money);
        if (value.remark == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.remark);
        }
        final int _tmp_1 = value.settled ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindDouble(7, value.num);
        stmt.bindLong(8, value.settlementId);
        // Index 8 feeds SET id and index 9 feeds WHERE id, both from settlementId. For example, 12
        // updates the row whose id is 12 and leaves it at 12.
        stmt.bindLong(9, value.settlementId);
      }
    };
    this.__preparedStmtOfDeleteByCateId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every settlement in one category. A cateId that matches no row deletes nothing.
        return "DELETE FROM Settlement WHERE cateId = ?";
      }
    };
  }

  @Override
  public long insertSettlement(final SettlementEntity setment) {
    // If the insert throws, endTransaction runs without setTransactionSuccessful, so the
    // transaction is rolled back and the exception reaches the caller.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // INSERT OR ABORT means a constraint conflict throws here instead of returning an id.
      final long _result = __insertionAdapterOfSettlementEntity.insertAndReturnId(setment);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSettlement(final SettlementEntity setment) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Runs the UPDATE for this entity. An id that matches no row changes nothing and does not
      // raise an error.
      __updateAdapterOfSettlementEntity.handle(setment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByCateId(final int cateId) {
    __db.assertNotMainThread();
    // The statement is acquired and bound before the transaction starts. The finally block
    // releases it after endTransaction, even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCateId.acquire();
    _stmt.bindLong(1, cateId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCateId.release(_stmt);
    }
  }

  @Override
  public LiveData<Integer> countByDateRange(final long startDate, final long endDate) {
    // The range is half-open. With start 100 and end 200, rows dated 100 and 199 are counted and a
    // row dated 200 is not.
    final String _sql = "SELECT count(*) FROM Settlement WHERE date >= ? AND date < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    // The callable is re-run whenever the Settlement table is reported as changed. Each run
    // queries the same bound statement, so the LiveData holds a fresh count after every write to
    // that table.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Settlement"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) yields one row. The null branches would leave the result null only if no row
          // or a NULL value came back.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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
        // The statement is released when the callable is finalized rather than after each query,
        // because every later re-run of call() still needs it bound.
        _statement.release();
      }
    });
  }

  @Override
  public List<SettlementInfo> findSettlementInfos(final Long startDate, final Long endDate,
      final Boolean filterSettled, final int orderType) {
    // orderType 0 sorts by date descending and 1 sorts ascending. For any other value both CASE
    // expressions are NULL, so SQLite applies no particular order. A null filterSettled disables
    // the settled clause.
    final String _sql = "SELECT * FROM Settlement WHERE (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR settled = ?)  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    // Index 1 is the null test for the whole date clause and comes from endDate, while indexes 2
    // and 3 supply the bounds. The date clause therefore applies whenever endDate is non-null.
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 2;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, startDate);
    }
    _argIndex = 3;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 4;
    // A null filterSettled stays NULL, so there is no filter. True binds 1 and false binds 0; for
    // example, false keeps only rows with settled = 0.
    final Integer _tmp;
    if (filterSettled == null) {
      _tmp = null;
    } else {
      _tmp = filterSettled ? 1 : 0;
    }
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 5;
    final Integer _tmp_1;
    if (filterSettled == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = filterSettled ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 6;
    // The same orderType is bound twice because each ORDER BY CASE compares its own placeholder.
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 7;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotMainThread();
    // One transaction covers the main query and the category and target lookups, so all of them
    // read the same state of the database.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfSettled = CursorUtil.getColumnIndexOrThrow(_cursor, "settled");
        final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
        final int _cursorIndexOfSettlementId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        // The maps are keyed by id and start with null values. Their key sets are the ids to load,
        // and duplicates collapse: five settlements in two categories give two keys.
        final HashMap<Long, SettlementCateEntity> _collectionCateEntity = new HashMap<Long, SettlementCateEntity>();
        final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCateEntity.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTargetEntity.put(_tmpKey_1, null);
          }
        }
        // Rewinds to before the first row so the second pass sees every row again.
        _cursor.moveToPosition(-1);
        // Loads the related rows before any item is built. Afterwards each key maps to its row, or
        // stays null if no such row exists.
        fillCates(_collectionCateEntity);
        fillTargets(_collectionTargetEntity);
        // The list is sized to the row count, since the second pass adds exactly one item per row.
        final List<SettlementInfo> _result = new ArrayList<SettlementInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final SettlementInfo _item;
          final SettlementEntity _tmpSettlementEntity;
          // A SettlementEntity is built only when at least one column is non-null. A row that is
          // NULL in every column yields a null settlementEntity.
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfSettled) && _cursor.isNull(_cursorIndexOfNum) && _cursor.isNull(_cursorIndexOfSettlementId))) {
            _tmpSettlementEntity = new SettlementEntity();
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpSettlementEntity.date = DateConverters.toDate(_tmp_2);
            _tmpSettlementEntity.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpSettlementEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpSettlementEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpSettlementEntity.remark = null;
            } else {
              _tmpSettlementEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSettled);
            // Any nonzero stored value reads back as true.
            _tmpSettlementEntity.settled = _tmp_3 != 0;
            _tmpSettlementEntity.num = _cursor.getFloat(_cursorIndexOfNum);
            _tmpSettlementEntity.settlementId = _cursor.getInt(_cursorIndexOfSettlementId);
          } else {
            _tmpSettlementEntity = null;
          }
          SettlementCateEntity _tmpSettlementCateEntity = null;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfCateId);
            // A cateId with no SettlementCate row gets null here, because fillCates left its value
            // null.
            _tmpSettlementCateEntity = _collectionCateEntity.get(_tmpKey_2);
          }
          TargetEntity _tmpTargetEntity = null;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_3);
          }
          // Every row produces an item, even when its settlement, category or target is null.
          _item = new SettlementInfo();
          _item.settlementEntity = _tmpSettlementEntity;
          _item.settlementCateEntity = _tmpSettlementCateEntity;
          _item.targetEntity = _tmpTargetEntity;
          _result.add(_item);
        }
        // The transaction is marked successful only after every row has been built. An exception
        // skips this line, but the finally blocks still close the cursor, release the statement
        // and end the transaction.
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

  @Override
  public List<SettlementInfo> findFilteredSettlementInfos(final Long startDateFilter,
      final Long endDateFilter, final Float minNumFilter, final Float maxNumFilter,
      final Integer cateId, final Integer targetId, final Boolean filterSettled,
      final int orderType) {
    // Five optional clauses: settled, money, date, target and category. The money clause keeps
    // rows with money >= min and money * num <= max. For example, with min 10 and max 100, money
    // 20 with num 3 (60) is kept and money 20 with num 6 (120) is dropped.
    final String _sql = "SELECT * FROM Settlement WHERE (? IS NULL OR settled = ?) AND (? IS NULL OR (money >= ? AND money * num <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR cateId = ?)  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 14);
    int _argIndex = 1;
    final Integer _tmp;
    if (filterSettled == null) {
      _tmp = null;
    } else {
      _tmp = filterSettled ? 1 : 0;
    }
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Integer _tmp_1;
    if (filterSettled == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = filterSettled ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    // Index 3 is the null test for the money clause and comes from maxNumFilter. Index 4 is the
    // lower bound on money, and index 5 is the upper bound on money * num.
    if (maxNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, maxNumFilter);
    }
    _argIndex = 4;
    if (minNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, minNumFilter);
    }
    _argIndex = 5;
    if (maxNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, maxNumFilter);
    }
    _argIndex = 6;
    // The date clause is switched by endDateFilter at index 6. Indexes 7 and 8 give the half-open
    // bounds, with the start included and the end excluded.
    if (endDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDateFilter);
    }
    _argIndex = 7;
    if (startDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, startDateFilter);
    }
    _argIndex = 8;
    if (endDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDateFilter);
    }
    _argIndex = 9;
    // For target and category, the null test and the compared value are the same id. For example,
    // targetId 3 binds 3 twice and keeps only rows with targetId = 3.
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 10;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 11;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 12;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 13;
    // Ordering works as in findSettlementInfos: 0 sorts by date descending, 1 ascending, and other
    // values apply no set order.
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 14;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotMainThread();
    // As in findSettlementInfos, a transaction spans the main query and both batch lookups.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfSettled = CursorUtil.getColumnIndexOrThrow(_cursor, "settled");
        final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
        final int _cursorIndexOfSettlementId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, SettlementCateEntity> _collectionCateEntity = new HashMap<Long, SettlementCateEntity>();
        final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCateEntity.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTargetEntity.put(_tmpKey_1, null);
          }
        }
        // Rewinds so the building pass starts again from the first row.
        _cursor.moveToPosition(-1);
        fillCates(_collectionCateEntity);
        fillTargets(_collectionTargetEntity);
        final List<SettlementInfo> _result = new ArrayList<SettlementInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final SettlementInfo _item;
          final SettlementEntity _tmpSettlementEntity;
          // A row that is NULL in every Settlement column yields a null settlementEntity.
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfSettled) && _cursor.isNull(_cursorIndexOfNum) && _cursor.isNull(_cursorIndexOfSettlementId))) {
            _tmpSettlementEntity = new SettlementEntity();
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpSettlementEntity.date = DateConverters.toDate(_tmp_2);
            _tmpSettlementEntity.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpSettlementEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpSettlementEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpSettlementEntity.remark = null;
            } else {
              _tmpSettlementEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSettled);
            _tmpSettlementEntity.settled = _tmp_3 != 0;
            _tmpSettlementEntity.num = _cursor.getFloat(_cursorIndexOfNum);
            _tmpSettlementEntity.settlementId = _cursor.getInt(_cursorIndexOfSettlementId);
          } else {
            _tmpSettlementEntity = null;
          }
          SettlementCateEntity _tmpSettlementCateEntity = null;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfCateId);
            _tmpSettlementCateEntity = _collectionCateEntity.get(_tmpKey_2);
          }
          TargetEntity _tmpTargetEntity = null;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_3);
          }
          _item = new SettlementInfo();
          _item.settlementEntity = _tmpSettlementEntity;
          _item.settlementCateEntity = _tmpSettlementCateEntity;
          _item.targetEntity = _tmpTargetEntity;
          _result.add(_item);
        }
        // The transaction is committed only after every item has been built.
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

  @Override
  public List<CountDateSettlementEntity> getDailySummaries(final String timeFormat,
      final Long startDateFilter, final Long endDateFilter, final Float minNumFilter,
      final Float maxNumFilter, final Integer targetId, final Integer cateId,
      final Boolean filterSettled, final int orderType) {
    // Groups filtered rows by a formatted day and sums each status apart. A settled = 0 row adds 1
    // to unsettledCount and its money and num to the unsettled sums, a settled = 1 row adds to the
    // settled sums, and any other value adds to neither. The day is strftime(timeFormat) applied
    // to date / 1000 + 28800 read as unixepoch. Days are sorted as strings.
    final String _sql = "SELECT sum(case when settled = 0 then 1 else 0 end) as unsettledCount, sum(case when settled = 1 then 1 else 0 end) as settledCount, sum(case when settled = 0 then money else 0 end) as unsettledMoney, sum(case when settled = 1 then money else 0 end) as settledMoney, sum(case when settled = 0 then num else 0 end) as unsettledNum, sum(case when settled = 1 then num else 0 end) as settledNum, strftime(?, date / 1000 + 28800, 'unixepoch') as day FROM Settlement WHERE (? IS NULL OR settled = ?) AND (? IS NULL OR (money >= ? AND money * num <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR cateId = ?) GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 15);
    int _argIndex = 1;
    // A null timeFormat makes strftime return NULL, so all matching rows fall into a single group
    // whose dateStr is null.
    if (timeFormat == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, timeFormat);
    }
    _argIndex = 2;
    // Filter arguments follow the same order as in findFilteredSettlementInfos, shifted one place
    // by the format at index 1.
    final Integer _tmp;
    if (filterSettled == null) {
      _tmp = null;
    } else {
      _tmp = filterSettled ? 1 : 0;
    }
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    final Integer _tmp_1;
    if (filterSettled == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = filterSettled ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 4;
    if (maxNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, maxNumFilter);
    }
    _argIndex = 5;
    if (minNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, minNumFilter);
    }
    _argIndex = 6;
    if (maxNumFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, maxNumFilter);
    }
    _argIndex = 7;
    // The date clause is switched by endDateFilter at index 7. Indexes 8 and 9 give the half-open
    // bounds.
    if (endDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDateFilter);
    }
    _argIndex = 8;
    if (startDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, startDateFilter);
    }
    _argIndex = 9;
    if (endDateFilter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDateFilter);
    }
    _argIndex = 10;
    // targetId and cateId come in swapped order in the signature, but each is still bound to its
    // own clause: target at 10–11, category at 12–13.
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 11;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 12;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 13;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 14;
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 15;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotMainThread();
    // No transaction is opened here, since this is a single aggregate query with no related
    // lookups.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUnsettledCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unsettledCount");
      final int _cursorIndexOfSettledCount = CursorUtil.getColumnIndexOrThrow(_cursor, "settledCount");
      final int _cursorIndexOfUnsettledMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "unsettledMoney");
      final int _cursorIndexOfSettledMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "settledMoney");
      final int _cursorIndexOfUnsettledNum = CursorUtil.getColumnIndexOrThrow(_cursor, "unsettledNum");
      final int _cursorIndexOfSettledNum = CursorUtil.getColumnIndexOrThrow(_cursor, "settledNum");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      // When no rows match, GROUP BY returns no groups and the result is an empty list.
      final List<CountDateSettlementEntity> _result = new ArrayList<CountDateSettlementEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountDateSettlementEntity _item;
        _item = new CountDateSettlementEntity();
        _item.unsettledCount = _cursor.getInt(_cursorIndexOfUnsettledCount);
        _item.settledCount = _cursor.getInt(_cursorIndexOfSettledCount);
        _item.unsettledMoney = _cursor.getFloat(_cursorIndexOfUnsettledMoney);
        _item.settledMoney = _cursor.getFloat(_cursorIndexOfSettledMoney);
        _item.unsettledNum = _cursor.getFloat(_cursorIndexOfUnsettledNum);
        _item.settledNum = _cursor.getFloat(_cursorIndexOfSettledNum);
        // Only the day string can be null here; the sums come back as numbers for every group.
        if (_cursor.isNull(_cursorIndexOfDay)) {
          _item.dateStr = null;
        } else {
          _item.dateStr = _cursor.getString(_cursorIndexOfDay);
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
  public void updateSettledByIds(final int[] settlementIds, final boolean settled) {
    __db.assertNotMainThread();
    // The SQL is built for the exact number of ids. For example, {4, 7} gives "UPDATE Settlement
    // SET settled = ? WHERE id IN (?,?)", with settled at index 1, 4 at index 2 and 7 at index 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Settlement SET settled = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id IN (");
    final int _inputSize = settlementIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // settled is bound first, as 1 or 0, so the ids start at index 2.
    final int _tmp = settled ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    for (int _item : settlementIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The statement is compiled and bound outside the transaction and executed inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByIds(final int[] settlementIds) {
    __db.assertNotMainThread();
    // Uses the same placeholder scheme as updateSettledByIds, with the ids starting at index 1.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Settlement WHERE id IN (");
    final int _inputSize = settlementIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (int _item : settlementIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted. Ids that match no row are not counted and a repeated
      // id is deleted once: {1, 1, 99}, with only row 1 present, returns 1.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills the given map in place. Each key becomes the SettlementCate row with that id, and keys
   * with no such row keep their null value.
   */
  private void fillCates(final HashMap<Long, SettlementCateEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    // An empty key set needs no query and leaves the map unchanged.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Load in batches of 999 keys to stay within SQLite's bound-parameter limit
    if (_map.size() > 999) {
      // For example, 2500 keys are split into batches of 999, 999 and 502. Each recursive call is
      // small enough to take the single-query path below.
      HashMap<Long, SettlementCateEntity> _tmpInnerMap = new HashMap<Long, SettlementCateEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          fillCates(_tmpInnerMap);
          // putAll copies the loaded objects, or nulls, back into the caller's map for the same
          // keys.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, SettlementCateEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Loads the last partial batch left after the loop.
      if (_tmpIndex > 0) {
        fillCates(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `name`,`money`,`countdownminutes`,`countdownsyncdate`,`id` FROM `SettlementCate` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Binds one argument per key, so the placeholder count and the argument count always match.
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // If the result has no id column, there is nothing to match on, so every value stays null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
      final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Only ids that were asked for are filled in, guarded by containsKey.
          if (_map.containsKey(_tmpKey)) {
            final SettlementCateEntity _item_1;
            _item_1 = new SettlementCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item_1.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
            }
            _item_1.countdownSyncDate = DateConverters.toDate(_tmp);
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            // Replaces the key's null placeholder with the loaded category.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      // The cursor is closed whether the loop finishes or throws.
      _cursor.close();
    }
  }

  /**
   * Fills the given map in place with Target rows by id, using the same batching, query and null
   * handling as fillCates.
   */
  private void fillTargets(final HashMap<Long, TargetEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    // An empty key set returns at once without querying.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Load in batches of 999 keys to stay within SQLite's bound-parameter limit
    if (_map.size() > 999) {
      // Keys are split into batches of 999; for example, 1000 keys become one batch of 999 and one
      // of 1.
      HashMap<Long, TargetEntity> _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          fillTargets(_tmpInnerMap);
          // Merges each batch's loaded targets back into the caller's map.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        fillTargets(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bound argument is supplied per requested target id.
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // Without an id column, no row can be matched to a key, so the values stay null.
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
            final TargetEntity _item_1;
            _item_1 = new TargetEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // Any nonzero del value reads back as deleted = true.
            _item_1.deleted = _tmp != 0;
            _item_1.parentId = _cursor.getInt(_cursorIndexOfParentId);
            _item_1.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            // Overwrites the key's null placeholder with the loaded target.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Declares that no type converters are required here, by returning an empty list.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
