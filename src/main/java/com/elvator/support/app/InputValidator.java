/*
 * Validates text by length for InputDialog. isValid returns an error message, or an empty string
 * when the text passes, and getLimitString builds the rule text that InputDialog appends to its
 * prompt. Both read strings through CommonUtils.appContext, so it must be set before they are
 * called. A maxLength of 0 or less removes the upper bound; the no-argument form allows 0 to 40
 * characters on one line.
 */
package com.elvator.support.app;

import android.content.Context;

import com.elvator.common.CommonUtils;
import com.elvator.support.Fusion;
import com.elvator.support.R;

public class InputValidator implements Validator {
	protected final int minLength;
	protected final int maxLength;
	protected final boolean multi;

	public InputValidator() {
		this.minLength = 0;
		this.maxLength = 40;
		this.multi = false;
	}

	public InputValidator(int min, int max, boolean multi) {
		this.minLength = min;
		this.maxLength = max;
		this.multi = multi;
	}

	/**
	 * Equal positive bounds give a single "limited to N" message. Otherwise a minimum clause (more
	 * than 1, exactly 1 meaning not empty, or 0 meaning blank allowed) is followed by an optional
	 * maximum clause and a multi-line note. The defaults 0 and 40 give the blank-allowed text
	 * followed by the 40-character limit.
	 */
	@Override
	public String getLimitString() {
		Context context = CommonUtils.appContext;
		int min = this.minLength;
		int max = this.maxLength;
		if(min > 0 && min == max) {
			return context.getString(R.string.words_are_limited_t, max);
		}

		StringBuilder sb = new StringBuilder();
		if(min > 1) {
			sb.append(context.getString(R.string.input_minlen_limit_w, min));
		} else if(min == 1) {
			sb.append(context.getString(R.string.content_cannot_be_e));
		} else {
			sb.append(context.getString(R.string.leave_blank_to_clea));
		}

		if(max > 0) {
			sb.append(context.getString(R.string.input_maxlen_limit_w, max));
		}

		if(isMultiLine()) {
			sb.append(context.getString(R.string.multiple_lines_al));
		}

		return sb.toString();
	}

	@Override
	public int getMaxLength() {
		return this.maxLength;
	}

	@Override
	public boolean isMultiLine() {
		return this.multi;
	}

	/**
	 * Checks run in order: empty text when a minimum exists, then too short, then too long. With
	 * bounds 11 and 11, a 9-character entry returns the not-enough message filled with 11 and 9.
	 */
	@Override
	public String isValid(String value) {
		Context context = CommonUtils.appContext;
		StringBuilder sb = new StringBuilder();
		if (Fusion.isEmpty(value) && this.minLength > 0) {
			return context.getString(R.string.your_current_entry);
		}

		int len = value.length();
		if(len < this.minLength) {
			return sb.append(context.getString(R.string.input_not_enough_w,
					this.minLength, len)).toString();
		}

		if(this.maxLength > 0 && len > this.maxLength) {
			return sb.append(context.getString(R.string.input_too_many_w,
					this.maxLength, len)).toString();
		}

		return sb.toString();
	}
}
