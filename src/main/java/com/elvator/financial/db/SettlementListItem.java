/*
 * Wraps one SettlementInfo as a list entry. The item text fills a localized format with the
 * category, amount, quantity, target, date and settled status. The remark serves as the
 * description, and the spoken text joins the two.
 */
package com.elvator.financial.db;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.FinancialDialogs;
import com.elvator.financial.R;

public class SettlementListItem extends CommonItem {
    private final SettlementInfo settlementInfo;

    public SettlementListItem(SettlementInfo settlementInfo) {
        this.settlementInfo = settlementInfo;
    }

    public SettlementInfo getSettlementInfo() {
        return settlementInfo;
    }

    @Override
    protected String getDescription() {
        return settlementInfo.getSettlementEntity().getRemark();
    }

    @Override
    protected String getItem() {
        SettlementInfo settlementInfo = this.settlementInfo;
        SettlementEntity settlementEntity = settlementInfo.getSettlementEntity();
        SettlementCateEntity cateEntity = settlementInfo.getSettlementCateEntity();
        TargetEntity targetEntity = settlementInfo.getTargetEntity();

        // Strings come from the static application context, which must be set before any item is
        // shown.
        Context context = CommonUtils.appContext;
        // A missing category or target fills its slot with an empty string; the target name
        // carries its own full-width comma, so no stray separator appears when it is absent.
        return String.format(context.getString(R.string.s_2f_yuan_s),
                cateEntity == null ? "" : cateEntity.getName(),
                settlementEntity.getMoney(),
                FinancialDialogs.formatAmount(settlementEntity.getNum()),
                targetEntity == null ? "" : (targetEntity.getName() + "，"),
                DateFormatter.formatDate(context, settlementEntity.getDate()),
                context.getString(settlementEntity.isSettled() ?
                        R.string.settled : R.string.unsettled)
        );
    }

    @Override
    protected String getSpeakString() {
        String description = getDescription();
        // A null or empty remark is dropped, so the spoken text never ends with a dangling comma.
        if (TextUtils.isEmpty(description)) {
            return getItem();
        }
        return getItem() + "，" + description;
    }
}
