/*
 * Reads and writes budget rows through Room. Inserts and updates of whole entities go through
 * adapters built once in the constructor. The two per-category statements are shared prepared
 * statements that are acquired, bound and released around each call, while the two queries build
 * their statement per call. Each write calls assertNotSuspendingTransaction and then runs in its
 * own transaction. findBudgets joins each monthly budget to its category: it collects the cateIds
 * into a map, and a helper fills that map from RevenueExpenditureCate in batches.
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
 * DAO for the budget table. The type column is written through DateConverters.fromBudgetType, so
 * a budget of type Month is stored as 0, which is what findBudgets reads back.
 */
public final class BudgetDao_Impl implements BudgetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BudgetEntity> __insertionAdapterOfBudgetEntity;

  private final EntityDeletionOrUpdateAdapter<BudgetEntity> __updateAdapterOfBudgetEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBudget;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCategoryId;

  public BudgetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBudgetEntity = new EntityInsertionAdapter<BudgetEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `budget` (`dateStart`,`dateEnd`,`money`,`cateId`,`type`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BudgetEntity value) {
        __bind(stmt, value);
        stmt.bindLong(6, value.id);
      }
    };
    this.__updateAdapterOfBudgetEntity = new EntityDeletionOrUpdateAdapter<BudgetEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its current id, bound again as parameter 7, and id is rewritten to
        // that same value. If no row has that id, nothing changes.
        return "UPDATE OR ABORT `budget` SET `dateStart` = ?,`dateEnd` = ?,`money` = ?,`cateId` = ?,`type` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BudgetEntity value) {
        __bind(stmt, value);
        stmt.bindLong(6, value.id);
        stmt.bindLong(7, value.id);
      }
    };
    this.__preparedStmtOfUpdateBudget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets money on every budget row of that category, whatever its type or dates.
        return "UPDATE Budget SET money = ? WHERE cateId = ?";
      }
    };
    this.__preparedStmtOfDeleteByCategoryId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every budget row of that category, for any type and period.
        return "DELETE FROM Budget WHERE cateId = ?";
      }
    };
  }

  /**
   * Binds the first five columns, which the insert and the update share.
   */
  private static void __bind(SupportSQLiteStatement stmt, BudgetEntity value) {
    // Dates are stored as epoch-millisecond longs through DateConverters. A null date binds SQL
    // NULL rather than failing.
    final Long _tmp = DateConverters.toTimestamp(value.dateStart);
    if (_tmp == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, _tmp);
    }
    final Long _tmp_1 = DateConverters.toTimestamp(value.dateEnd);
    if (_tmp_1 == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, _tmp_1);
    }
    stmt.bindDouble(3, value.money);
    stmt.bindLong(4, value.cateId);
    // The int written here must be the one toBudgetType maps back in findBudgets, or rows will not
    // round-trip.
    stmt.bindLong(5, DateConverters.fromBudgetType(value.type));
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final BudgetEntity budgetEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. If the insert throws, setTransactionSuccessful is skipped, so
      // endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfBudgetEntity.insertAndReturnId(budgetEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final BudgetEntity budgetEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches the entity by primary key. An exception skips setTransactionSuccessful, so the
      // finally block rolls the change back.
      __updateAdapterOfBudgetEntity.handle(budgetEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateBudget(final int cateId, final float budget) {
    __db.assertNotSuspendingTransaction();
    // The shared statement must be released in the finally block below, or later calls cannot
    // reuse it. Its arguments are bound before the transaction begins.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBudget.acquire();
    int _argIndex = 1;
    // The float binds to money as parameter 1 and cateId to parameter 2, in the order the
    // placeholders appear in the SQL.
    _stmt.bindDouble(_argIndex, budget);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, cateId);
    __db.beginTransaction();
    try {
      // The number of rows changed; 0 when the category has no budget row.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBudget.release(_stmt);
    }
  }

  @Override
  public void deleteByCategoryId(final int cateId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCategoryId.acquire();
    _stmt.bindLong(1, cateId);
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, so a category with no budget row is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCategoryId.release(_stmt);
    }
  }

  @Override
  public LiveData<Float> observeDefaultBudget() {
    // cateId -1 marks the overall budget. If several rows carry it, only the first cursor row is
    // used.
    final String _sql = "SELECT money FROM Budget WHERE cateId = -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData re-runs call() when the Budget table is invalidated while it is observed. false
    // means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Budget"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // No overall budget row gives null.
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
        // The query is returned to Room's pool only when this callable is garbage-collected,
        // because the LiveData may run it any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public List<BudgetInfo> findBudgets() {
    final String _sql = "SELECT * FROM Budget WHERE type = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The budgets and their categories are read in one transaction.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDateStart = CursorUtil.getColumnIndexOrThrow(_cursor, "dateStart");
        final int _cursorIndexOfDateEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateEnd");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionRevenueExpenditureCateEntity = new HashMap<Long, RevenueExpenditureCateEntity>();
        // The first pass collects category ids as map keys with null values. Duplicate ids
        // collapse, so a category that several budgets share is fetched once.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            _collectionRevenueExpenditureCateEntity.put(_cursor.getLong(_cursorIndexOfCateId), null);
          }
        }
        // Rewinds to before the first row so that the second pass reads every row again.
        _cursor.moveToPosition(-1);
        __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_collectionRevenueExpenditureCateEntity);
        final List<BudgetInfo> _result = new ArrayList<BudgetInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BudgetEntity _tmpBudgetEntity = new BudgetEntity();
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfDateStart)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfDateStart);
          }
          _tmpBudgetEntity.dateStart = DateConverters.toDate(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDateEnd)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDateEnd);
          }
          _tmpBudgetEntity.dateEnd = DateConverters.toDate(_tmp_1);
          _tmpBudgetEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
          // cateId is read as an int for the entity, but the map lookup below uses getLong so that
          // it matches the Long keys.
          _tmpBudgetEntity.cateId = _cursor.getInt(_cursorIndexOfCateId);
          _tmpBudgetEntity.type = DateConverters.toBudgetType(_cursor.getInt(_cursorIndexOfType));
          _tmpBudgetEntity.id = _cursor.getInt(_cursorIndexOfId);
          // cateId -1 matches no category, so the overall budget gets a null category.
          RevenueExpenditureCateEntity _tmpRevenueExpenditureCateEntity = null;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            _tmpRevenueExpenditureCateEntity = _collectionRevenueExpenditureCateEntity.get(_cursor.getLong(_cursorIndexOfCateId));
          }
          final BudgetInfo _item = new BudgetInfo();
          _item.budgetEntity = _tmpBudgetEntity;
          _item.revenueExpenditureCateEntity = _tmpRevenueExpenditureCateEntity;
          _result.add(_item);
        }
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
   * Replaces each null value in _map with the RevenueExpenditureCate row of that id, in batches of
   * 999 keys. Ids with no row keep null.
   */
  private void __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(
      final HashMap<Long, RevenueExpenditureCateEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are split into batches of 999 keys. Each batch is filled by a recursive call,
    // and its results are copied back into _map. For example, 2100 ids run as batches of 999, 999
    // and 102. The copied keys are already in _map, so putAll only replaces values and leaves the
    // key iteration intact.
    if (_map.size() > 999) {
      HashMap<Long, RevenueExpenditureCateEntity> _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipRevenueExpenditureCateAsRevenueExpenditureCateEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `name`,`pId`,`revenue`,`constant`,`del`,`id` FROM `RevenueExpenditureCate` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Writes one "?" per key, separated by commas; 3 keys give "?,?,?", so the SQL ends up as IN
    // (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      // A null key binds NULL, which matches nothing in IN, and the argument index still advances
      // so later keys stay aligned.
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
      // Without an id column no row can be matched to a key, so the map is left with its null
      // values.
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
          // Only ids that were asked for are stored. The revenue, constant and del flags are
          // stored as ints, and any nonzero value reads as true.
          if (_map.containsKey(_tmpKey)) {
            final RevenueExpenditureCateEntity _item_1 = new RevenueExpenditureCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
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
}
