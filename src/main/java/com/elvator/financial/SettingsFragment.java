/*
 * Builds the settings menu and its sub-screens, changing stored options through DatabaseManager
 * and SecurePasswordManager and announcing each result by speech. The on/off items read back the
 * new state, speak it and call refreshFragment so that the annotations show the current value.
 * Password protection runs as a state machine spread over callbacks: checkAccountLogin or the
 * modify item resets pendingPassword and sets isSettingPassword, identity is checked against the
 * account or the old password, and then promptNewPassword and verifyAndSavePassword ask for a new
 * password twice and save it only when both entries match. Cloud sync, and first-time protection
 * when no account exists, start a cloud login.
 */
package com.elvator.financial;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.DateOrderType;
import com.elvator.financial.secure.PasswordDialogHelper;
import com.elvator.financial.syncv1.Syncv1Activity;
import com.elvator.support.Fusion;
import com.elvator.support.Md5;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.net.HttpURLConnection;
import java.util.List;

public class SettingsFragment extends CommonListFragment {
    /**
     * True during the modify flow and false during first-time setup; it picks the prompt texts and
     * decides whether a confirmed password goes to savePassword or saveAccount.
     */
    private boolean isSettingPassword = false;
    /**
     * Holds the first entry of a new password until it is confirmed; null or empty means the next
     * dialog entry is treated as the first.
     */
    private String pendingPassword;
    private final SecurePasswordManager settingsStore;

    public SettingsFragment(CommonListActivity activity) {
        super(activity);
        // The cast requires the host activity to be a MainActivity, and this fragment then works
        // on that activity's password manager instance.
        settingsStore = ((MainActivity) activity).passwordManager;
    }

    private void enterSyncFragment() {
        // After login, runAfter does no extra work and reports HTTP_OK; postTask opens the sync
        // activity only on status 200 and otherwise speaks the message when one is given.
        NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new IDAuthTask() {
            @Override
            public int runAfter(Context context, AsyncTaskDialog dlg, String extInfo) {
                return HttpURLConnection.HTTP_OK;
            }

            @Override
            public void postTask(Context context, int statuCode, String msg) {
                if (statuCode == 200) {
                    context.startActivity(new Intent(context, Syncv1Activity.class));
                } else if (!Fusion.isEmpty(msg)) {
                    Fusion.syncForceTTS(msg);
                }
            }
        });
    }

    @Override
    public void fillListView(List<CommonItem> dataList) {
        dataList.add(new MenuItem(R.id.cloud_sync, mActivity.getString(R.string.cloud_sync)));

        dataList.add(new MenuItem(R.id.clock_linkage, mActivity.getString(R.string.clock_linkage),
                mActivity.getString(DatabaseManager.getInstance().isCountdownSyncEnabled() ? R.string.open : R.string.close)));
        String cmdAnno = mActivity.getString(R.string.open);
        // Mode 1 shows the close label and mode 2 the ask label; any other value, including 0,
        // keeps the default open label, matching the ids used by the stop-mode submenu.
        switch (DatabaseManager.getInstance().getSyncStopMode()) {
            case 1:
                cmdAnno = mActivity.getString(R.string.close);
                break;
            case 2:
                cmdAnno = mActivity.getString(R.string.ask);
                break;
        }
        dataList.add(new MenuItem(R.id.sync_stop_mode, mActivity.getString(R.string.manual_end_countdow), cmdAnno));

        dataList.add(new MenuItem(R.id.category_management, mActivity.getString(R.string.category_management)));
        dataList.add(new MenuItem(R.id.object_management, mActivity.getString(R.string.object_management)));
        dataList.add(new MenuItem(R.id.preference_memory_s, mActivity.getString(R.string.preference_memory_s)));
        cmdAnno = mActivity.getString(DatabaseManager.getInstance().isBillFoldingEnabled() ? R.string.open : R.string.close);
        dataList.add(new MenuItem(R.id.bill_folding, mActivity.getString(R.string.bill_folding), cmdAnno));
        cmdAnno = DatabaseManager.getInstance().getDateOrder().getLabel(mActivity);
        dataList.add(new MenuItem(R.id.date_order, mActivity.getString(R.string.list_sort_by), cmdAnno));
        dataList.add(new MenuItem(R.id.password_protection, mActivity.getString(R.string.password_protection_2)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.settings_interface);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        switch (item.cmdStrId) {
            case R.id.clock_linkage:
                // toggleCountdownSync returns the new state, which drives both the spoken result
                // and whether default settlement categories are initialised.
                boolean countdownOn = DatabaseManager.getInstance().toggleCountdownSync();
                Fusion.syncTTS(mActivity.getString(countdownOn ? R.string.opened : R.string.closed));
                refreshFragment();
                if (countdownOn) {
                    // Runs only when enabling. If the callback reports true, the user is asked to
                    // confirm, and a confirmation opens the settlement category list.
                    DatabaseManager.getInstance().initDefaultSettlementCates(value -> {
                        if ((Boolean) value) {
                            ConfirmDialog.open(mActivity, mActivity.getString(R.string.the_countdown_items),
                                    mActivity.getString(R.string.deset), isDeleted -> {
                                        if (isDeleted) {
                                            mActivity.enter(new SettlementCateListFragment(mActivity));
                                        }
                                    });
                        }
                    });
                }
                break;
            case R.id.sync_stop_mode:
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> dataList) {
                        // item ids are stored directly as the stop mode value
                        dataList.add(new MenuItem(0, mActivity.getString(R.string.open)));
                        dataList.add(new MenuItem(1, mActivity.getString(R.string.close)));
                        dataList.add(new MenuItem(2, mActivity.getString(R.string.ask)));
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.manually_end_time_s);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        // The clicked id, 0, 1 or 2, is saved as the stop mode value itself, then
                        // back returns to the settings list.
                        DatabaseManager.getInstance().setSyncStopMode(item.cmdStrId);
                        Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                        mActivity.back();
                    }
                });
                break;
            case R.id.category_management:
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> dataList) {
                        dataList.add(new MenuItem(R.id.expenditure_categories, mActivity.getString(R.string.expenditure_classif)));
                        dataList.add(new MenuItem(R.id.income_classification, mActivity.getString(R.string.income_classificati)));
                        dataList.add(new MenuItem(R.id.settlement_classifi, mActivity.getString(R.string.settlement_classifi)));
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.revenue_expense_c);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        switch (item.cmdStrId) {
                            case R.id.expenditure_categories:
                            case R.id.income_classification:
                                // Expenditure and income share one list fragment; the boolean is
                                // true only for the income item.
                                mActivity.enter(new CategoryListFragment2(mActivity, item.cmdStrId == R.id.income_classification));
                                break;
                            case R.id.settlement_classifi:
                                mActivity.enter(new SettlementCateListFragment(mActivity));
                                break;
                        }
                    }
                });
                break;
            case R.id.object_management:
                mActivity.enter(new TargetListFragment(mActivity));
                break;
            case R.id.preference_memory_s:
                enterMemoryPreference();
                break;
            case R.id.date_order:
                // toggleDateOrder returns the new order, and its label is appended to the spoken
                // prefix. The borrow list reads this order and resubscribes on its next rebuild.
                DateOrderType order = DatabaseManager.getInstance().toggleDateOrder();
                Fusion.syncForceTTS(mActivity.getString(R.string.switch_to) + order.getLabel(mActivity));
                refreshFragment();
                break;
            case R.id.bill_folding:
                Fusion.syncForceTTS(mActivity.getString(DatabaseManager.getInstance().toggleBillFolding() ? R.string.opened : R.string.closed));
                refreshFragment();
                break;
            case R.id.password_protection:
                enterPasswordProtection();
                break;
            case R.id.cloud_sync:
                // Cloud sync always goes through the cloud login first; the sync activity opens
                // only from the login callback.
                enterSyncFragment();
                break;
        }
    }

    private void enterPasswordProtection() {
        // Without a stored secure password, the first-time setup flow starts; otherwise a submenu
        // offers to delete or change the existing password.
        if (!settingsStore.hasSecurePassword()) {
            checkAccountLogin();
        } else {
            mActivity.enter(new CommonListFragment(mActivity) {
                @Override
                public void fillListView(List<CommonItem> dataList) {
                    dataList.add(new MenuItem(R.id.password_delete, mActivity.getString(R.string.delete_password)));
                    dataList.add(new MenuItem(R.id.password_modify, mActivity.getString(R.string.modify_password)));
                }

                @Override
                public String getPromptText() {
                    return mActivity.getString(R.string.password_protection_1);
                }

                private void confirmDeletePassword(final String text) {
                    Fusion.syncTTS(text);
                    // Each wrong entry reopens the dialog with an error prompt; only a correct
                    // password clears the stored one and closes the submenu.
                    PasswordDialogHelper.showPasswordDialog(mActivity, value -> {
                        if (settingsStore.checkPassword(value)) {
                            settingsStore.clearSecurePassword();
                            Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                            mActivity.back();
                        } else {
                            confirmDeletePassword(mActivity.getString(R.string.password_error_ple));
                        }
                    });
                }

                private void verifyOldPassword(final String text) {
                    Fusion.syncTTS(text);
                    PasswordDialogHelper.showPasswordDialog(mActivity, value -> {
                        // Once the old password checks out, new-password entry begins, and because
                        // isSettingPassword was set to true beforehand, the modify prompts are
                        // used.
                        if (settingsStore.checkPassword(value)) {
                            promptNewPassword();
                        } else {
                            verifyOldPassword(mActivity.getString(R.string.password_error_ple));
                        }
                    });
                }

                @Override
                public void onCmdItemClicked(MenuItem item) {
                    switch (item.cmdStrId) {
                        case R.id.password_delete:
                            confirmDeletePassword(mActivity.getString(R.string.please_enter_the_or));
                            break;
                        case R.id.password_modify:
                            // Both fields are reset before verification so that a half-finished
                            // earlier attempt cannot supply the first entry.
                            pendingPassword = null;
                            isSettingPassword = true;
                            verifyOldPassword(mActivity.getString(R.string.please_enter_the_or));
                            break;
                    }
                }
            });
        }
    }

    /**
     * Chooses one of four prompts: isSettingPassword selects the modify or first-time wording, and
     * an empty or set pendingPassword selects the first-entry or confirm wording. For example, in
     * first-time setup after one entry, pendingPassword is set, so the confirm-password prompt is
     * shown. The method is not private, so other classes in the package can resume the flow here.
     */
    final void promptNewPassword() {
        if (isSettingPassword) {
            verifyAndSavePassword(mActivity.getString(TextUtils.isEmpty(pendingPassword) ? R.string.please_set_a_new_fo : R.string.please_confirm_new));
        } else {
            verifyAndSavePassword(mActivity.getString(TextUtils.isEmpty(pendingPassword) ? R.string.please_set_a_four_d : R.string.please_confirm_pass));
        }
    }

    private void enterMemoryPreference() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> dataList) {
                String cmdStr = mActivity.getString(R.string.remember_last_used_1);
                // Each annotation is re-read from the stored preference on every rebuild.
                String cmdAnno = mActivity.getString(settingsStore.isRememberCateProject() ? R.string.open : R.string.close);
                dataList.add(new MenuItem(R.id.remember_cate_project, cmdStr, cmdAnno));

                cmdStr = mActivity.getString(R.string.remember_last_used_2);
                cmdAnno = mActivity.getString(settingsStore.isRememberTarget() ? R.string.open : R.string.close);
                dataList.add(new MenuItem(R.id.remember_target, cmdStr, cmdAnno));

                cmdStr = mActivity.getString(R.string.remember_last_used);
                cmdAnno = mActivity.getString(settingsStore.isRememberAccount() ? R.string.open : R.string.close);
                dataList.add(new MenuItem(R.id.remember_account, cmdStr, cmdAnno));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.preference_memory_s_1);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                // switching holds the old value: the preference is set to its opposite, and the
                // spoken word describes the new state, so a preference that was on is turned off
                // and the closed word is spoken.
                boolean switching;
                switch (item.cmdStrId) {
                    case R.id.remember_cate_project:
                        switching = settingsStore.isRememberCateProject();
                        settingsStore.setRememberCateProject(!switching);
                        Fusion.syncTTS(mActivity.getString(switching ? R.string.closed : R.string.opened));
                        break;
                    case R.id.remember_target:
                        switching = settingsStore.isRememberTarget();
                        settingsStore.setRememberTarget(!switching);
                        Fusion.syncTTS(mActivity.getString(switching ? R.string.closed : R.string.opened));
                        break;
                    case R.id.remember_account:
                        switching = settingsStore.isRememberAccount();
                        settingsStore.setRememberAccount(!switching);
                        Fusion.syncTTS(mActivity.getString(switching ? R.string.closed : R.string.opened));
                        break;
                }
                // Runs after every click so that the annotations show the changed preference.
                refreshFragment();
            }
        });
    }

    // First entry is remembered, second entry must match it before saving
    private void verifyAndSavePassword(final String text) {
        Fusion.syncTTS(text);
        // An empty pendingPassword means this entry is the first, so it is stored and the confirm
        // prompt follows; an empty entry leaves pendingPassword empty, and the first-entry prompt
        // simply repeats. For example, entering 1234 then 1234 saves the password, while 1234 then
        // 1243 clears the first entry and restarts with the mismatch prompt.
        PasswordDialogHelper.showPasswordDialog(mActivity, value -> {
            if (TextUtils.isEmpty(pendingPassword)) {
                pendingPassword = value;
                promptNewPassword();
            } else {
                if (TextUtils.equals(pendingPassword, value)) {
                    // The modify flow replaces the stored password. The first-time flow binds the
                    // password to the first account of the queried type, which is looked up again
                    // here; if none is found, the abnormal-account prompt is spoken and nothing is
                    // saved.
                    if (isSettingPassword) {
                        settingsStore.savePassword(value);
                        Fusion.syncForceTTS(mActivity.getString(R.string.password_modified_s));
                    } else {
                        AccountManager am = AccountManager.get(mActivity);
                        Account accounts[] = am.getAccountsByType("com.elvator.dmaccount");
                        if (accounts != null && accounts.length > 0) {
                            settingsStore.saveAccount(accounts[0].name, value);
                            Fusion.syncForceTTS(mActivity.getString(R.string.password_protection));
                            // Refreshes only after first-time setup; the modify branch speaks its
                            // result without refreshing.
                            refreshFragment();
                        } else {
                            Fusion.syncTTS(mActivity.getString(R.string.abnormal_account_id));
                        }
                    }
                } else {
                    pendingPassword = null;
                    verifyAndSavePassword(mActivity.getString(R.string.the_passwords_you_e));
                }
            }
        });
    }

    private void checkAccountLogin() {
        // Resets the state so that the entries that follow are handled as first-time setup, with
        // the first-time prompts and saveAccount.
        pendingPassword = null;
        isSettingPassword = false;
        final AccountManager am = AccountManager.get(mActivity);
        final Account accounts[] = am.getAccountsByType("com.elvator.dmaccount");
        // With an account present, the user must re-enter that account's password; without one, a
        // cloud login is offered and AuthResultTask handles its result.
        if (accounts != null && accounts.length > 0) {
            ConfirmDialog.open(mActivity, mActivity.getString(R.string.to_ensure_the_secur_1),
                    mActivity.getString(R.string.validation), text -> {
                        if (text) {
                            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_the_ac),
                                    null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                                    new PasswordValidator(SettingsFragment.this),
                                    value -> {
                                        // getPassword returns the password stored with the account
                                        // on the device; when it is empty the check is done by the
                                        // server, otherwise it is done locally.
                                        final String passwd = am.getPassword(accounts[0]);
                                        String accountName = accounts[0].name;
                                        if (TextUtils.isEmpty(passwd)) {
                                            // No locally stored account password, verify against the server
                                            final AsyncPostDialog apd =
                                                    new AsyncPostDialog(mActivity, null,
                                                            mActivity.getString(R.string.validation));

                                            // The request headers carry the account name, the
                                            // lowercased Md5.md5 value of the typed password,
                                            // device info and the current time in milliseconds.
                                            apd.setHeader("app", "dmcloud");
                                            apd.setHeader("loginname", accountName);
                                            apd.setHeader("password", Md5.md5(value).toLowerCase());
                                            apd.setHeader("device", CommonUtils.getDeviceInfo());
                                            apd.setHeader("temp", String.valueOf(System.currentTimeMillis()));

                                            // The secret key is computed from the headers already
                                            // set, so those headers must be in place before this
                                            // line.
                                            String secretKey = SecretUtil.getSecrectKey(mActivity, apd.getHeaders());
                                            apd.setHeader("secret_key", secretKey);
                                            // The base URL comes from a system property with a
                                            // built-in fallback, and PostResponseTask handles the
                                            // reply.
                                            apd.request(System.getProperty("elvator.cloud.server", "https://203.0.113.5:8080") + "/mcloud/api/auth/login.do", new PostResponseTask(SettingsFragment.this));
                                        } else {
                                            // The comparison ignores case, so a stored digest in
                                            // either letter case matches; on success, new-password
                                            // entry starts with the first-time prompts.
                                            if (passwd.equalsIgnoreCase(Md5.md5(value))) {
                                                promptNewPassword();
                                            } else {
                                                Fusion.syncForceTTS(mActivity.getString(R.string.point_out_account_p));
                                            }
                                        }
                                    });
                        }
                    });
        } else {
            // Without an account on the device, protection cannot be set until the user agrees to
            // log in.
            ConfirmDialog.open(mActivity, mActivity.getString(R.string.to_ensure_the_secur),
                    mActivity.getString(R.string.login), text -> {
                        if (text) {
                            NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new AuthResultTask(SettingsFragment.this));
                        }
                    });
        }
    }
}
