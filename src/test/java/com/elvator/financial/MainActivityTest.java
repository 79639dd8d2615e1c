/*
 * Tests the finance app's main activity: the account check at start, the four tabs and their help,
 * the four-digit lock, and the cloud path taken when the stored account has no password.
 * beforeStart seeds a device account whose password is the MD5 hash of the text later typed at the
 * password prompt. keypad() feeds digits to the open dialog as key presses.
 */
package com.elvator.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.stubs.CloudApiServer;
import com.elvator.support.Md5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends Screen {

    @Test
    public void withTheRestrictedAnswerTheToolCloses() {
        // A second instance is built and connected alongside the main one; after 400 ms of
        // main-looper time it has closed with an empty list.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(other);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        assertTrue(other.isFinishing());
        assertTrue(other.getListItems().isEmpty());
    }

    @Test
    public void theFourTabsShowTheirLists() {
        assertEquals(s(R.string.put_a_pen_to_paper), titles().get(0));
        assertTrue(titles().toString(), item(s(R.string.monthly_balance, 0f)) != null);

        // The right key moves to the next tab, in the order bill, settlement, statistics, mine.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(page() instanceof SettlementMenu);
        assertEquals(s(R.string.d_transactions_in, 0, 0f), note(item(s(R.string.unsettled))));

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(page() instanceof StatisticsFragment);

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(page() instanceof MineListFragment);
        click(R.string.help);
        assertEquals("[" + s(R.string.help_tips) + ", Bill, Settlement, Statistics, Mine]", titles().toString());
        click("Bill");
        // Choosing a help topic starts the detail editor with the topic's text in the
        // "ContentDetail" extra.
        Intent help = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("ContentDetail").startsWith("The bill tab"));
        back();

        // From the last tab, the left key returns to statistics, and the new tab is announced.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(page() instanceof StatisticsFragment);
        assertTrue(said(R.string.statistics_interfac));
    }

    @Override
    protected void beforeStart() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("reader@example.org", "com.elvator.dmaccount");
        Shadows.shadowOf(am).addAccount(account);
        // The account password is stored as the MD5 hash of "secret1", the same text that the
        // tests type when asked.
        am.setPassword(account, Md5.md5("secret1"));
    }

    private void keypad(String digits) {
        Dialog keypad = dialog();
        for (char c : digits.toCharArray()) {
            // The digit's offset from '0' is added to KEYCODE_0, so '7' gives KEYCODE_7. Both down
            // and up are sent so that each digit counts as one press.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        settle();
    }

    @Test
    public void aFourDigitPasswordLocksTheToolAndOnlyTheRightOneOpensIt() {
        tab(3);
        click(R.string.settings);
        click(R.string.password_protection_2);
        yes();
        type("secret1");
        // The code is entered twice, once to set it and once to confirm it.
        keypad("1234");
        keypad("1234");
        assertTrue(said(R.string.password_protection));

        // The activity is torn down and rebuilt so that a fresh instance must ask for the code.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        connect(screen);
        // promptPassword is private, so it is called by reflection with the prompt text to show
        // the lock.
        ReflectionHelpers.callInstanceMethod(screen, "promptPassword",
                ReflectionHelpers.ClassParameter.from(String.class, s(R.string.please_enter_passwo)));
        keypad("9999");
        assertTrue(said(R.string.password_error_ple));
        // A wrong code keeps the tool locked, with nothing listed.
        assertTrue(screen.getListItems().isEmpty());
        keypad("1234");
        assertTrue(page() instanceof MineListFragment);
        // The correct code opens the mine tab, with Settings third from the bottom.
        assertEquals(s(R.string.settings), titles().get(titles().size() - 3));
    }

    @Test
    public void withNoStoredAccountPasswordTheCloudAccountCheckLeadsToTheNewCode() throws Exception {
        AccountManager am = AccountManager.get(screen);
        // Clearing the stored password makes the check go to the cloud account server instead.
        am.setPassword(am.getAccountsByType("com.elvator.dmaccount")[0], null);
        // Port 0 lets the local server take any free port; its URL reaches the app through a
        // system property.
        CloudApiServer cloud = new CloudApiServer(0);
        System.setProperty("elvator.cloud.server", cloud.getUrl());
        try {
            tab(3);
            click(R.string.settings);
            click(R.string.password_protection_2);
            yes();
            type("secret1");
            until(() -> said(R.string.please_set_a_four_d));
            keypad("1234");
            keypad("1234");
        } finally {
            // The property is cleared and the server stopped even on failure, so later tests do
            // not reach it.
            System.clearProperty("elvator.cloud.server");
            cloud.stop();
        }
        assertTrue(screen.passwordManager.hasSecurePassword());
        assertTrue(screen.passwordManager.checkPassword("1234"));
    }
}
