/*
 * Drives SelectorWidget with D-pad key events and reads the picked values from the result intent.
 * The first case uses a single counter. The second uses three date selectors to show that values
 * wrap past either end and that left steps back to the previous selector.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectorWidgetTest {

	/**
	 * Sends the down event and then the up event, the way a real press arrives.
	 */
	private static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void downTwiceUpOnceThenCentreReturnsThePickedValue() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectorWidget.class)
				.putExtra("Selectors", 1).putExtra("StartValue1", 0).putExtra("EndValue1", 30)
				.putExtra("CurrentValue1", 5).putExtra("CounterPrompt1", "Delay");
		SelectorWidget activity = Robolectric.buildActivity(SelectorWidget.class, intent).setup().get();
		// Going by the expected result, down raises the value and up lowers it: 5 becomes 6, then
		// 7, then 6 again, and centre accepts 6.
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(6, shadowOf(activity).getResultIntent().getIntExtra("SelectResult1", -1));
	}

	@Test
	public void dateSelectorsWrapAroundAndLeftGoesBackOneSelector() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectorWidget.class)
				.putExtra("SpecialForDate", true).putExtra("Selectors", 3)
				.putExtra("StartValue1", 2000).putExtra("EndValue1", 2050).putExtra("CurrentValue1", 2050)
				.putExtra("StartValue2", 1).putExtra("EndValue2", 12).putExtra("CurrentValue2", 12)
				.putExtra("StartValue3", 1).putExtra("EndValue3", 31).putExtra("CurrentValue3", 31);
		SelectorWidget activity = Robolectric.buildActivity(SelectorWidget.class, intent).setup().get();
		// The year starts at its end, 2050, so down wraps it to the start, 2000. Centre then moves
		// on to the month.
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		// Left goes back to the year. The first up takes 2000 below its start and wraps it to
		// 2050; the second up gives 2049.
		key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		// Two centres keep month 12 and move on to the day. Down wraps day 31 to 1, and the last
		// centre ends the widget with all three values.
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(2049, result.getIntExtra("SelectResult1", -1));
		assertEquals(12, result.getIntExtra("SelectResult2", -1));
		assertEquals(1, result.getIntExtra("SelectResult3", -1));
	}
}
