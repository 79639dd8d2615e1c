/*
 * Checks that InputDialog passes text to its listener only when the validator accepts it, and
 * keeps the dialog open otherwise.
 */
package com.elvator.support.app;

import android.text.InputType;
import android.widget.EditText;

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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

	@Test
	public void onlyAnEntryTheValidatorAcceptsIsHandedOn() {
		TouchFormActivity activity = Robolectric.buildActivity(TouchFormActivity.class).setup().get();
		List<String> inputs = new ArrayList<String>();
		InputDialog.openInput(activity, "Name", null, "", InputType.TYPE_CLASS_TEXT,
				new InputValidator(1, 5, false), inputs::add);
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.name);

		// Confirming an empty field must neither close the dialog nor call the listener.
		dialog.findViewById(R.id.btn_right).performClick();
		name.setText("toolong");
		dialog.findViewById(R.id.btn_right).performClick();
		// Both refused attempts leave the dialog showing and the list empty.
		assertTrue(dialog.isShowing());
		assertTrue(inputs.isEmpty());

		name.setText("Anna");
		dialog.findViewById(R.id.btn_right).performClick();
		// An accepted entry closes the dialog and reaches the listener once, unchanged.
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Anna"), inputs);
	}
}
