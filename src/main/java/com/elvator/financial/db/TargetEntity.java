/*
 * Room entity for the Target table: a named node whose pId holds a parent row's id, with a default
 * of -1, which getRootTargets selects, and a del flag that deletion sets instead of removing the
 * row.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Entity(tableName = "Target")
@Data
public class TargetEntity {
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean deleted;
    @Getter
    @Setter
    @ColumnInfo(name = "pId", defaultValue = "-1")
    public int parentId = -1;
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int targetId;
}
