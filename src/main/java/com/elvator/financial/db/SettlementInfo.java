/*
 * Room query result that embeds one Settlement row and loads the category row and the target row
 * whose ids match cateId and targetId; either one is null when no row matches.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;

@Data
public class SettlementInfo {
    @Embedded
    public SettlementEntity settlementEntity;
    @Relation(entityColumn = "id", parentColumn = "cateId")
    public SettlementCateEntity settlementCateEntity;
    @Relation(entityColumn = "id", parentColumn = "targetId")
    public TargetEntity targetEntity;

    public SettlementInfo() {
    }
}
