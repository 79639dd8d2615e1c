/*
 * Shows every statistics target for selection and passes the choice to the owning
 * StatisticsFragment through queryByTarget. The list starts with a search entry (id -2), continues
 * with one entry per target indexed from 0, and ends with a none entry (id -1). Targets whose
 * parentId is -2 are groups: choosing one loads its members and opens SubCategoryListFragment,
 * while a search opens SearchResultListFragment; both report back through this fragment's owner.
 */
package com.elvator.financial;

import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 列出所有的统计对象，供选择
 *
 */
class EntitySelectFragment extends CommonListFragment {

    private final List entities;
    /**
     * Package-visible so the child fragments can reach queryByTarget on the same
     * StatisticsFragment.
     */
    final StatisticsFragment owner;

    EntitySelectFragment(StatisticsFragment owner, CommonListActivity activity, List entities) {
        super(activity);
        this.owner = owner;
        this.entities = entities;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        list.add(new MenuItem(-2, mActivity.getString(R.string.search_for)));
        for (int i = 0; i < entities.size(); i++) {
            TargetEntity entity = (TargetEntity) entities.get(i);
            list.add(new MenuItem(i, entity.name));
        }
        list.add(new MenuItem(-1, mActivity.getString(R.string.none)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.object_selection_in);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        int id = item.cmdStrId;
        if (id == -1) {
            // null stands for no target.
            owner.queryByTarget(null);
        } else if (id == -2) {
            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_search), null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                //去除字符串中的特殊字符
                String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(text);
                // Every match of the character class is removed before the name query, e.g.
                // "Li,Ming!" becomes "LiMing".
                text = matcher.replaceAll("");
                DatabaseManager.getInstance().queryTargetsByName(text, list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(mActivity.getString(R.string.no_related_objects));
                    } else {
                        // This fragment is passed along so the result list can reach owner.
                        mActivity.enter(new SearchResultListFragment(this, mActivity, handler, list));
                    }
                });
            });
        } else {
            TargetEntity entity = (TargetEntity) entities.get(id);
            // parentId -2 marks a group; its targetId is then used as the type for the member
            // query.
            if (entity.parentId == -2) {
                DatabaseManager.getInstance().queryTargetsByType(entity.targetId, list -> {
                    if (Fusion.isEmpty(list)) {
                        Fusion.syncTTS(mActivity.getString(R.string.no_objects_under_th));
                    } else {
                        mActivity.enter(new SubCategoryListFragment(this, mActivity, list));
                    }
                });
            } else {
                owner.queryByTarget(entity);
            }
        }
    }
}
