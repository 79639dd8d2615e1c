/*
 * Base activity that sets up the shared speech client and screen helpers on creation and collects
 * touch samples for gesture recognition. Gesture state lives in static fields, so every instance
 * and subclass writes to the same point lists. prepareForGesture starts a track, and addForGesture
 * and commonMotionEventHandled append samples. The last-point case clears the pressed flags but
 * keeps the lists for reading. It also picks direction key codes by a static device flag, speaks
 * context help on the menu key, and answers key code 1000 with delayed status bar and feedback
 * actions.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import app.crash.AppInitializer;
import speak.service.aidl.IAudioService;
import com.elvator.common.gesture.GestureHandler;

import java.util.ArrayList;
import java.util.List;

public class TouchFormActivity extends Activity {

	protected static boolean gotPressEvent;

	protected static float startX;

	protected static float startY;

	protected static long startTime;

	protected static float endX;

	protected static float endY;

	protected static long endTime;
	
	protected int mSeed;
	protected String mEnterString = "";
	protected String mContextHelpString = "";

	public static boolean mStaticIsEvaluation = false;

	protected boolean mIsEvaluationVersion = false;

	/**
	 * First-pointer samples of the current gesture in arrival order, shared by all instances.
	 */
	protected static List<TouchPoint> points = new ArrayList<TouchPoint>();

	protected static List<TouchPoint> point2s = new ArrayList<TouchPoint>();

	protected static boolean gesturePrepared = false;

	/**
	 * mIsB5530 is static, so setting it changes the codes returned by these getters, and by the
	 * instance wrappers below, for every activity at once.
	 */
	public static int getCenterKeyCodeStatic() {
		return mIsB5530 ? 34 : 23;
	}

	public static int getDownKeyCodeStatic() {
		return mIsB5530 ? 31 : 20;
	}

	public static int getEnterKeyCodeStatic() {
		return 66;
	}

	public static int getLeftKeyCodeStatic() {
		return mIsB5530 ? 32 : 21;
	}

	public static int getRightKeyCodeStatic() {
		return mIsB5530 ? 35 : 22;
	}

	public static int getUpKeyCodeStatic() {
		return mIsB5530 ? 46 : 19;
	}

	protected Context mContext;

	public static boolean mIsB5530 = false;

	protected final int mInitSeed = 0;
	

	/**
	 * End coordinates always come from pointer index 0. With one pointer, an ACTION_UP is not
	 * recorded once a second-pointer track exists, so that finger's last position is not appended.
	 * With two or more pointers, both tracks grow by one sample.
	 */
	protected void addForGesture(MotionEvent p_zEvent, boolean isLastPoint) {
		endX = p_zEvent.getX(0);
		endY = p_zEvent.getY(0);
		endTime = p_zEvent.getEventTime();
		if (p_zEvent.getPointerCount() == 1) {
			if (p_zEvent.getAction() != MotionEvent.ACTION_UP || point2s.isEmpty())
				points.add(new TouchPoint((int) endX, (int) endY, endTime));
		} else if (p_zEvent.getPointerCount() >= 2) {
			points.add(new TouchPoint((int) endX, (int) endY, endTime));
			point2s.add(new TouchPoint((int) p_zEvent.getX(1), (int) p_zEvent.getY(1), p_zEvent.getEventTime()));
		}
		if (isLastPoint) {
			gotPressEvent = false;
			gesturePrepared = false;
		}
	}

	/**
	 * getAction returns the action together with its pointer index, so ACTION_POINTER_UP here
	 * matches only the first pointer lifting and ACTION_POINTER_2_UP only the second. Any other
	 * action returns false so the caller handles it.
	 */
	boolean commonMotionEventHandled(MotionEvent p_zEvent) {
		switch (p_zEvent.getAction()) {
		case MotionEvent.ACTION_POINTER_2_DOWN:
			addForGesture(p_zEvent, false);
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// Drops the last sample of each track but never empties a list. It then records this
			// event as the final point, which ends the gesture.
			if (points.size() > 1)
				points.remove(points.size() - 1);
			if (point2s.size() > 1)
				point2s.remove(point2s.size() - 1);
			addForGesture(p_zEvent, true);
			return true;
		case MotionEvent.ACTION_POINTER_2_UP:
			addForGesture(p_zEvent, false);
			return true;
		default:
			return false;
		}
	}

	protected int getCenterKeyCode() {
		return getCenterKeyCodeStatic();
	}

	protected String getContextHelpString() {
		// Never returns null, so speakOnce in onKeyUp always receives a string.
		return mContextHelpString != null ? mContextHelpString : "";
	}
	
	protected int getDownKeyCode() {
		return getDownKeyCodeStatic();
	}

	protected int getEnterKeyCode() {
		return getEnterKeyCodeStatic();
	}
	protected int getLeftKeyCode() {
		return getLeftKeyCodeStatic();
	}
	protected int getRightKeyCode() {
		return getRightKeyCodeStatic();
	}

	protected int getUpKeyCode() {
		return getUpKeyCodeStatic();
	}

	public Handler mHandler = new Handler();
	/**
	 * Leaves fullscreen mode so the status bar shows again; it is posted from onKeyDown.
	 */
	private Runnable restoreStatusBarRunnable = new Runnable() {

		@Override
		public void run() {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	};
	protected void handleGesture(int gesture) {
	}

	public boolean isEvaluationVersion() {
		return mIsEvaluationVersion;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set once, before super.onCreate runs. Toasts are turned off when the
		// com.elvator.phoneapp.kc package is installed.
		if (!CursorGestureConfig.hasInstance()) {
			boolean usePhoneApp = false;
			PackageManager pm = this.getPackageManager();
			try {
				// Only the package's presence matters. NameNotFoundException leaves usePhoneApp
				// false.
				PackageInfo packageInfo = pm.getPackageInfo("com.elvator.phoneapp.kc",
						PackageManager.GET_META_DATA);
				packageInfo.packageName = packageInfo.packageName;
				usePhoneApp = true;
			} catch (PackageManager.NameNotFoundException e) {
				
			}
			CursorGestureConfig.getInstance().setToastEnabled(!usePhoneApp);
		}
		
		// Initialisation runs after super.onCreate in this order: screen size, common utilities,
		// the shared speech client, then AppInitializer. Each call receives this activity.
		super.onCreate(savedInstanceState);
		this.mContext = this;
		CommonUtils.initScreenSize(this);
		CommonUtils.init(this);
		SpeakServiceClient.getInstance().init(this);
		AppInitializer.init(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 1000 is consumed in both onKeyDown and onKeyUp, so it never reaches default
		// handling. The status bar is restored after 100 ms, and the feedback gesture runs 200 ms
		// after that.
		if (keyCode == 1000) {
			mHandler.postDelayed(restoreStatusBarRunnable, 100);
			mHandler.postDelayed(feedbackRunnable, 300);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private Runnable feedbackRunnable = new Runnable() {

		@Override
		public void run() {
			GestureHandler.performGesture(TouchFormActivity.this, 14);
		}
	};
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key without Alt speaks the help text but still falls through, so the key-up is
		// not consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU && !event.isAltPressed()) {
			SpeakServiceClient.getInstance().speakOnce(getContextHelpString());
		}
		if (keyCode == 1000) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time an activity resumes, the shared speech client is attached to it.
		SpeakServiceClient.getInstance().attachContext(this);
	}

	/**
	 * Starts a new gesture: clears both tracks and seeds the first with pointer 0. If a second
	 * pointer is already down, it also seeds point2s with that pointer at the same start time.
	 */
	protected void prepareForGesture(MotionEvent p_zEvent) {
		startX = p_zEvent.getX(0);
		startY = p_zEvent.getY(0);
		startTime = p_zEvent.getEventTime();
		points.clear();
		points.add(new TouchPoint((int) startX, (int) startY, startTime));
		gotPressEvent = true;
		gesturePrepared = true;
		point2s.clear();
		if (p_zEvent.getPointerCount() > 1)
			point2s.add(new TouchPoint((int) p_zEvent.getX(1), (int) p_zEvent.getY(1), startTime));
	}


	public void releaseServiceConnection(IAudioService connector, ServiceConnection connection) {
		// Unbinds only when a service interface was obtained. Any exception from unbindService,
		// such as for a connection that is no longer bound, is swallowed.
		if (connector != null) {
			try {
				unbindService(connection);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returning false lets the platform's default editor action run.
	 */
	protected TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return false;
		}
	};
}
