/*
 * Persists and reads text-to-audio entities in the TextToAudio table through Room. The constructor
 * builds four reusable statement holders from one RoomDatabase. Each public write runs one of them
 * inside a transaction on the calling thread. Fields map to columns in a fixed order: the output
 * format is stored as its name text, and the status passes through TextToAudioConverters in both
 * directions. Reads return only rows with status code 2, rebuilt as fresh entities.
 */
package com.elvator.texttoaudio.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the TextToAudio table. Each write runs in its own transaction. The finally block
 * closes the transaction whether or not the statement throws, and setTransactionSuccessful() is
 * reached only when the statement returned normally.
 */
public final class TextToAudioDaoImpl implements TextToAudioDao {
  /**
   * Shared by every adapter below and by each DAO method, so all transactions and queries run
   * against this one database.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<TextToAudioEntity> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<TextToAudioEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<TextToAudioEntity> updateAdapter;

  /**
   * One compiled delete-all statement that clear() borrows and hands back.
   */
  private final SharedSQLiteStatement clearAdapter;

  public TextToAudioDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<TextToAudioEntity>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. An entity
        // with id 0 gets a fresh id; one with id 7 is stored as 7, and under OR ABORT an existing
        // row 7 makes the insert throw.
        return "INSERT OR ABORT INTO `TextToAudio` (`content`,`textpath`,`audiopath`,`audiooutputformat`,`progress`,`status`,`remark`,`invoice`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final TextToAudioEntity entity) {
        if (entity.content == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.content);
        }
        if (entity.textPath == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.textPath);
        }
        if (entity.audioPath == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.audioPath);
        }
        if (entity.audioOutputFormat == null) {
          statement.bindNull(4);
        } else {
          // Stored as the constant's name, which is the form stringToFormat parses on read.
          statement.bindString(4, formatToString(entity.audioOutputFormat));
        }
        statement.bindLong(5, entity.progress);
        // Bound as the integer TextToAudioConverters.toOrdinal returns, the same integer
        // getCompletedList filters on.
        statement.bindLong(6, TextToAudioConverters.toOrdinal(entity.status));
        if (entity.remark == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.remark);
        }
        if (entity.inVoice == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.inVoice);
        }
        statement.bindLong(9, entity.id);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<TextToAudioEntity>(database) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so the entity's other fields are ignored. An id with no
        // row deletes nothing.
        return "DELETE FROM `TextToAudio` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final TextToAudioEntity entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<TextToAudioEntity>(database) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including id, which is set to the same value it is matched
        // on.
        return "UPDATE OR ABORT `TextToAudio` SET `content` = ?,`textpath` = ?,`audiopath` = ?,`audiooutputformat` = ?,`progress` = ?,`status` = ?,`remark` = ?,`invoice` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final TextToAudioEntity entity) {
        if (entity.content == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.content);
        }
        if (entity.textPath == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.textPath);
        }
        if (entity.audioPath == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.audioPath);
        }
        if (entity.audioOutputFormat == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, formatToString(entity.audioOutputFormat));
        }
        statement.bindLong(5, entity.progress);
        statement.bindLong(6, TextToAudioConverters.toOrdinal(entity.status));
        if (entity.remark == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.remark);
        }
        if (entity.inVoice == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.inVoice);
        }
        // Parameters 9 and 10 both take the id, one for SET and one for WHERE, so the row keeps
        // its key.
        statement.bindLong(9, entity.id);
        statement.bindLong(10, entity.id);
      }
    };
    this.clearAdapter = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // WHERE 1=1 matches every row, so this empties the table.
        final String _query = "DELETE FROM TextToAudio WHERE 1=1";
        return _query;
      }
    };
  }

  @Override
  public void delete(final TextToAudioEntity entity) {
    // Room throws here if the blocking call runs inside a suspending transaction, before any work
    // starts.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // An exception here skips setTransactionSuccessful, so endTransaction rolls the transaction
      // back.
      deleteAdapter.handle(entity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final TextToAudioEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // A constraint failure under OR ABORT throws from here and is rolled back in finally.
      updateAdapter.handle(entity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    // Acquired before the transaction and released only after it ends, so the shared statement is
    // returned even when the delete throws.
    final SupportSQLiteStatement stmt = clearAdapter.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearAdapter.release(stmt);
    }
  }

  @Override
  public long insert(final TextToAudioEntity entity) {
    final long _result;
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the new row's rowid, which is the generated id when the entity's id was 0.
      _result = insertAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns an empty list: enum columns are converted by the explicit calls in this class instead.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<TextToAudioEntity> getCompletedList() {
    // Keeps only rows whose stored status integer is 2, newest first by descending id.
    final String _sql = "SELECT * FROM TextToAudio WHERE status = 2 ORDER BY id DESC";
    // No bind arguments, since the SQL has no placeholders. The pooled query is released in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so the order SELECT * yields does not
      // matter. A missing column throws at once.
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTextPath = CursorUtil.getColumnIndexOrThrow(_cursor, "textpath");
      final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audiopath");
      final int _cursorIndexOfAudioOutputFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "audiooutputformat");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfInVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Sized to the row count. No matching rows gives an empty list, not null.
      final List<TextToAudioEntity> _result = new ArrayList<TextToAudioEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TextToAudioEntity _item;
        _item = new TextToAudioEntity();
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        _item.content = _tmpContent;
        final String _tmpTextPath;
        if (_cursor.isNull(_cursorIndexOfTextPath)) {
          _tmpTextPath = null;
        } else {
          _tmpTextPath = _cursor.getString(_cursorIndexOfTextPath);
        }
        _item.textPath = _tmpTextPath;
        final String _tmpAudioPath;
        if (_cursor.isNull(_cursorIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _cursor.getString(_cursorIndexOfAudioPath);
        }
        _item.audioPath = _tmpAudioPath;
        final AudioOutputFormat _tmpAudioOutputFormat;
        final String _tmp;
        // Read without an isNull check. stringToFormat returns null for a null string and throws
        // for any text other than WAV, MP3 or M4A.
        _tmp = _cursor.getString(_cursorIndexOfAudioOutputFormat);
        _tmpAudioOutputFormat = stringToFormat(_tmp);
        _item.audioOutputFormat = _tmpAudioOutputFormat;
        final int _tmpProgress;
        _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
        _item.progress = _tmpProgress;
        final TextToAudioStatus _tmpStatus;
        final int _tmpStatusValue;
        _tmpStatusValue = _cursor.getInt(_cursorIndexOfStatus);
        // Turns the stored integer back into the enum, the reverse of toOrdinal on write.
        _tmpStatus = TextToAudioConverters.toStatus(_tmpStatusValue);
        _item.status = _tmpStatus;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        _item.remark = _tmpRemark;
        final String _tmpInVoice;
        if (_cursor.isNull(_cursorIndexOfInVoice)) {
          _tmpInVoice = null;
        } else {
          _tmpInVoice = _cursor.getString(_cursorIndexOfInVoice);
        }
        _item.inVoice = _tmpInVoice;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are freed even when a conversion throws mid-loop.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps each of the three known formats to its upper-case name. The default branch throws for any
   * other constant.
   */
  private String formatToString(AudioOutputFormat formats) {
    if (formats == null) {
      return null;
    } else {
      switch (formats) {
        case WAV:
          return "WAV";
        case MP3:
          return "MP3";
        case M4A:
          return "M4A";
        default:
          throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + formats);
      }
    }
  }

  /**
   * Exact, case-sensitive match, so "mp3" throws IllegalArgumentException. That exception leaves
   * getCompletedList only after its finally block closes the cursor.
   */
  private AudioOutputFormat stringToFormat(String formats) {
    if (formats == null) {
      return null;
    } else {
      switch (formats) {
        case "WAV":
          return AudioOutputFormat.WAV;
        case "MP3":
          return AudioOutputFormat.MP3;
        case "M4A":
          return AudioOutputFormat.M4A;
        default:
          throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + formats);
      }
    }
  }
}
