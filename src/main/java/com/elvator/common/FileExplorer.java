/*
 * Lets the user browse storage level by level and return either one chosen file path or, if the
 * caller allows it, a JSON list of several paths as the activity result. onCreate reads the invoke
 * type, an optional suffix and a start path from the intent. It builds levelDirs as a stack of
 * directories from "/" down to that path and enters one ListLevel per entry. The first level lists
 * storage roots through selectPreparer. Deeper levels use dirPreparer, which lists a directory
 * through ExplorerFilter and sorts it. Multi-select mode is kept in the static selectMode and
 * selectedCount fields, which FileItem reads too.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import ime.storage.info.ImeInfoProvider;

public class FileExplorer extends ListTouchFormActivity {
	/**
	 * Static, so FileItem and every list level see the same mode; dirPreparer and swicthSelectMode
	 * reset it.
	 */
	private static boolean selectMode = false;//a flag of select mode.
	private static int selectedCount = 0;//count of files selected.

	/**
	 * 1 = music, 2 = books, 3 = files ending in suffix, 4 = vcf; 0 or a missing extra finishes at
	 * once, and any other value shows directories only.
	 */
	int invokeType;
	/**
	 * Stack of directories; index 0 is "/", which stands for the storage-root level, so a
	 * directory level finds its folder one index below its level number.
	 */
	ArrayList<File> levelDirs = new ArrayList<File>();
	ItemListPreparer dirPreparer = new ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			selectMode = false;//switch to normal mode.
			selectedCount = 0;//clear the selected count.
			File current = levelDirs.get(mCurrentLevel - 1);

			// Reuses the listing the click handler already made to test for emptiness; going back
			// sets it to null so the directory is listed again.
			if (currentFiles == null) {
				currentFiles = current.listFiles(new ExplorerFilter());
			}

			if (currentFiles != null && currentFiles.length > 0) {
				for (File file : currentFiles) {
					FileItem item = new FileItem(file);
					mItemList.add(item);
				}
				// Sorts with FileItem.compareTo: directories before files, then names by
				// Chinese-locale collation.
				Collections.sort(mItemList);
			}
		}
	};
	File[] currentFiles = null;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object o = mItemList.get(position);
			// A MenuItem exists only at index 0 while in select mode, flipping between "select
			// all" and "quit select all".
			if (o instanceof MenuItem) {//是菜单项。
				MenuItem mi = (MenuItem)o;
				if (mi.cmdStrId == R.string.select_all) {
					//select all success, change to deselect all item.
					for (CommonItem item : mItemList) {
						if (item instanceof FileItem) {
							FileItem fi = (FileItem)item;
							// Only regular files become selected; directories stay unselected.
							if (fi.file.isFile()) {
								fi.selected = true;
							}
						}
					}
					// Recounts from the list rather than setting the count to the list size,
					// because the list also holds directories and the menu item.
					selectedCount = collectSelectedPaths();
					//change the item.
					mItemList.set(0, new MenuItem(R.string.quit_select_all, getString(R.string.quit_select_all)));
					SpeakServiceClient.getInstance().speak(getString(R.string.all_selected));
				} else if (mi.cmdStrId == R.string.quit_select_all) {
					for (CommonItem item : mItemList) {
						if (item instanceof FileItem) {
							FileItem fi = (FileItem)item;
							fi.selected = false;
						}
					}
					selectedCount = 0;
					mItemList.set(0, new MenuItem(R.string.select_all, getString(R.string.select_all)));
					SpeakServiceClient.getInstance().speak(getString(R.string.deselected));
				}
				mListAdapter.notifyDataSetChanged();
				return;
			}
			//to file or directory.
			FileItem fileItem = (FileItem) mItemList.get(position);

			if (fileItem.file.isDirectory()) {
				currentFiles = fileItem.file.listFiles(new ExplorerFilter());
				// A directory that is empty after filtering, or can't be listed, is never entered;
				// a spoken notice is given instead.
				if (currentFiles != null && currentFiles.length > 0) {		
					if (levelDirs.size() > mCurrentLevel) {
						levelDirs.set(mCurrentLevel - 1, fileItem.file);
					} else {
						levelDirs.add(fileItem.file);
					}

					SpeakServiceClient.getInstance().speak(getString(R.string.enter));
					ListLevel listLevel = new ListLevel(null, itemClickListener,
							dirPreparer, dirPreparer);
					// Type 3 levels get no title strings.
					if (invokeType == 2) {
						listLevel.setStrings("", getString(R.string.bookfilelist_w));
					}
					else if (invokeType == 1) {
						listLevel.setStrings("", getString(R.string.musicfilelist_w));
					}
					else if (invokeType == 4) {
						listLevel.setStrings(getString(R.string.vcf_file_search_w),
								getString(R.string.vcf_file_search_w));
					}
					notifyNewLevelEnter(FileExplorer.this, listLevel);
					
					postOnCreate();		
				} else {
					SpeakServiceClient.getInstance().speak(getString(R.string.no_files_in_this_di));	
				}
			} else {
				// In select mode a click toggles the file; otherwise its absolute path is returned
				// under "FilePathName" and the activity ends.
				if (selectMode) {
					//toggle the selection of this file.
					fileItem.toggleSelected();
					mListAdapter.notifyDataSetChanged();
				} else {
					//not in select mode.
					Intent ii = new Intent();
					ii.putExtra("FilePathName", fileItem.file.getAbsolutePath());
					FileExplorer.this.setResult(RESULT_OK, ii);
					finish();
				}
			}
		}	
	};
	
	/**
	 * Set only for type 3; it is compared against the lower-cased file name, so it matches only if
	 * given in lower case.
	 */
	String suffix = null;

	//check whether this file is book, music, vcf, etc.
	class ExplorerFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			File f = new File(dir, filename);
			if (f.isHidden()) {
				return false;
			}
			if ("LOST.DIR".equals(filename)) {
				return false;
			}
			if (f.isDirectory()) {
				return true;
			} else {
				switch (invokeType) {
				case 2:
					return isBookFile(filename);
				case 1:
					return isMusicFile(filename);
				case 4:
					return isVcfFile(filename);
				case 3:
					return filename.toLowerCase(Locale.ENGLISH).endsWith(suffix);
				default:
					break;
				}
			}
			return false;
		}

	}
	
	/**
	 * Comes from the "multipleModeSupport" extra; when false, swicthSelectMode does nothing.
	 */
	private boolean multipleModeSupport = false;
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	
	//get file paths which has been selected.
	private int collectSelectedPaths() {
		selectedPaths.clear();
		int totalSelected = 0;
		for (CommonItem ii : mItemList) {
			if (ii instanceof FileItem) {
				FileItem item = (FileItem)ii;
				if (item.selected) {
					selectedPaths.add(item.file.getAbsolutePath());
					++totalSelected;
				}
			}
		}
		
		return totalSelected;
	}
	
	//end this activity and return selected values.
	private void finishWithSelection() {
		int selected = collectSelectedPaths();
		if (selected == 0) {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.you_have_not_select_1));
			return;
		}
		
		Intent ii = new Intent();
		ii.putExtra("FilePathNames", JSON.toJSONString(selectedPaths));
		FileExplorer.this.setResult(RESULT_OK, ii);
		finish();		
	}

	//switch to select mode and normal mode.
	private void swicthSelectMode() {
		if (!multipleModeSupport) {//only when the caller supports multiple selection.
			return;
		}
		
		if (mItemList.size() <= 0) {//list not ready
			return;
		}
		
		if (!(mItemList.get(mItemList.size() - 1) instanceof FileItem)) {//last item must be a file item.
			return;
		}
		
		//this item must be file to show the information.
		FileItem info = (FileItem)mItemList.get(mItemList.size() - 1);
		if (!info.file.isFile()) {//must be file.
			return;
		}
		
		selectedCount = 0;//selections are cleared below.
		selectMode = !selectMode;
		SpeakServiceClient.getInstance().speak(getString(selectMode ? R.string.switch_to_multi_sel : R.string.exit_multi_select_m));
		if (selectMode) {
			mItemList.add(0, new MenuItem(R.string.select_all, getString(R.string.select_all)));
		} else {
			mItemList.remove(0);
		}
		
		//clear all selection status.		
		for (CommonItem ii : mItemList) {
			if (ii instanceof FileItem) {
				FileItem item = (FileItem)ii;
				item.selected = false;
			}
		}
		
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// At level 1 there is no parent, so back cancels and ends the activity.
		if (mCurrentLevel == 1) {
			FileExplorer.this.setResult(RESULT_CANCELED);
			SpeakServiceClient.getInstance().speak(getString(R.string.back));
			finish();
		} else {
			postOnCreate();// 调用一下onCreate就行了
			currentFiles = null;
			// 末级目录出栈
			levelDirs.remove(levelDirs.size() - 1);// 所以再次进入此级时需要重新生成
			notifyBackToPreviousLevel(FileExplorer.this);
			postOnCreate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String path = intent.getStringExtra("TargetPath");
		invokeType = intent.getIntExtra("InvokeType", 0);

		// The assignment inside the condition stores the suffix; type 3 without it cancels.
		if (invokeType == 3
				&& (suffix = intent.getStringExtra("Suffix")) == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		if (invokeType == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		levelDirs.clear();
		if (path != null) {
			File pathFile = new File(path);
			if (pathFile.exists() && pathFile.isDirectory()) {
				buildLevelStack(path);
			}
		}
		
		// Used when no path was given, it isn't an existing directory, or buildLevelStack added
		// nothing: browsing starts at the storage roots.
		if (levelDirs.size() == 0) {
			levelDirs.add(new File("/"));
		}

		multipleModeSupport = intent.getBooleanExtra("multipleModeSupport", false);
		if (multipleModeSupport) {
			mListView.setLongClickable(true);
			//action 23 toggles multi-select mode.
			mListView.registerGesture(23, new GestureHandler.ActionListener() {
				@Override
				public void onTouchActionPerformed(MotionEvent me,
						GestureData.GestureTouch touch) {
					swicthSelectMode();
				}
			});			
			//action 4 finishes with the selected files while in multi-select mode.
			mListView.registerGesture(4, new GestureHandler.ActionListener() {
				@Override
				public void onTouchActionPerformed(MotionEvent me,
						GestureData.GestureTouch touch) {
					if (selectMode) {
						finishWithSelection();
					}
				}
			});
		}
		
		mCurrentLevel = levelDirs.size() - 1;

		ListLevel listLevel = new ListLevel(null, itemClickListener,
				selectPreparer, selectPreparer);
		if (invokeType == 2) {
			listLevel.setStrings(getString(R.string.bookfilelist_w),
					getString(R.string.bookfilelist_w));
		}
		else if (invokeType == 1) {
			listLevel.setStrings(getString(R.string.musicfilelist_w),
					getString(R.string.musicfilelist_w));
		}
		else if (invokeType == 4) {
			listLevel.setStrings(getString(R.string.vcf_file_search_w),
					getString(R.string.vcf_file_search_w));
		}
		
		// Pushes every level but the last onto mLevelList: first the storage-root level, then
		// directory levels. The last one is then entered; with a stack of just "/" the loop
		// doesn't run and the root level is entered directly.
		for (int index = 0; index < levelDirs.size() - 1; ++index) {
			if (index == 0) {
				mLevelList.add(listLevel);
				listLevel = new ListLevel(null, itemClickListener, dirPreparer,
						dirPreparer);
			} else {
				mLevelList.add(listLevel);
			}
		}
		notifyNewLevelEnter(this, listLevel);
	}

	/**
	 * Lists the storage paths that exist and report a non-zero total size, labelled with a 1-based
	 * counter that skips unusable paths: of three paths with the second missing, the others get 1
	 * and 2.
	 */
	ItemListPreparer selectPreparer = new ItemListPreparer() {
		@SuppressLint("NewApi")
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			String[] pathList = ImeInfoProvider.getStoragePaths(FileExplorer.this, false);

			int driverNumber = 1;
			for (String path : pathList) {
				File f = new File(path);
				if (f.exists() && f.getTotalSpace() > 0) {
					FileItem item = new FileItem(f, getString(R.string.memory_card)
							+ (driverNumber++));
					mItemList.add(item);
				}
			}
		}
	};

	/**
	 * Holding the center or enter key auto-repeats key-down events; these fields turn that into a
	 * single long-press action.
	 */
	int centerPressCount = 0;//number of press central button
	boolean longPressTriggered = false;//whether a long-press action has already triggered
	boolean hasSelectedOnLongPress = false;//whether files have been selected during this long press

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			++centerPressCount;
			// The tenth repeated key-down counts as a long press; longPressTriggered keeps it from
			// firing again in the same hold.
			if (centerPressCount >= 10 && !longPressTriggered) {
				longPressTriggered = true;
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
				// In select mode the long press announces the count and arms finishing on release;
				// otherwise it enters select mode.
				if (selectMode) {
					int selected = collectSelectedPaths();
					if (selected == 0) {
						SpeakServiceClient.getInstance().speakOnce(
								getString(R.string.you_have_not_select_1));
					} else {
						SpeakServiceClient
								.getInstance()
								.speakOnce(
										"[n2]"
												+ getString(
														R.string.files_selected_count_w,
														selected));
						hasSelectedOnLongPress = true;
					}
				} else {
					swicthSelectMode();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			// After a long press, release finishes only if files were counted, and the key is
			// consumed either way.
			if (longPressTriggered) {
				if (hasSelectedOnLongPress) {
					finishWithSelection();
				}
				centerPressCount = 0;
				longPressTriggered = false;
				hasSelectedOnLongPress = false;
				return true;
			}
		}
		// The delete key also toggles select mode.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			swicthSelectMode();
		}

		// Any other key-up clears the long-press state, so counting starts anew.
		centerPressCount = 0;
		longPressTriggered = false;
		hasSelectedOnLongPress = false;
		return super.onKeyUp(keyCode, event);

	}

	/**
	 * type 1 = directory and 2 = file, used for sorting; label is set only for storage roots.
	 */
	class FileItem extends CommonItem {
		public FileItem(File f) {
			file = f;
			label = null;
			type = f.isDirectory() ? 1 : 2;
		}

		public FileItem(File f, String l) {
			file = f;
			label = l;
			type = f.isDirectory() ? 1 : 2;
		}

		File file;
		boolean selected = false;
		int type;
		String label;

		@Override
		public int compareTo(Object another) {
			// Only FileItems are sorted, since dirPreparer sorts before any menu item is inserted.
			FileItem another2 = (FileItem) another;
			if (type != another2.type){
				// Directory against file gives 1 - 2 = -1, so directories come first.
				return type - another2.type;
			} else {
				return collator.compare(file.getName(), another2.file.getName());
			}
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			if (file.isDirectory()) {
				if (label != null) {
					sb.append(label);
				} else {
					sb.append(getString(R.string.directory)).append(file.getName());
				}
			} else {
				sb.append(file.getName());
				sb.append(",");
				sb.append(getString(R.string.size));
				sb.append(CommonUtils.formatFileSize(FileExplorer.this, file.length()));
				if (selectMode) {
					sb.append("  ");
					sb.append(selected ? getString(R.string.selected) : getString(R.string.not_selected));
				}
			}
			return sb.toString();
		}

		@Override
		protected int getIconResourceId() {
			if (file.isDirectory()) {
				return R.drawable.ic_launcher_folder;
			} else {
				String fileName = getItem();
				if (isBookFile(fileName)) {
					return R.drawable.icon_book;
				}
				if (isMusicFile(fileName)) {
					return R.drawable.ic_mp_song_playback;
				}
				// 0 means no icon, e.g. for vcf or suffix-matched files.
				return 0;
			}
		}

		@Override
		protected String getItem() {
			if (label != null) {
				return label;
			}
			return file.getName();
		}

		@Override
		protected String getDescription() {
			if (file.isDirectory()) {
				if (label != null) {
					// Storage roots show their absolute path, since their label hides it.
					return file.getAbsolutePath();
				} else {
					return getString(R.string.directory);
				}
			} else {
				String fileName = getItem();
				if (isMusicFile(fileName)) {
					return getString(R.string.music_file);
				} else if (isBookFile(fileName)) {
					StringBuilder sb = new StringBuilder(getString(R.string.bibliographic_file));
					if(selectMode){
						sb.append("  ");
						sb.append(selected ? getString(R.string.selected) : getString(R.string.not_selected));
					}
					return sb.toString();
				} else {
					return getString(R.string.other_files) + CommonUtils.formatMonthDayTime(FileExplorer.this, file.lastModified());
				}
			}
		}
		
		public void toggleSelected() {
			if (!file.isFile()) {// only file can be selected.
				return;
			}

			// Outside select mode nothing changes; inside it the shared count is kept in step and
			// spoken with the file name.
			if (selectMode) {
				// toggle select
				this.selected = !this.selected;
				if (!this.selected) {
					--selectedCount;
				} else {
					++selectedCount;
				}
				SpeakServiceClient.getInstance().speakOnce(
						getString(R.string.item_setselected_w,
								getString(selected ? R.string.select
										: R.string.unselect), file.getName(),
								selectedCount));
			}
		}
	}

	@Override
	protected void promptAtSituation(int totalCount, int previousTotalCount,
			int lastVisibleItem) {
		if (invokeType == 2
				|| invokeType == 1) {
			// This counts directories too, while fileCount counts only regular files.
			int totalBookSize = mItemList.size();
			
			int fileCount = 0;
			for (CommonItem item : mItemList) {
				if (item instanceof FileItem) {
					FileItem fileItem = (FileItem) item;
					if (fileItem.file.isFile()) {
						fileCount++;
					}
				}
			}

			SpeakServiceClient.getInstance().speakWithIntent(
					FileExplorer.this,
					getString(R.string.directory_file_list, totalBookSize,
							fileCount));
		}
	}

	/**
	 * Walks up from path and inserts each folder at the front, until a folder equals a mount path;
	 * then "/" is inserted ahead of it. E.g. mount "/storage/sdcard0" and path
	 * "/storage/sdcard0/Books" give ["/", "/storage/sdcard0", "/storage/sdcard0/Books"].
	 */
	private void buildLevelStack(String path) {
		// 生成目录栈
		String mountPaths[] = ImeInfoProvider.getStoragePaths(this, false);
		File curFile = new File(path);

		File[] curFiles = curFile.listFiles(new ExplorerFilter());
		// Adds nothing if the target lists as empty after filtering or there are no mount paths,
		// so onCreate falls back to "/".
		if (curFiles == null || curFiles.length == 0) {// 默认当前目录非空
			return;
		}

		if (mountPaths == null || mountPaths.length == 0) {// 默认根路径存在
			return;
		}
		
		if (!curFile.isDirectory()) {// 默认是目录，非文件
			return;
		}
		
		String curPath = null;
		for (;;) {// 默认可以回到根下
			levelDirs.add(0, curFile);
			boolean reachTop = false;
			for (String mp : mountPaths) {
				if (mp.equals(curFile.getAbsolutePath())) {
					reachTop = true;
					// 默认file是dir,并且到达根下
					levelDirs.add(0, new File("/"));
					break;
				}
			}
			if (reachTop) {
				break;
			}
			curFile = curFile.getParentFile();
			curPath = curFile != null ? curFile.getAbsolutePath() : null;
			// Reaching "/mnt" or the filesystem root without a mount match keeps the partial
			// chain, with no "/" in front.
			if (curPath == null || curPath.equals("/mnt")) {
				break;
			}
		}
	}

	public boolean isVcfFile(String filename) {
		filename = filename.toLowerCase(Locale.ENGLISH);
		
		if (filename.endsWith(".vcf")) {
			return true;
		}
		return false;
	}
	
	public boolean isBookFile(String filename) {
		filename = filename.toLowerCase(Locale.ENGLISH);
		// At least one character must precede the extension, so ".txt" alone is rejected.
		final String pattern = "^.+\\.(txt|pdf|doc)$";
		return Pattern.matches(pattern, filename);
	}

	public boolean isMusicFile(String filename) {
		filename = filename.toLowerCase(Locale.ENGLISH);
		if (filename.endsWith(".mp3")) {
			return true;
		} else if (filename.endsWith(".wav")) {
			return true;
		} else if (filename.endsWith(".m4a")) {
			return true;
		} else if (filename.endsWith(".3gp")) {
			return true;
		} else if (filename.endsWith(".amr")) {
			return true;
		}
		return false;
	}

	/**
	 * Collator implements Comparator<Object> and orders names by Chinese-locale rules.
	 */
	static final Comparator<Object> collator = Collator.getInstance(Locale.CHINA);
}
