/*
 * Adapts one joined income or expense record to a list row. getItem builds the row's summary
 * sentence from the record's type, amount, account, optional target and formatted date.
 * getDescription supplies the remark, and getSpeakString joins both with a help hint for speech.
 * The edit actions open editing screens on the given CommonListActivity: edit refuses records
 * created by a borrow, and editGeneral accepts only non-refunded general revenue or expenditure.
 */
package com.elvator.financial.db;

import android.content.Context;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.FlowEditFragment;
import com.elvator.financial.HelpInfoManager;
import com.elvator.financial.R;
import com.elvator.financial.RevenueExpenditureOperateFragment;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class RevenueExpenditureListItem extends CommonItem {
    /**
     * Set once in the constructor and read by every text method and edit action.
     */
    private final RevenueExpenditureInfo info;
    public RevenueExpenditureListItem(RevenueExpenditureInfo info) {
        this.info = info;
    }

    public void edit(CommonListActivity activity, CommonListFragment.RefreshRequestHandler refresh) {
        RevenueExpenditureInfo info = getInfo();
        // 借贷生成的记录不能在这里编辑
        if (info.revenueExpenditureEntity.getBorrowId() >= 0) {
            // Announces by text-to-speech why the record cannot be edited and returns without
            // opening any screen.
            Fusion.syncTTS(activity.getString(R.string.the_debit_credit_ru));
            return;
        }
        // Only records whose borrowId is below 0 reach this point.
        activity.enter(new RevenueExpenditureOperateFragment(activity, info, refresh));
    }

    public void editGeneral(CommonListActivity activity) {
        RevenueExpenditureEntity entity = getInfo().revenueExpenditureEntity;
        StatementType type = entity.getType();
        // Refunded records and all types other than general revenue or expenditure are ignored
        // without any message.
        if (!entity.isRefund() && (type == StatementType.GeneralRevenue || type == StatementType.GeneralExpenditure)) {
            // The callback passed here is empty, unlike edit, which hands over a refresh handler.
            activity.enter(new FlowEditFragment(activity, getInfo(), touchPoint -> {
            }));
        }
    }

    public RevenueExpenditureInfo getInfo() {
        return info;
    }

    @Override
    protected String getItem() {
        RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
        // targetEntity may be null when no target matches, so every branch below checks it before
        // use.
        RevenueExpenditureCateEntity cateEntity = info.revenueExpenditureCateEntity;
        TargetEntity targetEntity = info.targetEntity;
        AccountEntity accountEntity = info.accountEntity;
        String temp;
        Context context = CommonUtils.appContext;
        // Each case picks a format resource and passes arguments in the order that resource
        // expects. Cases that return here skip the shared format call at the end.
        switch (entity.getType()) {
            case GeneralRevenue:
            case GeneralExpenditure:
                temp = context.getString(R.string.s_2f_s_s_2);
                // Arguments are category name, amount, account name, the target name followed by
                // "；" (or empty), formatted date, and a refund marker only when refund is set.
                return String.format(temp, cateEntity.getName(),
                        entity.getMoney(),
                        accountEntity.getName(),
                        (targetEntity == null ? "" :
                                (targetEntity.getName() + "；")),
                        DateFormatter.formatDate(context, entity.getDate()),
                        (entity.isRefund() ?
                                context.getString(R.string.refund_1) : ""));
            case BorrowOut:
            case AppendBorrowOut:
                // Lending rows leave out the category and put ", " before the target name instead
                // of "；" after it.
                temp = context.getString(R.string.lend_2f_yuan);
                return String.format(temp, entity.getMoney(),
                        accountEntity.getName(),
                        (targetEntity != null ?
                                (", " + targetEntity.getName()) : ""),
                        DateFormatter.formatDate(context, entity.getDate()));
            case BorrowIn:
            case AppendBorrowIn:
                temp = context.getString(R.string.borrowed_2f_yu);
                return String.format(temp, entity.getMoney(),
                        accountEntity.getName(),
                        (targetEntity != null ? (", " + targetEntity.getName()) : ""),
                        DateFormatter.formatDate(context, entity.getDate()));
            case Repayment:
                temp = context.getString(R.string.s_2f_s_s);
                // The amount's sign picks the label: 200 uses the receipt resource, -200 the
                // repayment resource, and 0 counts as receipt.
                return String.format(temp, context.getString(entity.getMoney() >= 0 ? R.string.receipt : R.string.repayment),
                        entity.getMoney(),
                        accountEntity.getName(),
                        targetEntity != null ? (", " + targetEntity.getName()) : "",
                        DateFormatter.formatDate(context, entity.getDate()));
            case BalanceUpdate:
                // Balance changes show only amount, account and date, with no target.
                temp = context.getString(R.string.balance_change);
                return String.format(temp,
                        entity.getMoney(),
                        accountEntity.getName(),
                        DateFormatter.formatDate(context, entity.getDate()));
            default:
                // Every other type shares one format whose first argument is the type's own label,
                // filled in by the return below.
                temp = context.getString(R.string.s_2f_s_s_1);
                break;
        }
        return String.format(temp,
                entity.getType().getLabel(CommonUtils.appContext),
                entity.getMoney(),
                accountEntity.getName(),
                targetEntity != null ? (targetEntity.getName() + "；") : "",
                DateFormatter.formatDate(context, entity.getDate()));
    }

    @Override
    protected String getDescription() {
        return info.revenueExpenditureEntity.getRemark();
    }

    @Override
    protected String getSpeakString() {
        Context context = CommonUtils.appContext;
        String description = getDescription();
        // A null remark is left out together with its "，" separator; an empty remark still adds
        // the separator.
        if (description != null) {
            // The trailing hint uses one of two help resources depending on CommonUtils.isDmModel
            // and is looked up through HelpInfoManager.
            return getItem() + "，" + description + HelpInfoManager.getInstance().getTextOrEmpty(context.getString(CommonUtils.isDmModel() ? R.string.press_the_delete : R.string.slide_right_to_po));
        } else {
            return getItem() + HelpInfoManager.getInstance().getTextOrEmpty(context.getString(CommonUtils.isDmModel() ? R.string.press_the_delete : R.string.slide_right_to_po));
        }
    }
}
