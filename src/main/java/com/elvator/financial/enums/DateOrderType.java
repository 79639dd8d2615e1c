/*
 * Two date sort directions, descending and ascending, each resolving its display label from a
 * string resource through getLabel.
 */
package com.elvator.financial.enums;

import android.content.Context;

import com.elvator.financial.R;

public enum DateOrderType {
    DESC(R.string.reverse),
    ASC(R.string.sequence);

    private int labelResId;
    DateOrderType(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
