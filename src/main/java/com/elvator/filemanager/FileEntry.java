/*
 * Builds the shown and spoken text for a file entry and defines how entries sort. describe adds a
 * formatted last-modified date to summary only for regular files, and the speak flag selects the
 * spoken form; getDescription and getSpeakString both reuse it. compareTo orders by getSortOrder
 * first, then by name or by modification time depending on FileUtils.getClassifySortType.
 */
package com.elvator.filemanager;

import com.elvator.common.Config;

import java.io.File;

public class FileEntry extends FileItem {

	public FileEntry(File file) {
		super(file);
	}

	@Override
	protected String describe(boolean speak) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(summary);

		File file = getFile();
		if (file.isFile()) {
			sb.append(',').append(FileStorage.formatDate(file.lastModified(), speak));
		}
		
		return sb.toString();
	}

	@Override 
	public int compareTo(Object other) {
		// The cast assumes every compared element is a FileEntry; any other type throws
		// ClassCastException.
		FileEntry that = (FileEntry) other;
		int thisBase = this.getSortOrder();
		int thatBase = that.getSortOrder();

		if (thisBase != thatBase) {
			return (thisBase - thatBase);
		}

		if (FileUtils.getClassifySortType() == 0) {
			return NAME_COMPARATOR.compare(this.getFileName(), that.getFileName());
		} else {
			// Subtracting this file's time from the other's puts newer files first, and returning
			// only the sign keeps the long difference from being narrowed to int.
			long diff = that.getFile().lastModified() - getFile().lastModified();
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	@Override
	protected String getDescription() {
		return describe(false);
	}
	@Override
	protected String getSpeakString() {
		StringBuilder sb = new StringBuilder();
		
		if (Config.getInstance().valueOr("AllowEnglishFileNameTranslate", false)) {
			sb.append("[h1]");
		}
		sb.append(getItem())
			.append(",[n2]").append(describe(true));
		
		return sb.toString();
	}
}
