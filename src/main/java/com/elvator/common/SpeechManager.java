package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.elvator.common.tts.MainVoiceScene;

import java.util.HashMap;
import java.util.Map;

import speak.service.aidl.IAudioService;
import speak.service.aidl.IResultListener;

/**
 * Sends SpeakServiceClient's speech to the remote speech service. Each utterance gets an id, which
 * the speak calls return; its callback waits until the service reports the utterance's result and
 * then runs on the main thread with that id. Without a service the callback gets RESULT_NO_SERVICE.
 */
public class SpeechManager {
    /** Modes of IAudioService.speak: speak and speakThenRunAsync. */
    public static final int SPEAK = 0;
    /** Mode of speakOnce and speakThenRun. */
    public static final int SPEAK_ONCE = 1;
    /** Mode of speakNow. */
    public static final int SPEAK_NOW = 2;
    /** The result of an utterance that no service took. */
    public static final int RESULT_NO_SERVICE = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, SpeechCallback> pendingCallbacks = new HashMap<Integer, SpeechCallback>();
    private int lastSpeechId = 0;
    private IAudioService service;
    private Context context;
    private ServiceConnection serviceConnection;

    private interface RemoteSpeech {
        void send(IAudioService service, IResultListener listener) throws RemoteException;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * A null service drops the connection: utterances still waiting for it end with
     * RESULT_NO_SERVICE.
     */
    public void connectRemote(IAudioService service, Context context, ServiceConnection serviceConnection) {
        this.service = service;
        if (context != null) {
            this.context = context;
        }
        this.serviceConnection = serviceConnection;
        if (service == null) {
            Integer[] ids;
            synchronized (pendingCallbacks) {
                ids = pendingCallbacks.keySet().toArray(new Integer[0]);
            }
            for (int id : ids) {
                finish(id, RESULT_NO_SERVICE);
            }
        }
    }

    public IAudioService getService() {
        return service;
    }

    public boolean isServiceReady() {
        IAudioService current = service;
        return current != null && current.asBinder().isBinderAlive();
    }

    /**
     * Binds the service again through SpeakServiceClient.bindSpeakService (and its signature
     * check) when a connection was made before.
     */
    public void onServiceUnavailable() {
        if (context != null && serviceConnection != null) {
            SpeakServiceClient.bindSpeakService(context, serviceConnection);
        }
    }

    public void setIntParameter(int parameter, int value) {
        IAudioService current = service;
        if (current != null) {
            try {
                current.setIntParameter(parameter, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Speaks the string resource followed by text.
     */
    public void speakById(int resourceId, String text) {
        String prompt = context != null ? context.getString(resourceId) : "";
        speak(prompt + text, 0, SPEAK, null);
    }

    /** Speaks with the TTS engine named engine. */
    public int enqueueSpeech(String engine, String text, int priority, SpeechCallback callback) {
        return speakWithVoice(engine, null, text, priority, callback);
    }

    public int speakIdCallback(int priority, String text, SpeechCallback callback) {
        return speak(text, priority, SPEAK, callback);
    }

    public int speakIdWithCallback(int priority, String text, SpeechCallback callback) {
        return speak(text, priority, SPEAK_ONCE, callback);
    }

    public int speakWithCallbackId(int priority, String text, SpeechCallback callback) {
        return speak(text, priority, SPEAK_NOW, callback);
    }

    /** Speaks with the voice the service sets for the scene. */
    public int speakScene(MainVoiceScene scene, String text, SpeechCallback callback) {
        return speakWithVoice(scene != null ? scene.name() : null, null, text, 0, callback);
    }

    /** Speaks with the voice whose text prefix is prefix. */
    public int speakWithStringCallback(String prefix, String text, int priority, SpeechCallback callback) {
        return speakWithVoice(null, prefix, text, priority, callback);
    }

    /** A null engine and prefix speak with the service's own voice. */
    public int speakFullCallback(String engine, String prefix, String text, int priority, SpeechCallback callback) {
        return speakWithVoice(engine, prefix, text, priority, callback);
    }

    private int speak(final String text, final int priority, final int mode, SpeechCallback callback) {
        return send(callback, new RemoteSpeech() {
            @Override
            public void send(IAudioService service, IResultListener listener) throws RemoteException {
                service.speak(text, priority, mode, listener);
            }
        });
    }

    private int speakWithVoice(final String voice, final String prefix, final String text, final int priority,
            SpeechCallback callback) {
        return send(callback, new RemoteSpeech() {
            @Override
            public void send(IAudioService service, IResultListener listener) throws RemoteException {
                service.speakWithVoice(voice, prefix, text, priority, listener);
            }
        });
    }

    private int send(SpeechCallback callback, RemoteSpeech speech) {
        final int speechId;
        synchronized (pendingCallbacks) {
            speechId = ++lastSpeechId;
            if (callback != null) {
                pendingCallbacks.put(speechId, callback);
            }
        }
        IAudioService current = service;
        if (current != null) {
            try {
                speech.send(current, callback == null ? null : new IResultListener.ListenerStub() {
                    @Override
                    public void onResult(int result) throws RemoteException {
                        finish(speechId, result);
                    }
                });
                return speechId;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish(speechId, RESULT_NO_SERVICE);
        return speechId;
    }

    /**
     * Runs the utterance's callback once, on the main thread, after the speak call has returned.
     */
    private void finish(final int speechId, final int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechCallback callback;
                synchronized (pendingCallbacks) {
                    callback = pendingCallbacks.remove(speechId);
                }
                if (callback != null) {
                    callback.onSpeakResult(speechId, result);
                }
            }
        });
    }
}
