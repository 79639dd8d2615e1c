/*
 * Starts a stored Intent through a short-lived invisible activity. launch keeps the Intent in a
 * static field and then brings this activity up in one of two ways. It starts it directly as a new
 * task, or, on Android 10 and later with an accessibility service enabled, asks a service in
 * another package to start it from an intent URI string. onCreate starts the stored Intent once,
 * clears it and finishes.
 */
package com.elvator.recorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.elvator.common.CommonUtils;

/**
 * 透明的中转界面，用于启动暂存的 Intent
 */
public class LaunchHelper extends Activity {
    /**
     * Static, so it holds one Intent at a time; a second launch before onCreate runs replaces the
     * first.
     */
    private static Intent pendingIntent;

    public static void launch(Context context, Intent intent) {
        LaunchHelper.pendingIntent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                CommonUtils.isAccessibilityServiceEnabled(context)) {
            Intent callAppService = new Intent();
            callAppService.setComponent(new ComponentName("com.elvator.phoneapp.kc",
                    "com.elvator.phoneapp.SpeakServiceForApp"));
            callAppService.putExtra("ExtraCommand", "VoiceShortCut");
            // The URI joins a string resource, this app's package name, "#" and this class's name.
            String intentUri = context.getString(R.string.recorder) + context.getPackageName() + "#" + LaunchHelper.class.getName();
            callAppService.putExtra("launchActivity", intentUri);
            context.startService(callAppService);
        } else {
            Intent intent1 = new Intent(context, LaunchHelper.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable( 0x00000000 ));
        getWindow().setDimAmount(0.f);

        // Because the field is taken and cleared, a later onCreate without a new launch starts
        // nothing.
        Intent intent = pendingIntent;
        if (intent != null) {
            pendingIntent = null;
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
