/*
 * Tests the toolbox launcher with no network. Each test starts MainActivity, hands it a speech
 * service that records every announcement, drives it with key events, and reads its rows, menu
 * dialogs and started intents. Key presses idle the main looper after each key, so posted work
 * runs in order. The tests choose the default home app to reach two desktop routes: a regular
 * launcher gets a pinned shortcut, while the DmDesktop provider records icons added and removed
 * through its update call. After each test, every launcher started gets a disconnect on its speech
 * connection.
 */
package com.elvator.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.recorder.MenuDialog;
import com.elvator.toolbox.kc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import speak.service.aidl.IResultListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The tools in list order; the D-pad moves the selection through them in this order.
	 */
	private static final List<String> TOOLS = Arrays.asList("Finance", "Notepad", "Recorder", "File manager",
			"Remote control", "Calculator", "Text to audio");

	/** The DM desktop (home app) provider, content://dmdesktop/: its icons by package/class; mode 0 asks, 1 adds, 2 removes. */
	public static class DmDesktop extends ContentProvider {
		/**
		 * Icon labels keyed by package/class.
		 */
		final Map<String, String> icons = new HashMap<String, String>();

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			String key = values.getAsString("packageName") + "/" + values.getAsString("className");
			int mode = values.getAsInteger("mode");
			if (mode == 1) {
				icons.put(key, values.getAsString("label"));
			}
			// Gives 1 when the key holds an icon after the call. Mode 0 only asks; mode 1 has just
			// stored the label, so it gives 1 unless the label is null; mode 2 gives 1 only if a
			// removal happened.
			return (mode == 2 ? icons.remove(key) : icons.get(key)) != null ? 1 : 0;
		}

		/**
		 * Only update carries behaviour; these return true, null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	}

	private final List<String> spoken = new ArrayList<String>();
	/**
	 * Records each text before the normal speak runs.
	 */
	private final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}
	};
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every launcher built, so the After step can disconnect each one.
	 */
	private final List<MainActivity> started = new ArrayList<MainActivity>();

	@Before
	public void offline() {
		// No active network, so the tests run offline.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@After
	public void disconnect() {
		// Each launcher gets the disconnect its connection would get on unbind.
		for (MainActivity launcher : started) {
			((ServiceConnection) ReflectionHelpers.getField(launcher, "serviceConnection")).onServiceDisconnected(null);
		}
	}

	/** Starts the launcher and hands the speech stand-in to its own connection, as a bind would. */
	private MainActivity start() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		started.add(launcher);
		((ServiceConnection) ReflectionHelpers.getField(launcher, "serviceConnection")).onServiceConnected(null, speech);
		// Idling runs whatever the start and the connection left queued on the main looper before
		// the caller looks.
		ShadowLooper.idleMainLooper();
		return launcher;
	}

	private static void press(MainActivity on, int... keyCodes) {
		for (int keyCode : keyCodes) {
			// Down then up for each key, idling after each, so a menu a key opens is showing
			// before the next key arrives.
			on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			ShadowLooper.idleMainLooper();
		}
	}

	/** The texts a row (or any view) shows, joined by ", ". */
	private static String texts(View view) {
		// A TextView gives its text even when empty; empty texts of children are skipped when
		// joining.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		List<String> parts = new ArrayList<String>();
		// Views that are neither a TextView nor a ViewGroup end the loop at once and give the
		// empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				parts.add(text);
			}
		}
		return String.join(", ", parts);
	}

	private static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds each row anew, so rows off screen are read too.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Picks the row of the menu shown last that reads text. */
	private static void choose(String text) {
		// The last dialog must be the MenuDialog; the cast fails on any other.
		MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) menu.findViewById(com.elvator.recorder.R.id.list);
		// Needs the row's joined text exactly, such as Display mode, List for a row with two
		// texts.
		int position = rows(list).indexOf(text);
		if (position < 0) {
			fail(text + " not in " + rows(list));
		}
		// Clicks by position; no row view is passed.
		list.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Makes the app of this package the default home app: a device always has one. */
	private void home(String packageName) {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = packageName;
		home.activityInfo.name = packageName + ".Launcher";
		// Registers this package as an app answering the HOME intent.
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	private String lastSpoken() {
		// The newest announcement; spoken must not be empty.
		return spoken.get(spoken.size() - 1);
	}

	private static String startedClass() {
		// Consumes the next started intent, so successive calls read intents in the order they
		// were started.
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getComponent().getPackageName() + "/" + intent.getComponent().getClassName();
	}

	@Test
	public void listsTheToolsAsAListOrAGridChosenInTheMenuAndRemembered() {
		home("com.android.launcher3");
		MainActivity launcher = start();
		AbsListView list = (AbsListView) launcher.findViewById(R.id.list_layout);
		View grid = launcher.findViewById(R.id.grid_layout);
		assertEquals(TOOLS, rows(list));
		// The list shows first; the grid stays hidden until the display mode changes.
		assertEquals(View.GONE, grid.getVisibility());

		press(launcher, KeyEvent.KEYCODE_DEL); // nothing selected: the menu holds only the display mode
		choose("Display mode, List");
		// The row named the current mode, List, and choosing it switches to Grid.
		assertTrue(lastSpoken().endsWith("Switched to Grid"));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(TOOLS, rows((AbsListView) grid.findViewById(R.id.app_grid)));
		// Two downs and the centre key land on Notepad in the grid, as both the announcement and
		// the started class confirm.
		press(launcher, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(lastSpoken().endsWith("Notepad"));
		assertEquals("com.elvator.toolbox.kc/com.elvator.notepad.Notepad", startedClass());

		// A second launcher starts in grid mode, so the choice outlived the first instance.
		MainActivity again = start();
		assertEquals(View.VISIBLE, again.findViewById(R.id.grid_layout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.list_layout).getVisibility());
	}

	@Test
	public void eachItemOpensItsTool() {
		MainActivity launcher = start();
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < TOOLS.size(); i++) {
			// With nothing selected, the first down selects Finance, so each down and centre key
			// opens the next tool in order.
			press(launcher, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
			opened.add(startedClass());
		}
		String app = "com.elvator.toolbox.kc/com.elvator.";
		// Remote control opens another app's activity; every other tool is a class in this
		// package.
		assertEquals(Arrays.asList(app + "financial.MainActivity", app + "notepad.Notepad",
				app + "recorder.RecorderActivity", app + "filemanager.FileManagerActivity",
				"com.elvator.remotecontroller/com.elvator.remotecontroller.MainActivity",
				app + "calculator.CalculatorSimple", app + "texttoaudio.MainActivity"), opened);
	}

	@Test
	public void sendToDesktopPinsAShortcutThatTheReceiverAnnounces() {
		home("com.android.launcher3");
		MainActivity launcher = start();
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// From no selection the first up goes to the last tool, so three ups reach Remote control
		// before the delete key opens its menu.
		press(launcher, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DEL);
		choose("Send to desktop"); // the remote controller: another app's package and class
		// Two announcements in order: the send, then the confirmation that the shortcut was added.
		assertTrue(spoken.get(spoken.size() - 2).endsWith("Sent to the desktop"));
		assertTrue(lastSpoken().endsWith("Shortcut added to the desktop"));
		// The first pinned shortcut carries the tool's label and the other app's component.
		ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
		assertEquals("Remote control", pinned.getShortLabel());
		assertEquals(new ComponentName("com.elvator.remotecontroller", "com.elvator.remotecontroller.MainActivity"),
				pinned.getIntent().getComponent());
	}

	@Test
	public void onTheDmDesktopTheIconIsAddedThenRemoved() {
		// With this package as home, the menu offers desktop icon entries instead of Send to
		// desktop.
		home("com.elvator.desktop");
		// Registers DmDesktop under the dmdesktop authority so the launcher's update calls reach
		// it.
		DmDesktop desktop = Robolectric.setupContentProvider(DmDesktop.class, "dmdesktop");
		MainActivity launcher = start();
		press(launcher, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DEL); // the calculator

		choose("Add desktop icon");
		// Mode 1 stored the calculator's label under its package/class key.
		assertEquals("Calculator", desktop.icons.get("com.elvator.toolbox.kc/com.elvator.calculator.CalculatorSimple"));
		assertTrue(spoken.get(spoken.size() - 1).endsWith("Added successfully"));
		// The menu closes after the add.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The calculator is still selected, so the delete key opens its menu again, now offering
		// Remove.
		press(launcher, KeyEvent.KEYCODE_DEL);
		choose("Remove desktop icon");
		// Mode 2 removed the only key.
		assertTrue(desktop.icons.isEmpty());
		assertTrue(lastSpoken().endsWith("Removed successfully"));
	}

	@Test
	public void aDelHeldOverASecondOpensNoMenu() {
		MainActivity launcher = start();
		// Down at time 0 and up at 1500 ms: the key was held 1.5 s, past one second.
		launcher.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
		launcher.dispatchKeyEvent(new KeyEvent(0, 1500, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
		ShadowLooper.idleMainLooper();
		// No dialog was ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
