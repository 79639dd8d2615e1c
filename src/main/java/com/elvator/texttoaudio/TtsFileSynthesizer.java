/*
 * Drives an Android TextToSpeech engine and streams the PCM it produces through an AudioBuffer,
 * which applies an extra tempo factor, into an IAudioCallback. The constructor maps preference
 * levels onto engine rate, pitch and volume and binds the named engine. synthesize stores the
 * request, arms a 500 ms watchdog on the host's handler and starts synthesizeToFile.
 * onBeginSynthesis cancels the watchdog and prepares the buffer, while onAudioAvailable and onDone
 * drain it to the sink. If synthesis has not begun in time, the watchdog rebinds the engine and
 * replays the stored request, reporting failures through the refresh handler.
 */
package com.elvator.texttoaudio;

import android.content.Context;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import tts.remote.audio.IAudioCallback;

import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Locale;

public class TtsFileSynthesizer extends UtteranceProgressListener {
    private SynthesisHost clazz;
    private String engineName;
    private TextToSpeech engine;
    private float volume;
    private int speechRate;
    private float pitch;
    private int utteranceId;
    private String text;
    private File outputFile;
    private int channelCount;
    private IAudioCallback audioSink;
    private AudioBuffer audioBuffer;
    /**
     * Extra speed-up applied by AudioBuffer beyond the engine's top rate; 1 leaves the audio
     * unchanged.
     */
    private float tempoFactor;

    public TtsFileSynthesizer(SynthesisHost clazz, InVoicePreference pref, CommonListFragment.RefreshRequestHandler refreshHandler) {
        this.clazz = clazz;
        this.refreshHandler = refreshHandler;
        int thirdSpeed = pref.getThirdTtsSpeed();
        tempoFactor = 1;
        int minSpeed = 10;
        int maxSpeed = 600;
        // Above level 10 the engine rate stays at 600 (6x) and the rest comes from tempo, e.g.
        // level 15 gives 1 + 5 × 0.12 = 1.6.
        if (thirdSpeed > 10) {
            //计算一下加速
            speechRate = maxSpeed;
            tempoFactor = 1.0f + (thirdSpeed - 10) * 0.12f;
        } else {
            // Levels below 4 span 10..77 in steps of 22.5 truncated (level 3 gives 10 + 67 = 77).
            // Levels 4..10 span 100..600 (level 7 gives 350), in hundredths of normal speed.
            if(thirdSpeed < 4){
                speechRate = minSpeed + (int)(thirdSpeed * (90 / 4f));
            }else{
                speechRate = 100 + (int)((thirdSpeed - 4) * (500/6f));
            }
        }

        // Level 10 maps to full volume 1.0; the value goes to the host together with the audio
        // format, not to the engine.
        volume = pref.getThirdTtsVolume() / 10f;

        int pVal = pref.getThirdTtsPitch();
        // Pitch is kept in hundredths: level 0 gives 25, level 5 gives 100 (normal) and level 10
        // gives 400; the init listener divides by 100.
        if (pVal < 5) {
            pitch = 25 + pVal * ((100f - 25f) / 5f);
        } else {
            pitch = 100 + (pVal - 5) * ((400f - 100f) / 5f);
        }
        engineName = pref.getThirdTtsName();
        bindEngine(initListener);
    }

    @Override
    public void onAudioAvailable(String utteranceId, byte[] audio) {
        super.onAudioAvailable(utteranceId, audio);
        // Buffers all incoming bytes, then drains whatever is ready. The code treats available()
        // as a frame count, so 100 stereo 16-bit frames become a 400-byte read.
        audioBuffer.write(audio, audio.length);

        try {
            int count;
            while ((count = audioBuffer.available()) > 0) {
                byte[] data = new byte[count * (16 / 8) * channelCount];
                audioBuffer.read(data, data.length);
                audioSink.onAudioData(data, 0, data.length);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onBeginSynthesis(String utteranceId, int sampleRateInHz,
                                 int audioFormat, int channelCount) {
        super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat,
                channelCount);
        // Synthesis has started, so the watchdog posted by synthesize must not reset the engine.
        if (synthesisTimeout != null) {
            this.clazz.getHandler().removeCallbacks(synthesisTimeout);
        }
        this.channelCount = channelCount;
        clazz.setAudioFormat(sampleRateInHz, audioFormat, channelCount, volume);
        // The buffer is reused across utterances and rebuilt only when the sample rate or channel
        // count changes.
        if (audioBuffer == null || audioBuffer.getSampleRate() != sampleRateInHz || audioBuffer.getChannelCount() != channelCount) {
            audioBuffer = new AudioBuffer(sampleRateInHz, channelCount);
        }
        audioBuffer.setTempo(tempoFactor);
    }

    @Override
    public void onDone(String utteranceId) {
        // Flushing pushes out samples still held by the tempo stage before the final drain and
        // onComplete.
        audioBuffer.flush();
        try {
            int count;
            while ((count = audioBuffer.available()) > 0) {
                byte[] data = new byte[count * (16 / 8) * channelCount];
                audioBuffer.read(data, data.length);
                audioSink.onAudioData(data, 0, data.length);
            }
            audioSink.onComplete();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Deletes a cache-directory file named after the utterance id, which need not be the
        // outputFile given to synthesize.
        File outFile = new File(clazz.getContext().getCacheDir(), utteranceId + ".wav");
        outFile.delete();
    }

    @Override
    public void onError(String utteranceId) {
        CommonListFragment.RefreshRequestHandler refreshHandler = this.refreshHandler;
        refreshHandler.onRefreshRequest(null);
    }

    private void bindEngine(TextToSpeech.OnInitListener listener) {
        Context ctx = clazz.getContext();
        try {
            // Tries a five-argument constructor found by reflection, passing null and false for
            // the last two. Any failure falls back to the public constructor that takes the engine
            // package name.
            Constructor<TextToSpeech> con = TextToSpeech.class.getDeclaredConstructor(
                    Context.class, TextToSpeech.OnInitListener.class, String.class, String.class, boolean.class);
            engine = con.newInstance(ctx, listener, engineName, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            engine = new TextToSpeech(ctx, listener, engineName);
        }
        // Whichever constructor succeeded, progress callbacks for the engine arrive at this
        // object.
        engine.setOnUtteranceProgressListener(this);
    }

    public void releaseEngine() {
        engine.stop();
        engine.shutdown();
    }

    private boolean isChineseAvailable(TextToSpeech engine) {
        // Rate and pitch are set only if China Chinese, or else generic Chinese, is available at
        // some level.
        int result = engine.isLanguageAvailable(Locale.CHINA);
        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            return true;
        result = engine.isLanguageAvailable(Locale.CHINESE);
        return result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
    }

    private TextToSpeech.OnInitListener initListener = (status) -> {
        if (status == TextToSpeech.SUCCESS) {
            if (isChineseAvailable(engine)) {
                engine.setSpeechRate(speechRate / 100f);
                engine.setPitch(pitch / 100f);
            }
        }
    };

    private CommonListFragment.RefreshRequestHandler refreshHandler;

    /**
     * Fires 500 ms after synthesize unless onBeginSynthesis removed it first. It shuts the engine
     * down, binds a new one and replays the stored text, file and id. It calls the refresh handler
     * with null if the new engine fails or lacks Chinese.
     */
    private final Runnable synthesisTimeout = () -> {
        // reset engine
        releaseEngine();
        bindEngine((status) -> {
            if (status == TextToSpeech.SUCCESS && isChineseAvailable(engine)) {
                engine.setSpeechRate(speechRate / 100f);
                engine.setPitch(pitch / 100f);
                engine.synthesizeToFile(text, null, outputFile, String.valueOf(utteranceId));
            } else {
                this.refreshHandler.onRefreshRequest(null);
            }
        });
    };

    /**
     * Keeps the request in fields so the watchdog can replay it on a fresh engine.
     */
    public void synthesize(String str, IAudioCallback audioSink, File outFile, int utteranceId) {
        this.audioSink = audioSink;
        this.text = str;
        this.outputFile = outFile;
        this.utteranceId = utteranceId;
        clazz.getHandler().postDelayed(synthesisTimeout, 500);
        engine.synthesizeToFile(str, null, outputFile, String.valueOf(utteranceId));
    }

}
