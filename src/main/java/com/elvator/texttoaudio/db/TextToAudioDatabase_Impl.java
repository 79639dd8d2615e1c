/*
 * Concrete Room database behind TextToAudioDatabase. createOpenHelper wraps a delegate in
 * RoomOpenHelper and asks the configured factory for the SQLite helper. The delegate creates the
 * TextToAudio table and room_master_table, drops the table on destructive migration, opens the
 * database and validates an existing file's schema. The same identity hash is written into
 * room_master_table and passed to RoomOpenHelper, so the two must change together. getDao lazily
 * builds one DAO, and clearAllTables empties the table and compacts the file.
 */
package com.elvator.texttoaudio.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TextToAudioDatabase_Impl extends TextToAudioDatabase {
  // volatile so the unsynchronized first read in getDao sees a DAO that another thread has fully
  // constructed.
  private volatile TextToAudioDao _textToAudioDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 passed to Delegate must match version 1 in the @Database annotation.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns, types, nullability and defaults here must equal what onValidateSchema expects:
        // progress is NOT NULL with default 0, status is nullable with default 0, and id is the
        // autoincrement primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TextToAudio` (`content` TEXT, `textpath` TEXT, `audiopath` TEXT, `audiooutputformat` TEXT, `progress` INTEGER NOT NULL DEFAULT 0, `status` INTEGER DEFAULT 0, `remark` TEXT, `invoice` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6c4b24fca8ff89c682ab6c5c2d87332')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Registered callbacks hear of the destructive migration only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `TextToAudio`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the handle and sets up invalidation tracking before user callbacks run, so those
        // callbacks see a ready database.
        mDatabase = _db;
        TextToAudioDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text sync triggers left over after a migration; this schema declares no
        // full-text tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, notNull, primary-key position, default and origin; for
        // example progress is notNull with default "0", and id is primary-key position 1. No
        // foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsTextToAudio = new HashMap<String, TableInfo.Column>(9);
        _columnsTextToAudio.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("textpath", new TableInfo.Column("textpath", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("audiopath", new TableInfo.Column("audiopath", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("audiooutputformat", new TableInfo.Column("audiooutputformat", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, "0", 1));
        _columnsTextToAudio.put("status", new TableInfo.Column("status", "INTEGER", false, 0, "0", 1));
        _columnsTextToAudio.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("invoice", new TableInfo.Column("invoice", "TEXT", false, 0, null, 1));
        _columnsTextToAudio.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTextToAudio = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTextToAudio = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTextToAudio = new TableInfo("TextToAudio", _columnsTextToAudio, _foreignKeysTextToAudio, _indicesTextToAudio);
        final TableInfo _existingTextToAudio = TableInfo.read(_db, "TextToAudio");
        // Any difference from the table read from the file fails validation, with a message that
        // shows the expected and found schemas.
        if (!_infoTextToAudio.equals(_existingTextToAudio)) {
          return new RoomOpenHelper.ValidationResult(false, "TextToAudio(com.elvator.texttoaudio.db.TextToAudioEntity).\n"
                  + " Expected:\n" + _infoTextToAudio + "\n"
                  + " Found:\n" + _existingTextToAudio);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c6c4b24fca8ff89c682ab6c5c2d87332", "77442a4d3e731e5c64ebc72a7585cce5");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Must not run on the main thread. Rows are deleted in a transaction; the finally block then
  // forces a WAL checkpoint and runs VACUUM only if no enclosing transaction is still open, since
  // SQLite refuses VACUUM inside one.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TextToAudio`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so the tracker watches only TextToAudio.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TextToAudio");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO to the converter classes its implementation needs, so Room can check that they
    // are supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TextToAudioDao.class, TextToAudioDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked locking: the lock is taken only while the DAO is still null, and the second
  // check stops two threads from both creating it.
  @Override
  public TextToAudioDao getDao() {
    if (_textToAudioDao != null) {
      return _textToAudioDao;
    } else {
      synchronized(this) {
        if(_textToAudioDao == null) {
          _textToAudioDao = new TextToAudioDaoImpl(this);
        }
        return _textToAudioDao;
      }
    }
  }
}
