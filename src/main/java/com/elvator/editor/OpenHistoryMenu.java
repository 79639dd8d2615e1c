/*
 * Shows the open history as file names, with the full path as the item's extra text. A click opens
 * that file. A fling right opens HistoryItemMenu for the list's selected entry, with
 * HistoryItemMenu holding this page's history and editor.
 */
package com.elvator.editor;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.List;

class OpenHistoryMenu extends TouchListDialog.ListPage {

	private final TouchListDialog dialog;
	final EditHistory mHistory;
	final ContentDetailEditor editor;

	protected OpenHistoryMenu(ContentDetailEditor editor, EditHistory history, TouchListDialog dialog) {
		this.editor = editor;
		mHistory = history;
		this.dialog = dialog;
	}

	@Override
	public void fillListView(List<CommonItem> listItems) {
		List<String> history = mHistory.getOpenHistory();
		for (int i = 0; i < history.size(); i++) {
			String path = history.get(i);
			File f = new File(path);
			// Each item's id is its index in getOpenHistory, which onCmdItemClicked and
			// onFlingRight use to find the path.
			listItems.add(new MenuItem(i, f.getName(), path));
		}
	}

	@Override
	public String getPrompt() {
		return editor.getString(R.string.open_history_manage);
	}

	@Override
	public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
		String path = mHistory.getOpenHistory().get(item.cmdStrId);

		if (new File(path).exists()) {
			// The editor finishes only if openFile succeeds; a missing file is only announced by
			// speech.
			if (mHistory.openFile(editor, path)) {
				dialog.dismiss();
				editor.finish();
			}
		} else {
			Fusion.syncForceTTS(editor.getString(R.string.file_has_been_delet));
		}
	}

	@Override
	public void onFlingRight() {
		// This uses the list's current selection, not a clicked item; when nothing is selected a
		// prompt is spoken instead.
		MenuItem item = (MenuItem) dialog.listView.getSelectedListItem();
		if (item != null)
			dialog.enterPage(new HistoryItemMenu(this, item.cmdStrId));
		else
			Fusion.syncTTS(editor.getString(R.string.you_have_not_select_1));
	}

}
