/*
 * Keeps one process-wide call state, updated from PHONE_STATE broadcasts or from a direct
 * TelephonyManager query, so that other code can ask isOffHook(). Both update paths do nothing
 * when call recording is unsupported, which leaves the initial value 0 (idle) in place.
 */
package com.elvator.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.elvator.common.CommonUtils;

/**
 * Tracks the phone call state. The state is only updated on supported device
 * models.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static int callState;// 0 represents not in call, 2 represents in call

    public static boolean isOffHook() {
        return callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CommonUtils.isCallRecordSupported()) {
            return;
        }

        String action = intent.getAction();
        if (action.equals("android.intent.action.PHONE_STATE")) {
            // Any state other than off-hook, including ringing, is stored as idle.
            String state = intent.getExtras().getString("state");
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else {
                callState = TelephonyManager.CALL_STATE_IDLE;
            }
        }
    }

    /**
     * Reads the current state from the system. Unlike onReceive, this can store the ringing state,
     * which isOffHook() treats as not in a call.
     */
    public static void updateCallState(Context context) {
        if (!CommonUtils.isCallRecordSupported()) {
            return;
        }

        TelephonyManager tp = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        callState = tp.getCallState();
    }
}
