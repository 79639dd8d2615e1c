/*
 * Turns one stored text-to-audio entity into a list row. The constructor derives a display name
 * from the audio path and a total size from the text. The getters then turn status and progress
 * into row text. For a finished conversion, the duration text is computed once, cached and shown
 * after the handler refreshes the list.
 */
package com.elvator.texttoaudio.db;

import android.os.Handler;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.texttoaudio.AudioUtil;
import com.elvator.texttoaudio.enums.TextToAudioStatus;
import com.elvator.toolbox.kc.R;

import java.io.File;

public class TextToAudioItem extends CommonItem {
    private final CommonListActivity activity;
    private final Handler handler;
    public final TextToAudioEntity entity;
    private long startTime;

    private String fileName;
    /**
     * Characters of content, or bytes of the text file when content is empty. This is the divisor
     * for the progress percentage.
     */
    private long totalSize;

    /**
     * Duration text for a finished conversion; null until first computed.
     */
    private String cachedInfo = null;

    public TextToAudioItem(CommonListActivity activity, Handler handler, TextToAudioEntity entity) {
        this.entity = entity;
        this.handler = handler;
        this.activity = activity;

        String audioPath = entity.getAudioPath();
        // For example, /music/hello.mp3 gives fileName hello. The path needs a dot after its last
        // slash, or substring throws.
        int index2 = audioPath.lastIndexOf(".");
        int index1 = audioPath.lastIndexOf("/");
        this.fileName = audioPath.substring(index1 + 1, index2);

        long length;
        if (!TextUtils.isEmpty(entity.content)) {
            length = entity.content.length();
        } else {
            File file = new File(entity.textPath);
            length = file.length();
        }

        this.totalSize = length;
    }

    public String getProgressText() {
        if (entity.status == TextToAudioStatus.RUNNING) {
            // For example, progress 250 against totalSize 1000 gives 25.0, with the percent sign
            // passed as a separate format argument.
            float progress = (float) (entity.progress / (double) totalSize * 100);
            return String.format(activity.getString(R.string.convert_2f_s), progress, "%");
        }

        return entity.status.getLabel(activity);
    }

    @Override
    protected String getDescription() {
        if (entity.status == TextToAudioStatus.RUNNING) {
            float progress = (float) (entity.progress / (double) totalSize * 100);
            return String.format(activity.getString(R.string.s_completed_2f),
                    entity.status.getLabel(activity), progress, "%", startTime);
        } else if (entity.status == TextToAudioStatus.SUCCESS) {
            // A call while the cache is null returns null and fills it on a new thread. The thread
            // then redraws the list through the handler, so later calls return the duration.
            if (cachedInfo == null) {
                new Thread(() -> {
                    cachedInfo = AudioUtil.formatFileDuration(activity, entity.audioPath);
                    handler.post(() -> activity.getListAdapter().notifyDataSetChanged());
                }).start();
            }
            return cachedInfo;
        }
        return entity.status.getLabel(activity);
    }

    @Override
    protected String getItem() {
        return fileName;
    }

    @Override
    protected String getSpeakString() {
        // Computed on the calling thread so the spoken text includes the duration. getDescription
        // then finds it cached and starts no thread.
        if (cachedInfo == null) {
            if (entity.status == TextToAudioStatus.SUCCESS)
                cachedInfo = AudioUtil.formatFileDuration(activity, entity.audioPath);
        }
        return getItem() + "," + getDescription();
    }

    public String getTitle() {
        return fileName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
