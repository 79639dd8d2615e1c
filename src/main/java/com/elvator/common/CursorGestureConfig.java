/*
 * Lazily created singleton holding which gesture action codes count as back, cursor-forward and
 * cursor-backward. loadFromSettings reads a JSON string from the remote service through
 * SpeakServiceClient and may replace the three lists. The is*Gesture checks then test an action
 * against those lists, falling back to one fixed code each while a list is null. The toast flag
 * gates showToast.
 */
package com.elvator.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class CursorGestureConfig {
    private static CursorGestureConfig instance;
    
    private boolean toastEnabled = false;
    
    private int currentMode = 0;
    
    private List<Integer> backGestures;
    private List<Integer> cursorForwardGestures;
    private List<Integer> cursorBackwardGestures;
    
    private CursorGestureConfig() {}
    
    public static CursorGestureConfig getInstance() {
        if (instance == null) {
            instance = new CursorGestureConfig();
        }
        return instance;
    }
    
    public static boolean hasInstance() {
        return instance != null;
    }
    
    /**
     * Returns false while no instance exists, without creating one.
     */
    public static boolean isToastEnabled() {
        return instance != null && instance.toastEnabled;
    }
    
    public void setToastEnabled(boolean enabled) {
        this.toastEnabled = enabled;
    }
    
    public void loadFromSettings() {
        String json = SpeakServiceClient.getInstance().getRemoteString("CursorMovementMode", null);
        // A null or empty string, which is what comes back when no service is connected, leaves
        // the mode and all lists unchanged.
        if (!TextUtils.isEmpty(json)) {
            JSONObject obj = JSON.parseObject(json);
            int mode = obj.getIntValue("currentCursorMovementMode");
            // Lists are replaced only when the stored mode differs from the current one. For
            // example, a stored mode of 0 matches the initial currentMode, so no lists load and
            // the defaults stay in force; reading the same nonzero mode twice keeps the lists from
            // the first read.
            if (mode != currentMode) {
                currentMode = mode;
                backGestures = JSON.parseArray(obj.getString("backGestures"), Integer.class);
                cursorForwardGestures = JSON.parseArray(obj.getString("cursorForwardGestures"), Integer.class);
                cursorBackwardGestures = JSON.parseArray(obj.getString("cursorBackwardGestures"), Integer.class);
            }
        }
    }
    
    public static void showToast(Context context, String message) {
        if (isToastEnabled()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    public int getCurrentMode() {
        return currentMode;
    }
    
    public boolean isForwardGesture(int action) {
        if (cursorForwardGestures == null) {
            return action == 2;
        }
        return cursorForwardGestures.contains(action);
    }
    
    public boolean isBackGesture(int action) {
        if (backGestures == null) {
            return action == 3;
        }
        return backGestures.contains(action);
    }
    
    public boolean isBackwardGesture(int action) {
        if (cursorBackwardGestures == null) {
            return action == 1;
        }
        return cursorBackwardGestures.contains(action);
    }
}
