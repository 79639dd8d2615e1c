/*
 * Lists the member targets of one target group, each with its index as menu id, and passes the
 * chosen one to the StatisticsFragment that owns the selection screen.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * 财务目标子类的选择列表
 *
 */
class SubCategoryListFragment extends CommonListFragment {

    /**
     * Raw list; each element is cast to TargetEntity when filling and on click.
     */
    private final List entities;
    private final EntitySelectFragment parentFragment;

    SubCategoryListFragment(EntitySelectFragment parentFragment, CommonListActivity activity, List entities) {
        super(activity);
        this.parentFragment = parentFragment;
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
        return mActivity.getString(R.string.object_classificati_1);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        TargetEntity entity = (TargetEntity) entities.get(item.cmdStrId);
        // Reaches queryByTarget through the parent's package-visible owner field.
        parentFragment.owner.queryByTarget(entity);
    }
}
