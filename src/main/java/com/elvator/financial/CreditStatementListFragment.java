/*
 * Lists the monthly statements of one credit account, ordered by the current date-order setting.
 * The statements come from a LiveData query whose observer updates the list and schedules a
 * refresh. When the list becomes empty, it leaves the screen. Clicking a statement opens
 * statistics for that statement's date range and account, with a callback that can show the
 * matching flow records.
 */
package com.elvator.financial;

import androidx.lifecycle.LiveData;

import com.elvator.common.CommonItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.CreditStatementEntity;
import com.elvator.financial.db.CreditStatementListItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class CreditStatementListFragment extends DelayedRefreshFragment {
    private List<CreditStatementEntity> statements;
    private LiveData<List<CreditStatementEntity>> statementsLiveData;
    /**
     * Date order used by the current query; -1 matches no ordinal, so the first call always
     * queries.
     */
    private int dateOrderOrdinal = -1;
    /**
     * The account whose payment date and id define the statement query.
     */
    private final AccountEntity account;

    private void refreshStatements(){
        int ordinal = DatabaseManager.getInstance().getDateOrder().ordinal();
        // Re-queries only when the date-order setting has changed, so repeated fills reuse the
        // same LiveData.
        if(dateOrderOrdinal != ordinal){
            MainActivity mainActivity = (MainActivity) (mActivity);
            // Observers on the old LiveData are removed first, so only the new query can replace
            // statements.
            if(statementsLiveData != null){
                statementsLiveData.removeObservers(mainActivity);
            }

            dateOrderOrdinal = ordinal;
            statementsLiveData = DatabaseManager.getInstance().revenueExpenditureDao.queryMonthlyStatements(account.paymentDate, account.accountId, ordinal);
            statementsLiveData.observe(mainActivity,statements-> {
                CreditStatementListFragment.this.statements = statements;
                if(Fusion.isEmpty(statements)){
                    // 无账单时返回上一级
                    DatabaseManager.getInstance().handler.postDelayed(()->{
                        if(mActivity.getCurrentFragment() == CreditStatementListFragment.this){
                            mActivity.back();
                        }
                    }, 100);
                }else{
                    scheduleRefresh();
                }
            });
        }
    }

    public CreditStatementListFragment(CommonListActivity commonListActivity, AccountEntity account){
        super(commonListActivity);
        this.account = account;
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        // On the first fill the query has only just started and statements is still null, so no
        // rows are added until the observer fills it and a refresh runs.
        refreshStatements();
        if(!Fusion.isEmpty(statements)){
            for(int i=0; i<statements.size(); i++){
                CreditStatementEntity entity = statements.get(i);
                CreditStatementListItem item = new CreditStatementListItem(entity, account.paymentDate);
                itemList.add(item);
            }
        }
    }


    @Override
    public void onLeave() {
        if (statementsLiveData != null) {
            // Detaches the observers so the statement query no longer updates this fragment after
            // it is left.
            statementsLiveData.removeObservers((MainActivity) mActivity);
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.credit_billing_inte);
    }

    @Override
    public void onDataItemClicked(CommonItem commonItem) {
        CreditStatementListItem item = (CreditStatementListItem)commonItem;
        // Opens statistics filtered to the statement's start and end times and this account. The
        // callback loads the same filtered flows and shows them in a detail list, or speaks a
        // message when there are none.
        StatisticsListFragment.open(mActivity,
                item.getStartDate().getTime(), item.getEndDate().getTime(), null, null, account.accountId, null, null, null, null,
                    request -> {
            DatabaseManager.getInstance().queryRevenueExpenditureInfosFiltered(item.getStartDate().getTime(),
                    item.getEndDate().getTime(), null, null, account.accountId, null, null, null, null, false, infoList -> {
                            if(Fusion.isEmpty(infoList)){
                                Fusion.syncTTS(mActivity.getString(R.string.no_related_flow));
                                return;
                            }
                            mActivity.enter(new FlowDetailList(mActivity, infoList));
                    });
                });
    }
}
