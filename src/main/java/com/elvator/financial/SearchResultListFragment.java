/*
 * Lists the targets found by a name search, each with its index as menu id, and sends the chosen
 * one straight to the StatisticsFragment that owns the search screen.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 *
 * 从搜索结果中选择一个对象
 *
 */
class SearchResultListFragment extends CommonListFragment {

    /**
     * Raw list whose elements are cast to TargetEntity when filling and on click.
     */
    private final List entities;
    private final EntitySelectFragment parentFragment;

    SearchResultListFragment(EntitySelectFragment parentFragment, CommonListActivity activity, RefreshRequestHandler handler, List entities) {
        super(activity, handler);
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
        return mActivity.getString(R.string.search_results_inte);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        TargetEntity entity = (TargetEntity) entities.get(item.cmdStrId);
        // Goes through parentFragment.owner so the choice reaches the same StatisticsFragment;
        // this screen is not closed here.
        parentFragment.owner.queryByTarget(entity);
    }
}
