/*
 * Runs the file route into conversion. The launcher's main menu starts a file explorer for a
 * result, the picked names come back as that result, and the main menu then starts the conversion
 * screen with a path or paths extra. Setup writes a one-line .txt and a one-paragraph .docx into a
 * docs folder on the first storage path. It also stores a last-used voice and WAV format. convert
 * answers one utterance per task through speakNext and collects the text it was asked to speak, so
 * the tests can compare spoken lines, file names and output folders.
 */
package com.elvator.texttoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.elvator.support.ui.CommonListFragment;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.enums.TextToAudioStatus;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ime.storage.info.ImeInfoProvider;

/** Text files picked in the file explorer are converted: a .txt, a .docx, and several at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TtaTestBase.App.class)
public class FileConvertTest extends TtaTestBase {
	/**
	 * The main menu built in setup; pick starts every explorer from it and delivers each result
	 * back to it.
	 */
	private MainActivity main;

	@Before
	public void files() throws Exception {
		// the mounted storage card
		File appDir = app.getExternalFilesDir(null);
		// Robolectric reports the storage holding this folder as mounted.
		ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
		// The docs folder under the first storage path; pick reaches the same folder through the
		// Memory card 1 and docs rows.
		File dir = new File(ImeInfoProvider.getStoragePaths(app, false)[0], "docs");
		dir.mkdirs();
		Files.write(new File(dir, "note.txt").toPath(), "A note to read.\n".getBytes(StandardCharsets.UTF_8));
		// try-with-resources closes both the document and the stream after the single paragraph is
		// written.
		try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(new File(dir, "letter.docx"))) {
			doc.createParagraph().createRun().setText("Dear reader.");
			doc.write(out);
		}
		// A stored voice and WAV format let convert press Start without visiting the voice or
		// format pages.
		app.getSharedPreferences("TextToAudio", 0).edit().putString("last_invoice", "3;org.example.tts:[s4][v10][t5];;;;-;")
				.putString("last_outformt", "WAV").commit();
		// behind the evaluation gate: the main menu, as the tool shows it once the gate lets it on
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.enter(ReflectionHelpers.<CommonListFragment>getField(main, "mainFragment"));
	}

	/** Picks in the explorer the main menu opens; gives the intent the main menu then starts. */
	private Intent pick(String... names) {
		// Opening this row starts the explorer for a result; the shadow keeps that request so its
		// intent can build the explorer and be answered.
		open(main, "Choose a file to convert");
		ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
		TextToAudioFileExplorer explorer = Robolectric.buildActivity(TextToAudioFileExplorer.class, request.intent).setup().get();
		open(explorer, "Memory card 1");
		open(explorer, "docs");
		// With one name, opening a file row is enough to pick it.
		if (names.length == 1) {
			open(explorer, names[0]);
		} else {
			stroke(explorer, 100, 100, 2000); // long press: multi-select
			for (String name : names) {
				open(explorer, name);
			}
			stroke(explorer, 20, 300, 200); // right fling: done
		}
		// Picking must finish the explorer, or there is no result to pass on.
		assertTrue(explorer.isFinishing());
		// Delivers the explorer's result intent back to the main menu as RESULT_OK, and the main
		// menu then starts the conversion screen.
		Shadows.shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(explorer).getResultIntent());
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	/** Converts as the started screen does, the engine speaking each line; gives the lines spoken. */
	private List<TextToAudioEntity> convert(Intent intent, List<String> spoken) throws Exception {
		// The intent from pick already carries the picked files, so no text, format or voice is
		// set here.
		TextToAudioActivity activity = Robolectric.buildActivity(TextToAudioActivity.class, intent).setup().get();
		open(activity, "Start");
		// Waits for the task manager itself, since connectSpeech reads its connection field.
		waitFor(() -> ReflectionHelpers.getField(activity, "taskManager") != null);
		connectSpeech(activity);
		List<TextToAudioEntity> tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "taskManager"), "items");
		// Each picked file here holds one line, so one answer per task completes them all.
		// speakNext clears the engine's last request, so each call waits for a new one.
		for (int i = 0; i < tasks.size(); i++) {
			spoken.add(speakNext(500).trim());
		}
		// Only the last task is awaited.
		waitFor(() -> tasks.get(tasks.size() - 1).status == TextToAudioStatus.SUCCESS);
		return tasks;
	}

	@Test
	public void aPickedTxtFileIsConverted() throws Exception {
		Intent start = pick("note.txt");
		List<String> spoken = new java.util.ArrayList<>();
		TextToAudioEntity task = convert(start, spoken).get(0);

		assertEquals(Arrays.asList("A note to read."), spoken);
		// The audio file takes the name of the text file it came from.
		assertTrue(new File(task.audioPath).getName().startsWith("note"));
		// speakNext(500) gives 16 × 500 × 2 = 16000 PCM bytes, so a file over 16000 bytes holds
		// that tone plus a header.
		assertTrue(new File(task.audioPath).length() > 16000);
	}

	@Test
	public void aLittleEndianUtf16FileIsReadLineByLine() throws Exception {
		File dir = new File(ImeInfoProvider.getStoragePaths(app, false)[0], "docs");
		// The byte order mark U+FEFF is encoded first, as FF FE, before the two lines.
		Files.write(new File(dir, "wide.txt").toPath(), "\uFEFFOne line.\nTwo lines.\n".getBytes(StandardCharsets.UTF_16LE));
		TextToAudioActivity activity = Robolectric.buildActivity(TextToAudioActivity.class, pick("wide.txt")).setup().get();
		open(activity, "Start");
		waitFor(() -> ReflectionHelpers.getField(activity, "taskManager") != null);
		connectSpeech(activity);

		assertEquals("One line.", speakNext(500).trim());
		assertEquals("Two lines.", speakNext(500).trim()); // read in the byte order of the first line's mark
		// The conversion must also end, not only ask for both lines.
		waitFor(ReflectionHelpers.<TextToAudioTask>getField(activity, "taskManager")::isFinished);
	}

	@Test
	public void aPickedDocxFileIsConvertedThroughATemporaryTextFile() throws Exception {
		Intent start = pick("letter.docx");
		// The path extra already names letter.txt, so the .docx has been turned into text before
		// the conversion screen starts.
		String txt = start.getStringExtra("path");
		assertTrue(txt.endsWith("letter.txt"));
		List<String> spoken = new java.util.ArrayList<>();
		TextToAudioEntity task = convert(start, spoken).get(0);

		assertEquals(Arrays.asList("Dear reader."), spoken);
		assertTrue(new File(task.audioPath).length() > 16000);
		// That text file is gone once the conversion ends.
		assertFalse(new File(txt).exists());
	}

	@Test
	public void severalPickedFilesAreConvertedIntoOneFolder() throws Exception {
		Intent start = pick("letter.docx", "note.txt");
		// Two picks arrive as a paths array rather than a single path.
		assertEquals(2, start.getStringArrayExtra("paths").length);
		List<String> spoken = new java.util.ArrayList<>();
		List<TextToAudioEntity> tasks = convert(start, spoken);

		// Lines are spoken in the order the files were picked.
		assertEquals(Arrays.asList("Dear reader.", "A note to read."), spoken);
		File folder = new File(tasks.get(0).audioPath).getParentFile();
		assertEquals(folder, new File(tasks.get(1).audioPath).getParentFile());
		// Exactly two entries: the two audio files and nothing else in that folder.
		assertEquals(2, folder.list().length);
	}
}
