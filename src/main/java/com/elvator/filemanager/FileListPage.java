/*
 * Lists the children of one directory as sorted FileListItem rows, with the directory's own item
 * pinned at index 0. Clicking that item or a file opens DocumentOperateFragment with a fixed set
 * of operations. Multi-select mode swaps index 0 between rootItem, selectAllItem and
 * quitSelectAllItem and marks each child as selectable. skipNextFill makes the next fillListView
 * call leave the list untouched.
 */
package com.elvator.filemanager;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.ui.CommonListActivity;

import android.support.v4.provider.DocumentFile;

import java.util.Collections;
import java.util.List;

public class FileListPage extends BaseFileListFragment {
	
	private final FileListItem rootItem;
	private boolean selfClicked;
	
	public FileListPage(CommonListActivity listActivity, FileListItem fileItem) {
		super(listActivity);
		
		fileItem.setShowInfo(false);
		// The info display is hidden here and turned back on in isBackConfirm.
		rootItem = fileItem;
	}

	@Override
	protected void onFileClicked(FileListItem fileItem) {
		// Children get OPEN; the directory item's own set in onDataItemClicked leaves it out.
		FileOperate[] operations = new FileOperate[] {
			FileOperate.OPEN, 
			FileOperate.DELETE,
			FileOperate.COYP,
			FileOperate.MOVE,
			FileOperate.ATTRIBUTE,
		};
		mActivity.enter(new DocumentOperateFragment(mActivity, this, fileItem, operations));
	}
	
	private boolean skipFill = false;
	public void skipNextFill() {
		skipFill = true;
	}
	
	@Override
	public void fillListView(List<CommonItem> list) {
		// The skip is one-shot: the flag is cleared so the fill after it runs normally.
		if (skipFill) {
			skipFill = false;
			return;
		}

		// A fresh listing always starts outside multi-select mode.
		multiSelectMode = false;
		
		DocumentFile[] files = rootItem.getFile().listFiles();
		if (files != null) {
			for (DocumentFile subFile : files) {
				list.add(new FileListItem(subFile));
			}
		}
	
		// Sorting happens before rootItem is inserted, so the directory stays at index 0 whatever
		// its sort order.
		Collections.sort(list);//按规则排序
		list.add(0, rootItem);
	}
	
	@Override
	public boolean isBackConfirm() {
		rootItem.setShowInfo(true);
		return super.isBackConfirm();
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.filemanager_w);
	}
	
	@Override
	public void onCmdItemClicked(MenuItem menuItem) {
		List<CommonItem> list = getListModel();
		
		// 全选或取消全选
		final boolean select = menuItem == selectAllItem;
		for (CommonItem item : list) {
			if (item instanceof FileListItem) {
				((FileListItem) item).setSelected(select);
			}
		}
		
		// The header row flips so it offers the opposite action next time: after select-all it
		// shows quitSelectAllItem, and after that it shows selectAllItem again.
		list.set(0, menuItem == selectAllItem? quitSelectAllItem: selectAllItem);
		super.refreshModel();
	}

	@Override
	public void onDataItemClicked(CommonItem dataItem) {
		selfClicked = dataItem == rootItem;
		
		if (selfClicked) {
			FileOperate[] operations = new FileOperate[] {
				FileOperate.DELETE,
				FileOperate.COYP,
				FileOperate.MOVE,
				FileOperate.ATTRIBUTE,
			};
			mActivity.enter(new DocumentOperateFragment(mActivity, this, rootItem, operations));
		} else if (dataItem instanceof FileListItem) {
			FileListItem fileItem = (FileListItem) dataItem;
			
			if (multiSelectMode) {
				boolean selected = fileItem.toggleSelected();
				// Once any item is deselected, the header goes back to offering select-all.
				if (!selected) {
					getListModel().set(0, selectAllItem);
				}
				
				super.refreshModel();
				
				SpeakServiceClient.getInstance().speakOnce(mActivity.getString(selected ? R.string.select_w : R.string.uncheck_w,
						fileItem.getFileName(), getSelectedCount()));
			} else {
				onFileClicked(fileItem);
			}
		}
	}
	
	@Override
	public void toggleMultipleSelectEnable() {
		List<CommonItem> list = getListModel();
		// With only the directory row in the list there is nothing to select, so the mode is not
		// switched.
		if (list.size() <= 1) {
			return;
		}
		
		multiSelectMode = !multiSelectMode;
		
		// 设置多选标记，根目录项不设置
		for (CommonItem item : list) {
			if (item != rootItem && item instanceof FileListItem) {
				((FileListItem) item).setSelectable2(multiSelectMode);
			}
		}
		
		// Index 0 holds selectAllItem while in multi-select mode and rootItem otherwise.
		list.set(0, multiSelectMode ? selectAllItem : rootItem);
		
		super.refreshModel();
		
		SpeakServiceClient.getInstance().speak(mActivity.getString(multiSelectMode? R.string.switch_to_multi_sel: R.string.exit_multi_select_m));
	}
}
