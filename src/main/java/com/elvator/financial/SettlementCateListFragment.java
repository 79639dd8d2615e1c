/*
 * Shows settlement categories loaded from the database, either to manage them or, when a handler
 * is given, to pick one. Loading is lazy: the first fillListView only starts an async query, and
 * its callback caches the rows and refreshes, which calls fillListView again to build the list.
 * Each row's id is its index in the cached list, followed by an add row with id -1. A tap picks
 * the category in picker mode or opens it for editing otherwise. A right fling opens modify and
 * delete for the selected row, or reports null in picker mode when no row is selected.
 */
package com.elvator.financial;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SettlementCateListFragment extends CommonListFragment {
    /**
     * Null until the first query returns; adds and deletes change this list in place instead of
     * querying again.
     */
    private List<SettlementCateEntity> cateList;

    public SettlementCateListFragment(CommonListActivity activity) {
        // A null handler means management mode, which getPromptText, onCmdItemClicked and
        // onRightFling all check.
        this(activity, null);
    }

    public SettlementCateListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        if (cateList == null) {
            DatabaseManager.getInstance().querySettlementCates(rs -> {
                cateList = rs;
                refreshFragment();
            });
        } else {
            for (int i = 0; i < cateList.size(); ++i) {
                SettlementCateEntity cate = cateList.get(i);
                // Each row shows name, money and whether a countdown is linked, judged by
                // countdownMinutes being greater than zero.
                String text = String.format(mActivity.getString(R.string.s_2f_s), cate.name,
                        cate.money, cate.countdownMinutes > 0 ? mActivity.getString(R.string.countdown_associate) : mActivity.getString(R.string.countdown_not_assoc));
                itemList.add(new MenuItem(i, text));
            }
            String text = mActivity.getString(R.string.add_item);
            // The -1 id cannot clash with list indexes, which start at 0.
            itemList.add(new MenuItem(-1, text));
        }
    }

    /**
     * Takes the list so that a delete removes the entity from the same list the row ids index
     * into.
     */
    private void showCateOperations(final List<SettlementCateEntity> cates, final SettlementCateEntity cate) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> itemList) {
                itemList.add(new MenuItem(0, mActivity.getString(R.string.modify)));

                itemList.add(new MenuItem(1, mActivity.getString(R.string.delete)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.project_operation_i);
            }

            @Override
            public void onCmdItemClicked(MenuItem menuItem) {
                switch (menuItem.cmdStrId) {
                    case 0://修改
                        mActivity.enter(new CateEditFragment(mActivity, cate, new RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object obj) {
                                mActivity.back();
                            }
                        }));
                        break;
                    case 1://删除
                        ConfirmDialog.open(mActivity, mActivity.getString(R.string.deleting_an_item_wi), isOK -> {
                            if (isOK) {
                                DatabaseManager.getInstance().deleteSettlementCate(cate, () -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                    // Removing the entity from the cached list drops its row the
                                    // next time rows are built from that list.
                                    cates.remove(cate);
                                    mActivity.back();
                                });
                            }
                        });
                        break;

                }
            }
        });
    }

    @Override
    public String getPromptText() {
        return handler == null ? mActivity.getString(R.string.project_management) : mActivity.getString(R.string.item_selection_inte);
    }

    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        if (menuItem.cmdStrId == -1) {
            //添加
            mActivity.enter(new CateEditFragment(mActivity, new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object obj) {
                    // The new category is appended to the cached list, so it shows as the last
                    // category row above the add row.
                    cateList.add((SettlementCateEntity) obj);
                }
            }));
        } else {
            //选择某项或者修改某项
            final SettlementCateEntity cate = cateList.get(menuItem.cmdStrId);
            if (handler != null) {
                handler.onRefreshRequest(cate);
                mActivity.back();
            } else {
                mActivity.enter(new CateEditFragment(mActivity, cate, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                    }
                }));
            }
        }
    }

    @Override
    public void onRightFling() {
        // A fling works on the highlighted row rather than on a tapped one.
        CommonItem commonItem = mActivity.mListView.getSelectedListItem();
        if (!(commonItem instanceof MenuItem)) {
            //未选中条目时，选择为空
            if (handler != null) {
                // In picker mode a fling with no row selected reports null as the choice and
                // leaves the screen.
                handler.onRefreshRequest(null);
                mActivity.back();
            }
            return;
        }
        MenuItem menuItem = (MenuItem) commonItem;

        // The add row behaves the same on fling as on tap.
        if (menuItem.cmdStrId == -1) {
            onCmdItemClicked(menuItem);
        } else {
            SettlementCateEntity cate = cateList.get(menuItem.cmdStrId);

            showCateOperations(cateList, cate);
        }
    }
}
