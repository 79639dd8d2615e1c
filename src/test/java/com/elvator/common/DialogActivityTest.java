/*
 * Robolectric tests of how DialogActivity answers a swipe. Each case starts a fresh dialog, swipes
 * across its linear layout with Touches, and checks that the activity finishes with the matching
 * result code.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/**
	 * setup() runs the activity through create, start and resume, so its layout exists before any
	 * touch is sent. The PromptString extra gives the dialog its text.
	 */
	private DialogActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
				.putExtra("PromptString", "Delete the recording?");
		return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
	}

	@Test
	public void swipeRightConfirmsAndSwipeLeftCancels() {
		DialogActivity confirmed = open();
		// A stroke from x 20 to x 300 goes right and must end the dialog with RESULT_OK.
		Touches.swipe(confirmed.findViewById(R.id.linearlayout), 20, 200, 300, 200);
		assertTrue(confirmed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());

		DialogActivity canceled = open();
		// The same stroke from x 300 back to x 20 goes left and must end it with RESULT_CANCELED.
		Touches.swipe(canceled.findViewById(R.id.linearlayout), 300, 200, 20, 200);
		assertTrue(canceled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
	}
}
