/*
 * Backs notes up through Syncv1Activity to a temporary folder set by elvator.sync.dir, empties the
 * notepad, restores the first listed backup and checks that only the live note returns with its
 * fields. A second test shows that without a token the activity finishes at once and asks the user
 * to log in. signOut resets the token and the property after each test.
 */
package com.elvator.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.NoteBean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest extends NoteTestBase {
	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();

	@After
	public void signOut() {
		NewDAuth.getInstance().setAuthToken(null);
		System.clearProperty("elvator.sync.dir");
	}

	@Test
	public void notesAreBackedUpAndRestoredIntoAnEmptyNotepad() {
		System.setProperty("elvator.sync.dir", cloud.getRoot().getPath());
		add("Shopping", "milk", "Home", 0);
		// "Old" is added with a final argument of 1, and the restore below expects it not to come
		// back.
		add("Old", "gone", "Home", 1);
		Syncv1Activity sync = connect(Robolectric.buildActivity(Syncv1Activity.class,
				new Intent().putExtra("token", "account token")).setup().get());

		tap(sync, "Backup");
		// The size prompt appears only in some cases, so it is answered only if shown.
		if (ShadowDialog.getLatestDialog() instanceof ConfirmDialog) {
			answer(true); // on a mobile network the size is confirmed first
		}
		assertTrue(said("Backup succeeded"));

		// A null selection deletes every note, so the restore starts from an empty notepad.
		resolver.delete(DmNoteProvider.CONTENT_URI, null, null);
		tap(sync, "Restore");
		// Picks the first backup in the restore list, and the next answer confirms it.
		sync.getCurrentFragment().onItemClick(null, null, 0, 0);
		answer(true);

		List<NoteBean> notes = notes();
		assertEquals(1, notes.size());
		assertEquals("Shopping", notes.get(0).getTitle());
		assertEquals("milk", notes.get(0).getContent());
		assertEquals(1700000000, notes.get(0).getCreateDate());
		assertTrue(said("Restore succeeded"));
	}

	@Test
	public void syncIsRefusedWithoutSignIn() {
		host();
		// No token extra is given, so the activity refuses to sync.
		Syncv1Activity sync = Robolectric.buildActivity(Syncv1Activity.class).setup().get();
		assertTrue(sync.isFinishing());
		// A current level of 0 shows that no sync screen was entered.
		assertEquals(0, sync.mCurrentLevel);
		assertTrue(said("You need to log in first"));
	}
}
