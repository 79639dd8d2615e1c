/*
 * Checks the replacement input against the search text. It returns an error message when the two
 * are equal and null when the input is accepted.
 */
package com.elvator.editor;

import android.text.TextUtils;

import com.elvator.support.app.Validator;

class ReplaceValidator implements Validator {

	ReplaceValidator(ReplaceInputHandler handler, String text) {
		this.handler = handler;
		this.original = text;
	}

	public String isValid(String text) {
		// TextUtils.equals also counts two nulls as equal, so a null search text rejects a null
		// input.
		if (TextUtils.equals(text, this.original)) {
			return this.handler.editor.getString(R.string.find_content_cannot);
		}
		return null;
	}

	@Override
	public String getLimitString() {
		return "";
	}

	@Override
	public int getMaxLength() {
		return -1;
	}

	@Override
	public boolean isMultiLine() {
		return false;
	}

	final ReplaceInputHandler handler;
	final String original;
}
