/*
 * Receives the search text for find or replace. With askReplacement set, it opens a second input
 * for the replacement, checked by ReplaceValidator and completed by ReplaceTargetHandler.
 * Otherwise it calls replace with false and no replacement text.
 */
package com.elvator.editor;

import android.text.InputType;

import com.elvator.support.app.InputDialog;

class ReplaceInputHandler implements InputDialog.IInputHandler {

	ReplaceInputHandler(ContentDetailEditor editor, boolean askReplacement, TouchListDialog dialog) {
		this.editor = editor;
		this.askReplacement = askReplacement;
		this.dialog = dialog;
	}

	public void onInput(String text) {
		if (askReplacement) {
			// The search text is handed to both the validator and the target handler, so the
			// second dialog can reject it and the final replace can use it.
			InputDialog.openInput(editor, editor.getString(R.string.please_enter_a_repl), null, null, InputType.TYPE_CLASS_TEXT,
					new ReplaceValidator(this, text), new ReplaceTargetHandler(this, text));
			return;
		}

		editor.replace(dialog, false, text, null);
	}

	final ContentDetailEditor editor;
	final boolean askReplacement;
	final TouchListDialog dialog;
}
