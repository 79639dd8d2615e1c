/*
 * Acts on the OK of the note-name dialog. It takes the typed name, or a title drawn from the
 * editor text when the input is empty, and checks it. It then either saves the note directly or
 * stores the name with ".txt" as defaultFileName and shows SaveLocationMenu.
 */
package com.elvator.editor;

import android.text.TextUtils;

import com.elvator.common.SpeakServiceClient;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;

class SaveNameResultListener implements FullScreenDialog.onResultListener {

	final boolean secondary;
	private final String originalName;
	private final boolean saveDirectly;
	private final InputDialog dialog;

	SaveNameResultListener(ContentDetailEditor editor, InputDialog dialog, String origName, boolean direct, boolean secondary) {
		this.editor = editor;
		this.dialog = dialog;
		this.originalName = origName;
		this.saveDirectly = direct;
		this.secondary = secondary;
	}

	/**
	 * A false answer does nothing.
	 */
	public void onResult(boolean ok) {
		if(ok) {
			String name = dialog.getInput();
			if(TextUtils.isEmpty(name)) {
				name = editor.settings.getTitleFromText(editor.editText);
			}else {
				// Removes spaces and \ / : * ? " < > |, so "my:note?" becomes "mynote"; a title
				// drawn from the text skips this step.
				name = name.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
			}
			
			// The save is refused if the name is empty after stripping, for example "???", or is
			// 85 characters or longer. The spoken message uses originalName, not the stripped
			// name.
			if(TextUtils.isEmpty(name) || name.length() >= 85) {
				SpeakServiceClient.getInstance().speak(editor.getString(R.string.save_failed_1) + originalName + editor.getString(R.string.illegal));
				return;
			}
			
			if(saveDirectly)
				editor.saveNewNote(name, secondary);
			else {
				// SaveLocationMenu reads defaultFileName for its default-folder option.
				editor.defaultFileName = name + ".txt";
				TouchListDialog.show(editor, editor.getString(R.string.save_location_selec), new SaveLocationMenu(this), editor);
			}
		}
	}
	
	ContentDetailEditor editor;
	
	
}
