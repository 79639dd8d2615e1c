package com.elvator.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.auth.syncv1.NoteBean;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotepadTest extends NoteTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Notepad start() {
		return connect(Robolectric.buildActivity(Notepad.class).setup().get());
	}

	/**
	 * The path travels in the "BookPathName" extra. The activity is never connected to speech, so
	 * these tests check only started intents, files and finishing.
	 */
	private Notepad open(String path) {
		return Robolectric.buildActivity(Notepad.class, new Intent(Intent.ACTION_VIEW).putExtra("BookPathName", path)).setup().get();
	}

	/**
	 * Goes through every row in id order, including rows marked deleted, and returns the first
	 * exact title match. When nothing matches it throws with the title instead of returning null.
	 */
	private NoteBean note(String title) {
		for (NoteBean note : notes()) {
			if (note.getTitle().equals(title)) {
				return note;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void newNoteTakesItsTitleFromTheFirstSentenceAndQuickNoteGoesToQuickNotes() {
		Notepad notepad = start();
		tap(notepad, "New note");
		type("a");
		// The one-character entry is refused and the same input dialog stays open. That is why the
		// next type() call can still find an input field.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // one character is too short
		type("Buy milk! Then bread");
		// A second input dialog follows. Leaving it empty gives the first-sentence title "Buy
		// milk!" and the Uncategorized category checked below.
		type("");
		NoteBean note = notes().get(0);
		assertEquals("Buy milk!", note.getTitle());
		assertEquals("Uncategorized", note.getCategory());

		tap(notepad, "Quick notes");
		type("Call mom");
		assertEquals("Quick notes", note("Call mom").getCategory());
		// Lets the home list finish refreshing its counts before the rows are read.
		idle();
		assertTrue(rows(notepad).containsAll(Arrays.asList("Uncategorized: 1 notes", "Quick notes: 1 notes", "All notes: 2 notes")));
	}

	@Test
	public void homeListsTheCategoriesWithTheirCountsAndACategoryItsNotes() {
		add("Shopping", "milk", "Home", 0);
		add("Keys", "under the mat", "Home", 0);
		// Marked deleted (del 1), so it is left out of the counts. Home shows 2 of its 3 rows, and
		// All notes shows 4 of the 5 inserted.
		add("Old", "gone", "Home", 1);
		add("Report", "due friday", "Work", 0);
		add("Idea", "a song", "Uncategorized", 0);
		Notepad notepad = start();
		List<String> rows = rows(notepad);
		// Only the first three rows have a fixed order. The remaining rows are checked for
		// presence only.
		assertEquals(Arrays.asList("Search", "Uncategorized: 1 notes", "All notes: 4 notes"), rows.subList(0, 3));
		assertTrue(rows.containsAll(Arrays.asList("Home: 2 notes", "Work: 1 notes", "New note", "Quick notes")));

		tap(notepad, "Home");
		List<String> titles = items(notepad);
		assertEquals(2, titles.size());
		assertTrue(titles.containsAll(Arrays.asList("Shopping", "Keys")));
	}

	@Test
	public void aVoiceNoteSavedWhileTheNotepadIsOpenShowsOnItsHomeList() {
		Notepad notepad = start();
		ContentValues voice = new ContentValues();
		voice.put("content", "call the bank");
		// The insert goes through the provider's voicenote path and carries only content. The
		// already open home list picks it up after idle and files it under Voice notes.
		resolver.insert(Uri.parse("content://dmnote1/voicenote"), voice);
		idle();
		assertTrue(rows(notepad).toString(), rows(notepad).contains("Voice notes: 1 notes"));
	}

	@Test
	public void searchFindsNotesByTitleAndByContent() {
		add("Shopping", "milk and eggs", "Home", 0);
		add("Recipe", "warm the milk", "Home", 0);
		add("Report", "due friday", "Work", 0);
		Notepad notepad = start();
		tap(notepad, "Search");
		type("Rep");
		tap(notepad, "Search by title");
		assertEquals(Arrays.asList("Report"), items(notepad));

		// Back leaves the title results. If the Search row were missing, the next tap would throw.
		notepad.onBackPressed();
		tap(notepad, "Search");
		type("milk");
		tap(notepad, "Search by content");
		// A content search lists excerpts rather than titles. Both Shopping and Recipe match
		// "milk", and Report does not.
		assertEquals(2, items(notepad).size());
		for (String excerpt : items(notepad)) {
			assertTrue(excerpt, excerpt.contains("milk"));
		}
	}

	@Test
	public void aNoteIsCopiedFavouredAtMostTenTimesModifiedEditedAndDeleted() {
		int id = add("Shopping", "milk", "Home", 0);
		for (int i = 0; i < 10; i++) {
			add("Fav" + i, "x", "Work", 0);
		}
		ContentValues common = new ContentValues();
		common.put("common", 1);
		// Marks all ten Fav notes as favourites, which fills the limit before Shopping tries to
		// join.
		resolver.update(DmNoteProvider.CONTENT_URI, common, "title like 'Fav%'", null);
		Notepad notepad = start();
		tap(notepad, "Home");
		tap(notepad, "Shopping");

		tap(notepad, "Copy to clipboard");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("milk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tap(notepad, "Add to favorites");
		assertTrue(said("You can have at most 10 favorite notes"));
		// The refused add is spoken and leaves common at 0. Freeing Fav0 below drops the count to
		// 9, so the second try succeeds.
		assertEquals(0, note("Shopping").getCommon());
		common.put("common", 0);
		resolver.update(DmNoteProvider.CONTENT_URI, common, "title='Fav0'", null);
		tap(notepad, "Add to favorites");
		assertEquals(1, note("Shopping").getCommon());
		assertTrue(items(notepad).contains("Remove from favorites"));

		tap(notepad, "Modify");
		// Modify asks for the content first and then the title. The row keeps its id, which the
		// NoteId check below relies on.
		type("milk and eggs");
		type("Groceries");
		assertEquals("milk and eggs", note("Groceries").getContent());

		tap(notepad, "Super edit");
		Intent edit = shadowOf(notepad).getNextStartedActivity();
		assertEquals(ContentDetailEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra("NoteId", -1));

		tap(notepad, "Delete");
		answer(true);
		// Delete keeps the row and only sets its del flag, so note() can still find it by title.
		assertEquals(1, note("Groceries").getDelete()); // kept, marked deleted
	}

	@Test
	public void aDocAndADocxAreOpenedAsTextInTheEditor() throws Exception {
		// The upper-case name checks that a ".DOC" extension is recognised without regard to case.
		File doc = new File(folder.getRoot(), "MINUTES.DOC");
		Files.copy(new File("src/test/data/minutes.doc").toPath(), doc.toPath());
		File docx = new File(folder.getRoot(), "report.docx");
		try (XWPFDocument word = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
			word.createParagraph().createRun().setText("Sales went up");
			word.write(out);
		}
		List<String> texts = new ArrayList<String>();
		for (File file : new File[]{doc, docx}) {
			Notepad notepad = open(file.getPath());
			Intent editor = shadowOf(notepad).getNextStartedActivity();
			assertEquals(ContentDetailEditor.class.getName(), editor.getComponent().getClassName());
			assertTrue(notepad.isFinishing());
			// The converted text sits beside the source as .txt. The regex swaps only the last
			// extension, so "MINUTES.DOC" becomes "MINUTES.txt" and "report.docx" becomes
			// "report.txt".
			texts.add(new String(Files.readAllBytes(new File(file.getPath().replaceAll("\\.[^.]*$", ".txt")).toPath()), "UTF-8").trim());
		}
		assertEquals(Arrays.asList("Meeting at nine", "Sales went up"), texts);
		// WordUtil also returns the paragraphs of a docx stream directly, one string for each
		// paragraph.
		assertEquals(Arrays.asList("Sales went up"), WordUtil.handlerByDocxFile(new FileInputStream(docx)));
	}

	@Test
	public void theKeypadHandsOnFourDigitsAfterADelete() {
		Notepad notepad = start();
		List<String> codes = new ArrayList<String>();
		PasswordInputDialog.show(notepad, codes::add);
		PasswordInputDialog keypad = (PasswordInputDialog) ShadowDialog.getLatestDialog();
		// The key sequence is 1, 2, 9, DEL, 3, 4. DEL removes the 9, leaving 1234. Reaching four
		// digits calls the callback once and closes the keypad.
		for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
			keypad.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			keypad.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals(Arrays.asList("1234"), codes);
		assertFalse(keypad.isShowing());
		// The delete announcement names the digit it removed.
		assertTrue(said("Delete9"));
		// touching the display strip reads the entry back only as the speak-password setting allows
		((PasswordInputView) keypad.findViewById(R.id.myview)).speak(-1);
		assertFalse(said("1234"));
	}
}
