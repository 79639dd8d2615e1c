package com.elvator.common;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finger strokes for the gesture tests: each step is sent to the view as a real touch would be,
 * with the main looper's clock moved on between events.
 */
public final class Touches {

	/** One finger from (x1,y1) to (x2,y2) in ten moves over 200 ms. */
	public static void swipe(View view, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		send(view, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			idle(20);
			send(view, down, i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
	}

	/** One finger held still at (x,y) for holdMillis. */
	public static void press(View view, float x, float y, long holdMillis) {
		long down = SystemClock.uptimeMillis();
		send(view, down, MotionEvent.ACTION_DOWN, x, y);
		idle(holdMillis);
		send(view, down, MotionEvent.ACTION_UP, x, y);
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void send(View view, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
