/*
 * Lets the user pick a document to open. It starts at the recent-document list when EditHistory
 * has entries, otherwise at the list of storage volumes. From a volume, showDirectory browses
 * recursively, listing visible subdirectories and txt, pdf, doc and docx files, with folders
 * sorted before files. Opening goes through EditHistory.openFile, and the activity finishes only
 * when that returns true.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.os.Bundle;

import ime.storage.info.ImeInfoProvider;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends CommonListActivity {
	/**
	 * Orders names with Chinese-locale collation rules for the sort in FileItem.compareTo.
	 */
	final Comparator<Object> collator = Collator.getInstance(Locale.CHINA);
	/**
	 * Rejects hidden entries and "LOST.DIR" and accepts any other directory; a file passes only if
	 * its lowercased name has at least one character before one of the four extensions, e.g.
	 * "a.PDF" passes and "a.pdfx" does not.
	 */
	private final FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File parent, String name) {
			File file = new File(parent, name);
			if(file.isHidden()) {
				return false;
			} else if ("LOST.DIR".equals(name)) {
				return false;
			} else if(file.isDirectory()) {
				return true;
			} else {
				return Pattern.matches("^.+\\.(txt|pdf|doc|docx)$", name.toLowerCase(Locale.ENGLISH));
			}
		}
	};
	
	/**
	 * Wraps a File as a list row: the one-argument constructor labels it as a directory or a
	 * document, and the named constructor gives storage volumes a custom label and no description.
	 */
	private class FileItem extends CommonItem {
		final String name;
		final File file;
		final String description;
		
		@Override
		public int compareTo(Object another) {
			FileItem other = (FileItem)another;
			
			int i = this.file.isDirectory() ? 1 : 2;
			int j = other.file.isDirectory() ? 1 : 2;
			
			if(i != j) {
				return i - j;
			}
			
			return collator.compare(file.getName(), other.file.getName());
		}
		
		public FileItem(File file) {
			this.file = file;
			this.name = file.getName();
			this.description = MainActivity.this.getString(file.isDirectory() ? R.string.directory : R.string.document);
		}

		public FileItem(File file, String name) {
			this.file = file;
			this.name = name;
			this.description = null;
		}

		@Override
		protected String getDescription() {
			return description;
		}

		@Override
		protected int getIconResourceId() {
			return isDirectory() ? R.drawable.ic_launcher_folder : R.drawable.icon_book;
		}

		@Override
		protected String getItem() {
			return name;
		}

		@Override
		protected String getSpeakString() {
			// A directory is read as its name plus any description; a file is read as its name and
			// its formatted size from file.length().
			StringBuilder builder = new StringBuilder();
			if (isDirectory()) {
				builder.append(name).append(",");
				if(null != description) {
					builder.append(description);
				}
			} else {
				builder.append(name).append(",").append(MainActivity.this.getString(R.string.size))
					.append(CommonUtils.formatFileSize(MainActivity.this, file.length()));
			}
			return builder.toString();
		}
		
		boolean isDirectory() {
			return file.isDirectory();
		}
	};

	private EditHistory documentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		documentManager = new EditHistory();
		
		if (documentManager.isHistoryEmpty()) {// open the external storage in case of there is no opened document
			showMemoryCards();
		} else {// show the opened document list, which is the initial ui
			showDocumentList();
		}
	}
	
	private void showDocumentList() {
		enter(new CommonListFragment(this) {
			// Taken once when the screen is created; list indexes serve as the command ids of the
			// rows.
			private List<String> paths = documentManager.getOpenHistory();
			
			@Override
			public void fillListView(List<CommonItem> list) {
				// Id -1 marks the "Open" row and cannot clash with the path indexes, which start
				// at 0.
				list.add(new MenuItem(-1, MainActivity.this.getString(R.string.open)));
				for (int i = 0; i < paths.size(); i++) {
					String path = paths.get(i);
					File file = new File(path);
					list.add(new MenuItem(i, file.getName(), path));
				}
			}

			@Override
			public String getPromptText() {
				return MainActivity.this.getString(R.string.document_selection);
			}

			@Override
			public void onCmdItemClicked(MenuItem item) {
				if (item.cmdStrId == -1) {
					showMemoryCards();
				} else {
					String path = paths.get(item.cmdStrId);
					// A path deleted since it was recorded is announced, and the list stays as it
					// is.
					if (new File(path).exists()) {
						if (documentManager.openFile(mActivity, path)) {
							MainActivity.this.finish();
						}
					} else {
						Fusion.syncTTS(MainActivity.this.getString(R.string.file_has_been_delet));
					}
				}
			}
		});
	}
	
	private void showMemoryCards() {
		enter(new CommonListFragment(this) {
			@SuppressLint("NewApi")
			@Override
			public void fillListView(List<CommonItem> list) {
				String[] sdcardPaths = ImeInfoProvider.getStoragePaths(mActivity, false);
				
				// Only volumes that exist and report a total space above zero get a number, so the
				// labels stay consecutive, e.g. three paths with the middle one missing give cards
				// 1 and 2.
				int sdcard = 1;
				for(String sdcardPath : sdcardPaths) {
					File dir = new File(sdcardPath);
					if(dir.exists() && dir.getTotalSpace() > 0){
						FileItem item = new FileItem(dir, MainActivity.this.getString(R.string.memory_card) + (sdcard++));
						list.add(item);
					}
				}
			}

			@Override
			public String getPromptText() {
				return MainActivity.this.getString(R.string.memory_card_interfa);
			}

			@Override
			public void onDataItemClicked(CommonItem data) {
				FileItem fileItem = (FileItem)data;
				showDirectory(fileItem.file); // 进入目录
			}
		});
	}

	private void showDirectory(final File parent) {
		// listFiles returns null when the directory cannot be read; null and an empty result are
		// both announced, and no screen is pushed.
		File[] files = parent.listFiles(fileFilter);
		if(null == files || files.length == 0) {
			Fusion.syncForceTTS(getString(R.string.no_documents_in_thi)); // 当前目录下没有文件
			return;
		}

		final List<CommonItem> items = new ArrayList<CommonItem>();
		// Counts plain files only; the prompt gets the total entry count and the file count, e.g.
		// 3 folders and 5 files give 8 and 5.
		int fileCount = 0;

		for (File file : files) {
			if(file.isFile()) {
				fileCount++; 
			}
			items.add(new FileItem(file));
		}
		
		// Uses FileItem.compareTo, so folders come first and names are in collation order.
		Collections.sort(items);
		
		final String prompt = getString(R.string.directory_file_list, files.length, fileCount) ;
		enter(new CommonListFragment(this) {
			@Override
			public String getPromptText() {
				return prompt;
			}

			@Override
			public void fillListView(List<CommonItem> list) {
				list.addAll(items);
			}

			@Override
			public void onDataItemClicked(CommonItem data) {
				FileItem fileItem = (FileItem)data;
				final File file = fileItem.file;
				if(fileItem.isDirectory()) {
					// Each level pushes its own screen, so going back returns to the parent
					// listing.
					showDirectory(file);
				} else {
					if(documentManager.openFile(mActivity, file.getAbsolutePath())) {
						MainActivity.this.finish();
					}
				}
			}
		});
	}
}
