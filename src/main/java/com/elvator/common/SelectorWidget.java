/*
 * Keeps three pickers and their prompts in parallel arrays; only the first count slots are used,
 * and current picks the active one. Keys and gesture listeners all lead to stepBy, next or
 * onBackPressed, and each move calls promptCurrent, which speaks the prompt and value. The result
 * is built only when next passes the last picker.
 */
package com.elvator.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonPicker;

/**
 * Picks one to three numbers in turn. Extras: Selectors (1 to 3) and, for each selector N,
 * StartValueN, EndValueN, CurrentValueN and CounterPromptN; with SpecialForDate the values wrap
 * around. Returns RESULT_OK with SelectResultN, or RESULT_CANCELED.
 * Up/down (keys or swipes) change the value, right/centre/enter go to the next selector and
 * confirm after the last one, left goes back to the previous one and cancels from the first.
 */
public class SelectorWidget extends TouchFormActivity {
	/**
	 * Each array has one slot per picker, indexed like current, from 0 to count - 1.
	 */
	private final CommonPicker[] pickers = new CommonPicker[3];
	private final String[] prompts = new String[3];
	private int count;
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_widget);

		Intent intent = getIntent();
		// Clamped, so 5 becomes 3 and 0 becomes 1.
		count = Math.max(1, Math.min(3, intent.getIntExtra("Selectors", 1)));
		boolean wrap = intent.getBooleanExtra("SpecialForDate", false);
		int[] ids = { R.id.picker1, R.id.picker2, R.id.picker3 };
		for (int i = 0; i < 3; i++) {
			pickers[i] = (CommonPicker) findViewById(ids[i]);
			// Hidden pickers are still stored, so no slot is null, though current never reaches
			// them.
			if (i >= count) {
				pickers[i].setVisibility(View.GONE);
				continue;
			}
			int start = intent.getIntExtra("StartValue" + (i + 1), 0);
			int end = intent.getIntExtra("EndValue" + (i + 1), 0);
			// A missing CurrentValueN starts at start; a missing EndValueN gives 0.
			pickers[i].setRange(start, end, intent.getIntExtra("CurrentValue" + (i + 1), start));
			pickers[i].setCirculation(wrap);
			// May be null; promptCurrent then speaks only the value.
			prompts[i] = intent.getStringExtra("CounterPrompt" + (i + 1));
		}
		pickers[0].requestFocus();

		GestureHandler gestureHandler = new GestureHandler(this, findViewById(R.id.linearlayout));
		gestureHandler.setFeatureEnabled(false);
		gestureHandler.setActionListener(1, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				pickers[current].stepBy(-1);
			}
		});
		gestureHandler.setActionListener(2, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				pickers[current].stepBy(1);
			}
		});
		gestureHandler.setActionListener(4, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				next();
			}
		});
		gestureHandler.setActionListener(3, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				onBackPressed();
			}
		});
		gestureHandler.setActionListener(20, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				promptCurrent();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the front, so the active picker is announced again.
		promptCurrent();
	}

	private void promptCurrent() {
		// Kept equal to the active prompt, so it changes whenever current moves.
		mContextHelpString = prompts[current];
		// A prompt "Hour" with value 7 is spoken as "Hour,7".
		SpeakServiceClient.getInstance().speakOnce(
				(prompts[current] != null ? prompts[current] + "," : "") + pickers[current].getValueString());
	}

	/**
	 * Moves to the next selector, or returns every value after the last one.
	 */
	private void next() {
		// When pending input is not accepted, the selector stays where it is.
		if (!pickers[current].commitPendingInput()) {
			return;
		}
		// With count 2, the first call moves from 0 to 1 and the second builds the result.
		if (current + 1 < count) {
			current++;
			pickers[current].requestFocus();
			promptCurrent();
			return;
		}
		Intent result = new Intent();
		// Only SelectResult1 to SelectResultN for the used pickers are set.
		for (int i = 0; i < count; i++) {
			result.putExtra("SelectResult" + (i + 1), pickers[i].getValue());
		}
		SpeakServiceClient.getInstance().speakOnce(getString(R.string.ok));
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Stepping back keeps the values already chosen; only the first selector cancels.
		if (current > 0) {
			current--;
			pickers[current].requestFocus();
			promptCurrent();
			return;
		}
		SpeakServiceClient.getInstance().speak(getString(R.string.cancel_return));
		setResult(RESULT_CANCELED);
		// The result is set first because this call finishes the activity.
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// These keys return true so the base class does not handle them too.
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode() || keyCode == getRightKeyCode()) {
			next();
			return true;
		}
		if (keyCode == getLeftKeyCode()) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
