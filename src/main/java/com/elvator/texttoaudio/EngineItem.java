/*
 * Menu row for one voice engine in the selector list; its detailed intro is the engine's
 * description, read through the owning fragment's activity, and is left out of JSON serialization.
 */
package com.elvator.texttoaudio;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.MenuItem;
import com.elvator.support.tts.InVoiceEngine;

class EngineItem extends MenuItem {
    final InVoiceEngine engine;
    final EngineSelectFragment owner;

    EngineItem(EngineSelectFragment owner, int cmdStrId, String text, InVoiceEngine engine) {
        super(cmdStrId, text);
        this.owner = owner;
        this.engine = engine;
    }

    @Override
    @JSONField(serialize = false)
    public String getDetailedIntro() {
        return engine.getDesc(owner.mActivity);
    }
}
