/*
 * Enumerates three budget period kinds, each tagged with a string resource.
 */
package com.elvator.financial.enums;

import com.elvator.financial.R;

public enum BudgetType {
    Month(R.string.month),
    Day(R.string.day),
    Year(R.string.year);

    BudgetType(int nameResId) {
    }
}
