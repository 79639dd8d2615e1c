package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.elvator.common.Util2;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the touches on a view into gesture codes and runs the action registered for each code.
 * Codes: 1/2/3/4 swipe up/down/left/right, 20 tap, 21 a second tap within the double-tap time,
 * 22 finger down, 23 long press,
 * 24 double tap and hold, 25 every one-finger event (down, move, up), 26 two fingers held still,
 * 27 finger up, -8/-9/-10/-11 two-finger swipe right/left/down/up, -12 two-finger tap, -13
 * three-finger tap, -14 three-finger swipe.
 */
public class GestureHandler implements View.OnTouchListener {

	public interface ActionListener {
		void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch);
	}

	/**
	 * Gets the codes that have no registered action; returns true when it handled one.
	 */
	public interface GestureDefinable {
		boolean handleKey(int code);
	}

	/** A stroke that takes longer is exploring, not swiping. */
	private static final int MAX_SWIPE_TIME = 1000;

	private final View view;
	private final SparseArray<ActionListener> actions = new SparseArray<ActionListener>();
	private final List<GestureDefinable> definers = new ArrayList<GestureDefinable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;
	private final int swipeDistance;

	private boolean longClickable = true;
	private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	/** Double-tap detection: while off, a second tap is one more tap. */
	private boolean featureEnabled = true;

	private MotionEvent current;
	private long lastTapTime = -1;
	private GestureData.GestureTouch touch;
	private float downX, downY, lastX, firstX, firstY;
	private int firstId;
	private boolean secondTap, moved, longPressed, multiTouch;
	private int maxPointers;

	private final Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			fire(multiTouch ? 26 : secondTap ? 24 : 23, current, 0);
		}
	};

	public GestureHandler(Context context, View view) {
		this.view = view;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipeDistance = touchSlop * 4;
		view.setOnTouchListener(this);
	}

	/**
	 * A later registration on a code replaces the earlier one, a definer's included.
	 */
	public void setActionListener(int code, ActionListener listener) {
		actions.put(code, listener);
	}

	public void addDefiner(GestureDefinable definer) {
		definers.add(definer);
	}

	/**
	 * Long presses (23, 24) are recognised only while long-clickable.
	 */
	public void setLongClickable(boolean longClickable) {
		this.longClickable = longClickable;
	}

	public void setLongClickableWithMode(boolean longClickable, int longPressMillis) {
		this.longClickable = longClickable;
		this.longPressTimeout = longPressMillis;
	}

	public void setFeatureEnabled(boolean enabled) {
		this.featureEnabled = enabled;
	}

	/**
	 * The feedback sound of a gesture, for gestures that this screen leaves to the phone.
	 */
	public static void performGesture(Context context, int code) {
		switch (code) {
		case 1:
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_UP);
			break;
		case 2:
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_DOWN);
			break;
		case 3:
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
			break;
		case 4:
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
			break;
		default:
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_GESTURE_END);
			break;
		}
	}

	protected void notifyBlocked(Context context, int code) {
		performGesture(context, code);
	}

	/**
	 * Runs the action registered for the code, or else offers the code to the definers.
	 */
	protected void onGesture(int code, MotionEvent event) {
		ActionListener listener = actions.get(code);
		if (listener != null) {
			listener.onTouchActionPerformed(event, touch);
			return;
		}
		for (GestureDefinable definer : definers) {
			if (definer.handleKey(code)) {
				return;
			}
		}
	}

	private void fire(int code, MotionEvent event, float distance) {
		int position = -1;
		if (view instanceof AbsListView) {
			position = ((AbsListView) view).pointToPosition((int) event.getX(), (int) event.getY());
		}
		touch = new GestureData.GestureTouch(event.getRawX(), event.getRawY(), distance, position);
		onGesture(code, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (current != null) {
			current.recycle();
		}
		current = MotionEvent.obtain(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			secondTap = featureEnabled && lastTapTime >= 0
					&& event.getDownTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
			downX = lastX = firstX = event.getX();
			downY = firstY = event.getY();
			firstId = event.getPointerId(0);
			moved = longPressed = multiTouch = false;
			maxPointers = 1;
			fire(22, event, 0);
			fire(25, event, 0);
			if (longClickable) {
				handler.postDelayed(longPressTask, longPressTimeout);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			maxPointers = Math.max(maxPointers, event.getPointerCount());
			handler.removeCallbacks(longPressTask);
			if (event.getPointerCount() == 2 && !moved) {
				handler.postDelayed(longPressTask, longPressTimeout);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(firstId);
			if (index >= 0) {
				firstX = event.getX(index);
				firstY = event.getY(index);
			}
			if (Math.abs(firstX - downX) > touchSlop || Math.abs(firstY - downY) > touchSlop) {
				moved = true;
				handler.removeCallbacks(longPressTask);
			}
			if (!multiTouch) {
				fire(25, event, event.getX() - lastX);
				lastX = event.getX();
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPressTask);
			if (!multiTouch) {
				firstX = event.getX();
				firstY = event.getY();
				fire(25, event, event.getX() - lastX);
			}
			if (!longPressed) {
				recognize(event);
			}
			fire(27, event, 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressTask);
			fire(27, event, 0);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Names the finished touch: a swipe when the first finger went far enough in time, else a
	 * tap when it stayed still.
	 */
	private void recognize(MotionEvent event) {
		float dx = firstX - downX;
		float dy = firstY - downY;
		boolean swipe = Math.max(Math.abs(dx), Math.abs(dy)) >= swipeDistance
				&& event.getEventTime() - event.getDownTime() <= MAX_SWIPE_TIME;
		boolean horizontal = Math.abs(dx) > Math.abs(dy);
		if (maxPointers >= 3) {
			if (swipe) {
				fire(-14, event, 0);
			} else if (!moved) {
				fire(-13, event, 0);
			}
		} else if (maxPointers == 2) {
			if (swipe) {
				fire(horizontal ? (dx > 0 ? -8 : -9) : (dy > 0 ? -10 : -11), event, 0);
			} else if (!moved) {
				fire(-12, event, 0);
			}
		} else if (swipe) {
			fire(horizontal ? (dx > 0 ? 4 : 3) : (dy > 0 ? 2 : 1), event, 0);
		} else if (!moved) {
			lastTapTime = secondTap ? -1 : event.getEventTime();
			fire(secondTap ? 21 : 20, event, 0);
		}
	}
}
