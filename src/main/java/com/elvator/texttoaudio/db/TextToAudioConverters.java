/*
 * Lets Room store TextToAudioStatus as its enum ordinal and read it back, so reordering the enum
 * constants changes what stored rows mean.
 */
package com.elvator.texttoaudio.db;

import androidx.room.TypeConverter;

import com.elvator.texttoaudio.enums.TextToAudioStatus;

public class TextToAudioConverters {

    @TypeConverter
    public static TextToAudioStatus toStatus(int ordinal) {
        return TextToAudioStatus.values()[ordinal];
    }

    @TypeConverter
    public static int toOrdinal(TextToAudioStatus status) {
        return status.ordinal();
    }

}
