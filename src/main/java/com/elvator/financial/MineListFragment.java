/*
 * Builds the "mine" screen of the financial section: a summary of assets, fixed action entries,
 * one row per active account, and trailing settings and help entries. The constructor subscribes
 * to several DAO LiveData sources with mainActivity as lifecycle owner. Each observer stores its
 * value in a field and calls scheduleRefresh, so fillListView reads the latest cached totals. Rows
 * with negative command ids are fixed actions, while non-negative ids are indices into the cached
 * accounts list, which both onCmdItemClicked and onRightFling rely on. Help topics are read from
 * the entries of a zip asset.
 */
package com.elvator.financial;

import android.text.TextUtils;
import android.util.SparseArray;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.financial.db.AccountDao;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.BorrowDao;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.na.AccountSyncHelper;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MineListFragment extends FinancialMainFragment {

    /**
     * Keyed by accountId and filled by refreshMonthlyAccountMoney for credit accounts inside their
     * billing window. It is cleared on every account-list update, so a credit account outside the
     * window never has an entry.
     */
    private final SparseArray<Float> dueBalances = new SparseArray<>();
    private float cashAssets;//现金资产
    private float creditBalance;//信用余额
    private float payables;//应付未付款总额
    private float receivables;//应收未收款总额
    private float borrowings;//借入款未还款总额
    private float lendings;//借出款未收款总额

    /**
     * Stays null until the first emission of getActiveAccounts, and account rows are only built
     * once it is set.
     */
    private List<AccountEntity> accounts;

    public MineListFragment(MainActivity mainActivity) {
        super(mainActivity);
        AccountDao accountDao = DatabaseManager.getInstance().accountDao;
        accountDao.getAssetsTotal().observe(mainActivity, aFloat -> {
            // A null total is treated as zero, here and in every other sum observer below.
            cashAssets = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        accountDao.getLiabilitiesTotal().observe(mainActivity, aFloat -> {
            creditBalance = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        accountDao.getActiveAccounts().observe(mainActivity, accounts -> {
            this.accounts = accounts;
            // Old due balances are dropped before recomputing, so rows never show an amount for an
            // account that left the window.
            dueBalances.clear();
            if (!Fusion.isEmpty(this.accounts)) {
                // An account is in its billing window when today's day of month lies between
                // paymentDate and repaymentDate inclusive. For example, with paymentDate 5 and
                // repaymentDate 20, day 12 qualifies and day 25 does not.
                int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                List<AccountEntity> creditAccounts = new ArrayList<>();
                for (int i = 0; i < this.accounts.size(); i++) {
                    AccountEntity account = this.accounts.get(i);
                    if (account.type == AccountType.Credit && day >= account.paymentDate && day <= account.repaymentDate) {
                        creditAccounts.add(account);
                    }
                }
                if (!creditAccounts.isEmpty()) {
                    // Due balances are filled asynchronously, and the refresh runs in the callback
                    // so rows are built after dueBalances is populated. The return skips the
                    // immediate refresh below.
                    DatabaseManager.getInstance().refreshMonthlyAccountMoney(creditAccounts, dueBalances, res ->
                            scheduleRefresh());
                    return;
                }
            }

            // Reached when there are no accounts or no credit account is inside its window, so
            // rows are built right away with an empty dueBalances.
            scheduleRefresh();
        });

        BorrowDao borrowDao = DatabaseManager.getInstance().borrowDao;
        // The flag picks the direction: sumUnclosedMoney(true) feeds borrowings and false feeds
        // lendings. Likewise, sumUnclosedRepayment(true) feeds payables and false feeds
        // receivables.
        borrowDao.sumUnclosedMoney(true).observe(mainActivity, aFloat -> {
            borrowings = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        borrowDao.sumUnclosedMoney(false).observe(mainActivity, aFloat -> {
            lendings = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        borrowDao.sumUnclosedRepayment(true).observe(mainActivity, aFloat -> {
            payables = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        borrowDao.sumUnclosedRepayment(false).observe(mainActivity, aFloat -> {
            receivables = aFloat == null ? 0F : aFloat;
            scheduleRefresh();
        });

        // Today's settlement count only serves as a trigger; any change in it causes a refresh.
        DatabaseManager.getInstance().settlementDao.countByDateRange(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd()).observe(mainActivity, integer -> {
            if (integer != null) {
                integer.intValue();
            }
            scheduleRefresh();
        });
    }

    /**
     * 填充ListView
     */
    @Override
    public void fillListView(List<CommonItem> listItemArray) {
        super.fillListView(listItemArray);
        String title;
        // Worked example with cashAssets 1000, creditBalance -300, receivables 200 and payables
        // 50: total assets come to 1150, account balance to 700 and net assets to 850.
        float totalAssets = cashAssets + receivables - payables;//总资产
        float accountBalance = cashAssets + creditBalance;//账户余额
        float netAssets = cashAssets + creditBalance + receivables - payables;//净资产
        title = String.format(mActivity.getString(R.string.total_assets_2f), totalAssets, accountBalance, netAssets);
        // Id -2 has no case in onCmdItemClicked, and default ignores negative ids, so this summary
        // row does nothing when clicked.
        listItemArray.add(new MenuItem(-2, title));

        title = mActivity.getString(R.string.add_asset);
        String note = mActivity.getString(R.string.used_to_add_asset_i);
        listItemArray.add(new MenuItem(-1, title, note));

        title = String.format(mActivity.getString(R.string.total_borrowings), borrowings);
        note = HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.used_to_count_and_m_1));
        listItemArray.add(new MenuItem(-5, title, note));

        title = String.format(mActivity.getString(R.string.total_lending_2f), lendings);
        note = HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.used_to_count_and_m));
        listItemArray.add(new MenuItem(-6, title, note));

        // Each account row gets its index in accounts as command id, and clicks and right flings
        // resolve the account through that index.
        if (this.accounts != null) {
            // With an offset of 0, the first wording is used only when repaymentDate - day <= 0.
            // Inside the window this means today is the repayment day. With repaymentDate 20, day
            // 20 takes the first format, while day 15 takes the second format with 5 days left.
            float remindOffset = 0;
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < accounts.size(); i++) {
                AccountEntity account = accounts.get(i);
                if (account.type == AccountType.Credit) {
                    if (day >= account.paymentDate && day <= account.repaymentDate) {
                        Float dueBalance = dueBalances.get(account.accountId);
                        // Only a negative due balance gets a due row; a missing or non-negative
                        // value falls through to the plain balance row for the credit account.
                        if(dueBalance != null && dueBalance < 0) { //有欠款
                            if ((account.repaymentDate - day) <= remindOffset) {
                                title = String.format(mActivity.getString(R.string.s_2f_yuan_to_b), account.name,
                                        calendar.get(Calendar.MONTH) + 1,account.repaymentDate, Math.abs(dueBalance));
                                listItemArray.add(new MenuItem(i, title) {
                                    @Override
                                    protected String getSpeakString() {
                                        String note = super.getSpeakString();
                                        // The spoken text appends a hint string chosen by
                                        // CommonUtils.isDmModel(), fetched through
                                        // HelpInfoManager. Every account row below repeats this
                                        // override.
                                        return note + HelpInfoManager.getInstance().getTextOrEmpty(CommonUtils.isDmModel() ? mActivity.getString(R.string.press_the_delete) : mActivity.getString(R.string.slide_right_to_po));
                                    }
                                });
                                continue;
                            }
                            title = String.format(mActivity.getString(R.string.s_2f_yuan_due), account.name,
                                    calendar.get(Calendar.MONTH) + 1, account.repaymentDate, Math.abs(dueBalance),(account.repaymentDate - day));
                            listItemArray.add(new MenuItem(i, title) {
                                @Override
                                protected String getSpeakString() {
                                    String note = super.getSpeakString();
                                    return note + HelpInfoManager.getInstance().getTextOrEmpty(CommonUtils.isDmModel() ? mActivity.getString(R.string.press_the_delete) : mActivity.getString(R.string.slide_right_to_po));
                                }
                            });
                            // The continue skips the generic credit row at the end of this branch,
                            // so each account yields exactly one row.
                            continue; //有欠款未过期
                        }
                    }
                    // The label depends on the sign of money, and zero counts as arrears rather
                    // than balance.
                    title = String.format(mActivity.getString(R.string.s_s_2f_yuan), account.name,(account.money > 0) ? mActivity.getString(R.string.balance) : mActivity.getString(R.string.total_arrears), account.money);
                    listItemArray.add(new MenuItem(i, title) {
                        @Override
                        protected String getSpeakString() {
                            String note = super.getSpeakString();
                            return note + HelpInfoManager.getInstance().getTextOrEmpty(CommonUtils.isDmModel() ? mActivity.getString(R.string.press_the_delete) : mActivity.getString(R.string.slide_right_to_po));
                        }
                    });
                } else {
                    title = String.format(mActivity.getString(R.string.s_2f_yuan), account.name, account.money);
                    // Accounts with asAssets false carry an extra note; for the others the note is
                    // null.
                    note = account.asAssets ? null : mActivity.getString(R.string.not_included_in_tot);
                    listItemArray.add(new MenuItem(i, title, note){
                        @Override
                        protected String getSpeakString() {
                            String note = super.getSpeakString();
                            return note + HelpInfoManager.getInstance().getTextOrEmpty(CommonUtils.isDmModel() ? mActivity.getString(R.string.press_the_delete) : mActivity.getString(R.string.slide_right_to_po));
                        }
                    });
                }
            }
        }

        // The fixed trailing entries use ids -9 (recycle bin), -7 (settings), -10 (user agreement)
        // and -11 (help), matched in onCmdItemClicked.
        title = mActivity.getString(R.string.recycle_bin);
        listItemArray.add(new MenuItem(-9, title));

        title = mActivity.getString(R.string.settings);
        listItemArray.add(new MenuItem(-7, title));

        title = mActivity.getString(R.string.user_agreement);
        listItemArray.add(new MenuItem(-10, title));

        listItemArray.add(new MenuItem(-11, mActivity.getString(R.string.help)));
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        switch (item.cmdStrId) {
            case -1://添加资产
                mActivity.enter(new CommonListFragment(mActivity) {
                    // The loop starts at 1, so the first AccountType constant is never offered.
                    // The command id is the array index that the click handler uses to look the
                    // type up again.
                    AccountType[] accountTypes = AccountType.values();
                    @Override
                    public void fillListView(List<CommonItem> listItemArray) {
                        for (int i = 1; i < accountTypes.length; i++) {
                            AccountType type = accountTypes[i];
                            listItemArray.add(new MenuItem(i, type.getLabel(mActivity),
                                    HelpInfoManager.getInstance().getTextOrNull(type.getHint(mActivity))));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.account_type_select);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        AccountType type = accountTypes[item.cmdStrId];
                        mActivity.enter(new AccountEditFragment(mActivity, type));
                    }
                });
                break;
            case -5:
                enterBorrowingList(true);
                break;
            case -6:
                enterBorrowingList(false);
                break;

            case -7:
                mActivity.enter(new SettingsFragment(mActivity));
                break;
            case -9: {
                mActivity.enter(new QueryConditionFragment(mActivity, true));
                break;
            }
            case -10: {
                // Opens the user protocol text in the content detail editor.
                ContentDetailEditor.startWithContent(mActivity, mActivity.getString(R.string.user_protocol_n), "");
                break;
            }

            case -11: {
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> listItemArray) {
                        String title = mActivity.getString(R.string.help_tips);
                        String note = HelpInfoManager.getInstance().isHelpInfoEnabled() ? mActivity.getString(R.string.open) : mActivity.getString(R.string.close);
                        listItemArray.add(new MenuItem(0, title, note));

                        try {
                            // Every entry name in the asset zip, with ".txt" removed, becomes a
                            // row with id 1, for example "Budget.txt" becomes "Budget". Because
                            // all topics share id 1, the click handler tells them apart by
                            // item.cmdStr. On an IOException the rows added so far are kept.
                            InputStream inputStream = mActivity.getAssets().open("financialhelps");
                            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                            ZipEntry entry;
                            while ((entry = zipInputStream.getNextEntry()) != null) {
                                String fname = entry.getName();
                                fname = fname.replace(".txt", "");
                                listItemArray.add(new MenuItem(1, fname));
                                zipInputStream.closeEntry();
                            }
                            zipInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.help_interface);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        switch (item.cmdStrId) {
                            case 0: {
                                boolean enabled = HelpInfoManager.getInstance().isHelpInfoEnabled();
                                HelpInfoManager.getInstance().setHelpInfoEnabled(!enabled);
                                // The new state is spoken, and refreshFragment redraws the
                                // open/close note on row 0.
                                Fusion.syncForceTTS(!enabled ? mActivity.getString(R.string.opened) : mActivity.getString(R.string.closed));
                                refreshFragment();
                                break;
                            }
                            case 1: {
                                try {
                                    InputStream inputStream = mActivity.getAssets().open("financialhelps");
                                    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                                    ZipEntry entry;

                                    // Entries are skipped until one named item.cmdStr plus ".txt"
                                    // is found, which leaves the stream positioned at that entry's
                                    // data. If none matches, getNextEntry returns null and the
                                    // read loop below gets no bytes, so an empty text is opened.
                                    while ((entry = zipInputStream.getNextEntry()) != null && !TextUtils.equals(entry.getName(), item.cmdStr + ".txt")) {
                                        zipInputStream.closeEntry();
                                    }

                                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    try {
                                        int numRead;
                                        byte[] buffer = new byte[512];
                                        // Copies the current entry in 512-byte chunks until read
                                        // reports the end of the entry. bos.toString then decodes
                                        // the bytes with the platform default charset.
                                        while ((numRead = zipInputStream.read(buffer)) > 0) {
                                            bos.write(buffer, 0, numRead);
                                        }
                                        String help = bos.toString();
                                        ContentDetailEditor.startWithContent(mActivity, help, "");
                                    } finally {
                                        bos.close();
                                    }

                                    zipInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                });
                break;
            }

            default:
                // Non-negative ids are indices into accounts, and any unknown negative id falls
                // here and is ignored.
                if (item.cmdStrId >= 0) {//选择账户
                    AccountEntity account = accounts.get(item.cmdStrId);
                    mActivity.enter(new AccountDetailFragment(mActivity, account));
                }
        }
    }

    /**
     * 账户信息右滑
     */
    @Override
    public void onRightFling() {
        CommonItem selectedListItem = mActivity.getListView().getSelectedListItem();
        if (selectedListItem instanceof MenuItem) {
            MenuItem listItem = (MenuItem) selectedListItem;//当前项目
            // Only account rows, which have id >= 0, open the edit/delete menu; fixed entries
            // ignore the fling.
            if (listItem.cmdStrId >= 0) {
                AccountEntity account = accounts.get(listItem.cmdStrId);
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<CommonItem> listItemArray) {
                        listItemArray.add(new MenuItem(0, mActivity.getString(R.string.edit)));
                        listItemArray.add(new MenuItem(1, mActivity.getString(R.string.delete)));
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.account_operation_i);
                    }

                    @Override
                    public void onCmdItemClicked(MenuItem item) {
                        switch (item.cmdStrId) {
                            case 0:
                                mActivity.enter(new AccountEditFragment(mActivity, account));
                                break;
                            case 1:
                                ConfirmDialog.open(mActivity, mActivity.getString(R.string.the_account_relate_delete_w),
                                        dialogResult -> {
                                            if(dialogResult) {
                                                DatabaseManager.getInstance().deleteAccount(account, () -> {
                                                    // Once deletion completes, the account's repayment
                                                    // reminder is removed if one was set. The account is
                                                    // then dropped from the cached list, success is
                                                    // announced, and the operation menu is closed.
                                                    if (account.repaymentRemind) {
                                                        AccountSyncHelper.getInstance().removeReminder(account.repaymentRemindId);
                                                    }
                                                    accounts.remove(account);
                                                    Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                                    mActivity.back();
                                                });
                                            }
                                        });
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * The flag is true for the borrowings entry (-5) and false for the lendings entry (-6).
     */
    private void enterBorrowingList(boolean borrowing) {
        mActivity.enter(new BorrowListFragment(mActivity, borrowing));
    }

    @Override
    protected String getSummaryText() {
        return mActivity.getString(R.string.mine);
    }

}
