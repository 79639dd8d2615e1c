/*
 * Implements AccountDao on a RoomDatabase. Each write wraps its statement in a transaction that
 * commits only when the statement finishes without throwing. Each LiveData read wraps a query in a
 * Callable, which Room's invalidation tracker reruns whenever the Account table changes. Entity
 * inserts and updates go through adapters that bind every AccountEntity field in column order. The
 * two fixed single-row updates reuse shared prepared statements, and the IN-list restore compiles
 * a new statement on each call. Rows map back to AccountEntity by looking up each column by name,
 * turning integer flags into booleans and the type column into an account type through
 * DateConverters.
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
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The database, the adapters and the shared statements are created once in the constructor and
 * reused for every call made through this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccountEntity> __insertionAdapterOfAccountEntity;

  private final EntityDeletionOrUpdateAdapter<AccountEntity> __updateAdapterOfAccountEntity;

  // A SharedSQLiteStatement hands out its compiled statement through acquire and takes it back
  // through release. addToMoney and markDeleted release it in finally, so an exception does not
  // leave it held.
  private final SharedSQLiteStatement __preparedStmtOfAddToMoney;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameters 1 to 11 come from the entity fields in the column order of the INSERT text, and
    // parameter 12 comes from accountId. The column list and the bind indexes must change
    // together, or values land in the wrong columns.
    this.__insertionAdapterOfAccountEntity = new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an accountId of 0 into NULL, so an entity that still has id 0 does
        // not insert an explicit id of 0. OR ABORT makes a constraint conflict throw, which rolls
        // back insertAccount's transaction.
        return "INSERT OR ABORT INTO `Account` (`name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          AccountEntity value) {
        // Nullable strings (name, remark, repaymentRemindId) are bound as SQL NULL when null.
        // Booleans are stored as 1 or 0, and the account type as the integer from
        // DateConverters.fromAccountType.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindDouble(2, value.money);
        stmt.bindDouble(3, value.creditLimit);
        final int _tmp;
        _tmp = value.asAssets ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, DateConverters.fromAccountType(value.type));
        stmt.bindLong(6, value.paymentDate);
        stmt.bindLong(7, value.repaymentDate);
        if (value.remark == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.remark);
        }
        final int _tmp_2;
        _tmp_2 = value.repaymentRemind ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.repaymentRemindId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.repaymentRemindId);
        }
        final int _tmp_3;
        _tmp_3 = value.del ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        stmt.bindLong(12, value.accountId);
      }
    };
    this.__updateAdapterOfAccountEntity = new EntityDeletionOrUpdateAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameter 13 is the WHERE key, and parameter 12 writes id back with the same accountId.
        // An entity whose accountId matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `Account` SET `name` = ?,`money` = ?,`creditlimit` = ?,`assets` = ?,`type` = ?,`paymentdate` = ?,`repaymentdate` = ?,`remark` = ?,`repaymentRemind` = ?,`repaymentRemindId` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          AccountEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindDouble(2, value.money);
        stmt.bindDouble(3, value.creditLimit);
        final int _tmp;
        _tmp = value.asAssets ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, DateConverters.fromAccountType(value.type));
        stmt.bindLong(6, value.paymentDate);
        stmt.bindLong(7, value.repaymentDate);
        if (value.remark == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.remark);
        }
        final int _tmp_2;
        _tmp_2 = value.repaymentRemind ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (value.repaymentRemindId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.repaymentRemindId);
        }
        final int _tmp_3;
        _tmp_3 = value.del ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        stmt.bindLong(12, value.accountId);
        // Both the SET id and the WHERE id take accountId, so an update cannot move a row to a
        // different id.
        stmt.bindLong(13, value.accountId);
      }
    };
    this.__preparedStmtOfAddToMoney = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The increment happens inside SQL, so the new balance is built from the stored value at
        // execution time, not from an entity read earlier. For example, a stored 50 with a delta
        // of -20 becomes 30.
        final String _query = "UPDATE Account SET money = money + ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Account SET del = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  // No type converter classes are registered; DateConverters is called directly in the bind and
  // mapping code.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insertAccount(final AccountEntity entity) {
    // Fails fast when called inside a suspending Room transaction, because this method blocks the
    // calling thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the row id of the new row. An exception here skips
      // setTransactionSuccessful, so endTransaction rolls the insert back.
      long _result = __insertionAdapterOfAccountEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AccountEntity>> getRepaymentRemindAccounts() {
    final String _sql = "SELECT * FROM Account WHERE del = 0 AND repaymentRemind = 1";
    // The query object is acquired once and kept for the LiveData's lifetime, because call() runs
    // again on every invalidation. It goes back to Room's pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching the Account table means any committed write to it, including addToMoney and
    // markDeleted, reruns call() and posts a new list. The false argument runs the query outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Looking columns up by name makes the SELECT * column order irrelevant.
          // getColumnIndexOrThrow throws if the table lacks one of these columns.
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
          // The list is presized to the row count; no matching rows gives an empty list, not null.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            _item = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAsAssets);
            // Flags become booleans by a non-zero test, so any non-zero stored value reads as
            // true.
            _item.asAssets = _tmp != 0;
            _item.type = DateConverters.toAccountType(_cursor.getInt(_cursorIndexOfType));
            _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item.repaymentRemind = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item.repaymentRemindId = null;
            } else {
              _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _item.del = _tmp_3 != 0;
            _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.add(_item);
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
  public LiveData<Float> getAssetsTotal() {
    // Counts non-deleted accounts that have assets = 1. Type 3 is left out entirely, and type 2 is
    // left out unless its balance is positive. A type 2 account at 100 adds 100, while one at -40
    // adds nothing here and counts in getLiabilitiesTotal instead.
    final String _sql = "SELECT SUM(money) FROM Account WHERE assets = 1 AND type != 3 AND (type != 2 OR money > 0) AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // SUM over no matching rows still returns one row holding NULL. So the LiveData value is
          // null, not 0, when no account qualifies, and observers must handle null.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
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

  @Override
  public void updateAccount(final AccountEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity through the update adapter and runs UPDATE OR ABORT. Its count of
      // changed rows is discarded, so a missing account passes silently.
      __updateAdapterOfAccountEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AccountEntity>> getActiveAccounts() {
    final String _sql = "SELECT * FROM Account WHERE del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            _item = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAsAssets);
            _item.asAssets = _tmp != 0;
            _item.type = DateConverters.toAccountType(_cursor.getInt(_cursorIndexOfType));
            _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item.repaymentRemind = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item.repaymentRemindId = null;
            } else {
              _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _item.del = _tmp_3 != 0;
            _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.add(_item);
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
  public void addToMoney(final int id, final float deltaMoney) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before beginTransaction. The statement is released in finally, after
    // endTransaction, so it can be acquired again even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfAddToMoney.acquire();
    int _argIndex = 1;
    _stmt.bindDouble(_argIndex, deltaMoney);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfAddToMoney.release(_stmt);
    }
  }

  @Override
  public LiveData<Float> getBalance(final int id) {
    // With the WHERE on id, SUM yields that account's money, or null when the id does not exist.
    // This lets callers tell a missing account from a zero balance.
    final String _sql = "SELECT SUM(money) FROM Account WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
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

  @Override
  public void markDeleted(final int id) {
    __db.assertNotSuspendingTransaction();
    // Only the flag changes: the row and its money stay in the table, and the del = 0 queries stop
    // returning it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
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

  @Override
  public List<AccountEntity> getAccountsByDeleted(final Boolean del) {
    // The Boolean appears twice in the SQL, so it is bound at both placeholders. Null binds NULL
    // to both, which makes "? is NULL" true and returns every account; true or false binds 1 or 0
    // and returns only rows with that del value.
    final String _sql = "SELECT * FROM Account WHERE ? is NULL OR del = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Integer _tmp;
    if (del == null) {
      _tmp = null;
    } else {
      _tmp = del ? 1 : 0;
    }
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Integer _tmp_1;
    if (del == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = del ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Unlike the LiveData reads, this one runs synchronously on the caller's thread and returns a
    // plain list that never updates.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AccountEntity _item;
        _item = new AccountEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.money = _cursor.getFloat(_cursorIndexOfMoney);
        _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAsAssets);
        _item.asAssets = _tmp_2 != 0;
        _item.type = DateConverters.toAccountType(_cursor.getInt(_cursorIndexOfType));
        _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
        _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
        _item.repaymentRemind = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
          _item.repaymentRemindId = null;
        } else {
          _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
        }
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDel);
        _item.del = _tmp_5 != 0;
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query object is released right after its single use, unlike the LiveData reads, which
      // keep theirs until finalize.
      _statement.release();
    }
  }

  @Override
  public LiveData<Float> getLiabilitiesTotal() {
    // Sums only negative balances of non-deleted type 2 and type 3 accounts that have assets = 1.
    // The result is therefore negative or null; balances of -40 and -60 give -100.
    final String _sql = "SELECT SUM(money) FROM Account WHERE assets = 1 AND (type = 3 OR type = 2) AND money < 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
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

  @Override
  public void restoreAccounts(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only rows still marked deleted are touched, and a restored account's money is reset to 0.
    // Ids of active accounts are skipped, so their balances are not cleared.
    _stringBuilder.append("UPDATE Account SET money = 0, del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    // The IN list gets one placeholder per id, so the SQL text depends on the list size and is
    // compiled on each call rather than shared.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids are bound in list order from index 1. A null element binds NULL, which matches no row in
    // an IN comparison.
    for (Integer _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // One statement inside one transaction updates every listed id, so either all matching rows
      // are restored or none are.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
