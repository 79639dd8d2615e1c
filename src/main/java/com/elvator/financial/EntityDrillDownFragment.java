/*
 * Lists TargetEntity objects by name, with each menu id equal to the entity's index in the given
 * list. Choosing one loads the borrow records for its targetId and opens them in
 * BorrowListFragment2, or speaks a notice when none exist.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 *
 * 选择一个对象，列出其相关记录
 *
 */
class EntityDrillDownFragment extends CommonListFragment {

    /**
     * Raw list; every element must be a TargetEntity or the casts below throw ClassCastException.
     */
    private final List entities;

    EntityDrillDownFragment(CommonListFragment callback, CommonListActivity activity, List entities) {
        super(activity);
        this.entities = entities;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        for (int i = 0; i < entities.size(); i++) {
            TargetEntity entity = (TargetEntity) entities.get(i);
            list.add(new MenuItem(i, entity.name));
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.object_selection_in);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        TargetEntity entity = (TargetEntity) entities.get(item.cmdStrId);
        // The query is asynchronous, so the next screen opens from its callback.
        DatabaseManager.getInstance().queryBorrowsByTarget(entity.targetId, list -> {
            if (Fusion.isEmpty(list)) {
                Fusion.syncTTS(mActivity.getString(R.string.correlation_record));
            } else {
                mActivity.enter(new BorrowListFragment2(mActivity, null, list));
            }
        });
    }
}
