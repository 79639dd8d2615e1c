package com.elvator.financial.db;

import java.util.List;

import lombok.Data;

/**
 * What the speech service is told about countdown linkage, as JSON: whether it is on, and the
 * settlement items bound to countdown timers.
 */
@Data
public class CountdownSettlementInfo {
    private boolean enable;
    private List<SettlementCateEntity> settlementCateEntities;
}
