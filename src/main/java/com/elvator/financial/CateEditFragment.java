/*
 * Edits a settlement category, or creates one: a name, a default amount and an optional countdown
 * in minutes. Edits are kept in fields and shown as four rows. Clicking a row opens an input or
 * toggles the countdown, and save or a right fling validates the fields and writes them. After a
 * successful write the saved entity goes to the refresh handler and the fragment closes.
 */
package com.elvator.financial;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CateEditFragment extends CommonListFragment {
    /**
     * Null when creating a new category, otherwise the entity being edited and later updated in
     * place.
     */
    private final SettlementCateEntity cate;

    /**
     * Used for a new category: name and default amount start null and the countdown starts at 0.
     */
    public CateEditFragment(CommonListActivity commonListActivity, RefreshRequestHandler refreshHandler){
        super(commonListActivity, refreshHandler);
        this.cate = null;
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        itemList.add(new MenuItem(0, mActivity.getString(R.string.project_name), name));
        String text;
        // When no amount is set, help text is shown, or null if none is available.
        text = defaultAmount == null ? HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.the_price_of_the_it)) : defaultAmount + mActivity.getString(R.string.yuan);
        itemList.add(new MenuItem(1, mActivity.getString(R.string.default_amount), text));
        // A countdown of 0 or less is shown as closed, followed by any help text.
        text = countdownMinutes > 0 ? String.format(mActivity.getString(R.string.d_minute_countdow), countdownMinutes) : mActivity.getString(R.string.close) + HelpInfoManager.getInstance().getTextOrEmpty(mActivity.getString(R.string.minutes_countdown_bind_enable_w));
        itemList.add(new MenuItem(2, mActivity.getString(R.string.associate_timing_re), text));
        itemList.add(new MenuItem(3, mActivity.getString(R.string.save)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.project_editing_int);
    }
    /**
     * Working copies of the edited values. Nothing reaches the database until saveCate.
     */
    private String name;
    private String defaultAmount;
    private int countdownMinutes;

    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        switch(menuItem.cmdStrId){
            case 0: {
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_a_proj), null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, projectName -> {
                    name = projectName;
                    refreshFragment();
                });
            }
            break;
            case 1: {
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_preset), defaultAmount, value -> {
                    defaultAmount = value;
                    refreshFragment();
                });
            }
            break;
            case 2: {
                // When the countdown is on, clicking turns it off at once without a prompt. Only a
                // click while it is off asks for minutes.
                if(countdownMinutes > 0){
                    countdownMinutes = 0;
                    Fusion.syncForceTTS(mActivity.getString(R.string.closed));
                    refreshFragment();
                    return;
                }

                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_the_nu), null, null, InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator, minutesText -> {
                    // The number-only input type supplies digits, which are parsed into minutes.
                    countdownMinutes = Integer.valueOf(minutesText);
                    Fusion.syncForceTTS(mActivity.getString(R.string.minutes_countdown_bind, countdownMinutes));
                    refreshFragment();
                });
            }
            break;
            case 3: {
                saveCate();
            }
            break;
        }
    }

    @Override
    public void onRightFling() {
        saveCate();
    }

    /**
     * Used for editing. The amount is copied as one-decimal text, for example 12 becomes "12.0".
     */
    public CateEditFragment(CommonListActivity commonListActivity, SettlementCateEntity cate, RefreshRequestHandler refreshHandler){
        super(commonListActivity, refreshHandler);
        this.cate = cate;
        this.name = cate.name;
        this.defaultAmount = String.format(Locale.US, "%.1f", cate.money);
        countdownMinutes = cate.countdownMinutes;
    }

    private void saveCate(){
        // Both the name and the default amount must be non-empty; otherwise only a message is
        // spoken and nothing is saved.
        if(TextUtils.isEmpty(name)){
            Fusion.syncTTS(mActivity.getString(R.string.project_name_cannot));
            return;
        }

        if(TextUtils.isEmpty(defaultAmount)){
            Fusion.syncTTS(mActivity.getString(R.string.default_amount_cann));
            return;
        }

        if(cate == null){
            SettlementCateEntity cateEntity = new SettlementCateEntity();
            cateEntity.name = name;
            cateEntity.money = Float.valueOf(defaultAmount);
            cateEntity.countdownMinutes = countdownMinutes;
            // A new category starts its countdown sync time at the moment of creation.
            cateEntity.countdownSyncDate = new Date();
            DatabaseManager.getInstance().insertSettlementCate(cateEntity, id->{
                // An id of -1 reports a failed insert. On success the entity receives its id
                // before it is passed on.
                if(id == -1){
                    Fusion.syncTTS(mActivity.getString(R.string.save_failed_countd));
                }else{
                    cateEntity.setId(id);
                    Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                    handler.onRefreshRequest(cateEntity);
                    mActivity.back();
                }
            });
        }else{
            // 如果之前未打开倒计时同步，现在打开，需要更新同步时间
            if(cate.countdownMinutes == 0 && countdownMinutes > 0){
                cate.countdownSyncDate = new Date();
            }
            // The fields are copied into the existing entity before the update, so it already
            // holds the new values even if the update fails.
            cate.name = name;
            cate.money = Float.valueOf(defaultAmount);
            cate.countdownMinutes = countdownMinutes;
            DatabaseManager.getInstance().updateSettlementCate(cate, updatedId->{
                // A null result reports a failed update.
                if(updatedId == null){
                    Fusion.syncTTS(mActivity.getString(R.string.save_failed_countd));
                }else{
                    Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                    handler.onRefreshRequest(cate);
                    mActivity.back();
                }
            });
        }
    }
}
