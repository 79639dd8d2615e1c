/*
 * Shows launch items in a grid and drives a single focus index from touch gestures and D-pad keys
 * instead of normal grid selection. Every focus change goes through setFocusPosition, which
 * updates the adapter, vibrates, plays a tone, speaks the item name, scrolls it into view and
 * highlights its cell. Activation and long press go to the ItemClickListener; if none is set,
 * activation launches the item directly. Pin requests go to the ItemActionListener. The grid gets
 * touches only when the gesture handler forwards them for two-finger scrolling.
 */
package com.elvator.toolbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.SpeechCallback;
import com.elvator.common.Util2;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonListView;
import com.elvator.toolbox.LauncherIconAdapter;
import com.elvator.toolbox.kc.R;
import com.elvator.toolbox.launcher.LaunchItem;

import input.key.tap.KeyTapDetector;

import java.util.List;

public class SubLaunchView extends LinearLayout implements KeyTapDetector.OnKeyTapListener {

	/**
	 * Receives raw key events through handleKeyDown and handleKeyLongPress, and reports taps and
	 * long presses back to this view, its registered listener.
	 */
	private KeyTapDetector keyHandler = new KeyTapDetector();
	
	private GridView gridView;
	private LauncherIconAdapter adapter;
	private ItemClickListener itemListener;
	private ItemActionListener actionListener;
	private GestureHandler gestureHandler;

	private Activity activity;
	/**
	 * Adapter position of the focused item, not a child index; -1 means nothing is focused yet.
	 */
	private int focusIndex = -1;
	/**
	 * While true, selecting the already-focused position still re-announces it; cleared on every
	 * focus change and set again by gesture action 27.
	 */
	private boolean firstFocus = true;
	/**
	 * Id of the last utterance spoken with a hint; tipPending is cleared only when the result for
	 * this id arrives.
	 */
	private int tipId = -1;
	private boolean tipPending;
	
	private final SpeechCallback tipListener = new SpeechCallback() {
		@Override
		public void onSpeakResult(int speakId, int status) {
			// Comparing ids keeps results for older utterances from clearing the pending flag.
			if (tipId == speakId)
				tipPending = false;
		}
	};

	/**
	 * Inflates nothing and leaves gridView and adapter null; only the AttributeSet constructor
	 * builds the grid that the other methods use.
	 */
	public SubLaunchView(Context context) {
		super(context);
	}

	public void setLongPressable(boolean b) {
	}

	/**
	 * Returns null while nothing is focused, or if the item list has shrunk below focusIndex since
	 * it was set.
	 */
	public LaunchItem getFocusLauncheItem() {
		if (focusIndex >= 0 && focusIndex < adapter.getCount())
			return adapter.getItem(focusIndex);
		return null;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			longPressFocusedItem();
			break;
		}
		// Returns false in every case, even after acting on the key.
		return false;
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			activateFocusedItem();
			break;
		}
		return false;
	}

	/**
	 * Passes the event to keyHandler as a key-up; it must follow handleKeyDown for the same key so
	 * the detector sees both halves.
	 */
	public void handleKeyLongPress(int keyCode, KeyEvent event) {
		keyHandler.onKeyUp(keyCode, event);
	}

	private void longPressFocusedItem() {
		LaunchItem item = getFocusLauncheItem();
		if (item == null)
			return;
		if (itemListener != null) {
			itemListener.onItemLongPressed(item);
		}
	}

	private void setupGestures(final Context context) {
		gestureHandler = new GestureHandler(context, this) {
			
			// Copy of the last ACTION_DOWN, made with obtain because the framework may reuse the
			// original event after dispatch; it is replayed to the grid only if a second finger
			// appears.
			private MotionEvent downEvent = null;
			private boolean pointerDown = false;
			
			@Override
			protected void onGesture(int actionId, MotionEvent event) {
				// Gestures 1 and 2 only act when enabled in the cursor gesture config
				if (actionId == 1 && !CursorGestureConfig.getInstance().isBackwardGesture(actionId)
						|| actionId == 2 && !CursorGestureConfig.getInstance().isForwardGesture(actionId)) {
					notifyBlocked(context, actionId);
					return;
				}
				super.onGesture(actionId, event);
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A new touch clears pointerDown, so single-finger touches never reach the grid.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pointerDown = false;
					downEvent = MotionEvent.obtain(event);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Forwarding the up only after a two-finger phase ends the grid's scroll
					// cleanly without feeding it stray single-finger taps.
					if (pointerDown) {
						gridView.onTouchEvent(event);
					}
					recycleDownEvent();
				}
				// Trace: one finger down is stored; a second finger replays the stored down and
				// then this event to the grid, so the grid sees a complete sequence; the final up
				// is forwarded because pointerDown is true.
				if (event.getPointerCount() == 2) {
					if (downEvent != null) {
						gridView.onTouchEvent(downEvent);
						recycleDownEvent();
					}
					pointerDown = true;
					gridView.onTouchEvent(event);
				}
				// The base handler still gets every event, so gesture recognition runs even while
				// the grid is scrolling.
				return super.onTouch(v, event);
			}

			private void recycleDownEvent() {
				if (downEvent != null) {
					downEvent.recycle();
					downEvent = null;
				}
			}
		};
		gestureHandler.setLongClickableWithMode(true, 1200);
        // Actions 22 and 25 move focus to the cell under the finger; 25 reacts to move events
        // only.
        gestureHandler.setActionListener(22, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				selectItemAtTouch(event);
			}
		});
        gestureHandler.setActionListener(25, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				if (event.getAction() != MotionEvent.ACTION_MOVE)
					return;
				selectItemAtTouch(event);
			}
		});
        // If the touch hits no cell, or the focused cell after it was announced, selection returns
        // false and the focused item is activated instead.
        gestureHandler.setActionListener(20, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				if (!selectItemAtTouch(event))
					activateFocusedItem();
			}
		});
        gestureHandler.setActionListener(21, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event,
					GestureData.GestureTouch gesture) {
				activateFocusedItem();
			}
		});
        gestureHandler.setActionListener(23, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event,
					GestureData.GestureTouch gesture) {
				longPressFocusedItem();
			}
		});
        gestureHandler.setActionListener(3, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				updatePinned(false);
			}
		});
        gestureHandler.setActionListener(4, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				updatePinned(true);
			}
		});
        // Actions 1 and 2 step focus backward and forward with wrap-around, subject to the config
        // check in onGesture.
        gestureHandler.setActionListener(1, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				moveFocus(false);
			}
		});
        gestureHandler.setActionListener(2, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				moveFocus(true);
			}
		});
        gestureHandler.setActionListener(27, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gesture) {
				firstFocus = true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	public SubLaunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		LayoutInflater mInflater;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.sublaunchlayout, this);
		
		gridView = (GridView) findViewById(R.id.app_grid);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
                    // Pitch rises with scroll position: 0.5 plus the fraction of items above the
                    // first visible one, e.g. first visible 10 of 40 gives 0.75. The float cast
                    // keeps the division from truncating to zero.
                    float horStep = 0.5F + ((float)firstVisibleItem / totalItemCount * 1.0F);
                    SpeakServiceClient.getInstance().playEffectWithPitch(Util2.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, 1.0F, horStep, true);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int newState) {
				// Stored so onScroll plays tones only during an active scroll, not on
				// layout-driven onScroll calls.
				scrollState = newState;

				// Once scrolling stops, move the focus into the visible range
				if(newState == 0
						&& (focusIndex < gridView.getFirstVisiblePosition() || focusIndex > gridView.getLastVisiblePosition()))
					selectPosition(gridView.getFirstVisiblePosition());
			}
		});
		// Starts empty; items arrive through setListeners.
		adapter = new LauncherIconAdapter(activity, true);
		gridView.setAdapter(adapter);
		setupGestures(context);
		
		keyHandler.setListener(this);
	}
	
	/**
	 * Wraps at both ends: with 5 items, forward from 4 gives 5 and becomes 0; backward from -1
	 * gives -2 and becomes 4; forward from -1 gives 0.
	 */
	private void moveFocus(boolean forward) {
		if (adapter.getCount() == 0)
			return;
		int pos = forward ? focusIndex + 1 : focusIndex - 1;
		if (pos < 0)
			pos = adapter.getCount() - 1;
		else if (pos >= adapter.getCount())
			pos = 0;
		selectPosition(pos);
	}

	public void handleKeyDown(int keyCode, KeyEvent event) {
		
		// Every key reaches the tap detector first, so center and enter act through onKeyTap and
		// onKeyLongPress rather than the switch below.
		keyHandler.onKeyDown(keyCode, event);
		if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
		{
			return;
		}

		// Right pins the focused item and down/up move focus; left, center and enter fall through
		// with no action here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			updatePinned(true);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			moveFocus(true);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			moveFocus(false);
			break;
		}
	}

	private boolean selectItemAtTouch(MotionEvent event) {
		return selectItemAt(event, false);
	}

	/**
	 * Hit-tests raw screen coordinates against each visible child's on-screen rectangle; child i
	 * maps to adapter position firstVisible + i, e.g. first visible 8 and third child gives 10.
	 * Returns false when no child is hit or focus did not change; with click set, an unchanged hit
	 * activates the item.
	 */
	private boolean selectItemAt(MotionEvent event, boolean click) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		Rect parentRect = new Rect();
		int[] location = new int[2];
		int selIndex = -1;
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View view = gridView.getChildAt(i);
			view.getLocationOnScreen(location);
			parentRect.left = location[0];
			parentRect.top = location[1];
			parentRect.right = location[0] + view.getWidth();
			parentRect.bottom = location[1] + view.getHeight();
			if (parentRect.contains(x, y)) {
				selIndex = i + gridView.getFirstVisiblePosition();
				break;
			}
		}
		if (selIndex == -1)
			return false;
		boolean changed = setFocusPosition(selIndex, click);
		if (!changed && click) {
			activateFocusedItem();
		}
		return changed;
	}

	private boolean selectPosition(int position) {
		return setFocusPosition(position, false);
	}
	
	/**
	 * With force set, the current position is always refused; otherwise it is refused only after
	 * its first announcement. Returns true when focus was set or re-announced.
	 */
	private boolean setFocusPosition(int position, boolean force) {
		if (force && (position == focusIndex))
			return false;
		if (position == focusIndex && !firstFocus)
			return false;
		focusIndex = position;
		firstFocus = false;
		adapter.setSelectedPosition(focusIndex, false);
		
		CommonUtils.vibrateTick(activity);
		
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		
		LaunchItem focusedItem = getFocusLauncheItem();
		
		// A nonzero hint level appends a usage hint to the name and tracks the utterance through
		// tipListener; otherwise only the name is spoken once.
		if (SpeakServiceClient.getInstance().getRemoteInt("ReportOperateTipLevel", 0) != 0) {
			String sb = focusedItem.getDisplayName() +
				(CommonListView.isSpecialDevice ? activity.getString(R.string.p500_press_ok_to) :
				activity.getString(R.string.p500_double_click));
			tipId = SpeakServiceClient.getInstance().speakIdWithCallback(0, sb.toString(), tipListener);
		} else {
			SpeakServiceClient.getInstance().speakOnce(focusedItem.getDisplayName());
		}
		
		// Scrolls only when the target is off screen, so moves within the visible rows do not jump
		// the grid.
		if (position < gridView.getFirstVisiblePosition()
				|| position > gridView.getLastVisiblePosition())
			gridView.smoothScrollToPosition(position);
		
		// Repaints every visible child so only the cell whose adapter position matches keeps the
		// highlight shape.
		for (int i = 0; i < gridView.getChildCount(); i++) {
			final View view = gridView.getChildAt(i);
			if (view != null) {
				if(gridView.getFirstVisiblePosition() + i == position) {
					view.setBackgroundResource(R.drawable.customshape);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		return true;
	}

	private void activateFocusedItem() {
		final LaunchItem item = getFocusLauncheItem();
		if (item == null)
			return;
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
		if (itemListener != null) {
			itemListener.onItemClicked(item);
		} else {
			// Exceptions from launch are printed rather than thrown, so a failed start does not
			// escape the key or gesture handler.
			try {
				item.launch(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// All touches go to this view's gesture handling
		return true;
	}

	/**
	 * Passes whatever getFocusLauncheItem returns, null included; nothing happens without an
	 * ItemActionListener.
	 */
	private void updatePinned(boolean pinned) {
		LaunchItem item = getFocusLauncheItem();
		if (actionListener != null) {
			if (pinned) {
				actionListener.onItemPinned(item);
			} else {
				actionListener.onItemUnpinned(item);
			}
		}
	}

	/**
	 * Replaces the adapter's items but keeps focusIndex, so an index past the new list makes
	 * getFocusLauncheItem return null.
	 */
	public void setListeners(ItemClickListener itemListener,
			ItemActionListener actionListener, List<LaunchItem> items) {
		this.itemListener = itemListener;
		this.actionListener = actionListener;
		adapter.setItems(items);
	}
}
