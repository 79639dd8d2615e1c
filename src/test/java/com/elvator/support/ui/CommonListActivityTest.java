package com.elvator.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.MenuItem;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.phoneapp.SpeechServiceStandIn;
import com.elvator.support.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speak.service.aidl.IResultListener;

@RunWith(RobolectricTestRunner.class)
public class CommonListActivityTest {

	/** A list screen whose first level lists A, B, C; B opens a level listing B1, B2. */
	public static class Screen extends KCommonListActivity {
		/**
		 * Callbacks in arrival order: "open X" for each opened row, "menu", "batch delete".
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The first entered page is level 1, which mCurrentLevel reports.
			enter(new Page(this, "A", "B", "C"));
		}
	}

	static class Page extends KCommonListFragment {
		private final String[] names;

		Page(CommonListActivity activity, String... names) {
			super(activity);
			this.names = names;
		}

		@Override
		public void fillListView(List<CommonItem> commonItems) {
			for (int i = 0; i < names.length; i++) {
				// The position doubles as the command id, so A, B and C get 0, 1 and 2.
				commonItems.add(new MenuItem(i, names[i]));
			}
		}

		@Override
		public String getPromptText() {
			return "page";
		}

		@Override
		public void onCmdItemClicked(MenuItem item) {
			((Screen) mActivity).events.add("open " + item.cmdStr);
			if ("B".equals(item.cmdStr)) {
				// Only B goes one level deeper; A and C just record the open.
				mActivity.enter(new Page(mActivity, "B1", "B2"));
			}
		}

		/**
		 * A long centre press ends here; recording it lets tests see that the menu was reached.
		 */
		@Override
		protected void showOpsMenu() {
			((Screen) mActivity).events.add("menu");
		}

		/**
		 * A left-to-right stroke below the rows leads here in the gesture test.
		 */
		@Override
		public void enterBatchDelete() {
			((Screen) mActivity).events.add("batch delete");
		}
	}

	/**
	 * super.fillListView adds a third item at position 0 that selects or clears all. That leaves X
	 * at 1 and Y at 2, the positions the multi-select test uses.
	 */
	static class Pick extends KMultipleSelectFragment {
		Pick(CommonListActivity activity) {
			super(activity);
		}

		@Override
		public void fillListView(List<CommonItem> commonItems) {
			commonItems.add(data("X"));
			commonItems.add(data("Y"));
			super.fillListView(commonItems);
		}

		/**
		 * Left empty, so a long press on this page does nothing.
		 */
		@Override
		public void onLongPress() {
		}
	}

	/**
	 * The item's shown text and spoken text are both the name.
	 */
	static CommonItem data(final String name) {
		return new CommonItem() {
			@Override
			protected String getItem() {
				return name;
			}

			@Override
			protected String getSpeakString() {
				return name;
			}
		};
	}

	private final List<String> spoken = new ArrayList<String>();
	private final SpeechServiceStandIn speech = new SpeechServiceStandIn() {
		@Override
		public void speak(String text, int priority, int mode, IResultListener listener) {
			spoken.add(text);
			super.speak(text, priority, mode, listener);
		}
	};
	private Screen screen;

	@Before
	public void start() {
		CursorGestureConfig.getInstance().setToastEnabled(false);
		// A device always reports an installed package's signatures; this one has none.
		Context app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.mConnection.onServiceConnected(null, speech);
		ShadowLooper.idleMainLooper();
		// Start-up speech is dropped so that lastSpoken sees only what each test causes.
		spoken.clear();
	}

	@After
	public void stop() {
		screen.mConnection.onServiceDisconnected(null);
		// the next screen decides toast mode afresh
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);
	}

	private void key(int action, int keyCode) {
		// Sent through the activity, so its own key handling runs before the list's.
		screen.dispatchKeyEvent(new KeyEvent(action, keyCode));
		ShadowLooper.idleMainLooper();
	}

	private void press(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
	}

	private String lastSpoken() {
		// Throws if nothing has been spoken yet.
		return spoken.get(spoken.size() - 1);
	}

	private CommonGestureListView list() {
		return screen.getListView();
	}

	/** A finger put down at (x1, y1), moved to (x2, y2) and lifted within 200 ms; list coordinates. */
	private void stroke(float x1, float y1, float x2, float y2) {
		// All three events share down time t: the move reaches the midpoint at t+100 and the lift
		// comes at t+200.
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x1, y1);
		touch(t, t + 100, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(t, t + 200, MotionEvent.ACTION_UP, x2, y2);
		ShadowLooper.idleMainLooper();
	}

	/** Raw coordinates on screen, as the list's gesture handler reads them. */
	private void touch(long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		list().getLocationOnScreen(at);
		// The event is built at screen coordinates, then shifted back. Raw values therefore stay
		// on screen and local ones in the list; with the list at y 50, a y of 10 gives a raw y of
		// 60 and a local y of 10.
		MotionEvent event = MotionEvent.obtain(down, time, action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		list().dispatchTouchEvent(event);
	}

	/** Below the rows, so the touch itself selects nothing. */
	private float belowRows() {
		// The touch lands 40 px under the last row's bottom edge.
		return list().getChildAt(list().getChildCount() - 1).getBottom() + 40;
	}

	@Test
	public void listShowsItsItemsAndSpeaksTheSelectedOneWithItsNumber() {
		speech.setBool("SerialNumberPromptEnabled", true);
		speech.setBool("SerialNumberPromptAtFirst", false);
		// The new settings are handled before any key is pressed.
		ShadowLooper.idleMainLooper();

		assertNull("no App-info page", Shadows.shadowOf(screen).getNextStartedActivity());
		assertEquals(3, list().getChildCount());
		assertEquals("B", ((TextView) list().getChildAt(1).findViewById(R.id.tv_list_item_title)).getText().toString());

		// Nothing is selected at first, so two downs go 0, 1 and land on B, reported as 2 of 3.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);

		assertEquals(1, list().getSelectedPosition());
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n0]B," + screen.getString(R.string.clv_serial_num_report, 2, 3)));
	}

	@Test
	public void itemNotToReportSerialNumIsSpokenWithoutNumber() {
		speech.setBool("SerialNumberPromptEnabled", true);
		ShadowLooper.idleMainLooper();
		// Row 0 is replaced by an item built with the two extra flags; it must be spoken as Q
		// alone despite the serial prompt.
		screen.getListItems().set(0, new MenuItem(0, "Q", true, true));

		press(KeyEvent.KEYCODE_DPAD_DOWN);

		assertTrue(lastSpoken(), lastSpoken().endsWith("Q"));
	}

	@Test
	public void inToastModeTheSelectedItemIsShownAsToast() {
		CursorGestureConfig.getInstance().setToastEnabled(true);
		CommonGestureListView view = new CommonGestureListView(screen);
		// A separate view with toast mode on: selecting position 1 shows its text, B, as a toast.
		view.setItemsData(Arrays.asList(new MenuItem(0, "A"), new MenuItem(1, "B")));

		view.setSelectedPosition(1, true, true);

		assertEquals("B", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheSpeechAppAPlainTouchScreenTurnsToastModeOn() {
		// The singleton is cleared and no speech service is connected, so the new screen must
		// choose toast mode itself.
		ReflectionHelpers.setStaticField(CursorGestureConfig.class, "instance", null);

		Robolectric.buildActivity(TouchFormActivity.class).setup();

		assertTrue(CursorGestureConfig.isToastEnabled());
	}

	@Test
	public void keysMoveWrapOpenGoBackAndLongCentreOpensMenu() {
		// Up from no selection wraps to the last row, 2; down from 2 wraps to 0, then moves to 1.
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, list().getSelectedPosition());
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, list().getSelectedPosition());

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// Holding centre for 1.5 s before release counts as a long press: only "menu" is recorded
		// and the level stays 1.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Arrays.asList("menu"), screen.events);
		assertEquals(1, screen.mCurrentLevel);

		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Arrays.asList("menu", "open B"), screen.events);
		assertEquals(2, screen.mCurrentLevel);
		assertEquals("B1", ((MenuItem) screen.getListItems().get(0)).cmdStr);
		// A newly entered level starts with no selection.
		assertEquals(-1, list().getSelectedPosition());

		// Back returns to level 1 with B selected again and speaks it.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.mCurrentLevel);
		assertEquals(1, list().getSelectedPosition());
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n0]B"));
	}

	@Test
	public void gesturesMoveOpenFlingAndGoBack() {
		float y = belowRows();
		// A 150 px downward stroke below the rows moves the selection from none to 0, so A is
		// spoken.
		stroke(100, y, 100, y + 150);
		assertEquals(0, list().getSelectedPosition());
		assertTrue(lastSpoken(), lastSpoken().endsWith("[n0]A"));

		// a double tap on a row selects it, then opens it
		float row = list().getChildAt(1).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			touch(t, t, MotionEvent.ACTION_DOWN, 100, row);
			touch(t, t + 50, MotionEvent.ACTION_UP, 100, row);
		}
		// Idling 400 ms lets the delayed handling of the two taps select B and then open it.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("open B"), screen.events);
		assertEquals(2, screen.mCurrentLevel);

		// A 230 px stroke to the right records batch delete; the same stroke to the left then goes
		// back to level 1.
		stroke(20, belowRows(), 250, belowRows());
		assertEquals(Arrays.asList("open B", "batch delete"), screen.events);

		stroke(250, belowRows(), 20, belowRows());
		assertEquals(1, screen.mCurrentLevel);
	}

	@Test
	public void multiSelectTogglesItemsSelectsAllAndClearsOnLeaving() {
		screen.enter(new Pick(screen));
		ShadowLooper.idleMainLooper();
		List<CommonItem> items = screen.getListItems();
		CommonItem x = items.get(1);
		// X, Y and the select-all row make three items.
		assertEquals(3, items.size());

		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// Centre on X toggles only X and speaks "selected".
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(x.isSelected());
		assertTrue(lastSpoken().endsWith(screen.getString(R.string.selected)));
		assertFalse(items.get(2).isSelected());

		press(KeyEvent.KEYCODE_DPAD_UP);
		// Centre on row 0 selects every item and says so; a second centre clears them all.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(items.get(2).isSelected());
		assertTrue(lastSpoken().endsWith(screen.getString(R.string.all_selected)));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(x.isSelected());
		assertFalse(items.get(2).isSelected());

		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Back leaves the page, after X was selected again, which clears X and makes it
		// unselectable.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.mCurrentLevel);
		assertFalse(x.isSelected());
		assertFalse(x.isSelectable());
	}
}
