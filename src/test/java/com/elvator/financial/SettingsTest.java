package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.financial.enums.StatementType;

import org.junit.Test;

import java.util.Date;

public class SettingsTest extends Screen {

    /**
     * Tab 3 is the mine tab in Screen.tab's numbering, and the settings entry is clicked from its
     * list.
     */
    private void settings() {
        tab(3);
        click(R.string.settings);
    }

    /**
     * Presses back while mCurrentLevel is above 1, so the tab(n) call that follows starts from the
     * top level however deep the settings pages went.
     */
    private void home() {
        while (screen.mCurrentLevel > 1) {
            back();
        }
    }

    @Test
    public void rememberedChoicesFoldingAndSortOrder() {
        settings();
        click(R.string.preference_memory_s);
        // One click switches the option on, and the item's note then reads open.
        click(R.string.remember_last_used_1);
        assertEquals(s(R.string.open), note(item(s(R.string.remember_last_used_1))));
        home();
        tab(0);
        click(R.string.put_a_pen_to_paper);
        click(R.string.amount);
        type("10");
        click(R.string.classification);
        click(R.string.family_expenses);
        click(R.string.gas);
        click(R.string.save);
        click(R.string.put_a_pen_to_paper);
        // With the option on, a new form opens with the last classification, gas, already chosen,
        // so the second record needs only its amount.
        assertEquals(s(R.string.gas), note(item(s(R.string.classification))));
        click(R.string.amount);
        type("20");
        click(R.string.save);
        // In the default order the 10 saved first is the last item. The wait covers the database
        // thread and observers delivering the new rows.
        until(() -> title(lastItem()).contains("10.00"));

        settings();
        click(R.string.list_sort_by);
        assertEquals(s(R.string.sequence), note(item(s(R.string.list_sort_by))));
        click(R.string.bill_folding);
        assertEquals(s(R.string.open), note(item(s(R.string.bill_folding))));
        home();
        tab(0);
        // Under sequence order the later record, 20, is now last, so the list order has flipped.
        until(() -> title(lastItem()).contains("20.00"));

        // Two days back is 2 × 86400000 ms. The record is inserted straight into the database with
        // its listener ignored, and the settle inside the next tab call waits for it.
        RevenueExpenditureEntity old = new RevenueExpenditureEntity();
        old.date = new Date(System.currentTimeMillis() - 86400000L * 2);
        old.money = -7;
        old.type = StatementType.GeneralExpenditure;
        old.accountId = 1;
        old.cateId = 1;
        DatabaseManager.getInstance().insertRevenueExpenditure(old, r -> { });
        tab(2);
        click(R.string.by_time);
        click(R.string.nearly_7_days);
        assertTrue(page() instanceof StatisticsListFragment);
        // With folding on and records on two days, the near-7-days list shows two titles; clicking
        // the second opens a FlowDetailList.
        assertEquals(2, titles().size());
        click(screen.getListItems().get(1));
        assertTrue(page() instanceof FlowDetailList);
    }

    @Test
    public void clockLinkageBooksFinishedCountdownsAsSettlementBills() {
        settings();
        click(R.string.clock_linkage);
        assertEquals(s(R.string.open), note(item(s(R.string.clock_linkage))));
        assertTrue(speech.getString("DMFinancial_CountdownSettlementInfo", "").contains("\"enable\":true"));
        dialog().findViewById(com.elvator.support.R.id.btn_left).performClick();
        // Linkage leaves four settlement categories with a positive countdownminutes.
        assertEquals("4", row("SELECT count(*) FROM SettlementCate WHERE countdownminutes > 0"));

        // Two finished countdowns, run for 30 and 12 minutes against 30-minute timers, each become
        // a bill.
        timer(30 * 60000, 30);
        timer(12 * 60000, 30);
        until(() -> "2".equals(row("SELECT count(*) FROM Settlement")));
        assertEquals("30" + s(R.string.minute_countdown),
                row("SELECT c.name FROM Settlement s JOIN SettlementCate c ON c.id = s.cateId LIMIT 1"));

        // With manual end closed, only one more bill arrives from the next two countdowns, so the
        // count goes from 2 to 3.
        click(R.string.manual_end_countdow);
        click(R.string.close);
        timer(5 * 60000, 30);
        timer(60 * 60000, 60);
        until(() -> "3".equals(row("SELECT count(*) FROM Settlement")));
        // The extra settle and repeated count check that no fourth bill arrives late.
        settle();
        assertEquals("3", row("SELECT count(*) FROM Settlement"));
    }

    /**
     * Inserts a clock record through the provider URI: created now, type 1, the run time in
     * milliseconds and the timer's minutes. The settle lets the screen pick it up.
     */
    private void timer(long duration, int minutes) {
        ContentValues v = new ContentValues();
        v.put("create_time", System.currentTimeMillis());
        v.put("type", 1);
        v.put("duration", duration);
        v.put("minutes", minutes);
        screen.getContentResolver().insert(Uri.parse("content://com.elvator.phoneapp.clock/records"), v);
        settle();
    }

    @Test
    public void objectsAndCategoriesAreManaged() {
        settings();
        click(R.string.object_management);
        click(R.string.add_object_classifi);
        type("Family");
        click(R.string.add_object);
        type("Landlord");
        click("Landlord");
        click(R.string.set_object_classifi);
        click("Family");
        // Landlord's pId now holds Family's id, which the self-join on Target reads back.
        assertTrue(said(R.string.set_successfully));
        assertEquals("Family", row("SELECT c.name FROM Target t JOIN Target c ON c.id = t.pId WHERE t.name = 'Landlord'"));
        click("Family");
        assertEquals("[Landlord, " + s(R.string.add_object) + "]", titles().toString());
        // Backs out page by page until the settings page is current, rather than counting levels.
        while (!(page() instanceof SettingsFragment)) {
            back();
        }

        click(R.string.category_management);
        click(R.string.expenditure_classif);
        click(R.string.add_category);
        type("Pets");
        click("Pets");
        click(R.string.add_item);
        type("Food");
        assertEquals("Pets", row("SELECT p.name FROM RevenueExpenditureCate c JOIN RevenueExpenditureCate p ON p.id = c.pId WHERE c.name = 'Food'"));
        // The right fling opens Food's operations menu. Deleting and confirming leaves only the
        // add-item entry under Pets.
        fling("Food");
        click(R.string.delete);
        yes();
        assertEquals("[" + s(R.string.add_item) + "]", titles().toString());
    }
}
