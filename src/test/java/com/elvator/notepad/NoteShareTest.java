/*
 * Opens NotepadShare with a plain-text ACTION_SEND intent whose text becomes the note content. The
 * test sets a title, opens the category picker and backs out of it, then saves. The saved note
 * should keep the edited title, carry the shared text, sit in the "Shared" category, announce
 * "Note saved" and finish the activity.
 */
package com.elvator.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvator.support.auth.syncv1.NoteBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteShareTest extends NoteTestBase {

	@Test
	public void sharedTextBecomesANoteInTheSharedCategoryAndBackFromTheCategoryPickerKeepsTheEdit() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the bank tomorrow");
		NotepadShare share = connect(Robolectric.buildActivity(NotepadShare.class, send).setup().get());
		tap(share, "Title");
		type("Bank");
		tap(share, "Category");
		share.onBackPressed(); // leaves the picker only, keeping the edit
		tap(share, "Save");

		NoteBean note = notes().get(0);
		assertEquals("Bank", note.getTitle());
		assertEquals("Call the bank tomorrow", note.getContent());
		// No category was picked before backing out, so the shared default stays.
		assertEquals("Shared", note.getCategory());
		assertTrue(said("Note saved"));
		assertTrue(share.isFinishing());
	}
}
