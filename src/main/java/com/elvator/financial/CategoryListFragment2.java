/*
 * Manages revenue or expenditure categories as a two-level list: top-level categories with parent
 * id -1, each opening a child list of items whose parent id is the category's id. Both levels load
 * lazily from DatabaseManager and cache the result in a list whose indexes double as menu ids,
 * with id -1 reserved for an add entry. A right fling opens a modify/delete menu that edits the
 * cached entity in place. With no RefreshRequestHandler the screens only manage entries; with one,
 * picking a constant category or any item passes it to the handler and closes the lists.
 */
package com.elvator.financial;

import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 *
 * 财务分类列表，不修改上一个列表，而是在本列表生成一个新的子列表
 *
 */
public class CategoryListFragment2 extends CommonListFragment {

    /**
     * Passed both as the type flag of every query and as setRevenue of every new entry, so one
     * fragment instance shows only one of the two kinds.
     */
    private final boolean isCategory;
    /**
     * Null until the first query returns; later adds and deletes change this list in place instead
     * of reloading it.
     */
    private List<RevenueExpenditureCateEntity> categories;

    public CategoryListFragment2(CommonListActivity activity, boolean isCategory) {
        this(activity, isCategory, null);
    }

    public CategoryListFragment2(CommonListActivity activity, boolean isCategory, RefreshRequestHandler handler) {
        super(activity, handler);
        this.isCategory = isCategory;
    }

    @Override
    public void fillListView(List<CommonItem> list) {
        // The first fill only starts the query and adds no rows; the callback caches the result
        // and refreshes, so the next fill builds the rows. Example: cached [Food, Salary] gives
        // ids 0 and 1, then the add entry with id -1.
        if (categories == null) {
            DatabaseManager.getInstance().queryRevenueExpenditureCatesByType(-1, isCategory, cates -> {
                categories = cates;
                refreshFragment();
            });
        } else {
            for (int i = 0; i < categories.size(); i++) {
                RevenueExpenditureCateEntity category = categories.get(i);
                list.add(new MenuItem(i, category.name));
            }
            list.add(new MenuItem(-1, mActivity.getString(R.string.add_category)));
        }
    }

    @Override
    public String getPromptText() {
        // A handler means the list was opened to pick a category, so the selection prompt replaces
        // the management one.
        return handler == null ? mActivity.getString(R.string.classification_mana) : mActivity.getString(R.string.category_selection);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        int id = item.cmdStrId;
        // -1 is the add entry; any other id is an index into categories.
        if (id == -1) {
            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_catego), null,
                    null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                        RevenueExpenditureCateEntity cate = new RevenueExpenditureCateEntity();
                        cate.setName(text);
                        // Parent id -1 makes the new entry top-level, matching the -1 filter used
                        // by the query in fillListView.
                        cate.setParentId(-1);
                        cate.setRevenue(isCategory);
                        DatabaseManager.getInstance().insertRevenueExpenditureCate(cate, id1 -> {
                            // The database id is set before caching so later updates and deletes
                            // address the stored row.
                            cate.setId(id1);
                            // Appended to the cache instead of reloading, so its index becomes the
                            // next free menu id.
                            categories.add(cate);
                            refreshFragment();
                            Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                        });
                    });
        } else {
            RevenueExpenditureCateEntity cate = categories.get(item.cmdStrId);
            // Constant categories have no item list: in selection mode they are returned directly,
            // otherwise the user hears that they can't be changed.
            if (cate.isConstant()) {
                if (handler != null) {
                    handler.onRefreshRequest(cate);
                    mActivity.back();
                } else {
                    Fusion.syncTTS(mActivity.getString(R.string.constant_cate_unchange_w));
                }
            } else {
                // Non-constant categories open their item list even in selection mode; the pick
                // then happens at the item level.
                openSubList(cate);
            }
        }
    }

    @Override
    public void onRightFling() {
        CommonItem item = mActivity.mListView.getSelectedListItem();
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) item;
            // Flinging on the add entry acts like clicking it, since it has no entity to edit.
            if (menuItem.cmdStrId == -1) {
                onCmdItemClicked(menuItem);
                return;
            }
            RevenueExpenditureCateEntity cate = categories.get(menuItem.cmdStrId);
            // true selects top-level wording and the plain delete call in showEntityMenu.
            showEntityMenu(categories, cate, true);
        }
    }

    /**
     * 修改指定的二级列表项时，弹出二级功能的菜单。
     * 适用于一级和二级菜单
     *
     * @param entitySet     字段集合
     * @param rawEntity     字段
     * @param isCategory    是否是分类
     */
    private void showEntityMenu(List<RevenueExpenditureCateEntity> entitySet, RevenueExpenditureCateEntity rawEntity, boolean isCategory) {
        // The isCategory parameter shadows the field and means top level versus item level, not
        // the revenue flag. Constant entries get a spoken refusal instead of the menu.
        if (rawEntity.isConstant()) {
            Fusion.syncTTS(mActivity.getString(R.string.constant_cate_unchange_w));
            return;
        }
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<CommonItem> list) {
                // Menu ids: 0 renames, 1 deletes.
                list.add(new MenuItem(0, mActivity.getString(R.string.modify)));
                list.add(new MenuItem(1, mActivity.getString(R.string.delete)));
            }

            @Override
            public String getPromptText() {
                return String.format(mActivity.getString(R.string.s_operator_interf),
                        isCategory ? mActivity.getString(R.string.classification) : mActivity.getString(R.string.project));
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                int id = item.cmdStrId;
                if (id == 0) {
                    InputDialog.openInput(mActivity, String.format(mActivity.getString(R.string.financial_enter_new_catename_w), isCategory ? mActivity.getString(R.string.classification) : mActivity.getString(R.string.project)), null,
                            null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                                // The cached entity is renamed in place before the update, so the
                                // list behind this menu shows the new name after back().
                                rawEntity.setName(text);
                                DatabaseManager.getInstance().updateRevenueExpenditureCate(rawEntity, updated -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.modified_successful));
                                    mActivity.back();
                                });
                            });
                } else if (id == 1) {
                    ConfirmDialog.open(mActivity, mActivity.getString(isCategory ? R.string.deleting_a_category_w : R.string.deleting_a_project_w), result -> {
                        if (result) {
                            // Top-level entries use deleteRevenueExpenditureCate, item-level
                            // entries deleteRevenueExpenditureCateWithRecords.
                            if (isCategory) {
                                DatabaseManager.getInstance().deleteRevenueExpenditureCate(rawEntity, () -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                    // Runs in the delete callback, so the caller's cached list
                                    // changes only once DatabaseManager reports completion; later
                                    // entries move down one index.
                                    entitySet.remove(rawEntity);
                                    mActivity.back();
                                });
                            } else {
                                DatabaseManager.getInstance().deleteRevenueExpenditureCateWithRecords(rawEntity, () -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                    entitySet.remove(rawEntity);
                                    mActivity.back();
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void openSubList(RevenueExpenditureCateEntity category) {
        // Copied to a final local so the anonymous fragment and its lambdas can use it as the
        // parent id for queries and new items.
        final int id = category.id;

        // 生成一个列表，不修改原列表，而是在原列表的基础上生成一个新的子列表
        mActivity.enter(new CommonListFragment(mActivity, handler) {
            private List<RevenueExpenditureCateEntity> entities;

            @Override
            public void fillListView(List<CommonItem> list) {
                // Same lazy pattern as the top level, filtered by the category's id instead of -1.
                if (entities == null) {
                    DatabaseManager.getInstance().queryRevenueExpenditureCatesByType(id, isCategory, cates -> {
                        entities = cates;
                        refreshFragment();
                    });
                } else {
                    for (int i = 0; i < entities.size(); i++) {
                        RevenueExpenditureCateEntity entity = entities.get(i);
                        list.add(new MenuItem(i, entity.name));
                    }
                    list.add(new MenuItem(-1, mActivity.getString(R.string.add_item)));
                }
            }

            @Override
            public String getPromptText() {
                return handler == null ? mActivity.getString(R.string.project_management) : mActivity.getString(R.string.item_selection_inte);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                int id0 = item.cmdStrId;
                if (id0 == -1) {
                    InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_a_proj), null,
                            null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                                RevenueExpenditureCateEntity entity = new RevenueExpenditureCateEntity();
                                entity.setName(text);
                                // The parent id ties the new item to the opened category.
                                entity.setParentId(id);
                                entity.setRevenue(isCategory);
                                DatabaseManager.getInstance().insertRevenueExpenditureCate(entity, id1 -> {
                                    entity.setId(id1);
                                    entities.add(entity);
                                    refreshFragment();
                                    Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                                });
                            });
                } else {
                    RevenueExpenditureCateEntity entity = entities.get(id0);
                    // Without a handler a click renames the item; deleting is reached only through
                    // the right-fling menu.
                    if (handler == null) {
                        InputDialog.openInput(mActivity, mActivity.getString(R.string.enter_newproject_name), null,
                                null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> {
                                    entity.setName(text);
                                    // Refreshes after the update so the new name, already set on
                                    // the cached entity, is shown.
                                    DatabaseManager.getInstance().updateRevenueExpenditureCate(entity, updated -> refreshFragment());
                                });
                    } else {
                        // At this level the handler receives an item, whereas at the top level it
                        // receives a constant category.
                        handler.onRefreshRequest(entity);
                        // 关闭项目列表和分类列表
                        mActivity.back();
                        mActivity.back();
                    }
                }
            }

            @Override
            public void onRightFling() {
                CommonItem item = mActivity.getListView().getSelectedListItem();
                // Same rules as the top-level fling, but false gives item wording and the
                // WithRecords delete call.
                if (item != null && item instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) item;
                    if (menuItem.cmdStrId == -1) {
                        onCmdItemClicked(menuItem);
                        return;
                    }
                    RevenueExpenditureCateEntity entity = entities.get(menuItem.cmdStrId);
                    showEntityMenu(entities, entity, false);
                }
            }
        });
    }
}
