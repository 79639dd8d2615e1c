/*
 * Plays a twelve-second recording with marks at 3000 and 7000 ms through MusicPlayUI and
 * MusicPlayService, steering them only with key events. The setup registers the file with
 * Robolectric's media extractor and media player shadows and stores the marks. open() starts the
 * screen, then hands the speech service to MusicServiceManager's connection, then builds the
 * player service from the start intent the screen sent. tap and hold differ only in how long the
 * key stays down. The tests check the seek bar, the service position and the last spoken texts,
 * and in edit mode also cutting, saving a selected part and saving an edited copy.
 */
package com.elvator.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.recorder.bean.Mark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final RecorderHost host = new RecorderHost();
	private File talk;
	private ActivityController<MusicPlayUI> ui;
	private ServiceController<MusicPlayService> service;

	@Before
	public void twelveSecondRecordingWithTwoMarks() throws Exception {
		host.saveDir().mkdirs();
		talk = new File(host.saveDir(), "talk.mp3");
		new FileOutputStream(talk).close();
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
		format.setLong(MediaFormat.KEY_DURATION, 12000000L); // not 10 s: a SeekBar's own arrow step is 1/20
		// The track is keyed by the same absolute path the screen is given, and its only sample is
		// the six bytes of "frames", which a saved part is later measured against.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(talk.getAbsolutePath()), format, "frames".getBytes());
		// Every source the fake player opens now reports 12000 ms instead of the one second
		// RecorderHost sets, so the seek bar's maximum agrees with the extractor's duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
		RecordDbHelper db = new RecordDbHelper(host.app, talk);
		db.addMark(new Mark("intro", 3000));
		db.addMark(new Mark("outro", 7000));
		db.close();
	}

	@After
	public void close() {
		// The screen is destroyed before the service, and the unbind check runs between the two.
		ui.destroy();
		// the speech app was never bound (its signature check fails here), so nothing is unbound
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
		service.destroy();
		host.close();
	}

	private void open(boolean edit) {
		Intent intent = new Intent(host.app, MusicPlayUI.class).putExtra("music_file_path", talk.getAbsolutePath())
				.putExtra("audio_edit", edit);
		// The speech service is connected only after the screen is set up. The player service is
		// then built from the intent the screen actually sent, so what it receives is exactly what
		// the screen asked for.
		ui = Robolectric.buildActivity(MusicPlayUI.class, intent).setup();
		host.connectSpeech(MusicServiceManager.connection);
		// the system starts the player service the screen asked for
		service = Robolectric.buildService(MusicPlayService.class, host.startedService(MusicPlayService.class)).create().startCommand(0, 1);
		// One second of looper time lets playback begin before any key is sent.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private void key(int action, int keyCode) {
		ui.get().dispatchKeyEvent(new KeyEvent(action, keyCode));
		ShadowLooper.idleMainLooper();
	}

	private void tap(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
		// Idling only 300 ms keeps two taps in a row close enough to count as a double press,
		// which the star and pound steps rely on. Because of this, the action of a lone tap shows
		// only after a longer idle, as in the next-mark test.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	private void hold(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		// The key stays down for 1.5 s of main-looper time, which the screen treats as a hold;
		// selection start and end depend on it.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		key(KeyEvent.ACTION_UP, keyCode);
	}

	private SeekBar seekBar() {
		return ui.get().findViewById(R.id.seekBar1);
	}

	@Test
	public void playsPausesAndJumpsToTheNextMark() {
		open(false);
		assertTrue(service.get().isPlaying());
		// in the foreground with a notification on a channel, as Android 8.0 and later require
		String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
		assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
		assertEquals("talk.mp3", ((TextView) ui.get().findViewById(R.id.musicname)).getText().toString());
		assertEquals(12000, seekBar().getMax());

		tap(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(service.get().isPlaying());
		tap(KeyEvent.KEYCODE_DPAD_DOWN); // next mark, once the key is not tapped again
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// From a pause near the start, the next mark is intro at 3000 ms, so both the bar and the
		// service position land there.
		assertEquals(3000, seekBar().getProgress());
		assertEquals(3000, service.get().getPosition());
		// The text spoken just before the last one must end with the mark's title; the last text
		// serves only as the failure message.
		assertTrue(host.spoken.get(host.spoken.size() - 1), host.spoken.get(host.spoken.size() - 2).endsWith("intro"));
	}

	@Test
	public void leftAndRightMoveHalfASecondAndSayWhere() {
		open(false);
		tap(KeyEvent.KEYCODE_DPAD_CENTER); // pause
		int at = seekBar().getProgress();
		tap(KeyEvent.KEYCODE_DPAD_RIGHT);
		tap(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Each right tap moves 500 ms, so two taps add 1000 and one left tap takes 500 back,
		// leaving the position at `at` + 500.
		assertEquals(at + 1000, seekBar().getProgress());
		assertEquals(at + 1000, service.get().getPosition());
		tap(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(at + 500, service.get().getPosition());
		// The last speech reads `at` + 500 as 1.5 seconds, which means the pause after one second
		// of playback left the bar at 1000 ms.
		assertTrue(host.spoken.toString(), host.spoken.get(host.spoken.size() - 1).endsWith("[n2]0 minutes Zero 1.5 seconds"));
	}

	@Test
	public void aFileWithoutAnAudioTrackOpensWithNoLength() throws Exception {
		// No track is registered for silent.mp3, so the screen opens with a seek bar maximum of 0
		// rather than failing.
		talk = new File(host.saveDir(), "silent.mp3");
		new FileOutputStream(talk).close();
		open(false);
		assertEquals(0, seekBar().getMax());
	}

	/** In edit mode, selects two seconds from where playback is paused; gives the action menu. */
	private MenuDialog selectTwoSeconds() {
		open(true);
		tap(KeyEvent.KEYCODE_DPAD_CENTER); // pause
		hold(KeyEvent.KEYCODE_DPAD_CENTER); // selection start
		// Each of the four right taps adds 500 ms, so the two holds enclose two seconds.
		for (int i = 0; i < 4; i++) {
			tap(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		hold(KeyEvent.KEYCODE_DPAD_CENTER); // selection end: the action menu
		// The action menu is the newest dialog shown.
		return (MenuDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aSelectedPartIsSavedUnderTheGivenName() throws Exception {
		MenuDialog menu = selectTwoSeconds();
		((ListView) menu.findViewById(R.id.list)).performItemClick(null, 2, 0); // save the selection
		RecorderHost.answer("part");

		// The saved part takes the typed name with .mp3 in the save directory, and its expected
		// length is the six bytes of the extractor's single sample.
		File part = new File(host.saveDir(), "part.mp3");
		// Saving happens away from the main thread, so until keeps idling the looper until the
		// file has bytes and the menu has closed.
		RecorderHost.until(() -> part.length() > 0 && !menu.isShowing());
		// (Robolectric's extractor leaves the buffer's position after the sample, so only its length is checked)
		assertEquals("frames".length(), part.length());
	}

	@Test
	public void aMarkAddedAfterADeletedPartLandsThereInTheEditedCopy() throws Exception {
		((ListView) selectTwoSeconds().findViewById(R.id.list)).performItemClick(null, 1, 0); // delete the selection
		// After the two-second delete, one right tap moves on; `at` is the position shown on
		// screen, and the copy must store the mark at that same position.
		tap(KeyEvent.KEYCODE_DPAD_RIGHT);
		int at = seekBar().getProgress();
		tap(KeyEvent.KEYCODE_STAR);
		tap(KeyEvent.KEYCODE_STAR); // a double star marks
		RecorderHost.answer("here");
		tap(KeyEvent.KEYCODE_POUND);
		tap(KeyEvent.KEYCODE_POUND); // a double pound saves an edited copy
		RecorderHost.answer("copy");

		// Saving the copy finishes the screen, so the test waits for that before reading the marks
		// stored under copy.mp3.
		RecorderHost.until(() -> ui.get().isFinishing());
		RecordDbHelper db = new RecordDbHelper(host.app, new File(host.saveDir(), "copy.mp3"));
		assertEquals(at, db.getMarks().get(0).getPos());
		db.close();
	}
}
