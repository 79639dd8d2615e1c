/*
 * Background task that wipes every saved text-to-audio entry. It deletes the audio file of each
 * entry in the owning activity's audioTasks list, then clears the database table. On success it
 * steps the UI back twice and speaks a confirmation.
 */
package com.elvator.texttoaudio;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.toolbox.kc.R;

import java.io.File;

class ClearAllTask extends DefaultAsyncTask {
    final MainActivity.AudioListFragment.ItemMenuFragment owner;

    ClearAllTask(MainActivity.AudioListFragment.ItemMenuFragment itemMenuFragment) {
        this.owner = itemMenuFragment;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog tag) {
        for (TextToAudioEntity item : ((MainActivity) owner.mActivity).audioTasks) {
            // The boolean result of delete is ignored, so a file that is already gone does not
            // stop the loop.
            new File(item.audioPath).delete();
        }
        TextToAudioRepository.getInstance().getDao().clear();
        return 200;
    }

    @Override
    public boolean onSuccess() {
        owner.mActivity.back();
        owner.mActivity.back();
        Fusion.syncForceTTS(owner.mActivity.getString(R.string.empty_successfully));
        return true;
    }
}
