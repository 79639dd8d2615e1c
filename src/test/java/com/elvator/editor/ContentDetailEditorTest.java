/*
 * Robolectric tests of ContentDetailEditor, driven through EditorTestBase helpers: key presses and
 * holds, menu choices by string resource or text, typed answers, and said() for the speech
 * produced. Each case opens the editor either on a file (ContentFile) or on text (ContentDetail).
 * It then checks what follows: the text, the clipboard, files saved, notes, cloud clips, or
 * started intents. The cases cover reading, selecting, saving, replacing, splitting, extracting,
 * moving to a line, the open history, and copying a content URI.
 */
package com.elvator.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.stubs.CloudApiServer;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.NoteBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailEditorTest extends EditorTestBase {

	/**
	 * Writes the text in the named charset into the app's files dir. Charset.forName throws on a
	 * name it does not know.
	 */
	private File write(String name, String text, String charset) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
		return file;
	}

	private ContentDetailEditor open(File file) {
		return editor(new Intent(app, ContentDetailEditor.class).putExtra("ContentFile", file.getAbsolutePath()));
	}

	private ContentDetailEditor content(String text) {
		return editor(new Intent(app, ContentDetailEditor.class).putExtra("ContentDetail", text));
	}

	@Test
	public void opensAGbFileAndReadsByCharacterSegmentAndLine() throws Exception {
		// The text comes back unchanged from GB2312 bytes, so the editor must have decoded the
		// file in that charset.
		ContentDetailEditor editor = open(write("gb.txt", "你好. 世界.\n第三行", "GB2312"));
		assertEquals("你好. 世界.\n第三行", editor.editText.getText().toString());
		// on opening it reads on, segment by segment, to the end
		assertTrue(said(), said().matches(".*你好\\.\\|.* 世界\\.\\|.*第三行\\|.*"));

		// Once reading has reached the end, left gives the last character, 行.
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(said(), said().endsWith("行"));
		hold(editor, KeyEvent.KEYCODE_DPAD_DOWN); // split by line
		// Up then moves back a whole line: the first one, with its line break.
		press(editor, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(said(), said().endsWith("你好. 世界.\n"));
	}

	/**
	 * A held Enter opens the editor's menu, and the given item is then picked from it.
	 */
	private static void menu(ContentDetailEditor editor, int choice) {
		hold(editor, KeyEvent.KEYCODE_ENTER);
		choose(menu(), choice);
	}

	@Test
	public void selectsAndCopiesAppendsCutsAndDeletes() {
		// Going by the results, a selection marked and then ended one left press later covers two
		// characters. The first gives "ef", the appended copy adds "de" after a line break, and
		// the cut removes "cd".
		ContentDetailEditor editor = content("abcdef"); // read to the end on opening
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		menu(editor, R.string.selection_start);
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		menu(editor, R.string.copy_selection);
		assertEquals("ef", clipboard());

		menu(editor, R.string.selection_start);
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		menu(editor, R.string.copy_selection_with_append);
		assertEquals("ef\nde", clipboard());

		menu(editor, R.string.selection_start);
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		menu(editor, R.string.shear_selection);
		assertEquals("abef", editor.editText.getText().toString());
		assertEquals("cd", clipboard());

		// With the cursor on b, a selection started and deleted at once removes only that one
		// character.
		press(editor, KeyEvent.KEYCODE_DPAD_LEFT);
		menu(editor, R.string.selection_start);
		menu(editor, R.string.del_selection);
		assertEquals("aef", editor.editText.getText().toString());
	}

	@Test
	public void selectsFromTheHeadOfAFileLongerThanTheWindow() throws Exception {
		// Each line is 99 x's plus a line break, 100 characters in all.
		String line = new String(new char[99]).replace('\0', 'x') + "\n";
		String text = new String(new char[600]).replace("\0", line); // 60000 characters, shown 50000 at a time
		ContentDetailEditor editor = open(write("long.txt", text, "UTF-8"));
		menu(editor, R.string.line_switch);
		type("301"); // the window moves on from the head
		menu(editor, R.string.selection_from_head);
		choose(menu(), R.string.copy_selection);
		assertEquals(text.substring(0, 30001), clipboard());
	}

	@Test
	public void editsSavesAndSavesAsANewNameRefusingIllegalAndTooLongOnes() throws Exception {
		File file = write("doc.txt", "hello", "UTF-8");
		ContentDetailEditor editor = open(file);
		press(editor, KeyEvent.KEYCODE_ENTER);
		press(editor, KeyEvent.KEYCODE_ENTER); // twice: edit
		editor.editText.append(" world");
		editor.onBackPressed(); // done editing
		menu(editor, R.string.save);
		assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// A refused name is reported as these three strings joined together.
		String refused = app.getString(R.string.save_failed_1) + app.getString(R.string.file_name) + app.getString(R.string.illegal);
		// The first name holds characters not allowed in file names, and the second is 85
		// characters long. Both must be refused.
		for (String name : new String[] {"?*<>", new String(new char[85]).replace('\0', 'x')}) {
			spoken.clear();
			menu(editor, R.string.save_as);
			type(name);
			assertTrue(said(), said().endsWith(refused));
		}
		menu(editor, R.string.save_as);
		type("copy");
		choose(menu(), R.string.save_to_the_default);
		// Saving to the default place puts the copy under Notepad on external storage and adds
		// ".txt" to the name.
		File copy = new File(Environment.getExternalStorageDirectory(), "Notepad/copy.txt");
		assertEquals("hello world", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		// After saving as, the editor holds the copy as its current file.
		assertEquals(copy, ReflectionHelpers.getField(editor, "currentFile"));
	}

	private static void appendAndSave(ContentDetailEditor editor, String text) {
		press(editor, KeyEvent.KEYCODE_ENTER);
		press(editor, KeyEvent.KEYCODE_ENTER); // twice: edit
		editor.editText.append(text);
		editor.onBackPressed(); // done editing
		menu(editor, R.string.save);
	}

	@Test
	public void savesAFileInTheEncodingItWasReadInWhereTheTextFitsIt() throws Exception {
		File file = write("gb.txt", "你好", "GB2312");
		ContentDetailEditor editor = open(file);
		appendAndSave(editor, "世界");
		// Text that GB2312 can encode is written back in GB2312.
		assertEquals("你好世界", new String(Files.readAllBytes(file.toPath()), "GB2312"));
		// GB2312 holds no Hangul: such a text is saved in the default encoding
		appendAndSave(editor, "안녕");
		assertEquals("你好世界안녕", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void savesAsANoteInTheNotepad() {
		// Registers the note provider under authority "dmnote1" so that queries on CONTENT_URI
		// reach it. The storage permissions are granted for the save as well.
		Robolectric.setupContentProvider(DmNoteProvider.class, "dmnote1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ContentDetailEditor editor = content("milk and bread");
		menu(editor, R.string.save_as_note);
		type("Shopping");

		Cursor c = app.getContentResolver().query(DmNoteProvider.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		NoteBean note = NoteBean.fromCursor(c);
		c.close();
		assertEquals("Shopping", note.getTitle());
		assertEquals("milk and bread", note.getContent());
		// The editor keeps the id of the note it created in noteId.
		assertEquals(note.getId(), (int) ReflectionHelpers.getField(editor, "noteId"));
	}

	@Test
	public void savesANoteToTheCloudClipboardAndASecondSaveUpdatesIt() throws Exception {
		CloudApiServer cloud = new CloudApiServer(0);
		// Points the editor's cloud calls at the loopback server. The finally block clears the
		// property, the token and the server, so later tests see none of them.
		System.setProperty("elvator.cloud.server", cloud.getUrl());
		try {
			ContentDetailEditor editor = editor(new Intent(app, ContentDetailEditor.class).putExtra("ContentDetail", "milk").putExtra("NoteId", 7));
			menu(editor, R.string.save_cloudclipboard);
			String token = NewDAuth.getInstance().getAuthToken();
			assertEquals("milk", cloud.clip(token));
			editor.editText.setText("milk and bread");
			// A second save from the same editor changes the clip stored under the same token.
			menu(editor, R.string.save_cloudclipboard);
			assertEquals("milk and bread", cloud.clip(token));
		} finally {
			System.clearProperty("elvator.cloud.server");
			NewDAuth.getInstance().setAuthToken(null);
			cloud.stop();
		}
	}

	@Test
	public void findsAndReplacesRefusingAReplacementEqualToTheSearch() {
		ContentDetailEditor editor = content("cat dog cat");
		menu(editor, R.string.quit_edit);
		choose(menu(), R.string.replace);
		// A replacement equal to the search text is refused with find_content_cannot. "cow" is
		// then accepted, select all takes both matches, and the right fling and yes answer replace
		// them.
		type("cat");
		type("cat");
		assertTrue(said(), said().endsWith(app.getString(R.string.find_content_cannot)));
		type("cow");
		choose(menu(), R.string.select_all);
		page(menu()).onFlingRight();
		answer(true);
		assertEquals("cow dog cow", editor.editText.getText().toString());
	}

	@Test
	public void splitEditChangesOnePieceAndKeepsTheSelectedOnes() {
		ContentDetailEditor editor = content("L1\nL2\nL3");
		menu(editor, R.string.split_edit);
		choose(menu(), R.string.split_by_row);
		// Row splitting offers "L2\n" as its own piece, and typing "X\n" replaces only that piece.
		choose(menu(), "L2\n");
		type("X\n");
		assertEquals("L1\nX\nL3", editor.editText.getText().toString());

		page(menu()).onLongPress(); // multi-select
		menu().onItemClick(null, null, 1, 1);
		page(menu()).onFlingRight();
		assertEquals("L1\n\n", editor.editText.getText().toString()); // each kept piece on a line of its own
	}

	@Test
	public void quickEditRemovesSpacesAndExtraLineBreaks() {
		// Spaces go first and the three line breaks stay. The second quick edit then cuts them to
		// one.
		ContentDetailEditor editor = content("a b\n\n\nc d");
		menu(editor, R.string.quit_edit);
		choose(menu(), R.string.rm_spaces);
		assertEquals("ab\n\n\ncd", editor.editText.getText().toString());
		menu(editor, R.string.quit_edit);
		choose(menu(), R.string.rm_excessive_wrap);
		assertEquals("ab\ncd", editor.editText.getText().toString());
	}

	@Test
	public void extractsPhoneNumbersWebAddressesAndEmailsAndActsOnOne() {
		ContentDetailEditor editor = content("Call 010-1234-5678, see www.example.com or write to kim@mail.com");
		menu(editor, R.string.extract_content);
		choose(menu(), R.string.extract_tel);
		choose(menu(), "010-1234-5678");
		choose(menu(), R.string.make_a_call);
		Intent call = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-1234-5678", call.getDataString());

		// Two backs return to the list of kinds, where the web address is chosen next.
		menu().onBackPressed();
		menu().onBackPressed();
		choose(menu(), R.string.extract_url);
		choose(menu(), "www.example.com");
		choose(menu(), app.getString(R.string.browser_open, app.getString(R.string.point_browser)));
		assertEquals("https://www.example.com", shadowOf(editor).getNextStartedActivity().getDataString());

		menu().onBackPressed();
		menu().onBackPressed();
		choose(menu(), R.string.extract_email);
		choose(menu(), "kim@mail.com");
		choose(menu(), R.string.send_mail);
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("kim@mail.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void extractsACardNumberAndStillAnId() {
		ContentDetailEditor editor = content("Card 4111111111111111, ID 900101-1234567");
		menu(editor, R.string.extract_content);
		choose(menu(), R.string.extract_bank_num);
		choose(menu(), "4111111111111111");

		menu().onBackPressed();
		menu().onBackPressed();
		choose(menu(), R.string.extract_id);
		choose(menu(), "900101-1234567");
	}

	@Test
	public void goesToALineInRange() {
		ContentDetailEditor editor = content("one\ntwo\nthree");
		menu(editor, R.string.line_switch);
		type("4");
		assertTrue(said(), said().endsWith(app.getString(R.string.number_of_flights_o)));
		type("3");
		assertEquals(8, editor.editText.getSelectionStart());
	}

	@Test
	public void opensAFileFromTheOpenHistoryAndRemovesOne() throws Exception {
		File a = write("a.txt", "first", "UTF-8");
		File b = write("b.txt", "second", "UTF-8");
		// Opening a and then b puts both in the open history.
		open(a);
		ContentDetailEditor editor = open(b);
		menu(editor, R.string.open_history);
		choose(menu(), "a.txt");
		assertEquals(a.getAbsolutePath(), shadowOf(editor).getNextStartedActivity().getStringExtra("ContentFile"));
		// Picking an entry starts the editor on that file and ends this one.
		assertTrue(editor.isFinishing());

		editor = open(b);
		menu(editor, R.string.open_history);
		// Position 1 is a.txt, so after the delete only b's path is left in the history.
		menu().listView.setSelectedPosition(1, false, false);
		page(menu()).onFlingRight();
		choose(menu(), R.string.delete);
		answer(true);
		assertEquals(Arrays.asList(b.getAbsolutePath()), new EditHistory().getOpenHistory());
	}

	@Test
	public void copiesAContentFileWhoseStreamReportsNoBytesAvailable() throws Exception {
		Uri uri = Uri.parse("content://shared/note.txt");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FilterInputStream(new ByteArrayInputStream("shared".getBytes())) {
			@Override
			public int available() {
				return 0; // as many providers report
			}
		});
		// The copy must not size itself by available(), which is 0 here; all six bytes still have
		// to arrive.
		File copy = EditorUtils.copyUriToFile(app, uri, "note.txt");
		assertEquals("shared", new String(Files.readAllBytes(copy.toPath())));
	}
}
