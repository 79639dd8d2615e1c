/*
 * Records through RecordWindows and RecordService with a fake microphone and checks what ends up
 * on storage. Microphone feeds a 440 Hz sine as 16-bit little-endian mono PCM to the shadowed
 * AudioRecord. speakInto waits until the encoder thread's bytesWritten, read by reflection, has
 * taken all of it. Keys drive the window, and confirm answers the window's confirmation activity,
 * then waits for the media scanner start that names the saved file. Finished MP3s are decoded with
 * JLayer to count samples and measure loudness. AMR recordings go through the shadowed
 * MediaRecorder, and continued recordings append to an existing file, with their marks offset by
 * that file's length.
 */
package com.elvator.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import com.elvator.common.Config;
import com.elvator.recorder.bean.Mark;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	static final int RATE = 44100; // the default sample rate, mono

	/** The microphone: hands out the PCM the test puts in, and nothing else. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * pending is the current utterance and at is how much of it has been handed out; both are
		 * used only under the object's lock, since the recording thread reads while the test
		 * thread calls say.
		 */
		private byte[] pending = new byte[0];
		private int at;
		/**
		 * Every read call counts, even one that returns nothing, so toggle can tell that the
		 * recording loop is running; the field is volatile because the test thread polls it
		 * without the lock.
		 */
		volatile int reads;

		synchronized void say(double seconds) {
			// seconds * RATE samples at two bytes each: 0.5 s gives 22050 samples, or 44100 bytes,
			// and each sample is stored low byte first.
			byte[] pcm = new byte[(int) (seconds * RATE) * 2];
			for (int i = 0; i < pcm.length / 2; i++) {
				// An amplitude of 8000 keeps the sine well inside 16 bits; its mean absolute
				// value, about 5093, is what the loudness check later compares with 4000.
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
			}
			// A new utterance replaces whatever of the old one was not yet read.
			pending = pcm;
			at = 0;
		}

		@Override
		public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			reads++;
			// Once pending is used up, reads return 0 even when blocking is requested, so no bytes
			// reach the encoder between utterances.
			int n = Math.min(size, pending.length - at);
			System.arraycopy(pending, at, data, offset, n);
			at += n;
			return n;
		}
	}

	private final RecorderHost host = new RecorderHost();
	private final Microphone mic = new Microphone();
	private ActivityController<RecordWindows> window;
	private ServiceController<RecordService> service;

	@Before
	public void openWindow() {
		// The microphone source and the speech connection are set before the window starts, so the
		// service's first recording already uses them.
		ShadowAudioRecord.setSource(mic);
		host.connectSpeech();
		window = Robolectric.buildActivity(RecordWindows.class).setup();
		// the system starts the service the window asked for
		service = Robolectric.buildService(RecordService.class, host.startedService(RecordService.class)).create().startCommand(0, 1);
	}

	@After
	public void close() {
		// The window is destroyed before the service, then the shared microphone source is cleared
		// so the next test does not inherit it.
		window.destroy();
		service.destroy();
		ShadowAudioRecord.clearSource();
		host.close();
	}

	private void press(int keyCode) {
		window.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		window.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the window; the prompt is spoken and its tone played before the microphone opens. */
	private void toggle() throws InterruptedException {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// 1.1 s covers the one-second prompt tone that RecorderHost gives every sound. Together
		// with the idle at the end, each toggle lets 2.1 s pass.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		int reads = mic.reads;
		// If the tap paused rather than started, the state is not 1 and the loop is skipped;
		// otherwise three further reads show the microphone is being polled.
		while (service.get().getState() == 1 && mic.reads < reads + 3) {
			Thread.sleep(5);
		}
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the 2 s guard between taps
	}

	private void speakInto(double seconds) throws InterruptedException {
		// The target is counted from what the encoder had already taken, so earlier speech does
		// not count; one second adds 88200 bytes.
		long before = encoded();
		mic.say(seconds);
		RecorderHost.until(() -> encoded() >= before + (int) (seconds * RATE) * 2); // the encoder takes what was heard
	}

	/** The PCM bytes the MP3 encoder has taken so far. */
	private long encoded() {
		// The count is reached through the service's recordHandler, then its encoderThread, then
		// the bytesWritten field, all by reflection.
		Object handler = ReflectionHelpers.getField(service.get(), "recordHandler");
		return ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "encoderThread"), "bytesWritten");
	}

	/** Answers the window's confirmation with OK and waits until the file is handed to the media scanner. */
	private String confirm() throws InterruptedException {
		Intent dialog = shadowOf(window.get()).getNextStartedActivity();
		// RESULT_OK goes back to the activity the window started. Each of up to 500 rounds then
		// drains the started services looking for a MediaFileScanner start that carries a path,
		// waiting 10 ms between rounds.
		shadowOf(window.get()).receiveResult(dialog, Activity.RESULT_OK, null);
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Intent scan = host.startedService(MediaFileScanner.class);
			if (scan != null && scan.hasExtra("path")) {
				return scan.getStringExtra("path");
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no file was scanned");
	}

	/** Decodes an MP3 file; gives the number of samples and their mean loudness. */
	static int[] decode(File file) throws Exception {
		Bitstream stream = new Bitstream(new FileInputStream(file));
		Decoder decoder = new Decoder();
		int samples = 0;
		long loudness = 0;
		// closeFrame runs after each decoded frame, and reading stops when readFrame returns null.
		for (Header frame; (frame = stream.readFrame()) != null; stream.closeFrame()) {
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(frame, stream);
			for (int i = 0; i < out.getBufferLength(); i++) {
				loudness += Math.abs(out.getBuffer()[i]);
			}
			samples += out.getBufferLength();
		}
		stream.close();
		// Loudness is the mean absolute sample value; max(1, samples) keeps an empty file from
		// dividing by zero, so it gives {0, 0}.
		return new int[] {samples, (int) (loudness / Math.max(1, samples))};
	}

	@Test
	public void recordsWithPauseAndResumeIntoAnMp3ThatDecodes() throws Exception {
		TextView status = window.get().findViewById(R.id.textviewrecording);
		toggle();
		// In these tests, state 1 means recording, 2 means paused and 0 means stopped.
		assertEquals(1, service.get().getState());
		speakInto(1);

		toggle(); // pause: the clock stops
		assertEquals(2, service.get().getState());
		assertEquals(window.get().getString(R.string.pause_recording), status.getText().toString());
		int time = service.get().getElapsedTime();
		// Three seconds pass while paused and the elapsed time must not move.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(time, service.get().getElapsedTime());

		toggle(); // resume
		assertEquals(1, service.get().getState());
		speakInto(1);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(service.get().getElapsedTime() > time);

		press(KeyEvent.KEYCODE_DPAD_RIGHT); // finish, keeping the file
		String path = confirm();
		// With no name given, the file is saved under the unnamed string plus .mp3, and the
		// scanner receives its absolute path.
		File mp3 = new File(host.saveDir(), window.get().getString(R.string.unnamed) + ".mp3");
		assertEquals(mp3.getAbsolutePath(), path);
		assertEquals(0, service.get().getState());

		// Two seconds were spoken, so at least 88200 samples are expected; staying under 2.1 s
		// allows up to 4410 extra samples of frame padding.
		int[] decoded = decode(mp3);
		// both seconds are there, the last frames too; the sine's mean loudness is 8000 * 2 / pi
		assertTrue("samples " + decoded[0], decoded[0] >= 2 * RATE && decoded[0] < 2.1 * RATE);
		assertTrue("loudness " + decoded[1], decoded[1] > 4000);
		// The end-of-recording string is formatted with an empty argument, so only its fixed text
		// has to appear in the last speech.
		assertTrue(host.spoken.toString(), host.spoken.get(host.spoken.size() - 1).contains(
				window.get().getString(R.string.end_recording_w, "")));
	}

	@Test
	public void aMarkIsStoredWhereItWasTaken() throws Exception {
		toggle();
		speakInto(1);
		press(KeyEvent.KEYCODE_STAR);
		press(KeyEvent.KEYCODE_STAR); // a double star marks
		// After the double star, the start the window sent is delivered to the service by hand
		// with start id 2, as the system would.
		service.get().onStartCommand(host.startedService(RecordService.class), 0, 2);
		speakInto(0.5);

		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		File mp3 = new File(confirm());

		RecordDbHelper db = new RecordDbHelper(host.app, mp3);
		List<Mark> marks = db.getMarks();
		db.close();
		assertEquals(1, marks.size());
		// One second was spoken before the mark, so its position must lie within 100 ms of 1000.
		assertTrue("at " + marks.get(0).getPos(), Math.abs(marks.get(0).getPos() - 1000) < 100);
	}

	@Test
	public void aMarkInAContinuedRecordingLandsAfterTheFirstPart() throws Exception {
		// talk.mp3 is a 1000-byte file that the extractor reports as one second long; the window
		// reopens in ContinueR mode with RecordTime 1000.
		File mp3 = new File(host.saveDir(), "talk.mp3");
		host.saveDir().mkdirs();
		Files.write(mp3.toPath(), new byte[1000]);
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", RATE, 1);
		format.setLong(MediaFormat.KEY_DURATION, 1000000L); // a second, in microseconds
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getAbsolutePath()), format, new byte[1]);
		window.destroy(); // the recording list's "continue recording" opens the window
		window = Robolectric.buildActivity(RecordWindows.class, new Intent().setType("ContinueR")
				.putExtra("originalpath", mp3.getPath()).putExtra("RecordTime", 1000L)).setup();
		// The reopened window's start request goes to the already created service with start id 2.
		service.withIntent(host.startedService(RecordService.class)).startCommand(0, 2);

		toggle();
		speakInto(0.5);
		press(KeyEvent.KEYCODE_STAR);
		press(KeyEvent.KEYCODE_STAR); // a mark half a second into the added part
		service.get().onStartCommand(host.startedService(RecordService.class), 0, 3);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		confirm();

		RecordDbHelper db = new RecordDbHelper(host.app, mp3);
		// The mark half a second into the added part is stored after the original's 1000 ms,
		// giving 1500.
		assertEquals(1000 + 500, db.getMarks().get(0).getPos());
		db.close();
	}

	@Test
	public void abandoningDeletesTheRecording() throws Exception {
		toggle();
		speakInto(0.5);

		press(KeyEvent.KEYCODE_DPAD_DOWN); // abandon
		confirm();

		assertEquals(0, service.get().getState());
		// After abandoning, nothing is left at the default file path and the window is back at its
		// start prompt.
		assertFalse(new File(RecorderConfig.getDefaultFilePath(host.app)).exists());
		assertEquals(window.get().getString(R.string.tap_screen_to_start),
				((TextView) window.get().findViewById(R.id.textviewrecording)).getText().toString());
	}

	@Test
	public void withThePromptOffAnAmrFileIsRecordedAtOnceByMediaRecorder() throws Exception {
		Config.getInstance().putIfChanged("defaultform", "amr");
		Config.getInstance().putIfChanged("start_stop_with_prompt", false);
		// The settings change comes first, then the service gets a fresh start command.
		service.withIntent(new Intent(host.app, RecordService.class)).startCommand(0, 2); // as the window asks

		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, service.get().getState());
		// platformRecorder is reached through recordHandler by reflection; its shadow shows the
		// source, format and encoder that were set.
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "recordHandler"), "platformRecorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
		assertEquals(0, mic.reads); // no PCM goes to the MP3 encoder

		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		// The saved path is the unnamed string plus .amr, the same path MediaRecorder wrote to,
		// and the recorder is released once stopped.
		assertEquals(new File(host.saveDir(), window.get().getString(R.string.unnamed) + ".amr").getAbsolutePath(), confirm());
		assertEquals(shadow.getOutputPath(), new File(host.saveDir(), window.get().getString(R.string.unnamed) + ".amr").getAbsolutePath());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
	}

	/** The added part MediaRecorder writes: an amr header and these frames. */
	private File recordAmr(byte... frames) throws Exception {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "recordHandler"), "platformRecorder");
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadowOf(recorder).getOutputFormat());
		// The shadowed recorder only records the output path it was given, so the test writes the
		// header and frames to that path itself.
		File part = new File(shadowOf(recorder).getOutputPath());
		FileOutputStream out = new FileOutputStream(part);
		out.write(AMR_HEADER);
		out.write(frames);
		out.close();
		return part;
	}

	/**
	 * Both the original file and each added part begin with these six bytes; only the bytes after
	 * them are expected to be appended.
	 */
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

	@Test
	public void continuingAnAmrFileAppendsOnlyTheKeptPartsFrames() throws Exception {
		Config.getInstance().putIfChanged("start_stop_with_prompt", false);
		File amr = new File(host.saveDir(), "talk.amr");
		FileOutputStream out = new FileOutputStream(amr);
		out.write(AMR_HEADER);
		out.write(new byte[] {1, 2});
		out.close();
		window.destroy(); // the recording list's "continue recording" opens the window
		window = Robolectric.buildActivity(RecordWindows.class, new Intent().setType("ContinueR")
				.putExtra("originalpath", amr.getPath()).putExtra("RecordTime", 1000L)).setup();
		service.withIntent(host.startedService(RecordService.class)).startCommand(0, 2);

		File part = recordAmr((byte) 9);
		// The added part is recorded to its own path, never into the file being continued.
		assertFalse(part.equals(amr));
		press(KeyEvent.KEYCODE_DPAD_DOWN); // abandon: the file stays as it was
		confirm();
		assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2}, Files.readAllBytes(amr.toPath()));
		assertFalse(part.exists());

		// Two seconds of looper time pass before the next tap, keeping it clear of the guard
		// between taps.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		part = recordAmr((byte) 3, (byte) 4);
		press(KeyEvent.KEYCODE_DPAD_RIGHT); // finish: its frames follow the file's own
		confirm();
		// The part's header is dropped, so its frames 3 and 4 follow the original's 1 and 2, and
		// the part file is then removed.
		assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, 4}, Files.readAllBytes(amr.toPath()));
		assertFalse(part.exists());
	}

	@Test
	public void quickRecordingWithoutTheSpeechAppOpensTheRecordingWindowOnce() {
		// With the speech connection dropped, a quick-recording start goes to LaunchHelper instead
		// of being sent back to the service.
		RecordManager.serviceConnection.onServiceDisconnected(null); // no speech app
		service.get().onStartCommand(new Intent("com.elvator.action.quick_recording").setClass(host.app, RecordService.class), 0, 2);

		assertNull(host.startedService(RecordService.class)); // not sent to itself again
		Intent helper = shadowOf(host.app).getNextStartedActivity();
		assertEquals(LaunchHelper.class.getName(), helper.getComponent().getClassName());
		// Building LaunchHelper from that intent opens RecordWindows with startRecord set to true.
		Robolectric.buildActivity(LaunchHelper.class, helper).setup();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(RecordWindows.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("startRecord", false));
	}
}
