/*
 * Static helpers that read audio metadata through MediaExtractor and turn millisecond durations
 * into localized text. getAudioDurationMs uses findAudioTrack to pick the first audio track and
 * converts its duration to milliseconds. formatFileDuration and formatDuration then render that
 * value, or a value passed in, as hours, minutes and seconds. scanMediaFile asks the system media
 * scanner to index one path.
 */
package com.elvator.texttoaudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;

import com.elvator.notepad.R;

import java.io.File;
import java.io.IOException;

/**
 * Audio file related routines.
 */
public class AudioUtil {
    /**
     * Returns the index of the first track whose MIME type starts with "audio", or -1 when none
     * does, including when the extractor reports zero tracks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int findAudioTrack(MediaExtractor extractor) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Broadcasts a media-scanner request for the file URI and returns at once without waiting for
     * the scan.
     */
    public static void scanMediaFile(Context context, String filePath) {
        // Constructs an intent with the file to scan
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * Gets the duration of an audio file in milliseconds.
     *
     * @param audioFilePath path of the audio file.
     * @return length of the audio in milliseconds.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getAudioDurationMs(String audioFilePath) {
        // Stays 0 when the file cannot be opened or holds no audio track, so callers see those
        // cases as a zero-length file.
        long durationMs = 0;
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(audioFilePath);
            int track = AudioUtil.findAudioTrack(extractor);
            if (track < 0) {
                return durationMs;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds, e.g.
            // 3,500,000 becomes 3500.
            durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return durationMs;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String formatFileDuration(Context context, String filePath) {
        // Hours are printed only when nonzero, but minutes and seconds always are, so 3,725,000 ms
        // reads as 1 hour 2 min 5 seconds and 5,000 ms as 0 min 5 seconds.
        int duration = (int) getAudioDurationMs(filePath);
        StringBuilder sb = new StringBuilder();
        int hours = duration / (60 * 60 * 1000);
        if (hours > 0) {
            sb.append(hours);
            sb.append(context.getString(R.string.hours));
        }

        // Taking out the whole hours first leaves less than an hour, so minutes fall in 0..59; the
        // second modulo keeps seconds in 0..59 and drops leftover milliseconds.
        duration %= (60 * 60 * 1000);
        int minutes = duration / (60 * 1000);
        sb.append(minutes).append(context.getString(R.string.min));

        duration %= (60 * 1000);
        int seconds = duration / 1000;
        sb.append(seconds).append(context.getString(R.string.seconds));
        return sb.toString();
    }

    /**
     * Same layout as formatFileDuration, but for a duration already given in milliseconds.
     */
    public static String formatDuration(Context context, int duration) {
        StringBuilder sb = new StringBuilder();
        int hours = duration / (60 * 60 * 1000);
        if (hours > 0) {
            sb.append(hours);
            sb.append(context.getString(R.string.hours));
        }

        duration %= (60 * 60 * 1000);
        int minutes = duration / (60 * 1000);
        sb.append(minutes).append(context.getString(R.string.min));

        duration %= (60 * 1000);
        int seconds = duration / 1000;
        sb.append(seconds).append(context.getString(R.string.seconds));
        return sb.toString();
    }
}
