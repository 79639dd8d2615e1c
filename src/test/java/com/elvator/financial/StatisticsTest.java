/*
 * Seeds records, settlement bills and a loan straight through DatabaseManager, then runs the
 * statistics tab's queries by clicking through them. flows() reads the first title of the
 * FlowDetailList a query lands on, which is its totals header, and then backs out to the
 * statistics page so the next query starts there. The tests check what each query includes: the
 * today and last-week ranges, a custom day range, category, item, object, account, amount range,
 * settlement and lending queries.
 */
package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.financial.db.SettlementEntity;
import com.elvator.financial.enums.StatementType;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class StatisticsTest extends Screen {

    /**
     * Looks up an id by its localized name. When no row matches, row() returns null and parseInt
     * throws NumberFormatException.
     */
    private int id(String table, int nameId) {
        return Integer.parseInt(row("SELECT id FROM " + table + " WHERE name = ?", s(nameId)));
    }

    private void add(float money, int cate, int target, int account) {
        add(money, cate, target, account, new Date());
    }

    /**
     * The sign of money picks income or expense. A target of 0 means none and is stored as -1. The
     * settle waits for the insert before the next step reads the database.
     */
    private void add(float money, int cate, int target, int account, Date date) {
        RevenueExpenditureEntity e = new RevenueExpenditureEntity();
        e.date = date;
        e.money = money;
        e.type = money > 0 ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure;
        e.cateId = id("RevenueExpenditureCate", cate);
        e.targetId = target == 0 ? -1 : id("Target", target);
        e.accountId = id("Account", account);
        DatabaseManager.getInstance().insertRevenueExpenditure(e, r -> { });
        settle();
    }

    /** The header of the flow list a query ended in; goes back to the statistics tab. */
    private String flows() {
        // The page's own description becomes the failure message when a query ends somewhere else.
        assertTrue(String.valueOf(page()), page() instanceof FlowDetailList);
        String header = titles().get(0);
        while (!(page() instanceof StatisticsFragment)) {
            back();
        }
        return header;
    }

    @Test
    public void eachFlowQueryListsItsRecords() {
        add(-20, R.string.snacks, R.string.supermarket, R.string.cash);
        add(-5, R.string.other, 0, R.string.savings_card);
        add(100, R.string.salary, R.string.friend, R.string.savings_card);
        tab(2);

        click(R.string.by_time);
        click(R.string.today);
        // Today holds 100 income and 25 expense, the 20 and the 5 added together.
        assertEquals(s(R.string.revenue_2f_yuan_1, 100f, 25f), flows());

        click(R.string.statistics_by_categ);
        click(R.string.expenditure_classif);
        click(R.string.personal_daily);
        // Only the 20 snacks expense is counted under personal daily.
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());

        click(R.string.by_item);
        // The item's title is formatted with the revenue sub-item count, 8 with the seeded
        // categories.
        click(s(R.string.revenue_items_d_in, 8));
        click(R.string.task);
        click(R.string.salary);
        assertEquals(s(R.string.revenue_2f_yuan, 100f), flows());

        click(R.string.by_object);
        click(R.string.supermarket);
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());

        click(R.string.by_account);
        click(R.string.savings_card);
        // The savings card carries the 100 income and the 5 expense, but not the cash record.
        assertEquals(s(R.string.revenue_2f_yuan_1, 100f, 5f), flows());

        click(R.string.multiconditional_st);
        click(R.string.amount_range);
        // The minimum and maximum are typed into two input dialogs in turn. Only the -20 record
        // lies within -25 to -10.
        type("-25");
        type("-10");
        click(R.string.query);
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());
    }

    @Test
    public void lastWeekEndsAtThisMonday() {
        long monday = DateFormatter.getWeekStart();
        // Twelve hours either side of the week start puts one record in last week and one in this
        // week. Last week must show only the 20 expense, so its range ends at the week start.
        add(-20, R.string.snacks, 0, R.string.cash, new Date(monday - 12 * 3600000L));
        add(100, R.string.salary, 0, R.string.cash, new Date(monday + 12 * 3600000L));
        tab(2);

        click(R.string.by_time);
        click(R.string.last_week);
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());
    }

    @Test
    public void aCustomRangeStartsAtMidnightOfItsFirstDay() {
        // The record sits at 01:00 today. Picking today for both ends must still include it, so
        // the range begins at midnight. Calendar months count from 0, hence the +1 in the picked
        // values.
        add(-20, R.string.snacks, 0, R.string.cash, new Date(DateFormatter.getTodayStart() + 3600000L));
        Calendar today = Calendar.getInstance();
        int[] day = {today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
        tab(2);

        click(R.string.by_time);
        click(R.string.custom_time);
        // Each pick answers the selector opened last with year, month and day, first for the start
        // and then for the end.
        pick(day);
        pick(day);
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());

        click(R.string.multiconditional_st);
        click(R.string.time_range);
        pick(day);
        pick(day);
        click(R.string.query);
        assertEquals(s(R.string.expenditure_2f_y, 20f), flows());
    }

    @Test
    public void settlementAndLendingQueriesListTheirBills() {
        SettlementCateEntity haircut = new SettlementCateEntity();
        haircut.name = "Haircut";
        haircut.money = 15;
        haircut.countdownSyncDate = new Date();
        DatabaseManager.getInstance().insertSettlementCate(haircut, r -> { });
        settle();
        SettlementEntity bill = new SettlementEntity();
        bill.cateId = Integer.parseInt(row("SELECT id FROM SettlementCate"));
        bill.date = new Date();
        bill.money = 15;
        bill.num = 1;
        bill.targetId = id("Target", R.string.friend);
        DatabaseManager.getInstance().insertSettlement(bill, r -> { });
        BorrowEntity loan = new BorrowEntity();
        loan.date = new Date();
        loan.incoming = false;
        loan.money = 300;
        loan.targetId = id("Target", R.string.friend);
        loan.accountId = id("Account", R.string.cash);
        DatabaseManager.getInstance().insertBorrow(loan, r -> { });
        settle();
        tab(2);

        click(R.string.settlement_statisti);
        click(R.string.object);
        click(R.string.friend);
        click(R.string.query);
        assertTrue(page() instanceof SettlementListFragment);
        // The header is formatted from the single 15 bill booked for friend.
        assertEquals(s(R.string.d_pending_settlem, 1, 15f, "1", 0, 0f, "0", 1, 15f, "1"), titles().get(0));
        back();
        back();

        click(R.string.lending_statistics_1);
        click(R.string.lending_statistics);
        assertEquals(s(R.string.total_lending_2f, 300f), titles().get(0));
        back();
        click(R.string.borrowing_statistic);
        // With only an outgoing loan stored, the borrowing query speaks correlation_record.
        assertTrue(said(R.string.correlation_record));
        click(R.string.by_object);
        click(R.string.friend);
        assertEquals(s(R.string.total_lending_2f, 300f), titles().get(0));
        back();
        back();
        click(R.string.by_time);
        click(R.string.today);
        // The time query for today also reaches the 300 loan.
        assertEquals(s(R.string.total_lending_2f, 300f), titles().get(0));
    }
}
