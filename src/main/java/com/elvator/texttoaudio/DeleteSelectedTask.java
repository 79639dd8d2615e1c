/*
 * Background task that removes the chosen items. For each one it deletes the database row, drops
 * the entity from the activity's audioTasks list and deletes its audio file. On success it leaves
 * the menu, and when the list is now empty it goes back one more level before speaking a
 * confirmation.
 */
package com.elvator.texttoaudio;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.db.TextToAudioItem;
import com.elvator.toolbox.kc.R;

import java.io.File;
import java.util.List;

class DeleteSelectedTask extends DefaultAsyncTask {
    final MainActivity.AudioListFragment.MultiSelectMenuFragment owner;
    /**
     * Raw list whose elements doInBackground casts to TextToAudioItem, so it must hold only that
     * type.
     */
    final List selectedItems;

    DeleteSelectedTask(MainActivity.AudioListFragment.MultiSelectMenuFragment multiSelectMenuFragment, List list) {
        this.owner = multiSelectMenuFragment;
        this.selectedItems = list;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog tag) {
        // The audioTasks list is changed from this background thread while onSuccess reads it
        // later to decide on the extra back step.
        for (TextToAudioItem selectedItem : (List<TextToAudioItem>) selectedItems) {
            TextToAudioEntity entity = selectedItem.entity;
            TextToAudioRepository.getInstance().delete2(entity);
            ((MainActivity) owner.mActivity).audioTasks.remove(entity);
            new File(entity.audioPath).delete();
        }
        return 200;
    }

    @Override
    public boolean onSuccess() {
        owner.mActivity.back();

        // 如果全部删完了，则还得多返回一次
        if (((MainActivity) owner.mActivity).audioTasks.isEmpty()) {
            owner.mActivity.back();
        }
        Fusion.syncForceTTS(owner.mActivity.getString(R.string.empty_successfully));
        return true;
    }
}
