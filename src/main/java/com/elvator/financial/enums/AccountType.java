/*
 * Maps each account kind to a display-name string resource and, for the debit and credit kinds, a
 * hint resource; getLabel and getHint resolve both through a Context.
 */
package com.elvator.financial.enums;

import android.content.Context;

import com.elvator.financial.R;

public enum AccountType {
    Cash(R.string.cash),
    Debit(R.string.savings_accounts, R.string.deposit_card_debit), // 借记账户
    Credit(R.string.credit_accounts, R.string.bank_credit_card_a); // 贷记账户

    private final int nameResId;
    private int hintResId;
    AccountType(int nameRedId) {
        this.nameResId = nameRedId;
    }

    AccountType(int nameResId, int hintResId) {
        this.nameResId = nameResId;
        this.hintResId = hintResId;
    }

    public String getHint(Context context) {
        // Cash uses the one-argument constructor, so its hintResId stays 0 and it has no hint.
        if (hintResId == 0) {
            return null;
        }
        return context.getString(hintResId);
    }

    public String getLabel(Context context) {
        return context.getString(nameResId);
    }

}
