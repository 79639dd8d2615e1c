package com.elvator.texttoaudio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Environment;
import android.speech.tts.UtteranceProgressListener;

import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.stubs.NaverTtsServer;
import com.elvator.support.R;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.toolbox.ToolBoxApplication;
import com.elvator.texttoaudio.db.TextToAudioRepository;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import speak.service.aidl.IResultListener;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.content.ServiceConnection;

/** What the text-to-audio tests share: the host's part (storage, permissions, Naver server) and list steps. */
public abstract class TtaTestBase {
	/** The app, started as on a device whose own package carries no trusted key (Robolectric reports none at all). */
	public static class App extends ToolBoxApplication {
		@Override
		public void onCreate() {
			Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
			super.onCreate();
		}
	}

	protected Application app;
	protected NaverTtsServer naver;

	@Before
	public void host() throws Exception {
		app = RuntimeEnvironment.getApplication();
		CursorGestureConfig.getInstance().setToastEnabled(false);
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		naver = new NaverTtsServer(0);
		System.setProperty("elvator.naver.server", naver.getUrl());
		TextToAudioRepository repository = TextToAudioRepository.getInstance();
		Thread clear = new Thread(() -> repository.getDao().clear());
		clear.start();
		clear.join();
	}

	@After
	public void stopHost() throws Exception {
		// a conversion thread posts its summary, then lets its wake lock go: it must not post into the next test
		PowerManager.WakeLock conversion = ShadowPowerManager.getLatestWakeLock();
		if (conversion != null) {
			waitFor(() -> !conversion.isHeld());
			ShadowLooper.idleMainLooper();
		}
		naver.stop();
		System.clearProperty("elvator.naver.server");
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	protected static File outputDir() {
		return new File(Environment.getExternalStorageDirectory(), "AudioConversion");
	}

	/** Selects the row of the current list whose title starts with text. */
	protected static void select(CommonListActivity activity, String text) {
		List<CommonItem> items = activity.getListItems();
		for (int i = 0; i < items.size(); i++) {
			if (title(items.get(i)).startsWith(text)) {
				activity.getListView().setSelectedPosition(i, false, false);
				return;
			}
		}
		fail("no row " + text + " in " + items);
	}

	/** Opens that row, as the centre key on it would. */
	protected static void open(CommonListActivity activity, String text) {
		select(activity, text);
		activity.getListView().refreshSelection();
		ShadowLooper.idleMainLooper();
	}

	/** A short press of the delete key: the menu of the selected row, or out of settings pages. */
	protected static void deleteKey(CommonListActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		ShadowLooper.idleMainLooper();
	}

	/** A finger on the list below its rows, moved from x1 to x2 and lifted after ms. */
	protected static void stroke(CommonListActivity activity, float x1, float x2, long ms) {
		ViewGroup list = activity.getListView();
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		float y = list.getChildAt(list.getChildCount() - 1).getBottom() + 40;
		long t = SystemClock.uptimeMillis();
		touch(list, t, t, MotionEvent.ACTION_DOWN, x1 + at[0], y + at[1]);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		touch(list, t, t + ms, MotionEvent.ACTION_MOVE, (x1 + x2) / 2 + at[0], y + at[1]);
		touch(list, t, t + ms, MotionEvent.ACTION_UP, x2 + at[0], y + at[1]);
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View list, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		event.offsetLocation(-at[0], -at[1]);
		list.dispatchTouchEvent(event);
	}

	/** The speech service bound to the screen, as a bind would hand it over; gives what the screen says. */
	protected static List<String> listen(CommonListActivity activity) {
		List<String> spoken = new ArrayList<String>();
		ServiceConnection connection = ReflectionHelpers.getField(activity, "mConnection");
		connection.onServiceConnected(null, new SpeechServiceStandIn() {
			@Override
			public void speak(String text, int priority, int mode, IResultListener listener) {
				spoken.add(text);
				super.speak(text, priority, mode, listener);
			}
		});
		ShadowLooper.idleMainLooper();
		return spoken;
	}

	/** The media framework knows the audio file (Robolectric has no decoders): 2 s long. */
	protected static void playable(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 16000, 1);
		format.setLong(MediaFormat.KEY_DURATION, 2000000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
	}

	protected static String title(CommonItem item) {
		if (item instanceof MenuItem) {
			return ((MenuItem) item).cmdStr;
		}
		return String.valueOf(item.getCommonTitle());
	}

	/** Answers the dialog on screen: yes or no. */
	protected static void answer(boolean yes) {
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(yes ? R.id.btn_right : R.id.btn_left).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The speech service reaches the conversion as a bind would: through its own connection. */
	protected static void connectSpeech(TextToAudioActivity activity) {
		Object task = ReflectionHelpers.getField(activity, "taskManager");
		ServiceConnection connection = ReflectionHelpers.getField(task, "serviceConnection");
		connection.onServiceConnected(null, new SpeechServiceStandIn());
	}

	/**
	 * The third-party engine installed on the phone: answers the text the conversion asks of it next
	 * with ms of a 440 Hz tone, 16-bit mono at 16 kHz, through the synthesizer's own progress listener.
	 * Gives the text it spoke.
	 */
	protected static String speakNext(int ms) throws Exception {
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile() != null);
		ShadowTextToSpeech engine = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		String id = engine.getLastSynthesizeToFile().getName().replace(".wav", "");
		ReflectionHelpers.setField(engine, "lastSynthesizeToFile", null);
		byte[] pcm = new byte[16 * ms * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		UtteranceProgressListener listener = engine.getUtteranceProgressListener();
		listener.onBeginSynthesis(id, 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
		listener.onAudioAvailable(id, pcm);
		listener.onDone(id);
		return engine.getLastSynthesizeToFileText();
	}

	/** Runs the main looper until done holds (work also goes on in other threads), at most a minute. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}
}
