package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 收入支出分类类
 */
@Entity(tableName = "RevenueExpenditureCate")
public class RevenueExpenditureCateEntity {
    @ColumnInfo(name = "name")
    public String name;                 // 名称
    /**
     * The DAO insert always binds pId, so the column default of -1 does not apply to rows it
     * writes. A new entity whose parentId is never set is stored with 0.
     */
    @ColumnInfo(name = "pId", defaultValue = "-1")
    public int parentId;              // 父id
    @ColumnInfo(name = "revenue")
    public boolean revenue;             // true表示收入分类，false表示支出分类
    @ColumnInfo(name = "constant", defaultValue = "0")
    public boolean constant;
    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean deleted;
    /**
     * An id left at 0 is stored as NULL on insert, so SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isRevenue() {
        return revenue;
    }

    public void setRevenue(boolean revenue) {
        this.revenue = revenue;
    }

    public boolean isConstant() {
        return constant;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A subclass can override this to refuse equality with plain instances. equals checks it in
     * the reverse direction.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RevenueExpenditureCateEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RevenueExpenditureCateEntity)) {
            return false;
        }
        RevenueExpenditureCateEntity other = (RevenueExpenditureCateEntity) o;
        // Asking the other object keeps the comparison symmetric when one side is a subclass.
        if (!other.canEqual(this)) {
            return false;
        }
        String thisName = getName();
        String otherName = other.getName();
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
            return false;
        }
        if (getParentId() != other.getParentId()) {
            return false;
        }
        if (isRevenue() != other.isRevenue()) {
            return false;
        }
        if (isConstant() != other.isConstant()) {
            return false;
        }
        // deleted takes part in equality, so the same row read before and after a soft delete is
        // not equal.
        if (isDeleted() != other.isDeleted()) {
            return false;
        }
        return getId() == other.getId();
    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 59, using 43 for a null name and 79/97 for
        // true/false. Example: a null name gives 1*59+43 = 102, then parentId -1 gives 102*59-1 =
        // 6017. Int overflow wraps.
        final int prime = 59;
        int result = 1;
        String cateName = getName();
        result = result * prime + (cateName == null ? 43 : cateName.hashCode());
        result = result * prime + getParentId();
        result = result * prime + (isRevenue() ? 79 : 97);
        result = result * prime + (isConstant() ? 79 : 97);
        result = result * prime + (isDeleted() ? 79 : 97);
        result = result * prime + getId();
        return result;
    }

    @Override
    public String toString() {
        return "RevenueExpenditureCateEntity(name=" + getName() + ", pId=" + getParentId() + ", revenue=" + isRevenue()
                + ", constant=" + isConstant() + ", del=" + isDeleted() + ", id=" + getId() + ")";
    }
}
