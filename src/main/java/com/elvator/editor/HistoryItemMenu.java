/*
 * Second-level menu for one open-history entry, offering to open the file, browse its folder,
 * delete the entry or empty the whole history. The entry is identified by its index in the history
 * list, and the path is looked up by that index when an item is clicked.
 */
package com.elvator.editor;

import android.content.Intent;

import com.elvator.common.CommonItem;
import com.elvator.common.FileExplorer;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.List;

class HistoryItemMenu extends TouchListDialog.ListPage {
	protected HistoryItemMenu(OpenHistoryMenu menu, int index) {
		this.menu = menu;
		this.index = index;
	}

	@Override
	public void fillListView(List<CommonItem> listItems) {
		// Ids 1 to 4 are the command codes that onCmdItemClicked tests.
		listItems.add(new MenuItem(1, menu.editor.getString(R.string.open)));
		listItems.add(new MenuItem(2, menu.editor.getString(R.string.enter_folder)));
		listItems.add(new MenuItem(3, menu.editor.getString(R.string.delete)));
		listItems.add(new MenuItem(4, menu.editor.getString(R.string.empty_all)));
	}

	@Override
	public String getPrompt() {
		return menu.editor.getString(R.string.history_operation_i);
	}

	@Override
	public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
		String path = menu.mHistory.getOpenHistory().get(index);
		File f = new File(path);

		if (item.cmdStrId == 1) {
			if (f.exists()) {
				// The dialog is dismissed and the editor finished only when openFile reports
				// success; otherwise both stay open.
				if (menu.mHistory.openFile(menu.editor, path)) {
					dialog.dismiss();
					menu.editor.finish();
				}
			} else
				Fusion.syncForceTTS(menu.editor.getString(R.string.file_has_been_delet));
		} else if (item.cmdStrId == 2) {
			File folder = f.getParentFile();
			if (folder.exists()) {
				Intent startAction = new Intent(menu.editor.getApplication(), FileExplorer.class);
				startAction.putExtra("TargetPath", folder.getAbsolutePath());
				// FileExplorer is started with the folder path and invoke type 2, and its result
				// comes back to the editor under request code 2.
				startAction.putExtra("InvokeType", 2);
				menu.editor.startActivityForResult(startAction, 2);
			} else
				Fusion.syncForceTTS(menu.editor.getString(R.string.folder_deleted));
		} else if (item.cmdStrId == 3) {
			// A path removes that one entry; null, in the next branch, empties the whole history.
			menu.editor.removeFromHistory(dialog, menu.mHistory, path);
		} else if (item.cmdStrId == 4) {
			menu.editor.removeFromHistory(dialog, menu.mHistory, null);
		}
	}

	final OpenHistoryMenu menu;
	private final int index;

}
