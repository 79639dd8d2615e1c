/*
 * Wraps the Room financial database and the app's preferences behind one eagerly built singleton
 * that screens use for their reads and writes. init must run first, on a thread with a Looper. It
 * builds the database, seeding categories, accounts and targets on first creation, and fetches
 * each DAO. It also starts LiveData observers that keep the cached account, target and category
 * lists used by the synchronous default-picking getters. Database calls are queued on one
 * single-thread executor, so they run in submission order, and results are posted back through
 * handler to the listener interfaces declared here. A content observer on recordsUri turns
 * countdown timer records from another provider into settlement rows.
 */
package com.elvator.financial.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeakServiceClient;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.MainActivity;
import com.elvator.financial.R;
import com.elvator.financial.SecurePasswordManager;
import com.elvator.financial.SettlementMenu;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.DateOrderType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 财务数据库管理器
 */
public class DatabaseManager {
    /**
     * Set by init and used as context, lifecycle owner for the LiveData observers, string source
     * and content resolver; null until init runs.
     */
    public MainActivity activity;
    /**
     * Created in init on the calling thread; listener callbacks and the content observer's
     * onChange are delivered through it, so callers get results on that thread.
     */
    public Handler handler;
    /**
     * Supplies the remember-account, remember-target and remember-category switches that gate the
     * setDefault and getDefault methods.
     */
    private SecurePasswordManager switches;
    private SharedPreferences preferences;
    /**
     * Cached copy of the DateOrderType preference; its ordinal is passed to the DAO queries that
     * sort by date. It is replaced by toggleDateOrder and read on the executor thread.
     */
    private DateOrderType dateOrderType;
    public FinancialDatabase database;
    /**
     * These DAO fields are fetched from database in init and stay null until then, so any query
     * method called before init fails.
     */
    public RevenueExpenditureDao revenueExpenditureDao;
    public RevenueExpenditureCateDao revenueExpenditureCateDao;
    public TargetDao targetDao;
    public AccountDao accountDao;
    public BudgetDao budgetDao;
    public BorrowDao borrowDao;
    public SettlementDao settlementDao;
    public SettlementCateDao settlementCateDao;
    /**
     * Single worker thread for database and provider work; jobs run one at a time in submission
     * order, so a query queued after an insert sees that insert.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Built when the class loads, with every field still empty; getInstance hands out this object,
     * and init must be called before anything else.
     */
    private static final DatabaseManager instance = new DatabaseManager();
    /**
     * Cache fed by the active-accounts LiveData in init; it stays null until the first emission,
     * so the account getters return null while it is empty.
     */
    private List<AccountEntity> accounts;
    /**
     * Replaced wholesale on the main thread whenever the observed target query emits; read by the
     * target getters.
     */
    private List<TargetEntity> targets;
    /**
     * Filled by the settlement category LiveData; only getDefaultSettlementCate reads it.
     */
    private List<SettlementCateEntity> settlementCates;
    /**
     * Filled by the all-categories LiveData; getDefaultRevenueCate searches it for the remembered
     * id.
     */
    private List<RevenueExpenditureCateEntity> revenueExpenditureCates;
    /**
     * Filled by loadDefaultCates on the executor; null until that job finishes, so
     * getDefaultRevenueCate can return null right after init.
     */
    public RevenueExpenditureCateEntity defaultRevenueCate;

    /**
     * Picks the revenue or expenditure default loaded by loadDefaultCates; this is the fallback
     * when no remembered category matches.
     */
    private RevenueExpenditureCateEntity getCachedCate(boolean revenue) {
        return revenue ? this.defaultRevenueCate : this.defaultExpenditureCate;
    }

    public RevenueExpenditureCateEntity defaultExpenditureCate;

    /**
     * Returns the shared instance whether or not init has run.
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Created once in init with handler, so onChange runs on that thread and queues a countdown
     * sync; registerObserver and unregisterObserver attach and detach it.
     */
    private ContentObserver contentObserver;
    /**
     * Provider of countdown timer records read by syncCountdownSettlements through the columns
     * create_time, type, duration, minutes, remark, settlement_id and settlement_mode.
     */
    private final Uri recordsUri = Uri.parse("content://com.elvator.phoneapp.clock/records");
    /**
     * Guards registration so repeated registerObserver calls add the observer once; it becomes
     * true only after registration succeeds.
     */
    private boolean observing = false;

    /**
     * Runs on the executor; each row from findConstant is stored as the revenue or expenditure
     * default by its revenue flag, so when several rows share a flag the last one wins.
     */
    private void loadDefaultCates() {
        this.executor.execute(() -> {
            for (RevenueExpenditureCateEntity cate : this.revenueExpenditureCateDao.findConstant()) {
                if (cate.revenue) {
                    this.defaultRevenueCate = cate;
                } else {
                    this.defaultExpenditureCate = cate;
                }
            }
        });
    }

    /**
     * Must run before any other method, since preferences, switches, the DAOs and the caches are
     * set here; preferences is assigned before getDateOrder, which reads it. A second call
     * rebuilds the database and adds another set of LiveData observers, while handler and
     * contentObserver are kept from the first call.
     */
    public void init(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.preferences = mainActivity.getPreferences();
        this.switches = mainActivity.passwordManager;
        this.dateOrderType = getDateOrder();
        // The no-argument Handler binds to the calling thread's Looper, so init must be called
        // from a Looper thread such as the main thread.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (this.contentObserver == null) {
            this.contentObserver = new ContentObserver(this.handler) {
                @Override
                public void onChange(boolean selfChange) {
                    // 触发同步
                    syncCountdownSettlements();
                }
            };
        }
        // Names the database file; the two migrations let files at versions 1 and 2 upgrade in
        // place instead of failing to open.
        RoomDatabase.Builder databaseBuilder = Room.databaseBuilder(mainActivity, FinancialDatabase.class, "FinancialDatabase");
        databaseBuilder.addMigrations(FinancialDatabase.MIGRATION_1_2);
        databaseBuilder.addMigrations(FinancialDatabase.MIGRATION_2_3);
        // Room calls onCreate only when the database file is first created, not on upgrades, so
        // these seed rows are written once per database file.
        databaseBuilder.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase supportSQLiteDatabase) {
                super.onCreate(supportSQLiteDatabase);
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", activity.getString(R.string.other));
                // The first two rows share these values: after the first insert only revenue is
                // flipped to false, so name and constant carry over and both a revenue and an
                // expenditure row of that name are marked constant.
                Boolean flag = true;
                contentValues.put("revenue", flag);
                contentValues.put("constant", flag);
                flag = false;
                // For parent rows, the returned row id becomes the children's pId.
                supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                contentValues.put("revenue", flag);
                supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues);
                // Each parent block uses its own ContentValues and clears it before every child,
                // so no field leaks from one child row to the next.
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("name", activity.getString(R.string.personal_daily));
                contentValues2.put("revenue", flag);
                long personalDailyId = supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues2);
                // Each child is an expenditure row pointing at personalDailyId; names come from
                // resources at creation time, so the stored text follows the device language at
                // that moment.
                for (String s : new String[]{activity.getString(R.string.alcohol_and_tobacco), activity.getString(R.string.snacks), activity.getString(R.string.clothes), activity.getString(R.string.charge), activity.getString(R.string.transportation), activity.getString(R.string.medical), activity.getString(R.string.digital), activity.getString(R.string.three_meals), activity.getString(R.string.learning), activity.getString(R.string.commodity), activity.getString(R.string.beauty), activity.getString(R.string.send_red_envelopes), activity.getString(R.string.entertainment), activity.getString(R.string.sport)}) {
                    contentValues2.clear();
                    contentValues2.put("name", s);
                    contentValues2.put("pId", personalDailyId);
                    contentValues2.put("revenue", false);
                    supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues2);
                }
                ContentValues contentValues3 = new ContentValues();
                contentValues3.put("name", activity.getString(R.string.family_expenses));
                contentValues3.put("revenue", false);
                long familyExpensesId = supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues3);
                // Same pattern for the family block: expenditure children whose pId is
                // familyExpensesId.
                for (String s : new String[]{activity.getString(R.string.water_and_electrici), activity.getString(R.string.gas), activity.getString(R.string.children), activity.getString(R.string.housing), activity.getString(R.string.give_and_treat), activity.getString(R.string.entertainment), activity.getString(R.string.home_appliances), activity.getString(R.string.commodity), activity.getString(R.string.three_meals), activity.getString(R.string.travel), activity.getString(R.string.call_charges_networ)}) {
                    contentValues3.clear();
                    contentValues3.put("name", s);
                    contentValues3.put("pId", familyExpensesId);
                    contentValues3.put("revenue", false);
                    supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues3);
                }
                ContentValues contentValues4 = new ContentValues();
                contentValues4.put("name", activity.getString(R.string.task));
                contentValues4.put("revenue", true);
                long taskId = supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues4);
                // Revenue children under the task parent, each flagged revenue true like its
                // parent.
                for (String s : new String[]{activity.getString(R.string.salary), activity.getString(R.string.bonus), activity.getString(R.string.subsidies), activity.getString(R.string.extra_fast)}) {
                    contentValues4.clear();
                    contentValues4.put("name", s);
                    contentValues4.put("pId", taskId);
                    contentValues4.put("revenue", true);
                    supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues4);
                }
                ContentValues contentValues5 = new ContentValues();
                contentValues5.put("name", activity.getString(R.string.other_income));
                contentValues5.put("revenue", true);
                long otherIncomeId = supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues5);
                // Revenue children under otherIncomeId, built the same way.
                for (String s : new String[]{activity.getString(R.string.stock), activity.getString(R.string.fund), activity.getString(R.string.receive_red_envelop), activity.getString(R.string.living_expenses_poc)}) {
                    contentValues5.clear();
                    contentValues5.put("name", s);
                    contentValues5.put("pId", otherIncomeId);
                    contentValues5.put("revenue", true);
                    supportSQLiteDatabase.insert("RevenueExpenditureCate", SQLiteDatabase.CONFLICT_NONE, contentValues5);
                }
                // Accounts store their type as the AccountType ordinal. The loop runs over
                // accountNames, two iterations, pairing each name with the type at the same index.
                String[] accountNames = {activity.getString(R.string.cash), activity.getString(R.string.savings_card)};
                AccountType[] accountTypes = {AccountType.Cash, AccountType.Debit, AccountType.Debit, AccountType.Debit};
                for (int i = 0; i < accountNames.length; i++) {
                    String name = accountNames[i];
                    int ordinal = accountTypes[i].ordinal();
                    contentValues5.clear();
                    contentValues5.put("name", name);
                    contentValues5.put("type", ordinal);
                    supportSQLiteDatabase.insert("Account", SQLiteDatabase.CONFLICT_NONE, contentValues5);
                }
                // Targets get only a name; contentValues5 is cleared first so no account field
                // carries over from the loop above.
                String[] targetNames = {activity.getString(R.string.store), activity.getString(R.string.supermarket), activity.getString(R.string.hospital), activity.getString(R.string.company), activity.getString(R.string.e_commerce_platform), activity.getString(R.string.friend)};
                for (int i = 0; i < targetNames.length; i++) {
                    String name = targetNames[i];
                    contentValues5.clear();
                    contentValues5.put("name", name);
                    supportSQLiteDatabase.insert("Target", SQLiteDatabase.CONFLICT_NONE, contentValues5);
                }
            }
        });
        // Room's build does not open the file; onCreate and the migrations run when the database
        // is first accessed, here by the loadDefaultCates job or a LiveData query.
        this.database = (FinancialDatabase) databaseBuilder.build();
        this.revenueExpenditureDao = this.database.revenueExpenditureDao();
        this.revenueExpenditureCateDao = this.database.revenueExpenditureCateDao();
        this.targetDao = this.database.targetDao();
        this.accountDao = this.database.accountDao();
        this.budgetDao = this.database.budgetDao();
        this.borrowDao = this.database.borrowDao();
        this.settlementDao = this.database.settlementDao();
        this.settlementCateDao = this.database.settlementCateDao();
        // The LiveData observers below are bound to activity's lifecycle, so the caches only
        // update while it is active and the observers are removed when it is destroyed.
        loadDefaultCates();
        this.accountDao.getActiveAccounts().observe(this.activity, list -> this.accounts = list);
        this.targetDao.observeTargets().observe(this.activity, list -> this.targets = list);
        this.settlementCateDao.queryAllLive().observe(this.activity, list -> this.settlementCates = list);
        this.revenueExpenditureCateDao.findAllLive().observe(this.activity, list -> this.revenueExpenditureCates = list);
        // Any change in countdown categories republishes the countdown info; the emitted list is
        // ignored and re-read on the executor.
        this.settlementCateDao.queryCountdownLive().observe(this.activity, list -> saveCountdownInfo());
    }

    /**
     * Publishes the sync switch and the countdown categories as one fastjson string under a fixed
     * key through SpeakServiceClient. It runs on the executor because it queries the DAO.
     */
    private void saveCountdownInfo() {
        this.executor.execute(() -> {
            boolean isCountdownSyncEnabled = isCountdownSyncEnabled();
            List<SettlementCateEntity> queryCountdownList = this.settlementCateDao.queryCountdownList();
            CountdownSettlementInfo countdownSettlementInfo = new CountdownSettlementInfo();
            countdownSettlementInfo.setEnable(isCountdownSyncEnabled);
            countdownSettlementInfo.setSettlementCateEntities(queryCountdownList);
            SpeakServiceClient.getInstance().setRemoteString("DMFinancial_CountdownSettlementInfo", JSON.toJSONString(countdownSettlementInfo));
        });
    }

    /**
     * The key ends in the boolean's string form, giving "defalutaccountrevenue_true" or
     * "defalutaccountrevenue_false", so revenue and expenditure keep separate defaults. Nothing is
     * saved when the remember-account switch is off; accountEntity is dereferenced, so it must not
     * be null.
     */
    public void setDefaultRevenueAccount(boolean revenue, AccountEntity accountEntity) {
        if (switches.isRememberAccount()) {
            preferences.edit().putInt("defalutaccountrevenue_" + revenue, accountEntity.accountId).commit();
        }
    }

    /**
     * Returns null only when the cached account list is empty. Otherwise it returns the remembered
     * account if the switch is on and its id is still cached, else the first cached account.
     * Example: saved id 7 after account 7 left the active list falls back to accounts.get(0).
     */
    public AccountEntity getDefaultRevenueAccount(boolean revenue) {
        if (Fusion.isEmpty(accounts)) {
            return null;
        }
        if (switches.isRememberAccount()) {
            int accountId = preferences.getInt("defalutaccountrevenue_" + revenue, -1);
            for (AccountEntity account : accounts) {
                if (account.accountId == accountId) {
                    return account;
                }
            }
        }
        return this.accounts.get(0);
    }

    /**
     * Searches the cached category list for the saved id. With the switch off, nothing saved (-1)
     * or no match, it falls back to getCachedCate, which may itself be null right after init.
     */
    public RevenueExpenditureCateEntity getDefaultRevenueCate(boolean revenue) {
        if (switches.isRememberCateProject()) {
            int defaultCateId = preferences.getInt("defalutRevenueExpenditureCate_" + revenue, -1);
            if (!Fusion.isEmpty(revenueExpenditureCates)) {
                for (RevenueExpenditureCateEntity cate : revenueExpenditureCates) {
                    if (cate.id == defaultCateId) {
                        return cate;
                    }
                }
            }
        }
        return getCachedCate(revenue);
    }

    /**
     * Unlike the account getter there is no fallback: returns null when the switch is off, the
     * cache is empty or the saved id is not among the cached targets.
     */
    public TargetEntity getDefaultRevenueTarget(boolean revenue) {
        if (switches.isRememberTarget()) {
            int defaultTargetId = preferences.getInt("defalutRevenueExpenditureTarget_" + revenue, -1);
            if (!Fusion.isEmpty(this.targets)) {
                for (TargetEntity target : this.targets) {
                    if (target.targetId == defaultTargetId) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs init first, which creates contentObserver. It registers with descendant URIs included,
     * then runs one sync at once so records made while unregistered are picked up. If registration
     * throws, the trace is printed, observing stays false and a later call tries again.
     */
    public void registerObserver() {
        if (!observing) {
            try {
                activity.getContentResolver().registerContentObserver(recordsUri, true, contentObserver);
                observing = true;
                syncCountdownSettlements();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes Room's database and clears the field, so a second call does nothing.
     */
    public void closeDatabase() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }

    /**
     * 同步倒计时账单数据到结算中心进行记账
     */
    public void syncCountdownSettlements() {
        // The whole sync runs on the executor, so two triggers close together run one after the
        // other and the second sees the sync time saved by the first.
        executor.execute(() -> {
            // 判断开关是否开启
            if (!isCountdownSyncEnabled()) {
                return;
            }

            // Counts inserted settlements across all categories; only a positive count triggers
            // the screen refresh at the end.
            int count = 0;

            // 获取倒计时分类
            List<SettlementCateEntity> cates = settlementCateDao.queryCountdownList();
            if (!Fusion.isEmpty(cates)) {
                // Defaults to 0, so before any sync only each category's own countdownSyncDate
                // limits which records are read.
                long lastSyncDate = preferences.getLong("SyncCountdownSettlementDate", 0);
                // Shared across all categories and both queries of this run, so a record's
                // create_time is imported at most once per run, even if it matches two categories.
                java.util.Set<Long> processedTimes = new HashSet<>();

                for (SettlementCateEntity cate : cates) {
                    // Cutoff is the later of the last sync and the category's own date. Example:
                    // last sync 1000 and category date 5000 read only records created after 5000.
                    long finalSyncDate = Math.max(lastSyncDate, cate.countdownSyncDate.getTime());

                    // 查正常计时
                    Cursor cursor = activity.getContentResolver().query(recordsUri, null,
                            "create_time>" + finalSyncDate + " and type=1 and duration=" + (cate.countdownMinutes * 60000),
                            null, "create_time" + " desc");
                    // The query above selects full runs: type 1 and a duration equal to the
                    // category's minutes in milliseconds, e.g. 30 minutes gives duration=1800000,
                    // newest first.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String remark = cursor.getString(cursor.getColumnIndex("remark"));
                            // An empty remark is replaced by a resource text built around the
                            // category's minutes.
                            if (TextUtils.isEmpty(remark)) {
                                remark = activity.getString(R.string.association_countdo_1) + cate.countdownMinutes + activity.getString(R.string.minute_timing);
                            }
                            long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                            int settlementId = -1;
                            // The settlement_id column may be absent; then settlementId stays -1
                            // and the record fits any category, otherwise it must equal this
                            // category's id.
                            int idIndex = cursor.getColumnIndex("settlement_id");
                            if (idIndex != -1) {
                                settlementId = cursor.getInt(idIndex);
                            }

                            if (settlementId == -1 || settlementId == cate.id) {
                                // add returns false for a create_time already seen in this run,
                                // which skips the duplicate.
                                if (processedTimes.add(createTime)) {
                                    SettlementEntity entity = new SettlementEntity();
                                    entity.date = new Date(createTime);
                                    // The settlement takes the category's fixed money amount;
                                    // remark and date come from the timer record.
                                    entity.money = cate.money;
                                    entity.cateId = cate.id;
                                    entity.remark = remark;
                                    settlementDao.insertSettlement(entity);
                                    count++;
                                }
                            }
                        }
                        cursor.close();
                    }

                    // 查提前停止的
                    if (getSyncStopMode() != 1) {
                        // The early-stop pass runs unless the stop mode preference is 1, so with
                        // the default 0 it runs. Any exception from it is printed and ignored, and
                        // the full-run rows already inserted for this category stay.
                        try {
                            // Early stops: a duration below the full length while the minutes
                            // column equals the category's minutes, so a 30-minute countdown
                            // stopped after 12 minutes matches only the 30-minute category.
                            Cursor stopCursor = activity.getContentResolver().query(recordsUri, null,
                                    "create_time>" + finalSyncDate + " and type=1 and duration<" + (cate.countdownMinutes * 60000) + " and minutes=" + cate.countdownMinutes,
                                    null, "create_time" + " desc");
                            if (stopCursor != null) {
                                while (stopCursor.moveToNext()) {
                                    String remark = stopCursor.getString(stopCursor.getColumnIndex("remark"));
                                    int duration = stopCursor.getInt(stopCursor.getColumnIndex("duration"));
                                    if (TextUtils.isEmpty(remark)) {
                                        // Example: duration 754000 ms gives min 12 (754000/60000)
                                        // and sec 34 (34000/1000), which fill the format string.
                                        int min = duration / 60000;
                                        int sec = ((duration % 60000) / 1000);
                                        remark = String.format(activity.getString(R.string.association_countdo), min, sec);
                                    }
                                    long createTime = stopCursor.getLong(stopCursor.getColumnIndex("create_time"));
                                    int settlementId = -1;
                                    int idIndex = stopCursor.getColumnIndex("settlement_id");
                                    if (idIndex != -1) {
                                        settlementId = stopCursor.getInt(idIndex);
                                    }

                                    if (settlementId == -1 || settlementId == cate.id) {
                                        // Records whose settlement_mode column exists and is
                                        // non-zero are skipped; a missing column counts as 0.
                                        int modeIdx = stopCursor.getColumnIndex("settlement_mode");
                                        if (modeIdx != -1 && stopCursor.getInt(modeIdx) != 0) {
                                            continue;
                                        }

                                        // Early stops get the category's full money as well, not
                                        // an amount scaled by the time run.
                                        if (processedTimes.add(createTime)) {
                                            SettlementEntity entity = new SettlementEntity();
                                            entity.date = new Date(createTime);
                                            entity.money = cate.money;
                                            entity.cateId = cate.id;
                                            entity.remark = remark;
                                            settlementDao.insertSettlement(entity);
                                            count++;
                                        }
                                    }
                                }
                                stopCursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 更新最后同步时间
            preferences.edit().putLong("SyncCountdownSettlementDate", System.currentTimeMillis()).commit();
            // The sync time is saved before this check even when nothing matched, so the next run
            // looks only past this moment; a refresh is posted only when rows were added.
            if (count > 0) {
                // 刷新界面
                handler.post(() -> {
                    // Runs on handler's thread; only a visible SettlementMenu is refreshed, other
                    // fragments pick up the rows on their next load.
                    CommonListFragment fragment = activity.getCurrentFragment();
                    if (fragment instanceof SettlementMenu) {
                        fragment.refreshFragment();
                    }
                });
            }
        });
    }

    /**
     * Flips BillFoldingEnable, which defaults to false, and returns the new value, so the first
     * call returns true.
     */
    public boolean toggleBillFolding() {
        boolean enable = isBillFoldingEnabled();
        preferences.edit().putBoolean("BillFoldingEnable", !enable).commit();
        return !enable;
    }

    /**
     * One minus the stored int flips between 0 and 1; with the default 0 the first call stores 1
     * and picks DateOrderType.values()[1]. Queries already queued read dateOrderType when they
     * run, so they may use the new order.
     */
    public DateOrderType toggleDateOrder() {
        int dateOrderTypeValue = 1 - this.preferences.getInt("DateOrderType", 0);
        this.preferences.edit().putInt("DateOrderType", dateOrderTypeValue).commit();
        this.dateOrderType = DateOrderType.values()[dateOrderTypeValue];
        return this.dateOrderType;
    }

    /**
     * Also resets the sync time to now, so turning sync on imports only records created after this
     * call. Then it republishes the countdown info with the new switch value.
     */
    public boolean toggleCountdownSync() {
        boolean current = isCountdownSyncEnabled();
        preferences.edit()
                .putBoolean("SyncCountdownSettlementEnable", !current)
                .putLong("SyncCountdownSettlementDate", System.currentTimeMillis())
                .commit();
        saveCountdownInfo();
        return !current;
    }

    /**
     * Clears the flag, then detaches the observer that registerObserver attached; it does nothing
     * if the observer was never registered.
     */
    public void unregisterObserver() {
        if (this.observing) {
            this.observing = false;
            this.activity.getContentResolver().unregisterContentObserver(this.contentObserver);
        }
    }

    /**
     * One shared key for settlements; saved only when the remember-account switch is on, and
     * accountEntity must not be null.
     */
    public void setDefaultSettlementAccount(AccountEntity accountEntity) {
        if (this.switches.isRememberAccount()) {
            this.preferences.edit().putInt("defalutsettlementaccount", accountEntity.accountId).commit();
        }
    }

    /**
     * Defaults to false, so syncCountdownSettlements does nothing until toggleCountdownSync turns
     * it on.
     */
    public boolean isCountdownSyncEnabled() {
        return this.preferences.getBoolean("SyncCountdownSettlementEnable", false);
    }

    /**
     * A null target stores -1, the same value the getters use when nothing was saved.
     */
    public void setDefaultRevenueTarget(boolean revenue, TargetEntity targetEntity) {
        if (this.switches.isRememberTarget()) {
            int targetId = -1;
            if (targetEntity != null) {
                targetId = targetEntity.targetId;
            }
            this.preferences.edit().putInt("defalutRevenueExpenditureTarget_" + revenue, targetId).commit();
        }
    }

    public boolean isBillFoldingEnabled() {
        return this.preferences.getBoolean("BillFoldingEnable", false);
    }

    /**
     * A key without a direction suffix, so settlements keep a single remembered target; null
     * whenever the switch is off or nothing matches.
     */
    public TargetEntity getDefaultSettlementTarget() {
        if (this.switches.isRememberTarget()) {
            int defalutSettlementTarget = this.preferences.getInt("defalutSettlementTarget", -1);
            if (!Fusion.isEmpty(this.targets)) {
                for (TargetEntity targetEntity : this.targets) {
                    if (targetEntity.targetId == defalutSettlementTarget) {
                        return targetEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same fallback as getDefaultRevenueAccount: null only for an empty cache, else the remembered
     * match or the first cached account.
     */
    public AccountEntity getDefaultSettlementAccount() {
        if (Fusion.isEmpty(this.accounts)) {
            return null;
        }
        if (this.switches.isRememberAccount()) {
            int defalutSettlementAccount = this.preferences.getInt("defalutsettlementaccount", -1);
            for (AccountEntity accountEntity : this.accounts) {
                if (accountEntity.accountId == defalutSettlementAccount) {
                    return accountEntity;
                }
            }
        }
        return this.accounts.get(0);
    }

    /**
     * No fallback: null unless the switch is on and the saved id matches a cached settlement
     * category.
     */
    public SettlementCateEntity getDefaultSettlementCate() {
        if (this.switches.isRememberCateProject()) {
            int defalutSettlementCate = this.preferences.getInt("defalutSettlementCate", -1);
            if (!Fusion.isEmpty(this.settlementCates)) {
                for (SettlementCateEntity settlementCateEntity : this.settlementCates) {
                    if (settlementCateEntity.id == defalutSettlementCate) {
                        return settlementCateEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Incoming and outgoing borrows read "defalutBorrowTarget_true" and
     * "defalutBorrowTarget_false"; null when no cached target matches.
     */
    public TargetEntity getDefaultBorrowTarget(boolean incoming) {
        if (this.switches.isRememberTarget()) {
            int targetId = this.preferences.getInt("defalutBorrowTarget_" + incoming, -1);
            if (!Fusion.isEmpty(this.targets)) {
                for (TargetEntity target : this.targets) {
                    if (target.targetId == targetId) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Read on the executor during each sync; 1 turns off early-stop imports, and any other value,
     * including the default 0, keeps them.
     */
    public int getSyncStopMode() {
        return this.preferences.getInt("SyncStopCountdownSettlementMode", 0);
    }

    /**
     * The listener interfaces below are invoked through handler after the executor job finishes,
     * never on the executor thread itself.
     */
    public interface DataQueryListener<T> {
        void onQueried(List<T> list);
    }

    public interface DataUpdateListener<T> {
        void onUpdated(T t);
    }

    /**
     * Receives the new row id, cast to int from the DAO's long.
     */
    public interface DataInsertListener {
        void onInserted(int id);
    }

    public interface DataDeleteListener {
        void onDeleted();
    }

    /**
     * Posts pseudo-root targets first, then root targets, in one list. A null or empty group is
     * skipped, so the listener always gets a list, possibly empty.
     */
    public void queryTargets(DataQueryListener<TargetEntity> dataQueryListener) {
        this.executor.execute(() -> {
            ArrayList allTargets = new ArrayList();
            List<TargetEntity> pseudoRootTargets = this.targetDao.getPseudoRootTargets();
            if (!Fusion.isEmpty(pseudoRootTargets)) {
                allTargets.addAll(pseudoRootTargets);
            }
            List<TargetEntity> rootTargets = this.targetDao.getRootTargets();
            if (!Fusion.isEmpty(rootTargets)) {
                allTargets.addAll(rootTargets);
            }
            this.handler.post(() -> dataQueryListener.onQueried(allTargets));
        });
    }

    /**
     * Same rules as the other account getters, under its own preference key.
     */
    public AccountEntity getDefaultCreditRepaymentAccount() {
        if (Fusion.isEmpty(this.accounts)) {
            return null;
        }
        if (this.switches.isRememberAccount()) {
            int defalutCreditRepaymentAccount = this.preferences.getInt("defalutCreditRepaymentAccount", -1);
            for (AccountEntity accountEntity : this.accounts) {
                if (accountEntity.accountId == defalutCreditRepaymentAccount) {
                    return accountEntity;
                }
            }
        }
        return this.accounts.get(0);
    }

    /**
     * Passes the DAO's budget list to the listener unchanged.
     */
    public void queryBudgets(DataQueryListener<BudgetInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                List<BudgetInfo> findBudgets = budgetDao.findBudgets();
                handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(findBudgets);
                    }
                });
            }
        });
    }

    /**
     * Only the categories findActiveByRevenue returns for the given revenue flag.
     */
    public void queryRevenueExpenditureCates(boolean revenue, DataQueryListener<RevenueExpenditureCateEntity> dataQueryListener) {
        this.executor.execute(() -> {
            List<RevenueExpenditureCateEntity> findActiveByRevenue = this.revenueExpenditureCateDao.findActiveByRevenue(revenue);
            this.handler.post(() -> dataQueryListener.onQueried(findActiveByRevenue));
        });
    }

    /**
     * Filters by account and time range and sorts by the cached date order.
     */
    public void queryIncomeInfos(int accountId, long startDate, long endDate, DataQueryListener<RevenueExpenditureInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                List<RevenueExpenditureInfo> queryIncomes = revenueExpenditureDao.queryIncomes(accountId, startDate, endDate, dateOrderType.ordinal());
                handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(queryIncomes);
                    }
                });
            }
        });
    }

    /**
     * Marks the statement refunded and subtracts its signed money from its account, undoing what
     * insertRevenueExpenditure added. Example: a record stored as -50 adds 50 back. The entity is
     * changed in place, so the caller's object shows refund true.
     */
    public void updateRevenueExpenditure(RevenueExpenditureInfo revenueExpenditureInfo, DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            RevenueExpenditureEntity revenueExpenditureEntity = revenueExpenditureInfo.revenueExpenditureEntity;
            revenueExpenditureEntity.refund = true;
            this.revenueExpenditureDao.update(revenueExpenditureEntity);
            this.accountDao.addToMoney(revenueExpenditureEntity.accountId, -revenueExpenditureEntity.money);
            this.handler.post(() -> dataUpdateListener.onUpdated(revenueExpenditureEntity));
        });
    }

    /**
     * DateFormatter supplies the current month's bounds, so the listener gets this month's
     * spending summed per category.
     */
    public void queryBudgetConsumed(DataQueryListener<BudgetConsumed> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<BudgetConsumed> sumConsumedByCate = DatabaseManager.this.revenueExpenditureDao.sumConsumedByCate(DateFormatter.getMonthStart(), DateFormatter.getMonthEnd());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(sumConsumedByCate);
                    }
                });
            }
        });
    }

    /**
     * Saved under a revenue or expenditure suffix when the remember-category switch is on; the
     * entity must not be null.
     */
    public void setDefaultRevenueCate(boolean revenue, RevenueExpenditureCateEntity revenueExpenditureCateEntity) {
        if (this.switches.isRememberCateProject()) {
            this.preferences.edit().putInt("defalutRevenueExpenditureCate_" + revenue, revenueExpenditureCateEntity.id).commit();
        }
    }

    /**
     * Undeletes the given records. It restores their accounts, targets and categories, sets del to
     * false, and adds each unrefunded amount back to its account. The list should hold only deleted records,
     * since every call adds the amounts again.
     */
    public void deleteRevenueExpenditures(List<RevenueExpenditureInfo> list, DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            // Raw lists of ids; a category whose parentId is not -1 also adds its parent, so
            // restoring a subcategory's record restores the parent above it.
            ArrayList accountIds = new ArrayList();
            ArrayList targetIds = new ArrayList();
            ArrayList cateIds = new ArrayList();
            for (RevenueExpenditureInfo revenueExpenditureInfo : list) {
                AccountEntity accountEntity = revenueExpenditureInfo.accountEntity;
                TargetEntity targetEntity = revenueExpenditureInfo.targetEntity;
                RevenueExpenditureCateEntity revenueExpenditureCateEntity = revenueExpenditureInfo.revenueExpenditureCateEntity;
                if (accountEntity != null) {
                    accountIds.add(accountEntity.accountId);
                }
                if (targetEntity != null) {
                    targetIds.add(targetEntity.targetId);
                }
                if (revenueExpenditureCateEntity != null) {
                    cateIds.add(revenueExpenditureCateEntity.id);
                    if (revenueExpenditureCateEntity.parentId != -1) {
                        cateIds.add(revenueExpenditureCateEntity.parentId);
                    }
                }
            }
            // Accounts, targets and categories are restored before any record is touched;
            // duplicate ids are passed along as collected.
            this.accountDao.restoreAccounts(accountIds);
            this.targetDao.restoreTargets(targetIds);
            this.revenueExpenditureCateDao.restoreByIds(cateIds);
            for (RevenueExpenditureInfo revenueExpenditureInfo : list) {
                RevenueExpenditureEntity revenueExpenditureEntity = revenueExpenditureInfo.revenueExpenditureEntity;
                revenueExpenditureEntity.del = false;
                this.revenueExpenditureDao.update(revenueExpenditureEntity);
                // Refunded records already had their money reversed, so only unrefunded ones add
                // it back, mirroring deleteRevenueExpenditure.
                if (!revenueExpenditureEntity.refund) {
                    this.accountDao.addToMoney(revenueExpenditureEntity.accountId, revenueExpenditureEntity.money);
                }
            }
            this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * One shared key for settlements; the entity must not be null.
     */
    public void setDefaultSettlementCate(SettlementCateEntity settlementCateEntity) {
        if (this.switches.isRememberCateProject()) {
            this.preferences.edit().putInt("defalutSettlementCate", settlementCateEntity.id).commit();
        }
    }

    /**
     * Listener receives every settlement category that queryAllList returns.
     */
    public void querySettlementCates(DataQueryListener<SettlementCateEntity> dataQueryListener) {
        this.executor.execute(() -> {
            List<SettlementCateEntity> queryAllList = this.settlementCateDao.queryAllList();
            this.handler.post(() -> dataQueryListener.onQueried(queryAllList));
        });
    }

    /**
     * A null target stores -1, the same value getDefaultSettlementTarget treats as unset.
     */
    public void setDefaultSettlementTarget(TargetEntity targetEntity) {
        if (this.switches.isRememberTarget()) {
            int targetId = -1;
            if (targetEntity != null) {
                targetId = targetEntity.targetId;
            }
            this.preferences.edit().putInt("defalutSettlementTarget", targetId).commit();
        }
    }

    /**
     * Keyed by direction like getDefaultBorrowTarget; null stores -1.
     */
    public void setDefaultBorrowTarget(boolean incoming, TargetEntity targetEntity) {
        if (this.switches.isRememberTarget()) {
            int targetId = -1;
            if (targetEntity != null) {
                targetId = targetEntity.targetId;
            }
            this.preferences.edit().putInt("defalutBorrowTarget_" + incoming, targetId).commit();
        }
    }

    /**
     * Unlike the other account getters, returns null instead of the first account when no
     * remembered account matches.
     */
    public AccountEntity getDefaultBorrowAccount(boolean incoming) {
        if (Fusion.isEmpty(this.accounts)) {
            return null;
        }
        if (this.switches.isRememberAccount()) {
            int defalutBorrowAccount = this.preferences.getInt("defalutBorrowAccount_" + incoming, -1);
            for (AccountEntity accountEntity : this.accounts) {
                if (accountEntity.accountId == defalutBorrowAccount) {
                    return accountEntity;
                }
            }
        }
        return null;
    }

    /**
     * Updates the budget row and hands the same object back to the listener.
     */
    public void updateBudget(BudgetEntity budgetEntity, DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            this.budgetDao.update(budgetEntity);
            this.handler.post(() -> dataUpdateListener.onUpdated(budgetEntity));
        });
    }

    /**
     * Keyed by direction; the entity must not be null.
     */
    public void setDefaultBorrowAccount(boolean incoming, AccountEntity accountEntity) {
        if (this.switches.isRememberAccount()) {
            this.preferences.edit().putInt("defalutBorrowAccount_" + incoming, accountEntity.accountId).commit();
        }
    }

    /**
     * Collects the statement ids and deletes them in one DAO call; no account balance changes
     * here, unlike deleteRevenueExpenditure.
     */
    public void deleteRevenueExpenditureInfos(List<RevenueExpenditureInfo> list, DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            int[] ids = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ids[i] = list.get(i).revenueExpenditureEntity.id;
            }
            this.revenueExpenditureDao.deleteByIds(ids);
            this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Writes the account row and returns the same object; balances are not recalculated.
     */
    public void updateAccount(AccountEntity accountEntity, DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            this.accountDao.updateAccount(accountEntity);
            this.handler.post(() -> dataUpdateListener.onUpdated(accountEntity));
        });
    }

    public void setDefaultCreditRepaymentAccount(AccountEntity accountEntity) {
        if (this.switches.isRememberAccount()) {
            this.preferences.edit().putInt("defalutCreditRepaymentAccount", accountEntity.accountId).commit();
        }
    }

    /**
     * Lists the active child categories of parentId that share the given revenue flag.
     */
    public void queryRevenueExpenditureCatesByType(int parentId, boolean revenue, DataQueryListener<RevenueExpenditureCateEntity> dataQueryListener) {
        this.executor.execute(() -> {
            List<RevenueExpenditureCateEntity> findActiveByRevenueAndParent = this.revenueExpenditureCateDao.findActiveByRevenueAndParent(parentId, revenue);
            this.handler.post(() -> dataQueryListener.onQueried(findActiveByRevenueAndParent));
        });
    }

    /**
     * Lists the targets under parentId.
     */
    public void queryTargetsByType(int parentId, DataQueryListener<TargetEntity> dataQueryListener) {
        this.executor.execute(() -> {
            List<TargetEntity> childTargets = this.targetDao.getChildTargets(parentId);
            this.handler.post(() -> dataQueryListener.onQueried(childTargets));
        });
    }

    /**
     * The DAO's long row id is cast to int before being posted.
     */
    public void insertRevenueExpenditureCate(RevenueExpenditureCateEntity revenueExpenditureCateEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.revenueExpenditureCateDao.insert(revenueExpenditureCateEntity);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    public void insertTarget(TargetEntity targetEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.targetDao.insertTarget(targetEntity);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    public void insertAccount(AccountEntity accountEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.accountDao.insertAccount(accountEntity);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    /**
     * The borrow is inserted first so its id can link the statement. An incoming borrow stores
     * positive money and an outgoing one negative, and the same signed amount goes to the account.
     * Example: lending 200 stores -200 and lowers the account by 200.
     */
    public void insertBorrow(BorrowEntity borrowEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.borrowDao.insert(borrowEntity);
            RevenueExpenditureEntity revenueExpenditureEntity = new RevenueExpenditureEntity();
            revenueExpenditureEntity.borrowId = id;
            revenueExpenditureEntity.type = borrowEntity.incoming ? StatementType.BorrowIn : StatementType.BorrowOut;
            revenueExpenditureEntity.money = borrowEntity.incoming ? borrowEntity.money : -borrowEntity.money;
            revenueExpenditureEntity.targetId = borrowEntity.targetId;
            revenueExpenditureEntity.accountId = borrowEntity.accountId;
            this.revenueExpenditureDao.insert(revenueExpenditureEntity);
            this.accountDao.addToMoney(revenueExpenditureEntity.accountId, revenueExpenditureEntity.money);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    /**
     * Inserts without checking for an existing budget on the same category; saveBudgets does that
     * check.
     */
    public void insertBudget(BudgetEntity budgetEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.budgetDao.insert(budgetEntity);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    /**
     * Every record in the time range, sorted by the cached date order.
     */
    public void queryRevenueExpendituresByDate(long startDate, long endDate, DataQueryListener<RevenueExpenditureInfo> dataQueryListener) {
        this.executor.execute(() -> {
            List<RevenueExpenditureInfo> queryRecords = this.revenueExpenditureDao.queryRecords(startDate, endDate, this.dateOrderType.ordinal());
            this.handler.post(() -> dataQueryListener.onQueried(queryRecords));
        });
    }

    /**
     * Deletes by the budget's cateId, so every budget row on that category goes; no listener is
     * notified.
     */
    public void deleteBudget(BudgetEntity budgetEntity) {
        this.executor.execute(() -> this.budgetDao.deleteByCategoryId(budgetEntity.cateId));
    }

    /**
     * The account gets the statement's money as stored, so its sign decides whether the balance
     * rises or falls.
     */
    public void insertRevenueExpenditure(RevenueExpenditureEntity revenueExpenditureEntity, DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) this.revenueExpenditureDao.insert(revenueExpenditureEntity);
            this.accountDao.addToMoney(revenueExpenditureEntity.accountId, revenueExpenditureEntity.money);
            this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    /**
     * Passes name to searchTargets as given.
     */
    public void queryTargetsByName(final String name, DataQueryListener<TargetEntity> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<TargetEntity> searchTargets = DatabaseManager.this.targetDao.searchTargets(name);
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(searchTargets);
                    }
                });
            }
        });
    }

    /**
     * Same as queryAccountsFiltered with false.
     */
    public void queryAccounts(DataQueryListener<AccountEntity> dataQueryListener) {
        queryAccountsFiltered(false, dataQueryListener);
    }

    /**
     * Records of one account in the time range, in the cached date order.
     */
    public void queryRevenueExpenditureInfos(final int accountId, final long startDate, final long endDate, final DataQueryListener<RevenueExpenditureInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<RevenueExpenditureInfo> records = DatabaseManager.this.revenueExpenditureDao.queryAccountRecords(accountId, startDate, endDate, DatabaseManager.this.dateOrderType.ordinal());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(records);
                    }
                });
            }
        });
    }

    /**
     * finance is a Boolean passed straight to getAccountsByDeleted, so callers may also pass null.
     */
    public void queryAccountsFiltered(final Boolean finance, final DataQueryListener<AccountEntity> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<AccountEntity> accountsByDeleted = DatabaseManager.this.accountDao.getAccountsByDeleted(finance);
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(accountsByDeleted);
                    }
                });
            }
        });
    }

    /**
     * Borrows of one direction in the cached date order.
     */
    public void queryBorrows(final boolean incoming, final DataQueryListener<BorrowInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<BorrowInfo> findByDirection = DatabaseManager.this.borrowDao.findByDirection(incoming, DatabaseManager.this.dateOrderType.ordinal());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(findByDirection);
                    }
                });
            }
        });
    }

    /**
     * All borrows with one target.
     */
    public void queryBorrowsByTarget(final int targetId, final DataQueryListener<BorrowInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<BorrowInfo> findByTargetId = DatabaseManager.this.borrowDao.findByTargetId(targetId, DatabaseManager.this.dateOrderType.ordinal());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(findByTargetId);
                    }
                });
            }
        });
    }

    /**
     * Borrows in the time range.
     */
    public void queryBorrowsByDate(final long startTime, final long endTime, final DataQueryListener<BorrowInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<BorrowInfo> findByDateRange = DatabaseManager.this.borrowDao.findByDateRange(startTime, endTime, DatabaseManager.this.dateOrderType.ordinal());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(findByDateRange);
                    }
                });
            }
        });
    }

    /**
     * Expenditure counterpart of queryIncomeInfos with the same parameters.
     */
    public void queryExpenditureInfos(final int accountId, final long startDate, final long endDate, final DataQueryListener<RevenueExpenditureInfo> dataQueryListener) {
        this.executor.execute(new Runnable() {
            public void run() {
                final List<RevenueExpenditureInfo> queryExpenditures = DatabaseManager.this.revenueExpenditureDao.queryExpenditures(accountId, startDate, endDate, DatabaseManager.this.dateOrderType.ordinal());
                DatabaseManager.this.handler.post(new Runnable() {
                    public void run() {
                        dataQueryListener.onQueried(queryExpenditures);
                    }
                });
            }
        });
    }

    /**
     * Nullable filters go to the DAO unchanged; deleted picks whether soft-deleted records are
     * listed.
     */
    public void queryRevenueExpenditureInfosFiltered(final Long startDate, final Long endDate, final Float minMoney, final Float maxMoney, final Integer accountId, final Integer targetId, final StatementType statementType, final Integer cateId, final Integer parentCateId, final boolean deleted, final DataQueryListener<RevenueExpenditureInfo> dataQueryListener) {
        this.executor.execute(() -> {
            final List<RevenueExpenditureInfo> queryFilteredRecords = this.revenueExpenditureDao.queryFilteredRecords(startDate, endDate, minMoney, maxMoney, accountId, targetId, statementType, cateId, parentCateId, deleted, this.dateOrderType.ordinal());
            this.handler.post(() -> dataQueryListener.onQueried(queryFilteredRecords));
        });
    }

    /**
     * Tries the three resource format strings in order and posts the first result with at least
     * two rows. If every result is null or has at most one row, it posts null. Example: when the
     * first format groups all records into one row, the second is tried.
     */
    public void countMoneyByDate(final Long startDate, final Long endDate, final Float minMoney, final Float maxMoney, final Integer accountId, final Integer targetId, final StatementType statementType, final Integer cateId, final Integer parentCateId, final DataQueryListener<CountDateMoneyEntity> dataQueryListener) {
        this.executor.execute(() -> {
            for (String strftime : new String[]{activity.getString(R.string.y_year), activity.getString(R.string.month_year_m_mont), activity.getString(R.string.dd_yyyy_m)}) {
                final List<CountDateMoneyEntity> querySummaryByFormat = this.revenueExpenditureDao.querySummaryByFormat(strftime, startDate, endDate, minMoney, maxMoney, accountId, targetId, statementType, cateId, parentCateId, this.dateOrderType.ordinal());
                if (!(querySummaryByFormat == null || querySummaryByFormat.size() <= 1)) {
                    this.handler.post(() -> dataQueryListener.onQueried(querySummaryByFormat));
                    return;
                }
            }
            this.handler.post(() -> dataQueryListener.onQueried(null));
        });
    }

    /**
     * Same strategy as countMoneyByDate, applied to settlements with their own filters.
     */
    public void countSettlementByDate(final Long startDate, final Long endDate, final Float minMoney, final Float maxMoney, final Integer targetId, final Integer cateId, final Boolean hasSettlement, final DataQueryListener<CountDateSettlementEntity> dataQueryListener) {
        this.executor.execute(() -> {
            for (String strftime : new String[]{activity.getString(R.string.y_year), activity.getString(R.string.month_year_m_mont), activity.getString(R.string.dd_yyyy_m)}) {
                final List<CountDateSettlementEntity> dailySummaries = this.settlementDao.getDailySummaries(strftime, startDate, endDate, minMoney, maxMoney, targetId, cateId, hasSettlement, this.dateOrderType.ordinal());
                if (!(dailySummaries == null || dailySummaries.size() <= 1)) {
                    this.handler.post(() -> dataQueryListener.onQueried(dailySummaries));
                    return;
                }
            }
            this.handler.post(() -> dataQueryListener.onQueried(null));
        });
    }

    /**
     * Same as the filtered version with del false.
     */
    public void queryRevenueExpenditureCateInfos(final DataUpdateListener<RevenueExpenditureCateInfo> dataUpdateListener) {
        queryRevenueExpenditureCateInfosFiltered(false, dataUpdateListener);
    }

    /**
     * Top-level categories are those with parent -1. For each, a further query fetches its
     * children with the same revenue flag and del filter, so the job makes two queries plus one
     * per top-level category.
     */
    public void queryRevenueExpenditureCateInfosFiltered(final Boolean del, final DataUpdateListener<RevenueExpenditureCateInfo> dataUpdateListener) {
        this.executor.execute(() -> {
            final RevenueExpenditureCateInfo revenueExpenditureCateInfo = new RevenueExpenditureCateInfo();
            revenueExpenditureCateInfo.revenueCates = revenueExpenditureCateDao.findByRevenueParentAndDel(-1, true, del);
            revenueExpenditureCateInfo.expenditureCates = revenueExpenditureCateDao.findByRevenueParentAndDel(-1, false, del);
            for (RevenueExpenditureCateEntity entity : revenueExpenditureCateInfo.revenueCates) {
                revenueExpenditureCateInfo.addSubCates(entity, revenueExpenditureCateDao.findByRevenueParentAndDel(entity.id, entity.revenue, del));
            }
            for (RevenueExpenditureCateEntity entity : revenueExpenditureCateInfo.expenditureCates) {
                revenueExpenditureCateInfo.addSubCates(entity, revenueExpenditureCateDao.findByRevenueParentAndDel(entity.id, entity.revenue, del));
            }
            handler.post(() -> dataUpdateListener.onUpdated(revenueExpenditureCateInfo));
        });
    }

    /**
     * A positive amount updates the category's budget and inserts a new one when the update
     * touched no row; zero or less deletes it. Example: {5: 300.0} creates or updates category 5,
     * while {5: 0.0} removes it. No listener is notified.
     */
    public void saveBudgets(final Map<Integer, Float> money) {
        this.executor.execute(() -> {
            for (Map.Entry<Integer, Float> entry : money.entrySet()) {
                int cateId = entry.getKey();
                float amount = entry.getValue();
                if (amount > 0.0f) {
                    if (DatabaseManager.this.budgetDao.updateBudget(cateId, amount) <= 0) {
                        BudgetEntity budgetEntity = new BudgetEntity();
                        budgetEntity.money = amount;
                        budgetEntity.cateId = cateId;
                        DatabaseManager.this.budgetDao.insert(budgetEntity);
                    }
                } else {
                    DatabaseManager.this.budgetDao.deleteByCategoryId(cateId);
                }
            }
        });
    }

    /**
     * When the account changes, oldMoney leaves the old account and newMoney goes to the new one;
     * otherwise only the difference is added. Example: same account with oldMoney -30 and newMoney
     * -45 gives addToMoney(-15).
     */
    public void updateRevenueExpenditureAccounts(final RevenueExpenditureEntity entity, final AccountEntity oldAccount, final AccountEntity newAccount, final float oldMoney, final float newMoney, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.revenueExpenditureDao.update(entity);
            if (oldAccount.accountId != newAccount.accountId) {
                DatabaseManager.this.accountDao.addToMoney(oldAccount.accountId, -oldMoney);
                DatabaseManager.this.accountDao.addToMoney(newAccount.accountId, newMoney);
            } else {
                DatabaseManager.this.accountDao.addToMoney(entity.accountId, (newMoney - oldMoney));
            }
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(entity));
        });
    }

    /**
     * Marks the account's statements deleted, deletes its borrows, then marks the account; other
     * accounts' balances are untouched.
     */
    public void deleteAccount(final AccountEntity entity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.revenueExpenditureDao.markAccountDeleted(entity.accountId);
            DatabaseManager.this.borrowDao.deleteByAccountId(entity.accountId);
            DatabaseManager.this.accountDao.markDeleted(entity.accountId);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Soft-deletes by id and subtracts the money from the account only when the record is
     * unrefunded, since refunds were already reversed by updateRevenueExpenditure.
     */
    public void deleteRevenueExpenditure(final RevenueExpenditureInfo revenueExpenditureInfo, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            final RevenueExpenditureEntity revenueExpenditureEntity = revenueExpenditureInfo.revenueExpenditureEntity;
            DatabaseManager.this.revenueExpenditureDao.markDeleted(revenueExpenditureEntity.id);
            if (!revenueExpenditureEntity.refund) {
                DatabaseManager.this.accountDao.addToMoney(revenueExpenditureEntity.accountId, -revenueExpenditureEntity.money);
            }
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(revenueExpenditureEntity));
        });
    }

    /**
     * Each account's total for this target is subtracted before the statements are marked deleted,
     * so the sums are read before the records change; the borrows and the target go afterwards.
     */
    public void deleteTarget(final TargetEntity targetEntity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            for (CountMoneyEntity countMoneyEntity : DatabaseManager.this.revenueExpenditureDao.sumByAccountForTarget(targetEntity.targetId)) {
                DatabaseManager.this.accountDao.addToMoney(countMoneyEntity.accountId, -countMoneyEntity.totalMoney);
            }
            DatabaseManager.this.revenueExpenditureDao.markTargetDeleted(targetEntity.targetId);
            DatabaseManager.this.borrowDao.deleteByTargetId(targetEntity.targetId);
            DatabaseManager.this.targetDao.deleteTarget(targetEntity.targetId);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    public void updateTarget(final TargetEntity targetEntity, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.targetDao.updateTarget(targetEntity);
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(targetEntity));
        });
    }

    /**
     * Reverses per-account totals for the category, marks its statements deleted, then marks the
     * category and its children.
     */
    public void deleteRevenueExpenditureCateWithRecords(final RevenueExpenditureCateEntity entity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            for (CountMoneyEntity countMoneyEntity : DatabaseManager.this.revenueExpenditureDao.sumByAccountForCate(entity.id)) {
                DatabaseManager.this.accountDao.addToMoney(countMoneyEntity.accountId, -countMoneyEntity.totalMoney);
            }
            DatabaseManager.this.revenueExpenditureDao.markCateDeleted(entity.id);
            DatabaseManager.this.revenueExpenditureCateDao.markDeletedWithChildren(entity.id);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Writes the category and returns the same object.
     */
    public void updateRevenueExpenditureCate(final RevenueExpenditureCateEntity entity, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.revenueExpenditureCateDao.update(entity);
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(entity));
        });
    }

    /**
     * Updates the borrow row only; no statement or balance changes.
     */
    public void updateBorrow(final BorrowEntity entity, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.borrowDao.update(entity);
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(entity));
        });
    }

    /**
     * Sums and marks statements through the children variants of the DAO calls, then marks only
     * this category row.
     */
    public void deleteRevenueExpenditureCate(final RevenueExpenditureCateEntity entity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            for (CountMoneyEntity countMoneyEntity : DatabaseManager.this.revenueExpenditureDao.sumByAccountForCateChildren(entity.id)) {
                DatabaseManager.this.accountDao.addToMoney(countMoneyEntity.accountId, -countMoneyEntity.totalMoney);
            }
            DatabaseManager.this.revenueExpenditureDao.markCateChildrenDeleted(entity.id);
            DatabaseManager.this.revenueExpenditureCateDao.markDeleted(entity.id);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Reverses each account's total for this borrow's statements, then deletes those statements
     * and the borrow outright, not softly.
     */
    public void deleteBorrow(final BorrowEntity entity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            for (CountMoneyEntity countMoneyEntity : DatabaseManager.this.revenueExpenditureDao.sumByAccountForBorrow(entity.borrowId)) {
                DatabaseManager.this.accountDao.addToMoney(countMoneyEntity.accountId, -countMoneyEntity.totalMoney);
            }
            DatabaseManager.this.revenueExpenditureDao.deleteByBorrowId(entity.borrowId);
            DatabaseManager.this.borrowDao.delete(entity);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Raises both money and repaymentMoney by plusMoney and records a statement of only that
     * amount. Example: an incoming borrow of 100 with plusMoney 50 becomes 150, adds a +50
     * statement and raises the account by 50.
     */
    public void appendBorrow(final BorrowEntity entity, final float plusMoney, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            entity.money += plusMoney;
            entity.repaymentMoney += plusMoney;
            DatabaseManager.this.borrowDao.update(entity);
            RevenueExpenditureEntity revenueExpenditureEntity = new RevenueExpenditureEntity();
            revenueExpenditureEntity.borrowId = entity.borrowId;
            revenueExpenditureEntity.type = entity.incoming ? StatementType.AppendBorrowIn : StatementType.AppendBorrowOut;
            // 只记录本次追加的金额
            revenueExpenditureEntity.money = entity.incoming ? plusMoney : -plusMoney;
            revenueExpenditureEntity.targetId = entity.targetId;
            revenueExpenditureEntity.accountId = entity.accountId;
            DatabaseManager.this.revenueExpenditureDao.insert(revenueExpenditureEntity);
            DatabaseManager.this.accountDao.addToMoney(revenueExpenditureEntity.accountId, revenueExpenditureEntity.money);
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(entity));
        });
    }

    /**
     * Lowers repaymentMoney and records a Repayment with the opposite sign of the borrow. Repaying
     * 30 on an incoming borrow stores -30 and lowers the paying account, while collecting 30 on an
     * outgoing one adds 30. The given account and date are used, not the borrow's.
     */
    public void repayBorrow(final BorrowEntity entity, final float plusMoney, final int accountId, final Date date, final DataUpdateListener dataUpdateListener) {
        this.executor.execute(() -> {
            entity.repaymentMoney -= plusMoney;
            DatabaseManager.this.borrowDao.update(entity);
            RevenueExpenditureEntity revenueExpenditureEntity = new RevenueExpenditureEntity();
            revenueExpenditureEntity.borrowId = entity.borrowId;
            revenueExpenditureEntity.type = StatementType.Repayment;
            revenueExpenditureEntity.money = entity.incoming ? -plusMoney : plusMoney;
            revenueExpenditureEntity.targetId = entity.targetId;
            revenueExpenditureEntity.accountId = accountId;
            revenueExpenditureEntity.date = date;
            DatabaseManager.this.revenueExpenditureDao.insert(revenueExpenditureEntity);
            DatabaseManager.this.accountDao.addToMoney(revenueExpenditureEntity.accountId, revenueExpenditureEntity.money);
            DatabaseManager.this.handler.post(() -> dataUpdateListener.onUpdated(entity));
        });
    }

    /**
     * hasSettlement may be null and is passed through with the dates.
     */
    public void querySettlements(final Long startDate, final Long endDate, final Boolean hasSettlement, final DataQueryListener<SettlementInfo> dataQueryListener) {
        this.executor.execute(() -> {
            final List<SettlementInfo> findSettlementInfos = DatabaseManager.this.settlementDao.findSettlementInfos(startDate, endDate, hasSettlement, DatabaseManager.this.dateOrderType.ordinal());
            DatabaseManager.this.handler.post(() -> dataQueryListener.onQueried(findSettlementInfos));
        });
    }

    /**
     * The category's settlements are deleted before the category itself.
     */
    public void deleteSettlementCate(final SettlementCateEntity entity, final DataDeleteListener dataDeleteListener) {
        this.executor.execute(() -> {
            DatabaseManager.this.settlementDao.deleteByCateId(entity.id);
            DatabaseManager.this.settlementCateDao.delete(entity);
            DatabaseManager.this.handler.post(() -> dataDeleteListener.onDeleted());
        });
    }

    /**
     * Returns the new id cast to int.
     */
    public void insertSettlementCate(final SettlementCateEntity entity, final DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            int id = (int) DatabaseManager.this.settlementCateDao.insert(entity);
            DatabaseManager.this.handler.post(() -> dataInsertListener.onInserted(id));
        });
    }

    /**
     * The long id is cast to int only inside the posted callback.
     */
    public void insertSettlement(final SettlementEntity entity, final DataInsertListener dataInsertListener) {
        this.executor.execute(() -> {
            long id = DatabaseManager.this.settlementDao.insertSettlement(entity);
            DatabaseManager.this.handler.post(() -> dataInsertListener.onInserted((int) id));
        });
    }

    /**
     * Deletes by settlementId in one call and hands the same list back to the listener.
     */
    public void deleteSettlements(final List<SettlementInfo> list, final DataQueryListener<SettlementInfo> dataQueryListener) {
        this.executor.execute(() -> {
            int[] ids = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ids[i] = list.get(i).settlementEntity.settlementId;
            }
            DatabaseManager.this.settlementDao.deleteByIds(ids);
            DatabaseManager.this.handler.post(() -> dataQueryListener.onQueried(list));
        });
    }

    /**
     * Also resets the sync time to now and forwards the mode through SpeakServiceClient, so the
     * next sync considers only records made after this change.
     */
    public void setSyncStopMode(int mode) {
        preferences.edit()
                .putInt("SyncStopCountdownSettlementMode", mode)
                .putLong("SyncCountdownSettlementDate", System.currentTimeMillis())
                .commit();
        SpeakServiceClient.getInstance().setRemoteIntParam("DMFinancial_StopCountdownSettlementMode", mode);
    }

    /**
     * Inserts 30, 60, 90 and 120-minute countdown categories only when countPresetTimers is 0.
     * Each starts with money 0 and countdownSyncDate now, so sync skips older records. The handler
     * gets true only when they were inserted.
     */
    public void initDefaultSettlementCates(final CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        this.executor.execute(() -> {
            int countPresetTimers = settlementCateDao.countPresetTimers();
            if (countPresetTimers == 0) {
                for (int num : new int[]{30, 60, 90, 120}) {
                    SettlementCateEntity settlementCateEntity = new SettlementCateEntity();
                    settlementCateEntity.name = num + activity.getString(R.string.minute_countdown);
                    settlementCateEntity.countdownSyncDate = new Date();
                    settlementCateEntity.money = 0.0f;
                    settlementCateEntity.countdownMinutes = num;
                    settlementCateDao.insert(settlementCateEntity);
                }
            }
            handler.post(() -> refreshRequestHandler.onRefreshRequest(countPresetTimers == 0));
        });
    }

    /**
     * Builds each account's billing bounds from paymentDate and repaymentDate and stores the DAO's
     * sum in sparseArray by accountId. The caller's array is written on the executor, and the
     * refresh is posted after every account is done.
     */
    public void refreshMonthlyAccountMoney(final List<AccountEntity> accountEntityList, final SparseArray<Float> sparseArray, final CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        this.executor.execute(() -> {
            for (AccountEntity accountEntity : accountEntityList) {
                Calendar calendar = Calendar.getInstance();
                // The calendar is lenient, so days past the month's end roll into the next month.
                calendar.set(Calendar.DAY_OF_MONTH, accountEntity.paymentDate);
                // Times are zeroed so every bound falls at midnight.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date paymentDay = calendar.getTime();
                // Example with today in March, paymentDate 10 and repaymentDate 25: paymentDay is
                // Mar 10, lastPaymentDay Feb 10, repaymentStart Mar 10, and the end bound Mar 26,
                // all at midnight.
                calendar.add(Calendar.MONTH, -1);
                Date lastPaymentDay = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                // The day is set again because add clamps it: paymentDate 31 in March goes to Feb
                // 28 or 29, then back to Mar 28 or 29, and this line restores Mar 31.
                calendar.set(Calendar.DAY_OF_MONTH, accountEntity.paymentDate);
                Date repaymentStart = calendar.getTime();
                // The end bound is midnight after the repayment day.
                calendar.set(Calendar.DAY_OF_MONTH, accountEntity.repaymentDate + 1);
                float sumAccountMoneyInPeriodsValue = DatabaseManager.this.revenueExpenditureDao.sumAccountMoneyInPeriodsValue(accountEntity.accountId, lastPaymentDay.getTime(), paymentDay.getTime(), repaymentStart.getTime(), calendar.getTime().getTime());
                sparseArray.put(accountEntity.accountId, sumAccountMoneyInPeriodsValue);
            }
            handler.post(() -> refreshRequestHandler.onRefreshRequest(null));
        });
    }

    /**
     * The DAO receives limit before offset, the reverse of this method's parameter order.
     */
    public void countMonthlyMoney(final int offset, final int limit, final DataQueryListener<CountMonthMoneyEntity> dataQueryListener) {
        this.executor.execute(() -> {
            final List<CountMonthMoneyEntity> queryMonthlySummaries = this.revenueExpenditureDao.queryMonthlySummaries(this.dateOrderType.ordinal(), limit, offset);
            this.handler.post(() -> dataQueryListener.onQueried(queryMonthlySummaries));
        });
    }

    /**
     * startTime may be null and goes to the DAO with the paging values, limit before offset.
     */
    public void countDailyMoney(final Long startTime, final int offset, final int limit, final DataQueryListener<CountDateMoneyEntity> dataQueryListener) {
        this.executor.execute(() -> {
            final List<CountDateMoneyEntity> queryDailySummaries = this.revenueExpenditureDao.queryDailySummaries(startTime, this.dateOrderType.ordinal(), limit, offset);
            this.handler.post(() -> dataQueryListener.onQueried(queryDailySummaries));
        });
    }

    /**
     * Indexes DateOrderType.values() with the stored int, defaulting to 0; init calls it once to
     * fill dateOrderType.
     */
    public DateOrderType getDateOrder() {
        return DateOrderType.values()[this.preferences.getInt("DateOrderType", 0)];
    }

    /**
     * Writes the settlement category and returns the same object.
     */
    public void updateSettlementCate(SettlementCateEntity settlementCateEntity, DataUpdateListener<SettlementCateEntity> dataUpdateListener) {
        this.executor.execute(() -> {
            this.settlementCateDao.update(settlementCateEntity);
            this.handler.post(() -> dataUpdateListener.onUpdated(settlementCateEntity));
        });
    }

    /**
     * Writes the settlement and returns the same object.
     */
    public void updateSettlement(SettlementEntity settlementEntity, DataUpdateListener<SettlementEntity> dataUpdateListener) {
        this.executor.execute(() -> {
            this.settlementDao.updateSettlement(settlementEntity);
            this.handler.post(() -> dataUpdateListener.onUpdated(settlementEntity));
        });
    }

    /**
     * Sets the settled flag on all listed settlement ids in one call and hands the same list back.
     */
    public void updateSettlementStatus(final List<SettlementInfo> list, final boolean settled, final DataQueryListener<SettlementInfo> dataQueryListener) {
        this.executor.execute(() -> {
            int[] ids = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                ids[i] = list.get(i).settlementEntity.settlementId;
            }
            this.settlementDao.updateSettledByIds(ids, settled);
            this.handler.post(() -> dataQueryListener.onQueried(list));
        });
    }

    /**
     * Nullable filters go to the DAO as given, with the cached date order.
     */
    public void querySettlementsFiltered(Long startDate, Long endDate, Float minMoney, Float maxMoney, Integer cateId, Integer targetId, Boolean settled, DataQueryListener<SettlementInfo> dataQueryListener) {
        this.executor.execute(() -> {
            List<SettlementInfo> filteredSettlementInfos = this.settlementDao.findFilteredSettlementInfos(startDate, endDate, minMoney, maxMoney, cateId, targetId, settled, this.dateOrderType.ordinal());
            this.handler.post(() -> dataQueryListener.onQueried(filteredSettlementInfos));
        });
    }
}
