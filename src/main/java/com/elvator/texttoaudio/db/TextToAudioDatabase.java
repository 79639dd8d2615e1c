/*
 * Room database with the single TextToAudio entity table at schema version 1, converting its
 * status column with TextToAudioConverters.
 */
package com.elvator.texttoaudio.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = TextToAudioEntity.class, version = 1)
@TypeConverters(TextToAudioConverters.class)
public abstract class TextToAudioDatabase extends RoomDatabase {

    public abstract TextToAudioDao getDao();

}
