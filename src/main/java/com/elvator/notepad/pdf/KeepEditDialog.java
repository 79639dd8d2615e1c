/*
 * A confirm dialog that asks whether to keep an edited page text. The owning PdfActivity supplies
 * its strings. When toast mode is off, the OK label uses the right-stroke wording instead of the
 * plain label.
 */
package com.elvator.notepad.pdf;

import android.content.Context;

import com.elvator.common.CursorGestureConfig;
import com.elvator.notepad.R;
import com.elvator.support.app.ConfirmDialog;

class KeepEditDialog extends ConfirmDialog {

	final PdfActivity owner;

	KeepEditDialog(PdfActivity a, Context context, String title) {
		super(context, title);
		owner = a;
	}

	@Override
	protected String onOkText() {
		return owner.getString(R.string.reserved);
	}

	@Override
	public String optOkText() {
		return owner.getString(CursorGestureConfig.isToastEnabled() ? R.string.reserved : R.string.right_stroke_reserv);
	}

}
