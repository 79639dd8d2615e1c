package com.elvator.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.SpeakServiceClient;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import speak.service.aidl.IResultListener;

/** Editor screens behind the speech service's signature check, with what they say and a few hands. */
public abstract class EditorTestBase {
	protected final Context app = RuntimeEnvironment.getApplication();
	protected final List<String> spoken = new ArrayList<String>();
	protected final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}

		@Override
		public void speakWithVoice(String voice, String prefix, String text, int priority, IResultListener listener) {
			spoken.add(prefix != null ? prefix + text : text);
			super.speakWithVoice(voice, prefix, text, priority, listener);
		}
	};
	private ServiceConnection connection;

	/** The speech service is bound before the editor starts, as by the screen it is opened from. */
	@Before
	public void setUpEditor() {
		// A device always reports an installed package's signatures; this one has none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CursorGestureConfig.getInstance().setToastEnabled(false); // the speech app is there
		CommonListActivity host = Robolectric.buildActivity(CommonListActivity.class).setup().get();
		// Hands the stand-in to the screen's own connection, as a bind would.
		connection = ReflectionHelpers.getField(host, "mConnection");
		connection.onServiceConnected(null, speech);
		idle();
	}

	@After
	public void dropService() {
		connection.onServiceDisconnected(null);
		// forgets the connection too, so that no later test's speech binds again
		SpeakServiceClient.getInstance().connectRemote(null, null, null);
		// the next screen decides toast mode afresh
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	protected ContentDetailEditor editor(Intent intent) {
		ContentDetailEditor editor = Robolectric.buildActivity(ContentDetailEditor.class, intent).setup().get();
		later(1000);
		return editor;
	}

	protected <T extends CommonListActivity> T list(Class<T> type, Intent intent) {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return screen;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected String said() {
		return String.join("|", spoken);
	}

	protected String clipboard() {
		return String.valueOf(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	protected static void press(android.app.Activity screen, int keyCode) {
		screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	protected static void hold(android.app.Activity screen, int keyCode) {
		long t = SystemClock.uptimeMillis();
		screen.onKeyDown(keyCode, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
		later(2000);
		screen.onKeyUp(keyCode, new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		idle();
	}

	/** The menu dialog that shows, and a tap on its row with this text. */
	protected static TouchListDialog menu() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof TouchListDialog && shown.get(i).isShowing()) {
				return (TouchListDialog) shown.get(i);
			}
		}
		throw new AssertionError("no menu shows");
	}

	protected static void choose(TouchListDialog dialog, String text) {
		List<CommonItem> items = ReflectionHelpers.getField(dialog, "items");
		for (int i = 0; i < items.size(); i++) {
			if (text.equals(String.valueOf(items.get(i).getCommonTitle()))) {
				dialog.onItemClick(null, null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not in the menu");
	}

	protected static void choose(TouchListDialog dialog, int stringId) {
		choose(dialog, dialog.getContext().getString(stringId));
	}

	protected static TouchListDialog.ListPage page(TouchListDialog dialog) {
		return ReflectionHelpers.getField(dialog, "currentPage");
	}

	/** Taps the row that shows this text on a list screen. */
	protected static void tap(CommonListActivity screen, String text) {
		List<CommonItem> items = screen.getListItems();
		for (int i = 0; i < items.size(); i++) {
			if (text.equals(String.valueOf(items.get(i).getCommonTitle()))) {
				screen.getCurrentFragment().onItemClick(null, null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not on the screen");
	}

	/** Types text into the input dialog that shows and confirms it. */
	protected static void type(String text) {
		FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
		answer(true);
	}

	/** Answers the dialog that shows: OK (or Yes) when ok, else Cancel. */
	protected static void answer(boolean ok) {
		FullScreenDialog dialog = (FullScreenDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(ok ? com.elvator.support.R.id.btn_right : com.elvator.support.R.id.btn_left).performClick();
		idle();
	}
}
