/*
 * Base for one page of a CommonListActivity: a plain object, not an Android fragment, that fills
 * the activity's shared item list, answers the level's questions about prompts, back confirmation
 * and menus, and handles item clicks. The level prepares the list through doSomethingWithItemList,
 * which clears the list and calls fillListView. Clicks arrive through onItemClick, which speaks
 * the item and then dispatches it.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;

import java.util.List;

public abstract class CommonListFragment
        implements AdapterView.OnItemClickListener, ListTouchFormActivity.ItemListPreparer {
    /**
     * Ids for command items. The web codes below reuse the same negative values, so a value has a
     * meaning only within its own group.
     */
    protected static final int LIST_ITEM_NOACTION = 0;
    protected static final int LIST_ITEM_ADD = -1;
    protected static final int LIST_ITEM_RENAME = -2;
    protected static final int LIST_ITEM_DELETE = -3;
    protected static final int LIST_ITEM_PRODUCT = -4;
    protected static final int LIST_ITEM_VENDOR = -5;
    protected static final int LIST_ITEM_FAVORITE = -6;
    protected static final int LIST_ITEM_UPLOAD = -7;
    protected static final int LIST_ITEM_KEY = -8;
    protected static final int LIST_ITEM_UPDATE = -9;
    protected static final int LIST_ITEM_SEND = -10;
    protected static final int LIST_ITEM_LEARN = -11;
    protected static final int LIST_ITEM_CANCEL = -12;
    protected static final int LIST_ITEM_MATCH = -13;
    protected static final int LIST_ITEM_REMARK = -14;

    protected final int LIST_WEB_CONTROLLER_ITEM = -5;
    protected static final int LIST_WEB_ERROR_ITEM = -1;
    protected static final int LIST_WEB_UPDATE_ITEM = -2;
    protected static final int LIST_WEB_PRODUCT_ITEM = -3;
    protected static final int LIST_WEB_VENDOR_ITEM = -4;
    
    protected final int WEB_REQUEST_INIT = 0;
    protected final int WEB_REQUEST_FAILED = -1;
    protected final int WEB_REQUEST_SUCCESS = 1;
    
    protected final String WEB_CODE = "code";
    protected final String WEB_TOKEN = "token";
    protected final String WEB_RESPONSE = "response";
    
    protected final String KEY_PREF_WATCH_USER = "watch_user_list";
    protected final String KEY_PREF_WATCH_TOPIC = "watch_topic_list";
    
    /**
     * The list and adapter belong to this activity and are shared by all pages, so only the
     * current level's page should fill them.
     */
    public final CommonListActivity mActivity;
    
    protected final RefreshRequestHandler handler;
    
    public CommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        this.mActivity = activity;
        this.handler = handler;
    }
    
    public CommonListFragment(CommonListActivity activity) {
        this.mActivity = activity;
        this.handler = null;
    }
    
    @Override
    public void doSomethingWithItemList() {
        // Clearing first means fillListView always starts from an empty list.
        List<CommonItem> commonItems = mActivity.getListItems();
        commonItems.clear();
        fillListView(commonItems);
    }
    
    public abstract void fillListView(List<CommonItem> commonItems);
    
    public String getBackConfirmPromt() {
        return null;
    }

    public CommonListActivity getActivity() {
        return mActivity;
    }

    public String getHelpText() {
        return getPromptText();
    }
    
    public List<CommonItem> getListModel() { 
        return mActivity.getListItems();
    }

    public abstract String getPromptText();

    public boolean isBackConfirm() {
        return false;
    }
    
    public boolean isMenuAttached() {
        return false;
    }
    
    public boolean isTopLevel() {
        return false;
    }
    
    @SuppressWarnings("unused")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }
    
    public void onCmdItemClicked(MenuItem item) {
        
    }

    /**
     * Called when the level that shows this page is closed. A page that observes data for the
     * activity's lifetime stops observing here.
     */
    public void onLeave() {
    }
    
    public void onDataItemClicked(CommonItem item) {
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the activity's list directly, so that list must be the one the adapter
        // shows.
        CommonItem item = mActivity.getListItems().get(position);
        // The item is spoken synchronously before any handler runs.
        Fusion.syncTTS(item.getCommonSpeakString(mActivity));
        // Dispatch order: a command item's callback wins and ends handling, then an ExtendListItem
        // may claim the click by returning true. Any other MenuItem, including either of those,
        // goes to onCmdItemClicked, and every remaining item goes to onDataItemClicked.
        if ((item instanceof CommandListItem)
                && (((CommandListItem) item).getEvent() != null)) {
            ((CommandListItem) item).getEvent().onClicked((CommandListItem) item);
            return;
        }
        if (item instanceof ExtendListItem) {
            if (((ExtendListItem)item).onClicked((ExtendListItem) item)) {
                return;
            }
        }
        
        if (item instanceof MenuItem) {
            onCmdItemClicked((MenuItem) item);
        } else {
            onDataItemClicked(item);
        }
    }
    
    public void onRightFling() {
        
    }

    /**
     * Refills the list and notifies the adapter without rebinding the activity's click listener,
     * which refreshListView also does.
     */
    public void refreshFragment() {
        List<CommonItem> menuItems = getListModel();
        menuItems.clear();
        fillListView(menuItems);
        
        refreshModel();
    }

    public void refreshListView() {
        // Re-runs the preparer, rebinds the activity's list with this page as the listener, then
        // notifies the adapter.
        doSomethingWithItemList();
        mActivity.refreshListView(CommonListFragment.this);
        mActivity.getListAdapter().notifyDataSetChanged();
    }

    public void refreshModel() {
        // Only notifies the adapter, for changes made in place to existing items.
        mActivity.getListAdapter().notifyDataSetChanged();
    }
    
    public interface RefreshRequestHandler {
        public void onRefreshRequest(Object tag);
    }
}
