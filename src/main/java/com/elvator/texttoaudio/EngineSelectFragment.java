/*
 * Fills a voice-engine picker with one EngineItem per InVoiceEngine constant, except those skipped
 * below; each item's id is the constant's position in values().
 */
package com.elvator.texttoaudio;

import com.elvator.common.CommonItem;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

class EngineSelectFragment extends InVoiceEngineSettingsFragment {
    EngineSelectFragment(TextToAudioActivity activity, CommonListActivity mActivity, InVoicePreference voicePreference) {
        super(mActivity, voicePreference);
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        InVoiceEngine[] values = InVoiceEngine.values();
        for (int i = 0; i < values.length; i++) {
            InVoiceEngine value = values[i];
            // These two constants, and the one in the next check, are never listed, so their
            // positions leave gaps in the item ids.
            if (value == InVoiceEngine.Off || value == InVoiceEngine.FollowDMVoice) {
                continue;
            }
            if (value == InVoiceEngine.IflytekVoice) {
                continue;
            }
            list.add(new EngineItem(this, i, value.getName(mActivity), value));
        }
    }
}
