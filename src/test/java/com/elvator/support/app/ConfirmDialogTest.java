/*
 * Opens ConfirmDialog twice on a plain TouchFormActivity and checks that the right button reports
 * true and the left one false, each click also closing its dialog. Answers are collected in order,
 * so the final list [true, false] shows each click reported exactly once.
 */
package com.elvator.support.app;

import com.elvator.common.TouchFormActivity;
import com.elvator.support.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	@Test
	public void yesAndNoReachTheListener() {
		TouchFormActivity activity = Robolectric.buildActivity(TouchFormActivity.class).setup().get();
		List<Boolean> answers = new ArrayList<Boolean>();

		// answers::add receives the boolean answer, keeping the order of the clicks.
		ConfirmDialog.open(activity, "Delete the note?", answers::add);
		ConfirmDialog yes = (ConfirmDialog) ShadowDialog.getLatestDialog();
		yes.findViewById(R.id.btn_right).performClick();
		// The dialog closes itself after a yes, with no call from the test.
		assertFalse(yes.isShowing());

		ConfirmDialog.open(activity, "Delete the note?", answers::add);
		ConfirmDialog no = (ConfirmDialog) ShadowDialog.getLatestDialog();
		no.findViewById(R.id.btn_left).performClick();
		assertFalse(no.isShowing());

		assertEquals(Arrays.asList(true, false), answers);
	}
}
