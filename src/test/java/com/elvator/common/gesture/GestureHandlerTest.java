/*
 * Feeds strokes, taps and holds from Touches into a GestureHandler on a bare view and records, in
 * order, the action codes that fire. setUp registers one listener for each of seven codes, and
 * each listener appends its code to a shared list. The second test adds a definer and sets
 * setFeatureEnabled and setLongClickable to false, then checks how definer and action output
 * interleave.
 */
package com.elvator.common.gesture;

import android.app.Activity;
import android.view.View;

import com.elvator.common.Touches;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GestureHandlerTest {
	private final List<Integer> codes = new ArrayList<Integer>();
	private View view;
	private GestureHandler handler;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new View(activity);
		activity.setContentView(view);
		handler = new GestureHandler(activity, view);
		for (final int code : new int[] { 1, 2, 3, 4, 20, 21, 23 }) {
			handler.setActionListener(code, (event, touch) -> codes.add(code));
		}
	}

	@Test
	public void strokesTapsAndHoldsBecomeTheirCodes() {
		// Four strokes of roughly 280 to 350 px go right, left, up and down. Then come a tap, a
		// second tap 100 ms later, and a 1500 ms hold. The expected list is 4, 3, 1, 2 for the
		// strokes, then 20, 21, 23 for the taps and the hold.
		Touches.swipe(view, 20, 200, 300, 210);
		Touches.swipe(view, 300, 200, 20, 190);
		Touches.swipe(view, 150, 400, 160, 50);
		Touches.swipe(view, 150, 50, 140, 400);
		Touches.press(view, 100, 100, 50);
		Touches.idle(100);
		Touches.press(view, 100, 100, 50);
		Touches.idle(500);
		Touches.press(view, 100, 100, 1500);
		assertEquals(Arrays.asList(4, 3, 1, 2, 20, 21, 23), codes);
	}

	@Test
	public void anActionComesBeforeTheDefinersAndWithoutDoubleTapsASecondTapIsATap() {
		// The definer logs only codes 22 and 3, as negatives, and returns true every time.
		handler.addDefiner(code -> {
			if (code == 22 || code == 3) {
				codes.add(-code);
			}
			return true;
		});
		handler.setFeatureEnabled(false);
		handler.setLongClickable(false);
		Touches.swipe(view, 300, 200, 20, 190);
		Touches.press(view, 100, 100, 1500);
		Touches.press(view, 100, 100, 50);
		// Each of the three gestures first logs -22 from the definer, followed by the stroke's 3
		// or a press's 20. The definer never logs -3, and with long clicks off even the 1500 ms
		// hold ends as 20.
		assertEquals(Arrays.asList(-22, 3, -22, 20, -22, 20), codes);
	}
}
