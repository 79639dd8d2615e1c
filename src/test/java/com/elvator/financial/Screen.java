package com.elvator.financial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.view.KeyEvent;
import android.content.pm.Signature;
import android.widget.EditText;

import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.phoneapp.ClockProviderStandIn;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.ui.CommonListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speak.service.aidl.IResultListener;

/**
 * Test helper: the bookkeeping screen started behind its start gate (the speech-service stand-in handed
 * to the activity's own ServiceConnection, then the main-content loader the gate runs), with the clock
 * app's provider stand-in registered. Items are clicked as the screen's centre key does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    protected final List<String> spoken = new ArrayList<>();
    protected final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
        @Override
        public void speak(String text, int priority, int mode, IResultListener listener) {
            spoken.add(text);
            super.speak(text, priority, mode, listener);
        }
    };
    protected ActivityController<MainActivity> controller;
    protected MainActivity screen;

    private TimeZone zone;

    @Before
    public void startScreen() {
        // the bookkeeping SQL groups days at UTC+8, as the phones it is made for are set
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        System.setProperty("elvator.market.server", "http://127.0.0.1:1");
        CursorGestureConfig.getInstance().setToastEnabled(false);
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        Robolectric.setupContentProvider(ClockProviderStandIn.class, ClockProviderStandIn.AUTHORITY);
        beforeStart();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        connect(screen);
        ReflectionHelpers.callInstanceMethod(screen, "loadMainContent");
        settle();
    }

    /** Hands the speech-service stand-in to the activity's own ServiceConnection, as a bind would. */
    protected void connect(MainActivity activity) {
        ServiceConnection connection = ReflectionHelpers.getField(activity, "mConnection");
        connection.onServiceConnected(null, speech);
    }

    /** Runs before the activity is created (preferences, accounts). */
    protected void beforeStart() {
    }

    @After
    public void stopScreen() {
        ServiceConnection connection = ReflectionHelpers.getField(screen, "mConnection");
        connection.onServiceDisconnected(null);
        controller.pause().stop().destroy();
        settle();
        ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
        System.clearProperty("elvator.market.server");
        TimeZone.setDefault(zone);
    }

    /** Lets the database thread, Room's observers and the main looper run until all is quiet. */
    protected void settle() {
        ExecutorService db = ReflectionHelpers.getField(DatabaseManager.getInstance(), "executor");
        for (int i = 0; i < 6; i++) {
            try {
                db.submit(() -> { }).get(5, TimeUnit.SECONDS);
                Thread.sleep(15);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
    }

    protected void until(BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    protected CommonListFragment page() {
        return screen.getCurrentFragment();
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (CommonItem item : screen.getListItems()) {
            titles.add(title(item));
        }
        return titles;
    }

    protected static String title(CommonItem item) {
        return String.valueOf(item.getCommonTitle());
    }

    protected static String note(CommonItem item) {
        return String.valueOf(item.getCommonDescription());
    }

    /** The first item whose title starts with the text (or holds it). */
    protected CommonItem item(String text) {
        for (CommonItem item : screen.getListItems()) {
            if (title(item).startsWith(text)) {
                return item;
            }
        }
        for (CommonItem item : screen.getListItems()) {
            if (title(item).contains(text)) {
                return item;
            }
        }
        fail("no item '" + text + "' in " + titles());
        return null;
    }

    protected void click(String text) {
        click(item(text));
    }

    protected void click(int stringId, Object... args) {
        click(screen.getString(stringId, args));
    }

    protected void click(CommonItem item) {
        if (item instanceof MenuItem) {
            page().onCmdItemClicked((MenuItem) item);
        } else {
            page().onDataItemClicked(item);
        }
        settle();
    }

    /** The operations menu of an item, as the DEL key or a right fling opens it. */
    protected void fling(String text) {
        screen.getListView().setSelectedPosition(screen.getListItems().indexOf(item(text)), false, false);
        page().onRightFling();
        settle();
    }

    /** Moves to tab n (0 bill, 1 settlement, 2 statistics, 3 mine) with the left and right keys. */
    protected void tab(int n) {
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        for (int i = 0; i < n; i++) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
    }

    protected void press(int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    protected void back() {
        screen.onBackPressed();
        settle();
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Types into the latest input dialog and presses its OK button. */
    protected void type(String text) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.findViewById(com.elvator.support.R.id.btn_right).performClick();
        settle();
    }

    /** Answers the latest confirm dialog yes. */
    protected void yes() {
        dialog().findViewById(com.elvator.support.R.id.btn_right).performClick();
        settle();
    }

    protected CommonItem lastItem() {
        List<CommonItem> items = screen.getListItems();
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /** Answers the selector the screen opened last (date, time, day) with these values. */
    protected void pick(int... values) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        Intent data = new Intent();
        for (int i = 0; i < values.length; i++) {
            data.putExtra("SelectResult" + (i + 1), values[i]);
        }
        Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
        settle();
    }

    /** One row of the bookkeeping database, its columns joined by '|'. */
    protected String row(String sql, Object... args) {
        try (Cursor cursor = DatabaseManager.getInstance().database.query(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // numbers as written, whole ones without decimals: -30, 12.5
                String value = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                        ? BigDecimal.valueOf(cursor.getDouble(i)).stripTrailingZeros().toPlainString() : cursor.getString(i);
                sb.append(i == 0 ? "" : "|").append(value);
            }
            return sb.toString();
        }
    }

    /** Records an income or expense of the amount on the bill tab, with the form's defaults. */
    protected void record(boolean income, String amount) {
        click(income ? R.string.collect_a_sum : R.string.put_a_pen_to_paper);
        click(R.string.amount);
        type(amount);
        click(R.string.save);
    }

    protected boolean said(int stringId) {
        String text = screen.getString(stringId);
        for (String s : spoken) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected String s(int id, Object... args) {
        return screen.getString(id, args);
    }
}
