/*
 * Exercises RecorderActivity's list of recordings. Two empty files dated 1000 and 5000 ms appear
 * newest first once row 1 of the start screen is clicked. A click on a recording opens the player
 * on that file. Holding the centre key on a selected row opens its ops menu, whose rows are found
 * by their command string id. The tests continue a recording, rename it, delete it together with
 * its marks, and batch-delete through a held delete key. Continuing reads the length and sample
 * rate from Robolectric's metadata and extractor shadows, so a file lacking them must stay on the
 * list.
 */
package com.elvator.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.recorder.bean.Mark;
import com.elvator.support.app.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
	private final RecorderHost host = new RecorderHost();
	private File older;
	private File newer;
	private RecorderActivity activity;

	@Before
	public void openList() throws Exception {
		host.saveDir().mkdirs();
		// The modification times decide the order: newer.mp3, at 5000, is row 0 and older.mp3 is
		// row 1.
		older = recording("older.mp3", 1000);
		newer = recording("newer.mp3", 5000);
		activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		// Every test starts on the recordings list opened from row 1 of the start screen.
		click(1); // view recordings
	}

	@After
	public void close() {
		host.close();
	}

	private File recording(String name, long time) throws Exception {
		File file = new File(host.saveDir(), name);
		new FileOutputStream(file).close();
		file.setLastModified(time);
		return file;
	}

	private ListView list() {
		return activity.getListView();
	}

	private void click(int position) {
		list().performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the row of that menu item. */
	private void choose(int stringId) {
		List<CommonItem> items = activity.getListItems();
		for (int i = 0; i < items.size(); i++) {
			// Rows are matched by cmdStrId, so the tests do not depend on the order of the menu;
			// an id that is not found fails with the item's text.
			if (((MenuItem) items.get(i)).cmdStrId == stringId) {
				click(i);
				return;
			}
		}
		throw new AssertionError("no item " + activity.getString(stringId));
	}

	private void key(int action, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
		ShadowLooper.idleMainLooper();
	}

	/** Selects the first recording and holds the centre key: the ops menu of that recording. */
	private void opsMenuOfFirst() {
		// The row is selected without a click, then the centre key is held for 1.5 s of looper
		// time so the list treats it as a hold, not a click.
		activity.getListView().setSelectedPosition(0, false, false);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
	}

	private String fileOf(int position) {
		// Each list position is mapped to the name of the file in its RecordingFileItem.
		return ((RecorderActivity.RecordingFileItem) activity.getListItems().get(position)).file.getName();
	}

	@Test
	public void newestFirstAClickPlaysAndTheOpsMenuContinuesRecording() {
		assertEquals("newer.mp3", fileOf(0));
		assertEquals("older.mp3", fileOf(1));

		click(1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicPlayUI.class.getName(), play.getComponent().getClassName());
		assertEquals(older.getAbsolutePath(), play.getStringExtra("music_file_path"));

		// The 65000 ms duration and the 16000 Hz track are registered only now, after the click
		// above. Continuing passes them on to RecordWindows as RecordTime and sampleRate.
		ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(newer.getPath()),
				MediaFormat.createAudioFormat("audio/mpeg", 16000, 1), new byte[0]);
		opsMenuOfFirst();
		choose(R.string.continuerecord);
		Intent resume = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecordWindows.class.getName(), resume.getComponent().getClassName());
		// A continue request is marked by the type "ContinueR", and originalpath names the file
		// that will be appended to.
		assertEquals("ContinueR", resume.getType());
		assertEquals(newer.getPath(), resume.getStringExtra("originalpath"));
		assertEquals(65000, resume.getLongExtra("RecordTime", 0));
		assertEquals(16000, resume.getIntExtra("sampleRate", 0));
	}

	@Test
	public void continuingARecordingWhoseLengthCannotBeReadStaysOnTheList() {
		opsMenuOfFirst(); // newer.mp3 gives no duration
		choose(R.string.continuerecord);
		// With no duration to read, no window is started and the list stays as it was, with
		// newer.mp3 still on top.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("newer.mp3", fileOf(0));
	}

	@Test
	public void renameKeepsTheMarksAndDeleteRemovesFileAndMarks() {
		// The mark is stored for newer.mp3 before the rename. Finding it again through a helper
		// for meeting.mp3 shows that the marks follow the new name.
		RecordDbHelper db = new RecordDbHelper(activity, newer);
		db.addMark(new Mark("intro", 1500));
		db.close();

		opsMenuOfFirst();
		choose(R.string.rename);
		RecorderHost.answer("meeting");
		File renamed = new File(host.saveDir(), "meeting.mp3");
		assertTrue(renamed.exists());
		assertFalse(newer.exists());
		db = new RecordDbHelper(activity, renamed);
		assertEquals("intro", db.getMarks().get(0).getTitle());
		db.close();

		opsMenuOfFirst();
		choose(R.string.deleterecord);
		// Delete starts a confirmation activity; sending it RESULT_OK confirms the delete.
		// Afterwards the file is gone and getMarks for its path gives null, not an empty list.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertFalse(renamed.exists());
		db = new RecordDbHelper(activity, renamed);
		assertNull(db.getMarks());
		db.close();
		assertEquals("older.mp3", fileOf(0)); // back on the list
	}

	@Test
	public void batchDeleteRemovesTheSelectedRecordings() throws Exception {
		// Holding the delete key switches to BatchDeleteFragment, where row 0 is select-all, so
		// older.mp3 moves to row 2.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		assertTrue(activity.getCurrentFragment() instanceof BatchDeleteFragment);
		click(2); // older.mp3, after the select-all row
		// A held centre key asks to delete the checked rows, and the confirm dialog's right button
		// accepts.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(com.elvator.support.R.id.btn_right).performClick();

		// The deletion finishes on another thread; until waits for the file to disappear and the
		// list fragment to return, leaving only newer.mp3.
		RecorderHost.until(() -> !older.exists() && activity.getCurrentFragment() instanceof RecordListFragment);
		assertTrue(newer.exists());
		assertEquals(1, activity.getListItems().size());
	}
}
