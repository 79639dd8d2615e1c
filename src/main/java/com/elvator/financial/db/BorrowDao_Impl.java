/*
 * Implements BorrowDao on a Room database. Writes go through insert, update and delete statements
 * that are built once in the constructor. Reads return BorrowInfo objects, each pairing a borrow
 * row with its Target and Account records. Every write and every list read runs in a transaction
 * that is marked successful only after the work returns, so endTransaction rolls back if anything
 * throws. The list readers walk the borrow cursor twice: the first pass collects distinct targetId
 * and accountId keys, two helper methods load the matching Target and Account rows with IN-list
 * queries of at most 999 keys, and the second pass builds results from those maps. The LiveData
 * methods wrap the same reads in callables that Room reruns whenever a watched table changes.
 */
package com.elvator.financial.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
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
 * Holds one database handle and five statement objects, all created in the constructor and shared
 * by every call. The adapters bind entity fields by position, so the column order in each SQL
 * string must match the order of the bind calls below it.
 */
public final class BorrowDao_Impl implements BorrowDao {
  /**
   * The single database that every adapter, shared statement and query here is bound to; it also
   * supplies the transactions and the invalidation tracker behind the LiveData results.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT for a whole BorrowEntity; insert() uses it through
   * insertAndReturnId.
   */
  private final EntityInsertionAdapter<BorrowEntity> __insertionAdapterOfBorrowEntity;

  /**
   * Binds only borrowId, because the DELETE it prepares matches on id alone.
   */
  private final EntityDeletionOrUpdateAdapter<BorrowEntity> __deletionAdapterOfBorrowEntity;

  /**
   * Binds all twelve columns plus the id a second time for the WHERE clause, so it needs thirteen
   * parameters.
   */
  private final EntityDeletionOrUpdateAdapter<BorrowEntity> __updateAdapterOfBorrowEntity;

  /**
   * A shared statement compiles its DELETE once and hands it out through acquire and release. Each
   * user must bind after acquire and release in a finally block so the statement can be used
   * again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTargetId;

  /**
   * Same pattern as the targetId statement, keyed on accountId instead.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccountId;

  public BorrowDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBorrowEntity = new EntityInsertionAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        // `in` is quoted with backticks because IN is an SQL keyword. nullif(?, 0) turns a
        // borrowId of 0 into NULL, so an entity whose id is still 0 lets the database pick the id.
        // Any other value is inserted as an explicit id. OR ABORT makes a constraint conflict
        // throw instead of replacing an existing row.
        return "INSERT OR ABORT INTO `borrow` (`date`,`in`,`targetId`,`accountId`,`money`,`repayment`,`remark`,`close`,`rate`,`repaymentdate`,`closedate`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        // DateConverters.toTimestamp may give a null Long. Binding that with bindLong would unbox
        // null and throw, so null is bound as SQL NULL instead. repaymentDate and closeDate below
        // follow the same pattern.
        final Long _tmp = DateConverters.toTimestamp(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        // Booleans are stored as 1 or 0. The readers in this class treat any nonzero value as
        // true.
        stmt.bindLong(2, value.incoming ? 1 : 0);
        stmt.bindLong(3, value.targetId);
        stmt.bindLong(4, value.accountId);
        // money and repayment are bound as doubles, but the readers fetch them back with getFloat.
        stmt.bindDouble(5, value.money);
        stmt.bindDouble(6, value.repaymentMoney);
        // A null remark is stored as SQL NULL, and the readers turn NULL back into a null String.
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        stmt.bindLong(8, value.close ? 1 : 0);
        stmt.bindDouble(9, value.rate);
        final Long _tmp_1 = DateConverters.toTimestamp(value.repaymentDate);
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        final Long _tmp_2 = DateConverters.toTimestamp(value.closeDate);
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        // This value feeds nullif in the SQL. For example, borrowId 0 inserts NULL and lets the
        // database choose, while borrowId 7 inserts id 7.
        stmt.bindLong(12, value.borrowId);
      }
    };
    this.__deletionAdapterOfBorrowEntity = new EntityDeletionOrUpdateAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id column is compared, so all other fields of the entity passed in are ignored.
        return "DELETE FROM `borrow` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        stmt.bindLong(1, value.borrowId);
      }
    };
    this.__updateAdapterOfBorrowEntity = new EntityDeletionOrUpdateAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        // id appears in both SET and WHERE. The binder writes borrowId into both, so the matched
        // row keeps its id and every other column is overwritten from the entity. OR ABORT makes a
        // constraint conflict throw.
        return "UPDATE OR ABORT `borrow` SET `date` = ?,`in` = ?,`targetId` = ?,`accountId` = ?,`money` = ?,`repayment` = ?,`remark` = ?,`close` = ?,`rate` = ?,`repaymentdate` = ?,`closedate` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        // Same null-safe date binding as the insert adapter. A null date clears the stored column
        // rather than keeping its old value.
        final Long _tmp = DateConverters.toTimestamp(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        stmt.bindLong(2, value.incoming ? 1 : 0);
        stmt.bindLong(3, value.targetId);
        stmt.bindLong(4, value.accountId);
        stmt.bindDouble(5, value.money);
        stmt.bindDouble(6, value.repaymentMoney);
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        stmt.bindLong(8, value.close ? 1 : 0);
        stmt.bindDouble(9, value.rate);
        final Long _tmp_1 = DateConverters.toTimestamp(value.repaymentDate);
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        final Long _tmp_2 = DateConverters.toTimestamp(value.closeDate);
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        // Parameter 12 is the SET value for id.
        stmt.bindLong(12, value.borrowId);
        // Parameter 13 is the WHERE key. Using the same borrowId for both means this update never
        // moves a row to a different id.
        stmt.bindLong(13, value.borrowId);
      }
    };
    this.__preparedStmtOfDeleteByTargetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every borrow with this targetId, whatever its direction or close flag.
        final String _query = "DELETE FROM Borrow WHERE targetId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAccountId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every borrow with this accountId, whatever its direction or close flag.
        final String _query = "DELETE FROM Borrow WHERE accountId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final BorrowEntity borrowEntity) {
    // setTransactionSuccessful() is reached only when the insert returns without throwing.
    // endTransaction() runs on every path, including a failed insert.
    __db.assertNotSuspendingTransaction();
    // assertNotSuspendingTransaction on the line above throws if the caller is inside a suspending
    // Room transaction, which this blocking method cannot join.
    __db.beginTransaction();
    try {
      // The returned value is whatever insertAndReturnId reports for the new row. The caller gets
      // it only if the transaction is then marked successful.
      final long _result = __insertionAdapterOfBorrowEntity.insertAndReturnId(borrowEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired and bound before the transaction starts. It is released only after
   * endTransaction, so it goes back for reuse even when the delete throws. The row count from
   * executeUpdateDelete is discarded, so a targetId with no rows simply does nothing.
   */
  @Override
  public void deleteByTargetId(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTargetId.acquire();
    int _argIndex = 1;
    // The int id is widened to long for binding. The parameter is 1-based, matching the single ?
    // in the SQL.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTargetId.release(_stmt);
    }
  }

  /**
   * Overwrites every column of the row whose id equals borrowEntity.borrowId. The affected-row
   * count from handle is not checked, so an id with no matching row leaves the table unchanged
   * without an error.
   */
  @Override
  public void update(final BorrowEntity borrowEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBorrowEntity.handle(borrowEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes by borrowEntity.borrowId only. An entity whose id matches no row deletes nothing and
   * raises no error.
   */
  @Override
  public void delete(final BorrowEntity borrowEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBorrowEntity.handle(borrowEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Mirrors deleteByTargetId: acquire and bind first, run inside a transaction, then release after
   * endTransaction on every path.
   */
  @Override
  public void deleteByAccountId(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccountId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAccountId.release(_stmt);
    }
  }

  /**
   * Returns the borrows whose `in` flag equals the given boolean, sorted by the order code. The
   * query runs again whenever the borrow table or either joined table changes.
   */
  @Override
  public LiveData<List<BorrowInfo>> observeByDirection(final boolean in, final int order) {
    // The two CASE keys pick the sort direction from one number. With order 0, the first key is
    // date sorted DESC and the second key is NULL for every row, so the newest come first. With
    // order 1, the first key is all NULL and the second is date sorted ASC, so the oldest come
    // first. Any other number leaves both keys NULL, so this clause sets no order.
    final String _sql = "SELECT * FROM Borrow WHERE `in` = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, in ? 1 : 0);
    _argIndex = 2;
    // order fills two placeholders, so it is bound at both index 2 and index 3.
    _statement.bindLong(_argIndex, order);
    _argIndex = 3;
    _statement.bindLong(_argIndex, order);
    // The watched tables include Target and Account because each result embeds rows from them, so
    // an edit to a target or account also refreshes the list. The true flag tells Room to run the
    // callable on its transaction path, matching the beginTransaction inside call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Target","Account","Borrow"}, true, new Callable<List<BorrowInfo>>() {
      @Override
      public List<BorrowInfo> call() throws Exception {
        // The borrow query and the two lookup queries run in one transaction, so the related rows
        // are read from the same state of the database as the borrows.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
            final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
            final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
            final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
            final int _cursorIndexOfRepaymentMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
            final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
            final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
            final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
            final int _cursorIndexOfCloseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
            final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // The key maps start with null values. The first pass fills in only the keys, and the
            // fetch helpers replace each null with the loaded entity.
            final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
            final HashMap<Long, AccountEntity> _collectionAccountEntity = new HashMap<Long, AccountEntity>();
            // Duplicate ids collapse into one key. For example, rows with targetId 3, 3 and 5
            // leave the map with keys 3 and 5, so the target helper runs one query with two
            // placeholders.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
                _collectionTargetEntity.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
                _collectionAccountEntity.put(_tmpKey_1, null);
              }
            }
            // Rewinds to before the first row so that the second moveToNext loop starts again at
            // row one. Without this, the second loop would see no rows.
            _cursor.moveToPosition(-1);
            // The lookups must run after the key pass and before the build pass, because the build
            // pass reads the entities these calls store in the maps.
            __fetchRelationshipTargetAsTargetEntity(_collectionTargetEntity);
            __fetchRelationshipAccountAsAccountEntity(_collectionAccountEntity);
            // getCount sets the list's initial capacity, so the list does not grow while the rows
            // are added.
            final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BorrowInfo _item;
              final BorrowEntity _tmpBorrowEntity;
              final boolean _tmpIncoming;
              // The embedded entity is null when all of its columns are null
              if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIncoming)
                  && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId)
                  && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepaymentMoney)
                  && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose)
                  && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentDate)
                  && _cursor.isNull(_cursorIndexOfCloseDate) && _cursor.isNull(_cursorIndexOfBorrowId))) {
                // Each field is copied from the cursor, with nullable dates and remark checked
                // first. The column indexes were resolved once before the loops.
                _tmpBorrowEntity = new BorrowEntity();
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpBorrowEntity.date = DateConverters.toDate(_tmp);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIncoming);
                // The stored 1 or 0 becomes a boolean by comparing with 0, so any nonzero value
                // reads as true.
                _tmpIncoming = _tmp_1 != 0;
                _tmpBorrowEntity.incoming = _tmpIncoming;
                _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
                _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
                _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepaymentMoney);
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                  _tmpBorrowEntity.remark = null;
                } else {
                  _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
                }
                final boolean _tmpClose;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
                _tmpClose = _tmp_2 != 0;
                _tmpBorrowEntity.close = _tmpClose;
                _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfRepaymentDate)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentDate);
                }
                _tmpBorrowEntity.repaymentDate = DateConverters.toDate(_tmp_3);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfCloseDate)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfCloseDate);
                }
                _tmpBorrowEntity.closeDate = DateConverters.toDate(_tmp_4);
                // borrowId is read last from the id column. Together with the other fields, this
                // gives an entity that update or delete can use directly.
                _tmpBorrowEntity.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
              } else {
                _tmpBorrowEntity = null;
              }
              // Target and account are looked up by the same keys the first pass collected. An id
              // with no row in Target stays mapped to null, so targetEntity is null. Rows sharing
              // an id share one TargetEntity instance.
              final TargetEntity _tmpTargetEntity;
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final long _tmpKey_2;
                _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
                _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_2);
              } else {
                _tmpTargetEntity = null;
              }
              final AccountEntity _tmpAccountEntity;
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final long _tmpKey_3;
                _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
                _tmpAccountEntity = _collectionAccountEntity.get(_tmpKey_3);
              } else {
                _tmpAccountEntity = null;
              }
              // Every cursor row yields exactly one BorrowInfo, so the result has the same length
              // and order as the query.
              _item = new BorrowInfo();
              _item.borrowEntity = _tmpBorrowEntity;
              _item.targetEntity = _tmpTargetEntity;
              _item.accountEntity = _tmpAccountEntity;
              _result.add(_item);
            }
            // The transaction is marked successful only after the whole list is built. An
            // exception in either pass ends it unsuccessfully.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The bound statement has to stay alive for as long as the LiveData may rerun the query, so
      // it is released only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking version of observeByDirection, with the same SQL, bindings and two-pass assembly. It
   * runs once on the caller's thread and releases the statement when done, so calling it on the
   * main thread blocks that thread.
   */
  @Override
  public List<BorrowInfo> findByDirection(final boolean in, final int order) {
    final String _sql = "SELECT * FROM Borrow WHERE `in` = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, in ? 1 : 0);
    _argIndex = 2;
    _statement.bindLong(_argIndex, order);
    _argIndex = 3;
    _statement.bindLong(_argIndex, order);
    // The check and the transaction start come after binding, so a failed check leaves the
    // acquired statement unreleased.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepaymentMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfCloseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccountEntity = new HashMap<Long, AccountEntity>();
        // First pass: collect the distinct target and account ids, exactly as in the LiveData
        // version.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTargetEntity.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccountEntity.put(_tmpKey_1, null);
          }
        }
        // Rewind so that the build loop below starts again from the first row.
        _cursor.moveToPosition(-1);
        __fetchRelationshipTargetAsTargetEntity(_collectionTargetEntity);
        __fetchRelationshipAccountAsAccountEntity(_collectionAccountEntity);
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowInfo _item;
          final BorrowEntity _tmpBorrowEntity;
          final boolean _tmpIncoming;
          // The embedded entity is null when all of its columns are null
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIncoming)
              && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId)
              && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepaymentMoney)
              && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose)
              && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentDate)
              && _cursor.isNull(_cursorIndexOfCloseDate) && _cursor.isNull(_cursorIndexOfBorrowId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.toDate(_tmp);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncoming);
            _tmpIncoming = _tmp_1 != 0;
            _tmpBorrowEntity.incoming = _tmpIncoming;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepaymentMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final boolean _tmpClose;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
            _tmpClose = _tmp_2 != 0;
            _tmpBorrowEntity.close = _tmpClose;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfRepaymentDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentDate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.toDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCloseDate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCloseDate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.toDate(_tmp_4);
            _tmpBorrowEntity.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTargetEntity;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            // An id missing from the Target table gives a null targetEntity rather than an
            // exception.
            _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_2);
          } else {
            _tmpTargetEntity = null;
          }
          final AccountEntity _tmpAccountEntity;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccountEntity = _collectionAccountEntity.get(_tmpKey_3);
          } else {
            _tmpAccountEntity = null;
          }
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTargetEntity;
          _item.accountEntity = _tmpAccountEntity;
          _result.add(_item);
        }
        // The transaction is marked successful before the finally blocks close the cursor and
        // release the statement.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed before the statement is released, and endTransaction() in the outer
        // finally still runs if either of them throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sums repayment over rows with close = 0 and the given `in` flag. SQL SUM over no matching rows
   * gives NULL, so the LiveData then carries null rather than 0. Only the Borrow table is watched,
   * because no other table affects the sum.
   */
  @Override
  public LiveData<Float> sumUnclosedRepayment(final boolean in) {
    final String _sql = "SELECT SUM(repayment) FROM Borrow WHERE close = 0 AND `in` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, in ? 1 : 0);
    // false runs the callable without the transaction executor. A single aggregate read needs no
    // transaction, and none is opened inside call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Borrow"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // moveToFirst returns false only if the cursor has no row. An aggregate query normally
          // returns one row, so the isNull check below covers the usual empty case.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The sum is read as a float, so large totals keep only float precision.
              _result = _cursor.getFloat(0);
            }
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
        // Keeps the bound statement until the callable is collected, for the same reason as in
        // observeByDirection.
        _statement.release();
      }
    });
  }

  /**
   * Returns every borrow for one target, sorted by the same order codes as observeByDirection.
   * Every matching row has the same targetId, so the target map gets at most one key, while the
   * account map can hold many.
   */
  @Override
  public List<BorrowInfo> findByTargetId(final int targetId, final int order) {
    final String _sql = "SELECT * FROM Borrow WHERE targetId = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Binds targetId at position 1, followed by the two order placeholders at positions 2 and 3.
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, order);
    _argIndex = 3;
    _statement.bindLong(_argIndex, order);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepaymentMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfCloseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccountEntity = new HashMap<Long, AccountEntity>();
        // Even with only one target, the key pass still runs, so the account lookups are batched
        // the same way as in the other readers.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTargetEntity.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccountEntity.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipTargetAsTargetEntity(_collectionTargetEntity);
        __fetchRelationshipAccountAsAccountEntity(_collectionAccountEntity);
        // The results follow the cursor order, which the order code has already set in SQL.
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowInfo _item;
          final BorrowEntity _tmpBorrowEntity;
          final boolean _tmpIncoming;
          // The embedded entity is null when all of its columns are null
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIncoming)
              && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId)
              && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepaymentMoney)
              && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose)
              && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentDate)
              && _cursor.isNull(_cursorIndexOfCloseDate) && _cursor.isNull(_cursorIndexOfBorrowId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.toDate(_tmp);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncoming);
            _tmpIncoming = _tmp_1 != 0;
            _tmpBorrowEntity.incoming = _tmpIncoming;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepaymentMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final boolean _tmpClose;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
            _tmpClose = _tmp_2 != 0;
            _tmpBorrowEntity.close = _tmpClose;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfRepaymentDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentDate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.toDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCloseDate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCloseDate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.toDate(_tmp_4);
            _tmpBorrowEntity.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTargetEntity;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_2);
          } else {
            _tmpTargetEntity = null;
          }
          final AccountEntity _tmpAccountEntity;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccountEntity = _collectionAccountEntity.get(_tmpKey_3);
          } else {
            _tmpAccountEntity = null;
          }
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTargetEntity;
          _item.accountEntity = _tmpAccountEntity;
          _result.add(_item);
        }
        // Marked successful only after the build loop ends. The cursor and statement are then
        // released in the finally block.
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
   * Selects rows whose stored timestamp is in the half-open range from start to end. For example,
   * start 100 and end 200 include a date of 100 and exclude 200. Rows with a NULL date never
   * match, because comparisons with NULL are not true. start and end must be in the same units
   * that DateConverters.toTimestamp writes.
   */
  @Override
  public List<BorrowInfo> findByDateRange(final long start, final long end, final int order) {
    final String _sql = "SELECT * FROM Borrow WHERE date >= ? AND date < ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    _argIndex = 3;
    // order takes positions 3 and 4 here, because the two range bounds take positions 1 and 2.
    _statement.bindLong(_argIndex, order);
    _argIndex = 4;
    _statement.bindLong(_argIndex, order);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepaymentMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfCloseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTargetEntity = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccountEntity = new HashMap<Long, AccountEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTargetEntity.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccountEntity.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        // Loads the target and account rows for every distinct id in the range before the build
        // pass reads them.
        __fetchRelationshipTargetAsTargetEntity(_collectionTargetEntity);
        __fetchRelationshipAccountAsAccountEntity(_collectionAccountEntity);
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowInfo _item;
          final BorrowEntity _tmpBorrowEntity;
          final boolean _tmpIncoming;
          // The embedded entity is null when all of its columns are null
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIncoming)
              && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId)
              && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepaymentMoney)
              && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose)
              && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentDate)
              && _cursor.isNull(_cursorIndexOfCloseDate) && _cursor.isNull(_cursorIndexOfBorrowId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.toDate(_tmp);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncoming);
            _tmpIncoming = _tmp_1 != 0;
            _tmpBorrowEntity.incoming = _tmpIncoming;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepaymentMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final boolean _tmpClose;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
            _tmpClose = _tmp_2 != 0;
            _tmpBorrowEntity.close = _tmpClose;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfRepaymentDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentDate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.toDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCloseDate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCloseDate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.toDate(_tmp_4);
            _tmpBorrowEntity.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTargetEntity;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTargetEntity = _collectionTargetEntity.get(_tmpKey_2);
          } else {
            _tmpTargetEntity = null;
          }
          final AccountEntity _tmpAccountEntity;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccountEntity = _collectionAccountEntity.get(_tmpKey_3);
          } else {
            _tmpAccountEntity = null;
          }
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTargetEntity;
          _item.accountEntity = _tmpAccountEntity;
          _result.add(_item);
        }
        // Once this line runs, any failure while releasing resources still leaves the transaction
        // marked successful.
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
   * Same as sumUnclosedRepayment but sums the money column. It gives null when no unclosed rows
   * with that `in` flag exist.
   */
  @Override
  public LiveData<Float> sumUnclosedMoney(final boolean in) {
    final String _sql = "SELECT SUM(money) FROM Borrow WHERE close = 0 AND `in` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, in ? 1 : 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Borrow"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // getFloat narrows the SQL sum to a float before it is boxed into the result.
              _result = _cursor.getFloat(0);
            }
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

  /**
   * Replaces each null value in _map with the TargetEntity whose id equals the key. Keys with no
   * matching Target row stay null. An empty map returns at once without querying. The caller must
   * then read the map, which is changed in place.
   */
  private void __fetchRelationshipTargetAsTargetEntity(
      final HashMap<Long, TargetEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999 keys
    if (_map.size() > 999) {
      // More than 999 keys are split into sub-maps of 999 and each one is fetched recursively. For
      // example, 2100 keys become batches of 999, 999 and 102. This keeps every IN list within
      // SQLite's common 999-parameter limit, and each recursive call takes the single-query path
      // below.
      HashMap<Long, TargetEntity> _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
      final Iterator<Long> _keyIterator = __mapKeySet.iterator();
      int _tmpIndex = 0;
      while (_keyIterator.hasNext()) {
        _tmpInnerMap.put(_keyIterator.next(), null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipTargetAsTargetEntity(_tmpInnerMap);
          // The recursive call filled _tmpInnerMap, not _map, so its entries are copied back here.
          // Values loaded for a batch then overwrite the null placeholders in _map.
          _map.putAll(_tmpInnerMap);
          // A fresh map is started for the next batch, so keys from earlier batches are not
          // queried again.
          _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Fetches the last partial batch. With exactly 1998 keys, the counter is 0 here and nothing
      // extra runs.
      if (_tmpIndex > 0) {
        __fetchRelationshipTargetAsTargetEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects only the columns that TargetEntity needs. Each key gets one ? placeholder inside the
    // IN list.
    _stringBuilder.append("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The number of bound arguments equals the number of keys, because the SQL has no other
    // placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set order. Order does not matter, because the results are matched back
    // by id, not by position.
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
      // If the id column is missing from the result, the method returns and every value in the map
      // stays null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        if (!_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // containsKey skips any returned row whose id was not requested, so only requested keys
          // receive an entity.
          if (_map.containsKey(_tmpKey)) {
            final TargetEntity _item_1;
            _item_1 = new TargetEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            // The del column is read as a boolean, with any nonzero value meaning true.
            _tmpDeleted = _tmp != 0;
            _item_1.deleted = _tmpDeleted;
            _item_1.parentId = _cursor.getInt(_cursorIndexOfParentId);
            _item_1.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            // Replaces the null placeholder for this id. If two rows share an id, the later row
            // wins.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Account version of the target helper: it fills _map in place, uses the same 999-key batching
   * and the same empty-map early return, and leaves keys with no Account row null.
   */
  private void __fetchRelationshipAccountAsAccountEntity(
      final HashMap<Long, AccountEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are fetched in batches of 999 keys
    if (_map.size() > 999) {
      // The batching works exactly as for targets. Each sub-map of at most 999 keys is fetched
      // recursively and then merged back with putAll.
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
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Lists every column that the AccountEntity fields below read, followed by the IN list of
    // placeholders.
    _stringBuilder.append("SELECT `name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id` FROM `Account` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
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
      // If there is no id column, the method returns early and every account stays null.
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
        final long _tmpKey;
        if (!_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Only ids that some borrow row referenced are materialised.
          if (_map.containsKey(_tmpKey)) {
            final AccountEntity _item_1;
            _item_1 = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item_1.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
            final boolean _tmpAsAssets;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAsAssets);
            _tmpAsAssets = _tmp != 0;
            _item_1.asAssets = _tmpAsAssets;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfType);
            // The stored int type code is turned back into an account type through
            // DateConverters.toAccountType.
            _item_1.type = DateConverters.toAccountType(_tmp_1);
            // paymentDate and repaymentDate on accounts are stored as plain ints, unlike the
            // borrow dates, which go through the timestamp converters.
            _item_1.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item_1.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_1.remark = null;
            } else {
              _item_1.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final boolean _tmpRepaymentRemind;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _tmpRepaymentRemind = _tmp_2 != 0;
            _item_1.repaymentRemind = _tmpRepaymentRemind;
            // repaymentRemindId is a nullable string column, so NULL is kept as null.
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item_1.repaymentRemindId = null;
            } else {
              _item_1.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final boolean _tmpDel;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _tmpDel = _tmp_3 != 0;
            _item_1.del = _tmpDel;
            _item_1.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            // Stores the loaded account under its id so the build pass in each reader can attach
            // it to every borrow that references it.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Returns an empty list, so no type-converter instances are declared as needed here.
   * DateConverters is called only through static methods.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
