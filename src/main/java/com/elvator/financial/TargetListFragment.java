/*
 * Lists stored targets and their categories, and lets the user search, add, classify, rename,
 * delete or, when a handler is supplied, pick one and return it. Data is loaded lazily: each
 * fillListView first starts a DatabaseManager query and returns an empty list, then the query
 * callback stores the result and refreshes. parentId encodes the kind of target: -2 marks a
 * category, -1 an unclassified object, and any other value is the targetId of the category the
 * object was filed under. The nested fragments keep references back to this one and edit its
 * entities list directly, so additions, deletions and reclassifications show up on return without
 * a new query.
 */
package com.elvator.financial;

import android.text.InputType;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.regex.Pattern;

public class TargetListFragment extends CommonListFragment {
    /**
     * Null until the first query returns; a MenuItem id of 0 or more is an index into this list,
     * so it must stay in step with the rows built from it.
     */
    List<TargetEntity> entities;

    /**
     * 对象管理界面
     *
     * @param activity
     */
    public TargetListFragment(CommonListActivity activity) {
        // Without a handler the screen manages targets; with one it selects a target and hands it
        // back.
        this(activity, null);
    }

    public TargetListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);
    }

    @Override
    public void fillListView(List<CommonItem> items) {
        // The lambda parameter shadows this field, hence this.entities; the empty first pass is
        // replaced once refreshFragment rebuilds the rows.
        if (entities == null) {
            DatabaseManager.getInstance().queryTargets(entities -> {
                this.entities = entities;
                refreshFragment();
            });
            return;
        }

        // Negative ids are commands (-4 search, -2 none, -1 add object, -3 add category), so they
        // never clash with list indexes.
        items.add(new MenuItem(-4, mActivity.getString(R.string.search_for)));
        for (int i = 0; i < entities.size(); ++i) {
            TargetEntity entity = entities.get(i);
            items.add(new MenuItem(i, entity.name));
        }

        if (handler != null) {
            // The "none" row is offered only in selection mode, which lets the -2 branch call
            // handler without a null check.
            items.add(new MenuItem(-2, mActivity.getString(R.string.none)));
        }
        items.add(new MenuItem(-1, mActivity.getString(R.string.add_object)));
        items.add(new MenuItem(-3, mActivity.getString(R.string.add_object_classifi)));
    }

    @Override
    public String getPromptText() {
        // The prompt tells the user whether this screen is for management or for selection.
        return handler == null
                ? mActivity.getString(R.string.object_management_i)
                : mActivity.getString(R.string.object_selection_in);
    }

    @Override
    public void onCmdItemClicked(MenuItem item) {
        // 新建对象
        if (item.cmdStrId == -1) {
            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_an_obj),
                    null, null, InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, value -> {
                        // The new object is appended to the local list only after the insert
                        // supplies its id.
                        TargetEntity entity = new TargetEntity();
                        entity.setName(value);
                        DatabaseManager.getInstance().insertTarget(entity, id -> {
                            entity.setTargetId(id);
                            entities.add(entity);

                            refreshFragment();
                            Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                        });
                    });
        } else if (item.cmdStrId == -2) { // 无
            // Null is returned to mean that no target was selected.
            handler.onRefreshRequest(null);
            mActivity.back();
        } else if (item.cmdStrId == -3) {
            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_object),
                    null, null, InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, value -> {
                        TargetEntity entity = new TargetEntity();
                        entity.setParentId(-2); // -2 表示对象类别
                        entity.setName(value);
                        DatabaseManager.getInstance().insertTarget(entity, id -> {
                            entity.setTargetId(id);
                            // 插入到第一个非类别对象之前，找不到时插入到开头
                            int index = 0;
                            // With two categories followed by objects, index becomes 2, so the new
                            // category lands after the existing ones; a list of only categories,
                            // or an empty one, leaves index 0.
                            for (int i = 0; i < entities.size(); ++i) {
                                TargetEntity en = entities.get(i);
                                if (en.parentId != -2) {
                                    index = i;
                                    break;
                                }
                            }

                            entities.add(index, entity);
                            refreshFragment();
                            Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                        });
                    });
        } else if (item.cmdStrId == -4) {
            InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_search),
                    null, null, InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, value -> {
                        // 正则表达式，匹配非法字符
                        String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？|-]";
                        // Each character in the class, ASCII or full-width punctuation, is removed
                        // rather than rejected, so input with a trailing question mark still
                        // searches for the bare text.
                        Pattern p = Pattern.compile(regEx);
                        // 替换非法字符为空
                        searchTargets(p.matcher(value).replaceAll(""));
                    });
        } else {
            // Every id that reaches this branch is 0 or more and is the list index assigned in
            // fillListView.
            TargetEntity entity = entities.get(item.cmdStrId);
            // Categories always open their members, in both modes; only plain objects are opened
            // or returned.
            if (entity.parentId == -2) { // 对象类别
                openClassificationMembers(entity);
            } else {
                if (handler == null) {
                    openTarget(entity);
                } else {
                    handler.onRefreshRequest(entity);
                    mActivity.back();
                }
            }
        }
    }

    @Override
    public void onRightFling() {
        // A right fling acts on the highlighted row rather than on a tapped one.
        CommonItem item = mActivity.mListView.getSelectedListItem();
        if (item == null || !(item instanceof MenuItem)) return;
        int position = ((MenuItem) item).cmdStrId;
        // Command rows have negative ids and no target to act on.
        if (position < 0) return;

        TargetEntity entity = entities.get(position);
        // Unlike a click, a fling on a category opens its action menu, so categories can be
        // renamed or deleted from here.
        if (entity.parentId == -2) { // 对象类别
            openTarget(entity);
        } else {
            if (handler == null) {
                openTarget(entity);
            } else {
                handler.onRefreshRequest(entity);
                mActivity.back();
            }
        }
    }

    private void searchTargets(String filter) {
        DatabaseManager.getInstance().queryTargetsByName(filter, targets -> {
            // When no result comes back the user hears a message and this screen stays as it is.
            if (Fusion.isEmpty(targets)) {
                Fusion.syncTTS(mActivity.getString(R.string.no_related_objects));
                return;
            }

            mActivity.enter(new TargetSelectionFragment(this, mActivity, handler, targets));
        });
    }

    private void openTarget(TargetEntity entity) {
        openTargetWithHandler(entity, null);
    }

    /**
     * The handler given here becomes the action fragment's refreshHandler, which is called only
     * after a delete; openTarget passes null, so no caller is notified then.
     */
    final void openTargetWithHandler(TargetEntity entity, RefreshRequestHandler handler) {
        mActivity.enter(new TargetActionFragment(this, mActivity, entity, handler));
    }

    private void openClassificationMembers(TargetEntity target) {
        // An anonymous list for one category, with its own members list kept apart from the outer
        // entities.
        mActivity.enter(new CommonListFragment(mActivity, handler) {
            private List<TargetEntity> entities;

            @Override
            public void fillListView(List<CommonItem> items) {
                if (entities == null) {
                    // Members are fetched by the category's targetId, the value its objects carry
                    // as parentId.
                    DatabaseManager.getInstance().queryTargetsByType(target.targetId, entities -> {
                        this.entities = entities;
                        refreshFragment();
                    });
                    return;
                }

                for (int i = 0; i < entities.size(); ++i) {
                    TargetEntity entity = entities.get(i);
                    items.add(new MenuItem(i, entity.name));
                }
                items.add(new MenuItem(-1, mActivity.getString(R.string.add_object)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.object_classificati_1);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                // 新建对象
                if (item.cmdStrId == -1) {
                    InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_an_obj),
                            null, null, InputType.TYPE_CLASS_TEXT,
                            InputDialog.DefaultValidator, value -> {
                                TargetEntity entity = new TargetEntity();
                                // New members take the category's targetId as parentId, so they
                                // are filed straight into this category.
                                entity.setParentId(target.targetId);
                                entity.setName(value);
                                DatabaseManager.getInstance().insertTarget(entity, id -> {
                                    entity.setTargetId(id);
                                    // Only this member list receives the new object; the outer
                                    // list is not changed.
                                    entities.add(entity);

                                    refreshFragment();
                                    Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                                });
                            });
                } else {
                    TargetEntity entity = entities.get(item.cmdStrId);
                    if (handler == null) {
                        // The callback runs after a delete in the action fragment: it drops the
                        // member here and goes back once the category has no members left.
                        openTargetWithHandler(entity, result -> {
                            entities.remove(entity);
                            if (entities.isEmpty()) {
                                mActivity.back();
                            }
                        });
                    } else {
                        // In selection mode the chosen member is returned through the same handler
                        // the outer list was given.
                        handler.onRefreshRequest(entity);
                        mActivity.notifyBackToPreviousLevel(mActivity, 2);
                    }
                }
            }
        });
    }

    /**
     * Offers rename, delete and, for unclassified objects, classification of one target. fragment
     * is the outer list to update after a change, and refreshHandler, when set, is told of a
     * deletion.
     */
    class TargetActionFragment extends CommonListFragment {
        final TargetListFragment fragment;
        final TargetEntity entity;
        final RefreshRequestHandler refreshHandler;

        TargetActionFragment(TargetListFragment fragment, CommonListActivity activity,
                             TargetEntity entity, RefreshRequestHandler handler) {
            super(activity);
            this.fragment = fragment;
            this.entity = entity;
            refreshHandler = handler;
        }

        @Override
        public void fillListView(List<CommonItem> items) {
            items.add(new MenuItem(0, mActivity.getString(R.string.modify)));
            // Only objects with parentId -1 get the classify row; categories and already
            // classified objects do not.
            if (entity.parentId == -1) { // 未归类的对象
                items.add(new MenuItem(2, mActivity.getString(R.string.set_object_classifi)));
            }
            items.add(new MenuItem(1, mActivity.getString(R.string.delete)));
        }

        @Override
        public String getPromptText() {
            return mActivity.getString(R.string.object_operating_in);
        }

        @Override
        public void onCmdItemClicked(MenuItem item) {
            switch (item.cmdStrId) {
                case 0: // 修改名称
                    InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_a_new_objectname),
                            null, entity.name, InputType.TYPE_CLASS_TEXT,
                            InputDialog.DefaultValidator, value -> {
                                // The name is set on the shared entity before the update, so lists
                                // holding this entity show the new name without a new query.
                                entity.setName(value);
                                DatabaseManager.getInstance().updateTarget(entity, result -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.modified_successful));
                                    mActivity.back();
                                });
                            });
                    break;
                case 1: // 删除对象
                    // A category is deleted only when its member query returns nothing; otherwise
                    // the user hears that deletion is not allowed and nothing changes.
                    if (entity.parentId == -2) { // 对象类别
                        DatabaseManager.getInstance().queryTargetsByType(entity.targetId, list -> {
                            if (Fusion.isEmpty(list)) {
                                ConfirmDialog.open(mActivity, mActivity.getString(R.string.del_object_cat_w), confirmed -> {
                                    if (confirmed) {
                                        DatabaseManager.getInstance().deleteTarget(entity, () -> {
                                            Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                            // Removing the entity from the outer list keeps its
                                            // indexes in step with the rows it renders after going
                                            // back.
                                            fragment.entities.remove(entity);

                                            if (refreshHandler != null) {
                                                refreshHandler.onRefreshRequest(entity);
                                            }
                                            mActivity.back();
                                        });
                                    }
                                });
                            } else {
                                Fusion.syncTTS(mActivity.getString(R.string.it_is_not_allowed_t));
                            }
                        });
                    } else {
                        ConfirmDialog.open(mActivity, mActivity.getString(R.string.deleting_an_object), confirmed -> {
                            if (confirmed) {
                                DatabaseManager.getInstance().deleteTarget(entity, () -> {
                                    Fusion.syncForceTTS(mActivity.getString(R.string.deleted_successfull));
                                    fragment.entities.remove(entity);

                                    if (refreshHandler != null) {
                                        refreshHandler.onRefreshRequest(entity);
                                    }
                                    mActivity.back();
                                });
                            }
                        });
                    }
                    break;
                case 2: // 归类至...
                    // The picker receives this action fragment so it can reach both the target
                    // being classified and the outer list.
                    mActivity.enter(new TargetClassPickerFragment(this, mActivity));
                    break;
                default:
                    break;
            }
        }

        class TargetClassPickerFragment extends CommonListFragment {
            /**
             * Holds only categories, loaded by asking for targets of type -2.
             */
            List<TargetEntity> entities;
            final TargetActionFragment action;

            TargetClassPickerFragment(TargetActionFragment action, CommonListActivity activity) {
                super(activity);
                this.action = action;
            }

            @Override
            public void fillListView(List<CommonItem> items) {
                if (entities == null) {
                    DatabaseManager.getInstance().queryTargetsByType(-2, entities -> {
                        this.entities = entities;
                        refreshFragment();
                    });

                    return;
                }

                for (int i = 0; i < entities.size(); ++i) {
                    TargetEntity entity = entities.get(i);
                    items.add(new MenuItem(i, entity.name));
                }
                items.add(new MenuItem(-3, mActivity.getString(R.string.add_object_classifi)));
            }

            @Override
            public String getPromptText() {
                return mActivity.getString(R.string.object_classificati);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                if (item.cmdStrId == -3) {
                    InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_object),
                            null, null, InputType.TYPE_CLASS_TEXT,
                            InputDialog.DefaultValidator, value -> {
                                TargetEntity entity = new TargetEntity();
                                entity.setParentId(-2); // -2 表示对象类别
                                entity.setName(value);
                                DatabaseManager.getInstance().insertTarget(entity, id -> {
                                    entity.setTargetId(id);
                                    // 插入到第一个非类别对象之前，找不到时插入到开头
                                    int index = 0;
                                    // Same placement rule as in the outer list: the new category
                                    // goes before the first non-category entry, or at index 0 when
                                    // there is none.
                                    for (int i = 0; i < action.fragment.entities.size(); ++i) {
                                        TargetEntity en = action.fragment.entities.get(i);
                                        if (en.parentId != -2) {
                                            index = i;
                                            break;
                                        }
                                    }

                                    action.fragment.entities.add(index, entity);
                                    // The category is also appended to the picker's own list so it
                                    // can be chosen straight away.
                                    entities.add(entity);

                                    refreshFragment();
                                    Fusion.syncTTS(mActivity.getString(R.string.added_successfully));
                                });
                            });
                    // Returning here keeps the add row's id -3 from reaching the index lookup
                    // below.
                    return;
                }

                TargetEntity entity = entities.get(item.cmdStrId);
                // The object joins the chosen category by taking its targetId as parentId, set on
                // the shared entity before the update.
                action.entity.parentId = entity.targetId;
                DatabaseManager.getInstance().updateTarget(action.entity, result -> {
                    // Once filed, the object is removed from the outer list it was opened from.
                    action.fragment.entities.remove(action.entity);
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                    Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                });
            }
        }
    }
}
