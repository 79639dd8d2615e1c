package com.elvator.texttoaudio.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.c0;
import androidx.room.d0;
import androidx.room.r0;
import androidx.room.v0;
import androidx.room.y0.b_2;
import androidx.room.y0.c_2;

import b.c.a.f;

import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the TextToAudio table. Each write runs in its own transaction. The finally block
 * closes the transaction whether or not the statement throws, and o() is reached only when the
 * statement returned normally.
 */
public final class TextToAudioDaoImpl implements TextToAudioDao {
  private final RoomDatabase database;

  private final d0<TextToAudioEntity> insertAdapter;

  private final c0<TextToAudioEntity> deleteAdapter;

  private final c0<TextToAudioEntity> updateAdapter;

  private final v0 clearAdapter;

  public TextToAudioDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new d0<TextToAudioEntity>(database) {
      @Override
      public String c() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next row id. An entity with id
        // 0 gets a new id; one with id 7 is stored as 7, and the insert aborts if 7 already
        // exists.
        return "INSERT OR ABORT INTO `TextToAudio` (`content`,`textpath`,`audiopath`,`audiooutputformat`,`progress`,`status`,`remark`,`invoice`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void a(final f statement, final TextToAudioEntity entity) {
        if (entity.content == null) {
          statement.a(1);
        } else {
          statement.a(1, entity.content);
        }
        if (entity.textPath == null) {
          statement.a(2);
        } else {
          statement.a(2, entity.textPath);
        }
        if (entity.audioPath == null) {
          statement.a(3);
        } else {
          statement.a(3, entity.audioPath);
        }
        if (entity.audioOutputFormat == null) {
          statement.a(4);
        } else {
          // Stored as the constant's name, which stringToFormat must read back. Renaming a
          // constant means changing both switches and any rows already stored.
          statement.a(4, formatToString(entity.audioOutputFormat));
        }
        statement.a(5, entity.progress);
        // Status is stored as a number from TextToAudioConverters. The literal 2 in
        // getCompletedList depends on that numbering.
        statement.a(6, TextToAudioConverters.toOrdinal(entity.status));
        if (entity.remark == null) {
          statement.a(7);
        } else {
          statement.a(7, entity.remark);
        }
        if (entity.inVoice == null) {
          statement.a(8);
        } else {
          statement.a(8, entity.inVoice);
        }
        statement.a(9, entity.id);
      }
    };
    this.deleteAdapter = new c0<TextToAudioEntity>(database) {
      @Override
      public String c() {
        return "DELETE FROM `TextToAudio` WHERE `id` = ?";
      }

      @Override
      public void a(final f statement, final TextToAudioEntity entity) {
        statement.a(1, entity.id);
      }
    };
    this.updateAdapter = new c0<TextToAudioEntity>(database) {
      @Override
      public String c() {
        // The id is set to itself, so an update never moves a row. An entity whose id matches no
        // row changes nothing and raises no error.
        return "UPDATE OR ABORT `TextToAudio` SET `content` = ?,`textpath` = ?,`audiopath` = ?,`audiooutputformat` = ?,`progress` = ?,`status` = ?,`remark` = ?,`invoice` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void a(final f statement, final TextToAudioEntity entity) {
        if (entity.content == null) {
          statement.a(1);
        } else {
          statement.a(1, entity.content);
        }
        if (entity.textPath == null) {
          statement.a(2);
        } else {
          statement.a(2, entity.textPath);
        }
        if (entity.audioPath == null) {
          statement.a(3);
        } else {
          statement.a(3, entity.audioPath);
        }
        if (entity.audioOutputFormat == null) {
          statement.a(4);
        } else {
          statement.a(4, formatToString(entity.audioOutputFormat));
        }
        statement.a(5, entity.progress);
        statement.a(6, TextToAudioConverters.toOrdinal(entity.status));
        if (entity.remark == null) {
          statement.a(7);
        } else {
          statement.a(7, entity.remark);
        }
        if (entity.inVoice == null) {
          statement.a(8);
        } else {
          statement.a(8, entity.inVoice);
        }
        statement.a(9, entity.id);
        // Parameter 10 is the WHERE id. It gets the same value as parameter 9.
        statement.a(10, entity.id);
      }
    };
    this.clearAdapter = new v0(database) {
      @Override
      public String c() {
        // The condition is always true, so this removes every row.
        final String _query = "DELETE FROM TextToAudio WHERE 1=1";
        return _query;
      }
    };
  }

  @Override
  public void delete(final TextToAudioEntity entity) {
    database.b();
    database.c();
    try {
      deleteAdapter.a(entity);
      database.o();
    } finally {
      database.f();
    }
  }

  @Override
  public void update(final TextToAudioEntity entity) {
    database.b();
    database.c();
    try {
      updateAdapter.a(entity);
      database.o();
    } finally {
      database.f();
    }
  }

  @Override
  public void clear() {
    database.b();
    // The statement is taken before the try and handed back in finally, so it is returned even
    // when the delete throws.
    final f stmt = clearAdapter.a();
    database.c();
    try {
      stmt.a();
      database.o();
    } finally {
      database.f();
      clearAdapter.a(stmt);
    }
  }

  @Override
  public long insert(final TextToAudioEntity entity) {
    final long _result;
    database.b();
    database.c();
    try {
      // Returns the long the insert adapter reports for the new row.
      _result = insertAdapter.a(entity);
      database.o();
      return _result;
    } finally {
      database.f();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<TextToAudioEntity> getCompletedList() {
    // 2 must stay equal to the stored number for the completed status. Newest ids come first.
    final String _sql = "SELECT * FROM TextToAudio WHERE status = 2 ORDER BY id DESC";
    final r0 _statement = r0.b(_sql, 0);
    database.b();
    final Cursor _cursor = c_2.a(database, _statement, false, null);
    try {
      final int _cursorIndexOfContent = b_2.c(_cursor, "content");
      final int _cursorIndexOfTextPath = b_2.c(_cursor, "textpath");
      final int _cursorIndexOfAudioPath = b_2.c(_cursor, "audiopath");
      final int _cursorIndexOfAudioOutputFormat = b_2.c(_cursor, "audiooutputformat");
      final int _cursorIndexOfProgress = b_2.c(_cursor, "progress");
      final int _cursorIndexOfStatus = b_2.c(_cursor, "status");
      final int _cursorIndexOfRemark = b_2.c(_cursor, "remark");
      final int _cursorIndexOfInVoice = b_2.c(_cursor, "invoice");
      final int _cursorIndexOfId = b_2.c(_cursor, "id");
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
        // No isNull check is needed here: a NULL column reaches stringToFormat as null and is
        // returned as null.
        _tmp = _cursor.getString(_cursorIndexOfAudioOutputFormat);
        _tmpAudioOutputFormat = stringToFormat(_tmp);
        _item.audioOutputFormat = _tmpAudioOutputFormat;
        final int _tmpProgress;
        _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
        _item.progress = _tmpProgress;
        final TextToAudioStatus _tmpStatus;
        final int _tmpStatusValue;
        _tmpStatusValue = _cursor.getInt(_cursorIndexOfStatus);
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
      // Both the cursor and the statement are released even if mapping a row throws, for example
      // on an unknown format string.
      _cursor.close();
      _statement.d();
    }
  }

  /**
   * Exact inverse of stringToFormat. Null maps to null, so the column stays NULL.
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
   * Any text other than these three names throws, which aborts the whole list read.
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
