/*
 * Pairs one borrow record with the target and account whose id matches its targetId and accountId,
 * each null when no row matches.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;

@Data
public class BorrowInfo {
    @Embedded
    public BorrowEntity borrowEntity;

    @Relation(parentColumn = "targetId", entityColumn = "id")
    public TargetEntity targetEntity;

    @Relation(parentColumn = "accountId", entityColumn = "id")
    public AccountEntity accountEntity;
}
