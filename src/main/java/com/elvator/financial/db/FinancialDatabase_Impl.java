/*
 * Concrete Room database behind FinancialDatabase: it creates, validates, clears and tracks the
 * eight tables and hands out one cached instance of each DAO. Room drives createOpenHelper, whose
 * delegate does four jobs: it creates the tables on a fresh file, drops them on a destructive
 * migration, checks every table's columns against the expected layout, and wires up change
 * tracking when the database opens. DAO getters build their implementation on first use under a
 * lock and reuse it afterwards. clearAllTables empties all tables in one transaction before
 * compacting the file.
 */
package com.elvator.financial.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FinancialDatabase_Impl extends FinancialDatabase {
    /**
     * Each DAO field starts null and is written once by its getter. volatile lets the unlocked
     * first read in the getter see a fully constructed instance that another thread published.
     */
    private volatile RevenueExpenditureDao _revenueExpenditureDao;

    private volatile RevenueExpenditureCateDao _revenueExpenditureCateDao;

    private volatile TargetDao _targetDao;

    private volatile AccountDao _accountDao;

    private volatile BudgetDao _budgetDao;

    private volatile BorrowDao _borrowDao;

    private volatile SettlementDao _settlementDao;

    private volatile SettlementCateDao _settlementCateDao;

    /**
     * Tells Room which type converter classes each DAO implementation needs, so it can supply them
     * when the database is built. Each list comes from that implementation's own
     * getRequiredConverters.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RevenueExpenditureDao.class, RevenueExpenditureDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RevenueExpenditureCateDao.class, RevenueExpenditureCateDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(TargetDao.class, TargetDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(AccountDao.class, AccountDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(BudgetDao.class, BudgetDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(BorrowDao.class, BorrowDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SettlementDao.class, SettlementDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SettlementCateDao.class, SettlementCateDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * Builds the SQLite open helper whose callback is the RoomOpenHelper below, so creating,
     * upgrading and opening the file all run through the delegate's methods.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 3 given to the delegate is the schema version and matches the @Database version. The
        // two strings after the delegate are the identity values RoomOpenHelper compares with the
        // one stored in room_master_table, which catches a schema that changed without a version
        // bump.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            // Creates all eight tables for a new database file. IF NOT EXISTS keeps a rerun from
            // failing on tables that are already present.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column defaults apply to inserts that omit a column; for example, an Account row
                // written without paymentdate gets 10 and without repaymentdate gets 20.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Account` (`name` TEXT, `money` REAL NOT NULL DEFAULT 0, `creditlimit` REAL NOT NULL DEFAULT 0, `assets` INTEGER NOT NULL DEFAULT 1, `type` INTEGER, `paymentdate` INTEGER NOT NULL DEFAULT 10, `repaymentdate` INTEGER NOT NULL DEFAULT 20, `remark` TEXT, `repaymentRemind` INTEGER NOT NULL DEFAULT 0, `repaymentRemindId` TEXT, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `borrow` (`date` INTEGER, `in` INTEGER NOT NULL, `targetId` INTEGER NOT NULL DEFAULT -1, `accountId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `repayment` REAL NOT NULL DEFAULT money, `remark` TEXT, `close` INTEGER NOT NULL DEFAULT 0, `rate` REAL NOT NULL DEFAULT 0, `repaymentdate` INTEGER, `closedate` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `budget` (`dateStart` INTEGER, `dateEnd` INTEGER, `money` REAL NOT NULL, `cateId` INTEGER NOT NULL DEFAULT -1, `type` INTEGER DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RevenueExpenditureCate` (`name` TEXT, `pId` INTEGER NOT NULL DEFAULT -1, `revenue` INTEGER NOT NULL, `constant` INTEGER NOT NULL DEFAULT 0, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RevenueExpenditure` (`date` INTEGER, `cateId` INTEGER NOT NULL DEFAULT -1, `borrowId` INTEGER NOT NULL DEFAULT -1, `type` INTEGER, `targetId` INTEGER NOT NULL DEFAULT -1, `accountId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `remark` TEXT, `refund` INTEGER NOT NULL DEFAULT 0, `del` INTEGER NOT NULL DEFAULT 0, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Target` (`name` TEXT, `del` INTEGER NOT NULL DEFAULT 0, `pId` INTEGER NOT NULL DEFAULT -1, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `SettlementCate` (`name` TEXT, `money` REAL NOT NULL, `countdownminutes` INTEGER NOT NULL, `countdownsyncdate` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Settlement` (`date` INTEGER, `cateId` INTEGER NOT NULL DEFAULT -1, `targetId` INTEGER NOT NULL DEFAULT -1, `money` REAL NOT NULL, `remark` TEXT, `settled` INTEGER NOT NULL, `num` REAL NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // room_master_table holds the schema identity that Room reads back on later opens.
                // INSERT OR REPLACE on a fixed primary key keeps it to a single row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0e2fc2c14641811d6f727ed5a6c0f7f')");
            }

            // Drops every table, then tells each registered callback about the destructive
            // migration. Room takes this path when no migration route exists and destructive
            // fallback is allowed, so all stored rows are lost.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Account`");
                _db.execSQL("DROP TABLE IF EXISTS `borrow`");
                _db.execSQL("DROP TABLE IF EXISTS `budget`");
                _db.execSQL("DROP TABLE IF EXISTS `RevenueExpenditureCate`");
                _db.execSQL("DROP TABLE IF EXISTS `RevenueExpenditure`");
                _db.execSQL("DROP TABLE IF EXISTS `Target`");
                _db.execSQL("DROP TABLE IF EXISTS `SettlementCate`");
                _db.execSQL("DROP TABLE IF EXISTS `Settlement`");
                // mCallbacks is null when no callback was added to the builder, so every notifying
                // loop checks it first.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Called after a brand-new file's tables are created. It only forwards the event to
            // registered callbacks.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs on every open. It stores the connection as mDatabase and initialises
            // table-change tracking before any callback runs, so a callback that queries or
            // observes already has a working tracker.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                FinancialDatabase_Impl.this.mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Nothing has to happen before migrations run.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            // Removes Room's full-text sync triggers after a migration. None of the eight tables
            // declared here is a full-text table.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Checks each table against the layout the entities expect and stops at the first
            // mismatch, returning a failure whose text shows the expected and the found table
            // info. Room runs this after creating or migrating tables and refuses the database
            // when it fails. Tables are checked in the order Account, borrow, budget,
            // RevenueExpenditureCate, RevenueExpenditure, Target, SettlementCate, Settlement, so a
            // message names only the first bad one.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Capacity 12 matches the twelve Account columns. Each Column gives the name, type
                // affinity, NOT NULL flag, primary-key position (1 only for id, 0 otherwise),
                // default value text or null, and a created-from flag.
                final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(12);
                _columnsAccount.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsAccount.put("money", new TableInfo.Column("money", "REAL", true, 0, "0", 1));
                _columnsAccount.put("creditlimit", new TableInfo.Column("creditlimit", "REAL", true, 0, "0", 1));
                _columnsAccount.put("assets", new TableInfo.Column("assets", "INTEGER", true, 0, "1", 1));
                _columnsAccount.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
                _columnsAccount.put("paymentdate", new TableInfo.Column("paymentdate", "INTEGER", true, 0, "10", 1));
                _columnsAccount.put("repaymentdate", new TableInfo.Column("repaymentdate", "INTEGER", true, 0, "20", 1));
                _columnsAccount.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsAccount.put("repaymentRemind", new TableInfo.Column("repaymentRemind", "INTEGER", true, 0, "0", 1));
                _columnsAccount.put("repaymentRemindId", new TableInfo.Column("repaymentRemindId", "TEXT", false, 0, null, 1));
                _columnsAccount.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
                _columnsAccount.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // No table here declares foreign keys or indices, so each table's expected sets
                // are empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAccount = new TableInfo("Account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
                // TableInfo.read loads the columns, keys and indices the open file actually has
                // for Account. A missing table reads back with no columns, which fails the
                // comparison.
                final TableInfo _existingAccount = TableInfo.read(_db, "Account");
                // The failure text starts with the table and entity class, such as
                // Account(com.elvator.financial.db.AccountEntity), followed by both layouts.
                if (!_infoAccount.equals(_existingAccount)) {
                    return new RoomOpenHelper.ValidationResult(false, "Account(com.elvator.financial.db.AccountEntity).\n"
                            + " Expected:\n" + _infoAccount + "\n"
                            + " Found:\n" + _existingAccount);
                }
                // The borrow layout has twelve columns. The column named in is backquoted in the
                // CREATE statement, as every name there is, because in is an SQL keyword.
                final HashMap<String, TableInfo.Column> _columnsBorrow = new HashMap<String, TableInfo.Column>(12);
                _columnsBorrow.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                _columnsBorrow.put("in", new TableInfo.Column("in", "INTEGER", true, 0, null, 1));
                _columnsBorrow.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
                _columnsBorrow.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0, "-1", 1));
                _columnsBorrow.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
                _columnsBorrow.put("repayment", new TableInfo.Column("repayment", "REAL", true, 0, "money", 1));
                _columnsBorrow.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsBorrow.put("close", new TableInfo.Column("close", "INTEGER", true, 0, "0", 1));
                _columnsBorrow.put("rate", new TableInfo.Column("rate", "REAL", true, 0, "0", 1));
                _columnsBorrow.put("repaymentdate", new TableInfo.Column("repaymentdate", "INTEGER", false, 0, null, 1));
                _columnsBorrow.put("closedate", new TableInfo.Column("closedate", "INTEGER", false, 0, null, 1));
                _columnsBorrow.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBorrow = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBorrow = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBorrow = new TableInfo("borrow", _columnsBorrow, _foreignKeysBorrow, _indicesBorrow);
                final TableInfo _existingBorrow = TableInfo.read(_db, "borrow");
                if (!_infoBorrow.equals(_existingBorrow)) {
                    return new RoomOpenHelper.ValidationResult(false, "borrow(com.elvator.financial.db.BorrowEntity).\n"
                            + " Expected:\n" + _infoBorrow + "\n"
                            + " Found:\n" + _existingBorrow);
                }
                final HashMap<String, TableInfo.Column> _columnsBudget = new HashMap<String, TableInfo.Column>(6);
                _columnsBudget.put("dateStart", new TableInfo.Column("dateStart", "INTEGER", false, 0, null, 1));
                _columnsBudget.put("dateEnd", new TableInfo.Column("dateEnd", "INTEGER", false, 0, null, 1));
                _columnsBudget.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
                _columnsBudget.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
                // budget.type is the only nullable column across the eight tables that still
                // carries a default, 0, matching the CREATE statement.
                _columnsBudget.put("type", new TableInfo.Column("type", "INTEGER", false, 0, "0", 1));
                _columnsBudget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBudget = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBudget = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBudget = new TableInfo("budget", _columnsBudget, _foreignKeysBudget, _indicesBudget);
                final TableInfo _existingBudget = TableInfo.read(_db, "budget");
                if (!_infoBudget.equals(_existingBudget)) {
                    return new RoomOpenHelper.ValidationResult(false, "budget(com.elvator.financial.db.BudgetEntity).\n"
                            + " Expected:\n" + _infoBudget + "\n"
                            + " Found:\n" + _existingBudget);
                }
                // As in the other tables, id-like columns such as pId are NOT NULL integers that
                // default to -1 rather than NULL.
                final HashMap<String, TableInfo.Column> _columnsRevenueExpenditureCate = new HashMap<String, TableInfo.Column>(6);
                _columnsRevenueExpenditureCate.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsRevenueExpenditureCate.put("pId", new TableInfo.Column("pId", "INTEGER", true, 0, "-1", 1));
                _columnsRevenueExpenditureCate.put("revenue", new TableInfo.Column("revenue", "INTEGER", true, 0, null, 1));
                _columnsRevenueExpenditureCate.put("constant", new TableInfo.Column("constant", "INTEGER", true, 0, "0", 1));
                _columnsRevenueExpenditureCate.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
                _columnsRevenueExpenditureCate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRevenueExpenditureCate = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRevenueExpenditureCate = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRevenueExpenditureCate = new TableInfo("RevenueExpenditureCate", _columnsRevenueExpenditureCate, _foreignKeysRevenueExpenditureCate, _indicesRevenueExpenditureCate);
                final TableInfo _existingRevenueExpenditureCate = TableInfo.read(_db, "RevenueExpenditureCate");
                if (!_infoRevenueExpenditureCate.equals(_existingRevenueExpenditureCate)) {
                    return new RoomOpenHelper.ValidationResult(false, "RevenueExpenditureCate(com.elvator.financial.db.RevenueExpenditureCateEntity).\n"
                            + " Expected:\n" + _infoRevenueExpenditureCate + "\n"
                            + " Found:\n" + _existingRevenueExpenditureCate);
                }
                // Eleven columns, checked the same way; date and type are the only nullable
                // integers in this table.
                final HashMap<String, TableInfo.Column> _columnsRevenueExpenditure = new HashMap<String, TableInfo.Column>(11);
                _columnsRevenueExpenditure.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                _columnsRevenueExpenditure.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
                _columnsRevenueExpenditure.put("borrowId", new TableInfo.Column("borrowId", "INTEGER", true, 0, "-1", 1));
                _columnsRevenueExpenditure.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
                _columnsRevenueExpenditure.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
                _columnsRevenueExpenditure.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0, "-1", 1));
                _columnsRevenueExpenditure.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
                _columnsRevenueExpenditure.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsRevenueExpenditure.put("refund", new TableInfo.Column("refund", "INTEGER", true, 0, "0", 1));
                _columnsRevenueExpenditure.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
                _columnsRevenueExpenditure.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRevenueExpenditure = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRevenueExpenditure = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRevenueExpenditure = new TableInfo("RevenueExpenditure", _columnsRevenueExpenditure, _foreignKeysRevenueExpenditure, _indicesRevenueExpenditure);
                final TableInfo _existingRevenueExpenditure = TableInfo.read(_db, "RevenueExpenditure");
                if (!_infoRevenueExpenditure.equals(_existingRevenueExpenditure)) {
                    return new RoomOpenHelper.ValidationResult(false, "RevenueExpenditure(com.elvator.financial.db.RevenueExpenditureEntity).\n"
                            + " Expected:\n" + _infoRevenueExpenditure + "\n"
                            + " Found:\n" + _existingRevenueExpenditure);
                }
                // Target's pId is the column MIGRATION_2_3 adds, so a version 2 file passes this
                // check only after that migration has run.
                final HashMap<String, TableInfo.Column> _columnsTarget = new HashMap<String, TableInfo.Column>(4);
                _columnsTarget.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsTarget.put("del", new TableInfo.Column("del", "INTEGER", true, 0, "0", 1));
                _columnsTarget.put("pId", new TableInfo.Column("pId", "INTEGER", true, 0, "-1", 1));
                _columnsTarget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTarget = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTarget = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTarget = new TableInfo("Target", _columnsTarget, _foreignKeysTarget, _indicesTarget);
                final TableInfo _existingTarget = TableInfo.read(_db, "Target");
                if (!_infoTarget.equals(_existingTarget)) {
                    return new RoomOpenHelper.ValidationResult(false, "Target(com.elvator.financial.db.TargetEntity).\n"
                            + " Expected:\n" + _infoTarget + "\n"
                            + " Found:\n" + _existingTarget);
                }
                // countdownsyncdate is nullable, while countdownminutes is NOT NULL with no
                // default, so every insert must supply the minutes.
                final HashMap<String, TableInfo.Column> _columnsSettlementCate = new HashMap<String, TableInfo.Column>(5);
                _columnsSettlementCate.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsSettlementCate.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
                _columnsSettlementCate.put("countdownminutes", new TableInfo.Column("countdownminutes", "INTEGER", true, 0, null, 1));
                _columnsSettlementCate.put("countdownsyncdate", new TableInfo.Column("countdownsyncdate", "INTEGER", false, 0, null, 1));
                _columnsSettlementCate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSettlementCate = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSettlementCate = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSettlementCate = new TableInfo("SettlementCate", _columnsSettlementCate, _foreignKeysSettlementCate, _indicesSettlementCate);
                final TableInfo _existingSettlementCate = TableInfo.read(_db, "SettlementCate");
                if (!_infoSettlementCate.equals(_existingSettlementCate)) {
                    return new RoomOpenHelper.ValidationResult(false, "SettlementCate(com.elvator.financial.db.SettlementCateEntity).\n"
                            + " Expected:\n" + _infoSettlementCate + "\n"
                            + " Found:\n" + _existingSettlementCate);
                }
                // Settlement expects num as a NOT NULL REAL, the column MIGRATION_1_2 adds to
                // older files.
                final HashMap<String, TableInfo.Column> _columnsSettlement = new HashMap<String, TableInfo.Column>(8);
                _columnsSettlement.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                _columnsSettlement.put("cateId", new TableInfo.Column("cateId", "INTEGER", true, 0, "-1", 1));
                _columnsSettlement.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0, "-1", 1));
                _columnsSettlement.put("money", new TableInfo.Column("money", "REAL", true, 0, null, 1));
                _columnsSettlement.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsSettlement.put("settled", new TableInfo.Column("settled", "INTEGER", true, 0, null, 1));
                _columnsSettlement.put("num", new TableInfo.Column("num", "REAL", true, 0, null, 1));
                _columnsSettlement.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSettlement = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSettlement = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSettlement = new TableInfo("Settlement", _columnsSettlement, _foreignKeysSettlement, _indicesSettlement);
                final TableInfo _existingSettlement = TableInfo.read(_db, "Settlement");
                if (!_infoSettlement.equals(_existingSettlement)) {
                    return new RoomOpenHelper.ValidationResult(false, "Settlement(com.elvator.financial.db.SettlementEntity).\n"
                            + " Expected:\n" + _infoSettlement + "\n"
                            + " Found:\n" + _existingSettlement);
                }
                // Reached only when all eight tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "d0e2fc2c14641811d6f727ed5a6c0f7f", "82d4105e043c6c956ca59c82b2a94b5a");
        // The helper gets the app context, the file name from the Room configuration, and the
        // RoomOpenHelper as its callback.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory comes from the Room builder configuration, so the SQLite implementation used
        // is whichever one the builder was given.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Deletes every row from all eight tables but keeps the tables themselves. Because they use
     * AUTOINCREMENT, SQLite keeps their sqlite_sequence entries, so new rows still get ids above
     * the old maximum.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        // The writable connection is taken before the transaction starts, because the checkpoint
        // and VACUUM below run on it directly.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All eight deletes share one transaction, so a failure partway leaves every table as
            // it was.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Account`");
            _db.execSQL("DELETE FROM `borrow`");
            _db.execSQL("DELETE FROM `budget`");
            _db.execSQL("DELETE FROM `RevenueExpenditureCate`");
            _db.execSQL("DELETE FROM `RevenueExpenditure`");
            _db.execSQL("DELETE FROM `Target`");
            _db.execSQL("DELETE FROM `SettlementCate`");
            _db.execSQL("DELETE FROM `Settlement`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction is ended even when a delete throws. Without setTransactionSuccessful
            // having run, the deletes roll back.
            super.endTransaction();
            // A full WAL checkpoint writes the deletions into the main database file before it is
            // vacuumed. The returned cursor is closed at once because only the side effect
            // matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when this call was nested in an
            // outer transaction that is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Registers all eight tables for change tracking, with no shadow tables or views to map, so
     * observers of any table are told after writes to it.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The table names must match the CREATE statements, including the lowercase borrow and
        // budget, or changes to that table go unreported.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Account","borrow","budget","RevenueExpenditureCate","RevenueExpenditure","Target","SettlementCate","Settlement");
    }

    /**
     * Double-checked lazy creation: on later calls the unlocked read returns the cached DAO, and
     * on the first call the locked re-check keeps two threads from both creating one.
     */
    @Override
    public AccountDao accountDao() {
        if (_accountDao != null) {
            return _accountDao;
        } else {
            synchronized (this) {
                if(_accountDao == null) {
                    _accountDao = new AccountDao_Impl(this);
                }
                return _accountDao;
            }
        }
    }

    /**
     * Same lazy pattern. All eight getters lock on the database instance, so the first creation of
     * any DAO briefly blocks first calls to the others.
     */
    @Override
    public BorrowDao borrowDao() {
        if (_borrowDao != null) {
            return _borrowDao;
        } else {
            synchronized (this) {
                if(_borrowDao == null) {
                    _borrowDao = new BorrowDao_Impl(this);
                }
                return _borrowDao;
            }
        }
    }

    /**
     * Same pattern for BudgetDao; the instance lives as long as this database object.
     */
    @Override
    public BudgetDao budgetDao() {
        if (_budgetDao != null) {
            return _budgetDao;
        } else {
            synchronized (this) {
                if(_budgetDao == null) {
                    _budgetDao = new BudgetDao_Impl(this);
                }
                return _budgetDao;
            }
        }
    }

    /**
     * Each DAO implementation is constructed with this database object.
     */
    @Override
    public RevenueExpenditureCateDao revenueExpenditureCateDao() {
        if (_revenueExpenditureCateDao != null) {
            return _revenueExpenditureCateDao;
        } else {
            synchronized (this) {
                if(_revenueExpenditureCateDao == null) {
                    _revenueExpenditureCateDao = new RevenueExpenditureCateDao_Impl(this);
                }
                return _revenueExpenditureCateDao;
            }
        }
    }

    /**
     * Same pattern; the second null check inside the lock is what prevents a duplicate instance.
     */
    @Override
    public RevenueExpenditureDao revenueExpenditureDao() {
        if (_revenueExpenditureDao != null) {
            return _revenueExpenditureDao;
        } else {
            synchronized (this) {
                if(_revenueExpenditureDao == null) {
                    _revenueExpenditureDao = new RevenueExpenditureDao_Impl(this);
                }
                return _revenueExpenditureDao;
            }
        }
    }

    /**
     * Same pattern for SettlementCateDao.
     */
    @Override
    public SettlementCateDao settlementCateDao() {
        if (_settlementCateDao != null) {
            return _settlementCateDao;
        } else {
            synchronized (this) {
                if(_settlementCateDao == null) {
                    _settlementCateDao = new SettlementCateDao_Impl(this);
                }
                return _settlementCateDao;
            }
        }
    }

    /**
     * Same pattern for SettlementDao; after the first call, every later call returns without
     * locking.
     */
    @Override
    public SettlementDao settlementDao() {
        if (_settlementDao != null) {
            return _settlementDao;
        } else {
            synchronized (this) {
                if(_settlementDao == null) {
                    _settlementDao = new SettlementDao_Impl(this);
                }
                return _settlementDao;
            }
        }
    }

    /**
     * Same pattern for TargetDao; the returned object is shared by every caller of this database
     * instance.
     */
    @Override
    public TargetDao targetDao() {
        if (_targetDao != null) {
            return _targetDao;
        } else {
            synchronized (this) {
                if(_targetDao == null) {
                    _targetDao = new TargetDao_Impl(this);
                }
                return _targetDao;
            }
        }
    }
}
