/*
 * Describes one row of the TextToAudio table. The DAO reads and writes its public fields directly,
 * and Lombok generates getters, equals, hashCode and toString from those fields.
 */
package com.elvator.texttoaudio.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * 文本转语音任务实体类
 */
@Getter
@EqualsAndHashCode
@ToString
@Entity(tableName = "TextToAudio")
public class TextToAudioEntity {
    /**
     * 文本信息
     */
    @ColumnInfo(name = "content")
    public String content;

    /**
     * The list item measures this file when content is empty.
     */
    @ColumnInfo(name = "textpath")
    public String textPath;

    /**
     * The list item needs this to be non-null, with a dot after the last slash.
     */
    @ColumnInfo(name = "audiopath")
    public String audioPath;

    /**
     * 音频输出格式
     */
    @ColumnInfo(name = "audiooutputformat")
    public AudioOutputFormat audioOutputFormat;

    /**
     * 进度
     */
    @ColumnInfo(name = "progress", defaultValue = "0")
    public int progress;

    /**
     * 状态
     */
    @ColumnInfo(name = "status", defaultValue = "0")
    public TextToAudioStatus status = TextToAudioStatus.PENDING;

    /**
     * 备注
     */
    @ColumnInfo(name = "remark")
    public String remark;

    /**
     * Stored under the lower-case column name invoice.
     */
    @ColumnInfo(name = "invoice")
    public String inVoice;

    /**
     * Id
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}
