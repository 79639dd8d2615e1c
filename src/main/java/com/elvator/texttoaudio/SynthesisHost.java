package com.elvator.texttoaudio;

import android.content.Context;
import android.os.Handler;

/**
 * What a synthesizer needs from the conversion it works for: a handler for its timeouts, a context
 * for the engine, and where to report the PCM format of the audio it delivers.
 */
public interface SynthesisHost {
    Handler getHandler();

    Context getContext();

    void setAudioFormat(int sampleRate, int sampleBytes, int channelCount, float timeRatio);
}
