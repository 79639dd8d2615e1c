/*
 * Shows the action menu for one file, a multi-selection or a quick-access entry, and carries out
 * the chosen action. fillListView builds the menu from the FileOperate values passed in, plus
 * optional sort and quick-access rows. onCmdItemClicked maps a clicked row back to an operation
 * and dispatches to a private handler; most handlers confirm through a dialog and then start
 * another activity or service. Paste, delete, compress and decompress are launched with request
 * code 18, so onActivityResult handles their completion in one place. Request code 30 returns from
 * the write-settings screen and retries the pending ringtone change, and a static clipboard shared
 * by all instances links a copy or move in one menu to a later paste in another.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import android.support.v4.provider.DocumentFile;
import ime.storage.info.ImeInfoProvider;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.filemanager.bean.CustomQuickAccess;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileOperateFragment extends CommonListFragment
{
	/**
	 * The screen that opened this menu, or null. When it is null, completion of a long operation
	 * simply goes back one level.
	 */
	private final SelectableFileListFragment callback;
	/**
	 * Set only by the quick-access constructor. When it is non-null, the menu gains remark and
	 * reordering rows, and removal acts on this entry.
	 */
	private CustomQuickAccess quickAccess;
	/**
	 * The item most operations act on. For a multi-selection it is the first selected file, and
	 * for paste or mkdir it serves as the target directory.
	 */
	private final FileItem fileItem;
	private final List<FileItem> selectedFiles = new ArrayList<FileItem>();
	/**
	 * True only when the list constructor receives more than one file. The other constructors
	 * leave it false even when selectedFiles holds several entries.
	 */
	private final boolean multiple;
	private final FileOperate[] operations;
 	/**
 	 * Static clipboard state shared by every instance, so a copy or move chosen in one menu can be
 	 * pasted from another. Every writer clears both lists first, so at most one of clipboardFiles
 	 * and clipboardItems is non-empty, and pasteFiles picks its branch by that.
 	 */
 	private static boolean copyMode;
	private static final List<FileItem> clipboardFiles = new ArrayList<FileItem>();
	/**
	 * Holds document rows set through setClipboard. pasteFiles treats a non-empty list as a paste
	 * of document entries.
	 */
	private static final List<FileListItem> clipboardItems = new ArrayList<FileListItem>();
	/**
	 * Ringtone flag and type remembered by checkWriteSettings, so the change can be retried when
	 * the write-settings screen returns with request code 30.
	 */
	private boolean operationFlag;
	private int operationMode;
	/**
	 * Used only to delay follow-up steps by 200 ms after an activity result arrives.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Single-file menu: the file is both the target and the only selected entry.
	 */
	public FileOperateFragment(CommonListActivity activity, SelectableFileListFragment callback, FileItem fileItem, FileOperate ...operations)
	{
		super(activity);
		this.callback = callback;
		this.fileItem = fileItem;
		this.selectedFiles.add(fileItem);
		this.operations = operations;
		this.multiple = false;
	}

	public FileOperateFragment(CommonListActivity activity, SelectableFileListFragment callback, List<FileItem> selectedFiles, FileOperate ...operations)
	{
		super(activity);
		this.callback = callback;
		// The first selected file becomes fileItem, so single-item operations and the prompt text
		// refer to it.
		this.fileItem = selectedFiles.get(0);
		this.selectedFiles.addAll(selectedFiles);
		this.operations = operations;
		this.multiple = (selectedFiles != null && selectedFiles.size() > 1);
	}

	/**
	 * fileItem and selectedFiles are given separately here and multiple stays false. Copy, move,
	 * delete and compress therefore act on fileItem alone, while removeAllApps still uses all of
	 * selectedFiles.
	 */
	public FileOperateFragment(CommonListActivity activity, FileListFragment callback, FileItem fileItem, List<FileItem> selectedFiles, FileOperate ...operations)
	{
		super(activity);
		this.callback = callback;
		this.fileItem = fileItem;
		this.selectedFiles.addAll(selectedFiles);
		this.operations = operations;
		this.multiple = false;
	}

	public FileOperateFragment(CommonListActivity activity, CustomQuickAccess quickAccess, FileOperate ...operations)
	{
		super(activity);
		this.callback = null;
		this.quickAccess = quickAccess;
		// Wraps the quick-access target in a FileItem and calls its run method directly on this
		// thread before it is used.
		File file = quickAccess.getFile();
		this.fileItem = new FileItem(file);
		this.fileItem.run();
		this.selectedFiles.add(fileItem);
		this.operations = operations;
		this.multiple = false;
	}

	private void setSmsRingtone()
	{
		// Stops here when the permission dialog was shown; the change resumes from
		// onActivityResult.
		if (checkWriteSettings(RingtoneManager.TYPE_NOTIFICATION, true)) return;

		CommonUtils.setAsRingtone(mActivity, fileItem.getFile().getAbsolutePath(), RingtoneManager.TYPE_NOTIFICATION, true);
		mActivity.back();
	}

	@Override
	public void fillListView(List<CommonItem> model)
	{
		// Each operation builds its own row from the target and the multiple flag. A null row
		// means the operation does not apply, so it is left out.
		for (FileOperate fileOperate : this.operations)
		{
			MenuItem item = fileOperate.buildListItem(this.mActivity, this.fileItem, this.multiple);
			if (item != null)
			{
				model.add(item);
			}
		}
		// The sort setting row is offered only for a single FileEntry. It stores 0 or 1 under
		// ClassifyFileSortType, with 1 as the default.
		if (!multiple && fileItem instanceof FileEntry)
		{
			model.add(new SettingListItem(this.mActivity, this.mActivity.getString(R.string.sort), "ClassifyFileSortType", 1, new int[]{0, 1}, new int[]{R.string.sortbyname, R.string.sortbytime}));
		}
		if (this.quickAccess != null)
		{
			// Command ids above 1000 are reserved for quick-access rows, and onCmdItemClicked
			// handles them before its ordinal lookup.
			model.add(new MenuItem(1001, this.mActivity.getString(R.string.quick_notes)));
			List<CustomQuickAccess> list = FileUtils.getQuickAccessList();
			// Reordering rows appear only when the list has two or more entries, and each appears
			// only when its move is possible. With three entries and this one at index 0, rows
			// 1002 and 1004 are added but not 1003.
			if (list.size() > 1)
			{
				int i = list.indexOf(quickAccess);
				if (i < list.size() - 1)
				{
					model.add(new MenuItem(1002, this.mActivity.getString(R.string.move_to_bottom)));
				}
				if (i > 0)
				{
					model.add(new MenuItem(1003, this.mActivity.getString(R.string.move_display_positi_1)));
				}
				if (i < list.size() - 1)
				{
					model.add(new MenuItem(1004, this.mActivity.getString(R.string.move_display_positi)));
				}
			}
		}
	}

	@Override
	public String getPromptText()
	{
		// The folder wording is used only for a single directory. Files and any multi-selection
		// get the file wording.
		return (multiple || !fileItem.getFile().isDirectory()) ? mActivity.getString(R.string.fileoperatemenu_w) : mActivity.getString(R.string.diroperatemenu_w);
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Request 18 is used by every paste, delete, compress and decompress launched from this
		// menu.
		if (requestCode == 18)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// After a 200 ms delay, the callback is asked to drop files that no longer exist.
				// If there is no callback or it returns false, one level is popped; otherwise
				// notifyBackToPreviousLevel is called with 2.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (callback == null || !callback.removeMissingFiles(selectedFiles))
						{
							mActivity.back();
						}
						else
						{
							mActivity.notifyBackToPreviousLevel(mActivity, 2);
						}
					}
				}, 200l);
			}
		}
		else if (requestCode == 30)
		{
			// Request 30 returns from the write-settings screen. The ringtone is set, using the
			// type and flag saved by checkWriteSettings, only if permission is now granted.
			if (!Settings.System.canWrite(mActivity))
			{
				Fusion.syncForceTTS(mActivity.getString(R.string.you_have_denied_per));
			}
			else
			{
				CommonUtils.setAsRingtone(mActivity, fileItem.getFile().getAbsolutePath(), operationMode, operationFlag);
        		handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mActivity.back();
					}
				}, 200l);
			}
		}
	}

	@Override
	public void onCmdItemClicked(MenuItem item)
	{
		// Setting rows toggle their stored value in place and keep this menu open.
		if (item instanceof SettingListItem)
		{
			((SettingListItem)item).toggleValue(this);
			return;
		}

		if (item.cmdStrId > 1000)
		{
			List<CustomQuickAccess> list = FileUtils.getQuickAccessList();
			int i = list.indexOf(quickAccess);
			switch (item.cmdStrId)
			{
				case 1001:
					// Edits and saves the remark of the quick-access entry. This case returns
					// without rebuilding the menu.
					InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_a_quic), null, quickAccess.getRemark(), 1, null, input ->
					{
						quickAccess.setRemark(input);
						FileUtils.saveQuickAccess();
						SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.quick_comment_succe));
					});
					return;
				// Moves this entry to the end of the list.
				case 1002:
					list.remove(quickAccess);
					list.add(quickAccess);
					break;
				// Moves the entry one place toward the start. i is the index before removal, so
				// re-inserting at i - 1 swaps it with its predecessor.
				case 1003:
					list.remove(quickAccess);
					list.add(i - 1, quickAccess);
					break;
				// Moves the entry one place toward the end. After removal its follower shifts down
				// to index i, so inserting at i + 1 puts this entry right after it. With three
				// entries and this one at index 1, it ends at index 2.
				case 1004:
					list.remove(quickAccess);
					list.add(i + 1, quickAccess);
					break;
			}
			// After any move, the list is saved and the menu is rebuilt from scratch, because
			// which move rows are allowed depends on the new position.
			FileUtils.saveQuickAccess();
			List<CommonItem> listModel = getListModel();
			listModel.clear();
			fillListView(listModel);
			refreshModel();
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.move_succeeded));
			return;
		}

		FileOperate fileOperate = null;
		// The clicked row's command id is matched against the ordinal of each offered operation.
		for (FileOperate fo : this.operations)
		{
			if (item.cmdStrId == fo.ordinal())
			{
				fileOperate = fo;
				break;
			}
		}

		switch (fileOperate)
		{
			case OPEN:
			case RUN:
			case OPEN_WITH_DMBOOK:
				// For a folder, this menu is popped first, and a DirFragment caller is told to
				// skip its next refresh. openFile then enters the folder from the caller's level.
				if (fileItem.getFileType() == FileType.FOLDER)
				{
					if (callback instanceof DirFragment)
					{
						((DirFragment)callback).skipNextRefresh();
					}
					mActivity.back();
				}
				openFile(mActivity, this.fileItem);
				break;
			case OPEN_WITH_DMNOTE:
				openInNotepad(fileItem.getFile());
				break;
			case OPEN_WITH_DMEditor:
				openWithDmEditor(fileItem.getFile());
				break;
			case EFFECT_THEME:
				applyEffectTheme(fileItem.getFile());
				break;
			case OPEN_WITH:
				openWithChooser(fileItem.getFile());
				break;
			case COYP:
			case MOVE:
				// Copy and move only fill the clipboard. Nothing on disk changes until a later
				// paste, which reads copyMode to choose between copying and moving.
				copyMode = (fileOperate == FileOperate.COYP);
				clipboardFiles.clear();
				clipboardItems.clear();
				// Without multiple, only fileItem goes on the clipboard, even if more files were
				// passed in.
				if (multiple)
				{
					clipboardFiles.addAll(selectedFiles);
				}
				else
				{
					clipboardFiles.add(fileItem);
				}
				SpeakServiceClient.getInstance().speak(mActivity.getString(copyMode ? R.string.copied : R.string.filemoved));
				mActivity.back();
				break;
			case PASTE:
				pasteFiles();
				break;
			case COMPRESS:
				compressFile();
				break;
			case DECOMPRESS:
			case DECOMPRESS_IN:
				// Both entries extract next to the archive through the shared static helper, which
				// reports back with request code 18.
				decompressInCurrentDir(mActivity, fileItem, 18);
				break;
			case DECOMPRESS_TO:
				decompressFile();
				break;
			case DELETE:
				deleteFiles();
				break;
			case RENAME:
				renameFile();
				break;
			case ATTRIBUTE:
				showAttributes();
				break;
			case BE_RINGTONE:
			case BE_RINGTONE_SIM1:
				setRingtone();
				break;
			case BE_RINGTONE_SIM2:
				setRingtoneSim2();
				break;
			case BE_SMS_RINGTONE:
				setSmsRingtone();
				break;
			case SEND:
				shareFile(fileItem.getFile());
				break;
			case SCAN:
				scanMedia();
				break;
			case MKDIR:
				makeDirectory();
				break;
			case OCR:
				recognizeText(fileItem.getFile());
				break;
			case OPENDIR:
				openParentDir();
				break;
			case REMOVE_ALLAPP:
				removeAllApps();
				break;
			case ADD_QUICK_ACCESS:
				InputDialog.openInput(mActivity, mActivity.getString(R.string.please_enter_a_quic), null, null, 1, null, input ->
				{
					FileUtils.addQuickAccess(input, fileItem.getFile());
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.added_successfully));
					mActivity.back();
				});
				break;
			case RM_QUICK_ACCESS:
				// A menu opened for a quick-access entry removes that entry after confirmation.
				// Otherwise the entry matching the file's path is removed immediately.
				if (quickAccess != null)
				{
					removeQuickAccess();
				}
				else
				{
					FileUtils.removeQuickAccessByPath(fileItem.getFile());
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.removed_successfull));
					mActivity.back();
				}
				break;
		}
	}

	/**
	 * The preference key is built from the text after the last dot, so song.mp3 gives
	 * open_with_mp3. For a name without a dot, lastIndexOf returns -1 and the whole name is used.
	 */
	private static String getOpenWithKey(File file)
	{
		String filename = file.getName();
		return "open_with_" + filename.substring(filename.lastIndexOf(".") + 1);
	}

	/**
	 * A file on USB storage is first copied through FileCopyDialog, and this method runs again on
	 * the copy.
	 */
	private void openWithChooser(final File file)
	{
		// check usb
		if (StorageMonitor.isUsbFile(file))
		{
			FileCopyDialog.openCopy(mActivity, file, new FileCopyDialog.CopyCallback()
			{
				@Override
				public void onSuccess(File newFile)
				{
					openWithChooser(newFile);
				}
			});
			return;
		}

		// This view intent carries the file URI, its MIME type and the url, title and isLocal
		// extras. Here it is only used to query which apps can handle it; tryOpenWithComponent
		// builds a similar intent for the chosen app.
		Uri fileUri = FileUriUtils.getFileUri(mActivity, file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(fileUri, fileItem.getMimeType());
		intent.putExtra("url", file.getAbsolutePath());
		intent.putExtra("title", file.getName());
		intent.putExtra("isLocal", true);

		// If no activity can view the file, a notice is spoken and no chooser opens.
		final PackageManager packageManager = mActivity.getPackageManager();
		final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
		if (resolveInfos == null || resolveInfos.isEmpty())
		{
			SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.no_apps_to_open));
			return;
		}

		// The chooser is a nested list screen with one ComponentItem per matching activity.
		mActivity.enter(new CommonListFragment(mActivity)
		{
			@Override
			public void fillListView(List<CommonItem> model)
			{
				for (int i = 0; i < resolveInfos.size(); i++)
				{
					ResolveInfo resolveInfo = resolveInfos.get(i);
					String packageName = resolveInfo.activityInfo.packageName;
					String className = resolveInfo.activityInfo.name;
					String label = resolveInfo.loadLabel(packageManager).toString();
					Drawable icon = resolveInfo.activityInfo.loadIcon(packageManager);
					model.add(new ComponentItem(label, icon, packageName, className));
				}
			}

			@Override
			public String getPromptText()
			{
				return mActivity.getString(R.string.open_the_mode_selec);
			}

			@Override
			public void onDataItemClicked(CommonItem item)
			{
				ComponentItem componentItem = (ComponentItem)item;
				// The choice is stored as package,class under the extension key. openFile later
				// launches files with the same extension directly in that app.
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString(getOpenWithKey(file), componentItem.getPackageName() + "," + componentItem.getClassName()).commit();
				tryOpenWithComponent(mActivity, componentItem.getComponentName(), file);
				mActivity.notifyBackToPreviousLevel(mActivity, 2);
			}
		});
	}

	/**
	 * Reads the saved package,class pair. The first group is greedy, so the split falls at the
	 * last comma. Returns null when nothing is saved or the value does not match the pattern.
	 */
	private static ComponentName getPreferredComponent(Activity activity, File file)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String data = prefs.getString(getOpenWithKey(file), null);
		if (!TextUtils.isEmpty(data))
		{
			Pattern regex = Pattern.compile("^(.+),(.+)$");
			Matcher matcher = regex.matcher(data);
			if (matcher.matches())
			{
				String packageName = matcher.group(1);
				String className = matcher.group(2);
				return new ComponentName(packageName, className);
			}
		}
		return null;
	}

	/**
	 * Launches a view intent for the file, made explicit when a component is given. Any exception
	 * yields false so the caller can fall back to other handling.
	 */
	private static boolean tryOpenWithComponent(Activity activity, ComponentName component, File file)
	{
		try
		{
			Uri fileUri = FileUriUtils.getFileUri(activity, file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (component != null)
			{
				intent.setComponent(component);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(fileUri, FileItem.getMimeType(file));
			intent.putExtra("url", file.getAbsolutePath());
			intent.putExtra("title", file.getName());
			intent.putExtra("isLocal", true);
			activity.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			// ignore
		}
		return false;
	}

	private void shareFile(final File file)
	{
		// check usb
		if (StorageMonitor.isUsbFile(file))
		{
			FileCopyDialog.openCopy(mActivity, file, new FileCopyDialog.CopyCallback()
			{
				@Override
				public void onSuccess(File newFile)
				{
					shareFile(newFile);
				}
			});
			return;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("*/*");
		// The file is shared through this app's FileProvider, whose authority is the package name
		// plus .fileprovider, and the receiver is granted read permission.
		Uri fileUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try
		{
			// One device identifier receives the send intent directly, while every other device
			// gets a system chooser. Launch failures are only logged.
			if (CommonUtils.getDeviceInfo().equals("GiONEE_W900_GiONEE"))
			{
				mActivity.startActivity(sendIntent);
			}
			else
			{
				mActivity.startActivity(Intent.createChooser(sendIntent, "Share"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void makeDirectory()
	{
		InputDialog.openInput(this, mActivity.getString(R.string.input_makedir_name),
				null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler()
		{
			@Override
			public void onInput(String input)
			{
				// fileItem is the directory the new folder is created in. An existing name only
				// speaks a notice, and this menu is left in every case, including failure.
				final File dir = fileItem.getFile();
				final File newDir = new File(dir, input);
				if (newDir.exists())
				{
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.directory_name_alre));
				}
				else
				{
					try
					{
						if (FileUtils.makeDirs(mActivity, newDir))
						{
							MediaFileScanner.scanFiles(mActivity, new File[] {newDir});
							SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.directory) + newDir.getName() + mActivity.getString(R.string.created_successfull));
						}
						else
						{
							SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.directory_creation));
						}
					}
					catch (Exception ex)
					{
						FileUtils.showFileError(mActivity.getString(R.string.directory_creation_1), dir.getPath(), ex);
					}
				}
				mActivity.back();
			}}
		);
	}

	private void openParentDir()
	{
		File parentDir = fileItem.getFile();
		// Without a known storage root, the walk below would have no stopping point, so the
		// request is refused.
		File storageRoot = FileStorage.findStorageRoot(parentDir);
		if (storageRoot == null)
		{
			SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.unable_to_open_the));
			return;
		}
		String storageRootPath = storageRoot.getAbsolutePath();
		List<File> dirList = new ArrayList<File>();
		// Collects ancestors from the file's parent up to the storage root. The ternary keeps the
		// root itself when the walk is already there, so the loop ends. For
		// /storage/emulated/0/a/b.txt under root /storage/emulated/0, the list is
		// /storage/emulated/0/a followed by the root.
		do
		{
			parentDir = TextUtils.equals(parentDir.getAbsolutePath(), storageRootPath) ? parentDir : parentDir.getParentFile();
			dirList.add(parentDir);
		}
		while (!TextUtils.equals(parentDir.getAbsolutePath(), storageRootPath));
		mActivity.back();
		// Rebuilds the level stack from the root downward. Every directory except the nearest is
		// pushed as a background level, and the nearest parent is entered as the visible screen.
		for (int i = dirList.size() - 1; i >= 0; i--)
		{
			FileItem fileItem = new FileItem(dirList.get(i));
			DirFragment dirFragment = new DirFragment(mActivity, fileItem);
			if (i != 0)
			{
				CommonListLevel level = new CommonListLevel(dirFragment);
				((FileManagerActivity)mActivity).addLevel(level);
			}
			else
			{
				mActivity.enter(dirFragment);
			}
		}
	}

	private void pasteFiles()
	{
		boolean hasNotExists = false;
		boolean hasDirectory = false;
		// A non-empty clipboardItems list means the clipboard was filled by setClipboard with
		// document rows rather than by this menu.
		final boolean fromAndroidData = !clipboardItems.isEmpty();
		if (fromAndroidData)
		{
			for (FileListItem item : clipboardItems)
			{
				if (item.getFile().exists())
				{
					hasDirectory = true;
				}
			}
		}
		else
		{
			for (FileItem item : clipboardFiles)
			{
				if (item.getFile().exists())
				{
					hasDirectory = true;
				}
			}
		}
		// hasDirectory ends true when any clipboard entry still exists, so hasNotExists means
		// every entry is gone and there is nothing to paste.
		hasNotExists = !hasDirectory;

		if (hasNotExists)
		{
			SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.no_files_or_folders));
		}
		else if (fromAndroidData)
		{
			StringBuilder fileList = new StringBuilder(mActivity.getString(R.string.file));
			boolean hasExistsFile = false;
			for (FileListItem item : clipboardItems)
			{
				// Entries whose names already exist in the target directory are listed in the
				// warning, but the paste is still allowed after confirmation.
				File existsFile = new File(fileItem.getFile(), item.getFileName());
				if (existsFile.exists())
				{
					hasExistsFile = true;
					fileList.append(item.getFileName() + ",");
				}
			}
			fileList.append(mActivity.getString(R.string.duplicate_pasting_o));

			StringBuilder msgBuilder = new StringBuilder();
			if (hasExistsFile)
			{
				msgBuilder.append(fileList);
			}
			msgBuilder.append(mActivity.getString(copyMode ? R.string.cope_file_w : R.string.move_file_w, fileItem.getFileName()));

			ConfirmDialog.open(mActivity, msgBuilder.toString(), ok ->
			{
				if (!ok) return;

				// Document sizes are summed and compared with the space usable at the target
				// before the progress screen starts.
				long totalSize = 0l;
				for (FileListItem item : clipboardItems)
				{
					totalSize += FileUtils.getDocumentSize(item.getFile());
				}
				if (fileItem.getFile().getUsableSpace() < totalSize)
				{
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.not_enough_storage));
					return;
				}

				Intent i = new Intent(mActivity, FileOperateProgress.class);
				i.putExtra("DFilePath", fileItem.getFile().getPath());
				i.putExtra("FileSize", totalSize);
				// Document pastes pass only the target path and the total size. A copy sends mode
				// 5 and a move sends 6.
				i.putExtra("copy_mode", copyMode ? 5 : 6);
				mActivity.startActivityForResult(i, 18);
			});
		}
		else
		{
			File clipboardFile = clipboardFiles.get(0).getFile();
			// Pasting into the directory that the first clipboard entry came from is refused, and
			// the menu closes.
			if (clipboardFile.getParent().equals(fileItem.getFile().getPath()))
			{
				SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.cannot_copy_or_move));
				mActivity.back();
				return;
			}
			// The nesting check runs only when the first entry is a directory, but it then tests
			// every entry.
			if (clipboardFile.isDirectory())
			{
				String currentDirPath = fileItem.getFile().getPath();
				for (FileItem item : clipboardFiles)
				{
					// Appending the separator keeps /a/bc from matching /a/b. A target of /a/b/c
					// starts with /a/b/ and is refused, while /a/bc is not.
					String itemPath = item.getFile().getPath();
					// the target is the copied directory itself or lies inside it
					if (currentDirPath.equals(itemPath) || currentDirPath.startsWith(itemPath + File.separator))
					{
						SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.cannot_copy_or_move_1));
						mActivity.back();
						return;
					}
				}
			}

			StringBuilder fileList = new StringBuilder(mActivity.getString(R.string.file));
			boolean hasExistsFile = false;
			for (FileItem item : clipboardFiles)
			{
				File existsFile = new File(fileItem.getFile(), item.getFileName());
				// A name clash is ignored when the existing file is the first clipboard entry
				// itself.
				if (existsFile.exists() && !clipboardFile.getPath().equals(existsFile.getPath()))
				{
					hasExistsFile = true;
					fileList.append(item.getFileName() + ",");
				}
			}
			fileList.append(mActivity.getString(R.string.duplicate_pasting_o));

			StringBuilder msgBuilder = new StringBuilder();
			if (hasExistsFile)
			{
				msgBuilder.append(fileList);
			}
			msgBuilder.append(mActivity.getString(copyMode ? R.string.cope_file_w : R.string.move_file_w, fileItem.getFileName()));
			ConfirmDialog.open(mActivity, msgBuilder.toString(), ok ->
			{
				if (!ok) return;

				long totalSize = 0l;
				for (FileItem item : clipboardFiles)
				{
					// File pastes sum sizes with getTotalSize, and the total is checked against
					// the space usable at the target.
					totalSize += FileUtils.getTotalSize(item.getFile());
				}
				if (fileItem.getFile().getUsableSpace() < totalSize)
				{
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.not_enough_storage));
					return;
				}

				Intent i = new Intent(mActivity, FileOperateProgress.class);
				ArrayList<String> paths = new ArrayList<String>();
				for (int idx = 0; idx < clipboardFiles.size(); idx++)
				{
					paths.add(clipboardFiles.get(idx).getFile().getAbsolutePath());
				}
				// File pastes pass every source as an absolute path. A copy sends mode 1 and a
				// move sends 3.
				i.putExtra("SFilePath", paths.toArray(new String[]{}));
				i.putExtra("DFilePath", fileItem.getFile().getPath());
				i.putExtra("FileSize", totalSize);
				i.putExtra("copy_mode", copyMode ? 1 : 3);
				mActivity.startActivityForResult(i, 18);
			});
		}
	}

	private void removeAllApps()
	{
		ConfirmDialog.open(mActivity, mActivity.getString(R.string.remove_allapp_w), ok ->
		{
			if (!ok) return;

			// Every entry of selectedFiles is handed to DecompressionProgress with the same
			// arguments that deleteFiles uses, regardless of the multiple flag.
			ArrayList<File> files = new ArrayList<File>();
			for (FileItem fi : selectedFiles)
			{
				files.add(fi.getFile());
			}
			DecompressionProgress.configure(files, null, null, 3, 0);
			Intent i = new Intent(mActivity, DecompressionProgress.class);
			mActivity.startActivityForResult(i, 18);
		});
	}

	private void renameFile()
	{
		String filename = fileItem.getFileName();
		// The suggested name leaves out the extension unless AllowChangeFileSuffix is set, the
		// entry is not a file, or the name has no dot. renameTo re-adds the extension under its
		// own rule.
		final String old_name = (Config.getInstance().valueOr("AllowChangeFileSuffix", false) || !fileItem.getFile().isFile() || filename.lastIndexOf(".") == -1) ? filename : filename.substring(0, filename.lastIndexOf("."));

		InputDialog.openInput(this, mActivity.getString(R.string.input_newfile_name), old_name, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler()
		{
			@Override
			public void onInput(String input)
			{
				// Unchanged input does nothing and leaves this menu open. Otherwise the menu
				// closes whether or not the rename worked, and on success fileItem is pointed at
				// the new file.
				if (!TextUtils.equals(input, old_name))
				{
					File file = renameTo(fileItem.getFile(), input);
					if (file != null)
					{
						fileItem.setFile(file);
					}
					mActivity.back();
				}
			}
		});
	}

	private void scanMedia()
	{
		// Only one manual scan may run at a time; a second request just speaks a wait notice.
		if (MediaFileScanner.isManualScanRunning())
		{
			SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.scanning_please_wai));
			return;
		}

		ConfirmDialog.open(mActivity, mActivity.getString(R.string.scanning_files_may), ok ->
		{
			if (ok)
			{
				SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.start_scan));
				MediaFileScanner.scanFilesManual(mActivity, true, new File[] {fileItem.getFile()});
			}
		});
	}

	private void setRingtone()
	{
		// On devices where isDmZxModel is true, the ringtone is set through a system broadcast
		// with SIM slot 0 and no permission check. On other devices the write-settings permission
		// is checked first.
		if (CommonUtils.isDmZxModel())
		{
			Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
			intent.putExtra("so", "setActualRingtoneUriBySubId"); 
			intent.putExtra("slotId", 0); 
			intent.putExtra("path", fileItem.getFile().getAbsolutePath()); 
			mActivity.sendBroadcast(intent);
		}
		else
		{
			if (checkWriteSettings(RingtoneManager.TYPE_RINGTONE, false)) return;

			CommonUtils.setAsRingtone(mActivity, fileItem.getFile().getAbsolutePath(), RingtoneManager.TYPE_RINGTONE, false);
		}
		mActivity.back();
	}

	private void setRingtoneSim2()
	{
		if (CommonUtils.isDmZxModel())
		{
			Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
			intent.putExtra("so", "setActualRingtoneUriBySubId"); 
			intent.putExtra("slotId", 1); 
			intent.putExtra("path", fileItem.getFile().getAbsolutePath()); 
			mActivity.sendBroadcast(intent);
		}
		else
		{
			// 8 is the ringtone type of the second SIM card
			if (checkWriteSettings(8, false)) return;

			CommonUtils.setAsRingtone(mActivity, fileItem.getFile().getAbsolutePath(), 8, false);
		}

		mActivity.back();
	}

	private void applyEffectTheme(File file)
	{
		// Hands the file path to a speech service in another package with the effectTheme command.
		// No result is awaited.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.SpeakServiceForApp"));
		intent.putExtra("ExtraCommand", "effectTheme");
		intent.putExtra("filePath", file.getAbsolutePath());
		mActivity.startService(intent);
	}

	private void removeQuickAccess()
	{
		// The quick-access entry is removed only after confirmation.
		ConfirmDialog.open(mActivity, mActivity.getString(R.string.delete_quickaccess_w), ok ->
		{
			if (!ok) return;
			FileUtils.removeQuickAccess(quickAccess);
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.removed_successfull));
			mActivity.back();
		});
	}

	private void recognizeText(File file)
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.SpeakServiceForApp"));
		intent.putExtra("ExtraCommand", "imageOcr");
		intent.putExtra("filePath", file.getAbsolutePath());
		mActivity.startService(intent);
	}

	/**
	 * Returns false when writing settings is already allowed, including on API levels below 23.
	 * Otherwise it asks the user, may open the system screen with request 30, and returns true so
	 * the caller stops. The type and flag are saved first so onActivityResult can reuse them.
	 */
	private boolean checkWriteSettings(int ringtoneOperationType, boolean isAlarm)
	{
		this.operationMode = ringtoneOperationType;
		this.operationFlag = isAlarm;

        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(mActivity))
        {
        	return false;
        }

        String msg = mActivity.getString(R.string.detected_that_the_m);
        ConfirmDialog.open(mActivity, msg, mActivity.getString(R.string.deset), ok ->
		{
			if (ok)
			{
				try
				{
					// If the settings screen cannot be opened, the exception is ignored and
					// nothing further happens.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
					mActivity.startActivityForResult(intent, 30);
				}
				catch (Exception e) {}
			}
		});
        return true;
	}

	private void deleteFiles()
	{
		String msg;
		// The message wording depends on whether several files, one directory or one file are
		// being deleted. Both the wording and the list of files follow the multiple flag.
		if (multiple)
		{
			msg = mActivity.getString(R.string.del_file_selected_w);
		}
		else if (fileItem.getFile().isDirectory())
		{
			msg = mActivity.getString(R.string.del_dir_w, fileItem.getFileName());
		}
		else
		{
			msg = mActivity.getString(R.string.del_file_w, fileItem.getFileName());
		}

		ConfirmDialog.open(mActivity, msg, ok ->
		{
			if (!ok) return;

			ArrayList<File> files = new ArrayList<File>();
			if (multiple)
			{
				for (FileItem fi : selectedFiles)
				{
					files.add(fi.getFile());
				}
			}
			else
			{
				files.add(fileItem.getFile());
			}
			// Confirmed files are queued with DecompressionProgress, and the progress activity
			// starts with request 18, whose result handling removes missing files from the caller.
			DecompressionProgress.configure(files, null, null, 3, 0);
			Intent i = new Intent(mActivity, DecompressionProgress.class);
			mActivity.startActivityForResult(i, 18);
		});
	}

	private void compressFile()
	{
		String fileName = null;
		// No name is suggested for a multi-selection. For one item, the extension is dropped under
		// the same rule as renameFile.
		if (!multiple)
		{
			String filename = fileItem.getFileName();
			fileName = (Config.getInstance().valueOr("AllowChangeFileSuffix", false) || !fileItem.getFile().isFile() || filename.lastIndexOf(".") == -1) ? filename : filename.substring(0, filename.lastIndexOf("."));
		}

		InputDialog.openInput(this, mActivity.getString(R.string.input_decompression_filename), fileName, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler()
		{
			@Override
			public void onInput(String input)
			{
				final ArrayList<File> files = new ArrayList<File>();
				// The archive is created next to fileItem, so for a selection it lands in the
				// first file's directory. An existing archive with that name only speaks a notice,
				// and nothing starts.
				String parentPath = fileItem.getFile().getParent();
				if (multiple)
				{
					for (FileItem fi : selectedFiles)
					{
						files.add(fi.getFile());
					}
				}
				else
				{
					files.add(fileItem.getFile());
				}

				String filename = input + ".zip";
				File file = new File(parentPath, filename);
				if (file.exists())
				{
					SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.file_1) + filename + mActivity.getString(R.string.exists_please_reen));
					return;
				}

				DecompressionProgress.configure(files, null, file, 2, 0);
				Intent i = new Intent(mActivity, DecompressionProgress.class);
				mActivity.startActivityForResult(i, 18);
			}
		});
	}

	private void decompressFile()
	{
		String filename = fileItem.getFileName();
		// The name without its last extension is shown in the confirmation; data.tar.gz gives
		// data.tar.
		String name = filename.lastIndexOf(".") != -1 ? filename.substring(0, filename.lastIndexOf(".")) : filename;
		ConfirmDialog.open(mActivity, mActivity.getString(R.string.decompression_file_w, fileItem.getFileName(), name), ok ->
		{
			if (!ok) return;

			// RAR archives pass a different first mode code from all other formats. The last
			// argument is 2 here and 1 in decompressInCurrentDir.
			if (fileItem.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".rar"))
			{
				DecompressionProgress.configure(null, fileItem.getFile(), null, 0, 2);
			}
			else
			{
				DecompressionProgress.configure(null, fileItem.getFile(), null, 1, 2);
			}
			Intent i = new Intent(mActivity, DecompressionProgress.class);
			mActivity.startActivityForResult(i, 18);
		});
	}

	/**
	 * Static so other screens can reuse it. The caller supplies the request code under which
	 * completion is reported.
	 */
	public static void decompressInCurrentDir(final CommonListActivity activity, final FileItem fileItem, final int requestCode)
	{
		ConfirmDialog.open(activity, activity.getString(R.string.decompression_file_in_currentdir_w, fileItem.getFileName()), ok ->
		{
			if (!ok) return;

			if (fileItem.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".rar"))
			{
				DecompressionProgress.configure(null, fileItem.getFile(), null, 0, 1);
			}
			else
			{
				DecompressionProgress.configure(null, fileItem.getFile(), null, 1, 1);
			}
			Intent i = new Intent(activity, DecompressionProgress.class);
			activity.startActivityForResult(i, requestCode);
		});
	}

	public static void openFile(final CommonListActivity activity, FileItem fileItem)
	{
		final File file = fileItem.getFile();
		switch (fileItem.getFileType())
		{
			case FOLDER:
			{
				// A folder that needs storage-access framework access is opened through its
				// persisted tree permission; if there is none, the permission is requested with
				// code 20. The Android/data folder on API 33 and above is entered as a plain
				// DirFragment instead.
				if (FileUriUtils.needsSafAccess(fileItem.getFile()))
				{
					// Special case
					if (Build.VERSION.SDK_INT >= 33 && TextUtils.equals(file.getAbsolutePath(), "/storage/emulated/0/Android/data"))
					{
						activity.enter(new DirFragment(activity, fileItem));
					}
					else if (FileUriUtils.hasPersistedPermission(activity, file))
					{
						DocumentFile uriDocument = DocumentFile.fromTreeUri(activity, Uri.parse(FileUriUtils.toSafUriString(file.getAbsolutePath())));
						FileListItem fileListItem = new FileListItem(uriDocument);
						activity.enter(new FileListPage(activity, fileListItem));
					}
					else
					{
						FileUriUtils.requestTreeAccess(activity, file, 20);
					}
				}
				else
				{
					activity.enter(new DirFragment(activity, fileItem));
				}
				break;
			}
			default:
			{
				// Check usb
				if (StorageMonitor.isUsbFile(file))
				{
					// The copy is opened again through this method, which repeats the
					// preferred-app and type checks for it.
					FileCopyDialog.openCopy(activity, file, new FileCopyDialog.CopyCallback()
					{
						@Override
						public void onSuccess(File newFile)
						{
							openFile(activity, new FileItem(newFile));
						}
					});
					return;
				}

				// Check open from
				ComponentName component = getPreferredComponent(activity, file);
				// An app remembered by the open-with chooser is tried first. If it cannot be
				// launched, opening continues by file type.
				if (component != null)
				{
					if (tryOpenWithComponent(activity, component, file))
					{
						break;
					}
				}

				switch (fileItem.getFileType())
				{
					case BOOK:
					{
						String filename = fileItem.getFileName();
						filename = filename.toLowerCase(Locale.ENGLISH);
						// Text, Word and PDF files always go to the book reader component. EPUB
						// files go there only while ImeInfoProvider is disabled, and other book
						// formats are reported as unsupported.
						if (filename.endsWith(".txt") || filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith(".pdf"))
						{
							try
							{
								ComponentName componentName = new ComponentName("com.elvator.book.kc", "com.elvator.book.BookContentRead");
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra("BookPathName", file.getAbsolutePath());
								intent.putExtra("StartFrom", 0);
								intent.setComponent(componentName);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							}
							catch (Exception e)
							{
								SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.please_download_and_install_book));
							}
						}
						else if (filename.endsWith(".epub") && !ImeInfoProvider.isEnabled())
						{
							try
							{
								ComponentName componentName = new ComponentName("com.elvator.book.kc", "com.elvator.book.BookContentRead");
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra("BookPathName", file.getAbsolutePath());
								intent.putExtra("StartFrom", 0);
								intent.setComponent(componentName);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							}
							catch (Exception e)
							{
								SpeakServiceClient.getInstance().speak(activity.getString(R.string.you_have_not_instal_2));
							}
						}
						else
						{
							SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.this_file_format_is));
						}
						break;
					}
					case APK:
						CommonUtils.installApkFile(activity, file);
						break;
					case EFFECT_THEME:
						ConfirmDialog.open(activity, activity.getString(R.string.import_effecttheme_w, file.getName()), ok ->
						{
							if (ok)
							{
								Intent intent = new Intent();
								intent.setComponent(new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.SpeakServiceForApp"));
								intent.putExtra("ExtraCommand", "effectTheme");
								intent.putExtra("filePath", file.getAbsolutePath());
								activity.startService(intent);
							}
						});
						break;
					case PHOTO:
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
							String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							Uri fileUri = FileUriUtils.getFileUri(activity, file);
							intent.setDataAndType(fileUri, mime);
							intent.setPackage("com.elvator.rmbread.kc");
							intent.putExtra("url", file.getAbsolutePath());
							intent.putExtra("title", file.getName());
							intent.putExtra("isLocal", true);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
							break;
						}
						catch (Exception e)
						{
							try
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
								Uri fileUri = FileUriUtils.getFileUri(activity, file);
								intent.setDataAndType(fileUri, "image/*");
								activity.startActivity(intent);
								break;
							}
							catch (Exception ex)
							{
								SpeakServiceClient.getInstance().speak(activity.getString(R.string.picture_software_is));
							}
						}
						break;
					}
					case AUDIO_MUSIC:
					case AUDIO_RECORD:
					{
						try
						{
							ComponentName componentName = new ComponentName("com.elvator.music.kc", "com.elvator.music.MusicPlayUI");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Audio goes to a music player component together with its path. A
							// failed launch speaks a download prompt.
							intent.putExtra("MusicPathName", file.getPath());
							intent.setComponent(componentName);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}
						catch (Exception ex)
						{
							SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.please_download_and));
						}
						break;
					}
					case VIDEO:
					{
						// A video that cannot be launched in the fixed package falls through to
						// the default case, because the break sits inside the try.
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
							String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							Uri fileUri = FileUriUtils.getFileUri(activity, file);
							intent.setDataAndType(fileUri, mime);
							intent.setPackage("com.elvator.rmbread.kc");
							intent.putExtra("url", file.getAbsolutePath());
							intent.putExtra("title", file.getName());
							intent.putExtra("isLocal", true);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
							break;
						}
						catch (Exception ex)
						{
							// fallback
						}
					}
					default:
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
							String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							// A file whose extension has no known MIME type is sent as
							// application/octet-stream, so the intent still carries a type.
							if (TextUtils.isEmpty(mime))
							{
								mime = "application/octet-stream";
							}
							Uri fileUri = FileUriUtils.getFileUri(activity, file);
							intent.setDataAndType(fileUri, mime);
							intent.putExtra("url", file.getAbsolutePath());
							intent.putExtra("title", file.getName());
							intent.putExtra("isLocal", true);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
						}
						catch (Exception e)
						{
							SpeakServiceClient.getInstance().speakOnce(activity.getString(R.string.view_app_not_found));
						}
					}
				}
				break;
			}
		}
	}

	private void showAttributes()
	{
		File file = fileItem.getFile();
		StringBuilder infos = new StringBuilder();
		// The spoken text and the toast both list total size, type label and name, in that order.
		infos.append(FileStorage.formatSize(FileUtils.getTotalSize(file)));
		infos.append(",");
		infos.append(fileItem.getTypeName());
		infos.append(",");
		infos.append(fileItem.getFileName());
		SpeakServiceClient.getInstance().speakOnce("[n2]" + infos.toString());
		Toast.makeText(mActivity, infos.toString(), Toast.LENGTH_SHORT).show();
	}

	private void openWithDmEditor(final File file)
	{
		// check usb
		if (StorageMonitor.isUsbFile(file))
		{
			FileCopyDialog.openCopy(mActivity, file, new FileCopyDialog.CopyCallback()
			{
				@Override
				public void onSuccess(File newFile)
				{
					openWithDmEditor(newFile);
				}
			});
			return;
		}

		// Sends a view intent restricted to the speech app's package. A missing handler is logged
		// and a notice is spoken.
		try
		{
			Uri fileUri = FileUriUtils.getFileUri(mActivity, file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.elvator.phoneapp.kc");
			intent.setDataAndType(fileUri, fileItem.getMimeType());
			intent.putExtra("url", file.getAbsolutePath());
			intent.putExtra("title", file.getName());
			intent.putExtra("isLocal", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mActivity.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SpeakServiceClient.getInstance().speakOnce(mActivity.getString(R.string.view_app_not_found));
		}
	}

	private void openInNotepad(final File file)
	{
		// check usb
		if (StorageMonitor.isUsbFile(file))
		{
			FileCopyDialog.openCopy(mActivity, file, new FileCopyDialog.CopyCallback()
			{
				@Override
				public void onSuccess(File newFile)
				{
					openInNotepad(newFile);
				}
			});
			return;
		}

		try
		{
			// The notepad activity is addressed inside this app's own package, and only
			// ActivityNotFoundException is caught.
			final ComponentName thisName = new ComponentName(mActivity, "com.elvator.notepad.Notepad");
			final Intent thisIntent = new Intent(Intent.ACTION_VIEW);
			thisIntent.putExtra("BookPathName", file.getPath());
			thisIntent.setComponent(thisName);
			thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(thisIntent);
		}
		catch (final ActivityNotFoundException e)
		{
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.you_have_not_instal));
		}
	}

	private File renameTo(File file, String name)
	{
		String path = file.getParent() + "/";
		String target;
		// Keeps the extension for files unless suffix changes are allowed, so renaming report.txt
		// to notes gives notes.txt. A name whose only dot is its first character, such as
		// .nomedia, takes the new name alone.
		if (file.isFile() && !Config.getInstance().valueOr("AllowChangeFileSuffix", false))
		{
			String filename = file.getName();
			int suffixesPos = filename.lastIndexOf(".");
			if (suffixesPos > 0)
			{
				target = path + name + filename.substring(suffixesPos, filename.length());
			}
			else
			{
				target = path + name;
			}
		}
		else
		{
			target = path + name;
		}

		File targetFile = new File(target);
		// An existing target stops the rename before anything changes, and null is returned.
		if (targetFile.exists())
		{
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.rename_failed_file));
			return null;
		}

		if (FileUtils.renameFile(file, target))
		{
			// Photo and video rows in the media store are pointed at the new path. When no row is
			// updated, as for any other type, both the old and new paths are rescanned.
			int affected = 0;
			FileType targetType = FileType.fromFile(file);
			if (targetType == FileType.PHOTO)
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, targetFile.getAbsolutePath());
				affected = mActivity.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			}
			else if (targetType == FileType.VIDEO)
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, targetFile.getAbsolutePath());
				affected = mActivity.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			}
			if (affected <= 0)
			{
				MediaFileScanner.scanFiles(mActivity, new File[] {file, targetFile});
			}
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.rename_succeeded));
			return targetFile;
		}
		else
		{
			SpeakServiceClient.getInstance().speak(mActivity.getString(R.string.failed_to_rename_y));
		}
		return null;
	}

	/**
	 * Fills the shared clipboard with document rows from another screen. Clearing clipboardFiles
	 * makes the next paste take the document branch.
	 */
	public static void setClipboard(boolean isCopy, List<FileListItem> items)
	{
		copyMode = isCopy;
		clipboardFiles.clear();
		clipboardItems.clear();
		clipboardItems.addAll(items);
	}

	/**
	 * Returns the live static list itself, so callers see later changes to the clipboard.
	 */
	public static List<FileListItem> getClipboardItems()
	{
		return clipboardItems;
	}
}
