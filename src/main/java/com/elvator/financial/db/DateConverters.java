/*
 * Room type converters. They store dates as epoch-millisecond longs and the three enums as their
 * ordinal ints, and null dates pass through as null in both directions.
 */
package com.elvator.financial.db;

import androidx.room.TypeConverter;

import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.BudgetType;
import com.elvator.financial.enums.StatementType;

import java.util.Date;

public class DateConverters {
    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static AccountType toAccountType(int type) {
        // Stored values are ordinals, so reordering or inserting enum constants changes what
        // existing rows decode to. An int outside the enum's range throws.
        return AccountType.values()[type];
    }

    @TypeConverter
    public static int fromAccountType(AccountType type) {
        return type.ordinal();
    }

    @TypeConverter
    public static StatementType toStatementType(int type) {
        return StatementType.values()[type];
    }

    @TypeConverter
    public static Integer fromStatementType(StatementType type) {
        // Of the three enum writers, only this one accepts null, which it writes as NULL.
        return type == null ? null : type.ordinal();
    }

    @TypeConverter
    public static BudgetType toBudgetType(int type) {
        return BudgetType.values()[type];
    }

    @TypeConverter
    public static int fromBudgetType(BudgetType type) {
        return type.ordinal();
    }
}
