/*
 * Last step of find and replace: it passes the stored search text and the typed replacement to the
 * editor's replace with true.
 */
package com.elvator.editor;

import com.elvator.support.app.InputDialog;

class ReplaceTargetHandler implements InputDialog.IInputHandler {
	ReplaceTargetHandler(ReplaceInputHandler handler, String searchText) {
		this.handler = handler;
		this.searchText = searchText;
	}

	public void onInput(String replacement) {
		// Null input becomes the empty string, so replace never receives a null replacement on
		// this path.
		if(replacement == null) replacement = "";
		handler.editor.replace(handler.dialog, true, searchText, replacement);
	}

	final ReplaceInputHandler handler;
	final String searchText;
}
