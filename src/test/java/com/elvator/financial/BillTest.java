/*
 * Tests the bill tab of the finance app: recording an expense through the form, editing, refunding
 * and deleting it, budgets, the month, week and day lists, and paging through a long week. Each
 * step clicks and types through the Screen base class. Each effect is checked both in what the app
 * says and in database rows read with row(), which joins the selected columns with "|".
 */
package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.financial.enums.StatementType;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class BillTest extends Screen {

    @Test
    public void anExpenseIsRecordedThroughTheFormAndAnEmptyAmountIsRefused() {
        click(R.string.put_a_pen_to_paper);
        click(R.string.save);
        // Saving with no amount is refused with a spoken warning, and the edit page stays open.
        assertTrue(said(R.string.not_enter_amount_w));
        assertTrue(page() instanceof RevenueExpenditureEditFragment);

        click(R.string.amount);
        type("12.5");
        click(R.string.classification);
        click(R.string.personal_daily);
        click(R.string.snacks);
        click(R.string.object);
        click(R.string.supermarket);
        click(R.string.expenditure_account);
        click(R.string.savings_card);
        click(R.string.time);
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to give the picker a month from 1 to
        // 12.
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        pick(8, 30, 0);
        click(R.string.remarks);
        type("lunch");
        assertEquals("12.5" + s(R.string.yuan), note(item(s(R.string.amount))));
        click(R.string.save);

        assertTrue(said(R.string.saved_successfully));
        assertTrue(page() instanceof FinancialSummaryList);
        // The stored date is in milliseconds; it is divided to seconds and shifted by 28800
        // seconds (8 hours) before being formatted as hours and minutes. The replace drops the
        // leading zero so "08:30" matches "8:30".
        assertEquals("-12.5|lunch|" + s(R.string.snacks) + "|" + s(R.string.supermarket) + "|" + s(R.string.savings_card) + "|8:30",
                row("SELECT e.money, e.remark, c.name, t.name, a.name, strftime('%H:%M', e.date / 1000 + 28800, 'unixepoch')"
                        + " FROM RevenueExpenditure e JOIN RevenueExpenditureCate c ON c.id = e.cateId"
                        + " JOIN Target t ON t.id = e.targetId JOIN Account a ON a.id = e.accountId").replace("|08:", "|8:"));
        // The savings card starts at zero, so the 12.5 expense leaves it at -12.5.
        assertEquals("-12.5", row("SELECT money FROM Account WHERE name = ?", s(R.string.savings_card)));
        // The summary list loads after the save, so the test waits until its last row is a record.
        until(() -> lastItem() instanceof RevenueExpenditureListItem);
        assertEquals(s(R.string.monthly_balance, -12.5f), title(item(s(R.string.monthly_balance, -12.5f))));
    }

    @Test
    public void aRecordOfTheBillIsEditedRefundedAndDeleted() {
        record(false, "20");
        until(() -> lastItem() instanceof RevenueExpenditureListItem);

        fling(title(lastItem()));
        click(R.string.modify);
        click(R.string.amount);
        type("30");
        click(R.string.modify);
        assertTrue(said(R.string.modified_successful));
        // Raising the expense from 20 to 30 moves the cash balance from -20 to -30.
        assertEquals("-30", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));

        until(() -> title(lastItem()).contains("30"));
        fling(title(lastItem()));
        click(R.string.refund);
        yes();
        assertTrue(said(R.string.refund_succeeded));
        // The refund returns the cash to 0 and sets the record's refund flag to 1.
        assertEquals("0|1", row("SELECT a.money, e.refund FROM Account a, RevenueExpenditure e WHERE a.name = ?", s(R.string.cash)));

        until(() -> title(lastItem()).contains(s(R.string.refund_1)));
        fling(title(lastItem()));
        // After a refund, Delete is the only action left in the record's menu.
        assertEquals("[" + s(R.string.delete) + "]", titles().toString());
        click(R.string.delete);
        yes();
        assertTrue(said(R.string.deleted_successfull));
        // Deleting sets del to 1 on the row instead of removing it.
        assertEquals("1", row("SELECT del FROM RevenueExpenditure"));
        until(() -> !(lastItem() instanceof RevenueExpenditureListItem));
    }

    @Test
    public void aRecordEditedWithoutANewAmountKeepsItsCents() {
        record(false, "8.25");
        until(() -> lastItem() instanceof RevenueExpenditureListItem);

        fling(title(lastItem()));
        click(R.string.modify);
        click(R.string.modify);
        assertTrue(said(R.string.modified_successful));
        // Saving without retyping the amount keeps 8.25 exactly, both on the record and on the
        // account.
        assertEquals("-8.25|-8.25", row("SELECT e.money, a.money FROM RevenueExpenditure e JOIN Account a ON a.id = e.accountId"));
    }

    @Test
    public void budgetsShowWhatRemains() {
        // The title is formatted with 0 and an empty string, matching the budget row before any
        // total is set.
        click(R.string.total_budget_2f, 0f, "");
        click(R.string.set_total_budget);
        type("1000");
        click(R.string.other);
        type("300");
        assertEquals(s(R.string.budget_2f_yuan_r, 300f, 300f), note(item(s(R.string.other))));
        screen.onBackPressed();
        settle();

        record(false, "50");
        // The 50 spent counts against the total budget, so 1000 leaves 950 remaining.
        until(() -> title(item(s(R.string.total_budget_2f, 1000f, ""))).endsWith(s(R.string.remaining_2f_yua, 950f)));
        click(R.string.total_budget_2f, 1000f, "");
        // The same 50 also lowers the Other budget from 300 to 250.
        until(() -> note(item(s(R.string.other))).equals(s(R.string.budget_2f_yuan_r, 300f, 250f)));
        assertEquals("1000.0" + s(R.string.yuan), note(item(s(R.string.set_total_budget))));
    }

    @Test
    public void monthWeekAndDayListsOpenTheirFlows() {
        record(true, "80");
        record(false, "30");

        // An income of 80 and an expense of 30 give a monthly balance of 50.
        click(R.string.monthly_balance, 50f);
        assertEquals(s(R.string.monthly_revenue, 80f, -30f), note(screen.getListItems().get(0)));
        click(screen.getListItems().get(0));
        assertTrue(page() instanceof FlowDetailList);
        assertEquals(s(R.string.revenue_2f_yuan_1, 80f, 30f), titles().get(0));
        screen.onBackPressed();
        screen.onBackPressed();
        settle();

        click(R.string.revenue_this_week, 80f, -30f);
        // Both records are from today, so the week list holds a single day row.
        assertEquals("[" + s(R.string.s_revenue_2f_y, s(R.string.today), 80f, -30f) + "]", titles().toString());
        click(s(R.string.today));
        assertEquals(3, titles().size());
    }

    @Test
    public void aFullWeekPagesOnToOlderDays() {
        long day = 86400000L;
        // Ten hours are added to the week start so that whole-day offsets never fall on a day
        // boundary.
        long monday = DateFormatter.getWeekStart() + 10 * 3600000L;
        // i runs from -3 to 6 but skips -2 and -1. That leaves one record three days before this
        // week (-5) and seven records inside it (-1 each), making the week's total -7.
        for (int i = -3; i < 7; i++) {
            if (i == -2 || i == -1) {
                continue;
            }
            RevenueExpenditureEntity e = new RevenueExpenditureEntity();
            e.date = new Date(monday + i * day);
            e.money = i < 0 ? -5 : -1;
            e.type = StatementType.GeneralExpenditure;
            e.accountId = 1;
            e.cateId = 1;
            // Records are inserted directly through the database manager; settle() then lets the
            // lists catch up.
            DatabaseManager.getInstance().insertRevenueExpenditure(e, r -> { });
        }
        settle();

        click(R.string.revenue_this_week, 0f, -7f);
        // The week shows seven day rows plus the load-more row.
        assertEquals(8, titles().size());
        assertEquals(s(R.string.load_more), title(lastItem()));
        click(R.string.load_more);
        // Loading more shows the single older day, whose expense is 5.
        assertEquals(1, titles().size());
        assertTrue(titles().get(0), titles().get(0).endsWith(s(R.string.s_expenditure_2, "", -5f)));
    }
}
