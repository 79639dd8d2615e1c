/*
 * A page whose long press shows an operations menu. Its right fling, and a long press of delete in
 * KCommonListActivity, start batch delete, which does nothing unless overridden.
 */
package com.elvator.support.ui;

public abstract class KCommonListFragment extends CommonListFragment {

	public KCommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
	}
	
	public KCommonListFragment(CommonListActivity activity) {
		super(activity);
	}

	public void enterBatchDelete() {
	}

	protected abstract void showOpsMenu();
	
	public void onLongPress() {
		showOpsMenu();
	}

	@Override
	public void onRightFling() {
		enterBatchDelete();
	}

}
