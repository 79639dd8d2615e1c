package com.elvator.support.auth.syncv1;

/**
 * The data sets kept in the cloud, one backup series each.
 */
public enum SyncType {
	SYNC_NOTE, SYNC_FINANCIAL
}
