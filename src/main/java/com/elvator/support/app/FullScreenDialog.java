/*
 * Abstract base for full-screen dialogs driven by speech and gestures. Touches go through a
 * GestureDetector, as do hover events turned into mouse events while accessibility is on.
 * Horizontal flings confirm or cancel, vertical scrolls call onScrollUp or onScrollDown with the x
 * of the first touch, and a tap repeats the prompt. Key events also feed a KeyTapDetector whose
 * taps map onto the same actions. Confirm and cancel each speak, report to the onResultListener
 * and dismiss; subclasses supply the prompt, ok and cancel texts.
 */
package com.elvator.support.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import input.key.tap.KeyTapDetector;

import com.elvator.common.MotionEventCompat;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;

public abstract class FullScreenDialog extends Dialog implements GestureDetector.OnGestureListener,
		ViewSwitcher.ViewFactory, KeyTapDetector.OnKeyTapListener {

	/**
	 * Receives true on confirm and false on cancel or back, just before the dialog dismisses.
	 */
	public interface onResultListener {
		void onResult(boolean okOrCancel);
	}

	protected GestureDetector mGestureDetector;
	private float mScrollDeltaY = 0f;
	private float mScrollDeltaX = 0f;
	protected onResultListener listener = null;
	private String cancelText;
	/**
	 * Static, so each constructor overwrites these thresholds for every instance: a quarter of the
	 * screen width and an eighth of its height, after integer division.
	 */
	protected static float MinXDelta = 240;
	protected static float MinYDelta = 100;
	protected int textSize = 32;
	/**
	 * Uptime taken in onCreate; dispatchKeyEvent swallows key events whose press began earlier.
	 */
	private long minEventTime;

	private final DisplayMetrics displayMetrics;// 获取屏幕分辨率宽高

	protected DisplayMetrics getDisplayMetrics(Context context) {
		// 获取解析度
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		return dm;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void compatIceCream(final int viewId) {
		// Hover events are rewritten as mouse events and passed to onTouchEvent, so gestures still
		// work while accessibility is on. The converted copy is recycled after use. Without
		// accessibility, hovers are consumed and ignored.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			findViewById(viewId).setOnHoverListener(
					new View.OnHoverListener() {
						@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						@Override
						public boolean onHover(View v, MotionEvent event) {
							if (SpeakServiceClient.getInstance().isAccessibilityEnabledNow()) {
								MotionEvent m = MotionEventCompat.toMouseEvent(event);
								boolean handled = FullScreenDialog.this.onTouchEvent(m);
								m.recycle();
								return handled;
							} else {
								return true;
							}
						}
					});
		}
	}


	public abstract String optCancelText();

	public abstract String optOkText();

	public void onFlingDown() {
	}

	public void onFlingUp() {
	}

	public void onLongPress(MotionEvent event) {
	}

	public void onScrollDown(int x) {
	}

	public void onScrollUp(int x) {
	}

	protected void optTextViewText() {
		TextSwitcher titleSwitcher = (TextSwitcher) findViewById(R.id.title);
		titleSwitcher.setFactory(FullScreenDialog.this);
		titleSwitcher.setText(optPromptText());
	}

	public abstract String optPromptText();

	public boolean optPromptCancelable() {
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// Drops any key whose press began before the dialog was created, such as the release of
		// the key press that opened it.
		if (event.getDownTime() < minEventTime) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public void onPromptDone() {
	}

	public void setOnResultListener(onResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The context must be an Activity, since it is cast to become the owner. Example: a 1080×1920
	 * screen gives MinXDelta 270 and MinYDelta 240.
	 */
	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		setOwnerActivity((Activity) context);

		this.displayMetrics = getDisplayMetrics(context);
		MinYDelta = displayMetrics.heightPixels / 8;
		MinXDelta = displayMetrics.widthPixels / 4;

		setCancelable(true);
	}

	@Override
	public View makeView() {
		TextView t = new TextView(this.getContext());
		// textSize is read when the switcher builds its views, so it must be set before the
		// switcher's factory is attached.
		t.setTextSize(textSize);
		return t;
	}

	@Override
	public void onBackPressed() {
		SpeakServiceClient.getInstance().speakOnce(onCanelText());
		if (listener != null) {
			listener.onResult(false);
		}
		dismiss();
	}

	/**
	 * The back string, followed by the text from setCancelText when that text is non-empty.
	 */
	protected String onCanelText() {
		return getContext().getString(R.string.back)
				+ (Fusion.isEmpty(cancelText) ? "" : cancelText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(this.getContext(), this);

		// Cancelable prompts are simply spoken; otherwise onPromptDone is handed to
		// speakThenRunAsync along with the entering text.
		if (optPromptCancelable()) {
			SpeakServiceClient.getInstance().speakOnce(optEnteringText());
		} else {
			SpeakServiceClient.getInstance().speakThenRunAsync(optEnteringText(),
					new Runnable() {
						@Override
						public void run() {
							onPromptDone();
						}
					});
		}
		minEventTime = SystemClock.uptimeMillis();
		// Registers this dialog with the KeyTapDetector that onKeyDown and onKeyUp feed, so its
		// taps reach onKeyTap.
		keyEventObserver.setListener(this);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent,
			float velocityX, float velocityY) {
		float motionX = Math.abs(secondEvent.getX() - firstEvent.getX());
		float motionY = Math.abs(secondEvent.getY() - firstEvent.getY());

		// A fling counts only when one axis is more than twice the other and beyond its threshold.
		// With MinXDelta 270, a 300 px leftward move with 100 px vertical cancels, while 300 px
		// with 160 px vertical is ignored.
		if (motionX > motionY * 2 && motionX > MinXDelta) {
			if (secondEvent.getX() < firstEvent.getX()) {
				onFlingLeft();
			} else {
				onFlingRight();
			}
		} else if (motionY > motionX * 2 && motionY > MinYDelta) {
			if (secondEvent.getY() < firstEvent.getY()) {
				onFlingUp();
			} else {
				onFlingDown();
			}
		}

		return false;
	}

	/**
	 * Swiping left cancels through the same path as the back key.
	 */
	public void onFlingLeft() {
		Log.d("onFlingLeft");
		onBackPressed();
	}

	public void onFlingRight() {
		// Speaks the ok text, reports true and dismisses; enter, DPAD center and soft-right taps
		// also come here.
		SpeakServiceClient.getInstance().speakOnce(onOkText());
		if (listener != null) {
			listener.onResult(true);
		}
		dismiss();
	}

	protected String onOkText() {
		return getContext().getString(R.string.confirm);
	}

	private final KeyTapDetector keyEventObserver = new KeyTapDetector();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		Log.d(" on key tap :  " + keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// Menu re-reads the prompt and both action texts. DPAD_UP and DPAD_DOWN pass x =
				// 1, the left edge, so in the date picker they step the year.
				Fusion.syncForceTTS(optPromptText() + optCancelText() + "," + optOkText());
				return false;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SOFT_RIGHT:
			case KeyEvent.KEYCODE_ENTER:
				onFlingRight();
				return false;
			case KeyEvent.KEYCODE_DPAD_UP:
				onScrollDown(1);
				return false;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				onScrollUp(1);
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distX,
			float distY) {
		// Android reports distX and distY as the previous position minus the current one, so
		// dragging the finger up grows the Y sum and, past MinYDelta, calls onScrollDown.
		mScrollDeltaY += distY;
		mScrollDeltaX += distX;

		// Both sums reset as soon as horizontal movement exceeds half the vertical; e.g. a first
		// step of 5 px sideways and 8 px up already resets.
		if (Math.abs(mScrollDeltaX) * 2 > Math.abs(mScrollDeltaY)) { // 水平刷等直接让onFling来处理。
			mScrollDeltaX = 0;
			mScrollDeltaY = 0;
			return false;
		}

		// A step fires each time the vertical sum passes MinYDelta, then the sums restart, so one
		// long drag can fire several steps. x is where the touch began, not where the finger is
		// now.
		if (mScrollDeltaY > MinYDelta) {
			onScrollDown((int) downEvent.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		} else if (mScrollDeltaY < 0 - MinYDelta) {
			onScrollUp((int) downEvent.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		}

		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		Fusion.syncTTS(optPromptText());
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mGestureDetector is created in onCreate, so no touch may reach here before that.
		return mGestureDetector.onTouchEvent(event);
	}

	public String optEnteringText() {
		return optPromptText();
	}


	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
