/*
 * Adds a settlement bill on tab 1 through its edit form, then settles it into cash through the
 * unsettled list and the confirm page. Results are checked through speech, database rows and the
 * settled summary note.
 */
package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettlementTest extends Screen {

    @Test
    public void aBillIsAddedAndSettledIntoAnAccount() {
        tab(1);
        click(R.string.add);
        click(R.string.save);
        // Saving before a project is chosen is refused, and the refusal is spoken as
        // item_cannot_be_empt.
        assertTrue(said(R.string.item_cannot_be_empt));
        click(R.string.project);
        click(R.string.add_item);
        click(R.string.project_name);
        type("Haircut");
        click(R.string.default_amount);
        type("20");
        click(R.string.save);
        click("Haircut");
        click(R.string.quantity);
        type("2");
        // A quantity of 2 at the default price of 20 gives the shown amount: 2 × 20 = 40.0.
        assertEquals("40.0" + s(R.string.yuan), note(item(s(R.string.amount))));
        click(R.string.object);
        click(R.string.friend);
        click(R.string.save);
        assertTrue(said(R.string.saved_successfully));
        assertEquals(s(R.string.d_transactions_in, 1, 40f), note(item(s(R.string.unsettled))));

        click(R.string.unsettled);
        assertTrue(page() instanceof SettlementListFragment);
        fling("Haircut");
        click(R.string.settlement);
        yes();
        assertTrue(page() instanceof SettlementConfirmFragment);
        click(R.string.settlement_account);
        click(R.string.cash);
        click(R.string.confirm_settlement);

        assertTrue(said(R.string.settlement_successf));
        // row() prints floats without trailing zeros, so 40.0 reads as 40 in these checks.
        assertEquals("1", row("SELECT settled FROM Settlement"));
        assertEquals("40", row("SELECT money FROM Account WHERE name = ?", s(R.string.cash)));
        assertEquals("40", row("SELECT money FROM RevenueExpenditure WHERE type = 8"));
        // Confirming returns to the settlement menu asynchronously, so the test waits for that
        // page before reading its settled note.
        until(() -> page() instanceof SettlementMenu);
        assertEquals(s(R.string.d_transactions_in, 1, 40f), note(item(s(R.string.settled))));
    }
}
