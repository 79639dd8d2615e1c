/*
 * Holds one immutable backup entry. The id is what Sync.restore downloads by, and the title and
 * description are shown and spoken joined by a comma; Sync.list fills them with the date and time
 * and the size.
 */
package com.elvator.support.auth.syncv1;

import com.elvator.common.CommonItem;

/**
 * One backup kept in the cloud, as listed for restore.
 */
public class SyncFile extends CommonItem {
	private final int id;
	private final String title;
	private final String description;

	public SyncFile(int id, String title, String description) {
		this.id = id;
		this.title = title;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	@Override
	protected String getDescription() {
		return description;
	}

	@Override
	protected String getSpeakString() {
		return title + "," + description;
	}
}
