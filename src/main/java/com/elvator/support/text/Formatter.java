package com.elvator.support.text;

import android.content.Context;
import android.text.format.DateFormat;

import com.elvator.common.CommonUtils;

import java.util.Date;

public class Formatter {

	/**
	 * The day of the time in the long date form of the device's locale.
	 */
	public static String formatDate(Context context, long time) {
		return DateFormat.getLongDateFormat(context).format(new Date(time));
	}

	/**
	 * A spoken file size, as CommonUtils.formatFileSize gives it.
	 */
	public static String formatSize(Context context, long size) {
		return CommonUtils.formatFileSize(context, size);
	}

	/**
	 * The text cut to its first maxLength characters, with "..." added when it was longer.
	 */
	public static String getAbstract(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}
}
