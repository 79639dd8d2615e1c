/*
 * Offers the actions for one loan record: edit it, add to it, repay or collect, close or reopen,
 * and delete. Each menu item's command id from fillListView selects a case in onCmdItemClicked.
 * Every write goes through DatabaseManager, whose callback speaks a confirmation and goes back a
 * screen. Repayment opens an inline list fragment that keeps amount, date and account in its own
 * fields until saved. The refresh handler is called on every delete, but on close or reopen only
 * when refreshFlag is non-null.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BorrowOperationFragment extends CommonListFragment {
    private final BorrowEntity borrowEntity;
    private final BorrowInfo borrowInfo;
    /**
     * Only whether it is null is ever read. The three-argument constructor passes null, so close
     * and reopen then skip the handler.
     */
    private final Boolean refreshFlag;

    public BorrowOperationFragment(CommonListActivity activity,
                                   BorrowInfo borrowInfo,
                                   Boolean refreshFlag,
                                   RefreshRequestHandler handler) {
        super(activity, handler);
        this.borrowInfo = borrowInfo;
        borrowEntity = borrowInfo.borrowEntity;
        this.refreshFlag = refreshFlag;
    }

    public BorrowOperationFragment(CommonListActivity activity,
                                   BorrowInfo borrowInfo,
                                   RefreshRequestHandler handler) {
        this(activity, borrowInfo, null, handler);
    }

    @Override
    public void fillListView(List<CommonItem> ret) {
        // Ids 0 to 5 here must match the cases in onCmdItemClicked. Help text may be null when
        // HelpInfoManager has none.
        ret.add(new MenuItem(0, mActivity.getString(R.string.modify), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.change_loan_informa))));
        ret.add(new MenuItem(1, mActivity.getString(R.string.additional_borrowin), HelpInfoManager.getInstance().getTextOrNull(borrowEntity.incoming ? mActivity.getString(R.string.continue_to_increas) : mActivity.getString(R.string.proceed_to_borrow_f))));
        // Repay or collect is offered only while the debt is open. It is labelled repayment when
        // the money was borrowed (incoming) and receipt when it was lent.
        if (!borrowEntity.close) {
            ret.add(new MenuItem(2, borrowEntity.incoming ? mActivity.getString(R.string.repayment) : mActivity.getString(R.string.receipt),
                    HelpInfoManager.getInstance().getTextOrNull(borrowEntity.incoming ? mActivity.getString(R.string.repayment_to_the_le) : mActivity.getString(R.string.record_the_borrower))));
        }

        // Exactly one of end debt (3) and reopen (4) is shown, chosen by the current close flag.
        if (borrowEntity.close) {
            ret.add(new MenuItem(4, mActivity.getString(R.string.mark_as_not_closed)));
        } else {
            ret.add(new MenuItem(3, mActivity.getString(R.string.end_debt), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.close_the_debt))));
        }
        ret.add(new MenuItem(5, mActivity.getString(R.string.delete), HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.delete_the_debt_th))));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.loan_operation_inte);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // Null, so the input dialog for an additional amount starts empty.
        final String amount = null;
        switch (item.cmdStrId) {
            case 0: {
                mActivity.enter(new LoanEditFragment(mActivity, borrowInfo));
            }
            break;
            case 1: {
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_additi), amount, (newAmount) -> {
                    // The text is parsed with Float.valueOf, so it must be a decimal number; for
                    // example "50" adds 50 to the debt through appendBorrow.
                    float fAmount = Float.valueOf(newAmount);
                    DatabaseManager.getInstance().appendBorrow(borrowEntity, fAmount, (m) -> {
                        Fusion.syncForceTTS(mActivity.getString(R.string.additional_borrowin_2));
                        mActivity.back();
                    });
                });
            }
            break;
            case 2: {
                showRepayment(borrowInfo);
            }
            break;
            case 3: {
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.end_debt_w), (confirmed) -> {
                    if (confirmed) {
                        // The flag is set on the entity held by borrowInfo before the write, so
                        // the record the caller's list holds shows the new state too.
                        borrowEntity.close = true;
                        DatabaseManager.getInstance().updateBorrow(borrowEntity, (m) -> {
                            // When opened from BorrowListFragment2, this handler removes the
                            // record from that list.
                            if (refreshFlag != null) {
                                handler.onRefreshRequest(borrowInfo);
                            }
                            Fusion.syncForceTTS(mActivity.getString(R.string.end_debt_success));
                            mActivity.back();
                        });
                    }
                });
            }
            break;
            case 4: {
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.debt_not_end_w), (confirmed) -> {
                    if (confirmed) {
                        borrowEntity.close = false;
                        DatabaseManager.getInstance().updateBorrow(borrowEntity, (m) -> {
                            if (refreshFlag != null) {
                                handler.onRefreshRequest(borrowInfo);
                            }
                            Fusion.syncForceTTS(mActivity.getString(R.string.mark_as_not_ended_s));
                            mActivity.back();
                        });
                    }
                });
            }
            break;
            case 5: {
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.related_fund_flow_w), (confirmed) -> {
                    if (confirmed) {
                        // Unlike close and reopen, deletion calls the handler whether or not
                        // refreshFlag is set, after the confirmation is spoken and before going
                        // back.
                        DatabaseManager.getInstance().deleteBorrow(borrowEntity, () -> {
                            Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                            handler.onRefreshRequest(borrowInfo);
                            mActivity.back();
                        });
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * The anonymous fragment's fields keep the edited values across refreshFragment calls, which
     * rebuild the menu from them.
     */
    private void showRepayment(BorrowInfo info) {
        final BorrowEntity entity = info.borrowEntity;

        mActivity.enter(new CommonListFragment(mActivity) {
            // Prefilled with the recorded repayment money at one decimal, using Locale.US so the
            // decimal point is '.' and Float.valueOf can read it back; for example 1234.56 becomes
            // "1234.6".
            private String amount = String.format(Locale.US, "%.1f", entity.repaymentMoney);
            // Defaults to the current moment and to the account linked to the loan.
            private Date repaymentDate = new Date();
            private AccountEntity repaymentAccount = info.accountEntity;

            // Goes back twice, leaving both this repayment screen and the operation screen.
            private void save() {
                DatabaseManager.getInstance().repayBorrow(entity,
                        Float.valueOf(amount), repaymentAccount.accountId, repaymentDate,
                        (m) -> {
                            Fusion.syncForceTTS(mActivity.getString(R.string.repayment_successfu));
                            mActivity.back();
                            mActivity.back();
                        });
            }

            @Override
            public void fillListView(List<CommonItem> ret) {
                // The amount is shown with the yuan suffix and left blank when null.
                ret.add(new MenuItem(0, mActivity.getString(R.string.repayment_amount_1), (null == amount) ? null : (amount + mActivity.getString(R.string.yuan))));
                ret.add(new MenuItem(1, mActivity.getString(R.string.repayment_date_1), DateFormatter.formatDate(mActivity, repaymentDate)));
                ret.add(new MenuItem(2, mActivity.getString(R.string.repayment_account), repaymentAccount.name));
                ret.add(new MenuItem(3, mActivity.getString(R.string.save)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.repayment_interface);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // result of the date picker opened with request code 15
                if (Activity.RESULT_OK == resultCode && (15 == requestCode)) {
                    // Missing extras default to 0.
                    final int year = data.getIntExtra("SelectResult1", 0);
                    final int month = data.getIntExtra("SelectResult2", 0);
                    final int dayOfMonth = data.getIntExtra("SelectResult3", 0);

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    // The picker's month is read as 1-based and Calendar.MONTH is 0-based; for
                    // example 3 becomes 2, March. Since the Calendar starts from now, the time of
                    // day is kept from the moment of picking.
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    repaymentDate = cal.getTime();
                    refreshFragment();
                }
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                switch (item.cmdStrId) {
                    case 0: {
                        FinancialDialogs.showInputDialog(mActivity,
                                mActivity.getString(R.string.please_enter) + item.cmdStr,
                                amount, (newAmount) -> {
                                    amount = newAmount;
                                    refreshFragment();
                                });
                    }
                    break;
                    case 1: {
                        // Request code 15 is the one onActivityResult checks before reading the
                        // date.
                        FinancialDialogs.showDatePicker(mActivity, 15);
                    }
                    break;
                    case 2: {
                        mActivity.enter(new AccountListFragment(mActivity, (selectedAccount) -> {
                            // The account list hands back a general object, cast here to
                            // AccountEntity.
                            repaymentAccount = (AccountEntity) selectedAccount;
                            refreshFragment();
                        }));
                    }
                    break;
                    case 3: {
                        save();
                    }
                    break;
                }
            }

            @Override
            public void onRightFling() {
                // Swiping right saves, just like the Save item.
                save();
            }
        });
    }
}
