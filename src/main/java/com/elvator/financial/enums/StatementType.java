/*
 * Enumerates the kinds of ledger entries: ordinary income and spending, balance adjustments,
 * borrowing and lending with their top-ups, repayment and settlement. Each is mapped to a display
 * string resource that getLabel reads.
 */
package com.elvator.financial.enums;

import android.content.Context;

import com.elvator.financial.R;

public enum StatementType {
    GeneralRevenue(R.string.general_income),
    GeneralExpenditure(R.string.general_expenses),
    BalanceUpdate(R.string.balance_change_1),
    BorrowIn(R.string.borrowed),
    AppendBorrowIn(R.string.additional_borrowin_1),
    BorrowOut(R.string.lend),
    AppendBorrowOut(R.string.add_lending),
    Repayment(R.string.repayment),
    Settlement(R.string.settlement);

    private final int labelResId;

    StatementType(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

}
