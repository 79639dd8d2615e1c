/*
 * Stand-in for the speech service of the speech app (com.elvator.phoneapp.kc, action
 * com.elvator.phoneapp.SpeakServiceForApp), which can't be had here. The app never binds it
 * (SpeakServiceClient.bindSpeakService keeps its signature check): tests hand it to an app's own
 * ServiceConnection.onServiceConnected, as a bind would. It keeps every setting in one map, prints
 * each spoken text on one line ("says: ..."), reports each utterance and command done (result 0)
 * on the main thread, and always gives the evaluation query the restricted answer.
 */
package com.elvator.phoneapp;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import speak.service.aidl.IAudioService;
import speak.service.aidl.IResultListener;
import speak.service.aidl.SpeechServiceStub;

public class SpeechServiceStandIn extends IAudioService.AudioServiceStub {
    /** The restricted answer, given to isEvaluationVersion and to the PhoneAppIsEvaluation setting. */
    private static final boolean EVALUATION = true;

    private final Map<String, Object> settings = new HashMap<String, Object>();
    private final List<SpeechServiceStub> callbacks = new ArrayList<SpeechServiceStub>();
    private int lastListenerId = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean getBool(String key, boolean defaultValue) {
        if ("PhoneAppIsEvaluation".equals(key)) {
            return EVALUATION;
        }
        Object value = settings.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Object value = settings.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = settings.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public String getStringPlain(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    @Override
    public void setBool(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void setString(String key, String value) {
        put(key, value);
    }

    @Override
    public void setIntParam(String key, int value) {
        put(key, value);
    }

    @Override
    public String getVersionInfo(int type) {
        return "stand-in";
    }

    @Override
    public void playEffect(int effect, boolean useAccessibilityVoice) {
    }

    @Override
    public void playEffect(int effect, float volume, float pitch, boolean useAccessibilityVoice) {
    }

    @Override
    public void vibrate(int type, boolean appendEffect) {
    }

    /** Nothing is ever left speaking: each text is printed at once. */
    @Override
    public void stop() {
    }

    @Override
    public void registerCallback(SpeechServiceStub callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public String getStringWithListener(String key, IResultListener listener) {
        return getString(key, null);
    }

    @Override
    public int registerIntListener(int command, IResultListener listener) {
        return done(listener);
    }

    @Override
    public int registerStringListener(String command, IResultListener listener) {
        return done(listener);
    }

    @Override
    public int registerTwoStringListener(String command, String arg, IResultListener listener) {
        return done(listener);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEvaluationVersion() {
        return EVALUATION;
    }

    @Override
    public void speak(String text, int priority, int mode, IResultListener listener) {
        say(text, listener);
    }

    @Override
    public void speakWithVoice(String voice, String prefix, String text, int priority, IResultListener listener) {
        say(text, listener);
    }

    @Override
    public void setIntParameter(int parameter, int value) {
    }

    private void say(String text, IResultListener listener) {
        System.out.println("says: " + String.valueOf(text).replace('\n', ' '));
        report(listener);
    }

    /** Stores the value and tells every registered callback, as the service does after a change. */
    private void put(String key, Object value) {
        settings.put(key, value);
        for (final SpeechServiceStub callback : callbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSettingsChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** Reports the command done; its id is the next number. */
    private int done(IResultListener listener) {
        report(listener);
        return ++lastListenerId;
    }

    private void report(final IResultListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onResult(0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
