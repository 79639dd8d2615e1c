/*
 * Receives the broadcast sent back by addShortcut's pin request and speaks the send-to-desktop
 * success message through forced text-to-speech.
 */
package com.elvator.toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvator.support.Fusion;
import com.elvator.toolbox.kc.R;

public class ShortCutReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Fusion.syncForceTTS(context.getString(R.string.send_to_desktop_success));
	}
	
}
