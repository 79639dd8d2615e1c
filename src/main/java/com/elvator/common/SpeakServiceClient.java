/*
 * Singleton client for a remote speech and audio service reached through the IAudioService AIDL
 * interface. Speaking goes through SpeechManager, which is given the service in connectRemote and
 * returns it from getService; the settings getters and setters call that service directly and fall
 * back to the caller's default, or do nothing, when it is null or a RemoteException occurs.
 * connectRemote also registers speakCallback, so each settings change the service reports calls
 * reloadSettings to refresh the prompt flags and CursorGestureConfig and notify the stop listener.
 * Most speak methods prefix the text with the package tag from DMApkIds; the intent-based methods
 * reach the service without any binding.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityManager;

import com.elvator.common.tts.MainVoiceScene;

import java.lang.reflect.Method;

import speak.service.aidl.IAudioService;
import speak.service.aidl.IResultListener;
import speak.service.aidl.SpeechServiceStub;

public class SpeakServiceClient {
    private static SpeakServiceClient instance;

    /**
     * Created once per process; onSettingsChanged goes through getInstance, so it refreshes the
     * singleton rather than any particular object.
     */
    private static final SpeechServiceStub speakCallback = new SpeechServiceStub.ServiceStub() {
        @Override
        public void onSettingsChanged() throws RemoteException {
            SpeakServiceClient.getInstance().reloadSettings();
        }
    };

    /**
     * Both are created in init, or lazily by the isAccessibilityEnabled methods when still null.
     */
    private AccessibilityManager accessibilityManager = null;
    private TouchExplorationChecker touchExplorationChecker = null;
    private OnStopListener stopListener = null;
    /**
     * Only stored by setSpeedAndPitch and read by the getters; both are 0 until set.
     */
    private int speed;
    private int pitch;
    private final SpeechManager speechManager = new SpeechManager();
    /**
     * These start at the same defaults loadPromptSettings passes to getRemoteBool, which is what
     * it gets back when no service is connected.
     */
    private boolean serialNumberPromptEnabled = false;
    private boolean serialNumberPromptAtFirst = true;

    public static SpeakServiceClient getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new SpeakServiceClient();
        return instance;
    }
    /**
     * Explicit intent for the speech service's action and package, shared by the intent-based
     * methods; Android rejects implicit intents for starting services from API 21, so the package
     * must stay set.
     */
    public static Intent createServiceIntent() {
        Intent intent = new Intent();
        intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
        intent.setPackage("com.elvator.phoneapp.kc");
        return intent;
    }
    protected SpeakServiceClient() {
    }

    /**
     * Without a connected service both flags come back as the defaults passed here, false and
     * true.
     */
    private void loadPromptSettings() {
        getRemoteBool("EffectPromptOn", true);
        serialNumberPromptEnabled = getRemoteBool("SerialNumberPromptEnabled", false);
        serialNumberPromptAtFirst = getRemoteBool("SerialNumberPromptAtFirst", true);
    }

    /**
     * Optional: without it, the accessibility checks build these objects on first use from a
     * context.
     */
    public void init(Context context) {
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        touchExplorationChecker = new TouchExplorationChecker(accessibilityManager);
    }

    /**
     * True only when accessibility is on and touch exploration is also on; for example,
     * accessibility on with touch exploration off gives false. A null context with no prior init
     * also gives false.
     */
    public boolean isAccessibilityEnabled(Context context) {
        if (context != null && accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        if (touchExplorationChecker == null && accessibilityManager != null) {
            touchExplorationChecker = new TouchExplorationChecker(accessibilityManager);
        }
        return accessibilityManager != null && touchExplorationChecker != null
                && accessibilityManager.isEnabled() && touchExplorationChecker.isTouchExplorationEnabled();
    }

    /**
     * Passes the text through unchanged, without the package tag; speakWithStringCallback,
     * speakTwoCallback, speakIntCallback, speakById and speakFullCallback do the same.
     */
    public int enqueueSpeech(String engine, String text, int priority, SpeechCallback callback) {
        return speechManager.enqueueSpeech(engine, text, priority, callback);
    }

    /**
     * Callers in this class treat a null result as not connected.
     */
    public IAudioService getRemoteService() {
        return speechManager.getService();
    }

    /**
     * Empty string, not null, when no service is connected or the call fails.
     */
    public String getRemoteVersion() {
        String remoteVersion = "";
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                remoteVersion = service.getVersionInfo(1);
            } catch (RemoteException e) {
                e.printStackTrace();
                remoteVersion = "";
            }
        }
        
        return remoteVersion;
    }

    public int getPitch() {
        return pitch;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Just returns getRemoteService, so the result can still be null.
     */
    public IAudioService getRemoteServiceSafe() {
        return getRemoteService();
    }

    /**
     * Same check as isAccessibilityEnabled, but uses the stored CommonUtils.appContext for lazy
     * setup.
     */
    public boolean isAccessibilityEnabledNow() {
        final Context context = CommonUtils.appContext;
        if (context != null && accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        if (touchExplorationChecker == null && accessibilityManager != null) {
            touchExplorationChecker = new TouchExplorationChecker(accessibilityManager);
        }
        return accessibilityManager != null && touchExplorationChecker != null
                && accessibilityManager.isEnabled() && touchExplorationChecker.isTouchExplorationEnabled();
    }

    /**
     * Runs on every connectRemote with a service and on each settings-change notification; the
     * stop listener is told last, after the prompt flags and gesture config are refreshed.
     */
    public void reloadSettings() {
        loadPromptSettings();
        CursorGestureConfig.getInstance().loadFromSettings();
        if (stopListener != null) {
            stopListener.onStop();
        }
    }

    /**
     * Same as speakIdCallback with priority 0 and no callback; like the other tagged methods, it
     * prepends DMApkIds.getCurrentPackage() to the text.
     */
    public int speak(String text) {
        return speakIdCallback(0, text, null);
    }

    public void attachContext(Context context) {
        speechManager.attachContext(context);
    }

    public void setSpeedAndPitch(int speed, int pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    /**
     * Tags the text and uses SpeechManager.speakWithCallbackId; speakNow calls it with priority 0
     * and no callback.
     */
    public int speakWithCallbackId(int priority, String text, SpeechCallback callback) {
        return speechManager.speakWithCallbackId(priority, DMApkIds.getCurrentPackage() + text, callback);
    }

    /**
     * Asks the service to run its removeUserKeyIfExpired command by starting it with an intent; a
     * null context does nothing.
     */
    public void removeExpiredUserKey(Context context) {
        if (context != null) {
            Intent intent = createServiceIntent();
            intent.putExtra("ExtraCommand", "removeUserKeyIfExpired");
            context.startService(intent);
        }
    }

    /**
     * The evaluation flag is set to true first, so it stays true when service is null or getBool
     * fails. The package tag is built once, while DMApkIds.currentPackage is null; for example, an
     * apk id of 7 yields "[dm7]". A failed registerCallback is only logged, and reloadSettings
     * still runs whenever a service was passed.
     */
    public void connectRemote(IAudioService service, Context context, ServiceConnection serviceConnection) {
        speechManager.connectRemote(service, context, serviceConnection);
        TouchFormActivity.mStaticIsEvaluation = true;
        if (context != null) {
            if (DMApkIds.currentPackage == null) {
                DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
                DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
            }
        }
        if (service != null) {
            try {
                TouchFormActivity.mStaticIsEvaluation = service.getBool("PhoneAppIsEvaluation", true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                service.registerCallback(speakCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            reloadSettings();
        }
    }

    public int speakWithStringCallback(String prefix, String text, int priority, SpeechCallback callback) {
        return speechManager.speakWithStringCallback(prefix, text, priority, callback);
    }

    /**
     * Does nothing when not connected; a RemoteException is only logged. setRemoteInt,
     * setRemoteBool and setRemoteIntParam behave the same.
     */
    public void setRemoteString(String key, String value) {
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                service.setString(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int speakNow(String text) {
        return speakWithCallbackId(0, text, null);
    }

    public int speakIdCallback(int priority, String text, SpeechCallback callback) {
        return speechManager.speakIdCallback(priority, DMApkIds.getCurrentPackage() + text, callback);
    }

    /**
     * Goes through SpeechManager, unlike setRemoteIntParam, which calls the service directly.
     */
    public void setIntParameter(int parameter, int value) {
        speechManager.setIntParameter(parameter, value);
    }

    public boolean isSerialNumberPromptEnabled() {
        return serialNumberPromptEnabled;
    }

    /**
     * onDone runs only when the speech result reports error code 0; on any other code it is
     * skipped, and a null onDone is allowed.
     */
    public int speakThenRun(String text, final Runnable onDone) {
        return speechManager.speakIdWithCallback(0, DMApkIds.getCurrentPackage() + text, new SpeechCallback() {
            @Override
            public void onSpeakResult(int speechId, int errorCode) {
                if (errorCode != 0) {
                    return;
                }
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    public void setRemoteInt(String key, int value) {
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                service.setInt(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs no binding. On Android 8 (O) and later the intent is sent as a broadcast, since that
     * version restricts starting services from the background; earlier versions start the service
     * with it. The tag is computed here too when still unset.
     */
    public void speakBroadcast(Context context, String text) {
        if (context != null) {
            if (DMApkIds.currentPackage == null) {
                DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
                DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
            }
            Intent intent = createServiceIntent();
            intent.putExtra("speakNowToEnd", DMApkIds.getCurrentPackage() + text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.sendBroadcast(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public void speakById(int resourceId, String text) {
        speechManager.speakById(resourceId, text);
    }

    public int speakFullCallback(String engine, String prefix, String text, int priority, SpeechCallback callback) {
        return speechManager.speakFullCallback(engine, prefix, text, priority, callback);
    }

    public int speakTwoCallback(String prefix, String text, int priority, SpeechCallback callback) {
        return speechManager.speakWithStringCallback(prefix, text, priority, callback);
    }

    public int speakIntCallback(String text, int priority, SpeechCallback callback) {
        return speechManager.speakIdCallback(priority, text, callback);
    }

    public int speakOnce(String text) {
        return speakIdWithCallback(0, text, null);
    }

    /**
     * Speaks the tagged text in the given MainVoiceScene; speakSceneCallback is the same with a
     * callback.
     */
    public int speakScene(MainVoiceScene scene, String text) {
        return speechManager.speakScene(scene, DMApkIds.getCurrentPackage() + text, null);
    }

    public void setRemoteIntParam(String param, int value) {
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                service.setIntParam(param, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int speakSceneCallback(MainVoiceScene scene, String text, SpeechCallback callback) {
        return speechManager.speakScene(scene, DMApkIds.getCurrentPackage() + text, callback);
    }

    public int speakIdWithCallback(int priority, String text, SpeechCallback callback) {
        return speechManager.speakIdWithCallback(priority, DMApkIds.getCurrentPackage() + text, callback);
    }

    /**
     * Checks SpeechManager.isServiceReady rather than null; when not ready, it hands off to
     * onServiceUnavailable and makes no remote call.
     */
    public void playEffect(Util2.EffectType effectType, boolean useAccessibilityVoice) {
        if (speechManager.isServiceReady()) {
            IAudioService remoteService = getRemoteServiceSafe();
            try {
                remoteService.playEffect(effectType.value, useAccessibilityVoice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            speechManager.onServiceUnavailable();
        }
    }

    public void setRemoteBool(String key, boolean value) {
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                service.setBool(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default is passed to the service as well, and is also returned when no service is
     * connected or the call throws; getRemoteInt, getRemoteBool and getRemoteStringPlain follow
     * the same pattern.
     */
    public String getRemoteString(String key, String defaultValue) {
        IAudioService service = getRemoteServiceSafe();
        String value = defaultValue;
        if (service != null) {
            try {
                value = service.getString(key, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Same readiness check and fallback as playEffect.
     */
    public void vibrate(Util2.VibrateType vibrateType, boolean appendEffect) {
        if (speechManager.isServiceReady()) {
            IAudioService remoteService = getRemoteServiceSafe();
            try {
                remoteService.vibrate(vibrateType.value, appendEffect);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            speechManager.onServiceUnavailable();
        }
    }

    public boolean isSerialNumberPromptAtFirst() {
        return serialNumberPromptAtFirst;
    }

    /**
     * Returns the service's immediate string answer and forwards any later int results to
     * callback; returns null when no service is connected or on RemoteException. A null callback
     * is accepted and its results are dropped.
     */
    public String getRemoteStringWithListener(String key, final IntCallback callback) {
        IAudioService service = getRemoteServiceSafe();
        if (service != null) {
            try {
                return service.getStringWithListener(key, new IResultListener.ListenerStub() {
                    @Override
                    public void onResult(int i) throws RemoteException {
                        if (callback != null) {
                            callback.onResult(i);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Overload of playEffect that also passes volume and pitch to the service.
     */
    public void playEffectWithPitch(Util2.EffectType effectType, float volume, float pitch, boolean useAccessibilityVoice) {
        if (speechManager.isServiceReady()) {
            IAudioService remoteService = getRemoteServiceSafe();
            try {
                remoteService.playEffect(effectType.value, volume, pitch, useAccessibilityVoice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            speechManager.onServiceUnavailable();
        }
    }

    /**
     * Same as speakThenRun but through speakIdCallback.
     */
    public int speakThenRunAsync(String text, final Runnable onDone) {
        return speechManager.speakIdCallback(0, DMApkIds.getCurrentPackage() + text, new SpeechCallback() {
            @Override
            public void onSpeakResult(int id, int errorCode) {
                if (errorCode != 0) {
                    return;
                }
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Like speakBroadcast but with the speakNow extra.
     */
    public void speakWithIntent(Context context, String text) {
        if (context != null) {
            Intent intent = createServiceIntent();
            if (DMApkIds.currentPackage == null) {
                DMApkIds.currentApkId = DMApkIds.getApkId(context.getPackageName());
                DMApkIds.currentPackage = "[dm" + DMApkIds.currentApkId + "]";
            }
            intent.putExtra("speakNow", DMApkIds.getCurrentPackage() + text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.sendBroadcast(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Catches any Exception, not just RemoteException, so failures from stop are only logged.
     */
    public void stopSpeaking() {
        try {
            IAudioService service = getRemoteServiceSafe();
            if (service != null) {
                service.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRemoteInt(String key, int defaultValue) {
        IAudioService service = getRemoteServiceSafe();
        int value = defaultValue;
        if (service != null) {
            try {
                value = service.getInt(key, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                value = defaultValue;
            }
        }
        return value;
    }

    public boolean getRemoteBool(String key, boolean defaultValue) {
        IAudioService service = getRemoteServiceSafe();
        boolean value = defaultValue;
        if (service != null) {
            try {
                value = service.getBool(key, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                value = defaultValue;
            }
        }
        return value;
    }

    public String getRemoteStringPlain(String key, String defaultValue) {
        IAudioService service = getRemoteServiceSafe();
        String value = defaultValue;
        if (service != null) {
            try {
                value = service.getStringPlain(key, defaultValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Returns the int the service gives for the registration, or -1 when not connected or on
     * RemoteException; the two register methods below do the same.
     */
    public int registerIntCallback(int command, final IntCallback callback) {
        IAudioService remoteService = getRemoteServiceSafe();
        if (remoteService != null) {
            try {
                return remoteService.registerIntListener(command, new IResultListener.ListenerStub() {
                    @Override
                    public void onResult(int i) throws RemoteException {
                        if (callback != null) {
                            callback.onResult(i);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int registerTwoStringCallback(String command, String arg, final IntCallback callback) {
        IAudioService remoteService = getRemoteServiceSafe();
        if (remoteService != null) {
            try {
                return remoteService.registerTwoStringListener(command, arg, new IResultListener.ListenerStub() {
                    @Override
                    public void onResult(int i) throws RemoteException {
                        if (callback != null) {
                            callback.onResult(i);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int registerStringCallback(String command, final IntCallback callback) {
        IAudioService remoteService = getRemoteServiceSafe();
        if (remoteService != null) {
            try {
                return remoteService.registerStringListener(command, new IResultListener.ListenerStub() {
                    @Override
                    public void onResult(int i) throws RemoteException {
                        if (callback != null) {
                            callback.onResult(i);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns false without binding unless both this app's package and the service package pass
     * CommonUtils.isSignedByKey. Flag 1 is Context.BIND_AUTO_CREATE. This only starts the bind;
     * connectRemote is not called here.
     */
    public static boolean bindSpeakService(Context context, ServiceConnection serviceConnection) {
        if (!CommonUtils.isSignedByKey(context, context.getPackageName()) || !CommonUtils.isSignedByKey(context, "com.elvator.phoneapp.kc")) {
            return false;
        }
        Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
        intent.setPackage("com.elvator.phoneapp.kc");
        return context.bindService(intent, serviceConnection, 1);
    }
    
    /**
     * Told at the end of each reloadSettings when one is set.
     */
    public interface OnStopListener {
        void onStop();
    }

    public static class TouchExplorationChecker {
        /**
         * Looked up once when the class loads; null if the method is not found.
         */
        private static final Method touchExplorationMethod = ReflectUtil.findMethod(AccessibilityManager.class, "isTouchExplorationEnabled");

        private final AccessibilityManager manager;

        public TouchExplorationChecker(AccessibilityManager manager) {
            this.manager = manager;
        }

        public boolean isTouchExplorationEnabled() {
            // A missing method or failed call yields the false fallback, so this reports false
            // instead of throwing.
            return (Boolean) ReflectUtil.invokeSafely(manager, false, touchExplorationMethod);
        }
    }

}
