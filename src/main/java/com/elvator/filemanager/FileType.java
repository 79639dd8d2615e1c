/*
 * Sorts files into broad categories by lowercase extension, each category with a label and an icon
 * resource. fromFile and fromVirtualFile return FOLDER for directories and otherwise defer to
 * fromFileName. fromFileName checks the constants in declaration order and falls back to FILE.
 * buildSqlFilter turns the same extension list into an OR clause on the _data column.
 */
package com.elvator.filemanager;

import android.content.Context;
import android.text.TextUtils;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.Locale;

public enum  FileType {
	AUDIO_MUSIC(R.string.music, "mp3;wav;m4a;3gp;aac;ogg;amr;flac;", R.drawable.ic_song),
	AUDIO_RECORD(R.string.recording, "amr;",R.drawable.ic_song),
	BOOK(R.string.bibliography, "txt;doc;pdf;docx;epub;", R.drawable.ic_book),
	APK(R.string.installation_packag, "apk;", R.drawable.ic_apk),
	COMPRESSED(R.string.compressed_file, "rar;zip;", R.drawable.ic_compressed),
	PHOTO(R.string.picture, "jpg;gif;png;jpeg;", R.drawable.ic_photo),
	VIDEO(R.string.video, "mov;avi;dat;mpeg;wmv;mp4;flv;mkv;rmvb;rm;", R.drawable.ic_video),
	FILE(R.string.file_1),
	FOLDER(R.string.directory, R.drawable.ic_folder),
	EFFECT_THEME(R.string.sound_theme, "dmet;", R.drawable.ic_song),
	RECENTLY_FILE(R.string.recent_files),
	;

	private int labelRes;
	/**
	 * Semicolon-separated list in which every entry ends with ';'; it is null for FILE, FOLDER and
	 * RECENTLY_FILE.
	 */
	private String extensions;
	/**
	 * Constants built without an icon keep ic_unknow.
	 */
	private int iconRes = R.drawable.ic_unknow;

	private FileType(int labelRes) {
		this.labelRes = labelRes;
	}

	private FileType(int labelRes, int iconRes) {
		this.labelRes = labelRes;
		this.iconRes = iconRes;
	}

	private FileType(int labelRes, String extensions, int iconRes) {
		this.labelRes = labelRes;
		this.extensions = extensions;
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getExtensions() {
		return extensions;
	}

	public String getLabel(Context context) {
		return context.getString(labelRes);
	}

	/**
	 * For PHOTO this yields (_data like '%.jpg' or _data like '%.gif' or _data like '%.png' or
	 * _data like '%.jpeg'). Call it only on types with an extension list, because getExtensions is
	 * null otherwise.
	 */
	public String buildSqlFilter() {
		String[] exts = getExtensions().split(";");
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for (String ext : exts) {
			if (!TextUtils.isEmpty(ext)) {
				if (first) {
					first = false;
				} else {
					builder.append(" or ");
				}

				builder.append("_data like '%.");
				builder.append(ext);
				builder.append("'");
			}
		}
		builder.append(")");
		return builder.toString();
	}

	public static FileType fromFile(File file) {
		if (file.isDirectory()){
			return FOLDER;
		}
		return fromFileName(file.getName());
	}

	public static FileType fromVirtualFile(DocumentFile file) {
		if (file.isDirectory()){
			return FOLDER;
		}
		return fromFileName(file.getName());
	}

	public static FileType fromFileName(String fileName) {
		String fileNameLC = fileName.toLowerCase(Locale.ENGLISH);
		// Takes the text after the last dot, and a name with no dot uses the whole name;
		// "Song.MP3" gives "mp3", and ";mp3;wav;…" contains ";mp3;", so the result is AUDIO_MUSIC.
		String ext = fileNameLC.substring(Math.max(0, fileNameLC.lastIndexOf(".") + 1));
		// The first match in declaration order wins, so amr resolves to AUDIO_MUSIC before
		// AUDIO_RECORD is checked.
		for (FileType type : FileType.values()) {
			if (type.extensions != null
					&& (";" + type.extensions).contains(";" + ext + ";")) {
				return type;
			}
		}
		return FileType.FILE;
	}
}
