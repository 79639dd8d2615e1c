/*
 * Handles the answer to a yes or no save dialog. Yes saves to the given file. No asks for a new
 * name, which FileNameInputHandler turns into a save in the same folder using this listener's
 * silent and overwrite flags.
 */
package com.elvator.editor;

import android.text.InputType;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;

import java.io.File;

class SaveAsResultListener implements FullScreenDialog.onResultListener {

	final boolean overwrite;
	final File file;
	final boolean silent;

	SaveAsResultListener(ContentDetailEditor editor, File file, boolean overwrite, boolean silent){
		this.editor = editor;
		this.file = file;
		this.overwrite = overwrite;
		this.silent = silent;
	}

	public void onResult(boolean yes) {
		if(yes){
			// Yes passes false as the silent argument; the silent field is used only on the rename
			// path.
			editor.saveToFile(file, false, overwrite);
		}else{
			InputDialog.openInput(editor, editor.getString(R.string.please_enter_a_file), null, null, InputType.TYPE_CLASS_TEXT,
					InputDialog.DefaultValidator, new FileNameInputHandler(this));
		}
	}

	final ContentDetailEditor editor;
}
