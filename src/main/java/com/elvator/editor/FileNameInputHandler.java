/*
 * Saves under a typed name: "notes" with listener file /a/b.txt becomes /a/notes.txt, using the
 * listener's silent and overwrite flags.
 */
package com.elvator.editor;

import com.elvator.support.app.InputDialog;

import java.io.File;

class FileNameInputHandler implements InputDialog.IInputHandler {

	FileNameInputHandler(SaveAsResultListener listener) {
		this.listener = listener;
	}

	public void onInput(String name) {
		this.listener.editor.saveToFile(new File(this.listener.file.getParentFile(), name + ".txt"), this.listener.silent,
				this.listener.overwrite);
	}

	final SaveAsResultListener listener;
}
