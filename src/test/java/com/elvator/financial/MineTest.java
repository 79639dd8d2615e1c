/*
 * Tests the mine tab of the finance app: credit cards, with repayment and a reminder written into
 * the clock app's schedules, net assets, editing an account, debts, and the recycle bin. Flows run
 * through the UI via the Screen base class. Results are checked in database rows from row(), and
 * the clock app's schedule is read through its content provider. The device's ANDROID_ID is fixed
 * before the activity starts.
 */
package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MineTest extends Screen {
    /**
     * Content URI of the clock app's schedules table, read by schedule().
     */
    private static final Uri SCHEDULES = Uri.parse("content://com.elvator.phoneapp.clock/schedules");

    @Override
    protected void beforeStart() {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** The clock app's schedule rows: start time and remark. */
    private String schedule() {
        try (Cursor c = screen.getContentResolver().query(SCHEDULES, new String[]{"start_time", "remark"}, null, null, null)) {
            // Only the first row is read; null means no schedule exists.
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        }
    }

    @Test
    public void aCreditCardIsAddedRepaidAndRemindedInTheClockApp() {
        tab(3);
        click(R.string.add_asset);
        click(R.string.credit_accounts);
        click(R.string.save);
        // A card with no name is refused.
        assertTrue(said(R.string.account_name_cannot));
        click(R.string.account_name);
        type("Visa");
        click(R.string.total_quota);
        type("5000");
        click(R.string.current_arrears);
        type("2000");
        click(R.string.billing_date);
        pick(31);
        click(R.string.save);
        assertTrue(said(R.string.added_successfully));
        // The arrears are stored as a negative balance (-2000). Billing day 31 is kept, the
        // repayment day is 20, and reminders are off.
        assertEquals("-2000|5000|31|20|0", row("SELECT money, creditLimit, paymentDate, repaymentDate, repaymentRemind FROM Account WHERE name = 'Visa'"));

        // The observer count is noted before the detail pages open, so that it can be compared
        // after backing out of them.
        int observers = ((LifecycleRegistry) screen.getLifecycle()).getObserverCount();
        click("Visa");
        assertTrue(page() instanceof AccountDetailFragment);
        click(screen.getListItems().get(2));
        click(R.string.repayment_amount_1);
        type("500");
        click(R.string.repayment_account);
        click(R.string.cash);
        click(R.string.confirm_repayment);
        yes();
        assertTrue(said(R.string.repayment_successfu));
        // Repaying 500 takes Visa from -2000 to -1500 and cash from 0 to -500.
        assertEquals("-1500", row("SELECT money FROM Account WHERE name = 'Visa'"));
        assertEquals("-500", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));
        click(R.string.credit_statement);
        until(() -> !titles().isEmpty());
        click(screen.getListItems().get(0));
        assertTrue(page() instanceof FlowDetailList);
        assertEquals(3, titles().size());
        while (!(page() instanceof MineListFragment)) {
            back();
        }
        assertEquals(observers, ((LifecycleRegistry) screen.getLifecycle()).getObserverCount()); // the closed pages observe no more

        fling("Visa");
        click(R.string.edit);
        click(R.string.schedule_linkage);
        click(R.string.save);
        Calendar due = Calendar.getInstance();
        // The reminder falls on the 20th at 09:00, in this month or the next one if the 20th has
        // passed. On the 25th of a month, for example, it is the 20th of the following month.
        if (due.get(Calendar.DAY_OF_MONTH) > 20) {
            due.add(Calendar.MONTH, 1);
        }
        due.set(Calendar.DAY_OF_MONTH, 20);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 0);
        until(() -> schedule() != null);
        // The start time is written as yyyyMMddHHmm, and the remark names the card and its 1500
        // still owed.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").format(due.getTime()) + " " + s(R.string.s_repayment_2f, "Visa", 1500f), schedule());

        fling("Visa");
        click(R.string.edit);
        click(R.string.schedule_linkage);
        click(R.string.save);
        // Turning the linkage off again removes the schedule.
        assertNull(schedule());
    }

    @Test
    public void netAssetsCountTheCashAccounts() {
        record(true, "300");
        tab(3);
        // The 300 income goes to cash, so each of the three figures in the total-assets title is
        // 300.
        assertTrue(titles().toString(), titles().contains(s(R.string.total_assets_2f, 300f, 300f, 300f)));
    }

    @Test
    public void anAccountSavedUnchangedKeepsItsCentsAndWritesNoStatement() {
        tab(3);
        fling(s(R.string.cash));
        click(R.string.edit);
        click(R.string.current_balance);
        type("12.25");
        click(R.string.save);
        fling(s(R.string.cash));
        click(R.string.edit);
        click(R.string.save);
        // The balance keeps its cents after an unchanged save, and only the first edit wrote a
        // statement.
        assertEquals("12.25|1", row("SELECT a.money, count(e.id) FROM Account a JOIN RevenueExpenditure e ON e.accountId = a.id WHERE a.name = ?", s(R.string.cash)));
    }

    @Test
    public void aDebtIsRecordedRepaidAndClosed() {
        tab(3);
        click(s(R.string.total_borrowings, 0f));
        click(R.string.add_debt);
        click(R.string.lender);
        click(R.string.friend);
        click(R.string.loan_amount);
        type("300");
        click(R.string.loan_account);
        click(R.string.cash);
        click(R.string.save);
        assertTrue(said(R.string.saved_successfully));
        // Borrowing 300 into cash raises its balance from 0 to 300.
        assertEquals("300", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));
        until(() -> titles().contains(s(R.string.total_s_amount, s(R.string.to_be_returned), 300f)));

        click(R.string.unclosed_obligation);
        click(screen.getListItems().get(1));
        click(R.string.repayment);
        click(R.string.save);
        assertTrue(said(R.string.repayment_successfu));
        // Repaying the debt returns cash to 0.
        assertEquals("0", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));

        click(screen.getListItems().get(1));
        click(R.string.end_debt);
        yes();
        // Ending the debt sets close to 1 on the borrow row.
        assertEquals("1", row("SELECT close FROM borrow"));
        while (!(page() instanceof BorrowListFragment)) {
            back();
        }
        click(R.string.closed_obligations);
        assertEquals(2, titles().size());
    }

    @Test
    public void aDeletedRecordIsRestoredFromTheRecycleBin() {
        record(false, "40");
        until(() -> lastItem() instanceof com.elvator.financial.db.RevenueExpenditureListItem);
        fling(title(lastItem()));
        click(R.string.delete);
        yes();
        // Deleting the 40 expense gives the amount back, so cash is 0.
        assertEquals("0", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));

        tab(3);
        click(R.string.recycle_bin);
        click(R.string.query);
        assertTrue(page() instanceof TrashListFragment);
        click(lastItem());
        click(R.string.restore);
        yes();
        assertTrue(said(R.string.restore_succeeded));
        // Restoring clears del and takes the 40 from cash again.
        assertEquals("0|-40", row("SELECT e.del, a.money FROM RevenueExpenditure e JOIN Account a ON a.id = e.accountId"));
    }
}
