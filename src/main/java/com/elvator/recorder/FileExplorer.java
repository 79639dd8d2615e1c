/*
 * Lets the user browse storage folders and save one of them as the file path, using a stack of
 * list levels that all share mItemList. onCreate collects the existing storage roots and enters a
 * root level. Tapping a root or a folder stores its path in selectedPath and opens an operation
 * level with two commands: open and set path. Opening stages the folder's visible subfolders in
 * folderItems, which folderProvider moves into mItemList for a new level. That level reuses
 * rootClickListener, so every tap leads back to the operation level. Going back sets navigatingUp
 * so the listing is rebuilt from the parent of selectedPath.
 */
package com.elvator.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import ime.storage.info.ImeInfoProvider;

import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorer extends ListTouchFormActivity
{
	/**
	 * Number of existing storage roots that onCreate wrote into storageRoots; only the first
	 * storageCount slots are filled.
	 */
	private int storageCount;
	private String[] storageNames;
    /**
     * Fixed 16-slot array filled in order from index 0, so slot 1 is set only when slot 0 is.
     */
    private File[] storageRoots = new File[16];
    /**
     * True when at least two storage roots exist; it decides which kind of root listing
     * rootProvider builds.
     */
    private boolean multiStorage;
    private String[] storagePaths;
    
    private ItemListPreparer rootProvider = new ItemListPreparer()
    {
        @Override
        public void doSomethingWithItemList()
        {
            mItemList.clear();
            // With several roots, each root whose total size is above 0 MB gets a row. With a
            // single root, only root 0 is shown, under the first label.
            if (multiStorage) {
                for (int i = 0; i < storageCount; i++) {
                    String rootPath = storageRoots[i].getPath();
                    if (getTotalSizeMb(rootPath) > 0) {
                        // Only three labels exist, so a fourth or later root is labelled by its
                        // path.
                        String name = i < storageNames.length ? storageNames[i] : rootPath;
                        mItemList.add(new MenuItem(i, name, rootPath));
                    }
                }
            } else {
                // With no existing root, both slots are null and the list stays empty.
                if (storageRoots[0] != null || storageRoots[1] != null) {
                    for (int i = 0; i < 1; i++) {
                        mItemList.add(new MenuItem(i, storageNames[i], storageRoots[i].getPath()));
                    }
                }
            }
        }
    };

    /**
     * Path that the operation level acts on; it is set by a root or folder tap and replaced by its
     * parent when navigating back.
     */
    private String selectedPath = null;
    private AdapterView.OnItemClickListener rootClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id)
        {
            MenuItem mi = (MenuItem) mItemList.get(p);
            // cmdDes carries the full path of the tapped root or folder.
            selectedPath = mi.cmdDes;

            // The same listener serves folder levels too, so a tap on any root or folder always
            // leads to this operation menu for that path.
            ListLevel level = new ListLevel(null,
                    operationClickListener,
                    operationProvider,
                    operationProvider);

            level.setStrings(getString(R.string.operate_level), getString(R.string.operate_level));
            notifyNewLevelEnter(FileExplorer.this, level);
        }
    };

    private ItemListPreparer operationProvider = new ItemListPreparer()
    {
        @Override
        public void doSomethingWithItemList()
        {
            mItemList.clear();
            mItemList.add(new MenuItem(R.string.open_file, getString(R.string.open_file)));
            // The set-path row carries selectedPath in cmdDes, which operationClickListener passes
            // to setStoragePath.
            mItemList.add(new MenuItem(R.string.set_path, getString(R.string.set_path), selectedPath));
            navigatingUp = false; // 进入操作菜单时清除返回标记
        }
    };

    private AdapterView.OnItemClickListener operationClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id)
        {
            MenuItem mi = (MenuItem) mItemList.get(p);
            int cmdStrId = mi.cmdStrId;
            if (cmdStrId == R.string.open_file) {
                showFolder(selectedPath);
            } else if (cmdStrId == R.string.set_path) {
                setStoragePath(mi.cmdDes);
            }
        }
    };

    /**
     * Stages the subfolders of path in folderItems and enters a new folder level, or speaks that
     * there are none. A folder that listFiles cannot read yields null and adds nothing; an empty
     * folder also shows a toast before the spoken message.
     */
    private void showFolder(final String path)
    {
        final File listFile[] = new File(path).listFiles();

        if (listFile != null && listFile.length == 0)
        {
            Toast.makeText(FileExplorer.this.getApplicationContext(), getString(R.string.no_files),
                    Toast.LENGTH_SHORT).show();
        } else if (listFile != null)
        {
            List<File> files = Arrays.asList(listFile);
            // Directories sort before files, and otherwise entries sort by name in case-sensitive
            // String order, e.g. folder "b" precedes file "a", and "B" precedes "a".
            Collections.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File o1, File o2)
                {
                    if (o1.isDirectory() && o2.isFile())
                    {
                        return -1;
                    } else if (o1.isFile() && o2.isDirectory())
                    {
                        return 1;
                    } else
                    {
                        return o1.getName().compareTo(o2.getName());
                    }
                }
            });
            for (int i = 0; i < files.size(); i++)
            {
                // Keeps only entries that listFiles can read as a directory and that are not
                // hidden. The MenuItem id is the index in the sorted list, so ids can skip
                // numbers.
                if (new File(files.get(i).getPath()).listFiles() != null && !files.get(i).isHidden())
                { // 不包含文件和隐藏目录
                    folderItems.add(new MenuItem(i, files.get(i).getName(), files.get(i).getPath()));
                }
            }
        }
        // An empty result, including an unreadable path, never opens a level.
        if (folderItems.size() > 0) {
            ListLevel fileListLevel = new ListLevel(null,
                    rootClickListener,
                    folderProvider,
                    folderProvider);

            fileListLevel.setStrings(getString(R.string.file_list), getString(R.string.file_list));
            notifyNewLevelEnter(FileExplorer.this, fileListLevel);
        } else {
            SpeakServiceClient.getInstance().speak(getString(R.string.there_are_no_folder));
        }
    }

    /**
     * Staging list shared by showFolder and folderProvider: it is filled before a folder level is
     * built and emptied each time folderProvider runs.
     */
    private List<MenuItem> folderItems = new ArrayList<MenuItem>();
	ItemListPreparer folderProvider = new ItemListPreparer()
    {
		@Override
		public void doSomethingWithItemList()
        {
			// When this runs with navigatingUp set, selectedPath becomes its parent and that
			// folder is listed again, e.g. backing out of the menu for /sdcard/Music relists
			// /sdcard.
			if (navigatingUp)
            {
				File parentFile = new File(selectedPath);
				selectedPath = parentFile.getParent();

				final File listFile[] = new File(selectedPath).listFiles();

				if (listFile != null && listFile.length == 0)
				{
					Toast.makeText(FileExplorer.this.getApplicationContext(), getString(R.string.no_files),
							Toast.LENGTH_SHORT).show();
				} 
				else if (listFile != null)
				{
					List<File> files = Arrays.asList(listFile);
					Collections.sort(files, new Comparator<File>()
                    {
						@Override
						public int compare(File o1, File o2)
                        {
							if (o1.isDirectory() && o2.isFile())
                            {
								return -1;
							}
                            else if (o1.isFile() && o2.isDirectory())
                            {
								return 1;
							} else
                            {
								return o1.getName().compareTo(o2.getName());
							}
						}
					});
					for (int i = 0; i < files.size(); i++)
                    {
						if (new File(files.get(i).getPath()).listFiles() != null && !files.get(i).isHidden())
                        { // 不包含文件和隐藏目录
							folderItems.add(new MenuItem(i, files.get(i).getName(), files.get(i).getPath()));
						}
					}
				}
			}

			/* Change content of folderItems */
			mItemList.clear();
			// The staged folders are copied into the visible list, then the staging list and the
			// flag are reset so the next fill starts fresh.
			mItemList.addAll(folderItems);
			
			folderItems.clear();
			navigatingUp = false;
		}

	};

	@Override
	public void onBackPressed()
	{
		// Level 1 is the root list, so back there leaves the activity; from deeper levels
		// navigatingUp is set before returning one level.
		if (mCurrentLevel == 1)
		{
			super.onBackPressed();
		}
		else
		{
			navigatingUp = true;
			notifyBackToPreviousLevel(this);
		}
	}

	private boolean navigatingUp = false;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageCount = 0;
        storageNames = new String[]{getString(R.string.memory_card_1), getString(R.string.memory_card_2), getString(R.string.memory_card_3)};
        storagePaths = ImeInfoProvider.getStoragePaths(this, true);

        // A null result ends the activity with a spoken message, before any level is built.
        if (storagePaths == null) {
            SpeakServiceClient.getInstance().speak(getString(R.string.no_sd_card_detected));
            finish();
            return;
        }

        // Only paths that exist on disk are kept, packed from slot 0.
        for (String path : storagePaths) {
            File file = new File(path);
            if (file.exists()) {
                storageRoots[storageCount++] = file;
            }
        }
        multiStorage = storageCount >= 2;
        ListLevel rootLevel = new ListLevel(null, rootClickListener, rootProvider, rootProvider);
        rootLevel.setStrings(getString(R.string.file_list), getString(R.string.file_list));
        notifyNewLevelEnter(this, rootLevel);
    }
	
	private void setStoragePath(final String filePath) {
		// Needs at least 10 available blocks on the filesystem holding filePath; below that it
		// speaks a failure and changes nothing.
		StatFs statFs = new StatFs(filePath);
		int memoryBlocks = statFs.getAvailableBlocks();
		int requiredBlocks = 10;
		if (memoryBlocks < requiredBlocks) {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.setup_failed_insuf));
			return;
		}
		
		// Writability probe: it creates a directory named filefortest inside filePath, deleting
		// any earlier one first, and treats its existence afterwards as proof that the location is
		// writable.
		final File testFile = new File(filePath + File.separator + "filefortest");
		if (!testFile.exists()) {
			testFile.mkdirs();
		} else {
			testFile.delete();
			testFile.mkdirs();
		}

		// On success the probe directory is removed, the path is stored under the filepath key and
		// saved, RESULT_OK is set, and the activity closes.
		if (testFile.exists()) {
			testFile.delete();
			
			setResult(RESULT_OK, new Intent());
			Config.getInstance().putIfChanged("filepath", filePath);
			Config.getInstance().save();
			SpeakServiceClient.getInstance().speak(getString(R.string.set_successfully));
			finish();
		} else {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.external_storge_not_writeable_w));
		}
	}
	
	/**
	 * Total capacity, not free space, of the filesystem holding filePath in whole megabytes. For
	 * example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes; dividing by 1024 gives
	 * 4,000,000, and dividing by 1024 again gives 3906 after integer division.
	 */
	public long getTotalSizeMb(String filePath) {
	    File file = new File(filePath);
	    StatFs stat = new StatFs(file.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();

	    return totalBlocks * blockSize / 1024 / 1024;
	}
}
