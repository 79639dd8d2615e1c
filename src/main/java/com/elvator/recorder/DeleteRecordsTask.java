/*
 * Deletes the chosen recording files in the background, then removes their database rows in one
 * statement and rescans the recording folder so the media store drops them. A row is removed only
 * for a file whose delete succeeded. onSuccess goes back one level while recordings remain, or two
 * levels when none are left.
 */
package com.elvator.recorder;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除录音任务
 */
class DeleteRecordsTask extends DefaultAsyncTask {

	final BatchDeleteFragment owner;
	final List records;

	DeleteRecordsTask(BatchDeleteFragment batchDeleteFragment, List<RecorderActivity.RecordingFileItem> list) {
		this.owner = batchDeleteFragment;
		this.records = list;
	}

	@Override
	public Integer doInBackground(AsyncTaskDialog speakServiceDialog) {
		RecordDbHelper dbHelper = new RecordDbHelper(owner.mActivity);
		List<String> fileNames = new ArrayList<String>();
		StringBuilder whereSql = new StringBuilder();
		whereSql.append("path in (");
		// Each deleted file adds one "?" and one path, keeping placeholders and arguments in step.
		for (RecorderActivity.RecordingFileItem item : (List<RecorderActivity.RecordingFileItem>)records) {
			if (item.file.exists() && item.file.isFile() && item.file.delete()) {
				whereSql.append("?");
				whereSql.append(",");
				fileNames.add(item.file.getAbsolutePath());
			}
        }
        // Turns the trailing comma into ")"; with no deletions it replaces "(" instead, and the
        // query is then skipped.
        whereSql.replace(whereSql.length()-1, whereSql.length(), ")");
		if (!fileNames.isEmpty()) {
			dbHelper.deleteRecords(whereSql.toString(), fileNames.toArray(new String[fileNames.size()]));
		}
		dbHelper.close();

		File dir = owner.recordListFragment.recorderActivity.getRecordingDirectory();
		RecordService.scanMediaFile(owner.mActivity, dir.getAbsolutePath());
		// -1 when nothing was deleted, 200 otherwise.
		return fileNames.isEmpty() ? -1 : 200;
	}
	
	@Override
	public boolean onSuccess() {
		if (owner.recordListFragment.recorderActivity.countRecordings() > 0) {
			owner.recordListFragment.recorderActivity.notifyBackToPreviousLevel(owner.recordListFragment.recorderActivity);
		}
		else {
			owner.recordListFragment.recorderActivity.notifyBackToPreviousLevel(owner.recordListFragment.recorderActivity, 2);
		}
		return super.onSuccess();
	}
}
