/*
 * Runs a talking calculator screen: a custom view draws a keypad of 5 rows and 4 columns, and
 * touches, hover events and hardware keys become keypad indices that are spoken through the speech
 * service. Two modes share the keypad. In mode 1, pressKeyTap applies each operator at once and
 * folds the typed number into currentValue from left to right. In mode 2, handleKeyPress builds
 * the whole expression as text in inputBuffer; on equals it converts that text to postfix and
 * evaluates it with operator precedence. calculatorMode is loaded from Config at startup and
 * reloaded when the mode menu returns, and the key handlers use it to choose the mode. Mode 2
 * results that differ from their expression are saved through RecordsDbHelper, and a copy menu
 * puts the result or the expression on the clipboard.
 */
package com.elvator.calculator;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.MenuItem;
import com.elvator.common.MotionEventCompat;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.UpdateChecker;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;

import input.key.tap.KeyTapDetector;
import speak.service.aidl.IAudioService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Silences the lint warning about the Handler subclasses declared inside this activity.
 */
@SuppressLint("HandlerLeak")
public class CalculatorSimple extends TouchFormActivity implements KeyTapDetector.OnKeyTapListener {
	private RecordsDbHelper historyRecorder; // 历史记录
	/**
	 * Shared by every instance and created once by initSoundPool; soundIds maps a raw resource id
	 * to the id SoundPool returned when it loaded that sound.
	 */
	private static SoundPool soundPool;
	private static Map<Integer, Integer> soundIds;
	private UpdateChecker toolbox;
	/**
	 * In mode 2 this holds the whole expression text, such as "12+3*4", and the result right after
	 * equals; in mode 1 it holds only the number being typed. Handlers reset it to "0" instead of
	 * emptying it, because many steps read its last character.
	 */
	public StringBuffer inputBuffer = new StringBuffer();       // 键盘输入的数字
	/**
	 * Mode 1 only: the spoken form of the calculation so far, with localized operator words,
	 * ending in "=result" after equals.
	 */
	public StringBuffer historyBuffer = new StringBuffer();  // 保存运算历史
	/**
	 * Mode 1 only: the same calculation written with symbol characters; getDisplayText reads it
	 * for speaking and copying.
	 */
	public StringBuffer expressionBuffer = new StringBuffer();

	public  BigDecimal currentValue;  // 当前运算值
	public  BigDecimal operand;     // 操作数
	/**
	 * '\0' means no operator is pending; pressKeyTap sets it together with a non-null currentValue
	 * and clears both together.
	 */
	public  char pendingOperator;   // 等待的运算符
	/**
	 * Loaded from the Config key "CalculatorMode" with a default of 2; the key and touch handlers
	 * compare it to choose between pressKeyTap and handleKeyPress.
	 */
	private int calculatorMode;   //计算器模式:随口说1 算数式2
	/**
	 * Used by mode 1 only; mode 2 tracks the point with decimalDigits instead.
	 */
	public boolean hasDecimalPoint; // 是否已输入小数点
	/**
	 * Mode 1: set right after equals, so the next digit starts a new calculation and the next
	 * operator restarts the history from the result.
	 */
	public boolean resultShown;   // 是否将结果显示
	// Keypad index for each of the digit keys 0-9
	private int[] keyCodes = {
			12, 8, 9, 10, 4, 5, 6,
			0, 1, 2
	};
	/**
	 * Key code of the key currently held down. Repeated onKeyDown calls for the same key skip the
	 * spoken echo until onKeyUp resets this to -1.
	 */
	private int lastKeyCode = -1;
	/**
	 * Runs the single-tap action for POUND or DEL, using the key code as msg.what. It runs only if
	 * onKeyTap did not remove the delayed message after a second tap within 300 ms.
	 */
	private Handler singleTapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KeyEvent.KEYCODE_POUND:
				// A single POUND speaks the result when one exists; otherwise it asks the user to
				// finish the calculation.
				String str = getResultText();
				if (!TextUtils.isEmpty(str)) {
					announce(str);
				} else {
					announce(getString(R.string.please_finish_calcu));
				}
				break;
				
			case KeyEvent.KEYCODE_DEL:
				// A single DEL acts as keypad index 14, the "C" key, which removes the last
				// character.
				if (calculatorMode==1) {
					keypad.pressKeyTap(14);
				}else {
					keypad.handleKeyPress(14);
				}
				break;
			}
		}
	};
	/**
	 * Created in onCreate; the hardware key handlers and the touch code both send keypad indices
	 * to it.
	 */
	private KeypadView keypad = null;
	/**
	 * Receives raw key downs and ups and reports taps back to onKeyTap, because its listener is
	 * this activity.
	 */
	private KeyTapDetector keyEventHandler = new KeyTapDetector();
	/**
	 * Holds the remote interface from the latest connection, or null after a disconnect.
	 */
	public static IAudioService calcService;
	/**
	 * Both callbacks pass the current interface, or null, to SpeakServiceClient together with this
	 * connection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			calcService = IAudioService.AudioServiceStub.asInterface(service);
			SpeakServiceClient.getInstance().connectRemote(calcService, CommonUtils.appContext, CalculatorSimple.this.serviceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			calcService = null;
			SpeakServiceClient.getInstance().connectRemote(calcService, CommonUtils.appContext, CalculatorSimple.this.serviceConnection);
		}

	};
	/**
	 * Mode 2: the text of the last evaluated expression, with any leading minus restored. It is
	 * empty when nothing has been evaluated since the last clear, new entry or mode change.
	 */
	private String lastResult = "";
	/**
	 * Indices 0 to 15 are the 4 by 4 grid read row by row, and 16 is the percent key at the bottom
	 * left. Indices 17 (clear all), 18 (more menu) and 19 (equals) lie past the array and are
	 * recognized by comparing against keyLabels.length. The handlers use each key's first
	 * character as its command.
	 */
	private String[] keyLabels = {
			"7", "8", "9", "/",
			"4", "5", "6", "*",
			"1", "2", "3", "-",
			"0", ".", "C", "+",
			"%"
	};
	/**
	 * Localized spoken labels, loaded once in onCreate.
	 */
	private String negativeLabel;
	private String readingsLabel;
	private String zeroLabel;
	private String moreLabel;
	private String digitLimitLabel;
	private String zeroedLabel1;
	private String zeroedLabel;
	private String divideByZeroLabel;
	private String easyModeLabel;
	private String equationLabel;
	
	/**
	 * Mode 2: nonzero once the number being typed contains a point, which blocks a second point.
	 * Operators, equals and deleting the point set it back to 0. Only zero versus nonzero matters.
	 */
	private int decimalDigits = 0;
	
	/**
	 * Spoken names that match keyLabels index for index, filled in onCreate.
	 */
	private String[] keyLabelsLocalized;
	/**
	 * Device string from CommonUtils. One model prefix switches to smaller text and stroke sizes
	 * and skips the portrait lock.
	 */
	private String deviceModel;
	
	/**
	 * Opens a two-item dialog: item 0 copies getResultText and item 1 copies getDisplayText. On
	 * success the dialog closes and a confirmation is spoken; when there is nothing to copy, the
	 * dialog stays open and a prompt is spoken.
	 */
	private void showCopyMenu() {
		CalculatorMenuDialog.open(this, getString(R.string.copy_menu), new CalculatorMenuDialog.Level() {
			
			@Override
			public void onCmdItemClicked(CalculatorMenuDialog dlg, MenuItem item) {
				switch (item.cmdStrId) {
				case 0:{
					String text = getResultText();
					if (!TextUtils.isEmpty(text)) {
						Util2.copyToClipboard(text, CalculatorSimple.this);
						dlg.dismiss();
						Fusion.syncForceTTS(getString(R.string.copy_succeeded));
					}else{
						Fusion.syncForceTTS(getString(R.string.please_copy_after_c));
					}
					break;
				}
				
				
				case 1:{
					String text = getDisplayText();
					if (!TextUtils.isEmpty(text)) {
						Util2.copyToClipboard(text, CalculatorSimple.this);
						dlg.dismiss();
						Fusion.syncForceTTS(getString(R.string.copy_succeeded));
					}else{
						Fusion.syncForceTTS(getString(R.string.you_have_not_entere));
					}
					break;
				}
				
				}
			}
			
			@Override
			public void fillListView(List<CommonItem> arrayList) {
				arrayList.add(new MenuItem(0, getString(R.string.copy_results)));
				arrayList.add(new MenuItem(1, getString(R.string.copy_formula)));
			}
			
			@Override
			public String getTitle() {
				return getString(R.string.copy_menu_interface);
			}
		});
		
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Request code 1000 with RESULT_OK makes the update checker download. Request code 1 comes
	 * back from the mode menu. If the stored mode changed, the input goes back to "0" and
	 * lastResult, hasDecimalPoint and decimalDigits are cleared before the new mode is stored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		if (requestCode == 1000) {
			if (resultCode==RESULT_OK) {
				toolbox.download();
			}
			return;
		}
		if (requestCode==1) {
			int currentMode = Config.getInstance().valueOr("CalculatorMode", 2);
			if (calculatorMode!=currentMode) {
				inputBuffer = new StringBuffer();
				inputBuffer.append('0');
				lastResult = "";
				hasDecimalPoint = false;
				decimalDigits = 0;
				calculatorMode = currentMode;
			}
		}
	}

	/**
	 * Speaks through speakNow, whereas announce uses speakOnce. Both prefix the text with "[n2]"
	 * and ignore null.
	 */
	private void speakMessage(String text) {
		if (text == null)
			return;
		SpeakServiceClient.getInstance().speakNow("[n2]" + text);
	}

	/**
	 * The order matters here. The label strings and deviceModel are filled before KeypadView is
	 * built, and the config path is set before the mode is read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		keyLabelsLocalized = new String[]{
				"7", "8", "9", getString(R.string.divide),
				"4", "5", "6", getString(R.string.multiply),
				"1", "2", "3", getString(R.string.minus),
				"0", getString(R.string.point), getString(R.string.delete), getString(R.string.plus),
				getString(R.string.percentage)
		};
		negativeLabel = getString(R.string.negative);
		zeroLabel = getString(R.string.zero);
		moreLabel = getString(R.string.more);
		digitLimitLabel = getString(R.string.number_of_digits_fu);
		readingsLabel = getString(R.string.readings);
		zeroedLabel1 = getString(R.string.zeroed_1);
		zeroedLabel = getString(R.string.zeroed);
		divideByZeroLabel = getString(R.string.divider_cannot_be_z);
		easyModeLabel = getString(R.string.go_to_easy_calculat);
		equationLabel = getString(R.string.enter_equation_calc);
		
		// Must be set before the KeypadView constructor below runs, because that constructor calls
		// startsWith on it.
		deviceModel = CommonUtils.getDeviceInfo();

		keypad = new KeypadView(this);
		setContentView(keypad);

		CommonUtils.initScreenSize(this);
		CommonUtils.init(this);
		// The config file path has to be set before the first Config.getInstance read on the next
		// line.
		Config.setPath(getFilesDir().getAbsolutePath() + "/config.data");
		calculatorMode = Config.getInstance().valueOr("CalculatorMode", 2);
		historyRecorder = new RecordsDbHelper(this);// 初始化数据库
		SpeakServiceClient.getInstance().init(this);
		SpeakServiceClient.getInstance();
		// Binds the speech service; serviceConnection stores the remote in calcService once the
		// connection is made.
		SpeakServiceClient.bindSpeakService(this, serviceConnection);
		initSoundPool(getApplicationContext());
		keyEventHandler.setListener(this);
		toolbox = new UpdateChecker(getString(R.string.point_toolbox), "toolbox", this);
		toolbox.checkUpdate();
	}

	/**
	 * unbindService throws when the connection is not bound, so that error is caught and ignored
	 * before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		historyRecorder.close();
		try {
			unbindService(serviceConnection);
		} catch (Exception ex) {}
		super.onDestroy();
	}
	/**
	 * Returns true without adding any items, so there is no options menu; onKeyDown also consumes
	 * the MENU key.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Each key goes to keyEventHandler first, which reports taps through onKeyTap. On the first
	 * down of a key, this method only plays a sound and speaks the key's name; it does not press
	 * the key. Auto-repeated downs of the same key fall through to the MENU check and the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		keyEventHandler.onKeyDown(keyCode, event);
		if (this.lastKeyCode != keyCode) {
			this.lastKeyCode = keyCode;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				return true;

			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				// keyCodes maps a digit to its keypad index: KEYCODE_7 gives index 0, the top-left
				// "7" key, and KEYCODE_0 gives index 12.
				keypad.announceKey(keyCodes[keyCode - KeyEvent.KEYCODE_0]);
				return true;

			case KeyEvent.KEYCODE_STAR:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				// Star names the point key (13); the direction keys below name +, -, * and /
				// (indices 15, 11, 7 and 3).
				keypad.announceKey(13);
				return true;

			// Pound is consumed silently; its single-tap, double-tap and long-press actions come
			// from onKeyTap and onKeyLongPress.
			case KeyEvent.KEYCODE_POUND:
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKey(15);
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKey(11);
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKey(7);
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				keypad.announceKey(3);
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				return true;

			default:
				break;
			}
		}
		// MENU is consumed, so the empty options menu never opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A long POUND opens the copy menu. A long DEL sends index 17 (keyLabels.length), the
	 * clear-all key, to the handler of the current mode.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, android.view.KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_POUND:
			showCopyMenu();
			break;
		case KeyEvent.KEYCODE_DEL:
			if (this.calculatorMode==1) {
				keypad.pressKeyTap(keyLabels.length);
			}else{
				keypad.handleKeyPress(keyLabels.length);
			}
			break;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Keys other than POUND and DEL act as soon as they are tapped. They map to keypad indices as
	 * in onKeyDown, and ENTER and DPAD_CENTER also map to 19 (equals). POUND and DEL wait up to
	 * 300 ms to tell a single tap from a double tap. A double POUND speaks the whole expression
	 * with its operators turned into words, and a double DEL opens the mode menu.
	 */
	@Override
	public boolean onKeyTap(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_POUND && keyCode != KeyEvent.KEYCODE_DEL) {
			if (this.calculatorMode == 1) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
					keypad.pressKeyTap(keyCodes[keyCode - KeyEvent.KEYCODE_0]);
					return true;
				case KeyEvent.KEYCODE_STAR:
					keypad.pressKeyTap(13);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					keypad.pressKeyTap(15);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					keypad.pressKeyTap(11);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					keypad.pressKeyTap(7);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					keypad.pressKeyTap(3);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					keypad.pressKeyTap(19);
					return true;
				default:
					return false;
				}
			}
			if (this.calculatorMode == 2) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
					keypad.handleKeyPress(keyCodes[keyCode - KeyEvent.KEYCODE_0]);
					return true;
				case KeyEvent.KEYCODE_STAR:
					keypad.handleKeyPress(13);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					keypad.handleKeyPress(15);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					keypad.handleKeyPress(11);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					keypad.handleKeyPress(7);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					keypad.handleKeyPress(3);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					keypad.handleKeyPress(19);
					return true;
				default:
					return false;
				}
			}
			// Any other mode value leaves the key unhandled.
			return false;
		}
		// A second tap within 300 ms counts as a double tap
		if (singleTapHandler.hasMessages(keyCode)) {
			singleTapHandler.removeMessages(keyCode);
			if (keyCode == KeyEvent.KEYCODE_POUND) {
				String text = getDisplayText();
				if (!TextUtils.isEmpty(text)) {
					// The leading minus is replaced first, so it is read as the negative word
					// rather than as the minus operator; later minus signs become the minus word.
					announce("[n2]" + (text.startsWith("-") ? getString(R.string.negative) + text.substring(1) : text)
							.replace("-", getString(R.string.minus)).replace("+", getString(R.string.plus))
							.replace("*", getString(R.string.multiply)).replace("/", getString(R.string.divide)));
				} else {
					announce(getString(R.string.you_have_not_entere));
				}
			} else {
				// Only DEL reaches this branch, because POUND is handled just above.
				openMenuChoose();
			}
		} else {
			// A first tap only starts the timer; singleTapHandler runs the single-tap action if no
			// second tap follows.
			singleTapHandler.sendEmptyMessageDelayed(keyCode, 300L);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// Resetting lastKeyCode lets the next press of the same key be spoken again.
		keyEventHandler.onKeyUp(keyCode, event);
		this.lastKeyCode = -1;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Opens the mode menu with request code 1; onActivityResult reloads the mode when the menu
	 * returns.
	 */
	private void openMenuChoose() {
		Intent intent = new Intent(this,
				MenuChoose.class);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Returns the expression for speaking or copying. In mode 1 it is expressionBuffer plus the
	 * typed number, unless a result is showing; the number is normalized through BigDecimal, so a
	 * typed "5." reads as "5". It is null when nothing has been built. In other modes it is
	 * lastResult, or inputBuffer when nothing has been evaluated.
	 */
	private String getDisplayText(){
		String text = null;
		if (this.calculatorMode==1) {
			if (!TextUtils.isEmpty(expressionBuffer)) {
				text = expressionBuffer.toString();
				if(!resultShown){
					text+=new BigDecimal(inputBuffer.toString()).toPlainString();
				}
			}
		}else{
			text = lastResult;
			if (text=="") {
				text = inputBuffer.toString();
			}
		}
		
		return text;
	}
	/**
	 * Returns inputBuffer only once a result exists, otherwise null. In mode 1 that means after
	 * equals has filled historyBuffer and set resultShown. In other modes it means once lastResult
	 * is set, and right after equals inputBuffer holds the result.
	 */
	private String getResultText(){
		String text = null;
		if (this.calculatorMode==1) {
			if (!TextUtils.isEmpty(historyBuffer) && resultShown) {
				text = inputBuffer.toString();
			}
		}else {
			if (lastResult!="") {
				text = inputBuffer.toString();
			}
		}
		return text;
	}
	
	/**
	 * Draws the keypad and display and turns touches into keypad indices. handleKeyPress serves
	 * mode 2 and pressKeyTap serves mode 1, and both work on the activity's shared buffers.
	 */
	@SuppressLint("ClickableViewAccessibility")
	class KeypadView extends View {
		/**
		 * These layout sizes are recomputed on every onDraw, and keyAt uses the values from the
		 * latest draw.
		 */
		int viewWidth;
		int viewHeight;
		int keypadHeight;
		int keypadWidth;
		int keypadTop;

		float keyWidth;
		float keyHeight;

		private Paint paint = new Paint();
		/**
		 * Mode 2: nonzero right after a successful equals, so the next digit or point starts a new
		 * entry while an operator continues from the result. Operators and new entries set it back
		 * to 0.
		 */
		private int pressCount = 0;
		/**
		 * Main-thread handler that runs longPressTask 50 ms after a finger goes down.
		 */
		private Handler repeatHandler = null;
		private LongPressTask longPressTask = null;
		int displayWidth;
		private Rect displayRect = null;
		/**
		 * Mode 2: "-" when the expression being evaluated starts with a minus, otherwise empty.
		 * toPostfix removes that minus from inputBuffer, so it is added back to lastResult on
		 * success, or to inputBuffer on failure.
		 */
		private String pendingLabel;
		/**
		 * Set once a gesture during the current touch has opened the copy menu; the lift is then
		 * ignored.
		 */
		private boolean longPressFired;
		private Rect backgroundRect = null;
		/**
		 * True from the moment longPressTask runs until the finger lifts or a clear key runs;
		 * while it is false, moves and the lift press nothing.
		 */
		private boolean touchActive;
		/**
		 * Keypad index under the finger, or -1 for none; it is drawn large and red while
		 * touchActive is set. The key handlers declare a local char with the same name and use
		 * this.pressedKey to reach the field.
		 */
		private int pressedKey;

		/**
		 * Finds a key text such as "+" in keyLabels and returns the localized spoken name at the
		 * same index, or "" when the text is not found.
		 */
		private String labelForKey(String keyText) {
			int i;
			for (i = 0; i < keyLabels.length; i++)
				if (keyLabels[i].equals(keyText))
					break;
			if (i == keyLabels.length)
				i = -1;

			if (i != -1)
				return keyLabelsLocalized[i];
			else
				return "";
		}
		/**
		 * Mode 2 handler: edits the expression in inputBuffer for one keypad index, speaks
		 * feedback, then plays the key sound and redraws. A negative index (the display area)
		 * changes nothing. It reads the expression, or after equals the expression followed by its
		 * result. The guards keep the text evaluable: nothing after %, no % after an operator, and
		 * equals only when the text does not end in an operator.
		 */
		public void handleKeyPress(int keyCode) {
			char pressedKey;
			if (keyCode < 0) {
				pressedKey = 0;
				if (lastResult=="") {
					StringBuffer exTemp = new StringBuffer()
							.append(getString(R.string.you_have_entered))
							.append(formatExpression(inputBuffer.toString()));
					announce(exTemp.toString());
				}else {
					StringBuffer exTemp = new StringBuffer();
					exTemp.append(getString(R.string.you_have_entered_an));
					String result =lastResult.toString();
					String buffer =inputBuffer.toString();
					// equalSign receives exTemp after the expression has been appended to it, so
					// the chosen word follows the expression's last digit.
					exTemp.append(formatExpression(result))
					.append(equalSign(exTemp))
					.append(formatExpression(buffer));
					announce(exTemp.toString());
				}
			}else if (keyCode > keyLabels.length+1) {
				// Indices above 18 mean equals. Index 17 means clear all; it is carried as the
				// first character of the localized zero label and matched further down.
				pressedKey = '=';	
			} else if (keyCode == keyLabels.length) {
				pressedKey = zeroLabel.charAt(0);
			}
			else {
				pressedKey = keyLabels[keyCode].charAt(0);
			}

			// Point rules. After an operator it starts "0.". Right after another point it only
			// marks decimalDigits. When the number already has a point elsewhere, it adds nothing.
			// Right after equals it starts a new "0." entry.
			if (pressedKey == '.') {
				char lchar = inputBuffer.charAt(inputBuffer.length() - 1);
				if (lchar == '%') {
					announce(getString(R.string.please_enter_the_correctformula));
				}else {
					if (isOperator(lchar)) {
						inputBuffer.append(0);
						inputBuffer.append(pressedKey);
						decimalDigits++;
					}else if (lchar=='.') {
						decimalDigits++;
					}else if (decimalDigits == 0){
						if (pressCount != 0) {
							lastResult = "";
							inputBuffer = new StringBuffer();
							inputBuffer.append(0);
							inputBuffer.append(pressedKey);
							pressCount = 0;
							decimalDigits++;
						} else {
							inputBuffer.append(pressedKey);
							decimalDigits++;
						}
					}
					announce(formatExpression(inputBuffer.toString()).toString());
				}
				
			} else if (pressedKey == '%') {
				// On a bare "0", percent acts as a silent full clear.
				if (inputBuffer.toString().equals("0")) {
					touchActive = false;
					this.pressedKey = -1;
					hasDecimalPoint = false;
					resultShown = false;
					inputBuffer = new StringBuffer();
					inputBuffer.append('0');
					lastResult = "";
					decimalDigits = 0;
				} else	if (!isOperator(inputBuffer.charAt(inputBuffer.length() - 1))) {
					if (inputBuffer.charAt(inputBuffer.length() - 1)=='%') {
						announce(getString(R.string.please_enter_the_correctformula));
					}else {
						inputBuffer.append(pressedKey);
					}
				} else {
					announce(getString(R.string.please_enter_the_correctformula));
				}
			} else if (pressedKey == 'C') {
				// Delete: a single character becomes "0", or the already-zero message is spoken if
				// it is "0". Otherwise the last character is removed; removing the point clears
				// decimalDigits, and a lone "-" left behind becomes "0".
				if (inputBuffer.length() == 1) {
					if (inputBuffer.charAt(0) != '0') {
						inputBuffer.deleteCharAt(0);
						inputBuffer.append('0');
					} else {
						announce(zeroedLabel1);	
					}
				} else {
					char ch = inputBuffer.charAt(inputBuffer.length() - 1);
					inputBuffer.deleteCharAt(inputBuffer.length() - 1);
					if (ch == '.') {
						decimalDigits = 0;
						hasDecimalPoint = false;
					}
					if (inputBuffer.length() == 1
							&& inputBuffer.charAt(0) == '-') {
						inputBuffer.deleteCharAt(0);
						inputBuffer.append('0');
					}
				}
				announce(formatExpression(inputBuffer.toString()).toString());
				
			} else if (pressedKey == '=') {
				if (isOperator(inputBuffer.charAt(inputBuffer.length() - 1))) {
					announce(getString(R.string.please_enter_the_correctformula));
				} else{
					
					// toPostfix strips a leading minus from inputBuffer, so its presence is saved
					// first. Example: "-2*3" evaluates to -6, lastResult becomes "-2*3" and the
					// display shows "-6".
					if (inputBuffer.charAt(0) == '-') {
						pendingLabel = "-";
					}else {
						pendingLabel = "";
					}
					boolean evaluated = false;
					try {
						ArrayList<String> result = toPostfix(inputBuffer.toString());
						evaluated = evaluatePostfix(result);
						if (evaluated) {
							// pressCount marks that a result is showing, and decimalDigits is
							// cleared for the next entry.
							pressCount++;
							decimalDigits = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A failed evaluation, for example a division by zero, leaves the expression
					// in place, so the stripped minus is put back.
					if (!evaluated && pendingLabel.equals("-")) {
						inputBuffer.insert(0, '-');
					}
					announce(formatExpression(inputBuffer.toString()).toString());
					
					// Equals on a bare number gives the same text ("5" stays "5"), and such
					// entries are not recorded; neither is an expression that could not be evaluated.
					if (evaluated && !TextUtils.equals(inputBuffer,lastResult)) {
						historyRecorder.addRecord(lastResult, inputBuffer.toString());
					}
				}
			} else if (pressedKey == zeroLabel.charAt(0)) {
				// Clear all (index 17) resets the expression, lastResult, decimalDigits and the
				// enlarged key highlight, then speaks the zeroed message.
				touchActive = false;
				this.pressedKey = -1;
				hasDecimalPoint = false;
				resultShown = false;
				inputBuffer = new StringBuffer();
				inputBuffer.append('0');
				lastResult = "";
				decimalDigits = 0;
				announce(zeroedLabel);
			
			} else if (isOperator(pressedKey)) {
			// Operators. On a bare "0" only minus is taken, as a leading sign; any other operator
			// leaves "0". Right after an operator the new one replaces it, except that an operator
			// on a lone "-" gives back "0". Otherwise the operator is appended, continuing from
			// any shown result.
			decimalDigits = 0;
			pressCount = 0;
			if (inputBuffer.length() == 1 && inputBuffer.charAt(0) == '0') {
				if (pressedKey=='-') {
					inputBuffer = new StringBuffer();
					inputBuffer.append(pressedKey);
					announce(getString(R.string.negative));
				}else {
					inputBuffer = new StringBuffer();
					inputBuffer.append(0);
					
				}
			} else {
				if (isOperator(inputBuffer.charAt(inputBuffer.length() - 1))) {
					if (inputBuffer.length() == 1 && inputBuffer.charAt(0) == '-') {
						inputBuffer = new StringBuffer();
						inputBuffer.append(0);
					}else{
						inputBuffer.deleteCharAt(inputBuffer.length() - 1);
						inputBuffer.append(pressedKey);
					}
				} else{
					inputBuffer.append(pressedKey);		
					}
				}
			} else if (keyCode>=0){
				if (inputBuffer.charAt(inputBuffer.length() - 1) == '%') {
					announce(getString(R.string.please_enter_the_correctformula));
				} else{
				if (pressCount != 0) {
					lastResult = "";
					inputBuffer = new StringBuffer();
					pressCount = 0;
				}
				if (inputBuffer.length() == 1 && inputBuffer.charAt(0) == '0') {
					if (keyCode>=0) {					
						inputBuffer.deleteCharAt(0);
					}
				}
				if (decimalDigits != 0) {
					if ((inputBuffer.substring(inputBuffer.lastIndexOf(".")).length()) < 10) {
						inputBuffer.append(pressedKey);
					} else {
						announce(digitLimitLabel);
					}
				} else if (inputBuffer.length() < 30) {
					inputBuffer.append(pressedKey);
				} else {
					announce(digitLimitLabel);
				}
				}
			}		
			// Reached for every index, including refused input and the display read-out, so every
			// press makes the sound.
			CalculatorSimple.playKeySound();
			invalidate();
		}

		/**
		 * Speaks a key's name without pressing it; used on hardware key-down and for touch in mode
		 * 1. Index -1 (the display) reads the running calculation. With no pending operator it
		 * reads the input alone; with minus pending, the negative word and the input; otherwise
		 * currentValue, the operator's name and the input. Equals speaks the word from equalSign.
		 */
		public void announceKey(int keyCode) {
			String str;
			if (keyCode == -1) {
				str = readingsLabel + ":";
				if (pendingOperator == '\0') {
					str += inputBuffer.toString();
				} else if (pendingOperator == '-') {
					str += negativeLabel + inputBuffer.toString();
				} else {
					// Relies on currentValue being non-null whenever pendingOperator is set, which
					// pressKeyTap keeps true.
					str += currentValue.toPlainString() + labelForKey("" + pendingOperator)
							+ inputBuffer.toString();
				}
			} else if (keyCode>keyLabels.length+1) {
				str = equalSign(inputBuffer);
			} else if (keyCode == keyLabels.length) {
				str = zeroLabel;
			} else if (keyCode == keyLabels.length+1) {
				str = moreLabel;
			} else {
				str = keyLabelsLocalized[keyCode];
			}
			announce(str);
		}

		/**
		 * Locks the screen to portrait except on the one device prefix checked. It also resets the
		 * shared entry state to "0" with no pending operator and no shown result.
		 */
		public KeypadView(Context ctx) {
			super(ctx);

			if (!deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			this.touchActive = false;
			this.pressedKey = -1;
			hasDecimalPoint = false;
			inputBuffer = new StringBuffer();
			inputBuffer.append('0');
			pendingOperator = '\0';
			resultShown = false;
		}

		/**
		 * Only the four binary operators; percent is handled separately.
		 */
		private boolean isOperator(char ch) {
			return ch == '+' || ch == '-' || ch == '*'
					|| ch == '/';
		}

		/**
		 * The top 20% of the view is a white display and the bottom 80% a black keypad of 5 rows
		 * and 4 columns. Example: a view 480 wide and 800 high gives keypadTop 160 and keys 120
		 * wide and 128 high. The display shows, right-aligned, a small line above the input and
		 * the input in large text. While a touch is active, the touched key's label is drawn large
		 * and red.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			viewWidth = getWidth();
			viewHeight = getHeight();
			keypadHeight = (int) (((double) viewHeight) * 0.8);
			keypadWidth = viewWidth;
			keypadTop = viewHeight - keypadHeight;
			keyHeight = keypadHeight / 5;
			keyWidth = keypadWidth / 4;
			displayWidth = keypadWidth;

			paint.setTypeface(Typeface.MONOSPACE);
			paint.setColor(0xFFFFFFFF);
			// Both rectangles are built on the first draw and reused afterwards, so they keep the
			// size from that draw.
			if (this.backgroundRect == null)
				backgroundRect = new Rect(0, 0, viewWidth,
						viewHeight);

			canvas.drawRect(backgroundRect, paint);
			paint.setColor(0xFF000000);

			if (this.displayRect == null)
				displayRect = new Rect(0, keypadTop, keypadWidth,
						keypadTop + keypadHeight);

			canvas.drawRect(displayRect, paint);
			paint.setColor(0xFFFFFFFF);
			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setStrokeWidth(2);
			} else {
				paint.setStrokeWidth(5);
			}
			// vert
			float top = keypadTop;
			// Vertical lines stop one row short of the bottom. The bottom row's lines are drawn
			// later, from the view bottom up to where the label loop leaves bot, which is the top
			// of that row.
			float bot = keypadTop + keypadHeight - keyHeight;
			float labelLeft = 0;
			for (int i = 0; i < (4 - 1); i++) {
				labelLeft += keyWidth;
				canvas.drawLine(labelLeft, top, labelLeft, bot, paint);
			}

			// horiz
			labelLeft = 0;
			float right = keypadWidth;
			top = keypadTop;
			for (int i = 0; i < (5 - 1); i++) {
				bot = top + keyHeight;
				canvas.drawLine(labelLeft, bot, right, bot, paint);
				top = bot;
			}

			bot = keypadTop;
			paint.setColor(0xFFFFFFFF);
			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setTextSize(20);
				for (int i = 0; i < 4; i++) {
					bot += keyHeight;
					labelLeft = 0 - keyWidth;
					for (int j = 0; j < 4; j++) {
						labelLeft += keyWidth;
						String keyLabel = keyLabels[i * 4 + j];
						float textWidth = paint.measureText(keyLabel);
						// luwen centers the label in its key; a label wider than the key starts at
						// a small fixed margin instead. The other branch does the same with its
						// own sizes.
						float luwen = (keyWidth - textWidth) / 2;
						if (luwen < 0) {
							luwen = 5;
						}
						// The baseline sits (keyHeight - textSize) / 2 above the bottom of the
						// row, which roughly centers text of that size vertically.
						canvas.drawText(keyLabel, labelLeft + luwen, bot
								- ((keyHeight - 20) / 2), paint);
					}
				}
			} else {
				paint.setTextSize(40);
				for (int i = 0; i < 4; i++) {
					bot += keyHeight;
					labelLeft = 0 - keyWidth;
					for (int j = 0; j < 4; j++) {
						labelLeft += keyWidth;
						String keyLabel = keyLabels[i * 4 + j];
						float textWidth = paint.measureText(keyLabel);
						float luwen = (keyWidth - textWidth) / 2;
						if (luwen < 0) {
							luwen = 10;
						}
						canvas.drawText(keyLabel, labelLeft + luwen, bot
								- ((keyHeight - 40) / 2), paint);
					}
				}
			}
			
			String equal1 = "=";
			String zero1 = getString(R.string.zero);
			String more1 = getString(R.string.more);
			// Bottom row: %, the clear-all label, the more label and =, matching indices 16 to 19
			// from keyAt.
			float semitop = keypadTop + keypadHeight;
			float lverticle = keyWidth;
			float lverticle2 = keyWidth * 2;
			float lverticle3 = keyWidth * 3;
			canvas.drawLine(lverticle, semitop, lverticle, bot, paint);
			canvas.drawLine(lverticle2, semitop, lverticle2, bot, paint);
			canvas.drawLine(lverticle3, semitop, lverticle3, bot, paint);

			float equalWidth = paint.measureText(equal1);
			float zeroWidth = paint.measureText(zero1);
			float percentWidth = paint.measureText("%");
			float moreWidth = paint.measureText(more1);
			float equalLeftRu = lverticle3 + ((keyWidth - equalWidth) / 2);
			float zeroLeftRu = lverticle + ((keyWidth - zeroWidth) / 2);
			float percentLeftRu = (keyWidth - percentWidth) / 2;// 百分比
			float moreLeftRu = lverticle2 + ((keyWidth - moreWidth) / 2);// more
			float equalByRu;
			float percentByRu;
			float zeroByRu;
			float moreByRu;

			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				equalByRu = (keyHeight - 20) / 2;
				zeroByRu = (keyHeight - 20) / 2;
				percentByRu = (keyHeight - 20) / 2;
				moreByRu = (keyHeight - 20) / 2;
			} else {
				equalByRu = (keyHeight - 40) / 2;
				zeroByRu = (keyHeight - 40) / 2;
				percentByRu = (keyHeight - 40) / 2;
				moreByRu = (keyHeight - 40) / 2;
			}

			canvas.drawText("=", equalLeftRu, semitop - equalByRu, paint);
			canvas.drawText("%", percentLeftRu, semitop - percentByRu, paint);
			canvas.drawText(zero1, zeroLeftRu, semitop - zeroByRu, paint);
			canvas.drawText(more1, moreLeftRu, semitop - moreByRu, paint);
			
			// Mode 2 shows the last evaluated expression above the input. Other modes show the
			// running total with its pending operator once a total exists.
			if (calculatorMode == 2) {
				paint.setColor(0xFF000000);
				if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
					paint.setTextSize(15);
					paint.setTypeface(Typeface.MONOSPACE);
					int keypadTopRu = (int) (keypadTop * 0.4);
					float exByRu = keypadTopRu - ((keypadTopRu - 15) / 2);
					
					float textWidth = paint.measureText(lastResult);
					float moveLeft = keypadWidth - textWidth - 5;
					canvas.drawText(lastResult, moveLeft, exByRu, paint);

				} else {
					paint.setTextSize(30);
					paint.setTypeface(Typeface.MONOSPACE);
					int keypadTopRu = (int) (keypadTop * 0.4);
					float exByRu = keypadTopRu - ((keypadTopRu - 30) / 2);
					
					float textWidth = paint.measureText(lastResult);
					float moveLeft = keypadWidth - textWidth - 10;
					canvas.drawText(lastResult, moveLeft, exByRu, paint);

				}
			}else {
				if (currentValue != null) {
					paint.setColor(0xFF000000);
					if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
						
						paint.setTextSize(15);
						paint.setTypeface(Typeface.MONOSPACE);
						int keypadTopRu = (int) (keypadTop * 0.4);
						float exByRu = keypadTopRu - ((keypadTopRu - 15) / 2);
						String temp = currentValue.toPlainString();
						int length = temp.length();
						// A plain form longer than 13 characters is swapped for
						// stripTrailingZeros().toString(), which may use exponent notation; for
						// example, 1 followed by 20 zeros becomes "1E+20".
						if (length > 13) {
							temp = currentValue.stripTrailingZeros().toString();
						}
						if (pendingOperator != '\0') {
							temp += pendingOperator;
						}
						float textWidth = paint.measureText(temp);
						float moveLeft = keypadWidth - textWidth - 5;

						canvas.drawText(temp, moveLeft, exByRu, paint);

					} else {
						paint.setTextSize(30);
						paint.setTypeface(Typeface.MONOSPACE);
						int keypadTopRu = (int) (keypadTop * 0.4);
						float exByRu = keypadTopRu - ((keypadTopRu - 30) / 2);
						String temp = currentValue.toPlainString();
						int length = temp.length();
						if (length > 13) {
							temp = currentValue.stripTrailingZeros().toString();
						}
						if (pendingOperator != '\0') {
							temp += pendingOperator;
						}
						float textWidth = paint.measureText(temp);
						float moveLeft = keypadWidth - textWidth - 10;

						canvas.drawText(temp, moveLeft, exByRu, paint);

					}
				}

			}

			paint.setColor(0xFF000000);
			if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
				paint.setTextSize(25);
				paint.setTypeface(Typeface.MONOSPACE);
				String text = inputBuffer.toString();
				int topHeight = keypadTop;
				// Places the input's baseline so that text of this size sits roughly centered in
				// the lower 60% of the display area.
				float height = (int) ((topHeight * 0.6 - 25) / 2);
				float textWidth = paint.measureText(text);
				float moveLeft = keypadWidth - textWidth - 5;

				canvas.drawText(text, moveLeft, topHeight - height, paint);

			} else {
				paint.setTextSize(50);
				paint.setTypeface(Typeface.MONOSPACE);
				String text = inputBuffer.toString();
				int topHeight = keypadTop;
				float height = (int) ((topHeight * 0.6 - 50) / 2);
				float textWidth = paint.measureText(text);
				float moveLeft = keypadWidth - textWidth - 10;

				canvas.drawText(text, moveLeft, topHeight - height, paint);

			}
			
			if (this.touchActive)
				if (this.pressedKey >= 0) {
					String label;
					if (this.pressedKey < keyLabels.length) {
						label = keyLabels[this.pressedKey];
						if(label== ".")label="·";
					} else if (this.pressedKey == keyLabels.length)
						label = zero1;
					else if (this.pressedKey == keyLabels.length + 1)
						label = more1;
					else if (this.pressedKey > keyLabels.length + 1)
						label = equal1;// 等号
					else{
						label = "";
					}
					paint.setColor(0xFFFF0000);
					if (deviceModel.startsWith("samsung_GT-B5510_GT-B5510")) {
						paint.setTextSize(125);
						paint.setTypeface(Typeface.SERIF);
						float textWidth = paint.measureText(label);
						float pressedLeft = (this.viewWidth - textWidth) / 2F;
						canvas.drawText(label, pressedLeft, this.viewHeight
								- ((this.viewHeight - 200) / 2), paint);
					} else {
						paint.setTextSize(150);
						paint.setTypeface(Typeface.SERIF);
						float textWidth = paint.measureText(label);
						float pressedLeft = (this.viewWidth - textWidth) / 2F;
						canvas.drawText(label, pressedLeft, this.viewHeight
								- ((this.viewHeight - 400) / 2), paint);
					}
				}
		}

		/**
		 * When SpeakServiceClient reports accessibility as enabled, hover events are converted
		 * into touch events and passed to onTouchEvent, and the converted copy is recycled
		 * afterwards. Otherwise hover events are consumed and do nothing.
		 */
		@Override
		public boolean onHoverEvent(android.view.MotionEvent event) {
			if (SpeakServiceClient.getInstance().isAccessibilityEnabledNow()) {
				MotionEvent event2 = MotionEventCompat.toMouseEvent(event);
				boolean b = this.onTouchEvent(event2);
				event2.recycle();
				return b;
			} else {
				return true;
			}
		};

		/**
		 * A finger down schedules LongPressTask for 50 ms later, and only after it has run do
		 * moves and the lift count. Moving onto another key speaks that key. Lifting presses the
		 * key under the finger; index 18 opens the mode menu and -1 reads the display. Gestures
		 * recognized from the recorded points can instead open the copy menu during a move or
		 * close the screen on lift.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				prepareForGesture(event);
				longPressFired = false;
				if (this.repeatHandler == null)
					this.repeatHandler = new Handler();

				if (this.longPressTask != null)
					this.repeatHandler.removeCallbacks(longPressTask);

				// The event is copied with obtain because the framework reuses the original object
				// after this call returns.
				this.longPressTask = new LongPressTask(CalculatorSimple.this, this, MotionEvent.obtain(event));
				this.repeatHandler.postDelayed(this.longPressTask, 50);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				addForGesture(event, false);
				if (this.touchActive) {
					int tbp = this.keyAt(event.getX(), event.getY());
					// Off the keypad, if recognizeGesture returns 0x10b the copy menu opens, at
					// most once per touch.
					if(tbp == -1 && !longPressFired) {
						if(CommonUtils.recognizeGesture(points,point2s) == 0x10b) {
							longPressFired = true;
							showCopyMenu();
							return true;
						}
					}
					if (tbp != this.pressedKey) {
						this.pressedKey = tbp;
						CommonUtils.vibrateTick(CalculatorSimple.this);
						Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
						if (calculatorMode==2) {
							this.announceKeyTap(this.pressedKey);
						}else {
							this.announceKey(this.pressedKey);
						}
						this.postInvalidate();
					}
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				addForGesture(event, true);
				if (longPressFired)
					return true;

				// A lift before longPressTask has run cancels it and presses nothing.
				synchronized (CalculatorSimple.this) {
					if (!this.touchActive) {
						if (this.longPressTask != null)
							this.repeatHandler.removeCallbacks(longPressTask);

						return true;
					}
				}

				int gesture = CommonUtils.recognizeGesture(points, point2s);
				// If recognizeGesture returns 0x102, the back message is spoken and the screen
				// closes.
				if (gesture == 0x102) {
					speakMessage(getString(R.string.back));
					finish();
				} else {
					if (this.repeatHandler == null)
						this.repeatHandler = new Handler();

					synchronized (CalculatorSimple.this) {
						if (!this.touchActive) {
							return true;
						}

						// Cleared before dispatch so that the redraw no longer shows the enlarged
						// key.
						this.touchActive = false;
						int tbp = this.keyAt(event.getX(), event.getY());
						// Index 18 is the more key, which opens the mode menu instead of being
						// pressed.
						if (tbp == keyLabels.length + 1) {			
							openMenuChoose();
						} else{
							if (calculatorMode==2) {
								handleKeyPress(tbp);
							}else {
								pressKeyTap(tbp);
							}		
							this.postInvalidate();
						}
					}
				}
				break;
			}
			}

			return true;
		}

		/**
		 * Maps a point to column + 4 * row, using the sizes from the last onDraw; points at or
		 * above keypadTop give -1. Example: with keys 120 wide and 128 high and keypadTop at 160,
		 * the point (250, 700) is column 2, row 4, which is index 18, the more key.
		 */
		private int keyAt(float x, float y) {
			int keyPressed = -1;
			if (y > this.keypadTop) {
				keyPressed = (((int) (x / keyWidth)))+(4* ((int) ((y - this.keypadTop) / keyHeight)));
				if (keyPressed >=keyLabels.length) {
					keyPressed = (((int) (x / keyWidth)))+(4* ((int) ((y - this.keypadTop) / keyHeight)));
				}
			}

			return keyPressed;
		}
		/**
		 * Mode 2 version of announceKey: the display area (-1) speaks only the readings label, and
		 * other indices are named the same way announceKey names them.
		 */
		public void announceKeyTap(int keyCode) {
			String str;
			str = null;
			if (keyCode == -1) {
				str = readingsLabel + ":";
			} else if (keyCode>keyLabels.length+1) {
				str = equalSign(inputBuffer);
			} else if (keyCode == keyLabels.length) {
				str = zeroLabel;
			} else if (keyCode == keyLabels.length+1) {
				str = moreLabel;
			}else{
				str = keyLabelsLocalized[keyCode];
			}
			announce(str);
		}
		
		/**
		 * Returns the localized equals word. When that word is the Korean particle "은", it becomes
		 * "는" if the text ends in 2, 4, 5 or 9, whose Korean readings end in a vowel. The pattern
		 * needs at least one character before that digit, so a lone digit keeps "은".
		 */
		private String equalSign(StringBuffer e){
			String equalSign = getString(R.string.equal_to);
			if (e != null && TextUtils.equals(equalSign, "은")) {
				if (Pattern.matches("^.+[2459]$", e)) {
					equalSign = "는";
				}
			}
			return equalSign;
		}
		/**
		 * Mode 1 handler: runs each key at once against currentValue and pendingOperator, left to
		 * right without precedence, then plays the sound and redraws. Example: for 5 + 3 * 2 =,
		 * pressing * makes the total 8 and speaks it, and = gives 16, stored in historyBuffer as
		 * 5, plus, 3, times, 2, "=16". A negative index (the display) speaks the history and the
		 * typed number, then returns with no sound.
		 */
		public void pressKeyTap(int keyCode) {
			char pressedKey;
			if (keyCode < 0) {
				if (historyBuffer != null && historyBuffer.length() != 0) {
					StringBuffer resultTemp = new StringBuffer();
					resultTemp.append(getString(R.string.you_have_entered_an)).append(historyBuffer.toString());
					if(!resultShown)resultTemp.append(new BigDecimal(inputBuffer.toString()).toPlainString());	
					announce(resultTemp.toString());
				}
				return;
			}
			else if (keyCode>keyLabels.length+1) {
				pressedKey = '=';	
			} else if (keyCode == keyLabels.length) {
				pressedKey = zeroLabel.charAt(0);
			}
			else {
				pressedKey = keyLabels[keyCode].charAt(0);
			}
			if (this.isOperatorKey(pressedKey)) {
				// Minus as the first key starts a negative number: the total becomes 0 with minus
				// pending, so the next number is subtracted from 0.
				if (currentValue == null && inputBuffer.toString().equals("0") && pressedKey == '-') {
					speakMessage(negativeLabel);// 负数
					currentValue = new BigDecimal(0);
					hasDecimalPoint = false;
					inputBuffer = new StringBuffer();
					inputBuffer.append('0');
					pendingOperator = pressedKey;
					historyBuffer.append(negativeLabel);
					expressionBuffer.append(pressedKey);
					if (resultShown) {
						resultShown = false;
					}
				} else {
					operand = new BigDecimal(inputBuffer.toString());
					// A zero entry is skipped, so an operator pressed right after another only
					// replaces pendingOperator. A non-zero entry is appended to both histories and
					// folded into the total. After a shown result, the histories restart and the
					// result still in inputBuffer becomes the first operand.
					if(operand.doubleValue()!=0){
						if (resultShown) {
							historyBuffer = new StringBuffer();
							expressionBuffer = new StringBuffer();
						}						
						historyBuffer.append(operand.toPlainString() + labelForKey("" + pressedKey));
						expressionBuffer.append(operand.toPlainString()).append(pressedKey) ;
						if (pendingOperator == '\0') {
							currentValue = operand;
						} else {//还有待运的操作符
							// applyOperator returns null on division by zero, which leaves the
							// total unchanged.
							operand = applyOperator(pendingOperator, currentValue, operand);
							if (operand != null) {
								currentValue = operand;
							}						
						}
					}

					if (currentValue == null) {
						currentValue = new BigDecimal(0);
					}else{
						announce(currentValue.toPlainString() + labelForKey("" + pressedKey));
					}
					hasDecimalPoint = false;
					inputBuffer = new StringBuffer();
					inputBuffer.append('0');
					pendingOperator = pressedKey;
					if (resultShown) {
						resultShown = false;
					}		
				}
			} else if (pressedKey == '%') {
				// Percent turns the typed number into that number divided by 100 and folds it into
				// the total with the pending operator, which stays pending. Example: 200 + 10 %
				// gives a total of 200.1, with + still pending and the input back at 0.
				BigDecimal temp = new BigDecimal(inputBuffer.toString().substring(0,inputBuffer.length()));
				temp = applyOperator(pressedKey, temp, null);				
				inputBuffer.replace(0,inputBuffer.length(),temp.toString());
				operand = temp;		
				if (pendingOperator == '\0') {//第一个操作符
					currentValue = operand;
				} else {//还有待运的操作符
					operand = applyOperator(pendingOperator, currentValue, operand);
					if (operand != null) {
						currentValue = operand;
					}						
				}		
				if (currentValue == null) {
					currentValue = new BigDecimal(0);
				}else{
					announce(currentValue.toPlainString());
				}
				inputBuffer = new StringBuffer();
				inputBuffer.append(0);			
			} else if (pressedKey == '.') {
				// A second point in the same number is refused, and the number is read back
				// instead.
				if (hasDecimalPoint) {
					announce(inputBuffer.toString());
				} else {
					hasDecimalPoint = true;
					inputBuffer.append(pressedKey);
					announce(getString(R.string.point));
				}
			} else if (pressedKey == 'C') {
				// Delete on a lone "0" clears the whole pending calculation. Otherwise it works as
				// in handleKeyPress: the last character is removed and a lone leftover "-" becomes
				// "0".
				if (inputBuffer.length() == 1) {
					if (inputBuffer.charAt(0) != '0') {
						inputBuffer.deleteCharAt(0);
						inputBuffer.append('0');
					} else {
						currentValue = null;
						pendingOperator = '\0';
						historyBuffer = new StringBuffer();
						expressionBuffer = new StringBuffer();
						announce(zeroedLabel1); // zero
					}
				} else {
					char ch = inputBuffer.charAt(inputBuffer.length() - 1);
					inputBuffer.deleteCharAt(inputBuffer.length() - 1);
					if (ch == '.') {
						hasDecimalPoint = false;
					}
					if (inputBuffer.length() == 1
							&& inputBuffer.charAt(0) == '-') {
						inputBuffer.deleteCharAt(0);
						inputBuffer.append('0');
					}
				}
				announce(inputBuffer.toString());
			} else if (pressedKey == '=') {
				// Equals with nothing pending only reads the number. Otherwise it speaks the
				// total, the operator and the number, then the result. The result replaces
				// inputBuffer and ends the calculation with resultShown set. On division by zero
				// nothing changes.
				if (pendingOperator == '\0') {
					announce(inputBuffer.toString());
				} else {//结果
					announce(currentValue.toPlainString() + pendingOperator);
					announce(inputBuffer.toString());
					operand = new BigDecimal(inputBuffer.toString());
					BigDecimal result = applyOperator(pendingOperator,currentValue, operand);
					if (result != null) {
						historyBuffer.append(operand.toPlainString());
						expressionBuffer.append(operand.toPlainString());
						historyBuffer.append("=").append(result.toPlainString());
						inputBuffer = new StringBuffer();
						inputBuffer.append(result.toPlainString());
						announce(pressedKey + inputBuffer.toString());
						if (inputBuffer.toString().contains(".")) {
							hasDecimalPoint = true;
						} else {
							hasDecimalPoint = false;
						}
						pendingOperator = '\0';
						currentValue = null;
						resultShown = true;
					}
				}
			} else if (pressedKey == zeroLabel.charAt(0)) {
				touchActive = false;
				this.pressedKey = -1;
				hasDecimalPoint = false;
				resultShown = false;
				currentValue = null;
				pendingOperator = '\0';
				inputBuffer = new StringBuffer();
				inputBuffer.append('0');
				historyBuffer = new StringBuffer();
				expressionBuffer = new StringBuffer();
				announce(zeroedLabel);
			} else {
				// A digit typed after a shown result starts a new calculation.
				if (resultShown) {
					resultShown = false;
					hasDecimalPoint = false;
					pendingOperator = '\0';
					currentValue = null;
					inputBuffer = new StringBuffer();
					inputBuffer.append('0');
					historyBuffer = new StringBuffer();
					expressionBuffer = new StringBuffer();
				}
				if (inputBuffer.length() == 1 && inputBuffer.charAt(0) == '0') {
						inputBuffer.deleteCharAt(0);
				}
				// Allows at most 9 digits after the point, and at most 15 characters in a number
				// without a point.
				if (hasDecimalPoint) {
					if ((inputBuffer.substring(inputBuffer.lastIndexOf(".")).length()) < 10) {
						inputBuffer.append(pressedKey);
					} else {
						announce(digitLimitLabel);
					}
				} else if (inputBuffer.length() < 15) {
					inputBuffer.append(pressedKey);
				} else {
					announce(digitLimitLabel);
				}
			}
			CalculatorSimple.playKeySound();
			invalidate();
		}
		
		
		// 将中缀表达式转换为后缀表达式
					public ArrayList<String> toPostfix(String expression) throws Exception {
						// Tokenizes inputBuffer by collecting digits and points in sign until an
						// operator arrives, then reorders the tokens with an operator stack by
						// precedence. A leading minus is deleted from inputBuffer itself and
						// joined to the first number. Example: "12+3*4" gives tokens 12, +, 3, *,
						// 4 and postfix 12 3 4 * +; "50%+1" gives 50 % 1 +.
						Stack<String> stack = new Stack<String>();
						ArrayList<String> lijList = new ArrayList<String>();// 获得从左到右顺序操作符，数栈
						ArrayList<String> postList = new ArrayList<String>();
						String temp = "";
						String sign = "";
						for (int i = 0; i < inputBuffer.length(); i++) {
							// Only the first pass can see a leading minus. Deleting it shifts the
							// text, so character i is then the first digit and the loop bound
							// shrinks by one.
							if (inputBuffer.charAt(0) == '-') {
								sign = "-";
								temp = inputBuffer.deleteCharAt(0).toString();
								temp = "-" + inputBuffer.substring(i, i + 1);
							} else {
								temp = inputBuffer.substring(i, i + 1);
								char inputChar = temp.charAt(0);
								if (Character.isDigit(inputChar) || inputChar == '.') {
									temp = sign + temp;
								}	
							}
							// A number character that is not the last one is carried in sign and
							// the loop moves on; the last character completes the final number.
							if (this.operatorPrecedence(temp) == 0) {
								if (i + 1 != inputBuffer.length()) {
									sign = temp;
									continue;
								}else{
									lijList.add(temp);
								}
							} else {
								// At an operator, the collected number, if any, is emitted before
								// it.
								if (sign == "") {
									lijList.add(temp);
								} else {
									lijList.add(sign);// 负
									lijList.add(temp);
								}
							}
							sign = "";
						}
						for (int i = 0; i < lijList.size(); i++) {
							int x = operatorPrecedence(lijList.get(i));
							if (x== 0) {
								postList.add(lijList.get(i));
								continue;
							} else {
								if (stack.isEmpty()) {
									stack.push(lijList.get(i));
									continue;
								}
								// Operators of equal or higher precedence leave the stack first,
								// so equal operators run left to right: "8-2-1" gives 8 2 - 1 -.
								while (!stack.isEmpty() && x <= operatorPrecedence(stack.peek())) {
									postList.add(stack.pop());
								}
								stack.push(lijList.get(i));// 从栈中出栈的优先级高或等于当前操作符
							}
						}
						while (!stack.isEmpty()) {
							postList.add(stack.pop());
						}
						return postList;
					}
					/**
					 * Returns 1 for + and -, 2 for * and /, and 3 for %. A 0 marks any other token
					 * as a number, including signed ones such as "-5".
					 */
					public int operatorPrecedence(String operator) {
						if (operator.equals("+") || operator.equals("-")) {
							return 1;		
						} else if (operator.equals("*") || operator.equals("/")) {
							return 2;
						} else if(operator.equals("%")){
							return 3;
						}else {
							return 0;
						}
					}
					
					/**
					 * Turns an expression into speakable text. A leading minus becomes the
					 * negative word and the remaining symbols become operator words, so "-3*4"
					 * reads as the negative word, 3, the multiply word, 4. The string must not be
					 * empty, because its first character is read.
					 */
					public StringBuffer formatExpression(String expression){
						StringBuffer strBuffer = new StringBuffer();
						if (expression.charAt(0)=='-') {
							strBuffer.append(getString(R.string.negative));
							expression = expression.substring(1);
						}
						strBuffer.append(expression.replace("+",getString(R.string.plus))
								.replace("-",getString(R.string.minus))
								.replace("*",getString(R.string.multiply))
								.replace("/",getString(R.string.divide))
								.replaceAll("%",getString(R.string.percentage)));
						return strBuffer;					
					}
					/**
					 * Mode 1 arithmetic: returns operand1 op operand2, or speaks a warning and
					 * returns null on division by zero. Division is exact when possible and
					 * otherwise rounded half-even to 5 places, so 1/3 gives 0.33333. '%' ignores
					 * operand2 and divides operand1 by 100. Trailing zeros are stripped, and a
					 * zero of any scale becomes a plain 0.
					 */
					private BigDecimal applyOperator(char operator, BigDecimal operand1,BigDecimal operand2) {
						BigDecimal result =null;
						switch (operator) {
						case '+':
							result= operand1.add(operand2);
							break;
						case '-':
							result=operand1.subtract(operand2);
							break;
						case '*':
							result=operand1.multiply(operand2);
							break;
						
						case '/':
							if (operand2.doubleValue()==0) {
								speakMessage(divideByZeroLabel); 
								return null;
							}
							try {
								result=operand1.divide(operand2);
							} catch (ArithmeticException e) {
								result=operand1.divide(operand2, 5, BigDecimal.ROUND_HALF_EVEN);
							}		
							break;
						case '%':
							result= operand1.divide(new BigDecimal(100));
							break;
						}
						
						result = result.stripTrailingZeros();
						return result.doubleValue()==0?new BigDecimal("0"):result;
						
					}
					// 计算后缀表达   
					public boolean evaluatePostfix(ArrayList<String> postList) {
						// Evaluates the postfix tokens with a number stack. Numbers are pushed, %
						// replaces the top value with top/100, and a binary operator pops the
						// right operand, then the left. On success lastResult takes the expression
						// text with pendingLabel in front and inputBuffer takes the result; for
						// example, 12 3 4 * + gives 24. Division by zero returns false before
						// either is changed, and an exception such as an empty stack also gives
						// false.
						BigDecimal result;
						BigDecimal operand1;
						BigDecimal operand2;
						Stack<BigDecimal> stack = new Stack<BigDecimal>();// 用于存放数的栈
						try {
							for (int i = 0; i < postList.size(); i++) {
								int operator = operatorPrecedence(postList.get(i));//用数字的变量(int)代替运算符
								if(operator == 0){
									stack.push(new BigDecimal(postList.get(i)));
								} else if (operator == 3) {
									operand2=stack.pop();
									result = applyOperatorByName(operand2,new BigDecimal(0),"%");
									Log.e("-----",result+"---");
									if (result == null)
										return false;
									stack.push(result);
								}else{
									operand1 = stack.pop();// 从栈中拿出两个数
									operand2 = stack.pop();
									result = applyOperatorByName(operand1,operand2, postList.get(i));
									if (result == null)
										return false;
									stack.push(result);
								}	
							}
							lastResult = pendingLabel+inputBuffer.toString();
							inputBuffer = new StringBuffer();
							result = new BigDecimal(stack.pop().toString());// 从栈中拿出计算结果
							inputBuffer.append(result.toPlainString());
							return true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
					
					/**
					 * Mode 2 arithmetic in stack order: operand1 is the right-hand value and
					 * operand2 the left, so "-" gives operand2 - operand1. Quotients that do not
					 * terminate are rounded half-even to 8 places, so 2/3 gives 0.66666667.
					 * Division by zero speaks a warning and returns null, and an unknown operator
					 * also gives null. For % only operand1 is used.
					 */
					public BigDecimal applyOperatorByName(BigDecimal operand1,BigDecimal operand2, String operator) {
						BigDecimal result = null;
						if (operator.equals("+")) {
							result= operand2.add(operand1);
						} else if (operator.equals("-")) {
							result=  operand2.subtract(operand1);
						} else if (operator.equals("*")) {
							result=  operand2.multiply(operand1);
						} else if (operator.equals("/")) {
							if (operand1.doubleValue()==0) {
								speakMessage(divideByZeroLabel); 
								return null;
							}
							try {
								result=operand2.divide(operand1);
							} catch (ArithmeticException e) {
								result=operand2.divide(operand1, 8, BigDecimal.ROUND_HALF_EVEN);
							}
						}else if (operator.equals("%")) {
							result= operand1.divide(new BigDecimal(100));
							
						}
						return result;
					}
					/**
					 * Checks for the same four operators as isOperator.
					 */
					private boolean isOperatorKey(char pressedKey) {
						return pressedKey == '+' || pressedKey == '-'
								|| pressedKey == '*' || pressedKey == '/';
					}
	}// KeyPad

	private static void playKeySound() {
		playSoundEffect();
	}
	/**
	 * Plays the input sound at 30% volume when its loaded id is in soundIds, and does nothing
	 * otherwise.
	 */
	private static void playSoundEffect() {
		Integer id = soundIds.get(R.raw.input_effect);
		if (id != null) {
			soundPool.play(id, 0.3f, 0.3f, 1, 0, 1.0f);
		}
	}

	/**
	 * Runs 50 ms after a finger goes down. It marks the key under the starting point as pressed,
	 * speaks it in the style of the current mode, redraws, and sets touchActive so that later
	 * moves and the lift are handled. It holds the activity lock, as the lift handling does, while
	 * it changes touchActive.
	 */
	private static class LongPressTask implements Runnable {
		private final CalculatorSimple calculator;
		private final KeypadView keypadView;
		private final MotionEvent touchEvent;

		public LongPressTask(CalculatorSimple calculator,
				KeypadView keypadView, MotionEvent touchEvent) {
			this.calculator = calculator;
			this.keypadView = keypadView;
			this.touchEvent = touchEvent;
		}

		@Override
		public void run() {
			synchronized (this.calculator) {
				int key = this.keypadView.keyAt(this.touchEvent.getX(),this.touchEvent.getY());
				
				this.keypadView.pressedKey = key;
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				if (calculator.calculatorMode==2) {
					this.keypadView.announceKeyTap(key);
				}else {
					this.keypadView.announceKey(key);
				}
				this.keypadView.postInvalidate();
				this.keypadView.touchActive = true;
			}
		}
	}

	/**
	 * Builds the shared pool only once, with up to 4 simultaneous streams, and loads the input
	 * sound into it; later calls keep the existing pool.
	 */
	private static void initSoundPool(Context context) {
		if (soundPool == null) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			soundIds = new HashMap<Integer, Integer>();
			soundIds.put(R.raw.input_effect,
					soundPool.load(context, R.raw.input_effect, 1));
		}
	}

	/**
	 * Most spoken feedback goes through this method, which uses speakOnce.
	 */
	private void announce(final String text) {
		if (text == null)
			return;

		SpeakServiceClient.getInstance().speakOnce("[n2]" + text);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Names the current mode every time the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (calculatorMode==2) {
			SpeakServiceClient.getInstance().speakWithIntent(mContext, equationLabel);
		} else {
			SpeakServiceClient.getInstance().speakWithIntent(mContext, easyModeLabel);
		}
	}

}
