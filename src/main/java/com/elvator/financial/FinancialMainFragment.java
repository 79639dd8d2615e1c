/*
 * Base for the main list pages of MainActivity: each subclass supplies a summary string that goes
 * into the spoken prompt, and filling the list only shows the activity's tab layout.
 */
package com.elvator.financial;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public abstract class FinancialMainFragment extends CommonListFragment {
    private final Runnable refreshTask = () -> refreshFragment();

    protected abstract String getSummaryText();

    public FinancialMainFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    /**
     * Coalesces refresh requests on the database handler: the one shared refreshTask is removed
     * before it is reposted, so several calls within 100 ms lead to a single refreshFragment run.
     * Calls made while another fragment is current are ignored.
     */
    protected void scheduleRefresh() {
        if (this.mActivity.getCurrentFragment() == this) {
            DatabaseManager.getInstance().handler.removeCallbacks(this.refreshTask);
            DatabaseManager.getInstance().handler.postDelayed(this.refreshTask, 100);
        }
    }

    public void fillListView(List<CommonItem> list) {
        ((MainActivity) this.mActivity).showTabLayout();
    }

    public String getPromptText() {
        return this.mActivity.getString(R.string.financial_main_interface, getSummaryText(), HelpInfoManager.getInstance().getTextOrEmpty(this.mActivity.getString(!CommonUtils.isDmModel() ? R.string.swipe_left_and_ri : R.string.left_and_right_cu)));
    }
}
