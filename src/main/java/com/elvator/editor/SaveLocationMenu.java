/*
 * Lets the user pick where a new note is saved. It either saves at once into the cache directory
 * under the listener's default file name, or starts DirectorySelector. The request code, 3 or 5,
 * depends on the listener's secondary flag.
 */
package com.elvator.editor;

import android.content.Context;
import android.content.Intent;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.notepad.DirectorySelector;

import java.io.File;
import java.util.List;

class SaveLocationMenu extends TouchListDialog.ListPage {
	protected SaveLocationMenu(SaveNameResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void fillListView(List<CommonItem> listItems) {
		listItems.add(new MenuItem(0, listener.editor.getString(R.string.save_to_the_default))); 
		listItems.add(new MenuItem(1, listener.editor.getString(R.string.select_directory_to)));
	}

	@Override
	public String getPrompt() {
		return listener.editor.getString(R.string.save_location_selec);
	}

	@Override
	public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
		// The dismiss listener is removed before dismissing, so closing the dialog here does not
		// run the listener set on it elsewhere.
		dialog.setOnDismissListener(null);
		dialog.dismiss();
		
		if(item.cmdStrId == 0){
			File rootFile = CommonUtils.getCacheDir((Context) listener.editor);
			// The file name is built from a string resource formatted with defaultFileName, which
			// SaveNameResultListener set before showing this menu. The save is silent, and
			// secondary is passed as the third argument.
			listener.editor.saveToFile(new File(rootFile, listener.editor.getString(R.string.note_filename, listener.editor.defaultFileName)), true, listener.secondary);
		}else if(item.cmdStrId == 1){
			Intent intent = new Intent(listener.editor, DirectorySelector.class);
			// The request code is 5 for secondary and 3 otherwise, so the editor's result handling
			// can tell the two apart.
			listener.editor.startActivityForResult(intent, listener.secondary ? 5 : 3);
		}
	}

	final SaveNameResultListener listener;
	
}
