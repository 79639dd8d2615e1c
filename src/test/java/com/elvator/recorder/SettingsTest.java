/*
 * Drives the recorder's settings screen through its list rows and checks that each choice is both
 * stored in the configuration and shown in the row's description. Before each test, openSettings
 * builds RecorderActivity and clicks the record-settings row. choose then finds a row by its
 * cmdStrId, clicks it and runs the main looper, so the click's effects settle before any
 * assertion. The folder test follows the started intent into FileExplorer, picks a folder there
 * and hands the result back to the recorder. host supplies the application context for
 * configuration reads and is closed after each test.
 */
package com.elvator.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.elvator.common.CommonItem;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.support.app.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final RecorderHost host = new RecorderHost();
	private RecorderActivity recorder;

	@Before
	public void openSettings() {
		// setup runs create, start and resume, so mItemList is already filled when choose searches
		// it.
		recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		choose(recorder, R.string.recordset);
	}

	@After
	public void close() {
		host.close();
	}

	/** Clicks the row of that menu item (a string id, or a rate for the sample-rate list). */
	private static void choose(ListTouchFormActivity screen, int id) {
		// The match is on cmdStrId, so the rate list, whose rows carry plain rates such as 16000,
		// is searched the same way as rows keyed by string ids.
		List<CommonItem> items = screen.mItemList;
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.get(i)).cmdStrId == id) {
				((ListView) screen.findViewById(R.id.list)).performItemClick(null, i, 0);
				// Work posted by the click, such as opening a sub-list or saving a value, runs
				// here before the caller asserts.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A missing row fails loudly instead of the test clicking nothing and passing on stale
		// state.
		throw new AssertionError("no item " + id);
	}

	/**
	 * Same lookup as choose, but returns cmdDes, the text the recorder's row shows for that
	 * setting's current value.
	 */
	private String shown(int id) {
		for (CommonItem item : recorder.mItemList) {
			if (((MenuItem) item).cmdStrId == id) {
				return ((MenuItem) item).cmdDes;
			}
		}
		throw new AssertionError("no item " + id);
	}

	@Test
	public void sampleRateChannelFormatAndPromptAreStoredAndShown() {
		// the rate recorded by default is the one the settings show
		assertEquals(recorder.getString(R.string.high_quality_44khz), shown(R.string.samplerate));
		// 44100 is the stored default that goes with the 44 kHz label, so label and value agree
		// before any change.
		assertEquals(44100, RecorderConfig.getSampleRate(host.app));

		choose(recorder, R.string.samplerate);
		// In the rate list the id is the rate itself, so 16000 here names a row, not a string
		// resource.
		choose(recorder, 16000);
		assertEquals(16000, RecorderConfig.getSampleRate(host.app));
		assertEquals(recorder.getString(R.string.low_quality_16khz), shown(R.string.samplerate));

		choose(recorder, R.string.channel);
		((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(com.elvator.support.R.id.btn_right).performClick();
		assertTrue(RecorderConfig.isStereo());
		assertEquals(recorder.getString(R.string.open), shown(R.string.channel));

		choose(recorder, R.string.form);
		choose(recorder, R.string.amr);
		// The chosen format is checked through the extension of the default file path.
		assertTrue(RecorderConfig.getDefaultFilePath(host.app).endsWith(".amr"));
		assertEquals("amr", shown(R.string.form));

		choose(recorder, R.string.start_stop_with_prompt);
		// The fallback is true, so reading false proves the click stored a value.
		assertFalse(Config.getInstance().valueOr("start_stop_with_prompt", true));
		assertEquals(recorder.getString(R.string.close), shown(R.string.start_stop_with_prompt));
	}

	@Test
	public void theSaveFolderIsPickedInTheRecordersFileExplorer() {
		File appDir = host.app.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
		// Cuts the path at /Android/data to reach the card root, then puts Voice directly under
		// it.
		File voice = new File(appDir.getAbsolutePath().replaceFirst("/Android/data/.*", ""), "Voice");
		voice.mkdirs();
		// Gives Voice disk figures, so any free-space check on it reads numbers.
		ShadowStatFs.registerStats(voice, 1000, 500, 500);

		choose(recorder, R.string.changepath);
		// The intent that opened the explorer is kept and used again below to return its result.
		Intent pick = shadowOf(recorder).getNextStartedActivity();
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, pick).setup().get();
		((ListView) explorer.findViewById(R.id.list)).performItemClick(null, 0, 0); // the card
		choose(explorer, R.string.open_file);
		for (int i = 0; i < explorer.mItemList.size(); i++) {
			if ("Voice".equals(((MenuItem) explorer.mItemList.get(i)).cmdStr)) {
				((ListView) explorer.findViewById(R.id.list)).performItemClick(null, i, 0);
			}
		}
		choose(explorer, R.string.set_path);
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		assertTrue(explorer.isFinishing());

		// No data intent is passed; the assertions show the chosen folder still reaches both
		// RecordManager and the row.
		shadowOf(recorder).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(voice.getAbsolutePath(), RecordManager.getInstance().getSavePath());
		assertEquals(voice.getAbsolutePath(), shown(R.string.changepath));
	}
}
