/*
 * Checks the text-to-audio tool's start gate and its list of finished conversions: play and pause,
 * rename, share, delete, clear and multi-select. Before each test, audioList records two finished
 * conversions, older and newer, each with an empty WAV file in the card's AudioConversion folder.
 * It then builds MainActivity, enters the main menu past the gate, opens the audio list and waits
 * until both rows show. TtaTestBase helpers drive the screen. itemMenu selects a row, sends the
 * delete key and opens the named command. The database is written and read only from started
 * threads that the test joins.
 */
package com.elvator.texttoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.elvator.financial.MultiSelectFragment;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.R;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.enums.AudioOutputFormat;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.ServiceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The tool's start gate, and the list of converted audio behind it: play, rename, share, delete, clear, multi-select. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TtaTestBase.App.class)
public class AudioListTest extends TtaTestBase {
	private final File dir = new File(Environment.getExternalStorageDirectory(), "AudioConversion");
	private MainActivity main;
	private List<String> spoken;

	/** A finished conversion on record, its file on the card. */
	private void converted(String name) throws Exception {
		// dir may not exist yet.
		dir.mkdirs();
		File file = new File(dir, name + ".wav");
		assertTrue(file.createNewFile());
		// playable is given the path so that the empty file can be opened by the player.
		playable(file.getPath());
		TextToAudioEntity entity = new TextToAudioEntity();
		entity.content = name;
		entity.audioPath = file.getPath();
		entity.audioOutputFormat = AudioOutputFormat.WAV;
		entity.status = TextToAudioStatus.SUCCESS;
		// The thread is joined, so the row exists before the activity loads its list.
		Thread insert = new Thread(() -> TextToAudioRepository.getInstance().getDao().insert(entity));
		insert.start();
		insert.join();
	}

	@Before
	public void audioList() throws Exception {
		// each test has its own card folder; FileProvider keeps the roots it saw first
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		converted("older");
		converted("newer");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The collected speech is later searched by the clear test.
		spoken = listen(main);
		// behind the evaluation gate: the main menu, as the tool shows it once the gate lets it on
		main.enter(ReflectionHelpers.<CommonListFragment>getField(main, "mainFragment"));
		open(main, "Audio list");
		// The list fills after the screen opens, so the test waits for both rows.
		waitFor(() -> main.getListItems().size() == 2);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < main.getListItems().size(); i++) {
			titles.add(title(main.getListItems().get(i)));
		}
		return titles;
	}

	private void itemMenu(String item, String command) {
		select(main, item);
		deleteKey(main);
		open(main, command);
	}

	@Test
	public void theToolClosesWhenTheSpeechServiceAnswersItIsAnEvaluationVersion() {
		MainActivity gated = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceConnection connection = ReflectionHelpers.getField(gated, "mConnection");
		connection.onServiceConnected(null, new SpeechServiceStandIn());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		assertTrue(gated.isFinishing());
	}

	@Test
	public void newestFirstPlaysAndPauses() {
		// Newest first, although older was inserted first.
		assertEquals("[newer, older]", titles().toString());
		open(main, "older");
		MediaPlayer player = ReflectionHelpers.getField(main, "mediaPlayer");
		ShadowLooper.idleMainLooper();
		// The first open of a row starts playback; opening the same row again pauses it.
		assertTrue(player.isPlaying());
		open(main, "older");
		assertFalse(player.isPlaying());
	}

	@Test
	public void renamedSharedAndDeleted() throws Exception {
		itemMenu("older", "Rename");
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("talk");
		// The rename produces this path, so it is made playable before confirming.
		playable(new File(dir, "talk.wav").getPath());
		dialog.findViewById(R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(dir, "talk.wav").exists());
		assertFalse(new File(dir, "older.wav").exists());

		// Going back and reopening reloads the list, which then shows the new title.
		main.back();
		open(main, "Audio list");
		waitFor(() -> titles().contains("talk"));
		itemMenu("talk", "Share");
		// Share starts a chooser whose EXTRA_INTENT holds the send intent.
		Intent send = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is built from the provider authority, the root named external and the path under
		// it. This is why audioList clears FileProvider's cached roots for each test's folder.
		assertEquals("content://com.elvator.toolbox.kc.fileprovider/external/AudioConversion/talk.wav", uri.toString());

		// The item's menu is still current after sharing, so Delete is opened from it, and
		// answer(true) confirms.
		open(main, "Delete");
		answer(true);
		assertEquals("[newer]", titles().toString());
		assertFalse(new File(dir, "talk.wav").exists());
	}

	@Test
	public void clearAllDeletesEveryFileAndRecord() throws Exception {
		itemMenu("newer", "Clear");
		answer(true);
		// Clearing removes files after the confirmation, so the test waits for an empty folder
		// before querying the completed rows.
		waitFor(() -> dir.list().length == 0);
		List<List<TextToAudioEntity>> rows = new ArrayList<List<TextToAudioEntity>>();
		Thread query = new Thread(() -> rows.add(TextToAudioRepository.getInstance().getDao().getCompletedList()));
		query.start();
		query.join();
		assertTrue(rows.get(0).isEmpty());
		// The spoken list is printed if the confirmation is missing.
		assertTrue(spoken.toString(), spoken.toString().contains("Cleared successfully"));
	}

	@Test
	public void selectedFilesAreSharedAndDeleted() throws Exception {
		((MultiSelectFragment) main.getCurrentFragment()).toggleMultipleSelectEnable();
		open(main, "older");
		open(main, "newer");
		deleteKey(main);
		open(main, "Share selected");
		Intent send = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// One stream per selected file, so two.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		open(main, "Delete selected");
		answer(true);
		// Confirmed deletion removes both files.
		waitFor(() -> dir.list().length == 0);
	}
}
