/*
 * Builds the launcher screen for turning typed text or picked text and Word files into audio, and
 * for browsing, playing, sharing, renaming and deleting the finished audio files. Startup runs a
 * delayed check. Then it asks for storage permission and only then enters the four-entry main
 * menu. Picked files go through getTxtFile and are handed to TextToAudioActivity, and the static
 * tempFiles set records converted copies so deleteTempFile can remove them later. The audio list
 * fragment and its nested menu fragments all share the activity's single MediaPlayer through
 * playTask and stopPlayback. Those two methods keep currentTask and the item menu's play or pause
 * label in step.
 */
package com.elvator.texttoaudio;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommonItem;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.UpdateChecker;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.financial.MultiSelectFragment;
import com.elvator.notepad.NotepadUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.texttoaudio.db.TextToAudioEntity;
import com.elvator.texttoaudio.db.TextToAudioItem;
import com.elvator.texttoaudio.db.TextToAudioRepository;
import com.elvator.texttoaudio.enums.TextToAudioStatus;
import com.elvator.toolbox.kc.R;
import com.xcheng.permission.DeniedPermissions;
import com.xcheng.permission.PermissionCallback;
import com.xcheng.permission.PermissionManager;
import com.xcheng.permission.PermissionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends CommonListActivity {

    /**
     * Remembered only so refreshItemMenu can redraw the play or pause label while this menu is the
     * visible fragment.
     */
    CommonListFragment itemMenuFragment;
    /**
     * Null means the list has not been loaded; AudioListFragment.fillListView then queries the
     * repository instead of drawing rows.
     */
    List<TextToAudioEntity> audioTasks;
    /**
     * The entity whose audio is loaded into mediaPlayer, compared by reference; null when nothing
     * is loaded or loading failed.
     */
    private TextToAudioEntity currentTask;
    private MediaPlayer mediaPlayer;
    private UpdateChecker toolboxBridge;
    /**
     * Static, so it is shared by every instance and by other classes through addTempFile and
     * deleteTempFile; it holds only paths, and clear() forgets them without deleting the files.
     */
    private static final HashSet<String> tempFiles = new HashSet<>();
    private CommonListFragment mainFragment = new CommonListFragment(this) {
        @Override
        public void fillListView(List<CommonItem> data) {
            // Coming back to the main menu redraws this list, so any audio still playing from the
            // audio list is stopped here.
            stopPlayback();
            data.add(new MenuItem(0, getString(R.string.input_text_conversi)));
            data.add(new MenuItem(1, getString(R.string.select_file_convers)));
            data.add(new MenuItem(2, getString(R.string.audio_list)));
            data.add(new MenuItem(3, getString(R.string.help)));
        }

        @Override
        public String getPromptText() {
            return getString(R.string.text_to_audio_main);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result with code 1000 goes to the update checker, which downloads only when the
            // result is OK; file picks arrive with request code 1 from menu entry 1.
            if (requestCode == 1000) {
                if (resultCode == RESULT_OK) {
                    MainActivity.this.toolboxBridge.download();
                }
                return;
            }
            if (requestCode != 1) return;
            if (resultCode != RESULT_OK) return;

            // The explorer returns either one path under FilePathName or a JSON array of paths
            // under FilePathNames; the single path is checked first.
            String path = data.getStringExtra("FilePathName");
            String files = data.getStringExtra("FilePathNames");
            if (path != null) {
                File txtFile = getTxtFile(path);
                if (txtFile == null || !txtFile.exists()) {
                    Fusion.toast(mActivity, getString(R.string.unable_to_convert_t));
                    return;
                }
                // Files of 204800 bytes or more need confirmation first; the dialog is posted 100
                // ms later on the activity handler rather than opened inside this callback.
                if (txtFile.length() >= 204800L) {
                    MainActivity.this.mHandler.postDelayed(() -> ConfirmDialog.open(mActivity, getString(R.string.there_are_too_many), getString(R.string.goon), ok -> {
                        if (ok) {
                            TextToAudioActivity.startWithPath(mActivity, txtFile.getAbsolutePath());
                        }
                    }), 100);
                } else {
                    TextToAudioActivity.startWithPath(mActivity, txtFile.getAbsolutePath());
                }
            } else if (files != null) {
                // Missing or unconvertible entries are skipped, and only the surviving files count
                // toward totalLen; for example, sizes 100000, 80000 and 30000 sum to 210000, which
                // reaches the limit and asks for confirmation.
                List<String> fileList = JSON.parseArray(files, String.class);
                List<String> pathList = new ArrayList<>();
                long totalLen = 0L;
                for (String filePath : fileList) {
                    File txtFile = getTxtFile(filePath);
                    if (txtFile == null || !txtFile.exists()) continue;
                    String txtPath = txtFile.getAbsolutePath();
                    totalLen += txtFile.length();
                    pathList.add(txtPath);
                }
                // The error toast is shown only when every picked file was rejected.
                if (pathList.isEmpty()) {
                    Fusion.toast(mActivity, getString(R.string.unable_to_convert_t));
                    return;
                }
                if (totalLen >= 204800L) {
                    MainActivity.this.mHandler.postDelayed(() -> ConfirmDialog.open(mActivity, getString(R.string.there_are_too_many), getString(R.string.goon), ok -> {
                        if (ok) {
                            String[] paths = new String[pathList.size()];
                            pathList.toArray(paths);
                            TextToAudioActivity.startWithPaths(mActivity, paths);
                        }
                    }), 100);
                } else {
                    String[] paths = new String[pathList.size()];
                    pathList.toArray(paths);
                    TextToAudioActivity.startWithPaths(mActivity, paths);
                }
            }
        }

        @Override
        public void onCmdItemClicked(MenuItem item) {
            switch (item.cmdStrId) {
                case 0:
                    InputDialog dialog = new InputDialog(mActivity, getString(R.string.please_enter_convert_content));
                    dialog.setCancelText(null);
                    // Input is checked with InputValidator before the dialog reports ok; the
                    // accepted text goes straight to TextToAudioActivity.
                    dialog.setValidator(new InputValidator(2, -1, true));
                    dialog.setInputType(InputType.TYPE_CLASS_TEXT);
                    dialog.setOnResultListener(ok -> {
                        if (ok) {
                            String text = dialog.getInput();
                            TextToAudioActivity.startWithContent(MainActivity.this, text);
                        }
                    });
                    dialog.show();
                    break;
                case 1:
                    // Starting a new pick forgets earlier converted copies, so only conversions
                    // from this pick are tracked.
                    tempFiles.clear();
                    Fusion.syncForceTTS(getString(R.string.select_files_w));
                    Intent intent = new Intent(getApplication(), TextToAudioFileExplorer.class);
                    MainActivity.this.startActivityForResult(intent, 1);
                    break;
                case 2:
                    showAudioList();
                    break;
                case 3:
                    String txt = getString(R.string.text_to_audio_is_an);
                    ContentDetailEditor.startWithContent(mActivity, txt, "");
                    break;
            }
        }
    };

    /**
     * Turns a picked path into an existing plain-text file, or returns null. The path is
     * lowercased with Locale.ENGLISH before matching, so "Notes.DOCX" converts just like
     * "notes.docx", and the converted copy's path is added to tempFiles. Any exception, including
     * one from the conversion, is printed and gives null.
     */
    private File getTxtFile(String path) {
        try {
            if (Pattern.matches("^.+\\.(doc|docx)$", path.toLowerCase(Locale.ENGLISH))) {
                path = NotepadUtil.docToTxt(path);
                tempFiles.add(path);
            }
            File txtFile = new File(path);
            if (txtFile.exists()) return txtFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing unless the current page is a MultiSelectFragment, so the key bindings set in
     * onAllowed only work in the audio list.
     */
    private void swicthSelectMode() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() instanceof MultiSelectFragment) {
            MultiSelectFragment page = (MultiSelectFragment) level.getCurrentPage();
            page.toggleMultipleSelectEnable();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A short press is the key-up of DEL that comes less than 1000 ms after its key-down; it
        // acts like a right fling on the current page. The event still reaches super either way.
        boolean isShortPress = event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 1000L;
        if (isShortPress) {
            triggerRightFling();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false until storage permission is granted, then set to true in onAllowed.
        ifPlayEnterStringOnResume = false;
        mHandler.postDelayed(new Runnable() {
            // With mService not yet bound, the check reposts itself every 50 ms up to five times.
            // After that it falls through with hasPermission still true.
            int retryCnt = 5;
            @Override
            public void run() {
                boolean hasPermission = true;
                // When CursorGestureConfig.isToastEnabled() is true, the service is not consulted
                // and hasPermission stays true.
                if (!CursorGestureConfig.isToastEnabled()) {
                    if (mService != null) {
                        try {
                            hasPermission = mService.isEvaluationVersion();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (retryCnt > 0){ // the service may not be bound yet, retry a few times
                        --retryCnt;
                        mHandler.postDelayed(this, 50L);
                        return;
                    }
                }

                // True from the service, from retries running out, or from the skipped check: the
                // app speaks a message and closes without requesting permissions.
                if (hasPermission) {
                    Fusion.syncForceTTS(getString(R.string.text_to_to_audio_fu));
                    finish();
                } else {
                    PermissionRequest.PermissionRequestBuilder request = PermissionManager.with(MainActivity.this);
                    request.permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    request.request(110, new PermissionCallback() {
                        @Override
                        public void onAllowed() {
                            // Long-press handling, the center key and a long key press all toggle
                            // multi-select through swicthSelectMode.
                            mListView.setLongClickableWithMode(true, 1300);
                            mListView.setOnDMKeyListener(KeyEvent.KEYCODE_DPAD_CENTER, (event, longPress) -> {
                                swicthSelectMode();
                            });
                            mListView.setOnKeyLongPressedListener((keyCode, event) -> {
                                swicthSelectMode();
                                return true;
                            });
                            // The listener consumes a key event only when it has been held longer
                            // than 1500 ms; shorter presses pass through to the list.
                            mListView.setOnKeyListener((v, keyCode, event) ->
                                    event.getEventTime() - event.getDownTime() > 1500L
                            );
                            ifPlayEnterStringOnResume = true;
                            enter(mainFragment);
                            Fusion.syncTTS(mainFragment.getPromptText());
                            toolboxBridge = new UpdateChecker(getString(com.elvator.notepad.R.string.app_name), "toolbox", MainActivity.this);
                            toolboxBridge.checkUpdate();
                        }

                        @Override
                        public void onRefused(DeniedPermissions deniedPermissions) {
                            String text = getString(R.string.detected_incorrectl);
                            // The activity finishes whether or not the user chooses to open the
                            // app settings.
                            ConfirmDialog.open(MainActivity.this, text, getString(R.string.deset), isSure -> {
                                if (isSure) {
                                    CommonUtils.openAppDetailsSettings(MainActivity.this);
                                }
                                finish();
                            });
                        }
                    });
                }
            }
        }, 50L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared MediaPlayer so it does not outlive the activity.
        stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextToAudioActivity.relaunchIfShowing(this);
    }

    private void showAudioList() {
        // Clearing the cache makes the new fragment reload entities from the repository on its
        // first fill.
        audioTasks = null;
        enter(new AudioListFragment(this, this));
    }

    private void triggerRightFling() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() != null) {
            level.getCurrentPage().onRightFling();
        }
    }

    /**
     * Lists the stored conversion tasks. A plain click plays one, and a right fling opens a menu
     * for the focused item or, in multi-select mode, for the checked items.
     */
    class AudioListFragment extends MultiSelectFragment {

        MainActivity owner;
        AudioListFragment(MainActivity m, CommonListActivity a) {
            super(a);
            owner = m;
        }

        private void showMultiSelectMenu(List<TextToAudioItem> selectedItems) {
            owner.enter(new MultiSelectMenuFragment(mActivity, selectedItems));
        }

        class MultiSelectMenuFragment extends CommonListFragment {
            /**
             * Raw list of TextToAudioItem objects built by onRightFling; each entry is cast back
             * when sharing.
             */
            final List items;
            MultiSelectMenuFragment(CommonListActivity a, List items) {
                super(a);
                this.items = items;
            }

            @Override
            public void fillListView(List<CommonItem> data) {
                data.add(new MenuItem(0, owner.getString(R.string.share_selected_file)));
                data.add(new MenuItem(1, owner.getString(R.string.delete_selected_fil)));
            }

            @Override
            public String getPromptText() {
                return owner.getString(R.string.action_menu);
            }

            @Override
            public void onCmdItemClicked(MenuItem item) {
                switch (item.cmdStrId) {
                    case 0: {
                        // Sends every selected audio file in one ACTION_SEND_MULTIPLE intent, each
                        // as a content URI from the FileProvider authority of package name plus
                        // ".fileprovider".
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_SUBJECT, owner.getString(R.string.shared_audio));
                        intent.putExtra(Intent.EXTRA_TEXT, owner.getString(R.string.audio_s, items.size()));
                        intent.setType("*/*");
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (Object obj : items) {
                            File file = new File(((TextToAudioItem)obj).entity.audioPath);
                            Uri uri = FileProvider.getUriForFile(mActivity, owner.getPackageName() + ".fileprovider", file);
                            uris.add(uri);
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        owner.startActivity(Intent.createChooser(intent, owner.getString(R.string.share_to)));
                        break;
                    }
                    case 1:
                        ConfirmDialog.open(mActivity, owner.getString(R.string.del_texttospeech_task_w), owner.getString(R.string.delete), isOk -> {
                            if (isOk) {
                                // Deletion runs in DeleteSelectedTask behind an AsyncTaskDialog;
                                // this fragment is passed so the task can act on the menu.
                                AsyncTaskDialog.open(mActivity, null, owner.getString(R.string.empty), new DeleteSelectedTask(this, items));
                            }
                        });
                        break;
                }
            }
        }

        private void openItemMenu(TextToAudioItem item) {
            owner.itemMenuFragment = new ItemMenuFragment(mActivity, item);
            mActivity.enter(owner.itemMenuFragment);
        }

        class ItemMenuFragment extends CommonListFragment {
            final TextToAudioItem item;
            ItemMenuFragment(CommonListActivity a, TextToAudioItem item) {
                super(a);
                this.item = item;
            }

            @Override
            public void fillListView(List<CommonItem> data) {
                // The first entry's label comes from the shared player at fill time, so
                // refreshItemMenu redrawing this fragment flips it between play and pause.
                String action = owner.isTaskPlaying(item.entity) ? getString(R.string.pause) : getString(R.string.play);
                data.add(new MenuItem(0, action));
                data.add(new MenuItem(1, getString(R.string.open_file_location)));
                data.add(new MenuItem(2, getString(R.string.rename)));
                data.add(new MenuItem(3, getString(com.elvator.notepad.R.string.share)));
                data.add(new MenuItem(4, getString(R.string.delete)));
                data.add(new MenuItem(5, getString(R.string.empty)));
            }

            @Override
            public String getPromptText() {
                return owner.getString(R.string.action_menu);
            }

            @Override
            public void onCmdItemClicked(MenuItem menuItem) {
                switch (menuItem.cmdStrId) {
                    case 0:
                        owner.playTask(item.entity);
                        break;
                    case 1: {
                        String filePath = item.entity.audioPath;
                        // The folder is first opened through the file manager package. If starting
                        // that activity throws, the same action is retried against the toolbox
                        // package, and a failure there is not caught.
                        try {
                            Intent intent = new Intent("com.elvator.filemanager.action.opendir");
                            intent.setPackage("com.elvator.filemanager");
                            intent.putExtra("path", filePath);
                            mActivity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent("com.elvator.filemanager.action.opendir");
                            intent.setPackage("com.elvator.toolbox.kc");
                            intent.putExtra("path", filePath);
                            mActivity.startActivity(intent);
                        }
                        break;
                    }
                    case 2:
                        InputDialog.openInput(mActivity, owner.getString(R.string.enter_new_filename_w), null, item.getTitle(), InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, inputText -> {
                            File f = new File(item.entity.audioPath);
                            // The new name keeps the task's output extension and folder; for
                            // example, input "chapter1" with extension "mp3" targets chapter1.mp3
                            // beside the old file.
                            File newFile = new File(f.getParentFile(), inputText + "." + item.entity.audioOutputFormat.getExtension());
                            // An existing target is never overwritten; the repository is updated
                            // only after renameTo succeeds.
                            if (newFile.exists()) {
                                Fusion.syncForceTTS(owner.getString(R.string.rename_failed_file));
                            }
                            else if (f.renameTo(newFile)) {
                                item.entity.audioPath = newFile.getAbsolutePath();
                                TextToAudioRepository.getInstance().update(item.entity);
                                Fusion.syncForceTTS(owner.getString(R.string.rename_succeeded));
                                mActivity.back();
                            } else {
                                Fusion.syncForceTTS(owner.getString(R.string.rename_failed));
                            }
                        });
                        break;
                    case 3: {
                        File file = new File(item.entity.audioPath);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);

                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read-URI grant lets the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            String deviceInfo = CommonUtils.getDeviceInfo();
                            // this device gets the share intent directly, without a chooser
                            if (deviceInfo.equals("GiONEE_W900_GiONEE")) {
                                mActivity.startActivity(intent);
                            } else {
                                mActivity.startActivity(Intent.createChooser(intent, "Share"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 4:
                        ConfirmDialog.open(mActivity, owner.getString(R.string.del_texttospeech_task_w), owner.getString(R.string.delete), isOk -> {
                            if (isOk) {
                                TextToAudioEntity task = item.entity;
                                // The record is deleted from the repository, the cached list and
                                // disk in that order. The first back() leaves this menu, and a
                                // second one leaves the audio list if it is now empty.
                                TextToAudioRepository.getInstance().delete2(task);
                                owner.audioTasks.remove(task);
                                new File(task.audioPath).delete();
                                Fusion.syncForceTTS(owner.getString(R.string.deleted_successfull));
                                mActivity.back();
                                if (owner.audioTasks.isEmpty()) {
                                    mActivity.back();
                                }
                            }
                        });
                        break;
                    case 5: {
                        ConfirmDialog.open(mActivity, owner.getString(R.string.clear_this_operati), owner.getString(R.string.empty), isOk -> {
                            if (isOk) {
                                // Clearing runs in ClearAllTask behind an AsyncTaskDialog after
                                // confirmation.
                                AsyncTaskDialog.open(mActivity, null, owner.getString(R.string.empty), new ClearAllTask(this));
                            }
                        });
                        break;
                    }
                }
            }
        }

        @Override
        public void fillListView(List<CommonItem> data) {
            // Every fill starts in single-select mode.
            multiSelectEnabled = false;
            if (owner.audioTasks == null) {
                // First fill adds no rows. The async callback stores the entities and then
                // redraws, which calls this method again with audioTasks set; an empty result
                // announces it and leaves the list.
                TextToAudioRepository.getInstance().queryExistingRecords(entities -> {
                    owner.audioTasks = entities;
                    if (Fusion.isEmpty(entities)) {
                        Fusion.syncForceTTS(owner.getString(R.string.audio_list_is_empty));
                        mActivity.back();
                    } else {
                        refreshFragment();
                    }
                });
            } else {
                for (TextToAudioEntity entity : owner.audioTasks) {
                    data.add(new AudioItem(mActivity, ((TouchFormActivity) owner).mHandler, entity));
                }
            }
        }

        @Override
        public String getPromptText() {
            return owner.getString(R.string.audio_list_interfac);
        }

        class AudioItem extends TextToAudioItem {
            AudioItem(CommonListActivity activity, Handler handler, TextToAudioEntity entity) {
                super(activity, handler, entity);
            }

            @Override
            protected String getDescription() {
                if (isInMultiMode()) {
                    return isSelected() ? owner.getString(R.string.selected) : owner.getString(R.string.not_selected);
                }
                return super.getDescription();
            }
        }

        @Override
        public void onDataItemClicked(CommonItem data) {
            if (multiSelectEnabled) {
                // Deselecting puts selectAllItem back at index 0, the slot the select-all entry
                // holds; onRightFling therefore scans selections from index 1.
                boolean isCancel = data.isSelected();
                data.setSelected(!isCancel);
                if (isCancel) {
                    List<CommonItem> models = getListModel();
                    models.set(0, selectAllItem);
                }
                String prmpt = owner.getString(isCancel ? com.elvator.support.R.string.uncheck : R.string.selected_1);
                Fusion.syncTTS(prmpt);
                refreshModel();
            } else {
                TextToAudioItem fileItem = (TextToAudioItem) data;
                // Outside multi-select a click plays or toggles that task through the shared
                // player.
                owner.playTask(fileItem.entity);
            }
        }

        @Override
        public void onRightFling() {
            if (multiSelectEnabled) {
                List<TextToAudioItem> selectedItems = new ArrayList<>();
                List<CommonItem> list = getListModel();
                // Index 0 is the select-all entry and is never counted as a selected task.
                for (int i = 1; i < list.size(); i++) {
                    CommonItem item = list.get(i);
                    if (item.isSelected()) {
                        selectedItems.add((TextToAudioItem) item);
                    }
                }
                if (selectedItems.size() > 0) {
                    showMultiSelectMenu(selectedItems);
                } else {
                    Fusion.syncTTS(owner.getString(R.string.you_have_not_select));
                }
            } else {
                CommonItem selectedItem = mActivity.mListView.getSelectedListItem();
                // Only TextToAudioItem rows open the item menu; anything else, or no focus, is
                // announced as nothing selected.
                if (selectedItem != null && selectedItem instanceof TextToAudioItem) {
                    openItemMenu((TextToAudioItem) selectedItem);
                } else {
                    Fusion.syncTTS(owner.getString(com.elvator.notepad.R.string.no_selected_items));
                }
            }
        }

        @Override
        public void toggleMultipleSelectEnable() {
            // Playback stops before the mode changes.
            owner.stopPlayback();
            super.toggleMultipleSelectEnable();
        }

    }

    private boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void refreshItemMenu() {
        // Reference check: the label is redrawn only while this exact menu is the current
        // fragment.
        if (itemMenuFragment != null && itemMenuFragment == getCurrentFragment()) {
            itemMenuFragment.refreshFragment();
        }
    }

    /**
     * Clears currentTask first so isTaskPlaying is false for every task, then stops and frees the
     * player. Nulling it makes the next playTask create a new one.
     */
    final void stopPlayback() {
        currentTask = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        refreshItemMenu();
    }

    private void playTask(TextToAudioEntity task) {
        Fusion.syncForceTTS(" ");
        // Only tasks with status SUCCESS can be played; any other status stops whatever is
        // playing.
        if (task.status != TextToAudioStatus.SUCCESS) {
            stopPlayback();
            return;
        };
        // Selecting the loaded task again toggles pause and resume on the existing player without
        // reloading the file.
        if (task == currentTask) {
            if (isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } else {
            currentTask = task;
            try {
                // A new task reuses the player after reset() when one exists. Playback begins only
                // when the asynchronous prepare finishes, through the prepared listener.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                mediaPlayer.setOnPreparedListener(mp -> mp.start());
                // Returning true marks the error handled. Clearing currentTask makes the next
                // selection of this task load it again instead of toggling.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    currentTask = null;
                    refreshItemMenu();
                    return true;
                });
                String path = task.audioPath;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while setting up, such as a bad path, leaves no loaded task, so the
                // menu shows play.
                currentTask = null;
            }
        }
        // Runs on every path except the non-SUCCESS one, which already refreshed inside
        // stopPlayback.
        refreshItemMenu();
    }

    private boolean isTaskPlaying(TextToAudioEntity task) {
        // True only when this exact entity is loaded and the player is producing sound, not while
        // preparing or paused.
        return currentTask == task && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public static void addTempFile(String path) {
        tempFiles.add(path);
    }

    public static void deleteTempFile(String path) {
        // Deletes the file only if the path was registered in tempFiles, so untracked files are
        // never removed by this call.
        if (tempFiles.remove(path)) {
            File file = new File(path);
            file.delete();
        }
    }

}
