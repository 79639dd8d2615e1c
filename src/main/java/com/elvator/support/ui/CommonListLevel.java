/*
 * Adapts a CommonListFragment to a ListTouchFormActivity level. The page serves as click listener
 * and as both list preparers, and each query the activity makes about back confirmation, menus,
 * top-level status, results and right flings goes to the page.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.widget.AdapterView;

import com.elvator.common.ListTouchFormActivity;

public class CommonListLevel extends ListTouchFormActivity.ListLevel {
    protected CommonListFragment handler = null;

    private CommonListLevel(int[] menus, AdapterView.OnItemClickListener listener,
            ListTouchFormActivity.ItemListPreparer preparer,
            ListTouchFormActivity.ItemListPreparer secondPreparer) {
        super(menus, listener, preparer, secondPreparer);
    }

    public CommonListLevel(CommonListFragment pageHandler) {
        // No menu ids are passed; the page supplies every item.
        this(null, pageHandler, pageHandler, pageHandler);
        // The page's prompt, with a comma appended, and its help text become the level's strings.
        setStrings(pageHandler.getPromptText() + ",", pageHandler.getHelpText());
        this.handler = pageHandler;
    }

    public String getBackConfirmPromt() {
        // Without a page, each query gives the same answer as the page base class default: null,
        // false, or no action.
        if (handler != null) {
            return handler.getBackConfirmPromt();
        }
        return null;
    }
    
    public CommonListFragment getCurrentPage() {
        return handler;
    }
    
    public boolean isBackConfirm() {
        if (handler != null) {
            return handler.isBackConfirm();
        }
        return false;
    }

    public boolean isMenuAttached() {
        if (handler != null) {
            return handler.isMenuAttached();
        }
        return false;
    }
    
    public boolean isTopLevel() {
        if (handler != null) {
            return handler.isTopLevel();
        }
        return false;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, intent);
        }
    }
    
    protected void onRightFling() {
        if (handler != null) {
            handler.onRightFling();
        }
    }
}
