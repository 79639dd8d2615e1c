/*
 * Implements IDAuthTask without doing any work: postTask ignores its arguments and runAfter
 * returns 200 on every call, whatever the token.
 */
package com.elvator.financial;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;

class DefaultAuthTask implements IDAuthTask {
    DefaultAuthTask(SecurePasswordManager ignore) {    }

    @Override
    public void postTask(Context context, int authType, String token) {

    }

    @Override
    public int runAfter(Context context, AsyncTaskDialog dialog, String token) {
        return 200;
    }
}
