/*
 * Exercises DatabaseManager's bookkeeping jobs on a Robolectric database opened behind a real
 * MainActivity. setUp reads back the seeded accounts, category tree and objects, which the tests
 * index into by position. Each job takes a listener that collects its callbacks. The list,
 * updated, inserted and deleted helpers then flush by waiting on the manager's executor and idling
 * the main looper, and assert that exactly one callback arrived. LiveData results from the DAOs go
 * through live(). Balances are always read by querying the accounts again, so each check sees what
 * the jobs wrote.
 */
package com.elvator.financial.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.elvator.common.CursorGestureConfig;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.MainActivity;
import com.elvator.financial.R;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.StatementType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The bookkeeping jobs on a Robolectric database, through DatabaseManager as the screens call it.
 * The database is opened as MainActivity.initPages opens it behind the start gate.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    /**
     * Captured when the instance is built, before setUp changes the JVM-wide default zone, so
     * tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DatabaseManager dm;
    /**
     * The first two accounts in queryAccounts order. The seeding test checks that they are cash
     * and the savings card.
     */
    private AccountEntity cash, card;
    /**
     * The seeded category tree, read once. Tests pick categories by index: expenditure 1 is
     * personal daily, expenditure 2 is family expenses, revenue 1 is task.
     */
    private RevenueExpenditureCateInfo cates;
    /**
     * Seeded objects in query order: store, supermarket, hospital, company, e-commerce platform,
     * friend. That is why index 3 is company and index 5 is friend below.
     */
    private List<TargetEntity> targets;

    @Before
    public void setUp() throws Exception {
        // The DAO SQL writes days in China time (UTC+8), the zone the app is made for.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // With no speech app the screen would run in toast mode, which its layout does not serve.
        CursorGestureConfig.getInstance().setToastEnabled(false);
        // As in the start harness: the app's own package reports no signature, so nothing binds.
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dm = DatabaseManager.getInstance();
        dm.init(activity);
        List<AccountEntity> accounts = list(dm::queryAccounts);
        cash = accounts.get(0);
        card = accounts.get(1);
        // The category info comes back through an update-style listener as a single object, not a
        // list, so updated() is used rather than list().
        cates = updated(dm::queryRevenueExpenditureCateInfos);
        targets = list(dm::queryTargets);
    }

    @After
    public void tearDown() throws Exception {
        // Flushing first lets jobs still queued on the executor finish and deliver their callbacks
        // before the activity is destroyed.
        flush();
        controller.pause().stop().destroy();
        // Clears the singleton so the next test's getInstance builds a fresh config instead of
        // inheriting the disabled toast mode.
        ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
        TimeZone.setDefault(zone);
    }

    @Test
    public void seedsDefaultCategoriesAccountsAndObjects() throws Exception {
        assertEquals(strings(R.string.other, R.string.task, R.string.other_income), names(cates.revenueCates));
        assertEquals(strings(R.string.other, R.string.personal_daily, R.string.family_expenses), names(cates.expenditureCates));
        // Personal daily has 14 sub-categories and family expenses 11, together the 25 counted
        // just below.
        assertEquals(14, cates.getSubCatesOf(cates.expenditureCates.get(1).id).size());
        assertEquals(11, cates.getSubCatesOf(cates.expenditureCates.get(2).id).size());
        assertEquals(activity.getString(R.string.salary), cates.getSubCatesOf(cates.revenueCates.get(1).id).get(0).name);
        assertEquals(8, cates.revenueSubCatesCount);
        assertEquals(25, cates.expenditureSubCatesCount);
        // The two "other" rows are the categories a new record falls back to.
        assertEquals(cates.revenueCates.get(0).id, dm.getDefaultRevenueCate(true).id);
        // getDefaultRevenueCate(true) and (false) return the "other" row at index 0 of each tree,
        // and the expense one is marked constant.
        assertEquals(cates.expenditureCates.get(0).id, dm.getDefaultRevenueCate(false).id);
        assertTrue(dm.getDefaultRevenueCate(false).constant);

        assertEquals(strings(R.string.cash, R.string.savings_card), Arrays.asList(cash.name, card.name));
        assertEquals(AccountType.Cash, cash.type);
        assertEquals(AccountType.Debit, card.type);
        assertEquals(strings(R.string.store, R.string.supermarket, R.string.hospital, R.string.company,
                R.string.e_commerce_platform, R.string.friend), targetNames(targets));
    }

    @Test
    public void recordsExpenseAndIncomeOnTheirAccounts() throws Exception {
        // The expense goes in at 10:00 and the income at 11:00. today() lists newest first, so the
        // income is index 0 and the expense index 1.
        record(false, 12.5f, snacks(), null, cash, todayAt(10));
        record(true, 100f, salary(), targets.get(3), card, todayAt(11));

        // record() negates expenses, so 12.5 spent from cash leaves -12.5, while the card gains
        // the 100 income.
        assertEquals(-12.5f, balance(cash), 0.001f);
        assertEquals(100f, balance(card), 0.001f);
        List<RevenueExpenditureInfo> today = today();
        assertEquals(2, today.size());
        RevenueExpenditureInfo income = today.get(0);
        assertEquals(StatementType.GeneralRevenue, income.revenueExpenditureEntity.type);
        assertEquals(activity.getString(R.string.salary), income.revenueExpenditureCateEntity.name);
        assertEquals(activity.getString(R.string.company), income.targetEntity.name);
        assertEquals(card.name, income.accountEntity.name);
        RevenueExpenditureInfo expense = today.get(1);
        assertEquals(-12.5f, expense.revenueExpenditureEntity.money, 0.001f);
        assertEquals(StatementType.GeneralExpenditure, expense.revenueExpenditureEntity.type);
        // The expense was recorded without a target, so the joined object is null.
        assertNull(expense.targetEntity);
    }

    @Test
    public void editRefundAndDeleteMoveTheBalanceBack() throws Exception {
        record(false, 50f, snacks(), null, cash, new Date());
        assertEquals(-50f, balance(cash), 0.001f);

        // FlowEditFragment.save: 80 instead of 50, paid by card instead of cash.
        RevenueExpenditureInfo info = today().get(0);
        RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
        // The old amount is captured before the entity is changed, because the update reverses it
        // on the old account: cash gets 50 back and the card takes -80.
        float oldAmount = entity.money;
        entity.money = -80f;
        entity.accountId = card.accountId;
        updated(l -> dm.updateRevenueExpenditureAccounts(entity, info.accountEntity, card, oldAmount, -80f, l));
        assertEquals(0f, balance(cash), 0.001f);
        assertEquals(-80f, balance(card), 0.001f);

        // RevenueExpenditureOperateFragment: refund, then delete the refunded record.
        RevenueExpenditureInfo edited = today().get(0);
        assertEquals(-80f, edited.revenueExpenditureEntity.money, 0.001f);
        // Refunding through updateRevenueExpenditure returns the 80 to the card and sets the
        // refund flag on the record.
        updated(l -> dm.updateRevenueExpenditure(edited, l));
        assertEquals(0f, balance(card), 0.001f);
        RevenueExpenditureInfo refunded = today().get(0);
        assertTrue(refunded.revenueExpenditureEntity.refund);
        updated(l -> dm.deleteRevenueExpenditure(refunded, l));
        // Deleting a record that was already refunded leaves the balance at 0. The amount is not
        // returned a second time.
        assertEquals(0f, balance(card), 0.001f);
        assertTrue(today().isEmpty());

        record(true, 30f, salary(), null, cash, new Date());
        assertEquals(30f, balance(cash), 0.001f);
        RevenueExpenditureInfo income = today().get(0);
        updated(l -> dm.deleteRevenueExpenditure(income, l));
        // Deleting an income reverses it too: cash goes from 30 back to 0.
        assertEquals(0f, balance(cash), 0.001f);
    }

    @Test
    public void monthlyWeeklyAndDailySummaries() throws Exception {
        record(false, 10f, snacks(), null, cash, at(2024, 1, 10));
        record(true, 30f, salary(), null, cash, at(2024, 1, 10));
        record(false, 5f, snacks(), null, cash, at(2024, 2, 3));
        record(false, 7f, snacks(), null, cash, new Date());

        // FinancialSummaryList: months newest first, in pages.
        List<CountMonthMoneyEntity> months = list(l -> dm.countMonthlyMoney(0, 30, l));
        // Four records fall in three months: January 2024 (-10, +30), February 2024 (-5) and
        // today's month (-7). They are listed newest first, so January is at index 2.
        assertEquals(3, months.size());
        CountMonthMoneyEntity january = months.get(2);
        assertEquals(month(2024, 1), january.localizeMonth(activity));
        assertEquals(30f, january.revenue, 0.001f);
        assertEquals(-10f, january.expenditure, 0.001f);
        assertEquals(-10f, january.budgetExpenditure, 0.001f);
        // The arguments (1, 1) return one month, the second newest, which is February.
        List<CountMonthMoneyEntity> secondPage = list(l -> dm.countMonthlyMoney(1, 1, l));
        assertEquals(1, secondPage.size());
        assertEquals(month(2024, 2), secondPage.get(0).localizeMonth(activity));

        List<CountDateMoneyEntity> days = list(l -> dm.countDailyMoney(null, 0, 30, l));
        assertEquals(3, days.size());
        assertEquals(DateFormatter.formatDate(activity, new Date()), days.get(0).localizeDate(activity));
        assertEquals(-7f, days.get(0).expenditure, 0.001f);
        // The arguments (2, 1) return the third day, 10 January, which holds the 30 income.
        List<CountDateMoneyEntity> thirdDay = list(l -> dm.countDailyMoney(null, 2, 1, l));
        assertEquals(DateFormatter.formatDate(activity, at(2024, 1, 10)), thirdDay.get(0).localizeDate(activity));
        assertEquals(30f, thirdDay.get(0).revenue, 0.001f);
        // Counting from this week's start finds only today's -7 record.
        List<CountDateMoneyEntity> week = list(l -> dm.countDailyMoney(DateFormatter.getWeekStart(), 0, 7, l));
        assertEquals(1, week.size());

        RevenueExpenditureDao dao = dm.revenueExpenditureDao;
        assertEquals(-7f, live(dao.sumExpenditureLive(DateFormatter.getWeekStart(), DateFormatter.getWeekEnd())), 0.001f);
        assertEquals(-7f, live(dao.sumExpenditureLive(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd())), 0.001f);
        // No revenue falls in the current month, and SQL SUM over no rows is NULL, so the LiveData
        // value is null rather than 0.
        assertNull(live(dao.sumRevenue(DateFormatter.getMonthStart(), DateFormatter.getMonthEnd())));
    }

    @Test
    public void budgetsAndWhatRemains() throws Exception {
        RevenueExpenditureCateEntity daily = cates.expenditureCates.get(1);
        List<RevenueExpenditureCateEntity> subs = cates.getSubCatesOf(daily.id);
        // BudgetListFragment: the overall budget, a top-level category's, then its sub-categories'.
        BudgetEntity total = budget(-1, 1000f);
        BudgetEntity dailyBudget = budget(daily.id, 300f);
        total.id = inserted(l -> dm.insertBudget(total, l));
        dailyBudget.id = inserted(l -> dm.insertBudget(dailyBudget, l));
        Map<Integer, Float> subBudgets = new HashMap<>();
        subBudgets.put(subs.get(0).id, 100f);
        subBudgets.put(subs.get(1).id, 50f);
        dm.saveBudgets(subBudgets);
        subBudgets.put(subs.get(0).id, 120f);
        // A second saveBudgets raises sub 0 to 120 and sets sub 1 to 0. Only three budgets are
        // listed afterwards, so sub 1 has none.
        subBudgets.put(subs.get(1).id, 0f);
        dm.saveBudgets(subBudgets);
        dailyBudget.money = 250f;
        updated(l -> dm.updateBudget(dailyBudget, l));

        record(false, 40f, subs.get(0), null, cash, new Date());
        // The 900 is dated January 2024, outside this month, so only the 40 counts as consumed.
        record(false, 900f, subs.get(0), null, cash, at(2024, 1, 10));

        Map<Integer, BudgetInfo> byCate = new HashMap<>();
        for (BudgetInfo info : list(dm::queryBudgets)) {
            byCate.put(info.budgetEntity.cateId, info);
        }
        assertEquals(3, byCate.size());
        assertNull(byCate.get(-1).revenueExpenditureCateEntity);
        assertEquals(1000f, byCate.get(-1).budgetEntity.money, 0.001f);
        assertEquals(daily.name, byCate.get(daily.id).revenueExpenditureCateEntity.name);
        assertEquals(250f, byCate.get(daily.id).budgetEntity.money, 0.001f);
        assertEquals(120f, byCate.get(subs.get(0).id).budgetEntity.money, 0.001f);
        List<BudgetConsumed> consumed = list(dm::queryBudgetConsumed);
        assertEquals(1, consumed.size());
        assertEquals(subs.get(0).id, consumed.get(0).cateId);
        // What remains of the sub-category's budget this month: 120 - 40.
        assertEquals(80f, byCate.get(subs.get(0).id).budgetEntity.money + consumed.get(0).consumed, 0.001f);
        // The default-budget LiveData carries the overall 1000.
        assertEquals(1000f, live(dm.budgetDao.observeDefaultBudget()), 0.001f);
    }

    /** A credit card with payment day 5 and repayment day 20, inserted. */
    private AccountEntity visa() throws Exception {
        AccountEntity credit = new AccountEntity();
        credit.name = "Visa";
        credit.type = AccountType.Credit;
        credit.paymentDate = 5;
        credit.repaymentDate = 20;
        // The insert listener's id becomes accountId, which the records and queries below refer
        // to.
        credit.accountId = inserted(l -> dm.insertAccount(credit, l));
        return credit;
    }

    @Test
    public void creditAccountStatementsAndRepayment() throws Exception {
        // AccountEditFragment: a credit card with payment day 5 and 2000 owed.
        AccountEntity credit = visa();
        RevenueExpenditureEntity owed = new RevenueExpenditureEntity();
        owed.money = -2000f;
        owed.accountId = credit.accountId;
        owed.type = StatementType.BalanceUpdate;
        inserted(l -> dm.insertRevenueExpenditure(owed, l));
        record(false, 100f, snacks(), null, credit, at(2024, 3, 4));
        record(false, 40f, snacks(), null, credit, at(2024, 3, 5));
        record(false, 60f, snacks(), null, credit, at(2024, 3, 20));
        // The balance is -2000 - 100 - 40 - 60 = -2200.
        assertEquals(-2200f, balance(credit), 0.001f);

        // CreditStatementListFragment: one statement per billing month, ending on the payment day.
        Map<String, Float> statements = new HashMap<>();
        for (CreditStatementEntity statement : live(dm.revenueExpenditureDao.queryMonthlyStatements(
                credit.paymentDate, credit.accountId, dm.getDateOrder().ordinal()))) {
            statements.put(statement.month, statement.totalMoney);
        }
        // Statement months are keyed yyyyMM. The 4 March expense is before payment day 5, so it
        // closes the March statement at -100. The 40 and 60 from 5 March on make April's -100.
        assertEquals(-100f, statements.get("202403"), 0.001f);
        assertEquals(-100f, statements.get("202404"), 0.001f);
        // getCalendar takes 1-based months, so 5 March to 5 April returns the two records of the
        // April statement.
        List<RevenueExpenditureInfo> april = list(l -> dm.queryRevenueExpenditureInfosFiltered(
                DateFormatter.getCalendar(2024, 3, 5).getTimeInMillis(), DateFormatter.getCalendar(2024, 4, 5).getTimeInMillis(),
                null, null, credit.accountId, null, null, null, null, false, l));
        assertEquals(2, april.size());

        // AccountDetailFragment: repay 300 from cash, one record on each account.
        RevenueExpenditureEntity in = new RevenueExpenditureEntity();
        in.type = StatementType.Repayment;
        in.accountId = credit.accountId;
        in.money = 300f;
        // A repayment is one record on each side: +300 on the card and -300 on cash. The card goes
        // from -2200 to -1900.
        inserted(l -> dm.insertRevenueExpenditure(in, l));
        RevenueExpenditureEntity out = new RevenueExpenditureEntity();
        out.type = StatementType.Repayment;
        out.accountId = cash.accountId;
        out.money = -300f;
        inserted(l -> dm.insertRevenueExpenditure(out, l));
        assertEquals(-1900f, balance(credit), 0.001f);
        assertEquals(-300f, balance(cash), 0.001f);
    }

    @Test
    public void borrowAndLendRepayCloseAndDelete() throws Exception {
        TargetEntity friend = targets.get(5);
        // LoanEditFragment: 500 borrowed into cash.
        inserted(l -> dm.insertBorrow(borrow(true, 500f, friend, cash), l));
        assertEquals(500f, balance(cash), 0.001f);
        BorrowInfo debt = list((DatabaseManager.DataQueryListener<BorrowInfo> l) -> dm.queryBorrows(true, l)).get(0);
        assertEquals(friend.name, debt.targetEntity.name);
        assertEquals(cash.name, debt.accountEntity.name);

        // BorrowOperationFragment: borrow 100 more, repay 200 from the card, then close it.
        updated(l -> dm.appendBorrow(debt.borrowEntity, 100f, l));
        // Appending 100 adds to cash, giving 600. Repaying 200 takes it from the card, giving
        // -200. Outstanding is 500 + 100 - 200 = 400.
        updated(l -> dm.repayBorrow(debt.borrowEntity, 200f, card.accountId, new Date(), l));
        assertEquals(600f, balance(cash), 0.001f);
        assertEquals(-200f, balance(card), 0.001f);
        BorrowEntity stored = list((DatabaseManager.DataQueryListener<BorrowInfo> l) -> dm.queryBorrows(true, l)).get(0).borrowEntity;
        assertEquals(600f, stored.money, 0.001f);
        assertEquals(400f, stored.repaymentMoney, 0.001f);
        assertEquals(400f, live(dm.borrowDao.sumUnclosedRepayment(true)), 0.001f);
        stored.close = true;
        updated(l -> dm.updateBorrow(stored, l));
        // Once the debt is closed, no unclosed borrows are left to sum, so the result is null.
        assertNull(live(dm.borrowDao.sumUnclosedRepayment(true)));

        // Lend 300 from cash and collect it back.
        inserted(l -> dm.insertBorrow(borrow(false, 300f, friend, cash), l));
        // Lending 300 from cash drops it from 600 to 300. Collecting the 300 back raises it to 600
        // and brings the loan's outstanding to 0.
        assertEquals(300f, balance(cash), 0.001f);
        BorrowInfo loan = list((DatabaseManager.DataQueryListener<BorrowInfo> l) -> dm.queryBorrows(false, l)).get(0);
        updated(l -> dm.repayBorrow(loan.borrowEntity, 300f, cash.accountId, new Date(), l));
        assertEquals(600f, balance(cash), 0.001f);
        assertEquals(0f, list((DatabaseManager.DataQueryListener<BorrowInfo> l) -> dm.queryBorrows(false, l)).get(0).borrowEntity.repaymentMoney, 0.001f);

        // Deleting the debt takes back every flow it made: +500 +100 on cash, -200 on the card.
        deleted(l -> dm.deleteBorrow(stored, l));
        // Removing the debt's +500, +100 and -200 flows brings cash to 0 (600 - 600) and the card
        // to 0. The loan's -300 and +300 cancel each other.
        assertEquals(0f, balance(cash), 0.001f);
        assertEquals(0f, balance(card), 0.001f);
        assertTrue(list((DatabaseManager.DataQueryListener<BorrowInfo> l) -> dm.queryBorrows(true, l)).isEmpty());
    }

    @Test
    public void settlementBillsAddedSettledRestoredAndDeleted() throws Exception {
        SettlementCateEntity tea = new SettlementCateEntity();
        tea.name = "Tea";
        tea.money = 5f;
        tea.countdownSyncDate = new Date();
        tea.id = inserted(l -> dm.insertSettlementCate(tea, l));
        // SettlementEditFragment: amount = price x quantity.
        bill(tea, 2, at(2024, 1, 10));
        bill(tea, 1, at(2024, 1, 11));
        bill(tea, 3, at(2024, 1, 11));
        List<SettlementInfo> open = settlements(false);
        assertEquals(3, open.size());
        assertEquals("Tea", open.get(0).settlementCateEntity.name);
        assertEquals(targets.get(5).name, open.get(0).targetEntity.name);

        // SettlementConfirmFragment: the two bills of the 11th paid into cash.
        List<SettlementInfo> two = open.subList(0, 2);
        RevenueExpenditureEntity paid = new RevenueExpenditureEntity();
        paid.type = StatementType.Settlement;
        paid.money = 20f;
        paid.accountId = cash.accountId;
        inserted(l -> dm.insertRevenueExpenditure(paid, l));
        settled(l -> dm.updateSettlementStatus(two, true, l));
        assertEquals(20f, balance(cash), 0.001f);
        assertEquals(2, settlements(true).size());
        assertEquals(1, settlements(false).size());

        // SettlementStatisticsFragment: bills folded by day.
        List<CountDateSettlementEntity> days = list(l -> dm.countSettlementByDate(null, null, null, null, null, null, null, l));
        assertEquals(2, days.size());
        // The day string is the dd_yyyy_m pattern with %Y, %m and %d filled in. Index 0 is the
        // 11th, with two settled bills worth 20. Index 1 is the 10th, with one unsettled bill
        // worth 10.
        assertEquals(activity.getString(R.string.dd_yyyy_m).replace("%Y", "2024").replace("%m", "01").replace("%d", "11"),
                days.get(0).dateStr);
        assertEquals(2, days.get(0).settledCount);
        assertEquals(20f, days.get(0).settledMoney, 0.001f);
        assertEquals(1, days.get(1).unsettledCount);
        assertEquals(10f, days.get(1).unsettledMoney, 0.001f);

        // Marking the two bills unsettled again returns all three to the unsettled list. Deleting
        // the January 10 bill then leaves two, where null asks for either status.
        settled(l -> dm.updateSettlementStatus(two, false, l));
        assertEquals(3, settlements(false).size());
        settled(l -> dm.deleteSettlements(open.subList(2, 3), l));
        assertEquals(2, settlements(null).size());
    }

    @Test
    public void statisticsByTimeCategoryObjectAccountAndConditions() throws Exception {
        RevenueExpenditureCateEntity daily = cates.expenditureCates.get(1);
        RevenueExpenditureCateEntity family = cates.expenditureCates.get(2);
        int a = record(false, 10f, snacks(), targets.get(0), cash, at(2024, 1, 10));
        int b = record(false, 40f, cates.getSubCatesOf(family.id).get(0), targets.get(1), card, at(2024, 1, 20));
        int c = record(true, 300f, salary(), targets.get(3), card, at(2024, 2, 5));

        // StatisticsFragment / QueryConditionFragment filters, in the order the screens pass them.
        assertEquals(Arrays.asList(b, a), flows(DateFormatter.getCalendar(2024, 1, 1).getTimeInMillis(),
                DateFormatter.getCalendar(2024, 2, 1).getTimeInMillis(), null, null, null, null, null, null, null));
        assertEquals(Arrays.asList(a), flows(null, null, null, null, null, null, null, null, daily.id));
        assertEquals(Arrays.asList(a), flows(null, null, null, null, null, null, null, snacks().id, null));
        assertEquals(Arrays.asList(b), flows(null, null, null, null, null, targets.get(1).targetId, null, null, null));
        assertEquals(Arrays.asList(c, b), flows(null, null, null, null, card.accountId, null, null, null, null));
        assertEquals(Arrays.asList(c), flows(null, null, null, null, null, null, StatementType.GeneralRevenue, null, null));
        // Only b's -40 lies within -50 to -20. a's -10 is above the maximum.
        assertEquals(Arrays.asList(b), flows(null, null, -50f, -20f, null, null, null, null, null));

        // StatisticsListFragment with bill folding: one year, so the totals fold by month.
        List<CountDateMoneyEntity> folded = list(l -> dm.countMoneyByDate(null, null, null, null, null, null, null, null, null, l));
        assertEquals(2, folded.size());
        assertEquals(month(2024, 2), folded.get(0).localizeDate(activity));
        assertEquals(300f, folded.get(0).revenue, 0.001f);
        // Folded by month, February holds the 300 income and January the -10 and -40 expenses, -50
        // in all.
        assertEquals(-50f, folded.get(1).expenditure, 0.001f);
        List<CountDateMoneyEntity> cardMonths = list(l -> dm.countMoneyByDate(null, null, null, null, card.accountId, null, null, null, null, l));
        assertEquals(2, cardMonths.size());
    }

    @Test
    public void recycleBinRestoresAndPurges() throws Exception {
        record(false, 30f, snacks(), null, cash, new Date());
        RevenueExpenditureInfo info = today().get(0);
        // Deleting moves the record to the bin and returns the 30 to cash.
        updated(l -> dm.deleteRevenueExpenditure(info, l));
        assertEquals(0f, balance(cash), 0.001f);

        // QueryConditionFragment(true) lists the bin; TrashListFragment restores or purges.
        List<RevenueExpenditureInfo> bin = trash();
        assertEquals(1, bin.size());
        // Applied to bin records, deleteRevenueExpenditures restores them: the -30 returns to cash
        // and the record is back in today's list.
        deleted(l -> dm.deleteRevenueExpenditures(bin, l));
        assertEquals(-30f, balance(cash), 0.001f);
        assertEquals(1, today().size());
        assertTrue(trash().isEmpty());

        RevenueExpenditureInfo restored = today().get(0);
        updated(l -> dm.deleteRevenueExpenditure(restored, l));
        List<RevenueExpenditureInfo> again = trash();
        // deleteRevenueExpenditureInfos purges bin records for good. They leave both lists, and
        // the balance stays at 0 from the earlier delete.
        deleted(l -> dm.deleteRevenueExpenditureInfos(again, l));
        assertTrue(trash().isEmpty());
        assertTrue(today().isEmpty());
        assertEquals(0f, balance(cash), 0.001f);
    }

    @Test
    public void aRefundedRecordRestoredFromTheBinLeavesTheBalance() throws Exception {
        record(false, 50f, snacks(), null, cash, new Date());
        RevenueExpenditureInfo info = today().get(0);
        updated(l -> dm.updateRevenueExpenditure(info, l));
        RevenueExpenditureInfo refunded = today().get(0);
        updated(l -> dm.deleteRevenueExpenditure(refunded, l));
        List<RevenueExpenditureInfo> bin = trash();
        deleted(l -> dm.deleteRevenueExpenditures(bin, l));
        // The record was refunded before it was deleted, so restoring it leaves cash at 0 instead
        // of taking the 50 again.
        assertEquals(0f, balance(cash), 0.001f);
    }

    @Test
    public void anEarlyMorningRecordOnThePaymentDayOpensTheNextStatement() throws Exception {
        AccountEntity credit = visa();
        Calendar early = DateFormatter.getCalendar(2024, 3, 5);
        early.set(Calendar.HOUR_OF_DAY, 2);
        record(false, 40f, snacks(), null, credit, early.getTime());

        List<CreditStatementEntity> statements = live(dm.revenueExpenditureDao.queryMonthlyStatements(
                credit.paymentDate, credit.accountId, dm.getDateOrder().ordinal()));
        assertEquals(1, statements.size());
        // 02:00 on payment day 5 already counts toward the April statement, so the cut-over
        // happens at midnight and not later in the day.
        assertEquals("202404", statements.get(0).month);
    }

    private RevenueExpenditureCateEntity snacks() {
        // The second sub-category of personal daily, which StatisticsTest and the seeding checks
        // find as snacks.
        return cates.getSubCatesOf(cates.expenditureCates.get(1).id).get(1);
    }

    private RevenueExpenditureCateEntity salary() {
        // The first sub-category of task, checked in the seeding test to be salary.
        return cates.getSubCatesOf(cates.revenueCates.get(1).id).get(0);
    }

    /** As RevenueExpenditureEditFragment saves a record: an expense is stored negated. */
    private int record(boolean revenue, float amount, RevenueExpenditureCateEntity cate, TargetEntity target,
                       AccountEntity account, Date date) throws Exception {
        RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
        entity.date = date;
        entity.cateId = cate.id;
        entity.type = revenue ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure;
        entity.money = revenue ? amount : -amount;
        if (target != null) {
            entity.targetId = target.targetId;
        }
        entity.accountId = account.accountId;
        // Returns the new row's id, so tests can compare filtered query results by id.
        return inserted(l -> dm.insertRevenueExpenditure(entity, l));
    }

    private BudgetEntity budget(int cateId, float money) {
        BudgetEntity budget = new BudgetEntity();
        budget.cateId = cateId;
        budget.money = money;
        return budget;
    }

    private BorrowEntity borrow(boolean incoming, float money, TargetEntity target, AccountEntity account) {
        BorrowEntity entity = new BorrowEntity();
        // repaymentMoney starts at the full amount and holds what is still outstanding.
        // appendBorrow and repayBorrow move it from there.
        entity.repaymentMoney = money;
        entity.incoming = incoming;
        entity.targetId = target.targetId;
        entity.money = money;
        entity.date = new Date();
        entity.accountId = account.accountId;
        return entity;
    }

    private void bill(SettlementCateEntity cate, int quantity, Date date) throws Exception {
        SettlementEntity entity = new SettlementEntity();
        entity.cateId = cate.id;
        entity.targetId = targets.get(5).targetId;
        // The amount is price times quantity, for example 5 × 3 = 15. Every bill goes to
        // targets[5], the friend.
        entity.money = cate.money * quantity;
        entity.num = quantity;
        entity.date = date;
        inserted(l -> dm.insertSettlement(entity, l));
    }

    /**
     * A list() under a settlement-specific name, for jobs that answer with the updated bills.
     */
    private List<SettlementInfo> settled(Consumer<DatabaseManager.DataQueryListener<SettlementInfo>> call) throws Exception {
        return list(call);
    }

    private List<SettlementInfo> settlements(Boolean settled) throws Exception {
        // A null settled flag asks for bills of both statuses.
        return list(l -> dm.querySettlements(null, null, settled, l));
    }

    private List<RevenueExpenditureInfo> today() throws Exception {
        return list(l -> dm.queryRevenueExpendituresByDate(DateFormatter.getTodayStart(), DateFormatter.getTodayEnd(), l));
    }

    private List<RevenueExpenditureInfo> trash() throws Exception {
        // The final true switches the filtered query to the recycle bin, with every other filter
        // left empty.
        return list(l -> dm.queryRevenueExpenditureInfosFiltered(null, null, null, null, null, null, null, null, null, true, l));
    }

    private List<Integer> flows(Long start, Long end, Float min, Float max, Integer accountId, Integer targetId,
                                StatementType type, Integer cateId, Integer parentCateId) throws Exception {
        // Collects only the ids, in the query's own order, so assertions check both membership and
        // the newest-first order.
        List<Integer> ids = new ArrayList<>();
        for (RevenueExpenditureInfo info : list((DatabaseManager.DataQueryListener<RevenueExpenditureInfo> l) ->
                dm.queryRevenueExpenditureInfosFiltered(start, end, min, max, accountId, targetId, type, cateId, parentCateId, false, l))) {
            ids.add(info.revenueExpenditureEntity.id);
        }
        return ids;
    }

    private float balance(AccountEntity account) throws Exception {
        for (AccountEntity entity : list(dm::queryAccounts)) {
            if (entity.accountId == account.accountId) {
                return entity.money;
            }
        }
        // Reached only when the account is gone from the list, which fails the test.
        throw new AssertionError("no account " + account.accountId);
    }

    private Date at(int year, int month, int day) {
        Calendar calendar = DateFormatter.getCalendar(year, month, day);
        // Noon keeps a dated record well inside its day, away from the midnight edges that the day
        // and statement grouping cut on.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTime();
    }

    private Date todayAt(int hour) {
        // An hour offset from today's midnight. todayAt(10) is 10:00 today.
        return new Date(DateFormatter.getTodayStart() + hour * 3600000L);
    }

    private String month(int year, int month) {
        // Joins the year, the year text, the month without padding and the month text. For
        // example, (2024, 1) gives "2024", the year text, "1", then the month text.
        return year + activity.getString(R.string.year) + month + activity.getString(R.string.month);
    }

    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids) {
            strings.add(activity.getString(id));
        }
        return strings;
    }

    private List<String> names(List<RevenueExpenditureCateEntity> entities) {
        List<String> names = new ArrayList<>();
        for (RevenueExpenditureCateEntity entity : entities) {
            names.add(entity.name);
        }
        return names;
    }

    private List<String> targetNames(List<TargetEntity> entities) {
        List<String> names = new ArrayList<>();
        for (TargetEntity entity : entities) {
            names.add(entity.name);
        }
        return names;
    }

    /** Waits for the manager's database thread, then runs what it posted to the main thread. */
    private void flush() throws Exception {
        // The no-op's future completes once the executor runs it, and get throws if that takes
        // more than 10 seconds. Idling the main looper then runs the callbacks the jobs posted.
        dm.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private <T> List<T> list(Consumer<DatabaseManager.DataQueryListener<T>> call) throws Exception {
        List<List<T>> results = new ArrayList<>();
        call.accept(results::add);
        flush();
        // A job that answers twice, or not at all, fails here instead of handing back a partial
        // result.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private <T> T updated(Consumer<DatabaseManager.DataUpdateListener<T>> call) throws Exception {
        List<T> results = new ArrayList<>();
        call.accept(results::add);
        flush();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private int inserted(Consumer<DatabaseManager.DataInsertListener> call) throws Exception {
        List<Integer> ids = new ArrayList<>();
        call.accept(ids::add);
        flush();
        // The listener receives the id of the inserted row, which is returned.
        assertEquals(1, ids.size());
        return ids.get(0);
    }

    private void deleted(Consumer<DatabaseManager.DataDeleteListener> call) throws Exception {
        List<Boolean> done = new ArrayList<>();
        // The delete listener takes no value, so each call only records that it happened.
        call.accept(() -> done.add(true));
        flush();
        assertEquals(1, done.size());
    }

    /** The value a screen observing this LiveData receives (Room computes it on its own thread). */
    private <T> T live(LiveData<T> data) throws Exception {
        List<T> values = new ArrayList<>();
        Observer<T> observer = values::add;
        data.observeForever(observer);
        // Polls up to 500 × 10 ms, about 5 seconds, idling the main looper so Room's posted value
        // reaches the observer.
        for (int i = 0; i < 500 && values.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The observer is removed before asserting, so the LiveData is not left with an active
        // observer into later steps.
        data.removeObserver(observer);
        assertFalse(values.isEmpty());
        // Returns the last value received, which is the newest one when Room delivers more than
        // once.
        return values.get(values.size() - 1);
    }
}
