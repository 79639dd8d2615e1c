/*
 * Implements the category DAO on one RoomDatabase. Each read binds its arguments to positional
 * placeholders and runs the SQL. It then copies every cursor row into a new
 * RevenueExpenditureCateEntity, turning stored 0/1 integers back into booleans. Inserts and
 * updates go through two entity adapters, and soft deletes use two reusable shared statements.
 * restoreByIds compiles its own statement on each call. Every write runs inside
 * begin/setTransactionSuccessful/end, so a thrown exception leaves the transaction uncommitted.
 * findAllLive hands a callable to Room's invalidation tracker, which reruns it whenever the table
 * changes.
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
import java.util.List;
import java.util.concurrent.Callable;

public final class RevenueExpenditureCateDao_Impl implements RevenueExpenditureCateDao {
  /**
   * Database that every query and statement runs against; the writes also open their transactions
   * on it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT text and the binding for one entity, and is reused for every insert call.
   */
  private final EntityInsertionAdapter<RevenueExpenditureCateEntity> __insertionAdapterOfRevenueExpenditureCateEntity;

  /**
   * Holds the UPDATE text and the binding that puts the entity's id into both the SET list and the
   * WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<RevenueExpenditureCateEntity> __updateAdapterOfRevenueExpenditureCateEntity;

  /**
   * Shared statement for marking a row and its children deleted. It must be acquired before
   * binding and released after running.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkDeletedWithChildren;

  /**
   * Shared statement for marking one row deleted by id, with the same acquire/release rule as the
   * one above.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  public RevenueExpenditureCateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRevenueExpenditureCateEntity = new EntityInsertionAdapter<RevenueExpenditureCateEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so SQLite assigns the next row id. An entity
        // with id 0 gets a fresh id; one with id 12 is written with 12. If row 12 already exists,
        // OR ABORT makes the insert throw.
        return "INSERT OR ABORT INTO `RevenueExpenditureCate` (`name`,`pId`,`revenue`,`constant`,`del`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RevenueExpenditureCateEntity value) {
        // A null name is bound as SQL NULL, because bindString is not handed a null.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.parentId);
        final int _tmp;
        // Booleans are stored as 1 or 0. The read methods below treat any non-zero value as true.
        _tmp = value.revenue ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.constant ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.deleted ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        // The id is bound last because it fills the sixth placeholder, the one wrapped in nullif.
        stmt.bindLong(6, value.id);
      }
    };
    this.__updateAdapterOfRevenueExpenditureCateEntity = new EntityDeletionOrUpdateAdapter<RevenueExpenditureCateEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is chosen by the entity's id, and SET id writes back that same value, so the key
        // never changes.
        return "UPDATE OR ABORT `RevenueExpenditureCate` SET `name` = ?,`pId` = ?,`revenue` = ?,`constant` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RevenueExpenditureCateEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.parentId);
        final int _tmp;
        _tmp = value.revenue ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.constant ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.deleted ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        stmt.bindLong(6, value.id);
        // Placeholder 7 is the WHERE id. Placeholder 6 gets the same value, so an update cannot
        // move a row to another key.
        stmt.bindLong(7, value.id);
      }
    };
    this.__preparedStmtOfMarkDeletedWithChildren = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Grandchildren, whose pId points at a child rather than at id, are not matched.
        final String _query = "UPDATE RevenueExpenditureCate SET del = 1 WHERE (id = ? OR pId = ?) AND del = 0";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no del filter here, so calling this on a row that is already deleted writes 1
        // again.
        final String _query = "UPDATE RevenueExpenditureCate SET del = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed because every column maps to a String, an int or a boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final RevenueExpenditureCateEntity cate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the new row, which is the assigned id when nullif produced
      // NULL. The value is a long, while the entity field is an int.
      long _result = __insertionAdapterOfRevenueExpenditureCateEntity.insertAndReturnId(cate);
      // This is reached only if the insert did not throw. endTransaction in finally then commits,
      // or rolls back when it was skipped.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RevenueExpenditureCateEntity cate) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has the entity's id, nothing changes and no error is raised; the affected-row
      // count is not returned.
      __updateAdapterOfRevenueExpenditureCateEntity.handle(cate);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markDeletedWithChildren(final int id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction opens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeletedWithChildren.acquire();
    int _argIndex = 1;
    // The same id fills both placeholders because each `?` is a separate positional parameter.
    // Example: id 5 with active children 8 and 9 (pId 5) sets del = 1 on rows 5, 8 and 9.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally, after endTransaction, returns the statement even when the update
      // throws.
      __preparedStmtOfMarkDeletedWithChildren.release(_stmt);
    }
  }

  @Override
  public void markDeleted(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    // The single placeholder is the row id; no parent or del condition applies.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  /**
   * Returns the active rows of one kind whose pId equals the given parent.
   */
  @Override
  public List<RevenueExpenditureCateEntity> findActiveByRevenueAndParent(final int pId,
      final boolean revenue) {
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND pId = ? AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp;
    // The flag is bound as 1 or 0 to match how insert and update store it.
    _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pId);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory and gets no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so the column order of SELECT * does
      // not matter. A missing column throws here.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list is sized to the row count, so it does not grow while filling.
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRevenue);
        // Any non-zero stored value reads as true.
        _item.revenue = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.deleted = _tmp_3 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      // When no rows match, an empty list is returned, never null.
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool, so _statement must not be used after this.
      _statement.release();
    }
  }

  /**
   * Returns LiveData of all active rows, recomputed each time the table changes.
   */
  @Override
  public LiveData<List<RevenueExpenditureCateEntity>> findAllLive() {
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE del = 0";
    // Acquired once here, because the same query object serves every rerun of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name tells the tracker which writes trigger a rerun. false means the callable is
    // not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"RevenueExpenditureCate"}, false, new Callable<List<RevenueExpenditureCateEntity>>() {
      @Override
      public List<RevenueExpenditureCateEntity> call() throws Exception {
        // Each rerun opens a fresh cursor and closes it in finally before the list is delivered.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
          final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
          final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RevenueExpenditureCateEntity _item;
            _item = new RevenueExpenditureCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRevenue);
            _item.revenue = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfConstant);
            _item.constant = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _item.deleted = _tmp_2 != 0;
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when the callable itself is finalized, not after one run,
      // since every rerun reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<RevenueExpenditureCateEntity> findByRevenueParentAndDel(final int pId,
      final boolean revenue, final Boolean del) {
    // Example: del = true binds 1 to both placeholder 3 and placeholder 4, so `1 IS NULL` is false
    // and del = 1 filters the rows. del = null binds NULL to both, and the condition holds for
    // every row.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND pId = ? AND (? IS NULL OR del = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    final int _tmp;
    _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pId);
    _argIndex = 3;
    final Integer _tmp_1;
    // Keeps three states: null stays null, true becomes 1 and false becomes 0.
    _tmp_1 = del == null ? null : (del ? 1 : 0);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 4;
    final Integer _tmp_2;
    // Placeholder 4 needs the same value, since :del appears twice in the query.
    _tmp_2 = del == null ? null : (del ? 1 : 0);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_2);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.deleted = _tmp_5 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns active rows of one kind under any parent.
   */
  @Override
  public List<RevenueExpenditureCateEntity> findActiveByRevenue(final boolean revenue) {
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.deleted = _tmp_3 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RevenueExpenditureCateEntity> findConstant() {
    // There is no del filter, so deleted rows with constant = 1 are returned too.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE constant = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.deleted = _tmp_2 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Sets del back to 0 for the listed ids, but only on rows that are currently deleted.
   */
  @Override
  public void restoreByIds(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the number of placeholders depends on the list size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE RevenueExpenditureCate SET del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    // For ids [3, 7] this writes `?,?`, giving `id in (?,?)`; the loop below binds 3 to position 1
    // and 7 to position 2. An empty list appends no placeholders.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled per call rather than shared, so there is nothing to release afterwards.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element is bound as NULL. `id in (NULL)` matches no row, so the element has no
      // effect.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // The `del = 1` guard means rows that are already active are not written.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
