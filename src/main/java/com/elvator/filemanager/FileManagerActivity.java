/*
 * Runs the file manager's main screen as a stack of list levels. In onCreate it binds two remote
 * services, whose binders are handed to FileUtils, and asks for storage permission. When
 * permission is granted it scans storage roots, opens the root menu and then handles the launching
 * intent, which can stack directory pages or open a search. The root menu shows the storage
 * volumes, a USB volume, category shortcuts and settings. Each category's count is computed on a
 * worker thread and written to a field, then the handler redraws the list. Key and gesture
 * handlers add long-press selection and menus on top of the base list activity, and back
 * navigation first leaves multi-select mode before it pops a level.
 */
package com.elvator.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.common.MenuItem;
import com.elvator.common.CommonItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.CommonUtils;
import com.elvator.common.UpdateChecker;
import com.elvator.common.WeakHandler;
import com.elvator.filemanager.bean.CustomQuickAccess;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import lib.core.service.IDownloadService;
import lib.core.service.IOptionService;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends CommonListActivity implements StorageMonitor.VolumeStateListener {

    /**
     * Static, so it keeps its value across instances in the same process: the first root prompt
     * after it is true returns the select-a-directory text, and every later prompt returns the
     * main-screen text.
     */
    private static boolean gotResult = true;

    /**
     * Each count is -1 until its worker thread in startCount assigns it; while it is -1 the root
     * menu shows the "getting" text in place of a number.
     */
    private int apkCount = -1;
    private int audioCount = -1;
    private int bookCount = -1;
    private int compressedCount = -1;
    private int videoCount = -1;
    private int photoCount = -1;

    /**
     * Set at the start of onCreate and cleared in onDestroy.
     */
    static FileManagerActivity instance;

    /**
     * Receives message 0 from the count threads and from item loaders started in updateItems, and
     * refreshes the list adapter so item descriptions are read again.
     */
    private final MainHandler handler = new MainHandler(this);

    private UpdateChecker updateChecker;

    /**
     * Both intents are static and shared by all instances; onCreate sets their package before
     * binding, which makes them explicit service intents.
     */
    private final static Intent downloadIntent = new Intent(
            "com.elvator.SystemOptionService.fordownload");
    private final static Intent optionIntent = new Intent(
            "com.elvator.SystemOptionService");

    /**
     * Reset to false on each refill of the root list and set to true only when the USB entry is
     * opened; onVolumeStateChanged reads it to decide whether to leave the pages below the root.
     */
    private boolean isOtgMode;

    /**
     * Hold the results of bindService so that onDestroy unbinds only the connections that were
     * really registered; the option binding is tried only after the download binding succeeds.
     */
    private boolean downloadBound;
    private boolean optionBound;

    /**
     * Publishes the option service proxy to FileUtils and resets it to null on disconnect, so
     * FileUtils callers see null while the service is not connected.
     */
    private final ServiceConnection optionConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileUtils.setFileService(IOptionService.Stub.asInterface(service));
        }

        public void onServiceDisconnected(ComponentName name) {
            FileUtils.setFileService(null);
        }
    };

    /**
     * Publishes the download service proxy to FileUtils as its file writer, and resets it to null
     * on disconnect.
     */
    private final ServiceConnection downloadConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileUtils.setFileWriter(IDownloadService.Stub
                    .asInterface(service));
        }

        public void onServiceDisconnected(ComponentName name) {
            FileUtils.setFileWriter(null);
        }
    };

    private static class MainHandler extends WeakHandler<FileManagerActivity> {

        public MainHandler(FileManagerActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(Message msg, FileManagerActivity activity) {
            // Only message 0 is acted on; any other what value is ignored.
            if (msg.what == 0) {
                activity.mListAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A page that takes the search keyword and opens the search mode choice with it.
     */
    abstract static class SearchInputHandler extends CommonListFragment {
        SearchInputHandler(CommonListActivity activity) {
            super(activity);
        }
    }

    /**
     * Root menu page. Its list holds the search entry, the storage volumes, the USB volume when
     * one is mounted, then the fixed command entries in the order of the array below.
     */
    private final CommonListFragment rootPage = new SearchInputHandler(this) {

        // Maps storage index 0, 1 and 2 to their menu string ids; the same id is used to find the
        // root in onCmdItemClicked.
        private final int[] sdcardStrIds = {R.string.sdcard_1, R.string.sdcard_2, R.string.sdcard_3};

        // Starts six worker threads, one per category, and each of them posts message 0 when it
        // finishes. It runs on every fill of the root list, so the counts are recomputed after
        // each volume change.
        private void startAllCounts() {
            startCount(FileType.APK);
            startCount(FileType.AUDIO_MUSIC);
            startCount(FileType.BOOK);
            startCount(FileType.COMPRESSED);
            startCount(FileType.VIDEO);
            startCount(FileType.PHOTO);
        }

        @Override
        public void fillListView(List<CommonItem> listItems) {
            for (int cmdStrId : new int[]{R.string.shortcut_paths, R.string.recently,
                    R.string.allmusic, R.string.alldocument, R.string.allphoto,
                    R.string.allvideo, R.string.allapp, R.string.allcompressionfile,
                    R.string.settings}) {

                // The six category entries override getDescription so the current count field is
                // read each time the description is asked for; after a count thread posts message
                // 0, the redraw shows the number in place of "getting".
                if (cmdStrId == R.string.allapp) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = apkCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(apkCount);
                            return super.getDescription();
                        }
                    });
                } else if (cmdStrId == R.string.allmusic) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = audioCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(audioCount);
                            return super.getDescription();
                        }
                    });
                } else if (cmdStrId == R.string.alldocument) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = bookCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(bookCount);
                            return super.getDescription();
                        }
                    });
                } else if (cmdStrId == R.string.allcompressionfile) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = compressedCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(compressedCount);
                            return super.getDescription();
                        }
                    });
                } else if (cmdStrId == R.string.allvideo) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = videoCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(videoCount);
                            return super.getDescription();
                        }
                    });
                } else if (cmdStrId == R.string.allphoto) {
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)) {
                        @Override
                        protected String getDescription() {
                            cmdDes = photoCount == -1 ? FileManagerActivity.this.getString(R.string.getting) : String.valueOf(photoCount);
                            return super.getDescription();
                        }
                    });
                } else {
                    // Shortcuts, recent files, and settings carry no count description.
                    listItems.add(new MenuItem(cmdStrId, mActivity.getString(cmdStrId)));
                }
            }

            // Inserting at index 0 while counting down leaves the volumes in ascending order: with
            // storageCount 2, sdcard_2 goes in first and sdcard_1 is then placed in front of it,
            // which gives [sdcard_1, sdcard_2, shortcuts, ...].
            for (int i = FileStorage.storageCount - 1; i >= 0; --i) {
                int sdCardStrid = sdcardStrIds[i];
                String info = mActivity.getString(sdCardStrid);
                String des = FileStorage.getSpaceInfo(FileStorage.storageRoots[i]);
                listItems.add(0, new MenuItem(sdCardStrid, info, des));
            }

            // Cleared on every rebuild; it is set again only if the user opens the USB entry.
            isOtgMode = false;
            if (otgManager.isUsbMounted()) {
                File otgDir = otgManager.getUsbDir();
                String info = otgManager.getUsbDescription();
                String des = FileStorage.getSpaceInfo(otgDir);
                int otgidx = R.string.otg_udisk;
                // Index storageCount places the USB entry right after the volumes: with two
                // volumes it sits at index 2, before the command entries.
                listItems.add(FileStorage.storageCount, new MenuItem(otgidx, info, des));
            }

            // Added last at index 0, so the search entry heads the list and all the others shift
            // down by one.
            listItems.add(0, new MenuItem(R.string.search, FileManagerActivity.this.getString(R.string.search)));
            startAllCounts();
        }

        @Override
        public String getPromptText() {
            // gotResult is switched off on first use, so only this one call returns the
            // select-directory prompt; which variant it returns depends on
            // FileUtils.isSpecialDevice.
            if (gotResult) {
                gotResult = false;
                return FileUtils.isSpecialDevice() ? FileManagerActivity.this.getString(R.string.select_a_directory)
                        : FileManagerActivity.this.getString(R.string.select_a_directory_1);
            } else {
                return FileManagerActivity.this.getString(R.string.file_manager_main_i);
            }
        }

        @Override
        public void onCmdItemClicked(MenuItem menuItem) {
            int itemId = menuItem.cmdStrId;
            if (itemId == R.string.shortcut_paths) {
                openQuickAccess();
            } else if (itemId == R.string.sdcard_1 || itemId == R.string.sdcard_2
                    || itemId == R.string.sdcard_3) {
                // Finds the index of the clicked volume id in sdcardStrIds and opens the storage
                // root at that same index.
                for (int i = 0; i < sdcardStrIds.length; ++i) {
                    if (menuItem.cmdStrId == sdcardStrIds[i]) {
                        FileItem sdCardItem = new FileItem(
                                FileStorage.storageRoots[i]);
                        FileManagerActivity.this.enter(new DirFragment(mActivity, sdCardItem,
                                DirFragment.FROM.SDROOT));
                        break;
                    }
                }
            } else if (itemId == R.string.otg_udisk) {
                // Marks USB mode before entering, so a later volume change while inside this page
                // backs out of it.
                isOtgMode = true;
                FileItem otgItem = new FileItem(otgManager.getUsbDir());
                FileManagerActivity.this.enter(new DirFragment(mActivity, otgItem, DirFragment.FROM.SDROOT));
            } else if (itemId == R.string.settings) {
                openSettings();
            } else if (itemId == R.string.allapp) {
                FileSearchDialog.openSearch(mActivity, FileType.APK);
            } else if (itemId == R.string.allmusic) {
                FileSearchDialog.openSearch(mActivity, FileType.AUDIO_MUSIC);
            } else if (itemId == R.string.alldocument) {
                FileSearchDialog.openSearch(mActivity, FileType.BOOK);
            } else if (itemId == R.string.search) {
                // Asks for a keyword checked by the default validator; on confirmation it opens
                // the search mode page with the keyword and with this page passed in.
                InputDialog.openInput(mActivity, FileManagerActivity.this.getString(R.string.input_search_keyword), null, null,
                        1, InputDialog.DefaultValidator, (keyWord) -> FileManagerActivity.this.enter(new SearchModeFragment(this, FileManagerActivity.this, keyWord)));
            } else if (itemId == R.string.allcompressionfile) {
                FileSearchDialog.openSearch(mActivity, FileType.COMPRESSED);
            } else if (itemId == R.string.allvideo) {
                FileSearchDialog.openSearch(mActivity, FileType.VIDEO);
            } else if (itemId == R.string.allphoto) {
                FileSearchDialog.openSearch(mActivity, FileType.PHOTO);
            } else if (itemId == R.string.recently) {
                FileSearchDialog.openSearch(mActivity, FileType.RECENTLY_FILE);
            }
        }

        // A right fling, which the STAR key also triggers through onKeyUp, acts as a click on the
        // focused menu entry; no position or a non-menu item does nothing.
        @Override
        public void onRightFling() {
            int selectedPosition = mActivity.getListView().getSelectedPosition();
            if (selectedPosition >= 0) {
                CommonItem commonItem = getListModel().get(selectedPosition);
                if (commonItem instanceof MenuItem) {
                    onCmdItemClicked((MenuItem) commonItem);
                }
            }
        }
    };

    /**
     * Declared after rootPage, but rootPage reads it only inside methods that run after
     * construction. It is refreshed and registered in the permission callback and released in
     * onDestroy.
     */
    private StorageMonitor otgManager = new StorageMonitor();

    /**
     * Toggles multi-select on the current page for each of the two fragment types it matches; with
     * no matching page it does nothing.
     */
    private void swicthSelectMode() {
        SelectableFileListFragment selectableFragment = getSelectableFragment();
        if (selectableFragment != null) {
            selectableFragment.toggleMultipleSelectEnable();
        }

        BaseFileListFragment baseFileListFragment = getBaseFileFragment();
        if (baseFileListFragment != null) {
            baseFileListFragment.toggleMultipleSelectEnable();
        }
    }

    @Override
    public void back() {
        // A plain back always clears history.
        back(true);
    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity activity) {
        notifyBackToPreviousLevel(activity, 1);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is handled apart from the rest: a result of RESULT_OK starts the update
        // download, and the base class never sees this request.
        if (requestCode == 1000){
            if (resultCode == RESULT_OK) {
                updateChecker.download();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        // Request 20 returns a document tree URI. Only the read and write grant bits are kept from
        // the result flags, because those are the only flags a persistable grant accepts. The
        // permission is taken before the tree is opened as a file list page, so access holds after
        // a restart.
        if (requestCode == 20) {
            Uri uri = data.getData();
            if (uri != null) {
                @SuppressLint("WrongConstant")
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, flags);
                FileListItem fileListItem = new FileListItem(DocumentFile.fromTreeUri(this, uri));
                enter(new FileListPage(this, fileListItem));
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first, so other code can reach the activity while it is being set up.
        FileManagerActivity.instance = this;

        // Services must be bound with explicit intents on current Android, so the package is set
        // before each bindService call.
        downloadIntent.setPackage("com.elvator.dmoption");
        downloadBound = bindService(downloadIntent, downloadConnection, Context.BIND_AUTO_CREATE);
        if(downloadBound) {
	        optionIntent.setPackage("com.elvator.dmoption");
	        optionBound = bindService(optionIntent, optionConnection, Context.BIND_AUTO_CREATE);
        }

        // Storage access is requested with code 110. All setup that reads files waits for
        // onAllowed.
        com.xcheng.permission.PermissionRequest.PermissionRequestBuilder request = com.xcheng.permission.PermissionManager.with(this);
        request.permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        request.request(110, new com.xcheng.permission.PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        // Finding no storage root means there is nothing to browse: the app speaks
                        // a message and closes.
                        int count = FileStorage.scanStorageRoots(FileManagerActivity.this);
                        if (count <= 0) {
                            SpeakServiceClient.getInstance().speak(FileManagerActivity.this.getString(R.string.the_data_card_canno));
                            FileManagerActivity.this.finish();
                        } else {
                            // The order matters. FileUtils is set up and the USB state refreshed
                            // before the root page is entered, so its first fill sees them. The
                            // root page is entered before the intent is handled, so any pages the
                            // intent opens stack above it.
                            FileUtils.init(FileManagerActivity.this);
                            otgManager.refreshUsbVolume(FileManagerActivity.this);
                            otgManager.register(FileManagerActivity.this, FileManagerActivity.this);
                            FileManagerActivity.this.enter(rootPage);
                            handleIntent(FileManagerActivity.this.getIntent());
                            updateChecker = new UpdateChecker(FileManagerActivity.this.getString(R.string.point_toolbox), "toolbox", FileManagerActivity.this);
                            updateChecker.checkUpdate();
                        }
                    }

                    @Override
                    public void onRefused(com.xcheng.permission.DeniedPermissions deniedPermissions) {
                        // After a refusal a confirmation is shown; only a yes answer opens this
                        // app's details page in system settings.
                        ConfirmDialog.open(FileManagerActivity.this, FileManagerActivity.this.getString(R.string.detected_incorrectl), FileManagerActivity.this.getString(R.string.deset), (ans) -> {
                            if (ans) {
                                CommonUtils.openAppDetailsSettings((Activity) FileManagerActivity.this);
                            }
                        });
                    }
                });


        // In toast mode the screen holds a plain list, without gestures.
        if (mListView == null) {
            return;
        }
        // Enables long clicks on the list with the given mode and value.
        mListView.setLongClickableWithMode(true, 1300);

        // Gesture 23 runs the same selection action as a long press of the center or enter key.
        mListView.registerGesture(23, (event, gesture) -> toggleSelectCurrent());

        // Gesture 26 selects the range between its start and end. When the cursor gesture mode is
        // not 0, a range whose start is not below its end is ignored.
        mListView.registerGesture(26, (event, gesture) -> {
            if (CursorGestureConfig.getInstance().getCurrentMode() != 0
                    && gesture.getStart() >= gesture.getEnd()) {
                return;
            }

            mListView.selectRange((int) gesture.getStart(), (int) gesture.getEnd());
        });
    }

    @Override
    protected void onDestroy() {
        // The try block keeps a failed unbind or release from skipping super.onDestroy.
        try {
            FileManagerActivity.instance = null;

            // Each connection is unbound only if its binding was registered in onCreate.
            if(optionBound) {
                // Each flag is cleared before its unbind, so a second pass through this code
                // cannot unbind the same connection twice.
                optionBound = false;
                unbindService(optionConnection);
            }

            if(downloadBound) {
                downloadBound = false;
                unbindService(downloadConnection);
            }

            // Stops the volume listener registered in onAllowed.
            otgManager.release(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Shared by onKeyDown and onKeyUp: down events add to the count, and every key-up resets both
     * fields.
     */
    int keyRepeatCount = 0;
    boolean longPressed = false;

    // Ten repeated key-down events are treated as a long press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The action runs only on the tenth repeat, when longPressed is still false. Later repeats
        // of the same hold skip it and fall through to super.onKeyDown.
        if (keyCode == getCenterKeyCode()
                || keyCode == getEnterKeyCode()) {
            keyRepeatCount++;
            if (keyRepeatCount >= 10 && !longPressed) {
                longPressed = true;
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                toggleSelectCurrent();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            keyRepeatCount++;
            if (keyRepeatCount >= 10 && !longPressed) {
                longPressed = true;
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                SelectableFileListFragment listFragment = getSelectableFragment();
                if (listFragment != null && !listFragment.multiSelectMode) {
                    swicthSelectMode();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by long press and gesture 23. In multi-select mode it opens the selected files;
     * otherwise it opens the file menu for the focused item if that item is a FileItem. Pages that
     * are not SelectableFileListFragment ignore it.
     */
    private void toggleSelectCurrent() {
        CommonListFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof SelectableFileListFragment) {
            SelectableFileListFragment listFragment = (SelectableFileListFragment) currentFragment;
            if (listFragment.isMultiSelectMode()) {
                listFragment.openSelected();
            } else {
                CommonItem listItem = mListView.getSelectedListItem();
                if (listItem instanceof FileItem) {
                    listFragment.showFileMenu((FileItem) listItem);
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == getCenterKeyCode()
                    || keyCode == getEnterKeyCode()
                    || keyCode == KeyEvent.KEYCODE_DEL) {
                // A key-up that ends a long press is consumed, so the base class does not also run
                // its short-press action.
                if (longPressed) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_STAR) {
                CommonListLevel listLevel = this.getCurrentLevel();
                if (listLevel != null) {
                    CommonListFragment currentPage = listLevel.getCurrentPage();
                    if (currentPage != null) {
                        currentPage.onRightFling();
                    }
                }
            }
        } finally {
            // Runs for every key, including the early return above, so each new press starts
            // counting from zero.
            this.keyRepeatCount = 0;
            this.longPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void updateItems(int visiblefirstscreenitem,
                                      int visiblelastscreenitem) {
        int firstItem = visiblefirstscreenitem;
        int lastItem = visiblelastscreenitem;
        // Preloads from the first visible item up to 20 items past the last visible one, capped at
        // the list size: first 0, last 9 and size 100 load indices 0 to 28. Each loader gets the
        // handler so it can post a refresh.
        for (int i = firstItem; i < Math.min(lastItem + 20, mItemList.size()); i++) {
            CommonItem listItem = mItemList.get(i);
            if (listItem instanceof ApkListItem) {
                ((ApkListItem) mItemList.get(i)).startLoading(handler);
            } else if (listItem instanceof FileItem) {
                ((FileItem) listItem).startLoading(handler);
            } else if(listItem instanceof FileListItem) {
                ((FileListItem) listItem).startLoading(handler);
            } else {
                // Loading stops at the first item that is not a file-type item, so any items after
                // it in the window stay unloaded.
                return;
            }
        }
    }

    @Override
    public void back(boolean clear) {
        // Level 1 is the root menu, so back there closes the activity; deeper, it goes back one
        // level.
        if (mCurrentLevel == 1) {
            finish();
        } else {
            notifyBackToPreviousLevel(this, 1, clear);
        }
    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity activity,
                                          int previousLevel) {
        notifyBackToPreviousLevel(activity, previousLevel, true);
    }

    /**
     * Opens a page of six preference toggles, each stored under the key given as its third
     * argument. A click asks the item to toggle its own value, passing this page.
     */
    private void openSettings() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<CommonItem> items) {
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.allow_change_file_suffix),
                        "AllowChangeFileSuffix", false));
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.filename_explan_mode),
                        "AllowEnglishFileNameTranslate", false));
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.filesorttype), "FileSortType",
                        1,
                        new int[]{0, 1},
                        new int[]{R.string.sortbyname, R.string.sortbytime}));
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.speakorder_setting), "speakorderSetting",
                        false, new int[]{R.string.filetypefirst, R.string.filenamefirst}));
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.show_hidden_files), "showHiddenFiles",
                        false, new int[]{R.string.show, R.string.hide}));
                items.add(new SettingListItem(mActivity, mActivity.getString(R.string.show_small_txt_files), "showSmallTxtFiles",
                        false, new int[]{R.string.close, R.string.open}));
            }

            @Override
            public String getPromptText() {
                return FileManagerActivity.this.getString(R.string.settings_interface);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                if (item instanceof SettingListItem) {
                    ((SettingListItem) item).toggleValue(this);
                }
            }
        });
    }

    private void openQuickAccess() {
        enter(new CommonListFragment(this) {

            @Override
            public void fillListView(List<CommonItem> items) {
                // Built-in shortcuts come first; an entry whose countItems returns null is left
                // out. The handler is passed so count updates can refresh the list.
                for (QuickAccess quickAccess : QuickAccess.values()) {
                    MenuItem countItems = quickAccess.countItems(mActivity, FileManagerActivity.this.handler);
                    if (countItems != null) {
                        items.add(countItems);
                    }
                }

                // Custom shortcuts kept by FileUtils follow the built-in ones; a null list adds
                // nothing.
                List<CustomQuickAccess> customItems = FileUtils.getQuickAccessList();
                if (customItems != null) {
                    items.addAll(customItems);
                }
            }

            @Override
            public String getPromptText() {
                return FileManagerActivity.this.getString(R.string.quick_access_interf);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                for (QuickAccess quickAccess : QuickAccess.values()) {
                    // A built-in entry is matched by comparing its cmdStrId with the shortcut's
                    // ordinal, so countItems must give its MenuItem the ordinal as cmdStrId.
                    if (quickAccess.ordinal() == item.cmdStrId) {
                        List<FileItem> itemList = quickAccess.listItems();
                        // An empty shortcut only speaks a message and no page is opened.
                        if (itemList.isEmpty()) {
                            SpeakServiceClient.getInstance().speakOnce(FileManagerActivity.this.getString(R.string.directory_is_empty));
                        } else {
                            mActivity.enter(new FileListFragment(mActivity, itemList, null));
                        }
                        break;
                    }
                }
            }

            @Override
            public void onDataItemClicked(CommonItem item) {
                // Data items on this page are expected to be CustomQuickAccess entries; the
                // entry's file is opened as a directory page.
                File itemFile = ((CustomQuickAccess) item).getFile();
                FileItem fileItem = new FileItem(itemFile);
                mActivity.enter(new DirFragment(mActivity, fileItem));
            }

            @Override
            public void onRightFling() {
                int selectedPosition = mActivity.getListView().getSelectedPosition();
                if (selectedPosition >= 0) {
                    CommonItem commonItem = getListModel().get(selectedPosition);
                    if (commonItem instanceof MenuItem) {
                        onCmdItemClicked((MenuItem) commonItem);
                    } else if (commonItem instanceof CustomQuickAccess) {
                        CustomQuickAccess customQuickAccess = (CustomQuickAccess) commonItem;
                        // A right fling on a custom shortcut offers open, attributes and removal
                        // from quick access, in place of opening it.
                        FileOperate[] operates = new FileOperate[]{FileOperate.OPEN, FileOperate.ATTRIBUTE, FileOperate.RM_QUICK_ACCESS};
                        mActivity.enter(new FileOperateFragment(mActivity, customQuickAccess, operates));
                    }
                }
            }
        });
    }

    /**
     * Returns the current page of the current level when it is a BaseFileListFragment, and null
     * otherwise.
     */
    private BaseFileListFragment getBaseFileFragment() {
        CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof BaseFileListFragment) {
            return (BaseFileListFragment) currentLevel.getCurrentPage();
        }
        return null;
    }

    /**
     * Returns the current page of the current level when it is a SelectableFileListFragment, and
     * null otherwise.
     */
    private SelectableFileListFragment getSelectableFragment() {
        CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof SelectableFileListFragment) {
            return (SelectableFileListFragment) currentLevel.getCurrentPage();
        }
        return null;
    }

    /**
     * Pushes a level without showing it. handleIntent uses this to stack parent directories under
     * the one it enters, so back walks up through them.
     */
    public void addLevel(ListTouchFormActivity.ListLevel level) {
        mLevelList.add(level);
        mCurrentLevel += 1;
    }

    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity activity, int level, boolean clearHistory) {
        // A single-level back while multi-select mode is on only leaves that mode and speaks the
        // page prompt again; the page stays shown.
        if (level == 1) {
            CommonListFragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof SelectableFileListFragment) {
                SelectableFileListFragment listFragment = (SelectableFileListFragment) currentFragment;
                if (listFragment.isMultiSelectMode()) {
                    listFragment.toggleMultipleSelectEnable();
                    Fusion.syncTTS(listFragment.getPromptText());
                    return;
                }
            }
        }

        super.notifyBackToPreviousLevel(activity, level, clearHistory);
    }

    /**
     * Called from the count worker threads. Audio, photo and video use their own MediaStore
     * tables, and every other type uses the external files table with the type's SQL filter. A row
     * counts only if its DATA path is an existing regular file that FileStorage.acceptFile allows,
     * so stale index rows add nothing.
     */
    @SuppressLint("NewApi")
    private int countFiles(FileType fileType) {
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        String selection = fileType.buildSqlFilter();
        Cursor cursor;
        if (fileType == FileType.AUDIO_MUSIC) {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else if (fileType == FileType.PHOTO) {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else if (fileType == FileType.VIDEO) {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        } else {
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, null);
        }

        int count = 0;
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            File file = new File(path);
            if (file.isFile() && FileStorage.acceptFile(file)) {
                count += 1;
            }
        }
        cursor.close();

        return count;
    }

    @Override
    public void onVolumeStateChanged(int pos) {
        // At the root the list is rebuilt in place, which also re-checks the USB entry and
        // restarts the counts. Deeper in USB mode it backs out current - 1 levels, so the pages
        // opened from the USB entry are no longer shown.
        int current = mCurrentLevel;
        if(current == 1){
            List<CommonItem> datas = getListItems();
            datas.clear();
            rootPage.fillListView(datas);
            mListAdapter.notifyDataSetChanged();
        }else if(current > 1 && isOtgMode){
            notifyBackToPreviousLevel(this, current - 1);
        }
    }

    /**
     * Handles three custom actions; a null intent or any other action leaves the screen unchanged.
     * Called after the root page is entered and again for each new intent.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if(TextUtils.equals("com.elvator.filemanager.action.filesearch", intent.getAction())){
            // From any deeper page it first goes back mCurrentLevel - 1 levels, then speaks
            // "searching" and opens a file search for the keyword extra.
            if(mCurrentLevel > 1){
                notifyBackToPreviousLevel(this, mCurrentLevel - 1);
            }
            SpeakServiceClient.getInstance().speakBroadcast(this, getString(R.string.searching));
            String keyword = intent.getStringExtra("keyword");
            FileSearchDialog.openSearch(this, FileType.FILE, keyword);
        }else if(TextUtils.equals("com.elvator.filemanager.action.opendir", intent.getAction())){
            String path = intent.getStringExtra("path");
            File file = new File(path);
            // A path outside every known storage root cannot be shown, so a message is spoken and
            // nothing opens.
            File root = FileStorage.findStorageRoot(file);
            if(root == null){
                SpeakServiceClient.getInstance().speakOnce(getString(R.string.unable_to_open_the));
            }else{
                String ignore = root.getAbsolutePath();
                List<File> files = new ArrayList<File>();
                // Collects parents up to the root, nearest first. For /r/a/b/c.txt with root /r
                // this gives [/r/a/b, /r/a, /r]; the root itself gives [/r].
                do {
                    // At the root the file is kept as it is, otherwise it moves to its parent. As
                    // a result a directory path below the root opens its parent, not itself.
                    file = TextUtils.equals(file.getAbsolutePath(), ignore) ? file : file.getParentFile();
                    files.add(file);
                }while(!TextUtils.equals(file.getAbsolutePath(), ignore));
                // Walks from the root back toward the nearest parent. With [/r/a/b, /r/a, /r], /r
                // and /r/a are stacked as hidden levels and /r/a/b is entered, so back shows /r/a
                // and then /r.
                for(int i = files.size() - 1; i >= 0; i--){
                    FileItem item = new FileItem(files.get(i));
                    DirFragment fragment = new DirFragment(this, item);
                    if(i != 0){
                        addLevel(new CommonListLevel(fragment));
                    }else{
                        enter(fragment);
                    }
                }
            }
        }else if(TextUtils.equals("com.elvator.filemanager.action.opencate", intent.getAction())){
            // The name extra selects a category; an unknown name returns before anything changes.
            String cateType = intent.getStringExtra("name");
            FileType type = null;
            if(TextUtils.equals(cateType, "Music")){
                type = FileType.AUDIO_MUSIC;
            }else if(TextUtils.equals(cateType, "Documents")){
                type = FileType.BOOK;
            }else if(TextUtils.equals(cateType, "Pictures")){
                type = FileType.PHOTO;
            }else if(TextUtils.equals(cateType, "Videos")){
                type = FileType.VIDEO;
            }else if(TextUtils.equals(cateType, "Apks")){
                type = FileType.APK;
            }else if(TextUtils.equals(cateType, "Compresseds")){
                type = FileType.COMPRESSED;
            }else{
                return;
            }
            // From any deeper page it first goes back mCurrentLevel - 1 levels, then opens the
            // category search.
            if(mCurrentLevel > 1){
                notifyBackToPreviousLevel(this, mCurrentLevel - 1);
            }
            FileSearchDialog.openSearch(this, type);
        }
    }

    /**
     * Each call starts a new thread that runs the MediaStore query off the UI thread and writes
     * the result to the matching count field. Message 0 is sent afterwards, even for a type with
     * no branch, and the handler then redraws the list so getDescription shows the new value.
     */
    private void startCount(final FileType fileType) {
        new Thread() {
            @Override
            public void run() {
                switch (fileType) {
                    case APK:
                        apkCount = countFiles(FileType.APK);
                        break;
                    case AUDIO_MUSIC:
                        audioCount = countFiles(FileType.AUDIO_MUSIC);
                        break;
                    case BOOK:
                        bookCount = countFiles(FileType.BOOK);
                        break;
                    case COMPRESSED:
                        compressedCount = countFiles(FileType.COMPRESSED);
                        break;
                    case VIDEO:
                        videoCount = countFiles(FileType.VIDEO);
                        break;
                    case PHOTO:
                        photoCount = countFiles(FileType.PHOTO);
                        break;
                    default:
                        break;
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
}
