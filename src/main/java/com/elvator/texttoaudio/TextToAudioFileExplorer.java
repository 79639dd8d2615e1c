/*
 * Activity that lets the user pick text files (.txt, .doc, .docx) and returns their paths to the
 * caller. The first page lists usable storage roots plus a search command and an all-files
 * command. Choosing a root browses folders through openDirectory. The commands run a MediaStore
 * search in searchTextFiles, whose results showFileList displays. A plain click on a file returns
 * one path under FilePathName. After the registered gesture switches a page into multi-select, a
 * right fling returns the chosen paths as a JSON array under FilePathNames.
 */
package com.elvator.texttoaudio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommonUtils;
import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.view.CommonListItem;
import com.elvator.financial.MultiSelectFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.toolbox.kc.R;

import ime.storage.info.ImeInfoProvider;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TextToAudioFileExplorer extends CommonListActivity {
	/**
	 * Chinese-locale collator used by FileItem.compareTo so names sort in localized order.
	 */
	private final Comparator<Object> collator = Collator.getInstance(Locale.CHINA);

	private void showStorageList() {
		String[] storagePaths = ImeInfoProvider.getStoragePaths(this, false);
		final String[] finalPaths = storagePaths;

		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> data) {
				int count = 1;
				// The id is the root's place in finalPaths plus one; the name counts only the roots shown.
				for (int i = 0; i < finalPaths.length; i++) {
					File path = new File(finalPaths[i]);
					// Missing roots, and roots reporting zero total space, are skipped, so ids can
					// have gaps. With paths [A, B] where only B exists, B is labelled card 1 but
					// gets id 2, which onCmdItemClicked maps back to index 1.
					if (path.exists() && path.getTotalSpace() > 0) {
						data.add(new MenuItem(i + 1, getString(R.string.memory_card) + count));
						count++;
					}
				}

				// Negative ids mark the two commands so they cannot collide with root ids, which
				// start at 1.
				data.add(new MenuItem(-1, getString(R.string.text_search)));
				data.add(new MenuItem(-2, getString(R.string.all_text)));
			}

			@Override
			public String getPromptText() {
				return getString(R.string.text_selection_main);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				if (item.cmdStrId == -2) {
					// An empty keyword is contained in every name, so this lists all text files
					// the media store knows.
					searchTextFiles("");
				} else if (item.cmdStrId == -1) {
					InputDialog.openInput(mActivity, getString(R.string.enter_filename_w),
						null, null, 1, InputDialog.DefaultValidator, (text) -> searchTextFiles(text));
				} else {
					// Turns the 1-based id back into an index into finalPaths.
					openDirectory(new File(finalPaths[item.cmdStrId - 1]));
				}
			}
		});
	}

	/**
	 * Toggles multi-select only when the current page is a MultiSelectFragment; on the storage
	 * root page, a plain CommonListFragment, the gesture does nothing.
	 */
	private void swicthSelectMode() {
		CommonListLevel level = getCurrentLevel();
		if (level != null) {
			CommonListFragment fragment = level.getCurrentPage();
			if (fragment instanceof MultiSelectFragment) {
				MultiSelectFragment multiSelectFragment = (MultiSelectFragment) fragment;
				multiSelectFragment.toggleMultipleSelectEnable();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView.setLongClickable(true);
		// The gesture registered with code 23 toggles multi-select on the page that is showing.
		mListView.registerGesture(23, (event, data) -> swicthSelectMode());

		showStorageList();
	}

	private void openDirectory(File dir) {
		// Hidden entries never pass. Every visible directory does, and a file passes only if it is
		// nonempty and its lower-cased name ends in .txt, .doc or .docx.
		String[] files = dir.list((folder, filename) -> {
			File file = new File(folder, filename);
			if (file.isHidden()) return false;
			if (file.isDirectory()) return true;
			return file.isFile() && file.length() > 0 &&
				Pattern.matches("^.+\\.(txt|doc|docx)$", filename.toLowerCase(Locale.ENGLISH));
		});

		// list gives null when dir cannot be listed; both that and an empty result speak a message
		// and stay on the current page.
		if (files == null || files.length == 0) {
			Fusion.syncTTS(getString(R.string.there_are_no_text_f));
			return;
		}

		enter(new MultiSelectFragment(this) {
			@Override
			public void fillListView(List<CommonItem> data) {
				// Every new page opens in single-select mode.
				multiSelectEnabled = false;
				for (int i = 0; i < files.length; i++) {
					File file = new File(dir, files[i]);
					data.add(new FileItem(file));
				}
				// Sorts with FileItem.compareTo: directories first, then names by the Chinese
				// collator.
				Collections.sort(data);
			}

			@Override
			public String getPromptText() {
				return getString(R.string.text_table_of_conte);
			}

			@Override
			public void onDataItemClicked(CommonItem dataItem) {
				FileItem fileItem = (FileItem) dataItem;
				File file = fileItem.file;

				if (multiSelectEnabled) {
					// Directories cannot be selected, and clicking one in multi-select mode does
					// nothing.
					if (file.isDirectory()) return;
					boolean selected = dataItem.isSelected();
					dataItem.setSelected(!selected);
					// Position 0 of the model holds the select-all entry rather than a file, which
					// is why onRightFling starts at index 1; deselecting any file resets that
					// entry to selectAllItem.
					if (selected) getListModel().set(0, selectAllItem);
					Fusion.syncTTS(getString(!selected ? R.string.selected_1 : com.elvator.support.R.string.uncheck));
					refreshModel();
				} else if (file.isDirectory()) {
					openDirectory(file);
				} else {
					returnFile(fileItem);
				}
			}

			@Override
			public void onRightFling() {
				// Acts only in multi-select mode and collects the absolute paths of selected
				// regular files. If none are selected it speaks a prompt and the activity stays
				// open.
				if (multiSelectEnabled) {
					List fileNames = new ArrayList();
					List<CommonItem> dataModel = getListModel();
					for (int i = 1; i < dataModel.size(); i++) {
						CommonListItem item = (CommonListItem) dataModel.get(i);
						if (item.isSelected()) {
							FileItem fileItem = (FileItem) item;
							if (fileItem.file.isFile()) {
								fileNames.add(fileItem.file.getAbsolutePath());
							}
						}
					}

					if (fileNames.size() > 0) {
						returnFiles(fileNames);
					} else {
						Fusion.syncTTS(getString(R.string.not_select_text_files_w));
					}
				}
			}
		});
	}

	/**
	 * Runs the MediaStore query in the background behind a dialog; onSuccess shows the matches and
	 * onFail speaks that none were found.
	 */
	private void searchTextFiles(final String keyword) {
		AsyncTaskDialog.open(TextToAudioFileExplorer.this, null,
			getString(com.elvator.support.R.string.search),
			new DefaultAsyncTask() {
				private final ArrayList<String> fileNames = new ArrayList();

				@Override
				public boolean onFail(int resultCode) {
					Fusion.syncForceTTS(getString(R.string.no_text_files_found));
					return true;
				}

				@Override
				public Integer doInBackground(AsyncTaskDialog dialog) {
					String[] projection = {"_id", "_data", "_size"};

					// The LIKE patterns only narrow the rows, since the extension may sit anywhere
					// after the keyword in the full path (a.txt.bak matches), so every row is
					// checked again below.
					Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
						"_data like ? or _data like ? or _data like ?",
						new String[]{"%" + keyword + "%.txt%", "%" + keyword + "%.docx%", "%" + keyword + "%.doc%"},
						"_display_name collate localized");
					if (cursor != null) {
						while (cursor.moveToNext()) {
							String path = cursor.getString(1);
							File file = new File(path);
							String fileName = file.getName();
							String fileExt;
							String fileWithoutExt;
							try {
								// A name without a dot makes lastIndexOf return -1, so the second
								// substring throws and the row is skipped. For notes.v2.docx the
								// extension is docx and the base is notes.v2.
								fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
								fileWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
							} catch (Exception exception) {
								continue;
							}

							// The keyword must appear, with exact case, in the name without its
							// extension, while the extension may be txt, doc or docx in any case;
							// the file must also still exist and be nonempty.
							if (file.isFile() && file.length() > 0 &&
								fileWithoutExt.contains(keyword) && (fileExt.equalsIgnoreCase("txt") ||
								fileExt.equalsIgnoreCase("doc") || fileExt.equalsIgnoreCase("docx"))) {
								fileNames.add(path);
							}
						}
						cursor.close();
					}

					return fileNames.isEmpty() ? -1 : 200;
				}

				@Override
				public boolean onSuccess() {
					showFileList(fileNames);
					return true;
				}
			});
	}

	/**
	 * Shows search results in the query's display-name order without sorting again; every entry is
	 * a file, so any of them can be selected.
	 */
	private void showFileList(final ArrayList<String> fileNames) {
		enter(new MultiSelectFragment(this) {
			@Override
			public void fillListView(List<CommonItem> data) {
				multiSelectEnabled = false;
				for (int i = 0; i < fileNames.size(); i++) {
					File file = new File(fileNames.get(i));
					data.add(new FileItem(file));
				}
			}

			@Override
			public String getPromptText() {
				return getString(R.string.text_file_list_inte);
			}

			@Override
			public void onDataItemClicked(CommonItem dataItem) {
				// No directory check is needed here, unlike the folder page, because search
				// results hold only regular files.
				if (multiSelectEnabled) {
					boolean selected = dataItem.isSelected();
					dataItem.setSelected(!selected);
					if (selected) getListModel().set(0, selectAllItem);
					Fusion.syncTTS(getString(!selected ? R.string.selected_1 : com.elvator.support.R.string.uncheck));
					refreshModel();
				} else {
					FileItem fileItem = (FileItem) dataItem;
					returnFile(fileItem);
				}
			}

			@Override
			public void onRightFling() {
				if (multiSelectEnabled) {
					List fileNames = new ArrayList();
					List<CommonItem> dataModel = getListModel();
					for (int i = 1; i < dataModel.size(); i++) {
						CommonListItem item = (CommonListItem) dataModel.get(i);
						if (item.isSelected()) {
							FileItem fileItem = (FileItem) item;
							if (fileItem.file.isFile()) {
								fileNames.add(fileItem.file.getAbsolutePath());
							}
						}
					}

					if (fileNames.size() > 0) {
						returnFiles(fileNames);
					} else {
						Fusion.syncTTS(getString(R.string.not_select_text_files_w));
					}
				}
			}
		});
	}

	/**
	 * Returns one absolute path under FilePathName with RESULT_OK and closes the activity.
	 */
	private void returnFile(FileItem file) {
		Intent intent = new Intent();
		intent.putExtra("FilePathName", file.file.getAbsolutePath());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns several paths at once, serialized as a JSON array string under FilePathNames.
	 */
	private void returnFiles(List<String> fileNames) {
		Intent data = new Intent();
		data.putExtra("FilePathNames", JSON.toJSONString(fileNames));
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * List row wrapping one File, used both by folder pages and by search results.
	 */
	class FileItem extends CommonItem {
		private final File file;
		private final int kind;

		public FileItem(File file) {
			this.file = file;
			// Kind 1 for directories and 2 for files, so the difference in compareTo puts
			// directories before files.
			this.kind = file.isDirectory() ? 1 : 2;
		}

		@Override
		public int compareTo(Object obj) {
			FileItem other = (FileItem) obj;
			if (this.kind != other.kind) return this.kind - other.kind;
			return collator.compare(file.getName(), other.file.getName());
		}

		@Override
		protected int getIconResourceId() {
			return file.isDirectory() ? com.elvator.notepad.R.drawable.ic_launcher_folder
				: com.elvator.notepad.R.drawable.icon_book;
		}

		@Override
		protected String getDescription() {
			// Directories show a fixed label. In multi-select mode files show their selection
			// state in brackets; otherwise they show a plain text-file label.
			if (file.isDirectory())
				return getString(com.elvator.notepad.R.string.directory);
			else if (isInMultiMode())
				return getString(R.string.text_file_select, "[" + getString(isSelected() ?
					R.string.selected : R.string.not_selected) + "]");
			else
				return getString(R.string.text_file_1);
		}

		@Override
		protected String getItem() {
			return file.getName();
		}

		@Override
		protected String getSpeakString() {
			// Spoken text: for a directory, its label and name; for a file, its name and formatted
			// size, plus its selection state in multi-select mode.
			StringBuilder ret = new StringBuilder();
			if (file.isDirectory())
				ret.append(getString(com.elvator.notepad.R.string.directory)).append(file.getName());
			else {
				ret.append(file.getName()).append(getString(com.elvator.notepad.R.string.size))
					.append(CommonUtils.formatFileSize(TextToAudioFileExplorer.this, file.length()));
				if (isInMultiMode()) {
					ret.append(getString(isSelected() ? R.string.selected : R.string.not_selected));
				}
			}
			return ret.toString();
		}
	}
}
