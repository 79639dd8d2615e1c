/*
 * Checks that FileExplorer, opened on one folder with a suffix filter and invoke type 3, lists
 * only the matching file. Tapping that single row must return the file's absolute path as an OK
 * result.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

	@Test
	public void pickingAFileReturnsItsPath() throws Exception {
		// A folder on the mounted storage card with one book and one file the suffix leaves out.
		File appDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The state is set for the app's own external files dir, so that storage counts as mounted
		// when the explorer reads it.
		ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
		// Cuts the app part off the path to get the card root: "<root>/Android/data/<pkg>/files"
		// becomes "<root>".
		File card = new File(appDir.getAbsolutePath().replaceFirst("/Android/data/.*", ""));
		File books = new File(card, "books");
		books.mkdirs();
		File book = new File(books, "story.txt");
		// createNewFile returns false when the file is already there, so the || also lets a rerun
		// on the same folder pass.
		assertTrue(book.createNewFile() || book.exists());
		new File(books, "song.mp3").createNewFile();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)
				.putExtra("TargetPath", books.getAbsolutePath()).putExtra("InvokeType", 3)
				.putExtra("Suffix", ".txt");
		FileExplorer activity = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
		AdapterView<?> list = activity.findViewById(R.id.list);
		// song.mp3 does not end in ".txt", so only story.txt is listed.
		assertEquals(1, list.getAdapter().getCount());
		// Position 0 with a null view and id 0 stands for a tap on the first and only row.
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(book.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("FilePathName"));
	}
}
