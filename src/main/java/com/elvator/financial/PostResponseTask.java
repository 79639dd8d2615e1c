/*
 * Handles the server reply for SettingsFragment. It parses the JSON result into an ApiResponse and
 * returns its code as the status. On failure it speaks an account prompt, and on success it asks
 * the owner for a new password.
 */
package com.elvator.financial;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.push.ApiResponse;

class PostResponseTask implements AsyncPostDialog.IAsyncPostTask {
    final SettingsFragment owner;

    PostResponseTask(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public int handleResponse(String result) throws Exception {
        // 转换json,获取回复内容
        ApiResponse response = JSON.parseObject(result, ApiResponse.class);

        return response.getCode();
    }

    @Override
    public boolean onFail() {
        Fusion.syncForceTTS(owner.mActivity.getString(R.string.point_out_account_p));
        return true;
    }

    @Override
    public boolean onSuccess() {
        owner.promptNewPassword();
        return false;
    }
}
