package com.elvator.support.auth.syncv1;

import com.elvator.common.CommonItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Cloud sync screen of one data set: back up now, or pick a backup to restore.
 */
public class SyncFragment extends CommonListFragment {

	public interface OnRestoreListener {
		void onRestore(SyncFile file);
	}

	public interface OnBackupListener {
		void onBackup(SyncType type);
	}

	private final SyncType type;
	private final OnRestoreListener restoreListener;
	private final OnBackupListener backupListener;

	public SyncFragment(CommonListActivity activity, SyncType type, OnRestoreListener restoreListener, OnBackupListener backupListener) {
		super(activity);
		this.type = type;
		this.restoreListener = restoreListener;
		this.backupListener = backupListener;
	}

	@Override
	public void fillListView(List<CommonItem> items) {
		// The backup itself is left to the listener, which gets this screen's data set.
		items.add(new CommandListItem(mActivity.getString(R.string.sync_backup), item -> backupListener.onBackup(type)));
		items.add(new CommandListItem(mActivity.getString(R.string.restore), item -> enterBackupList()));
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.cloud_sync);
	}

	private void enterBackupList() {
		// Fetches the backup list with the token NewDAuth holds, then speaks that there is none or
		// opens the list.
		AsyncTaskDialog.open(mActivity, null, mActivity.getString(R.string.sync_backup_list), new DefaultAsyncTask() {
			private List<SyncFile> files;

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				files = Sync.list(mActivity, NewDAuth.getInstance().getAuthToken(), type);
				// Sync.list gives null when the server refuses, so this maps it to 401. onFail
				// then passes it to Sync.refused, which says a sign-in is needed.
				return files == null ? 401 : 200;
			}

			@Override
			public boolean onSuccess() {
				// files is not null here, because a null list ends in onFail.
				if (files.isEmpty()) {
					Fusion.syncForceTTS(mActivity.getString(R.string.sync_no_backup));
				} else {
					mActivity.enter(new BackupListFragment(files));
				}
				// True either way, because both branches gave their own feedback.
				return true;
			}

			@Override
			public boolean onFail(int code) {
				return Sync.refused(mActivity, code);
			}
		});
	}

	private class BackupListFragment extends CommonListFragment {
		private final List<SyncFile> files;

		BackupListFragment(List<SyncFile> files) {
			super(SyncFragment.this.mActivity);
			this.files = files;
		}

		@Override
		public void fillListView(List<CommonItem> items) {
			// Only SyncFile items go into this list, which is what lets onDataItemClicked cast
			// each clicked item.
			items.addAll(files);
		}

		@Override
		public String getPromptText() {
			return mActivity.getString(R.string.sync_backup_list);
		}

		@Override
		public void onDataItemClicked(CommonItem item) {
			// Restoring replaces the local data, so it waits for the user's confirmation; a
			// refusal does nothing.
			ConfirmDialog.open(mActivity, mActivity.getString(R.string.sync_restore_w), ok -> {
				if (ok) {
					restoreListener.onRestore((SyncFile) item);
				}
			});
		}
	}
}
