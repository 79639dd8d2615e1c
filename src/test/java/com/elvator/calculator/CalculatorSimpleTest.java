/*
 * Drives the CalculatorSimple activity under Robolectric with key events, holds, touches and menu
 * picks, and checks what it speaks, copies and saves. Before each test, the speech object is
 * connected through the activity's ServiceConnection, and every spoken text is recorded in order.
 * The arithmetic cases cover precedence, refused division by zero, decimal points, percent, and
 * the easy mode that applies each operation at once. The history cases read the records database
 * directly through RecordsDbHelper.
 */
package com.elvator.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvator.common.Config;
import com.elvator.common.CursorGestureConfig;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.app.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import speak.service.aidl.IResultListener;

@RunWith(RobolectricTestRunner.class)
public class CalculatorSimpleTest {

	/**
	 * The calculator's operators arrive as these key codes: the star key is the decimal point, the
	 * four D-pad directions are + - * /, and Enter is equals.
	 */
	private static final int DOT = KeyEvent.KEYCODE_STAR, PLUS = KeyEvent.KEYCODE_DPAD_UP, MINUS = KeyEvent.KEYCODE_DPAD_DOWN,
			TIMES = KeyEvent.KEYCODE_DPAD_LEFT, DIVIDE = KeyEvent.KEYCODE_DPAD_RIGHT, EQUALS = KeyEvent.KEYCODE_ENTER,
			DEL = KeyEvent.KEYCODE_DEL, POUND = KeyEvent.KEYCODE_POUND;

	private final List<String> spoken = new ArrayList<String>();
	private final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}
	};
	private final Context app = RuntimeEnvironment.getApplication();
	private CalculatorSimple calc;

	@Before
	public void start() {
		CursorGestureConfig.getInstance().setToastEnabled(false);
		// The package info is given an empty signature list before the activity starts.
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		// offline: no update check
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		calc = Robolectric.buildActivity(CalculatorSimple.class).setup().get();
		// Connected only after setup, so the activity already exists when the service arrives.
		connect(ReflectionHelpers.getField(calc, "serviceConnection"));
	}

	@After
	public void stop() {
		ServiceConnection connection = ReflectionHelpers.getField(calc, "serviceConnection");
		connection.onServiceDisconnected(null);
		// Clears the shared CursorGestureConfig, so the next test gets a fresh instance.
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	private void connect(ServiceConnection connection) {
		connection.onServiceConnected(null, speech);
		// Idling first delivers whatever the activity speaks on connecting; clearing afterwards
		// means the assertions see only speech caused by the test's own input.
		ShadowLooper.idleMainLooper();
		spoken.clear();
	}

	/** Taps each key on the activity in front, the calculator unless another is given. */
	private void press(Activity on, int... keyCodes) {
		for (int keyCode : keyCodes) {
			on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			// Idled after each key so that each press is handled before the next one arrives.
			ShadowLooper.idleMainLooper();
		}
	}

	private void press(int... keyCodes) {
		press(calc, keyCodes);
	}

	private void waitMs(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private void hold(int keyCode) {
		calc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// 1300 ms between down and up makes this a long press, which clears on DEL and opens the
		// copy menu on POUND.
		waitMs(1300);
		calc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper();
	}

	private String lastSpoken() {
		return spoken.get(spoken.size() - 1);
	}

	private String clipboard() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/**
	 * Each row is read as column 1 = column 2, expression then result, in the order queryRecords
	 * returns them.
	 */
	private List<String> history() {
		List<String> rows = new ArrayList<String>();
		RecordsDbHelper records = new RecordsDbHelper(app);
		Cursor c = records.queryRecords();
		while (c.moveToNext()) {
			rows.add(c.getString(1) + "=" + c.getString(2));
		}
		c.close();
		records.close();
		return rows;
	}

	@Test
	public void equationModeKeepsPrecedenceSavesResultsAndRefusesDivisionByZero() {
		press(KeyEvent.KEYCODE_1, PLUS, KeyEvent.KEYCODE_2, TIMES, KeyEvent.KEYCODE_3, EQUALS);
		// 1+2*3 gives 7, not 9, so multiplication is applied before addition.
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]7"));

		// 7/0 is refused with a spoken warning instead of a result.
		press(DIVIDE, KeyEvent.KEYCODE_0, EQUALS);
		assertTrue(spoken.toString(), spoken.toString().contains(calc.getString(R.string.divider_cannot_be_z)));
		// the refused expression stays to be corrected
		press(DEL);
		// A lone DEL needs this pause, because two quick DELs open the menu, as
		// deleteTwiceOpensMenuChooseWhichSwitchesTheMode shows.
		waitMs(300);
		press(KeyEvent.KEYCODE_2, EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]3.5"));

		press(KeyEvent.KEYCODE_1, DOT, KeyEvent.KEYCODE_5, MINUS, KeyEvent.KEYCODE_2, DOT, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, EQUALS);
		// 1.5-2.25 = -0.75 is spoken with the negative word in front of 0.75.
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]" + calc.getString(R.string.negative) + "0.75"));
		// newest first; the division by zero is not saved
		assertEquals("[1.5-2.25=-0.75, 7/2=3.5, 1+2*3=7]", history().toString());
	}

	@Test
	public void refusedExpressionKeepsItsLeadingMinus() {
		// -6/0 is refused, DEL drops the 0, and 3 gives -6/3 = -2, so the leading minus survives
		// the refusal.
		press(MINUS, KeyEvent.KEYCODE_6, DIVIDE, KeyEvent.KEYCODE_0, EQUALS);
		press(DEL);
		waitMs(300);
		press(KeyEvent.KEYCODE_3, EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]" + calc.getString(R.string.negative) + "2"));
	}

	@Test
	public void secondPointOfANumberStartedAfterAnOperatorIsIgnored() {
		// After the plus sign, .5.5 keeps only the first point and becomes 0.55, so 1 + 0.55 =
		// 1.55.
		press(KeyEvent.KEYCODE_1, PLUS, DOT, KeyEvent.KEYCODE_5, DOT, KeyEvent.KEYCODE_5, EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]1.55"));
	}

	@Test
	public void easyModeAppliesEachOperationAtOnce() {
		// Mode 1 is set before a new activity is built, and that activity is the one under test.
		Config.getInstance().putIfChanged("CalculatorMode", 1);
		calc = Robolectric.buildActivity(CalculatorSimple.class).setup().get();
		connect(ReflectionHelpers.getField(calc, "serviceConnection"));

		press(KeyEvent.KEYCODE_1, DOT, KeyEvent.KEYCODE_5, PLUS, KeyEvent.KEYCODE_1, DOT, KeyEvent.KEYCODE_5, TIMES);
		// The pending 1.5+1.5 is worked out as soon as TIMES is pressed, so 3 is spoken with the
		// multiply word; then 3*2 is spoken as =6.
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]3" + calc.getString(R.string.multiply)));
		press(KeyEvent.KEYCODE_2, EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]=6"));
	}
	@Test
	public void deleteTapRemovesOneCharacterAndHoldClearsAll() {
		press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, PLUS, KeyEvent.KEYCODE_3);
		press(DEL);
		waitMs(300);
		// One DEL removes the trailing 3 and leaves 12+.
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]12" + calc.getString(R.string.plus)));
		// A held DEL clears everything, and the next 4= starts from empty.
		hold(DEL);
		assertTrue(lastSpoken(), lastSpoken().endsWith(calc.getString(R.string.zeroed)));
		press(KeyEvent.KEYCODE_4, EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]4"));
	}

	@Test
	public void poundReadsTheResultAndTwiceTheExpression() {
		press(POUND);
		waitMs(300);
		// With no result yet, POUND asks the user to finish the calculation first.
		assertTrue(lastSpoken(), lastSpoken().endsWith(calc.getString(R.string.please_finish_calcu)));
		press(KeyEvent.KEYCODE_8, DIVIDE, KeyEvent.KEYCODE_2, EQUALS);
		press(POUND);
		waitMs(300);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]4"));
		// Two quick POUND presses read the expression 8/2 instead of the result 4.
		press(POUND, POUND);
		assertTrue(lastSpoken(), lastSpoken().endsWith("8" + calc.getString(R.string.divide) + "2"));
	}

	@Test
	public void holdingPoundCopiesTheResultOrTheFormula() {
		press(KeyEvent.KEYCODE_6, TIMES, KeyEvent.KEYCODE_7, EQUALS);
		for (int row = 0; row < 2; row++) {
			hold(POUND);
			CalculatorMenuDialog menu = (CalculatorMenuDialog) ShadowDialog.getLatestDialog();
			ListView list = menu.findViewById(R.id.list);
			// Row 0 copies the result 42 and row 1 copies the formula 6*7; picking either row
			// closes the menu.
			list.performItemClick(null, row, row);
			assertTrue(!menu.isShowing());
			assertEquals(row == 0 ? "42" : "6*7", clipboard());
		}
		assertTrue(lastSpoken(), lastSpoken().endsWith(calc.getString(R.string.copy_succeeded)));
	}

	@Test
	public void deleteTwiceOpensMenuChooseWhichSwitchesTheMode() {
		// A double DEL starts MenuChoose for a result.
		press(DEL, DEL);
		Intent intent = Shadows.shadowOf(calc).getNextStartedActivityForResult().intent;
		MenuChoose menu = Robolectric.buildActivity(MenuChoose.class, intent).setup().get();
		connect(ReflectionHelpers.getField(menu, "mConnection"));
		// Down then centre picks the second menu entry, which switches the mode; afterwards 2+3
		// followed by TIMES speaks 5 at once, as in easy mode.
		press(menu, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(menu.isFinishing());
		Shadows.shadowOf(calc).receiveResult(intent, Activity.RESULT_CANCELED, null);

		press(KeyEvent.KEYCODE_2, PLUS, KeyEvent.KEYCODE_3, TIMES);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]5" + calc.getString(R.string.multiply)));
	}

	@Test
	public void historyRowsAreCopiedDeletedAndCleared() {
		RecordsDbHelper records = new RecordsDbHelper(app);
		// Added oldest first, so 9-4=5 is the newest row and the first one in the menu.
		records.addRecord("1+1", "2");
		records.addRecord("2*3", "6");
		records.addRecord("9-4", "5");
		records.close();
		MenuChoose menu = Robolectric.buildActivity(MenuChoose.class).setup().get();
		connect(ReflectionHelpers.getField(menu, "mConnection"));
		int down = KeyEvent.KEYCODE_DPAD_DOWN, up = KeyEvent.KEYCODE_DPAD_UP, open = KeyEvent.KEYCODE_DPAD_CENTER;

		press(menu, down, down, open, down, open);   // history, newest row, its menu
		press(menu, down, open);
		assertEquals("5", clipboard());
		press(menu, down, open);
		assertEquals("9-4", clipboard());
		press(menu, down, open);                     // delete
		assertEquals("[2*3=6, 1+1=2]", history().toString());
		press(menu, down, open, up, open);           // clear all, confirmed
		((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(com.elvator.support.R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[]", history().toString());
		assertTrue(spoken.toString(), spoken.toString().contains(menu.getString(R.string.cleared)));
	}
	@Test
	public void touchedPercentKeyDividesTheNumberBy100() {
		View keypad = ReflectionHelpers.getField(calc, "keypad");
		// The keypad is drawn once into an off-screen bitmap before any touch is sent.
		keypad.draw(new Canvas(Bitmap.createBitmap(keypad.getWidth(), keypad.getHeight(), Bitmap.Config.ARGB_8888)));
		// the bottom row, first column
		float x = keypad.getWidth() / 8f, y = keypad.getHeight() - keypad.getHeight() * 0.08f;
		// Touching percent on 0.5 divides it by 100, so equals gives 0.005.
		press(KeyEvent.KEYCODE_0, DOT, KeyEvent.KEYCODE_5);
		keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		waitMs(60);
		keypad.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x, y, 0));
		press(EQUALS);
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n2]0.005"));
	}
}
