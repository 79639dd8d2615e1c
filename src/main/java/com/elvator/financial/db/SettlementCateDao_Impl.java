/*
 * Maps SettlementCateEntity objects to and from rows of the SettlementCate table through Room. The
 * constructor builds three statement adapters once: insert, delete and update, each pairing its
 * SQL with a bind method. The insert, update and delete methods each drive one adapter. Reads go
 * through __list for a single synchronous result or __liveList for an observable one, and both
 * decode rows with __entities. The name and countdownsyncdate columns may hold NULL, and dates are
 * stored as longs through DateConverters.
 */
package com.elvator.financial.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the SettlementCate table. Every write runs in its own transaction.
 */
public final class SettlementCateDao_Impl implements SettlementCateDao {
  /**
   * Shared by all three adapters and every query; each public method first asserts it is not
   * running inside a suspending transaction.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SettlementCateEntity> __insertionAdapterOfSettlementCateEntity;

  private final EntityDeletionOrUpdateAdapter<SettlementCateEntity> __deletionAdapterOfSettlementCateEntity;

  private final EntityDeletionOrUpdateAdapter<SettlementCateEntity> __updateAdapterOfSettlementCateEntity;

  public SettlementCateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR ABORT makes a row whose nonzero id already exists fail with a constraint error instead of
    // replacing it.
    this.__insertionAdapterOfSettlementCateEntity = new EntityInsertionAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so SQLite assigns the key.
        return "INSERT OR ABORT INTO `SettlementCate` (`name`,`money`,`countdownminutes`,`countdownsyncdate`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        // A null name is bound with bindNull instead of bindString, so the column stores SQL NULL.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        // The float price is widened to double here; __entities reads it back with getFloat.
        stmt.bindDouble(2, value.money);
        stmt.bindLong(3, value.countdownMinutes);
        // When DateConverters returns null for the sync date, the column gets NULL instead of a
        // number.
        final Long _tmp = DateConverters.toTimestamp(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Binds the id last, into the nullif placeholder, so an entity with id 0 gets a fresh key.
        stmt.bindLong(5, value.id);
      }
    };
    this.__deletionAdapterOfSettlementCateEntity = new EntityDeletionOrUpdateAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SettlementCate` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        // Only the id is matched, so the other fields are ignored; an id with no row deletes
        // nothing.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfSettlementCateEntity = new EntityDeletionOrUpdateAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        // Both placeholder 5 and placeholder 6 take value.id, so an update never moves a row to
        // another key.
        return "UPDATE OR ABORT `SettlementCate` SET `name` = ?,`money` = ?,`countdownminutes` = ?,`countdownsyncdate` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindDouble(2, value.money);
        stmt.bindLong(3, value.countdownMinutes);
        final Long _tmp = DateConverters.toTimestamp(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.id);
        stmt.bindLong(6, value.id);
      }
    };
  }

  /**
   * Returns an empty list because DateConverters is called statically by the bind and read code,
   * so nothing needs registering.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final SettlementCateEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfSettlementCateEntity.insertAndReturnId(entity);
      // Marks the transaction for commit; if the adapter throws, this is skipped and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SettlementCateEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter's affected-row count is dropped, so updating an id with no row changes nothing
      // and reports nothing.
      __updateAdapterOfSettlementCateEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SettlementCateEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSettlementCateEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<SettlementCateEntity>> queryAllLive() {
    // The lowercase table name still matches SettlementCate because SQLite table names are
    // case-insensitive.
    return __liveList("SELECT * FROM settlementcate");
  }

  @Override
  public List<SettlementCateEntity> queryAllList() {
    return __list("SELECT * FROM settlementcate");
  }

  @Override
  public LiveData<List<SettlementCateEntity>> queryCountdownLive() {
    // Keeps only items with a positive countdown length; items with 0 minutes are left out.
    return __liveList("SELECT * FROM settlementcate WHERE countdownminutes > 0");
  }

  @Override
  public List<SettlementCateEntity> queryCountdownList() {
    return __list("SELECT * FROM settlementcate WHERE countdownminutes > 0");
  }

  @Override
  public int countPresetTimers() {
    // Counts items whose countdown length is one of the four listed values; for example, a row
    // with 45 minutes is not counted.
    final String _sql = "SELECT count(*) FROM settlementcate WHERE countdownminutes in (30, 60, 90, 120)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always returns one row, so the 0 fallback only covers a cursor with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the statement to Room's pool after the cursor that used it is closed.
      _statement.release();
    }
  }

  /**
   * Runs the query on the caller's thread and closes both the cursor and the statement before
   * returning.
   */
  private List<SettlementCateEntity> __list(final String _sql) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __entities(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Re-runs the query whenever the SettlementCate table changes.
   */
  private LiveData<List<SettlementCateEntity>> __liveList(final String _sql) {
    // Acquired once and reused on every re-run of the callable; it is released only in finalize,
    // when the callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"SettlementCate"}, false, new Callable<List<SettlementCateEntity>>() {
      @Override
      public List<SettlementCateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __entities(_cursor);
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

  /**
   * Looks up column indexes by name once before the loop, so the column order of SELECT * does not
   * matter, and fails with an exception if a column is missing.
   */
  private static List<SettlementCateEntity> __entities(final Cursor _cursor) {
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
    final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
    final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    // Sizes the list to the cursor's row count so it does not grow while rows are added.
    final List<SettlementCateEntity> _result = new ArrayList<SettlementCateEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final SettlementCateEntity _item = new SettlementCateEntity();
      if (_cursor.isNull(_cursorIndexOfName)) {
        _item.name = null;
      } else {
        _item.name = _cursor.getString(_cursorIndexOfName);
      }
      _item.money = _cursor.getFloat(_cursorIndexOfMoney);
      _item.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
      final Long _tmp;
      if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
        _tmp = null;
      } else {
        _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
      }
      // A NULL sync-date column becomes a null Long before it is passed to toDate.
      _item.countdownSyncDate = DateConverters.toDate(_tmp);
      _item.id = _cursor.getInt(_cursorIndexOfId);
      _result.add(_item);
    }
    return _result;
  }
}
