/*
 * A multiple-selection list over a copy of the recording list's items, used to delete several
 * recordings at once. A long press gathers the ticked RecordingFileItem entries. If none are
 * ticked, it speaks a prompt. Otherwise, after the user confirms, it runs DeleteRecordsTask under
 * a progress dialog.
 */
package com.elvator.recorder;

import com.elvator.common.CommonItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.KMultipleSelectFragment;

import java.util.ArrayList;
import java.util.List;

class BatchDeleteFragment extends KMultipleSelectFragment
{
    final RecordListFragment recordListFragment;
    /**
     * The items to show, handed in by RecordListFragment.enterBatchDelete as a fresh list holding
     * the same item objects.
     */
    final List items;

    BatchDeleteFragment(RecordListFragment recordListFragment, CommonListActivity mActivity, List items) {
        super(mActivity);
        this.recordListFragment = recordListFragment;
        this.items = items;
    }

    @Override
    public void fillListView(List<CommonItem> data) {
        // The stored items are appended to whatever the caller passed before the base class fills
        // the view.
        data.addAll(items);
        super.fillListView(data);
    }

    @Override
    public void onLongPress() {
        List<RecorderActivity.RecordingFileItem> selectedItems = new ArrayList<>();
        for (CommonItem commonItem : getListModel()) {
            // Only recording files count; other item kinds in the model are skipped even if
            // selected.
            if (commonItem instanceof RecorderActivity.RecordingFileItem && commonItem.isSelected()) {
                selectedItems.add((RecorderActivity.RecordingFileItem) commonItem);
            }
        }
        if (selectedItems.isEmpty()) {
            Fusion.syncTTS(mActivity.getString(R.string.no_selected_items));
            return;
        }
        ConfirmDialog.open(mActivity, recordListFragment.recorderActivity.getString(R.string.delete_selected_recorder_audio_confirm), confirmed -> {
            if (confirmed) {
                // The task gets this fragment and the snapshot of selected items taken before the
                // dialog opened.
                AsyncTaskDialog.open(mActivity, null, recordListFragment.recorderActivity.getString(R.string.delete), new DeleteRecordsTask(BatchDeleteFragment.this, selectedItems));
            }
        });
    }
}
