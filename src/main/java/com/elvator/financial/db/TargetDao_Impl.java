/*
 * Implements TargetDao over a Room database. Writes run inside a transaction, through an insert or
 * update adapter that binds an entity's fields or through a compiled UPDATE, and they commit only
 * when setTransactionSuccessful is reached. Reads acquire a pooled query, map each cursor row into
 * a new TargetEntity by column name, and close the cursor and release the query in finally. The
 * adapters and the delete statement are built once in the constructor and reused by every call.
 * observeTargets instead hands its query to LiveData, which reruns it whenever the Target table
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

public final class TargetDao_Impl implements TargetDao {
  /**
   * Every statement, cursor and transaction in this class runs on this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TargetEntity> __insertionAdapterOfTargetEntity;

  private final EntityDeletionOrUpdateAdapter<TargetEntity> __updateAdapterOfTargetEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTarget;

  public TargetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO and reused, so the INSERT is compiled once rather than on every
    // insertTarget call.
    this.__insertionAdapterOfTargetEntity = new EntityInsertionAdapter<TargetEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Target` (`name`,`del`,`pId`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TargetEntity value) {
        // The name column accepts NULL, and bindString does not accept a null value, so null goes
        // through bindNull.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0; the readers below turn any nonzero value back into
        // true.
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // Slot numbers must follow the column order name, del, pId, id in the query text.
        stmt.bindLong(3, value.getParentId());
        stmt.bindLong(4, value.getTargetId());
      }
    };
    this.__updateAdapterOfTargetEntity = new EntityDeletionOrUpdateAdapter<TargetEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is written and also matched, so the row keeps its id, and an entity whose id is
        // not in the table updates nothing.
        return "UPDATE OR ABORT `Target` SET `name` = ?,`del` = ?,`pId` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TargetEntity value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getParentId());
        stmt.bindLong(4, value.getTargetId());
        // The fifth slot fills the WHERE clause with the same id as slot four.
        stmt.bindLong(5, value.getTargetId());
      }
    };
    // Soft delete: the statement only sets del to 1, so the row stays in the table for
    // restoreTargets.
    this.__preparedStmtOfDeleteTarget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Target set del = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Empty because every column maps to a String, boolean or int that binds directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insertTarget(TargetEntity targetEntity) {
    // Fails fast when called inside a suspending transaction; otherwise the insert runs in its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned value is the new row's rowid, which for this table is also its id column.
      final long _result = __insertionAdapterOfTargetEntity.insertAndReturnId(targetEntity);
      // Without this mark, endTransaction in finally rolls the insert back, which also happens if
      // the adapter throws.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<TargetEntity>> observeTargets() {
    final String _sql = "SELECT * FROM Target WHERE del = 0";
    // The SQL has no placeholders, so the pooled query is acquired with zero argument slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable reruns each time the Target table is invalidated, and the false argument keeps
    // it out of a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Target"}, false, new Callable<List<TargetEntity>>() {
      @Override
      public List<TargetEntity> call() throws Exception {
        // The cursor is read fully and closed within this call, so each emission is a fresh list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the mapping does not depend on the column order of
          // SELECT *; a missing column throws.
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Sized from the row count; no matching rows give an empty list, never null.
          final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TargetEntity _item;
            _item = new TargetEntity();
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmpParentId;
            _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
            _item.setParentId(_tmpParentId);
            final int _tmpTargetId;
            _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
            _item.setTargetId(_tmpTargetId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is returned to the pool only when this callable is collected, because LiveData
      // may run it many times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void updateTarget(TargetEntity targetEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the entity and runs the UPDATE, matched on its id.
      __updateAdapterOfTargetEntity.handle(targetEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TargetEntity> getPseudoRootTargets() {
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId = -2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Cursor and query are released in finally, so an exception during mapping still frees them.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpParentId;
        _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        _item.setTargetId(_tmpTargetId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // After release the query belongs to Room's pool again and must not be used.
      _statement.release();
    }
  }

  @Override
  public void deleteTarget(int id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken here and handed back in finally, so later deletes can reuse
    // it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTarget.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // Changes at most one row, since id is the primary key; an unknown id changes nothing and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTarget.release(_stmt);
    }
  }

  @Override
  public List<TargetEntity> getRootTargets() {
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId = -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpParentId;
        _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        _item.setTargetId(_tmpTargetId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TargetEntity> getChildTargets(int pId) {
    // Example: getChildTargets(3) returns live rows whose pId is 3, and passing -1 returns the
    // same rows as getRootTargets.
    final String _sql = "SELECT * FROM Target WHERE pId = ? AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, pId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpParentId;
        _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        _item.setTargetId(_tmpTargetId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TargetEntity> searchTargets(String keyword) {
    // The keyword is wrapped in % by SQL concatenation, so "an" matches "Bank"; any % or _ inside
    // the keyword also act as wildcards.
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId <> -2 AND name like '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null keyword makes the concatenated pattern NULL, and LIKE then matches no row.
    if (keyword == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, keyword);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpParentId;
        _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final int _tmpTargetId;
        _tmpTargetId = _cursor.getInt(_cursorIndexOfTargetId);
        _item.setTargetId(_tmpTargetId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void restoreTargets(List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The IN list varies in length, so the SQL is built and compiled on each call with one
    // placeholder per id instead of using a shared statement.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Target SET del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    // Example: ids [4, 7] produce "id in (?,?)", and those two ids are then bound to slots 1 and
    // 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element is bound as NULL, which matches no id.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The SQL is compiled and bound before the transaction begins; only the execution is inside
    // it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
