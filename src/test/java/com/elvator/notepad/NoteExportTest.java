/*
 * Checks exporting notes as text files and moving notes between categories, from the single-note
 * export screen, the multi-select operations screen and batch mode in the notes list. Each file is
 * named from the note title with some characters dropped, and its content is the note's text. When
 * titles collide or a file already exists, a prompt names the affected note before anything is
 * written, and answer decides whether the export goes ahead.
 */
package com.elvator.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.common.CommonUtils;
import com.elvator.notepad.provider.ND;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.KMultipleSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteExportTest extends NoteTestBase {

	/**
	 * Reads the whole file as UTF-8 so it can be compared with the note content.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void oneNoteAndSeveralNotesAreExportedAsTextFilesNamedByTitle() throws Exception {
		add("Shopping list", "milk", "Home", 0);
		add("Plan: week?", "gym", "Home", 0);
		List<NoteBean> notes = notes();
		Host host = host();
		// Exports are expected in a Notepad folder under the app cache directory.
		File folder = new File(CommonUtils.getCacheDir(host), "Notepad");

		host.enter(new ExportFragment(host, notes.get(0)));
		tap(host, "Export to the default folder");
		// "Shopping list" loses its space, which gives Shoppinglist.txt.
		assertEquals("milk", read(new File(folder, "Shoppinglist.txt")));

		host.enter(new MultiSelectOpFragment(host, notes, changed -> { }));
		tap(host, "Export to the default folder");
		// The single export already wrote Shoppinglist.txt, so the batch export asks first, and
		// true lets it overwrite.
		answer(true); // Shoppinglist.txt is there already: overwrite it
		assertEquals("milk", read(new File(folder, "Shoppinglist.txt")));
		// "Plan: week?" loses its space, colon and question mark, which gives Planweek.txt.
		assertEquals("gym", read(new File(folder, "Planweek.txt")));
	}

	@Test
	public void notesWhoseTitlesGiveOneFileNameAreReportedBeforeTheExport() {
		add("Plan", "gym", "Home", 0);
		add("Plan?", "pool", "Home", 0);
		Host host = host();
		host.enter(new MultiSelectOpFragment(host, notes(), changed -> { }));
		tap(host, "Export to the default folder");
		// "Plan" and "Plan?" both map to Plan.txt, so the second title is named in the warning.
		String warning = "Plan?: the file already exists and will be overwritten.";
		assertTrue(((FullScreenDialog) ShadowDialog.getLatestDialog()).optPromptText().contains(warning));
		// Declining leaves the export undone so the same check can run again from the notes list.
		answer(false);

		// the batch export of a search result
		host.enter(new NotesFragment(host, notes()));
		((NotesFragment) host.getCurrentFragment()).enterBatchDelete();
		tap(host, "Plan");
		tap(host, "Plan?");
		((KMultipleSelectFragment) host.getCurrentFragment()).onLongPress();
		tap(host, "Export to the default folder");
		assertTrue(((FullScreenDialog) ShadowDialog.getLatestDialog()).optPromptText().contains(warning));
	}

	@Test
	public void selectedNotesMoveToTheChosenCategory() {
		add("a", "one", "Home", 0);
		add("b", "two", "Work", 0);
		add("c", "three", "Home", 0);
		ND.getNoteListSummury(resolver);
		List<NoteBean> notes = notes();
		Host host = host();
		// Only a and c are selected; b is already in Work, so afterwards every note should be in
		// Work.
		host.enter(new MultiSelectOpFragment(host, Arrays.asList(notes.get(0), notes.get(2)), changed -> { }));
		tap(host, "Move to category");
		tap(host, "Work");

		for (NoteBean note : notes()) {
			assertEquals("Work", note.getCategory());
		}
	}
}
