/*
 * Handles the server reply of an account check run through AsyncPostDialog. The reply JSON is
 * parsed into ApiResponse and its code is returned. On success the owner's pending first password
 * entry is cleared and the set-password prompt opens; on failure the refresh handler receives
 * Boolean.FALSE and the account prompt is spoken with forced TTS.
 */
package com.elvator.financial;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.push.ApiResponse;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

class AccountCheckTask implements AsyncPostDialog.IAsyncPostTask {
    private final CommonListActivity activity;
    private final CommonListFragment.RefreshRequestHandler handler;
    private final SecurePasswordManager owner;

    AccountCheckTask(SecurePasswordManager owner, CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
        this.owner = owner;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public int handleResponse(String response) throws Exception {
        return JSON.parseObject(response, ApiResponse.class).getCode();
    }

    @Override
    public boolean onSuccess() {
        // Cleared first so the set-password prompt starts with no earlier entry left over.
        owner.firstInput = null;
        owner.promptSetPassword(activity, handler);
        return false;
    }

    @Override
    public boolean onFail() {
        handler.onRefreshRequest(Boolean.FALSE);
        Fusion.syncForceTTS(activity.getString(R.string.point_out_account_p));
        return true;
    }
}
