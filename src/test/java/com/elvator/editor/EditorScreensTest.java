/*
 * Tests the editor's other screens through EditorTestBase helpers. They cover the main list
 * browsing storage and then showing the open history, settings that remote() reads back from
 * SpeakServiceClient, the teleprompter's timed reading and its voice choice, and the help list
 * built from a help zip. Screens are started with list() and driven by tapping an item's title.
 */
package com.elvator.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvator.common.MenuItem;
import com.elvator.common.SelectorWidget;
import com.elvator.common.SpeakServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest extends EditorTestBase {

	/**
	 * The default of -1 keeps an unset value from passing as a stored one.
	 */
	private static int remote(String key) {
		return SpeakServiceClient.getInstance().getRemoteInt(key, -1);
	}

	@Test
	public void mainScreenBrowsesStorageThenListsTheOpenHistory() throws Exception {
		File appDir = app.getExternalFilesDirs(null)[0]; // <memory card>/Android/data/<package>
		ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
		// The card root is the part of the path before "/Android/data/", where the book is
		// written.
		File book = new File(appDir.getPath().split("/Android/data/")[0], "book.txt");
		Files.write(book.toPath(), "text".getBytes("UTF-8"));
		MainActivity main = list(MainActivity.class, null);
		// The card item's title is the memory_card string followed by 1.
		tap(main, app.getString(R.string.memory_card) + 1);
		tap(main, "book.txt");
		assertEquals(book.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("ContentFile"));
		// Picking a file starts the editor on it and finishes the main screen.
		assertTrue(main.isFinishing());

		main = list(MainActivity.class, null);
		// Now that book.txt is in the history, the first item is the open entry and the book is
		// listed. Tapping it opens ContentDetailEditor.
		assertEquals(app.getString(R.string.open), main.getListItems().get(0).getCommonTitle());
		tap(main, "book.txt");
		assertEquals(ContentDetailEditor.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSetTextSizeSeparatorsAndTeleprompterDelayThroughTheSelector() {
		DMEditorSettings settings = list(DMEditorSettings.class, null);
		tap(settings, app.getString(R.string.text_size_settings));
		tap(settings, app.getString(R.string.large_font));
		// Choosing the large font stores 32 on the speech service.
		assertEquals(32, remote("supperedit_text_size"));

		tap(settings, app.getString(R.string.split_settings));
		tap(settings, app.getString(R.string.scenario_1));
		tap(settings, app.getString(R.string.edit));
		tap(settings, app.getString(R.string.select_all));
		// After select all, the right fling stores the scenario, whose first split mode then
		// contains "~@#".
		settings.getCurrentFragment().onRightFling();
		assertTrue(new EditorSettings(settings, true).getSplitModes().get(0).getSeperator().contains("~@#"));

		// Two backs return to the top of the settings list.
		settings.back();
		settings.back();
		tap(settings, app.getString(R.string.teleprompter_settings));
		tap(settings, app.getString(R.string.teleprompter_delay_setting));
		Intent selector = shadowOf(settings).getNextStartedActivity();
		assertEquals(SelectorWidget.class.getName(), selector.getComponent().getClassName());
		// The selector is offered the current delay, 10. Its result of 5 is then stored as the new
		// delay.
		assertEquals(10, selector.getIntExtra("CurrentValue1", -1));
		shadowOf(settings).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", 5));
		assertEquals(5, remote("supperedit_teleprompter_delay"));
	}

	/**
	 * Builds one MenuItem per segment, numbered by position, and lets TeleprompterActivity.start
	 * launch the prompter from a bare activity. The prompter is then created from the intent that
	 * start sent.
	 */
	private TeleprompterActivity teleprompter(String... segments) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (String segment : segments) {
			items.add(new MenuItem(items.size(), segment));
		}
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		TeleprompterActivity.start(from, new EditorSettings(from, false), items, -1, -1);
		return list(TeleprompterActivity.class, shadowOf(from).getNextStartedActivity());
	}

	@Test
	public void teleprompterReadsSegmentBySegmentWithThePauseBetween() {
		ContentDetailEditor editor = content("One. Two. Three.");
		hold(editor, KeyEvent.KEYCODE_ENTER);
		choose(menu(), R.string.teleprompter);
		TeleprompterActivity prompter = list(TeleprompterActivity.class, shadowOf(editor).getNextStartedActivity());
		spoken.clear();

		hold(prompter, KeyEvent.KEYCODE_VOLUME_DOWN); // 1.2 s to the long press; then it reads on by itself
		assertTrue(said(), said().endsWith("One."));
		later(2000); // a pause of 3 s (delay 10) after each segment
		assertTrue(said(), said().endsWith("One."));
		later(400);
		assertTrue(said(), said().endsWith(" Two."));
		later(3000);
		assertTrue(said(), said().endsWith(" Three."));
		later(3000);
		// All three segments are spoken and nothing follows the last one.
		assertEquals(3, spoken.size());
	}

	private ContentDetailEditor content(String text) {
		return editor(new Intent(app, ContentDetailEditor.class).putExtra("ContentDetail", text));
	}

	@Test
	public void teleprompterVoiceSettingsPickTheVoiceItReadsWith() {
		// The TeleprompterSettings extra opens the teleprompter's own settings.
		DMEditorSettings settings = list(DMEditorSettings.class, new Intent().putExtra("TeleprompterSettings", true));
		tap(settings, app.getString(R.string.voice_vol_settings));
		tap(settings, app.getString(R.string.follow_the_voice_of));
		assertEquals(1, remote("teleprompter_InVoice_Ordinal"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the Naver voice is refused with naver_tts_valid_w, and the stored
		// ordinal stays 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(settings, app.getString(R.string.use_naverclova_voice));
		assertTrue(said(), said().endsWith(app.getString(R.string.naver_tts_valid_w)));
		assertEquals(1, remote("teleprompter_InVoice_Ordinal"));

		// Once the network is back the choice is accepted, and speed 7 is stored.
		shadowOf(cm).setActiveNetworkInfo(network);
		tap(settings, app.getString(R.string.use_naverclova_voice));
		tap(settings, app.getString(R.string.speechspeed));
		tap(settings, "7");
		assertEquals(7, remote("teleprompter_nv_engine_speed"));

		TeleprompterActivity prompter = teleprompter("Hello.");
		hold(prompter, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The prompter reads with the chosen voice, so the text is prefixed with bracketed tags,
		// [s7] among them.
		assertTrue(said(), said().endsWith("[rko_nara][s7][v5][t5][e0][es1]Hello."));
	}

	@Test
	public void helpListsTheEntriesOfTheHelpZipAndOpensOneInTheEditor() {
		DMEditorHelps helps = list(DMEditorHelps.class, null);
		// The help zip gives three entries. Tapping "2 Editing" opens the editor on that entry's
		// text.
		assertEquals(3, helps.getListItems().size());
		tap(helps, "2 Editing");
		assertTrue(shadowOf(helps).getNextStartedActivity().getStringExtra("ContentDetail").startsWith("Editing\n"));
	}
}
