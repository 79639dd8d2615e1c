/*
 * Lists settlement records below a header row of counts and totals, and lets the user act on one
 * record or on a multi-selected set. settledFilter never filters the records. It chooses the
 * header, the prompt and, after an action, whether handled records are removed from settlements
 * (filter set) or only reflagged (null). A right fling collects the target records and opens an
 * operations menu in an anonymous fragment. Restore and delete finish there, while settle
 * continues in SettlementConfirmFragment, which edits this fragment's list directly. Clicking a
 * record outside multi-select opens SettlementEditFragment.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementEntity;
import com.elvator.financial.db.SettlementInfo;
import com.elvator.financial.db.SettlementListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class SettlementListFragment extends MultiSelectFragment {
    /**
     * Has three states: null for the mixed view, true for the settled view, false for the pending
     * view. SettlementConfirmFragment reads it too.
     */
    final Boolean settledFilter;
    /**
     * Shared and changed in place: delete, restore and settle remove handled entries from it, and
     * SettlementConfirmFragment reaches it through parentOperation.
     */
    final List<SettlementInfo> settlements;

    public SettlementListFragment(CommonListActivity activity, List<SettlementInfo> settlements, Boolean settledFilter) {
        super(activity);
        this.settlements = settlements;
        this.settledFilter = settledFilter;
    }

    public void fillListView(List<CommonItem> list) {
        // Each rebuild starts outside multi-select, so the header row is always added at index 0
        // and the items get their normal descriptions.
        this.multiSelectEnabled = false;
        // Pending and settled totals are both counted whatever the filter, but the header shows
        // only the groups the filter lets in.
        float pendingNum = 0.0f;
        int pendingCount = 0;
        float pendingMoney = 0.0f;
        int settledCount = 0;
        float settledMoney = 0.0f;
        float settledNum = 0.0f;
        // Each record is counted into either the pending or the settled totals by its settled
        // flag, and both groups are counted whatever the filter.
        for (int i = 0; i < this.settlements.size(); i++) {
            SettlementInfo settlementInfo = this.settlements.get(i);
            SettlementEntity settlementEntity = settlementInfo.settlementEntity;
            if (settlementEntity.settled) {
                settledCount++;
                settledMoney += settlementEntity.money;
                settledNum += settlementEntity.num;
            } else {
                pendingCount++;
                pendingMoney += settlementEntity.money;
                pendingNum += settlementEntity.num;
            }
            list.add(new SettlementListItem(settlementInfo) {
                @Override
                protected String getDescription() {
                    // In multi-select, the description is the item's selected or not-selected
                    // state instead of the record's own text.
                    if (isInMultiMode()) {
                        int textId;
                        if (isSelected()) {
                            textId = R.string.selected_1;
                        } else {
                            textId = R.string.not_selected;
                        }
                        return SettlementListFragment.this.mActivity.getString(textId);
                    }
                    return super.getDescription();
                }

                @Override
                protected String getSpeakString() {
                    // Speech joins the item text and the description with a comma, and only the
                    // item text is spoken when there is no description.
                    String description = getDescription();
                    if (description == null) {
                        return getItem();
                    }
                    return getItem() + ", " + description;
                }
            });
        }
        // The header is added at index 0 after the loop so it sits above every record. The mixed
        // view passes count, money and formatted num for pending, settled and both. Example:
        // pending 2 records, 30.0 money, num 1.5; settled 1 record, 10.0 money, num 2. Overall
        // this gives 3, 40.0 and "3.5", while the settled num prints "2".
        if (this.settledFilter == null) {
            list.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.d_pending_settlem), pendingCount, pendingMoney, com.elvator.financial.FinancialDialogs.formatAmount(pendingNum), settledCount, settledMoney, com.elvator.financial.FinancialDialogs.formatAmount(settledNum), settledCount + pendingCount, pendingMoney + settledMoney, com.elvator.financial.FinancialDialogs.formatAmount(pendingNum + settledNum))));
        } else if (this.settledFilter) {
            list.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.d_transactions_in_1), settledCount, settledMoney, com.elvator.financial.FinancialDialogs.formatAmount(settledNum))));
        } else {
            list.add(0, new MenuItem(-1, String.format(mActivity.getString(R.string.d_transactions_in_1), pendingCount, pendingMoney, com.elvator.financial.FinancialDialogs.formatAmount(pendingNum))));
        }
    }

    public String getPromptText() {
        if (this.settledFilter == null) {
            return this.mActivity.getString(R.string.in_the_settlement_l);
        }
        if (this.settledFilter) {
            return this.mActivity.getString(R.string.settled_interface);
        }
        return this.mActivity.getString(R.string.list_of_bills_sele);
    }

    /**
     * In multi-select, a click flips the item's selection and speaks the new state, and
     * deselecting any item puts selectAllItem back into row 0. Outside multi-select, the clicked
     * item is cast to SettlementListItem to open its editor.
     */
    public void onDataItemClicked(CommonItem commonItem) {
        if (this.multiSelectEnabled) {
            boolean isSelected = commonItem.isSelected();
            commonItem.setSelected(!isSelected);
            if (isSelected) {
                getListModel().set(0, this.selectAllItem);
            }
            Fusion.syncTTS(this.mActivity.getString(!isSelected ? R.string.selected : R.string.uncheck));
            refreshModel();
            return;
        }
        SettlementListItem settlementListItem = (SettlementListItem) commonItem;
        this.mActivity.enter(new SettlementEditFragment(this.mActivity, settlementListItem.getSettlementInfo()));
    }

    public void onRightFling() {
        if (this.multiSelectEnabled) {
            ArrayList selected = new ArrayList();
            List<CommonItem> listModel = getListModel();
            // The loop starts at 1 because row 0 in multi-select is not a record.
            for (int i = 1; i < listModel.size(); i++) {
                CommonItem commonItem = listModel.get(i);
                if (commonItem.isSelected()) {
                    selected.add(((SettlementListItem) commonItem).getSettlementInfo());
                }
            }
            // With nothing selected, only a spoken message is given and no menu opens, so
            // showOperations never gets an empty list from here.
            if (selected.size() > 0) {
                showOperations(selected, true);
            } else {
                Fusion.syncTTS(this.mActivity.getString(R.string.settlement_not_select_w));
            }
        } else {
            // In single mode the target is the focused row. No focus, or focus on the header
            // MenuItem, does nothing.
            CommonItem selectedListItem = this.mActivity.mListView.getSelectedListItem();
            if (selectedListItem != null && (selectedListItem instanceof SettlementListItem)) {
                ArrayList selected = new ArrayList();
                selected.add(((SettlementListItem) selectedListItem).getSettlementInfo());
                showOperations(selected, false);
            }
        }
    }

    /**
     * Before multi-select is entered, the header row is removed, so row 0 is left for the
     * select-all row that onDataItemClicked sets and that onRightFling skips.
     */
    public void toggleMultipleSelectEnable() {
        if (!this.multiSelectEnabled) {
            getListModel().remove(0);
        }
        super.toggleMultipleSelectEnable();
        int textId;
        // The flag is read after the superclass toggled it, so the spoken text names the mode just
        // entered or left, with different wording when isDmModel is true.
        if (this.multiSelectEnabled) {
            if (com.elvator.common.CommonUtils.isDmModel()) {
                textId = R.string.switch_to_multi_sel_1;
            } else {
                textId = R.string.switch_to_multi_sel_2;
            }
        } else {
            textId = R.string.exit_multi_select_m;
        }
        Fusion.syncTTS(this.mActivity.getString(textId));
    }

    /**
     * fromMultiSelect is true for a list from multi-select, and only chooses the wording of the
     * confirmations. list is also the set removed from settlements after a delete or a restore.
     */
    private void showOperations(final List<SettlementInfo> list, final boolean fromMultiSelect) {
        // The menu offers Settle only when every record is pending and Restore only when every
        // record is settled. A mixed set gets only Delete.
        this.mActivity.enter(new CommonListFragment(this.mActivity) {
            public void fillListView(List<CommonItem> items) {
                int pendingCount = 0;
                int settledCount = 0;
                for (SettlementInfo settlementInfo : list) {
                    if (settlementInfo.settlementEntity.settled) {
                        settledCount++;
                    } else {
                        pendingCount++;
                    }
                }
                if (pendingCount == list.size()) {
                    items.add(new MenuItem(0, mActivity.getString(R.string.settlement)));
                } else if (settledCount == list.size()) {
                    items.add(new MenuItem(1, mActivity.getString(R.string.restore_open)));
                }
                items.add(new MenuItem(2, mActivity.getString(R.string.delete)));
            }

            public String getPromptText() {
                return mActivity.getString(R.string.settlement_operatio);
            }

            @Override
            public void onCmdItemClicked(MenuItem menuItem) {
                int textId;
                int cmdStrId = menuItem.cmdStrId;
                // cmdStrId 0 settles, 1 restores and 2 deletes. Each asks for confirmation first,
                // with wording chosen by fromMultiSelect.
                if (cmdStrId != 0) {
                    if (cmdStrId != 1) {
                        if (cmdStrId == 2) {
                            if (fromMultiSelect) {
                                textId = R.string.del_settlent_selecteds_w;
                            } else {
                                textId = R.string.del_settlent_w;
                            }
                            ConfirmDialog.open(this.mActivity, this.mActivity.getString(textId), confirmed -> {
                                if (confirmed) {
                                    // After the delete, the records leave settlements whatever the
                                    // filter. back() closes the operations menu, and a second
                                    // back() leaves this list too once it is empty.
                                    DatabaseManager.getInstance().deleteSettlements(list, result -> {
                                        Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                        settlements.removeAll(list);
                                        mActivity.back();
                                        if (settlements.isEmpty()) {
                                            mActivity.back();
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        if (fromMultiSelect) {
                            textId = R.string.settlements_selected_restore_w;
                        } else {
                            textId = R.string.settlement_restore_w;
                        }
                        ConfirmDialog.open(this.mActivity, this.mActivity.getString(textId), confirmed -> {
                            if (confirmed) {
                                DatabaseManager.getInstance().updateSettlementStatus(list, false, result -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.restore_succeeded));
                                    // With a filter set, restored records leave this view, so they
                                    // are removed, with an extra back() when none remain. With no
                                    // filter, they stay in the list, flagged pending again in
                                    // memory, and only the menu is closed.
                                    if (settledFilter != null) {
                                        settlements.removeAll(list);
                                        mActivity.back();
                                        if (settlements.isEmpty()) {
                                            mActivity.back();
                                        }
                                        return;
                                    }
                                    for (SettlementInfo settlementInfo : list) {
                                        settlementInfo.settlementEntity.settled = false;
                                    }
                                    mActivity.back();
                                });
                            }
                        });
                    }
                } else {
                    // The selected money totals sum, and that total becomes the starting amount of
                    // the confirmation form. Example: 10.5 and 4.5 give 15.0.
                    float sum = 0.0f;
                    for (SettlementInfo settlementInfo : list) {
                        sum += settlementInfo.settlementEntity.money;
                    }
                    final float total = sum;
                    ConfirmDialog.open(this.mActivity, String.format(this.mActivity.getString(R.string.settlement_selecteds_w), sum), this.mActivity.getString(R.string.settlement), confirmed -> {
                        if (confirmed) {
                            // This fragment is passed as the parent so that the confirmation's
                            // success callback can edit settlements and read settledFilter. total
                            // is a final copy of sum, which the lambda needs because sum is
                            // changed in the loop.
                            mActivity.enter(new SettlementConfirmFragment(SettlementListFragment.this, mActivity, total, list));
                        }
                    });
                }
            }
        });
    }
}
