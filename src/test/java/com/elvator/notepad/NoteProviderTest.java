/*
 * Exercises DmNoteProvider and NoteSaveActivity against the test resolver. Update and delete by id
 * each report one affected row. Each insert on the voicenote URI appends its text to a single note
 * titled with today's date in the "Voice notes" category. NoteSaveActivity saves the ContentValues
 * passed in its intent, returns the note id as noteId with RESULT_OK and finishes. Given that id
 * again, it updates the same note instead of adding one.
 */
package com.elvator.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.auth.syncv1.NoteBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest extends NoteTestBase {

	@Test
	public void providerInsertsUpdatesAndDeletesNotesAndAppendsVoiceNotesToTodaysNote() {
		int id = add("Shopping", "milk", "Home", 0);
		ContentValues cv = new ContentValues();
		cv.put("content", "bread");
		// The count of 1 is the single row matched by the id selection.
		assertEquals(1, resolver.update(DmNoteProvider.CONTENT_URI, cv, "id=?", new String[]{"" + id}));
		assertEquals("bread", notes().get(0).getContent());
		assertEquals(1, resolver.delete(DmNoteProvider.CONTENT_URI, "id=?", new String[]{"" + id}));
		assertTrue(notes().isEmpty());

		Uri voice = Uri.parse("content://dmnote1/voicenote");
		for (String said : new String[]{"first", "second"}) {
			cv = new ContentValues();
			cv.put("content", said);
			resolver.insert(voice, cv);
		}
		List<NoteBean> notes = notes();
		assertEquals(1, notes.size());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), notes.get(0).getTitle());
		assertEquals("Voice notes", notes.get(0).getCategory());
		// Two inserts give one note whose content joins the texts with a newline.
		assertEquals("first\nsecond", notes.get(0).getContent());
	}

	@Test
	public void noteSaveActivitySavesANoteForAnotherAppAndUpdatesItByItsId() {
		ContentValues cv = new ContentValues();
		cv.put("title", "From the editor");
		cv.put("content", "draft");
		cv.put("del", 0);
		// An id of -1 asks for a new note; the id that was assigned comes back in the result
		// intent.
		Activity saver = save(cv, -1);
		int id = Shadows.shadowOf(saver).getResultIntent().getIntExtra("noteId", 0);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(saver).getResultCode());
		assertTrue(saver.isFinishing());

		cv = new ContentValues();
		cv.put("content", "final text");
		// Passing the returned id updates in place, so there is still one note with that id.
		save(cv, id);
		assertEquals(1, notes().size());
		assertEquals(id, notes().get(0).getId());
		assertEquals("final text", notes().get(0).getContent());
	}

	/**
	 * Only create is driven, and the assertions count on the save and the result having happened
	 * by then.
	 */
	private Activity save(ContentValues note, int id) {
		Intent intent = new Intent().putExtra("note", note).putExtra("id", id);
		ActivityController<NoteSaveActivity> c = Robolectric.buildActivity(NoteSaveActivity.class, intent);
		return c.create().get();
	}
}
