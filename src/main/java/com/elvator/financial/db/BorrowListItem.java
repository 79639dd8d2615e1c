/*
 * Turns one BorrowInfo into list text. getItem builds the main line from amount, date, optional
 * target name and direction, and getDescription adds a repayment countdown or the remark.
 * getSpeakString joins both for speech. Every string is read through CommonUtils.appContext, which
 * must be set before these are called.
 */
package com.elvator.financial.db;

import android.content.Context;

import androidx.annotation.Nullable;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.financial.R;

import java.util.Date;

public class BorrowListItem extends CommonItem {
    public final BorrowInfo borrowInfo;//借贷记录
    public final BorrowEntity borrowEntity;
    public final TargetEntity targetEntity;

    public BorrowListItem(BorrowInfo borrowInfo) {
        this.borrowInfo = borrowInfo;
        borrowEntity = borrowInfo.borrowEntity;
        targetEntity = borrowInfo.targetEntity;
    }

    @Nullable
    @Override
    protected String getDescription() {
        Context context = CommonUtils.appContext;
        // Closed or undated records show only the remark, which may be null.
        if (borrowEntity.repaymentDate == null || borrowEntity.close) {
            return borrowEntity.remark;
        } else {
            // Converts milliseconds to whole days, truncated toward zero: due 36 hours ahead gives
            // 1, due 12 hours ago gives 0, and due 30 hours ago gives -1.
            int diffDays = (int) ((borrowEntity.repaymentDate.getTime() - new Date().getTime()) / 24 / 3600000);
            return String.format(context.getString(R.string.tf_is_the_last_re)
                    , borrowEntity.repaymentDate, diffDays
                    , borrowEntity.remark == null ? "" : borrowEntity.remark);
        }
    }

    @Nullable
    @Override
    protected String getItem() {
        Context context = CommonUtils.appContext;
        if (targetEntity == null) {
            // incoming picks borrowed and to be returned, otherwise lend and to collection; the
            // branch with a target uses the same pair.
            return String.format(context.getString(R.string.f_yuan_tf_s)
                    , borrowEntity.money, borrowEntity.date
                    , context.getString(borrowEntity.incoming ? R.string.borrowed : R.string.lend)
                    , context.getString(borrowEntity.incoming ? R.string.to_be_returned : R.string.to_collection)
                    , borrowEntity.repaymentMoney);
        } else {
            return String.format(context.getString(R.string.f_yuan_tf_to)
                    , borrowEntity.money, borrowEntity.date, targetEntity.name
                    , context.getString(borrowEntity.incoming ? R.string.borrowed : R.string.lend)
                    , context.getString(borrowEntity.incoming ? R.string.to_be_returned : R.string.to_collection)
                    , borrowEntity.repaymentMoney);
        }
    }

    @Override
    protected String getSpeakString() {
        // The description is computed once, and a null one adds no separator.
        String desc = getDescription();
        if (desc != null) {
            return getItem() + " ," + desc;
        } else {
            return getItem();
        }
    }

}
