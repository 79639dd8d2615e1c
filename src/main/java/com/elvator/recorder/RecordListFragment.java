/*
 * Lists the audio files in the activity's recording directory, newest first, as RecordingFileItem
 * rows. Tapping a row plays the file. The operations menu records the chosen file in
 * recorderActivity.selectedFile and then enters the activity's file-operations level, whose
 * listener reads that field. Batch delete hands a copy of the current rows to BatchDeleteFragment.
 */
package com.elvator.recorder;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.KCommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RecordListFragment extends KCommonListFragment
{
    final RecorderActivity recorderActivity;

    RecordListFragment(RecorderActivity recorderActivity, CommonListActivity activity) {
        super(activity);
        this.recorderActivity = recorderActivity;
    }

    /**
     * Copies the model into a new list so the batch fragment adds to and changes its own list
     * rather than this fragment's model object.
     */
    @Override
    public void enterBatchDelete() {
        List<CommonItem> items = new ArrayList<>();
        items.addAll(getListModel());
        mActivity.enter(new BatchDeleteFragment(this, mActivity, items));
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        List<File> fileList = new ArrayList<>();
        final File recodingFileDirectory = recorderActivity.getRecordingDirectory();

        // When storage is not ready (null from getRecordingDirectory), or the path is missing or
        // not a directory, nothing is added and the list stays empty.
        if (recodingFileDirectory != null
                && recodingFileDirectory.exists()
                && recodingFileDirectory.isDirectory()) {
            // listFiles returns null on an I/O error, which the next check turns into an empty
            // result.
            File[] recordingFiles = recodingFileDirectory.listFiles(recorderActivity.audioFileFilter);
            if (recordingFiles != null) {
                for (File file : recordingFiles) {
                    fileList.add(file);
                }
            }
            // Sorted newest first by modification time before the rows are created, so row order
            // follows file age.
            Collections.sort(fileList, recorderActivity.new FileModifiedComparator());
            for (int i = 0; i < fileList.size(); i++) {
                items.add(recorderActivity.new RecordingFileItem(fileList.get(i)));
            }
        }
    }

    @Override
    public String getPromptText()
    {
        return recorderActivity.getString(R.string.recordlist_w);
    }

    @Override
    public void onDataItemClicked(CommonItem item)
    {
        if (item instanceof RecorderActivity.RecordingFileItem) {
            RecorderActivity.RecordingFileItem fileItem = (RecorderActivity.RecordingFileItem) item;
            MusicPlayUI.launch(recorderActivity, fileItem.file);
        }
    }

    /**
     * Works on the row currently selected in the activity's list view, not on a passed item.
     */
    @Override
    protected void showOpsMenu() {
        CommonItem item = recorderActivity.mListView.getSelectedListItem();
        if (item instanceof RecorderActivity.RecordingFileItem) {
            RecorderActivity.RecordingFileItem fileItem = (RecorderActivity.RecordingFileItem) item;
            // Must be set before the level is entered, because every branch of
            // fileOpsClickListener acts on selectedFile.
            recorderActivity.selectedFile = fileItem.file;

            ListTouchFormActivity.ListLevel listLevel = new ListTouchFormActivity.ListLevel(null,
                    recorderActivity.fileOpsClickListener, recorderActivity.fileOpsLoader, recorderActivity.fileOpsLoader);
            listLevel.setStrings(recorderActivity.getString(R.string.recordlistmenu_w), recorderActivity.getString(R.string.recordlistmenu_w));
            recorderActivity.notifyNewLevelEnter(recorderActivity, listLevel);
        } else {
            // Any non-file selection, including none, only produces a spoken hint.
            SpeakServiceClient.getInstance().speakOnce(recorderActivity.getString(R.string.select_recorder_audio_first));
        }
    }

}
