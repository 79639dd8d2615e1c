/*
 * Declares the Room database schema at version 3 over eight entity tables. It exposes one abstract
 * accessor per DAO and holds the two column-adding migrations that bring older files up to version
 * 3.
 */
package com.elvator.financial.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(version = 3, entities = {AccountEntity.class, BorrowEntity.class, BudgetEntity.class, RevenueExpenditureCateEntity.class,
        RevenueExpenditureEntity.class, TargetEntity.class, SettlementCateEntity.class, SettlementEntity.class})
@TypeConverters(DateConverters.class)
public abstract class FinancialDatabase extends RoomDatabase {
    // Room supplies the implementations, and FinancialDatabase_Impl creates each DAO lazily.
    public abstract RevenueExpenditureDao revenueExpenditureDao();

    public abstract RevenueExpenditureCateDao revenueExpenditureCateDao();

    public abstract TargetDao targetDao();

    public abstract AccountDao accountDao();

    public abstract BudgetDao budgetDao();

    public abstract BorrowDao borrowDao();

    public abstract SettlementDao settlementDao();

    public abstract SettlementCateDao settlementCateDao();

    //数据库迁移策略
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing Settlement rows get num 1, because the column is NOT NULL and SQLite needs
            // a default to fill rows that are already there.
            database.execSQL("ALTER TABLE Settlement ADD COLUMN num FLOAT NOT NULL DEFAULT 1");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing Target rows get pId -1 for the same reason.
            database.execSQL("ALTER TABLE Target ADD COLUMN pId INT NOT NULL DEFAULT -1");
        }
    };
}
