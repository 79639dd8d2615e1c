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
    final MultiSelectMenuFragment owner;
    final List selectedItems;

    DeleteSelectedTask(MultiSelectMenuFragment multiSelectMenuFragment, List list) {
        this.owner = multiSelectMenuFragment;
        this.selectedItems = list;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog tag) {
        for (TextToAudioItem selectedItem : (List<TextToAudioItem>) selectedItems) {
            TextToAudioEntity entity = selectedItem.entity;
            TextToAudioRepository.getInstance().delete(entity);
            owner.parent.mainActivity.items.remove(entity);
            new File(entity.audioPath).delete();
        }
        return 200;
    }

    @Override
    public boolean onSuccess() {
        owner.mActivity.back();

        // 如果全部删完了，则还得多返回一次
        if (owner.parent.mainActivity.items.isEmpty()) {
            owner.mActivity.back();
        }
        Fusion.syncForceTTS(owner.parent.mainActivity.getString(R.string.empty_successfully));
        return true;
    }
}
