/*
 * Reads recording settings from Config and turns them into the values the recorder uses: input
 * channel mask, sample rate, file name and save path. Missing settings fall back to defaults, some
 * taken from string resources.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;

import com.elvator.common.CommonUtils;
import com.elvator.common.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecorderConfig {
	public static int getChannel() {
		// Config key "channel"; without it, stereo is the default only when
		// CommonUtils.isDmZxModel() is true.
		return Config.getInstance().valueOr("channel", CommonUtils.isDmZxModel()? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
	}
	
	public static boolean isStereo() {
		return getChannel() == AudioFormat.CHANNEL_IN_STEREO;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String createRecordingName(Context context) {
		// The name is the localized prefix followed by the current time in the pattern
		// yyyyMMdd.HH.mm.ss.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMdd.HH.mm.ss");

		// Get the date today using Date object.
		Date today = new Date(System.currentTimeMillis());
		// Result today date
		return context.getString(R.string.recording_yyyymmdd) + simpleDateFormat.format(today);
	}
	
	
	
	public static String getDefaultFilePath(Context context) {
		String format = Config.getInstance().valueOr("defaultform", "mp3");
		return getRecordingPath(context, format);
	}
	
	public static int getSampleRate(Context context) {
		String rate = Config.getInstance().valueOr("samplerate", context.getString(R.string.ultra_high_quality_1));
		// The rate comes from digits found in the setting's text; indexOf > 0 ignores a match at
		// the first character. "48" is tested inside the "8" branch because any text containing
		// "48" also contains "8". When nothing matches, the result is 0.
		int value = 0;
		if (rate.indexOf("8") > 0) {
			if (rate.indexOf("48") > 0) {
				value = 48000;
			}
			else {
				value = 8000;
			}
		}
		else if (rate.indexOf("16") > 0) {
			value = 16000;
		}
		else if (rate.indexOf("24") > 0) {
			value = 24000;
		}
		else if (rate.indexOf("32") > 0) {
			value = 32000;
		}
		else if (rate.indexOf("44") > 0) {
			value = 44100;
		}
		
		return value;
	}
	
	public static String getRecordingPath(Context context, String format) {
		String fileName = Config.getInstance().valueOr("filename", context.getString(R.string.unnamed));
    	// 保存到存储卡
		String path = RecordManager.getInstance().getSavePath();
		File recordingSaveDir = new File(path);
		if (!recordingSaveDir.exists()) {
			recordingSaveDir.mkdirs();
		}
		
		String filePath = null;
		// Returns null when external storage is not ready; the directory is still created first.
		if (CommonUtils.isExternalStorageReady(context)) {
			recordingSaveDir = new File(path);
			filePath = recordingSaveDir.getAbsolutePath() + "/" + fileName + "."
					+ format;
		}
		return filePath;
	}
}
