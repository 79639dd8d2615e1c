/*
 * Completes an identity check for SettingsFragment: runAfter reports status 200 whatever the
 * result string holds, so postTask then asks the owner for a new password, and on any other status
 * it speaks a non-empty status message.
 */
package com.elvator.financial;

import android.content.Context;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;

class AuthResultTask implements IDAuthTask {
    final SettingsFragment owner;

    AuthResultTask(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public int runAfter(Context context, AsyncTaskDialog task, String result) {
        return 200;
    }

    @Override
    public void postTask(Context context, int nStatus, String statusMsg) {
        if (200 == nStatus) {
            owner.promptNewPassword();
        } else {
            if (!Fusion.isEmpty(statusMsg)) {
                Fusion.syncForceTTS(statusMsg);
            }
        }
    }
}
