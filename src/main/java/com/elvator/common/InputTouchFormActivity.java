/*
 * Base activity for input forms: subclasses register fields with addEditText and a button with
 * bindButton, and implement onConfirm. Confirmation comes from the button, the keyboard's
 * Done/Next/Search action or the right soft key. The left soft key cancels through onBackPressed.
 * With several fields, the button text follows focus: "next step" before the last field and "OK"
 * on it. onResume reapplies this for the focused (or first) field and shows the keyboard.
 */
package com.elvator.common;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用输入基类
 */
public abstract class InputTouchFormActivity extends TouchFormActivity implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {
	

	protected Button actionButton;
	private final List<EditText> editTexts = new ArrayList<EditText>();
	
	/**
	 * Registration order sets the field order that onFocusChange and onResume use.
	 */
	protected void addEditText(EditText editText) {
		editTexts.add(editText);
		editText.setOnEditorActionListener(this);
		editText.setOnFocusChangeListener(this);
	}
	
	protected void bindButton(int buttonId) {
		actionButton = (Button) findViewById(buttonId);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
	}

	protected abstract void onConfirm();

	protected void onCancel() {
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		onConfirm();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				int type = v.getInputType();
				final int MULTI_LINE = EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
				// multi-line text fields keep the default action.
				if ((type & (EditorInfo.TYPE_MASK_CLASS | MULTI_LINE)) == (EditorInfo.TYPE_CLASS_TEXT | MULTI_LINE)) {
					return false;
				}
			}
			onConfirm();
			return true;
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// actionButton is used with no null check, so bindButton must have found a button once two
		// fields are registered.
		if (hasFocus && editTexts.size() > 1) {
			int indexOf = editTexts.indexOf(v);
			if (indexOf >= 0 && indexOf < editTexts.size() - 1) {
				actionButton.setText(getString(R.string.nextstep));
			} else {
				actionButton.setText(getString(R.string.ok));
			}
		}
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Both soft keys still pass on to the parent handler after acting.
		if (KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()) {
			onConfirm();
		} else if (KeyEvent.KEYCODE_SOFT_LEFT == event.getKeyCode()) {
			onCancel();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!editTexts.isEmpty()) {
			EditText firstEdit = editTexts.get(0);
			for (EditText editText : editTexts) {
				if (editText.hasFocus()) {
					firstEdit = editText;
					break;
				}
			}
			onFocusChange(firstEdit, true);
			FocusHelper.showSoftInputDelayed(firstEdit);
		}
	}
}
