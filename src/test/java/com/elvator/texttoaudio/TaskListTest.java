/*
 * Walks one conversion screen through the life of three tasks made from three two-line files. Each
 * synthesis request is answered by hand, so the test decides when each line finishes. Between
 * answers it opens rows to hear progress and to play a finished file. It then abandons the
 * unfinished tasks, converts the finished one again as MP3 and deletes it, checking the files on
 * disk after each step.
 */
package com.elvator.texttoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The task list of a conversion of three files: progress, play, discard unfinished, convert again, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TtaTestBase.App.class)
public class TaskListTest extends TtaTestBase {

	@Test
	public void tasksShowProgressPlayAreDiscardedConvertedAgainAndDeleted() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "books");
		dir.mkdirs();
		String[] paths = new String[3];
		// Each file has two lines, so each task needs two answers from speakNext.
		for (int i = 0; i < 3; i++) {
			File text = new File(dir, "part" + i + ".txt");
			Files.write(text.toPath(), "First line.\nSecond line.\n".getBytes(StandardCharsets.UTF_8));
			paths[i] = text.getPath();
		}
		// the voice and format of the last conversion: the third-party engine, WAV
		app.getSharedPreferences("TextToAudio", 0).edit().putString("last_invoice", "3;org.example.tts:[s4][v10][t5];;;;-;")
				.putString("last_outformt", "WAV").commit();
		Intent intent = new Intent(app, TextToAudioActivity.class).putExtra("paths", paths);
		TextToAudioActivity activity = Robolectric.buildActivity(TextToAudioActivity.class, intent).setup().get();
		// Binds the screen's own speech connection before Start, so spoken records everything the
		// screen announces from here on.
		List<String> spoken = listen(activity);
		open(activity, "Start");
		waitFor(() -> ReflectionHelpers.getField(activity, "taskManager") != null);
		connectSpeech(activity);
		TextToAudioTask taskManager = ReflectionHelpers.getField(activity, "taskManager");
		List<TextToAudioEntity> tasks = ReflectionHelpers.getField(taskManager, "items");

		speakNext(500);
		// Opening part0 between its two lines makes the screen announce its progress.
		open(activity, "part0");
		assertTrue(spoken.toString(), spoken.get(spoken.size() - 1).contains("Converting 0.00%"));
		speakNext(500);
		waitFor(() -> tasks.get(0).status == TextToAudioStatus.SUCCESS);
		// Robolectric cannot decode the file, so its 2 s length is registered before the player
		// opens it.
		playable(tasks.get(0).audioPath);
		open(activity, "part0");
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "player")).isPlaying());

		// part1 is being converted, part2 waits: both are abandoned
		select(activity, "part1");
		deleteKey(activity);
		open(activity, "Abandon all unfinished");
		// Yes on the confirmation dialog.
		answer(true);
		// Answers the synthesis already requested before the abandon, so the conversion can run to
		// its end.
		speakNext(500);
		waitFor(taskManager::isFinished);
		// Only part0 remains in the list.
		assertEquals(1, activity.getListItems().size());
		assertFalse(new File(tasks.get(1).audioPath).exists());
		assertFalse(new File(tasks.get(2).audioPath).exists());

		select(activity, "part0");
		deleteKey(activity);
		open(activity, "Convert again");
		open(activity, "Output format");
		open(activity, "mp3");
		String wav = tasks.get(0).audioPath;
		open(activity, "Start");
		// Two lines again, so two answers.
		speakNext(500);
		speakNext(500);
		waitFor(() -> tasks.get(0).status == TextToAudioStatus.SUCCESS);
		// The WAV is removed once its MP3 replaces it.
		assertFalse(new File(wav).exists());
		assertTrue(tasks.get(0).audioPath.endsWith(".mp3") && new File(tasks.get(0).audioPath).length() > 0);

		select(activity, "part0");
		deleteKey(activity);
		open(activity, "Delete current task");
		answer(true);
		waitFor(() -> !new File(tasks.get(0).audioPath).exists());
		// With its last task deleted, the screen closes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFileWithoutAnAudioTrackHasNoLength() throws Exception {
		File silent = new File(app.getCacheDir(), "silent.wav");
		silent.createNewFile();
		// An empty file has no audio track, and its length comes back as 0 rather than as an
		// error.
		assertEquals(0, AudioUtil.getAudioDurationMs(silent.getPath()));
	}
}
