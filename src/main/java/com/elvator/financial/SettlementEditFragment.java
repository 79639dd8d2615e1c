/*
 * Edits one settlement record as a list of fields, either a new record seeded with stored default
 * category and target, or an existing SettlementInfo. Each row's fixed id selects its editor:
 * category and target pickers, text inputs for amount, quantity and remark, and a date step
 * followed by a time step. Picking a category or entering a quantity recomputes the amount as
 * category money times quantity, while typing an amount replaces it. Saving, by the save row or a
 * right fling, requires a category and an amount, then updates or inserts the record and goes back
 * when the database callback runs.
 */
package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.SelectorWidget;
import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.financial.db.SettlementEntity;
import com.elvator.financial.db.SettlementInfo;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettlementEditFragment extends CommonListFragment {
    /**
     * Null for a new record; it chooses update over insert in saveSettlement and sets the prompt
     * text.
     */
    private final SettlementInfo settlementInfo;
    private Date time;
    private SettlementCateEntity category;
    private TargetEntity target;
    /**
     * Kept as text and parsed with Float.valueOf only when saving; null shows the amount row
     * without a value.
     */
    private String amountText;
    /**
     * Starts at one, so the amount equals the category's money until a quantity is entered.
     */
    private String quantity = "1";
    private String remark;

    public SettlementEditFragment(CommonListActivity activity) {
        super(activity);

        settlementInfo = null;
        //处理默认的数据

        time = new Date();
        category = DatabaseManager.getInstance().getDefaultSettlementCate();
        if (category != null) {
            // Locale.US keeps a dot as decimal separator so Float.valueOf can read it back; money
            // 12.34 becomes "12.3".
            amountText = String.format(Locale.US, "%.1f", category.money);
        }
        // May be null, in which case the record is saved without a target.
        target = DatabaseManager.getInstance().getDefaultSettlementTarget();
    }

    public SettlementEditFragment(CommonListActivity activity, SettlementInfo settlementInfo) {
        super(activity);

        this.settlementInfo = settlementInfo;

        SettlementEntity settlement = settlementInfo.settlementEntity;
        category = settlementInfo.settlementCateEntity;
        amountText = String.format(Locale.US, "%.1f", settlement.money);

        target = settlementInfo.targetEntity;

        time = settlement.date;

        // Quantity is held as text like the amount, formatted from the stored number.
        quantity = FinancialDialogs.formatAmount(settlement.num);
        remark = settlement.remark;
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        // With no category chosen the row shows help text from HelpInfoManager, or nothing if it
        // returns null.
        itemList.add(new MenuItem(0, mActivity.getString(R.string.project), category != null ? category.name :
                HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.select_the_item_cor))));
        // Ids do not follow display order: quantity has id 6 but shows second and save has id 4
        // but shows last; onCmdItemClicked switches on these ids.
        itemList.add(new MenuItem(6, mActivity.getString(R.string.quantity), quantity));
        itemList.add(new MenuItem(1, mActivity.getString(R.string.amount), amountText == null ? null : (amountText + mActivity.getString(R.string.yuan))));
        itemList.add(new MenuItem(2, mActivity.getString(R.string.object), target != null ? target.name :
                HelpInfoManager.getInstance().getTextOrNull(mActivity.getString(R.string.select_the_object_c))));

        itemList.add(new MenuItem(3, mActivity.getString(R.string.time), CommonUtils.formatTimestamp(mActivity, time.getTime(), false)));
        itemList.add(new MenuItem(5, mActivity.getString(R.string.remarks), remark));

        itemList.add(new MenuItem(4, mActivity.getString(R.string.save)));
    }

    @Override
    public String getPromptText() {
        return settlementInfo == null ? mActivity.getString(R.string.settlement_new_inte) : mActivity.getString(R.string.settlement_editing);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request 10 is the date step; the date goes into pickerCalendar and a three-column
            // selector is opened for hour, minute and second under request 2.
            if (requestCode == 10) {//从日期返回选择时间
                //选择年月日
                int y = data.getIntExtra("SelectResult1", 0);
                int m = data.getIntExtra("SelectResult2", 0);
                int d = data.getIntExtra("SelectResult3", 0);
                // pickerCalendar was created when the time row was tapped, so it exists before
                // this result arrives.
                pickerCalendar.set(Calendar.YEAR, y);
                pickerCalendar.set(Calendar.MONTH, m - 1);
                pickerCalendar.set(Calendar.DAY_OF_MONTH, d);

                Calendar curTime = Calendar.getInstance();
                curTime.setTimeInMillis(System.currentTimeMillis());

                Intent intent = new Intent(mActivity, SelectorWidget.class);
                intent.putExtra("Selectors", 3);
                intent.putExtra("StartValue1", 0);
                intent.putExtra("EndValue1", 23);
                // The selector starts at the current clock time, not at the record's stored time.
                intent.putExtra("CurrentValue1", curTime.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("CounterPrompt1", mActivity.getString(R.string.please_set_the_curr));
                intent.putExtra("StartValue2", 0);
                intent.putExtra("EndValue2", 59);
                intent.putExtra("CurrentValue2", curTime.get(Calendar.MINUTE));
                intent.putExtra("CounterPrompt2", mActivity.getString(R.string.please_set_the_scor));

                intent.putExtra("StartValue3", 0);
                intent.putExtra("EndValue3", 59);
                intent.putExtra("CurrentValue3", curTime.get(Calendar.SECOND));
                intent.putExtra("CounterPrompt3", mActivity.getString(R.string.please_set_the_seco));
                mActivity.startActivityForResult(intent, 2);
            } else if (requestCode == 2) {//选择了时间
                int h = data.getIntExtra("SelectResult1", 0);
                int min = data.getIntExtra("SelectResult2", 0);
                int sec = data.getIntExtra("SelectResult3", 0);

                // Only the time fields are set here, keeping the date written in the request 10
                // step.
                pickerCalendar.set(Calendar.HOUR_OF_DAY, h);
                pickerCalendar.set(Calendar.MINUTE, min);
                pickerCalendar.set(Calendar.SECOND, sec);

                // time changes only after both steps succeed, so backing out of either step leaves
                // the old value.
                time = pickerCalendar.getTime();

                //重新刷新
                refreshFragment();
            }
        }
    }

    /**
     * Shared between the date and time results; created fresh each time the time row is tapped.
     */
    private Calendar pickerCalendar;

    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        switch (menuItem.cmdStrId) {
            case 0:
                //选择项目
                mActivity.enter(new SettlementCateListFragment(mActivity, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                        category = (SettlementCateEntity) obj;
                        if (!TextUtils.isEmpty(quantity)) {
                            // Amount is category money times quantity, for example money 12.5 and
                            // quantity "2" give "25.0"; an empty quantity uses the money alone.
                            amountText = String.format(Locale.US, "%.1f", category.money * Float.valueOf(quantity));
                        } else {
                            amountText = String.format(Locale.US, "%.1f", category.money);
                        }
                        refreshFragment();
                    }
                }));
                break;
            case 1:
                //输入金额
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_amount), null, text -> {
                    // A typed amount replaces the computed one until the category or quantity
                    // changes again.
                    amountText = text;
                    refreshFragment();
                });
                break;
            case 2:
                //切换对象
                mActivity.enter(new TargetListFragment(mActivity, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                        target = (TargetEntity) obj;
                        refreshFragment();
                    }
                }));
                break;
            case 3:
                //切换日期
                pickerCalendar = Calendar.getInstance();
                FinancialDialogs.showDatePicker(mActivity, 10);
                break;
            case 4:
                //保存
                saveSettlement();
                break;
            case 5:
                InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_commen), null, remark, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, input -> {
                    remark = input;
                    refreshFragment();
                });
                break;
            case 6:
                //切换数量
                FinancialDialogs.showInputDialog(mActivity, mActivity.getString(R.string.please_enter_quanti), null, text -> {
                    quantity = text;
                    //切换完成，重新计算
                    if (category != null) {
                        // With no category chosen there is nothing to multiply, so the amount is
                        // left as it was.
                        amountText = String.format(Locale.US, "%.1f", category.money * Float.valueOf(quantity));
                    }

                    refreshFragment();
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onRightFling() {
        saveSettlement();
    }

    private void saveSettlement() {
        //保存到数据库
        if (category == null) {
            //项目不能为空
            Fusion.syncTTS(mActivity.getString(R.string.item_cannot_be_empt));
            return;
        }

        // An empty or null amount stops the save with a spoken message.
        if (TextUtils.isEmpty(amountText)) {
            Fusion.syncTTS(mActivity.getString(R.string.amount_cannot_be_bl));
            return;
        }

        if (settlementInfo != null) {
            SettlementEntity rs = settlementInfo.settlementEntity;
            //更新某条记录
            rs.date = time;
            // Amount and quantity text are parsed only at this point, for both update and insert.
            rs.money = Float.valueOf(amountText);
            rs.cateId = category.id;
            if (target != null) {
                rs.targetId = target.targetId;
            } else {
                // An update with no target writes -1, while the insert branch below leaves
                // targetId as a new entity sets it.
                rs.targetId = -1;
            }
            rs.num = Float.valueOf(quantity);
            rs.remark = remark;

            DatabaseManager.getInstance().updateSettlement(rs, updated -> {
                // After the update succeeds the held SettlementInfo gets the new category and
                // target, so whoever holds it sees them.
                settlementInfo.targetEntity = target;
                settlementInfo.settlementCateEntity = category;

                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));

                mActivity.back();
            });
        } else {
            //新建记录
            SettlementEntity rs = new SettlementEntity();
            rs.date = time;
            rs.money = Float.valueOf(amountText);
            rs.cateId = category.id;
            if (target != null) {
                rs.targetId = target.targetId;
            }
            rs.num = Float.valueOf(quantity);
            rs.remark = remark;

            // Only new records change the defaults that the no-record constructor reads for the
            // next new settlement.
            DatabaseManager.getInstance().setDefaultSettlementTarget(target);
            DatabaseManager.getInstance().setDefaultSettlementCate(category);

            DatabaseManager.getInstance().insertSettlement(rs, inserted -> {
                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));

                mActivity.back();
            });
        }
    }
}
