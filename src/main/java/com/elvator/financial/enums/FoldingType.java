package com.elvator.financial.enums;

/**
 * Granularity for grouping dated entries: by year, month or day.
 */
public enum FoldingType {
    YEAY,   // 按年折叠
    MONTH,  // 按月折叠
    DAY     // 按天折叠
}
