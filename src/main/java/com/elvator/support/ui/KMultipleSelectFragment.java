/*
 * A page for choosing several items: it makes the listed items selectable, puts a select-all row
 * at index 0, toggles items on tap and speaks the new state. CommonListActivity calls
 * resetSelectable when the level closes, clearing the flags on whatever the shared list then
 * holds.
 */
package com.elvator.support.ui;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;

import java.util.Iterator;
import java.util.List;

public abstract class KMultipleSelectFragment extends CommonListFragment {
	
	protected boolean multipleSelectEnable = false;
	
	protected MenuItem selectAllItem;
    
    protected MenuItem quitSelectAllItem;

	public KMultipleSelectFragment(CommonListActivity activity) {
		super(activity);

		// Both header rows use their string resource id as item id and report themselves as
		// multi-mode, long-clickable and multi-selectable.
		selectAllItem = new MenuItem(R.string.select_all, activity.getString(R.string.select_all)) {
		    @Override
		    public boolean isInMultiMode() {
		        return true;
		    }

		    @Override
		    public boolean isLongClickable() {
		        return true;
		    }

		    @Override
		    public boolean isMultiSelectable() {
		        return true;
		    }
		};

		quitSelectAllItem = new MenuItem(R.string.quit_select_all, activity.getString(R.string.quit_select_all)) {
		    @Override
		    public boolean isInMultiMode() {
		        return true;
		    }

		    @Override
		    public boolean isLongClickable() {
		        return true;
		    }

		    @Override
		    public boolean isMultiSelectable() {
		        return true;
		    }
		};
	}
	
	@Override
	public void fillListView(List<CommonItem> commonItems) {
		// Only items already in the list are marked, and doSomethingWithItemList clears the list
		// beforehand, so an override adds its data items before calling this.
		for (CommonItem item : commonItems) {
			item.setSelectable(true);
		}
		multipleSelectEnable = true;
		commonItems.add(0, selectAllItem);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.enter_multi_select);
	}

	public abstract void onLongPress();
	
	@Override
	public void onCmdItemClicked(MenuItem item) {
		// Tapping the header swaps it between select-all and quit-select-all at index 0 and speaks
		// the result; any other command item only refreshes the adapter.
		if (item == selectAllItem) {
            selectAll(true);
            getListModel().set(0, quitSelectAllItem);
            Fusion.syncTTS(mActivity.getString(R.string.all_selected));
        } else if (item == quitSelectAllItem) {
            selectAll(false);
            getListModel().set(0, selectAllItem);
            Fusion.syncTTS(mActivity.getString(R.string.deselected));
        }
		refreshModel();
	}
	
	@Override
	public void onDataItemClicked(CommonItem item) {
		item.setSelected(!item.isSelected());
		Fusion.syncTTS(item.isSelected() ? mActivity.getString(R.string.selected) : 
			mActivity.getString(R.string.not_selected));
		refreshModel();
	}
	
	public void resetSelectable() {
		Iterator<CommonItem> iterator = getListModel().iterator();
		while (iterator.hasNext()) {
			CommonItem item = iterator.next();
			item.setSelectable(false);
			item.setSelected(false);
		}
	}
	
	protected void selectAll(boolean isSelected) {
		List<CommonItem> listModel = getListModel();
		// Starts at 1 to skip the header row at index 0; with a header and three items, indices 1
		// to 3 change.
		for ( int i=1; i<listModel.size(); i++ ) {
			listModel.get(i).setSelected(isSelected);
		}
	}
	
}
