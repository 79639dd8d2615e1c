/*
 * Drives MarksActivity over the marks stored for one recording, talk.mp3. The list shows a search
 * row first and then the marks; the test filters them by typed text, opens the player at a mark,
 * renames one and deletes one. Marks are written through RecordDbHelper before the activity
 * starts. They are read back at the end through a fresh helper, so the database is checked against
 * what the screen shows. Each click idles the main looper so that dialogs and list changes land
 * before the next assertion.
 */
package com.elvator.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elvator.common.CommonItem;
import com.elvator.recorder.bean.Mark;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarksActivityTest {
	private final RecorderHost host = new RecorderHost();
	private final File talk = new File(host.saveDir(), "talk.mp3");
	private MarksActivity activity;

	@After
	public void close() {
		host.close();
	}

	private void click(int position) {
		((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		for (CommonItem item : activity.getListItems()) {
			// Any row that is not a Mark is reported as "search", so the search row's presence and
			// position can be asserted alongside the titles.
			titles.add(item instanceof Mark ? ((Mark) item).getTitle() : "search");
		}
		return titles;
	}

	private List<String> stored() {
		RecordDbHelper db = new RecordDbHelper(host.app, talk);
		List<String> titles = new ArrayList<String>();
		for (Mark mark : db.getMarks()) {
			titles.add(mark.getTitle());
		}
		db.close();
		return titles;
	}

	@Test
	public void searchJumpRenameAndDelete() throws Exception {
		host.saveDir().mkdirs();
		talk.createNewFile();
		RecordDbHelper db = new RecordDbHelper(host.app, talk);
		db.addMark(new Mark("intro", 1000));
		db.addMark(new Mark("chorus", 4000));
		db.addMark(new Mark("outro", 9000));
		db.close();
		activity = Robolectric.buildActivity(MarksActivity.class,
				new Intent(host.app, MarksActivity.class).putExtra("path", talk.getAbsolutePath())).setup().get();
		assertEquals(List.of("search", "intro", "chorus", "outro"), shown());

		// Position 0 is the search row; answering "tro" keeps intro and outro, since both titles
		// contain it, and drops chorus.
		click(0);
		RecorderHost.answer("tro");
		assertEquals(List.of("intro", "outro"), shown());
		// The filtered list has no search row, so position 1 is outro; entry 0 of its menu starts
		// the player at outro's 9000 ms, and the filter is still applied afterwards.
		click(1);
		click(0); // jump
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicPlayUI.class.getName(), play.getComponent().getClassName());
		assertEquals(9000, play.getIntExtra("music_start_pos", 0));
		assertEquals(List.of("intro", "outro"), shown());

		activity.back();
		// back() restores the full list (search, intro, chorus, outro), so position 2 is chorus
		// and entry 1 of its menu renames it to bridge.
		click(2);
		click(1); // rename
		RecorderHost.answer("bridge");
		assertEquals(List.of("search", "intro", "bridge", "outro"), shown());

		// Position 1 is intro; entry 2 of its menu deletes it both from the screen and from the
		// database, leaving bridge and outro.
		click(1);
		click(2); // delete
		assertEquals(List.of("search", "bridge", "outro"), shown());
		assertEquals(List.of("bridge", "outro"), stored());
	}
}
