/*
 * Turns gesture actions and key codes into selection, scrolling and speech on one CommonListView.
 * Each code in createActions maps to an inner listener, and the listeners share three fields.
 * lastTouchTime is stamped on touch-down and position taps so that moves are ignored for the next
 * 300 ms. lastTriggerTime limits refreshSelection to once per second. autoSelectEnabled lets
 * TouchSwitchAction announce the selected item once until the flag is re-armed. Touch positions
 * are compared in screen coordinates through getRawY and getLocationOnScreen.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.Util2;
import com.elvator.common.gesture.GestureData.GestureTouch;
import com.elvator.common.gesture.GestureHandler.ActionListener;

public class CommonListGestureDefiner extends BaseGestureDefiner {

	private long lastTriggerTime = 0L;

	private long lastTouchTime = 0L;

	private boolean autoSelectEnabled = true;

	private CommonListView listView = null;

	public CommonListGestureDefiner(CommonListView view) {
		if (view == null) {
			throw new IllegalArgumentException(
					"A CommonListView is needed for CommonListGestureDefiner constructors.");
		}

		this.listView = view;
	}

	@Override
	protected SparseArray<ActionListener> createActions() {
		SparseArray<ActionListener> actions = new SparseArray<ActionListener>();

		actions.put(20, new TouchMoveAction());
		actions.put(21, new ThrottledSelectAction());
		actions.put(22, new TouchDownAction());
		actions.put(23, new ListStartAction());
		actions.put(24, new ListEndAction());
		actions.put(25, new TouchSwitchAction());
		actions.put(26, new PositionTapAction());
		actions.put(-11, new ItemLongClickAction());
		actions.put(-10, new ItemClickAction());
		actions.put(27, new ResetAutoSelectAction());

		return actions;
	}

	@Override
	public boolean handleKey(int keyCode) {
		// A consumed key returns true; a back gesture whose context is not an Activity falls
		// through to false.
		if (CursorGestureConfig.getInstance().isBackGesture(keyCode)) {

			Context context = listView.getContext();
			if (context instanceof Activity) {
				((Activity) context).onBackPressed();
				return true;
			}
		} else if (CursorGestureConfig.getInstance().isBackwardGesture(keyCode)) {
			listView.selectPreviousIfReady();
			return true;
		} else if (CursorGestureConfig.getInstance().isForwardGesture(keyCode)) {
			listView.selectNextIfReady();
			return true;
		}

		return false;
	}

	/**
	 * Inclusive test of a raw screen y against the selected child's vertical span, false when
	 * nothing is selected; for example, top 400 and height 80 accept 400 through 480.
	 */
	private boolean isTouchOnSelected(float y) {
		boolean isOnSelected = false;

		View selectedView = listView.getMySelectedView();
		if (selectedView != null) {
			int[] pos = new int[2];
			selectedView.getLocationOnScreen(pos);

			isOnSelected = y >= pos[1] && y <= pos[1] + selectedView.getHeight();
		}

		return isOnSelected;
	}

	/**
	 * Selects the first visible child whose bottom edge is at or below y; its adapter position is
	 * the child index plus the first visible position, so with first visible 10 the third child
	 * gives 12. className forces reselection of an already selected position; every caller here
	 * passes false.
	 */
	private void scrollToTouch(float y, boolean className) {
		int[] pos = new int[2];
		listView.getLocationOnScreen(pos);
		// If touch is out of list view
		if (y < pos[1] || y > pos[1] + listView.getHeight()) {
			return;
		}

		boolean refreshed = false;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View itemView = listView.getChildAt(i);
			itemView.getLocationOnScreen(pos);

			boolean isMaxY = pos[1] + itemView.getHeight() >= y;

			if (isMaxY) {
				int position = i + listView.getFirstVisiblePosition();

				if (className || position != listView.getSelectedPosition()) {
					listView.setSelectedPosition(position, true, true);

					// Disarms the one-shot announcement once the touch itself moved the selection.
					autoSelectEnabled = false;
				}

				refreshed = true;
				break;
			}
		}

		// y lies inside the list but below every child, or there are no children, so the
		// announcement is re-armed.
		if (!refreshed) {
			autoSelectEnabled = true;
		}
	}

	private class ItemClickAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			listView.scheduleReveal(touch.getPosition());
		}

	}

	private class ItemLongClickAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			listView.scheduleReveal(touch.getPosition());
		}
	}

	private class ListEndAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			listView.scrollToEnd();
		}

	}

	private class ListStartAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			listView.scrollToStart();
		}

	}

	private class PositionTapAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			// Outside mode 0, a tap with x >= y is ignored; otherwise both coordinates go to
			// selectRange truncated to int.
			if (CursorGestureConfig.getInstance().getCurrentMode() != 0 && touch.getX() >= touch.getY()) {
				return;
			}
			
			// This mutes TouchMoveAction for the next 300 ms.
			lastTouchTime = java.lang.System.currentTimeMillis();

			listView.selectRange((int) touch.getX(), (int) touch.getY());
		}

	}

	private class ResetAutoSelectAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			autoSelectEnabled = true;
		}

	}

	private class ThrottledSelectAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			long thisTime = java.lang.System.currentTimeMillis();
			// Example: last 5000 and now 5800 skips, while now 6200 refreshes and becomes the new
			// mark.
			if (Math.abs(thisTime - lastTriggerTime) > 1000) {
				lastTriggerTime = thisTime;
				listView.refreshSelection();
			}
		}

	}

	private class TouchDownAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			lastTouchTime = java.lang.System.currentTimeMillis();

			scrollToTouch(evt.getRawY(), false);
		}
	}

	private class TouchMoveAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			// Moves within 300 ms of the last down or tap are dropped.
			if (Math.abs(java.lang.System.currentTimeMillis() - lastTouchTime) < 300) {
				return;
			}

			// Over the selected item a move only refreshes, behind the same one-second gate as
			// ThrottledSelectAction; elsewhere the selection follows the finger.
			if (isTouchOnSelected(evt.getRawY())) {
				long thisTime = java.lang.System.currentTimeMillis();
				if (Math.abs(thisTime - lastTriggerTime) > 1000) {
					lastTriggerTime = thisTime;
					listView.refreshSelection();
				}
			} else {
				scrollToTouch(evt.getRawY(), false);
			}
		}
	}

	private class TouchSwitchAction implements ActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent evt, GestureTouch touch) {
			// If touch is on the selected item, give feedback and speak it once
			if (isTouchOnSelected(evt.getRawY()) && autoSelectEnabled) {
				CommonUtils.vibrateTick(listView.getContext());
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				
				// Speech errors are printed and swallowed, so the flag below is still cleared.
				try {
					listView.speakSelectedItem();
				} catch (Exception e) {
					e.printStackTrace();
				}

				autoSelectEnabled = false;
			} else {
				scrollToTouch(evt.getRawY(), false);
			}
		}
	}
}
