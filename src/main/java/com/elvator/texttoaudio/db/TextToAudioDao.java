/*
 * Room access to the TextToAudio table: insert returns the new row id, update and delete match
 * rows by primary key, and clear removes all rows.
 */
package com.elvator.texttoaudio.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TextToAudioDao {

    /**
     * 保存数据
     */
    @Insert
    long insert(TextToAudioEntity record);

    /**
     * 更新数据
     */
    @Update
    void update(TextToAudioEntity record);

    /**
     * status holds an enum ordinal, so the literal 2 depends on TextToAudioStatus constant order;
     * id DESC lists newest first.
     */
    @Query("SELECT * FROM TextToAudio WHERE status = 2 ORDER BY id DESC")
    List<TextToAudioEntity> getCompletedList();

    @Delete
    void delete(TextToAudioEntity record);

    @Query("DELETE FROM TextToAudio WHERE 1=1")
    void clear();

}
