/*
 * Base for list fragments that merge bursts of refresh requests: while this fragment is on screen,
 * scheduleRefresh cancels any pending refresh on the database manager's handler and posts a new
 * one 100 ms later, so several quick calls end in one refreshFragment.
 */
package com.elvator.financial;

import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public abstract class DelayedRefreshFragment extends CommonListFragment {

    public DelayedRefreshFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Kept as one instance so removeCallbacks can find and cancel the earlier post.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshFragment();
        }
    };

    protected void scheduleRefresh() {
        if (mActivity.getCurrentFragment() == this) {
            //如果在当前界面,则100毫秒之后延时刷新,防止多余的刷新
            DatabaseManager.getInstance().handler.removeCallbacks(refreshTask);
            DatabaseManager.getInstance().handler.postDelayed(refreshTask, 100L);
        }
    }
}
