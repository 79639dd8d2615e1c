/*
 * A TextView for choosing an integer in [min, max] with D-pad steps or typed digits; the value is
 * shown as a number or a valueTexts entry and spoken on change. Every change funnels into
 * commitValue, which wraps or clamps, refreshes the text, asks the listeners for spoken text, and
 * clears any pending commit and speech. Typed digits build inputValue while a 3-second timeout is
 * pending. The timeout, the pound key, or a value that cannot take another digit commits the
 * entry. setRange has to be called before any change takes effect.
 */
package com.elvator.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SpeakServiceClient;
import com.elvator.common.Util2;

public class CommonPicker extends TextView {
	private int value, min, max, step;
	private int commitDelay;
	private String[] valueTexts;
	private boolean circulation;
	private Handler handler = new Handler();

	/**
	 * pendingCommit and hasPending are guarded by lock; hasPending is true only once the runnable
	 * has been posted to handler.
	 */
	private Runnable pendingCommit;
	private Object lock = new byte[0];
	private boolean hasPending = false;
	private KeyLongPressHandler keyHelper = new KeyLongPressHandler();
	private OnValueChangedListener valueChangedListener = null;
	private OnValueOverRangeListener overRangeListener = null;
	/**
	 * inputValue holds the number being typed; inputPending stays true from the first digit until
	 * a commit succeeds.
	 */
	private int inputValue = 0;
	private boolean inputPending = false;
	private Handler delayHandler = new Handler();
    /**
     * Non-null only while a 3-second input timeout is posted; guarded by inputLock.
     */
    private Runnable inputTimeout = null;
    private Object inputLock = new byte[0];

	public CommonPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CommonPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		circulation = false;
		// While step is -1, commitValue ignores every change; setRange sets it.
		step = -1;
	}

	/**
	 * Sets the range and the value, clamped to it. step is the count of values, the period that
	 * wrapping uses.
	 */
	public void setRange(int min, int max, int value) {
		this.min = min;
		this.max = max;
		this.step = max - min + 1;
		this.value = Math.max(min, Math.min(max, value));
		updateText();
	}

	/**
	 * Stops speech and removes any posted commit, so an older value cannot act after a newer one.
	 */
	private void clearPending() {
		SpeakServiceClient.getInstance().stopSpeaking();
		synchronized (lock) {
			if (hasPending) {
				handler.removeCallbacks(pendingCommit);
			}
			pendingCommit = null;
			hasPending = false;
		}
	}

	/**
	 * Sets a key listener that gets key events before CommonPicker handles them.
	 */
	@Override
	public void setOnKeyListener(View.OnKeyListener listener) {
		keyHelper.setOnKeyListener(listener);
	}

	/**
	 * Sets a long pressed event handler
	 */
	public void setOnKeyLongPressedListener(KeyLongPressHandler.OnKeyLongPressListener listener) {
		keyHelper.setLongPressListener(listener);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.valueChangedListener = listener;
	}

	public void setOnValueOverRangeListener(OnValueOverRangeListener listener) {
		this.overRangeListener = listener;
	}

	public void setOnValueSetChangeListener(OnValueSetChangeListener listener) {
	}

	/**
	 * A null text falls back to the current value. With a pending commit, the commit is posted
	 * after commitDelay once speech ends, but only if pendingCommit is still the same runnable, so
	 * a clearPending in between cancels it.
	 */
	private void showValue(String overText) {
		if(overText == null) { 
			overText = getValueString();
		}
		final String text = overText;
		final Runnable pendingTask = pendingCommit;
		if (pendingTask == null)
			SpeakServiceClient.getInstance().speakOnce(text);
		else
			SpeakServiceClient.getInstance().speakThenRun(text, new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						if (pendingCommit == pendingTask) {
							handler.postDelayed(pendingCommit, commitDelay);
							hasPending = true;
						}
					}
				}
			});
	}

	/**
	 * Acts only while an entry is pending; for example, typing 5 then star tries to commit -5 at
	 * once.
	 */
	private void negateInput() {
		if (cancelInputTimeout()) {
			inputValue = -inputValue;
			commitInput();
		}
	}

	private void startInputTimeout() {
		inputTimeout = new InputTimeoutTask();
		delayHandler.postDelayed(inputTimeout, 3000);
	}

	/**
	 * The identity check makes a task that was replaced or cancelled do nothing, even if it still
	 * runs.
	 */
	private class InputTimeoutTask implements Runnable {
		public void run() {
			synchronized (inputLock) {
				if (inputTimeout == this) {
					commitInput();
					inputTimeout = null;
				}
			}
		}
	}

	/**
	 * A pending timeout means an entry is in progress, so the digit extends it: 1 then 2 gives 12.
	 * With range 0..20, typing 3 commits at once, since 30 exceeds 20 and -3 is below 0. With
	 * range -50..50, 36 still waits, because star could make it -36.
	 */
	private synchronized void appendDigit(int digit) {
		if (cancelInputTimeout()) {
			inputValue = inputValue * 10 + digit;
		} else {
			inputValue = digit;
		}
		inputPending = true;
		if (inputValue * 10 > this.max && -inputValue < this.min) {
			commitInput();
		} else {
			startInputTimeout();
		}
	}
	
	/**
	 * Returns true when no entry is pending; otherwise it cancels the timeout and returns whether
	 * the entry was in range and committed.
	 */
	public synchronized boolean commitPendingInput() {
		return !cancelInputTimeout() || commitInput();
	}

	private boolean cancelInputTimeout() {
		synchronized (inputLock) {
			if (inputTimeout == null)
				return false;
	        delayHandler.removeCallbacks(inputTimeout);
	        inputTimeout = null;
	        return true;
		}
	}

	/**
	 * An out-of-range entry, such as 25 for 0..20, is not committed and the value stays unchanged.
	 */
	private boolean commitInput() {
		if (inputPending && this.min <= inputValue && inputValue <= this.max) {
			commitValue(inputValue);
			inputPending = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Out-of-range values wrap only when circulation is on: with range 1..12, 0 becomes 1 + ((-1 %
	 * 12) + 12) % 12 = 12, and the double modulo offsets Java's negative remainders. Otherwise the
	 * clamp below pulls the value to the nearer bound.
	 */
	private void commitValue(int newValue) {
		if(step == -1) return;
		
		clearPending();
		if (Math.abs(newValue - this.value) == 1)
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		int oldValue = this.value;
		if (newValue >= this.min && newValue <= this.max || !circulation) {
			this.value = newValue;
		} else {
			this.value = this.min + ((newValue - this.min) % this.step + this.step) % this.step;
		}
		this.value = Math.max(this.min, Math.min(this.max, this.value));
		updateText();
		String changedText = null;
		if (valueChangedListener != null) {
			changedText = valueChangedListener.getChangedText(oldValue, this.value);
		}
		// Uses the unwrapped newValue to tell which bound was crossed; this text takes priority
		// over the changed text.
		String overRangeText = null;
		if (overRangeListener != null) {
			if (newValue < this.min) {
				overRangeText = overRangeListener.getOverRangeText(false, this.circulation);
			} else if (newValue > this.max) {
				overRangeText = overRangeListener.getOverRangeText(true, this.circulation);
			}
		}

		showValue(overRangeText != null ? overRangeText : changedText);
	}

	private void updateText() {
		if (valueTexts != null) {
			setText(valueTexts[this.value]);
		} else {
			setText(this.value + "");
		}
	}

	public int getValue() {
		return this.value;
	}

	public String getValueString() {
		if (this.valueTexts != null)
			return this.valueTexts[this.value];
		else
			return this.value + "";
	}

	/**
	 * The key helper sees every key first. Digits are spoken and appended, star negates the entry,
	 * and pound commits it; other keys return false.
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyHelper.onKey(this, keyCode, event)) {
			return true;
		}
		Log.d("xw", "keyCode:" + keyCode);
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
			int digit = keyCode - KeyEvent.KEYCODE_0;
			SpeakServiceClient.getInstance().speakOnce(digit + "");
			appendDigit(digit);
			return true;
		case KeyEvent.KEYCODE_STAR:
			negateInput();
			return true;
		case KeyEvent.KEYCODE_POUND:
			commitPendingInput();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Up lowers the value and down raises it, each through commitValue.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHelper.onKeyDown(this, keyCode, event)) {
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			stepBy(-1);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			stepBy(1);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			return true;
		default:
			return false;
		}
	}

	public interface OnValueChangedListener {
		String getChangedText(int oldValue, int value);
	}

	/**
	 * isMax is true when the requested value was above max; the second argument receives the
	 * circulation flag.
	 */
	public interface OnValueOverRangeListener {
		String getOverRangeText(boolean isMax, boolean valueChange);
	}

	public interface OnValueSetChangeListener {
	}

	public void setCirculation(boolean circulation) {
		this.circulation = circulation;
	}

	/**
	 * Goes through commitValue, so wrapping, clamping and the ignore-before-setRange rule all
	 * apply.
	 */
	public void stepBy(int deltaValue) {
		this.commitValue(this.value + deltaValue);
	}
}
