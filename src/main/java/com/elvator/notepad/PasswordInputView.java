/*
 * Draws a 3×4 digit keypad under a strip that shows the typed entry, and turns touches into key
 * presses. A finger landing on or sliding onto a key speaks it through speak(), and lifting the
 * finger commits that key with doCmd() unless CommonUtils.recognizeGesture reports 258 for the
 * stroke. onDraw recomputes the keypad geometry and getArea reads it back, so hit-testing depends
 * on a draw having run. Hover events are replayed as touches when accessibility is on. The entry
 * goes to the handler from setInputHandler when it reaches four characters, and refreshView clears
 * it.
 */
package com.elvator.notepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CommonUtils;
import com.elvator.common.MotionEventCompat;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class PasswordInputView extends View {
	private Paint paint = new Paint();
	private float xSplit; // 每个按键的宽度
	private float ySplit; // 每个按键的高度
	private int screenWidth;// 屏幕宽度
	private int screenHeight;// 屏幕高度
	private int padWidth;// 虚拟键盘的宽度
	private int padHeight;// 虚拟键盘的高度
	private int monitorWidth;// 显示屏宽度
	private int monitorHeight;// 显示屏高度
	/**
	 * Holds the digits typed so far, shown right-aligned in the strip. doCmd appends and deletes
	 * them and refreshView empties the buffer.
	 */
	private StringBuffer monitorDisplay = new StringBuffer();
	private String[] setpadContent;// 保存键盘的所有元素
	/**
	 * Key index under the finger, as returned by getArea. It is compared on each move so that
	 * feedback fires only when the finger crosses into another cell.
	 */
	private int lastCmd;
	private boolean isDown;
	private Context mContext;
	private List<TouchPoint> points = new ArrayList<TouchPoint>();  // 第一个手指的点集合
	private List<TouchPoint> point2s = new ArrayList<TouchPoint>();  // 第二个手指的点集合
	/**
	 * Called with the entry when doCmd brings it to exactly four characters, so it must be set
	 * before a fourth key is committed.
	 */
	private InputDialog.IInputHandler inputHandler = null;
	private boolean toIgnoreNextActionDown = false;
	/**
	 * Coordinates and times of the current stroke. prepareForGesture sets the start values and
	 * addForGesture the end values.
	 */
	private float startX;
	private long startTime;
	private float startY;
	private float endX;
	private long endTime;
	private float endY;
	
	public PasswordInputView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Maps a point to the key index row*3+column, or to -1 in the display strip. Example with a
	 * 300×1000 view: monitorHeight is 200, xSplit 100 and ySplit 200, so (150, 450) gives column
	 * 1, row 1 and key 4, which is "5". The column is capped at 2 for touches on the right edge;
	 * the row is not capped.
	 */
	private int getArea(float x, float y) {
		int cmd = -1;
		if (y > monitorHeight) { // 显示屏高度
			int column = Math.min((int) (x / xSplit), 2);
			int line = (int) ((y - monitorHeight) / ySplit);
			cmd = line * 3 + column;
		}
		return cmd;
	}

	private void init(Context context) {
		mContext = context;
		isDown = false;
		lastCmd = -1;
		// Index 9 is the blank key and index 11 is the delete label. doCmd and speak rely on this
		// twelve-entry layout.
		setpadContent = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9",
				"", "0", context.getString(R.string.delete)};
	}
	
	private void speakPwd(Context context, String text) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Digits are voiced only when the speak-password setting is on or a wired headset is
		// plugged in.
		if (Notepad.isSpeakPwdEnable(context) || audioManager.isWiredHeadsetOn()) {
			SpeakServiceClient.getInstance().speakOnce(text);
		}
	}
	
	/**
	 * Appends the current position of the first pointer, and of the second pointer when present,
	 * to the stroke lists for gesture recognition. isEndPoint is not read.
	 */
	protected void addForGesture(MotionEvent event, boolean isEndPoint) {
		endX = event.getX(0);
		endY = event.getY(0);
		endTime = event.getEventTime();
		if (event.getPointerCount() == 1) {
			points.add(new TouchPoint((int)endX, (int)endY, endTime));
		} else if (event.getPointerCount() >= 2) {
  	    	points.add(new TouchPoint((int)endX, (int)endY, endTime));
  	    	point2s.add(new TouchPoint((int)event.getX(1), (int)event.getY(1), event.getEventTime()));
		}
	}

	/**
	 * Commits key cmd. Values outside 0..11, such as -1 from the display strip, do nothing.
	 */
	public void doCmd(int cmd) {
		if (cmd >= 0 && cmd <= 11) {
			// The delete key is recognised by comparing its label with R.string.delete, ignoring
			// case.
			String cmdText = setpadContent[cmd];
			// 键盘元素等于删除的时候
			if (cmdText.equalsIgnoreCase(getContext().getString(R.string.delete))) {
				// 显示屏上面的字
				if (monitorDisplay.length() > 0) {
					// The removed character is spoken directly, without the speak-password check
					// that speakPwd applies.
					char c = monitorDisplay.charAt(monitorDisplay.length() - 1);
					monitorDisplay.deleteCharAt(monitorDisplay.length() - 1);
					SpeakServiceClient.getInstance().speakOnce(getContext().getString(R.string.delete) + c);
				}
				// Vibration and sound play even when there is nothing to delete.
				CommonUtils.vibrateTick(mContext);
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
			} else {
				//显示输入字符
				CommonUtils.vibrateTick(mContext);
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_COMPLETE);
				monitorDisplay.append(cmdText);
				// onInput fires only when the length is exactly four. The buffer is not cleared
				// here, so a fifth digit does not call onInput again.
				if (monitorDisplay.length() == 4) {
					inputHandler.onInput(monitorDisplay.toString());
				}
			}
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Layout comes from the current view size on every draw: the bottom 80% is the keypad and
		// the top 20% is the display strip.
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		padHeight = (int) (screenHeight * 0.8);
		padWidth = screenWidth;

		monitorHeight = screenHeight - padHeight;
		monitorWidth = padWidth;

		// The division is done in integers before the value is stored as a float, so a 1080 px
		// width gives exactly 360 and a 1000 px width gives 333.
		xSplit = padWidth / 3;
		ySplit = padHeight / 4;

		paint.setColor(Color.WHITE);
		// Both background rectangles are built on the first draw and reused after that.
		if (mBGRect == null) {
			mBGRect = new Rect(0, 0, monitorWidth, monitorHeight);
		}
		canvas.drawRect(mBGRect, paint);
		paint.setColor(Color.BLACK);
		if (mKbdBGRect == null) {
			mKbdBGRect = new Rect(0, monitorHeight, padWidth, monitorHeight + padHeight);
		}
		canvas.drawRect(mKbdBGRect, paint);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(5);
		
		//画键盘边框
		float startY = monitorHeight; // 竖线的起点纵坐标
		float startX = 0;
		float stopY = monitorHeight + padHeight;
		float stopX = 0;

		// Two vertical lines at xSplit and 2*xSplit split the pad into three columns. The three
		// horizontal lines below split it into four rows.
		for (int i = 0; i < 2; i++) {
			startX += xSplit;
			stopX += xSplit;
			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}
		startY = monitorHeight; // 显示屏的高度+
		startX = 0;
		stopY = monitorHeight; // 显示屏的高度
		stopX = padWidth;// 手机屏幕的宽度
		for (int i = 0; i < 3; i++) {
			startY += ySplit;
			stopY += ySplit;
			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}

		float y = monitorHeight;
		//画元素
		paint.setColor(Color.WHITE);
		paint.setTextSize(40);
		for (int j = 0; j < 4; j++) {
			y += ySplit;
			// x starts one cell to the left so that the first += lands on column 0.
			float x = -xSplit;
			for (int i = 0; i < 3; i++) {
				x += xSplit;
				String cmdText = setpadContent[j * 3 + i];
				float cmdTextWidth = paint.measureText(cmdText);
				// Centres the label in its cell. A label wider than the cell is instead placed 10
				// px in from the left.
				float n = xSplit - cmdTextWidth;
				n /= 2;
				if (n < 0) {
					n = 10;
				}
				// The baseline sits (ySplit - 40) / 2 above the bottom of the row, where 40 is the
				// text size. With ySplit 200 that is 80 px up.
				canvas.drawText(cmdText, n + x, y - (ySplit - 40) / 2, paint);
			}
		}
		//画显示屏中的文字
		paint.setColor(Color.BLACK);
		paint.setTextSize(50);
		paint.setTypeface(Typeface.MONOSPACE);
		String text = monitorDisplay.toString(); // 显示屏上的文字字符
		int yy = monitorHeight;
		int textWidth = (int) paint.measureText(text);
		// The entry is right-aligned 10 px from the edge. With monitorHeight 200 the offset is
		// (120 - 50) / 2 = 35, so the baseline is at y 165.
		int xx = (int) ((monitorHeight * 0.6 - 50) / 2);
		canvas.drawText(text, monitorWidth - textWidth - 10, yy - xx, paint);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		// With accessibility on, hover moves are converted by MotionEventCompat and run through
		// onTouchEvent, so exploring by touch speaks the keys; the converted copy is recycled
		// here. Otherwise the hover is consumed with no effect.
		if (SpeakServiceClient.getInstance().isAccessibilityEnabled(mContext)) {
			MotionEvent motionEvent = MotionEventCompat.toMouseEvent(event);
			boolean handled = onTouchEvent(motionEvent);
			motionEvent.recycle();	
			return handled;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int cmd;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			prepareForGesture(event);
			if (toIgnoreNextActionDown && startTime >= endTime && startTime - endTime < 50) {
				toIgnoreNextActionDown = false;
				return true;
			}
			toIgnoreNextActionDown = false;
			isDown = true;
			// A down event speaks the key under the finger, or reads back the entry when it lands
			// in the display strip (-1).
			lastCmd = getArea(event.getX(), event.getY());
			speak(lastCmd);
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			addForGesture(event, false);
			if (isDown) {
				cmd = getArea(event.getX(), event.getY());
				if (cmd != lastCmd) {
					lastCmd = cmd;
					CommonUtils.vibrateTick(mContext);
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
					speak(lastCmd);
					postInvalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			addForGesture(event, true);
			// Classifies the stroke collected since ACTION_DOWN. Any result other than 258 commits
			// the key under the point where the finger lifted.
			int res = CommonUtils.recognizeGesture(points, point2s);
			if (res != 258) {
				isDown = false;
				doCmd(getArea(event.getX(), event.getY()));
				postInvalidate(); 
			} 
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a new stroke: clears both point lists and records the first pointer, plus the second
	 * pointer if it is already down.
	 */
	protected void prepareForGesture(MotionEvent event) {
		startX = event.getX(0);
		startY = event.getY(0);
		startTime = event.getEventTime();
		points.clear();
		points.add(new TouchPoint((int)startX, (int)startY, startTime));
		point2s.clear();
		
		if (event.getPointerCount() > 1) {
			point2s.add(new TouchPoint((int)event.getX(1), (int)event.getY(1), startTime));
		}
	}
	
	/**
	 * Clears the entry and schedules a redraw, which may be requested from any thread.
	 */
	public void refreshView() {
		monitorDisplay.setLength(0);
		postInvalidate();
	}

	public PasswordInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setInputHandler(InputDialog.IInputHandler inputHandle) {
		this.inputHandler = inputHandle;
	}

	/**
	 * -1 reads back the whole entry, under the same speak-password setting as the digits. The
	 * blank key 9 is silent.
	 */
	public void speak(int cmd) {
		if (cmd > -1) {
			if (cmd <= 11) { 
				String cmdText = setpadContent[cmd];
				if (!TextUtils.isEmpty(cmdText)) {
					speakPwd(getContext(), cmdText);
				}
			}
		} else {
			if (monitorDisplay.length() > 0) {
				speakPwd(getContext(), getContext().getString(R.string.you_have_entered) + monitorDisplay.toString());
			} else {
				SpeakServiceClient.getInstance().speakOnce(
						getContext().getString(R.string.you_have_not_entere));
			}
		}
	}

	private Rect mKbdBGRect = null;
	private Rect mBGRect = null;
}
