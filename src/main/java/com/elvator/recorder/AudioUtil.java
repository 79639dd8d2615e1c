/*
 * Cuts a time range out of an audio file and reads an audio file's duration, both through
 * MediaExtractor on the first track whose MIME type starts with "audio". cutAudio copies that
 * track's raw sample bytes into a new file, from the sync sample at or before the start time to
 * about a second past the end time, with no container around them.
 */
package com.elvator.recorder;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioUtil {	
    /** 截取音频
     * @param srcPath 文件路径
     * @param destPath 输出文件路径
     * @param startTime 开始时间(单位:毫秒)
     * @param endTime 结束时间(单位:毫秒)
     * @return 是否截存成功
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean cutAudio(String srcPath, String destPath, int startTime, int endTime) {
        // Each sample read must fit in this many bytes, which is also the output buffer size.
        final int MAX_SIZE = 200 * 1024;
        MediaExtractor extractor = null;
        BufferedOutputStream outputStream = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            int audioIndex = findAudioTrack(extractor);
            if (audioIndex < 0) {
                return false;
            }

            extractor.selectTrack(audioIndex);
            outputStream = new BufferedOutputStream(new FileOutputStream(destPath), MAX_SIZE);
            long endTimeUs = endTime * 1000L;
			// Seeking to the previous sync sample means output can begin before startTime.
			extractor.seekTo(startTime * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (true) {
                ByteBuffer inputBuffer = ByteBuffer.allocate(MAX_SIZE);
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                // Stops only once a sample lies at least one second past the end; e.g. endTime
                // 5000 gives 5,000,000 µs, so a sample at 5,900,000 is still written and one at
                // 6,000,000 stops the loop.
                if ((presentationTimeUs > endTimeUs) && (presentationTimeUs - endTimeUs >= 1000000)/*over 1 second, break*/) {
                    break;
                }
                // readSampleData returns a negative size at the end of the track, which ends the
                // copy.
                if (sampleSize > 0) {
                    byte[] b = new byte[sampleSize];
                    inputBuffer.get(b, 0, sampleSize);
                    outputStream.write(b);
                } else {
                    break;
                }
                extractor.advance();
            }
            // Returns true even when no sample was written.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int findAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                return i;
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getAudioDuration(String audioPath) {
        MediaExtractor musicExtractor = null;
        MediaFormat mediaFormat = null;
        long duration = 0;
        try {
            musicExtractor = new MediaExtractor();
            musicExtractor.setDataSource(audioPath);
            int audioIndex = AudioUtil.findAudioTrack(musicExtractor);
            if (audioIndex < 0) {
                return 0;
            }
            mediaFormat = musicExtractor.getTrackFormat(audioIndex);
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (musicExtractor != null) {
                musicExtractor.release();
            }
        }
        return duration;
    }
}
