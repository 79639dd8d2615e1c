/*
 * Wraps a SharedPreferences store holding remember flags and an MD5 digest of a secure password.
 * It also runs the dialog flows that set a new password and that verify the device account before
 * a reset. promptSetPassword and confirmNewPassword share firstInput to run a two-entry
 * set-and-confirm prompt. verifyAccount checks the stored account name against the first system
 * account of a fixed type, asks for that account's password, and on a match restarts the set flow.
 * Outcomes are reported through RefreshRequestHandler, and every write uses a synchronous commit.
 */
package com.elvator.financial;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonUtils;
import com.elvator.financial.secure.PasswordDialogHelper;
import com.elvator.support.Fusion;
import com.elvator.support.Md5;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class SecurePasswordManager {
    /**
     * Holds the first entry of the set-password flow; null means the next dialog result is the
     * first entry.
     */
    String firstInput;

    private final SharedPreferences prefs;

    public SecurePasswordManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void setRememberTarget(boolean remember) {
        prefs.edit().putBoolean("remember_target", remember).commit();
    }

    public boolean isRememberCateProject() {
        return prefs.getBoolean("remember_cate_project", false);
    }

    public boolean isRememberTarget() {
        return prefs.getBoolean("remember_target", false);
    }

    public void clearSecurePassword() {
        prefs.edit().remove("secure_pwd").commit();
    }

    public boolean isRememberAccount() {
        // Unlike the other remember flags, this one defaults to true.
        return prefs.getBoolean("remember_account", true);
    }

    public void setRememberAccount(boolean remember) {
        prefs.edit().putBoolean("remember_account", remember).commit();
    }

    public void setRememberCateProject(boolean remember) {
        prefs.edit().putBoolean("remember_cate_project", remember).commit();
    }

    public void savePassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only the Md5 digest is stored, and checkPassword compares digests rather than raw text.
        editor.putString("secure_pwd", Md5.md5(password));
        editor.commit();
    }

    public boolean hasSecurePassword() {
        return prefs.contains("secure_pwd");
    }

    public boolean checkPassword(String password) {
        String pwd = prefs.getString("secure_pwd", null);
        // With no stored value, or an empty one, any input is accepted.
        if (TextUtils.isEmpty(pwd)) {
            return true;
        }
        return TextUtils.equals(Md5.md5(password), pwd);
    }

    final void promptSetPassword(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        // The prompt depends on firstInput: when it is empty the user is asked for a new password,
        // otherwise to confirm it.
        confirmNewPassword(activity, refreshRequestHandler, activity.getString(TextUtils.isEmpty(firstInput) ? R.string.please_set_a_new_fo : R.string.please_confirm_new));
    }

    private void confirmNewPassword(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler, String message) {
        Fusion.syncTTS(message);

        PasswordDialogHelper.showPasswordDialogOnDismiss(activity, value -> {
            // Trace: entering "abc" first stores it and re-prompts for confirmation. A second
            // "abc" saves the digest and reports true. A second "abd" clears firstInput and shows
            // the mismatch message, and the next entry is then treated as a first entry.
            if (firstInput == null) {
                firstInput = value;
                promptSetPassword(activity, refreshRequestHandler);
            } else {
                if (TextUtils.equals(firstInput, value)) {
                    savePassword(value);
                    refreshRequestHandler.onRefreshRequest(true);
                } else {
                    firstInput = null;
                    confirmNewPassword(activity, refreshRequestHandler, activity.getString(R.string.the_passwords_you_e));
                }
            }
        }, true);
    }

    public void saveAccount(String account, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("secure_dmaccount", account);
        // Writes under the same digest key as savePassword, so this replaces any password set
        // through the two-step flow.
        editor.putString("secure_pwd", Md5.md5(password));
        editor.commit();
    }

    public void verifyAccount(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        String account = prefs.getString("secure_dmaccount", null);
        AccountManager accountManager = AccountManager.get(activity);
        // Only accounts[0] is compared, so with several accounts of this type the others are
        // ignored.
        Account[] accounts = accountManager.getAccountsByType("com.elvator.dmaccount");
        if (accounts != null && accounts.length > 0) {
            // The stored account name must equal the signed-in system account; otherwise a message
            // is spoken and false is reported.
            if (TextUtils.equals(account, accounts[0].name)) {
                InputDialog dialog = new InputDialog(activity, activity.getString(R.string.please_enter_the_ac));
                dialog.setValidator(new Validator() {
                    @Override
                    public String getLimitString() {
                        return activity.getString(R.string.password_must_be_at);
                    }

                    @Override
                    public String isValid(String input) {
                        // An empty input or one shorter than 6 characters returns an error
                        // message, and null means the input is accepted.
                        if (Fusion.isEmpty(input)) {
                            return activity.getString(R.string.input_cannot_be_emp);
                        } else if (input.length() < 6) {
                            return activity.getString(R.string.password_is_at_leas);
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public int getMaxLength() {
                        return -1;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                });
                dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                dialog.setInputNumberFirst(true);
                dialog.setOnResultListener(res -> {
                    if (res) {
                        String password = dialog.getInput();
                        String oldPassword = accountManager.getPassword(accounts[0]);
                        // If AccountManager holds no password for the account, the check goes to
                        // the server; otherwise the stored value is compared with the MD5 of the
                        // input, ignoring letter case.
                        if (TextUtils.isEmpty(oldPassword)) {
                            AsyncPostDialog postDialog = new AsyncPostDialog(activity, null, activity.getString(R.string.validation));
                            postDialog.setHeader("app", "dmcloud");
                            postDialog.setHeader("loginname", account);
                            postDialog.setHeader("password", (Md5.md5(password)).toLowerCase());
                            postDialog.setHeader("device", CommonUtils.getDeviceInfo());
                            postDialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
                            // secret_key is computed from getHeaders() at this moment, so it has
                            // to be set after the other headers to cover them.
                            postDialog.setHeader("secret_key", SecretUtil.getSecrectKey(activity, postDialog.getHeaders()));
                            // The server base comes from a system property with a built-in
                            // default, and AccountCheckTask handles the response.
                            postDialog.request(System.getProperty("elvator.cloud.server", "https://203.0.113.5:8080") + "/mcloud/api/auth/login.do", new AccountCheckTask(this, activity, refreshRequestHandler));
                        } else {
                            if (oldPassword.equalsIgnoreCase(Md5.md5(password))) {
                                // firstInput is reset so the set flow starts again at the first
                                // entry.
                                firstInput = null;
                                promptSetPassword(activity, refreshRequestHandler);
                            } else {
                                Fusion.syncForceTTS(activity.getString(R.string.point_out_account_p));
                                refreshRequestHandler.onRefreshRequest(false);
                            }
                        }
                    } else {
                        refreshRequestHandler.onRefreshRequest(false);
                    }
                });
                dialog.show();
            } else {
                Fusion.syncForceTTS(activity.getString(R.string.the_currently_logge) + account + activity.getString(R.string.try_again_later));
                refreshRequestHandler.onRefreshRequest(false);
            }
        } else {
            // With no system account of this type, the user is offered sign-in. The handler
            // receives false either way, even when a login is started.
            ConfirmDialog.open(activity, activity.getString(R.string.please_log_in) + account + activity.getString(R.string.after_you_point_out), activity.getString(R.string.sign_in_and_identif),
                    res -> {
                        if (res) {
                            NewDAuth.getInstance().loginCloud(activity, activity.getPackageName(), new DefaultAuthTask(this));
                        }
                        refreshRequestHandler.onRefreshRequest(false);
                    });
        }
    }
}
