/*
 * Lists one directory as a selectable file list whose first row is the directory entry itself, or
 * a select-all command while multi-select is on. fillListView builds the rows from the folder,
 * optionally keeping only one FileType. openItem and onDataItemClicked route each click either to
 * a FileOperateFragment menu or to opening the file. The FROM value given at construction decides
 * which operations the directory row offers, and skipNextRefresh suppresses exactly one rebuild.
 */
package com.elvator.filemanager;

import static com.elvator.filemanager.FileOperate.*;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.CommonUtils;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DirFragment extends SelectableFileListFragment {

	public enum FROM {
		NORMAL, SDROOT, SEARCH
	}

	/**
	 * The directory being shown; its display mode is set to false while it is listed and back to
	 * true by isBackConfirm.
	 */
	private final FileItem parentItem;
	private final FROM from;
	private final FileType fileTypeFilter;
	/**
	 * True when the most recent data click was on the directory row; removeMissingFiles returns
	 * this value.
	 */
	private boolean parentSelected;
	private boolean skipRefresh = false;

	public DirFragment(CommonListActivity activity, FileItem dir) {
		this(activity, dir, FROM.NORMAL, null);
	}

	public DirFragment(CommonListActivity activity, FileItem dir, FROM from) {
		this(activity, dir, from, null);
	}

	public DirFragment(CommonListActivity activity, FileItem dir, FROM from,
					   FileType fileTypeFilter) {
		super(activity);
		dir.setDisplayMode(false);
		this.parentItem = dir;
		this.from = from;
		this.fileTypeFilter = fileTypeFilter;
	}

	@Override
	public boolean removeMissingFiles(List<FileItem> fileList) {
		return parentSelected;
	}

	@Override
	protected void showFileMenu(FileItem item) {
		FileOperate[] entries;
		// The Dm model list replaces BE_RINGTONE with per-SIM ringtone entries; the other entries
		// are the same.
		if (CommonUtils.isDmModel()) {
			entries = new FileOperate[]{OPEN, OPEN_WITH, OPEN_WITH_DMBOOK,
					OPEN_WITH_DMNOTE, OPEN_WITH_DMEditor, OCR, EFFECT_THEME, DECOMPRESS_IN, DECOMPRESS_TO, DELETE,
					COYP, MOVE, PASTE, SEND, COMPRESS, ATTRIBUTE, RENAME, BE_RINGTONE_SIM1,
					BE_RINGTONE_SIM2, BE_SMS_RINGTONE, RM_QUICK_ACCESS, ADD_QUICK_ACCESS};
		} else {
			entries = new FileOperate[]{OPEN, OPEN_WITH, OPEN_WITH_DMBOOK,
					OPEN_WITH_DMNOTE, OPEN_WITH_DMEditor, OCR, EFFECT_THEME, DECOMPRESS_IN, DECOMPRESS_TO, DELETE,
					COYP, MOVE, PASTE, SEND, COMPRESS, ATTRIBUTE, RENAME, BE_RINGTONE, BE_SMS_RINGTONE, RM_QUICK_ACCESS, ADD_QUICK_ACCESS};
		}
		mActivity.enter(new FileOperateFragment(mActivity, this, item, entries));
	}

	/**
	 * One-shot: the next fillListView returns without adding rows and clears the flag.
	 */
	public void skipNextRefresh() {
		skipRefresh = true;
	}

	@Override
	public void fillListView(List<CommonItem> itemList) {
		if (skipRefresh) {
			skipRefresh = false;
			return;
		}
		// Any rebuild leaves multi-select mode.
		multiSelectMode = false;
		File dir = parentItem.getFile();
		// A null result means the folder could not be listed, unlike an empty array.
		File[] files = dir.listFiles(FileStorage.fileFilter);
		if (files != null) {
			for (File file : files) {
				FileItem fi = new FileItem(file);
				if (fileTypeFilter == null || fi.getFileType() == fileTypeFilter) {
					itemList.add(fi);
				}
			}
		} else if (Build.VERSION.SDK_INT >= 33 && FileUriUtils.needsSafAccess(dir)) {
			// The directory could not be listed: add the existing
			// sub-folders named after installed packages instead.
			PackageManager pm = FileManagerActivity.instance.getPackageManager();
			List<PackageInfo> pkgs = pm
					.getInstalledPackages(0);
			for (PackageInfo pi : pkgs) {
				String pkg = pi.packageName;
				File f = new File(dir, pkg);
				if (f.exists()) {
					itemList.add(new FileItem(f));
				}
			}
		}
		// Sorting happens before the directory row is inserted, so that row stays first; for an
		// unreadable folder outside the fallback case, the list holds only that row.
		Collections.sort(itemList);
		itemList.add(0, parentItem);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.filemanager_w);
	}

	@Override
	public boolean isBackConfirm() {
		// Restores the display mode that the constructor turned off, before the back handling
		// runs.
		parentItem.setDisplayMode(true);
		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(MenuItem item) {
		List<CommonItem> itemList = getListModel();
		boolean select = item == selectAllCmd;
		for (CommonItem it : itemList) {
			if (it instanceof FileItem) {
				((FileItem) it).setSelected(select);
			}
		}

		// Row 0 switches between the two commands, so the next click undoes this one.
		itemList.set(0, item == selectAllCmd ? quitSelectAllCmd : selectAllCmd);
		refreshModel();
	}

	@Override
	public void onDataItemClicked(CommonItem item) {
		parentSelected = item == parentItem;
		if (parentSelected) {
			// SDROOT offers only paste, new folder and scan for the root itself; SEARCH adds
			// OPENDIR to the normal directory operations.
			if (from == FROM.SDROOT) {
				FileOperate[] entries = new FileOperate[]{PASTE, MKDIR, SCAN};
				mActivity.enter(new FileOperateFragment(mActivity, this, parentItem,
						entries));
			} else if (from == FROM.SEARCH) {
				FileOperate[] entries = new FileOperate[]{PASTE, DELETE, COYP, MOVE,
						COMPRESS, ATTRIBUTE, RENAME, MKDIR, SCAN, OPENDIR, RM_QUICK_ACCESS, ADD_QUICK_ACCESS};
				mActivity.enter(new FileOperateFragment(mActivity, this, parentItem,
						entries));
			} else {
				FileOperate[] entries = new FileOperate[]{PASTE, DELETE, COYP, MOVE,
						COMPRESS, ATTRIBUTE, RENAME, MKDIR, SCAN, RM_QUICK_ACCESS, ADD_QUICK_ACCESS};
				mActivity.enter(new FileOperateFragment(mActivity, this, parentItem,
						entries));
			}
		} else if (item instanceof FileItem) {
			FileItem fileItem = (FileItem) item;
			if (multiSelectMode) {
				boolean sel = fileItem.toggleSelected();
				// Deselecting any file means not all files are selected, so row 0 returns to the
				// select-all command; the spoken text includes the file name and the new selected
				// count.
				if (!sel) {
					getListModel().set(0, selectAllCmd);
				}
				refreshModel();
				SpeakServiceClient.getInstance().speakOnce(
						mActivity.getString(sel ? R.string.select_w : R.string.uncheck_w,
								fileItem.getFileName(), countSelected()));
			} else {
				openItem(fileItem);
			}
		}
	}

	@Override
	protected void openItem(FileItem item) {
		// Opening the directory row shows its operation menu instead of opening the directory.
		if (item == parentItem) {
			onDataItemClicked(item);
		} else {
			super.openItem(item);
		}
	}

	@Override
	public void toggleMultipleSelectEnable() {
		List<CommonItem> itemList = getListModel();
		// A list holding only the directory row has nothing to select.
		if (itemList.size() <= 1)
			return;
		multiSelectMode = !multiSelectMode;
		for (CommonItem item : itemList) {
			if (item != parentItem && item instanceof FileItem) {
				((FileItem) item).setMultiSelectMode(multiSelectMode);
			}
		}
		// Row 0 shows the select-all command in multi-select mode and the directory row otherwise.
		itemList.set(0, multiSelectMode ? selectAllCmd : parentItem);
		refreshModel();
		SpeakServiceClient.getInstance().speak(
				mActivity.getString(multiSelectMode ? R.string.switch_to_multi_sel
						: R.string.exit_multi_select_m));
	}
}
